package com.zenvotor.app.core

/** One knockout round's match format. */
data class LlRoundFormat(
    val playersInRound: Int,
    val label: String,
    val legsToWin: Int,
    val setsToWin: Int,
    val custom: Boolean,
    val locked: Boolean,
)
