package com.zenvotor.app.core

/** One labelled row comparing a player's value with the opponent's. */
data class LegRow(val label: String, val mine: String, val theirs: String)
