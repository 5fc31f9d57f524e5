/*
 * One match's legs and averages per side, as GroupGrid reads them.
 */
package com.zenvotor.app.core

/**
 * GroupGrid drops matches that are cancelled or golden, and a set winnerId decides a won cell over
 * the leg count.
 */
data class GridMatch(
    val id: String, val status: String, val player1Id: String?, val player2Id: String?,
    val legs1: Int, val legs2: Int, val avg1: Double?, val avg2: Double?,
    val golden: Boolean = false,
    val winnerId: String? = null,
)
