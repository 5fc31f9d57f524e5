package com.zenvotor.app.core

/**
 * The public lobby + challenge math: average bands, legs-to-win and the terms line.
 */
/** The fixed visit clock value for lobby games: two minutes. */
const val LOBBY_VISIT_SECONDS = 120

/** Legs needed to win: [n] itself for a race, otherwise [n] read as a best-of leg count. */
fun legsToWinFor(raceTo: Boolean, n: Int): Int {
    // Best-of rounds up, so best of 5 needs 3 legs and best of 4 (integer division) needs 2.
    val target = if (raceTo) n else (n + 1) / 2
    // Zero or negative input still yields at least 1 leg; the cap is 21.
    return target.coerceIn(1, 21)
}

/** Whether a player's 3-dart average sits inside a min/max band. No bounds = open. */
fun averageInBand(average: Double?, minAverage: Double?, maxAverage: Double?): Boolean {
    if (minAverage == null && maxAverage == null) return true
    // Once any bound is set, an unknown average never passes.
    if (average == null) return false
    if (minAverage != null && average < minAverage) return false
    if (maxAverage != null && average > maxAverage) return false
    return true
}

/** How many of these averages sit inside the band. */
fun inBandCount(averages: List<Double?>, minAverage: Double?, maxAverage: Double?): Int =
    averages.count { averageInBand(it, minAverage, maxAverage) }

/** Min can't exceed max: swap them if it does. */
fun normaliseBand(min: Double?, max: Double?): Pair<Double?, Double?> {
    if (min == null && max == null) return null to null
    if (min != null && max != null && min > max) return max to min
    return min to max
}

/** The terms line. Cricket is race-only and has no double in/out. */
fun challengeTermsLine(gameType: String, startingScore: Int?, legsToWin: Int, doubleIn: Boolean, doubleOut: Boolean): String {
    val race = "race to $legsToWin"
    if (gameType == "cricket") return "Cricket · $race"
    val dbl = listOfNotNull(
        if (doubleIn) "double in" else null,
        if (doubleOut) "double out" else null,
    ).joinToString(" · ")
    // A null starting score shows as 501. Empty double text is dropped so no trailing separator
    // appears, giving e.g. "501 · race to 3".
    return listOf((startingScore ?: 501).toString(), race, dbl).filter { it.isNotEmpty() }.joinToString(" · ")
}

/** Best-of length for a race to [legsToWin] legs. */
fun bestOfFor(legsToWin: Int): Int = legsToWin * 2 - 1

/** A challenge with no average band is open to anyone. */
fun challengeIsOpenToAnyone(minAverage: Double?, maxAverage: Double?): Boolean = minAverage == null && maxAverage == null
