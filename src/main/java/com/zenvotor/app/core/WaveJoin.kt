package com.zenvotor.app.core

/**
 * Calls [onAll] once, after [arrive] has been called `n` times
 * (immediately when `n <= 0`). Later arrivals are ignored.
 */
internal class WaveJoin(
    n: Int,
    private val onAll: () -> Unit,
) {
    private var left = n
    private var fired = false

    init {
        if (n <= 0) {
            fired = true
            // The callback runs inside the constructor, before the caller holds the instance.
            onAll()
        }
    }

    fun arrive() {
        if (fired) return
        // Counts down, and the fired flag stops extra arrivals from calling onAll again.
        if (--left <= 0) {
            fired = true
            onAll()
        }
    }

    val done: Boolean get() = fired
}
