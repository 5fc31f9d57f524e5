/*
 * Immutable values for one row of a group grid, where legs defaults to "0-0" and both added flags
 * default to false.
 */
package com.zenvotor.app.ui

data class GroupGridRow(
    val participantId: String,
    val name: String,
    val rank: Int,
    val goes: Boolean,
    val average: Double?,
    val wl: String,
    val points: Int,
    val shifted: Boolean,
    val isMe: Boolean,
    val legs: String = "0-0",
    val legsShifted: Boolean = false,
    val averageLive: Boolean = false,
)
