package com.zenvotor.app.core

/** One recorded cricket visit: a player's darts. */
data class CricketVisit(val playerId: String, val darts: List<PDart>)
