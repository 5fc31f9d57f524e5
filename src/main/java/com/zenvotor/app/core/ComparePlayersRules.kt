package com.zenvotor.app.core

import kotlin.math.floor
import kotlin.math.max

/**
 * Player comparison: period and format pills, grid blocks, value formatting,
 * hero sentences and chart geometry.
 */

/** Period pills, in display order. */
val COMPARE_PRESETS: List<Pair<String, String>> = listOf(
    "last50" to "Last 50 matches",
    "last30d" to "30 days",
    "year" to "This year",
    "all" to "All time",
)

/** Format pills, in display order. */
val COMPARE_TYPES: List<Pair<String, String>> = listOf(
    "all" to "All",
    "offline" to "Offline",
    "online" to "Online",
    "league" to "League",
    "tournament" to "Tournament",
    "friendly" to "Friendly",
)

/** The comparison grid: a title over metric keys (resolved by compareValueText). */
val COMPARE_BLOCKS: List<CompareBlock> = listOf(
    CompareBlock("Scoring", listOf("first9Average", "scoringAverage", "per180", "per140", "per100")),
    CompareBlock("Finishing", listOf("checkoutPct", "highestCheckout", "bestLegDarts")),
    CompareBlock("Results", listOf("winRate", "legWinRate")),
)

/** Row label per metric key. */
fun compareRowLabel(key: String): String = when (key) {
    "first9Average" -> "First 9"
    "scoringAverage" -> "Scoring average"
    "per180" -> "180 per leg"
    "per140" -> "140+ per leg"
    "per100" -> "100+ per leg"
    "checkoutPct" -> "Checkout"
    "highestCheckout" -> "Highest checkout"
    "bestLegDarts" -> "Best leg, darts"
    "winRate" -> "Matches won"
    "legWinRate" -> "Legs won"
    else -> key
}

// Rounds half up: floor(v + 0.5).
private fun compareRound(v: Double): Long = floor(v + 0.5).toLong()

/** Display text for one metric value; "–" when the value is missing or NaN. */
fun compareValueText(key: String, v: Double?): String {
    // Null and NaN both show the dash, so a missing stat never prints "NaN".
    if (v == null || v.isNaN()) return "–"
    return when (key) {
        "scoringAverage", "checkoutPct", "first9Average" -> coreFormat("%.1f", v) + if (key == "checkoutPct") "%" else ""
        "per180", "per140", "per100" -> coreFormat("%.2f", v)
        "winRate", "legWinRate" -> compareRound(v).toString() + "%"
        "bestLegDarts", "highestCheckout" -> compareRound(v).toString()
        else -> coreFormat("%.1f", v)
    }
}

/** Sample line under a row: "312 matches · 1544 legs". */
fun compareSampleText(matches: Int, legs: Int): String = "$matches matches · $legs legs"

/**
 * Thin-sample caveat under a person's name. A person with zero matches in the
 * period gets a different sentence than a person with a few.
 */
fun compareThinText(name: String, matches: Int): String = if (matches == 0) {
    "$name has no matches in this period. Try a longer period."
} else {
    "$name has only $matches matches in this period. The numbers are shown, but nobody is marked as ahead. Try a longer period."
}

/** Empty state for the head-to-head row. */
fun compareH2hNoneText(otherFirstName: String?): String =
    if (otherFirstName != null) "You have not played $otherFirstName yet."
    else "They have not played each other."

/** The first whitespace-separated token of a full name, or the name itself. */
fun compareFirstName(name: String): String = name.trim().split(Regex("\\s+"))
    .firstOrNull()?.takeIf { it.isNotEmpty() } ?: name

/** legsPerOne(r) = max(1, round(1/r)) — null on a non-positive rate. */
fun legsPerOne(perLeg: Double): Long? =
    if (perLeg > 0.0) max(1L, compareRound(1.0 / perLeg)) else null

// The hero sentence saying how the leader is ahead on one metric. leader is
// "a" or "b"; a and b are the two raw metric values.
@Suppress("LongParameterList")
fun compareGapPhrase(
    key: String,
    leader: String,
    a: Double,
    b: Double,
    leadIsYou: Boolean,
    leadName: String,
    otherName: String,
): String {
    val lead = if (leader == "a") a else b
    val other = if (leader == "a") b else a
    val scoringLabel = when (key) {
        "per180" -> "180"
        "per140" -> "140+"
        "per100" -> "100+"
        else -> null
    }
    if (scoringLabel != null) {
        val leadLegs = legsPerOne(lead) ?: 0L
        // A null here means the other player has no hits. Example: a per180 rate of 0.08 gives 1 /
        // 0.08 = 12.5, rounded half up to 13, so "every 13 legs".
        val otherLegs = legsPerOne(other)
        val who = if (leadIsYou) "You hit" else "$leadName hits"
        return if (otherLegs == null) {
            "$who a $scoringLabel every $leadLegs legs, $otherName none yet."
        } else {
            "$who a $scoringLabel every $leadLegs legs, $otherName every $otherLegs."
        }
    }
    // The percentage sentences compare whole numbers. 0.5 rounds up, so 49.5 shows as 50.
    val leadVal = compareRound(lead)
    val otherVal = compareRound(other)
    // The gap keeps one decimal, e.g. 52.34 - 48.1 prints "4.2".
    val gap = coreFormat("%.1f", lead - other)
    // The else branch serves first9Average and any key not named above.
    return when (key) {
        "scoringAverage" -> "${if (leadIsYou) "Your scoring average is " else "$leadName's scoring average is "}$gap higher."
        "checkoutPct" -> "${if (leadIsYou) "You finish better" else "$leadName finishes better"}: checkout $leadVal% against $otherVal%."
        "winRate" -> "${if (leadIsYou) "You win more matches" else "$leadName wins more matches"}: $leadVal% against $otherVal%."
        "legWinRate" -> "${if (leadIsYou) "You win more legs" else "$leadName wins more legs"}: $leadVal% against $otherVal%."
        else -> "${if (leadIsYou) "You score faster" else "$leadName scores faster"}: first 9 is $gap higher."
    }
}

/**
 * Chart polylines for two series over one shared value range. Null when there
 * are fewer than 2 slots or fewer than 2 values. Missing values are skipped and
 * a shorter series is aligned to the right. width/height/pad are in chart units.
 */
@Suppress("LongParameterList")
fun compareChartLines(
    a: List<Double?>,
    b: List<Double?>,
    width: Double,
    height: Double,
    pad: Double,
): CompareChartLines? {
    // Both series are scaled against the min and max of their combined values, so equal values
    // land at equal heights.
    val all = (a + b).filterNotNull()
    val slots = max(a.size, b.size)
    if (slots < 2 || all.size < 2) return null
    val min = all.min()
    val rawRange = all.max() - min
    // When every value is equal, range 1 avoids a division by zero and all points sit at the
    // bottom (y = height - pad).
    val range = if (rawRange == 0.0) 1.0 else rawRange
    // A shorter series is shifted right by slots - size. Example: slots 5, a series of 3 puts
    // index 0 at x step 2 of 4. y is inverted, so the maximum sits at y = pad.
    fun line(pts: List<Double?>): List<ComparePoint> =
        pts.mapIndexedNotNull { i, v -> // missing values are skipped
            if (v == null) null else ComparePoint(
                (slots - pts.size + i).toDouble() / (slots - 1) * (width - 2 * pad) + pad,
                pad + (1 - (v - min) / range) * (height - 2 * pad),
            )
        }
    return CompareChartLines(line(a), line(b))
}
