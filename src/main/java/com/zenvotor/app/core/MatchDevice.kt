package com.zenvotor.app.core

/** A match device: its session id and display label. */
data class MatchDevice(val sessionId: String, val label: String)
