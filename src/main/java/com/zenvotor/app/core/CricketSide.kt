package com.zenvotor.app.core

/** One side's marks and points. Empty marks ⇒ nothing thrown yet. */
data class CricketSide(val marks: Map<Int, Int> = emptyMap(), val points: Int = 0) {
    fun on(target: Int): Int = marks[target] ?: 0
    fun closed(target: Int): Boolean = on(target) >= 3
    /**
     * Counts only CRICKET_ROWS, so custom targets never affect closedCount or allClosed.
     */
    val closedCount: Int get() = CRICKET_ROWS.count { closed(it) }
    val allClosed: Boolean get() = closedCount == CRICKET_ROWS.size
}
