package com.zenvotor.app.core

/**
 * The three-way slot verdict with its wire string.
 */
enum class LabSlotVerdict(val wire: String) {
    /**
     * Wire strings are fixed literals, so renaming a constant leaves them unchanged.
     */
    STANDING("standing"),
    GONE("gone"),
    UNKNOWN("unknown"),
}
