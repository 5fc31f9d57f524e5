package com.zenvotor.app.core

/**
 * The phone's "you're on" confirmation after pinning a board: the event, its pin, and the one
 * board the device is pinned on.
 */
data class BoardPinNotice(
    val eventName: String,
    val pin: String,
    val board: String?,
)
