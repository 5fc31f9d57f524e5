package com.zenvotor.app.core

/** The slice of a card a board start needs to decide. */
data class MatchStartMeta(
    val tournamentId: String?,
    val tournamentMode: String?,
    val matchStageId: String?,
    val openedOnBoardAt: String?,
    val boardId: String?,
    val groupId: String?,
    val groupBoardNumber: Int?,
)
