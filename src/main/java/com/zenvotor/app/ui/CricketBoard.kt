package com.zenvotor.app.ui

/**
 * Indexed by side, 0 or 1; only two sides have colors.
 */
internal val SIDE_COLOR = intArrayOf(0xFF22D3EE.toInt(), 0xFFFB923C.toInt())
private const val CRK_BG = 0xFF03060A.toInt()
private const val CRK_CELL = 0xFF0E1420.toInt()
private const val CRK_EDGE = 0x1FFFFFFF
private const val BOT_DART_MS = 900L
private const val BOT_PAUSE_MS = 900L
private const val POLL_MS = 3_000L
