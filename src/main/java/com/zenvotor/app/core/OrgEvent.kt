package com.zenvotor.app.core

/** One event in the Organize hub. */
data class OrgEvent(
    val id: String,
    val name: String,
    val status: String,
    val phase: String,
    val chip: String,
    val nextStep: String?,
    val scheduledStartAt: String?,
    val completedAt: String?,
    val kind: String,
    val hostId: String?,
    val hostName: String?,
    val city: String?,
    val venueName: String?,
    val entryCapacity: Int?,
    val confirmedCount: Int,
    val waitlistCount: Int,
)
