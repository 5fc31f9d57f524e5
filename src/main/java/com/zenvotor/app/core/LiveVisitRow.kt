package com.zenvotor.app.core

/**
 * One visit in a match's visit-by-visit breakdown. A missing side ([player1Score]/[player2Score])
 * is null.
 */
data class LiveVisitRow(
    val visitNumber: Int,
    val player1Score: Int?,
    val player2Score: Int?,
    val isCurrent: Boolean,
    val bust: Boolean,
)
