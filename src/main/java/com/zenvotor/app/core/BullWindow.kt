package com.zenvotor.app.core

/** One player's stat profile over a single comparison window. */
public data class BullWindow(
    val average: Double?,
    val first9: Double?,
    val checkout: Double?,
    val bestFinish: Int?,
    val tons100: Int,
    val tons180: Int,
    val legsWon: Int,
    val bestLeg: Int?,
)
