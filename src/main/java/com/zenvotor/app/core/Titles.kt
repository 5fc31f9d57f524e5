package com.zenvotor.app.core

/** The titles page heading for a mode: online and offline titles are kept apart. */
fun titlesTitle(mode: String): String = when (mode) {
    "online" -> "Online titles"
    "offline" -> "Offline titles"
    else -> "Titles"
}

/** The titles of one place (null: all), newest first; a row without an end date sinks last. */
fun titlesFor(rows: List<TitleRow>, place: Int?): List<TitleRow> =
    rows.filter { place == null || it.place == place }.sortedByDescending { it.completedMs ?: Long.MIN_VALUE }

/** What a place is called on its tile, e.g. "Winner", "Runner-up" or "Third". */
fun titleTileCaption(place: Int, n: Int): String = when (place) {
    1 -> if (n == 1) "Win" else "Wins"
    2 -> if (n == 1) "Runner-up" else "Runner-ups"
    3 -> "Third"
    else -> "Place $place"
}

/** A placement pill's label: "All 7", or the place's count, e.g. "1st · 3". */
fun titleFilterLabel(place: Int?, c: TitleCounts): String = when (place) {
    null -> "All ${c.total}"
    1 -> "1st · ${c.first}"
    2 -> "2nd · ${c.second}"
    3 -> "3rd · ${c.third}"
    else -> "${place}th · ${c.of(place)}"
}

/** A title row's sub-line: the place, how long ago and the venue, e.g. "Won · 3 days ago · The Anchor". */
fun titleSub(place: Int, completedMs: Long?, venue: String?, nowMs: Long): String {
    val what = when (place) { 1 -> "Won"; 2 -> "Runner-up"; 3 -> "Third"; else -> "Place $place" }
    val ago = completedMs?.let {
        val days = ((nowMs - it) / 86_400_000L).coerceAtLeast(0)
        when {
            days == 0L -> "today"
            days == 1L -> "yesterday"
            days < 30 -> "$days days ago"
            days < 365 -> "${days / 30} months ago"
            else -> "${days / 365} years ago"
        }
    }
    return listOfNotNull(what, ago, venue?.takeIf { it.isNotBlank() }).joinToString(" · ")
}
