/*
 * Immutable snapshot of visits, both sides' remaining scores, the thrower and a leg-closed flag.
 */
package com.zenvotor.app.core

data class OverlayState(
    val visits: List<OverlayVisit>,
    val remaining1: Int, val remaining2: Int, val thrower: Int,
    val applied: Int, val pendingFrom: Int?, val legClosed: Boolean,
)
