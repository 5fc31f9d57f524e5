package com.zenvotor.app.core

/** One player's summary of a leg: darts, points, 3-dart average, best visit and checkout. */
data class LegSide(
    val darts: Int,
    val points: Int,
    val avg: Double?,
    val best: Int?,
    val finish: Int?,
)
