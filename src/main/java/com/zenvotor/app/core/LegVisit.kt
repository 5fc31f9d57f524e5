package com.zenvotor.app.core

/** One visit of the current leg: each side's score (null when absent) and whether it is the live one. */
data class LegVisit(
    val number: Int,
    val p1: Int?,
    val p2: Int?,
    val isCurrent: Boolean,
)
