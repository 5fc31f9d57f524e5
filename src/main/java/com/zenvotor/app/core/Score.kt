package com.zenvotor.app.core

/**
 * A points value together with the label shown for it.
 */
data class Score(val points: Int, val label: String)
