/*
 * Supplies the shared core with time-zone lookups via java.time and locale-root string comparison
 * via Collator. Parsed ZoneIds are cached per id in a concurrent map, and one collator is shared
 * across callers.
 */
package com.zenvotor.app.platform

import com.zenvotor.app.core.CorePlatformApi
import java.text.Collator
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** Phone platform services for the shared core: real IANA zones + native collation. */
object JvmCorePlatform : CorePlatformApi {
    private val zones = ConcurrentHashMap<String, ZoneId>()
    /**
     * SECONDARY strength treats accent differences as significant but ignores case, so "a" and "A"
     * compare equal.
     */
    private val collator = Collator.getInstance(Locale.ROOT).apply { strength = Collator.SECONDARY }

    private fun zone(id: String): ZoneId =
        zones.getOrPut(id) { ZoneId.of(id) }

    override fun systemZoneId(): String = ZoneId.systemDefault().id

    override fun isKnownZone(id: String): Boolean = try {
        zone(id)
        true
    } catch (e: Exception) {
        false
    }

    override fun zoneOffsetSeconds(id: String, epochMs: Long): Int =
        zone(id).rules.getOffset(Instant.ofEpochMilli(epochMs)).totalSeconds

    /**
     * Collator instances are not thread-safe, so calls are serialized on this object.
     */
    @Synchronized
    override fun collate(a: String, b: String): Int = collator.compare(a, b)

    override val name: String = "JVM (java.time, Collator)"
}
