/*
 * Builds display text and event lists from tournament and event JSON.
 */
package com.zenvotor.app.ui

import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.coreAt
import com.zenvotor.app.core.fmtDate
import org.json.JSONArray
import org.json.JSONObject

private const val WD_COLLECTING = "World Darts data is still being collected. Tournaments and matches show up here over the next few hours."

// Date range of a tournament from its start and end timestamps (seconds); missing or non-positive ends are left out.
fun wdRangeOf(t: JSONObject): String {
    // Timestamps are in seconds, so they are multiplied by 1000 before conversion in the system
    // zone.
    fun formatDay(ts: Long): String = fmtDate(coreAt(ts * 1000L, CoreZone.system()), "d MMM yyyy")
    // A JSON null and a value of zero or below both count as missing. For example, start 0 with a
    // valid end gives only the end day.
    val start = if (t.isNull("startTimestamp")) null else t.optLong("startTimestamp").takeIf { it > 0L }
    val end = if (t.isNull("endTimestamp")) null else t.optLong("endTimestamp").takeIf { it > 0L }
    return when {
        start != null && end != null -> formatDay(start) + " \u2013 " + formatDay(end)
        start != null -> formatDay(start)
        end != null -> formatDay(end)
        else -> ""
    }
}

/**
 * A null array gives an empty list, and entries that are not objects are skipped.
 */
fun wdEventsOf(arr: JSONArray?): List<WdEvent> =
    (0 until (arr?.length() ?: 0)).mapNotNull { i -> arr?.optJSONObject(i)?.let { WdEvent(it) } }

internal fun events(arr: JSONArray?): List<WdEvent> = wdEventsOf(arr)
