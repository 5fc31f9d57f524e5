/*
 * Immutable value pairing a session id and label with a nullable at; equality compares all three.
 */
package com.zenvotor.app.core

data class MatchTakeoverAsk(
    val sessionId: String,
    val label: String,
    val at: String?,
)
