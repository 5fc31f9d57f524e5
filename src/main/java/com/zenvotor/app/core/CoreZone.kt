package com.zenvotor.app.core

/** Platform time-zone handle, identified by its zone id. */
class CoreZone private constructor(val id: String) {
    /** Platform's UTC offset (ms EAST) at an epoch instant. UTC is UTC. */
    fun offsetMs(epochMs: Long): Long =
        if (id == "UTC" || id == "Z") 0L
        else CorePlatform.api.zoneOffsetSeconds(id, epochMs) * 1000L

    /**
     * Equality is by id alone; "Z" and "UTC" both become the same UTC zone through of.
     */
    override fun equals(other: Any?) = other is CoreZone && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = id

    companion object {
        val UTC = CoreZone("UTC")
        /**
         * The system id is used without the isKnownZone check that of applies.
         */
        fun system(): CoreZone = CoreZone(CorePlatform.api.systemZoneId())
        fun of(id: String): CoreZone = when {
            id == "UTC" || id == "Z" -> UTC
            CorePlatform.api.isKnownZone(id) -> CoreZone(id)
            else -> throw IllegalArgumentException("Unknown time zone: $id")
        }
    }
}
