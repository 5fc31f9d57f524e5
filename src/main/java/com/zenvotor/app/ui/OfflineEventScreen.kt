package com.zenvotor.app.ui

const val OFF_THE_RECORD_LINE = "Off the record — matches here don't count toward stats or history"

/** True when the banner's file name (query and fragment dropped) ends in `-cut.<ext>`,
    which marks a crest image rather than a full banner. */
fun eventBannerIsCrest(url: String): Boolean {
    // Query and fragment are cut first, so "x-cut.png?v=2" still counts as a crest.
    val name = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
    return Regex("-cut\\.[a-z0-9]+$", RegexOption.IGNORE_CASE).containsMatchIn(name)
}

private const val CREST_DP = 108
