/*
 * Holds one thrown dart from a visit's slot in the scoring JSON.
 */
package com.zenvotor.app.net

/**
 * The parser fills slotIndex with the slot position when absent.
 */
data class SsDart(
    val slotIndex: Int,
    val segment: Int,
    val multiplier: Int,
    val score: Int,
)
