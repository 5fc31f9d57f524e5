package com.zenvotor.app.core

/**
 * A read-only summary of a live match: score totals, current thrower, visits and the raw data
 * it was built from.
 *
 * No scoring logic is implied here.
 */
data class LiveMatchSummary(
    val matchId: String,
    val rev: Long?,
    val status: String,

    val legsToWin: Int,
    val setsToWin: Int,
    val legsP1: Int,
    val legsP2: Int,
    val setsP1: Int,
    val setsP2: Int,

    val remainingP1: Int,
    val remainingP2: Int,

    val avgP1: Double,
    val avgP2: Double,

    val currentThrowerPlayerId: String?,
    val currentThrowerSideParticipantId: String?,
    val legStarterPlayerId: String?,

    val currentSetNumber: Int,
    val legsInSetP1: Int,
    val legsInSetP2: Int,

    val winnerUserId: String?,

    val visits: List<LiveVisitRow>?,

    val raw: Map<String, Any?>
)
