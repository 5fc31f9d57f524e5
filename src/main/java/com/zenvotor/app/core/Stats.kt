package com.zenvotor.app.core

const val OFFLINE_FINISH_LABEL = "Offline"

/** Win-rate %, or null when there are no finished matches. */
fun winRatePct(won: Int, lost: Int): Double? {
    val n = finishedMatches(won, lost)
    // A negative won counts as 0; 3 won and 1 lost gives 75.0.
    return if (n <= 0) null else 100.0 * (if (won <= 0) 0 else won) / n
}

/** "T20" / "BULL" / "D16" / "MISS" for one recorded dart. */
fun dartLabel(segment: Int, multiplier: Int): String = when {
    segment <= 0 -> "MISS"
    segment == 25 -> if (multiplier >= 2) "BULL" else "25"
    // Segments 21 to 24 and above 25 are not on the board.
    segment > 20 -> "MISS"
    else -> when (multiplier) {
        1 -> "$segment"
        2 -> "D$segment"
        3 -> "T$segment"
        else -> "MISS"
    }
}

/** "T20 · T20 · D16" for the given darts. */
fun checkoutLine(darts: List<Pair<Int, Int>>): String =
    darts.joinToString(" · ") { (seg, mult) -> dartLabel(seg, mult) }

/** Finished matches = won + lost, negatives counted as 0. */
fun finishedMatches(won: Int, lost: Int): Int = (if (won <= 0) 0 else won) + (if (lost <= 0) 0 else lost)

/** The rendered finish-strip text for a recorded leg. */
fun finishCheckoutText(offline: Boolean, darts: List<Pair<Int, Int>>): String = when {
    offline -> OFFLINE_FINISH_LABEL
    darts.isEmpty() -> "—"
    else -> checkoutLine(darts)
}

/** Legs still needed to earn the OVR card. */
fun legsToCard(legs: Int, required: Int): Int = (required - legs).let { if (it <= 0) 0 else it }
