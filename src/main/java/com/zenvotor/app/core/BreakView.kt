package com.zenvotor.app.core

/** What a break row + button render for a given phase. */
data class BreakView(val action: BreakAction, val label: String, val caption: String?)
