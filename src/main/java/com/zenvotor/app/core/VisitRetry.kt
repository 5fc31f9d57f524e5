package com.zenvotor.app.core

/**
 * Delay before a visit is sent again after a rejection, or null when it is not retried: what the
 * outbox would retry ([outboxVerdict]) is tried three more times, on the outbox's backoff steps.
 * Every other refusal is final.
 */
fun visitRetryDelayMs(code: Int, reason: String?, attempt: Int): Long? {
    if (attempt >= 3 || outboxVerdict(code, reason, null) != OutboxVerdict.RETRY) return null
    return outboxBackoffMs(attempt + 1)
}
