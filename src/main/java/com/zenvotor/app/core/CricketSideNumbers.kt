package com.zenvotor.app.core

/** One side's grid numbers: marks-per-round, total darts thrown, and points earned. */
data class CricketSideNumbers(val mpr: Double?, val darts: Int, val points: Int)
