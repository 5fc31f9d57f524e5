package com.zenvotor.app.core

/** A roster seat as the diff sees it. */
class RosterSeat(
    val participantId: String?,
    val displayName: String?,
    val position: Int?,
    val withdrawn: Boolean = false,
)
