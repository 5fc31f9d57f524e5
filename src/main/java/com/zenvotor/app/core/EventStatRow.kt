package com.zenvotor.app.core

/**
 * One standings row for the stat table: the player's id and display name
 * plus the stat values keyed by column key.
 */
data class EventStatRow(
    val userId: String,
    val name: String,
    val values: Map<String, Double?>,
)
