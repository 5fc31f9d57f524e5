/*
 * Holds one visit for a match leg as an immutable record, keyed by match, event, leg key and
 * position.
 */
package com.zenvotor.app.core

/**
 * A new record starts with status "queued", zero attempts, a null remaining result and bust false.
 */
data class OutboxVisit(
    val id: String, val matchId: String, val eventId: String, val side: Int,
    val participantId: String?, val total: Int, val checkoutDart: Int?,
    val legKey: String, val position: Int, val winning: Boolean,
    val createdAt: Long, val status: String = "queued", val attempts: Int = 0,
    val body: String = "", val resultRemaining: Int? = null,
    val resultBust: Boolean = false, val openedIn: Boolean? = null,
)
