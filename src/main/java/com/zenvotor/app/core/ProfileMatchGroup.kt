package com.zenvotor.app.core

/** Matches grouped by competitive context. */
data class ProfileMatchGroup(
    val tournamentId: String?,
    val friendly: Boolean,
    val matchIds: List<String>,
)
