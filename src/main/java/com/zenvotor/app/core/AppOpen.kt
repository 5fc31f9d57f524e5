package com.zenvotor.app.core

/**
 * Characters are checked against explicit ASCII ranges, so non-ASCII letters and '/' are rejected.
 */
private fun appOpenIdOk(v: String): Boolean =
    v.isNotEmpty() && v.length <= 64 && v.all {
        (it in 'a'..'z') || (it in 'A'..'Z') || (it in '0'..'9') || it == '-' || it == '_'
    }

/** Parse app-open PATHS (not full URLs) into a target, tolerant, never throws.
 *  Trailing slashes trimmed, ids restricted to [A-Za-z0-9_-]{1,64}. Null for anything
 *  else — appOpenTarget(null) and appOpenTarget("") are null. */
fun appOpenTarget(path: String?): AppOpenTarget? {
    // Trimming first lets "/open/lobby/" match. A bare "/open/" trims to "/open" and fails the
    // prefix check.
    val p = (path ?: "").trimEnd('/')
    if (!p.startsWith("/open/")) return null
    val rest = p.removePrefix("/open/")
    if (rest == "lobby") return AppOpenTarget.Lobby
    if (rest == "tournaments") return AppOpenTarget.Tournaments
    if (rest == "practice") return AppOpenTarget.Practice
    if (rest.startsWith("tournament/")) {
        val id = rest.removePrefix("tournament/")
        // A bad id falls through to null. "tournament/a/b" fails because the id holds '/'.
        if (appOpenIdOk(id)) return AppOpenTarget.Tournament(id)
    }
    return null
}
