package com.zenvotor.app.core

/** One cricket leg: its visits, the starting player if known, and the targets it was played with
 *  ([targets] is null when none were recorded). */
data class CricketLeg(
    val id: String,
    val status: String,
    val winnerId: String?,
    val startingPlayerId: String?,
    val visits: List<CricketVisit>,
    val targets: List<Int>? = null,
)
