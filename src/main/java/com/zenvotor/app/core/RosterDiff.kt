package com.zenvotor.app.core

/** Difference between a roster and a previous entry list. */
data class RosterDiff(val joined: Int, val left: Int, val same: Boolean)
