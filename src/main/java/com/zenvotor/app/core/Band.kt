package com.zenvotor.app.core

/** Whether a value is allowed, with the reason and the limit. */
data class Band(
    val allowed: Boolean?,
    val reason: String?,
    val limit: Double?
)
