/*
 * One club member's live match from the insights body; rows without a member are dropped, but a
 * missing opponent is filled in.
 */
package com.zenvotor.app.core

data class ClubLiveRow(
    val matchId: String?,
    val tournamentId: String?,
    val eventName: String?,
    val stage: String?,
    val board: Int?,
    val online: Boolean,
    val member: ClubPerson,
    val opponent: ClubPerson,
    val legsMember: Int,
    val legsOpponent: Int,
    val legNo: Int?,
    val restMember: Int?,
)
