package com.zenvotor.app.core

/** The scoring inputs of a bracket card; [live] is resolved by the caller. */
data class BracketScoreSource(
    val setsToWin: Int,
    val status: String?,
    val live: Boolean,
    val liveSets1: Int,
    val liveSets2: Int,
    val legs1: Int,
    val legs2: Int,
    val sets1: Int?,
    val sets2: Int?,
)
