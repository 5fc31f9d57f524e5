package com.zenvotor.app.core

/** One turn of a leg: its 1-based number and each side's cell (null when that side has none). */
data class LegTurnRow(val number: Int, val p1: LegCell?, val p2: LegCell?)
