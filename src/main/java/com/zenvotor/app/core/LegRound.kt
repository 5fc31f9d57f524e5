package com.zenvotor.app.core

/** One round of a leg: the two players' values and their order (-1 if unset). */
data class LegRound(
    val number: Int,
    val p1: Int?,
    val p2: Int?,
    val isCurrent: Boolean,
    val order1: Int = -1,
    val order2: Int = -1,
)
