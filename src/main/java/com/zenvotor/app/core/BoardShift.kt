package com.zenvotor.app.core

/** Outcome of shifting board numbers. */
sealed class BoardShift {
    /** The resulting board numbers. */
    data class Ok(val numbers: List<Int>) : BoardShift()

    /**
     * Carries the offending board number and its position.
     */
    data class NotAfter(val number: Int, val position: Int) : BoardShift()

    data class TakenAbove(val number: Int, val position: Int) : BoardShift()

    object BelowOne : BoardShift()

    object TooHigh : BoardShift()
}
