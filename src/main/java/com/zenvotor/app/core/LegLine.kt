package com.zenvotor.app.core

/** One leg: its dart total and average, with its set and leg number. */
data class LegLine(val darts: Int, val avg: Double?, val setNumber: Int, val legNumber: Int)
