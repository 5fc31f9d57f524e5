package com.zenvotor.app.core

/**
 * Platform seam for time-zone identity and offsets and for string collation.
 * The platform entry installs its implementation through [install]; until then
 * everything falls back to UTC.
 */
object CorePlatform {
    /**
     * Read on every zone lookup and collation, so installing later changes all later offsets and
     * ordering, including for existing zones.
     */
    var api: CorePlatformApi = UtcOnly
        private set
    fun install(p: CorePlatformApi) { api = p }

    /** Uninstalled default: UTC only, plain String ordering. */
    object UtcOnly : CorePlatformApi {
        override val name = "none (UTC fallback)"
        override fun zoneOffsetSeconds(id: String, epochMs: Long) = 0
        /**
         * Only "UTC" and "Z" are known, so CoreZone.of throws for any other id until a platform is
         * installed.
         */
        override fun isKnownZone(id: String) = id == "UTC" || id == "Z"
        override fun systemZoneId() = "UTC"
        override fun collate(a: String, b: String) = a.compareTo(b)
    }
}
