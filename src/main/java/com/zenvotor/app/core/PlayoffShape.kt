package com.zenvotor.app.core

/** The knockout after the groups: players going through, the bracket they fill and its byes. */
data class PlayoffShape(val field: Int, val bracketSize: Int, val byes: Int)
