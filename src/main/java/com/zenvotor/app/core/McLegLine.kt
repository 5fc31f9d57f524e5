/*
 * Immutable per-leg record where average, first9 and best may be null and the rest are always set.
 */
package com.zenvotor.app.core

data class McLegLine(
    val darts: Int,
    val average: Double?,
    val first9: Double?,
    val attempts: Int,
    val hit: Boolean,
    val best: Int?,
)
