package com.zenvotor.app.core

/** A round-robin group match. */
data class RoundRobinMatch(
    val id: String,
    val player1: String?,
    val player2: String?,
    val position: Int = 0,
    val cancelled: Boolean = false,
)
