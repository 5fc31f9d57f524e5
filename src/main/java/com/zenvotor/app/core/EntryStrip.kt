package com.zenvotor.app.core

/**
 * Compact entry-status line: a title, its tone and a sub-line.
 */
data class EntryStrip(val title: String, val tone: EntryTone, val sub: String)
