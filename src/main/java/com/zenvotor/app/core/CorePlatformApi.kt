package com.zenvotor.app.core

interface CorePlatformApi {
    val name: String
    /** Offset (seconds EAST of UTC) of [id] at the epoch instant. */
    fun zoneOffsetSeconds(id: String, epochMs: Long): Int
    /**
     * Returning false makes CoreZone.of throw IllegalArgumentException for that id.
     */
    fun isKnownZone(id: String): Boolean
    fun systemZoneId(): String
    /** Ordering of two strings for sorting. */
    fun collate(a: String, b: String): Int
}
