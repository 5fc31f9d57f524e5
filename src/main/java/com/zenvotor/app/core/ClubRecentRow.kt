/*
 * One member's match result against a named opponent; matchId, atMs, average, eventName and stage
 * are nullable.
 */
package com.zenvotor.app.core

data class ClubRecentRow(
    val matchId: String?,
    val atMs: Long?,
    val member: ClubPerson,
    val opponentName: String,
    val won: Boolean,
    val legsFor: Int,
    val legsAgainst: Int,
    val average: Double?,
    val eventName: String?,
    val stage: String?,
)
