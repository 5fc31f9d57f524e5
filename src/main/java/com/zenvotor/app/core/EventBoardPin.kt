package com.zenvotor.app.core

/**
 * The "new results" pin state.
 */
data class EventBoardPin(
    /** The key the pin exists for. */
    val pin: String,
    /** When the pin was set. */
    val sinceMs: Long,
    /** Until when the notice is shown. */
    val noticeUntilMs: Long,
)
