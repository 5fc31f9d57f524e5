package com.zenvotor.app.core

/**
 * The phone's "now playing on this board" alert: which board is called, against whom, and in
 * which stage.
 */
data class BoardCallNotice(
    val title: String,
    /** e.g. "Board 3". */
    val board: String,
    /** e.g. "Alice vs Bob"; null when unknown. */
    val opponent: String?,
    /** Round/phase label, e.g. "Quarter-final". */
    val stage: String?,
)
