package com.zenvotor.app

private data class PendingPractice(
    val mode: String,
    val startScore: Int,
    val legsToWin: Int,
    val solo: Boolean,
)
