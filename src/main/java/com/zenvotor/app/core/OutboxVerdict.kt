package com.zenvotor.app.core

/** The outcome classified for an outbox write attempt. */
enum class OutboxVerdict { CONFIRMED, CHECKOUT, RETRY, RECONCILE, ROLLBACK, STOP }
