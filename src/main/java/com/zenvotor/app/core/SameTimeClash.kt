package com.zenvotor.app.core

/**
 * An event the user is already in that starts at the same time as another one.
 */
data class SameTimeClash(
    val tournamentId: String,
    val name: String,
    val scheduledStartAt: String,
    /** The USER's status in the clashing event: registered / waitlist / participant. */
    val status: String,
)
