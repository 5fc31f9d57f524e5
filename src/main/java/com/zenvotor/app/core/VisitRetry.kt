package com.zenvotor.app.core

/**
 * Delay before a visit is sent again after a rejection, or null when it is not retried: no
 * connection, a busy or failing server (5xx) and rate limits (429) are tried three more times,
 * 1, 2 and 4 s apart. An unsupported method (-2) and every other refusal are final.
 */
fun visitRetryDelayMs(code: Int, reason: String?, attempt: Int): Long? {
    if (attempt >= 3) return null
    val transient = code == -1 || code == 429 || code in 500..599
    return if (transient) 1000L shl attempt else null
}
