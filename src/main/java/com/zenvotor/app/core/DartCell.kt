package com.zenvotor.app.core

/** One dart cell: its label and state. */
data class DartCell(val label: String, val state: DartCellState)
