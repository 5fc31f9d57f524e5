/*
 * A data class holding one player's row values; last, avg and visit may be null.
 */
package com.zenvotor.app.ui

data class PlayerRow(
    val name: String,
    val legs: Int,
    val remaining: Int,
    val last: Int?,
    val avg: Double?,
    val active: Boolean,
    val visit: Int?,
)
