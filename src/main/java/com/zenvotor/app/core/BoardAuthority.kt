package com.zenvotor.app.core

/**
 * Signed-in facts the board-authority decision needs.
 */
data class BoardAuthority(
    val myUserId: String?,
    val iAmAdmin: Boolean,
    val organizerId: String?,
    val organizationId: String?,
    val mode: String?,
    val offlineTournamentType: String?,
    val visibility: String?,
    val iAmActiveParticipant: Boolean,
    val isQuick: Boolean? = null,
)
