package com.zenvotor.app.core

/**
 * Per-side handicap.
 */
data class SideHandicap(val startScore: Int? = null, val legsHeadStart: Int = 0)
