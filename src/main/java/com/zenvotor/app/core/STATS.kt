package com.zenvotor.app.core

// Layout sizing.
object STATS {
    // Name column width
    const val NAME_COL = 138.0

    // Min width per game cell
    const val MIN_CELL = 48.0

    // Game cell padding
    const val CELL_PAD = 12.0

    // Max rows in the table
    const val MAX_ROWS = 8

    // Row height
    const val ROW = 44.0

    // Header height
    const val HEADER = 40.0

    // Text font size (sp)
    const val TEXT_SP = 13.0f

    // Header font size (sp)
    const val HEAD_SP = 10.5f
}
