/*
 * Immutable value for one cell: score, nullable remainder, bust and checkout flags, dart count and
 * integer pairs.
 */
package com.zenvotor.app.core

data class LegCell(
    val score: Int,
    val left: Int?,
    val bust: Boolean,
    val checkout: Boolean,
    val darts: Int,
    val combo: List<Pair<Int, Int>>,
)
