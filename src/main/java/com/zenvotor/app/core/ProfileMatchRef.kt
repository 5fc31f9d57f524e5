package com.zenvotor.app.core

/** One match id plus the competitive context it was played in. */
data class ProfileMatchRef(
    val matchId: String,
    val tournamentId: String?, // null ⇒ not part of a tournament
    val friendly: Boolean,     // friendly match flag
)
