package com.zenvotor.app.ui

/**
 * Durations here are in milliseconds.
 */
private const val PULSE_MS = 4_000L
private const val SOCKET_FLUSH_MS = 300L
// Re-poll the event once the evening is decided but the event isn't completed yet.
private const val FINISH_POLL_MS = 15_000L

private const val TAB_LIVE = "live"
private const val TAB_GROUPS = "groups"
private const val TAB_STANDINGS = "standings"
private const val TAB_RESULTS = "results"
private const val TAB_PLAYOFF = "playoff"
private const val TAB_ABOUT = "about"
private const val TAB_STATS = "stats"
private const val TAB_LUCKY = "lucky"

private const val STAT_EMPTY = "empty"
private const val STAT_NO_MATCHES = "no_matches"
private const val STAT_UNAVAILABLE = "unavailable"

/**
 * Full-alpha ARGB. toInt() is needed because the literal exceeds Int.MAX_VALUE.
 */
private const val KO_MINT = 0xFF00E68A.toInt()

private const val COL_RANK = 20
private const val COL_P = 20
private const val COL_WL = 38
private const val COL_LEGS = 40
private const val COL_AVG = 38
private const val COL_PTS = 26

/**
 * Same ARGB-to-Int conversion as KO_MINT.
 */
internal const val GOLD_TROPHY = 0xFFFBBF24.toInt()
