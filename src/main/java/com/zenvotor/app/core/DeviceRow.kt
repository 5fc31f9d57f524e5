package com.zenvotor.app.core

/** One signed-in device in the settings list. */
data class DeviceRow(
    val id: String,
    val label: String,
    val kind: String,
    val platform: String,
    val lastSeenAt: String?,
    val current: Boolean,
    /** Set while this device scores a match. */
    val scoringMatchId: String?,
)
