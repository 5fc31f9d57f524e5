package com.zenvotor.app.core

/** Comparable stats, in catalogue order. */
val ADV_COMPARE_ALL: List<Pair<String, String>> = listOf(
    "average" to "3-dart average",
    "first9Average" to "First 9",
    "checkoutPct" to "Checkout %",
    "scoringAverage" to "Scoring average",
    "winRate" to "Win rate",
    "legWinRate" to "Legs won %",
    "per60" to "60+ per leg",
    "per100" to "100+ per leg",
    "per140" to "140+ per leg",
    "per170" to "170+ per leg",
    "per180" to "180s per leg",
    "bestLegDarts" to "Best leg, darts"
)
/**
 * Caps both sources of keys: saved lists are cut to this length, and toggling refuses new keys
 * once it is reached.
 */
const val ADV_COMPARE_MAX = 8
val ADV_COMPARE_DEFAULT = listOf("average", "first9Average", "checkoutPct", "per140", "per180", "winRate")

/**
 * Drops unknown keys and repeats and keeps the saved order. For example,
 * ["per180","bogus","per180"] gives ["per180"]. A null, empty or all-unknown list falls back to
 * the default.
 */
fun advCompareKeys(saved: List<String>?): List<String> {
    val known = ADV_COMPARE_ALL.map { it.first }.toSet()
    val kept = (saved ?: emptyList()).filter { it in known }.distinct().take(ADV_COMPARE_MAX)
    return kept.ifEmpty { ADV_COMPARE_DEFAULT }
}
fun advToggleCompareKey(keys: List<String>, key: String): List<String> = when {
    // The last remaining key cannot be removed, so the selection is never empty.
    key in keys -> if (keys.size > 1) keys - key else keys
    // At the cap a new key is ignored, not swapped for an old one.
    keys.size >= ADV_COMPARE_MAX -> keys
    else -> keys + key
}

/** The averages query for a period: "last50" asks for the last 50, "all" or a missing start
 *  asks for the last 200, the rest pass their bounds through [iso]. */
fun advWindowQuery(period: String, fromMs: Long?, toMs: Long?, iso: (Long) -> String): String =
    when {
        period == "last50" -> "&last=50"
        // "last50" is checked first, so its bounds are ignored. A dated period with no start falls
        // back to the last 200.
        period == "all" || fromMs == null -> "&last=200"
        else -> "&from=${iso(fromMs)}&to=${iso(toMs ?: fromMs)}"
    }

fun advStrengthLabel(s: String?): String = when (s) { "strong" -> "strong"; "likely" -> "likely"; else -> "hint" }

/** Readable ordinal: 1st, 2nd, 3rd, 4th, and 11th/12th/13th get th. */
fun advOrdinal(n: Int): String {
    val m100 = n % 100
    // The 11..13 check comes before the last digit, so 112 gives "112th" while 21 gives "21st".
    val suffix = when {
        m100 in 11..13 -> "th"
        n % 10 == 1 -> "st"
        n % 10 == 2 -> "nd"
        n % 10 == 3 -> "rd"
        else -> "th"
    }
    return "$n$suffix"
}

/** League position line: by average, then by checkouts when that rank exists too. */
fun advLeagueRankLine(rankAvg: Int?, ranked: Int, rankCo: Int?): String {
    val byAvg = rankAvg?.let { "${advOrdinal(it)} of $ranked by average" } ?: "Not ranked yet: 3 league matches in the period"
    // The checkout rank is appended even when there is no average rank.
    return if (rankCo != null) "$byAvg · ${advOrdinal(rankCo)} by checkout %" else byAvg
}
