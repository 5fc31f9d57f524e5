package com.zenvotor.app.core

/** A single dart as recorded: segment and multiplier. */
data class PDart(val segment: Int, val multiplier: Int) {
    val value get() = segment * multiplier
    /**
     * A zero segment or zero multiplier is a miss, and its value is 0.
     */
    val isMiss get() = segment == 0 || multiplier == 0
    val isDouble get() = multiplier == 2
}
