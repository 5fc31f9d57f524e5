package com.zenvotor.app.core

/** One raw visit: a player's turn with its darts. */
data class RawVisit(
    val playerId: String,
    val turnIndex: Int,
    val startValue: Int?,
    val endValue: Int?,
    val bust: Boolean,
    val dartsThrown: Int,
    val darts: List<RawDart>,
)
