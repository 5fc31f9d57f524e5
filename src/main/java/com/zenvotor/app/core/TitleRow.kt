package com.zenvotor.app.core

/** One title in the list: the tournament, the place reached, when it ended, where, and its logo. */
data class TitleRow(
    val tournamentId: String,
    val name: String,
    val place: Int,
    val completedMs: Long?,
    val venue: String?,
    val logoUrl: String?,
)
