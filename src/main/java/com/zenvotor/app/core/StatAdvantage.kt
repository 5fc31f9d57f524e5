package com.zenvotor.app.core

/** Left/right percentages of a stat comparison, the leading side, and whether the two are comparable. */
data class StatAdvantage(val leftPct: Double, val rightPct: Double, val leader: Int, val comparable: Boolean)
