package com.zenvotor.app.core

/** One side's figures for a scoreline: MPR (may be null), total points, total darts, legs won. */
data class CricketSideTotals(val mpr: Double?, val points: Int, val darts: Int, val legsWon: Int)
