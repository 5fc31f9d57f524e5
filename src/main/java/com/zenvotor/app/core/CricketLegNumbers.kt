package com.zenvotor.app.core

/** Grid numbers for a leg: MPR/darts/points per side plus the winning side, if there is one. */
data class CricketLegNumbers(val winnerSide: Int?, val p1: CricketSideNumbers, val p2: CricketSideNumbers)
