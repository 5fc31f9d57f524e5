package com.zenvotor.app.core

/**
 * One row of the Card's per-match fold.
 */
data class NightCardMatch(
    val matchId: String,
    val opponent: String?,
    val stage: String?,
    val won: Boolean,
    val legsWon: Int,
    val legsLost: Int,
    val average: Double?,
)
