/*
 * Numeric record value tied to a ClubPerson, with optional time, match and event.
 */
package com.zenvotor.app.core

data class ClubRecord(
    val value: Double,
    val person: ClubPerson,
    val atMs: Long?,
    val matchId: String?,
    val eventName: String?,
)
