package com.zenvotor.app.core

/** One host the caller can organize events for. */
data class OrgHost(
    val kind: String,
    val id: String,
    val name: String,
    val logoUrl: String?,
    val role: String,
)
