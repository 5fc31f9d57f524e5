package com.zenvotor.app.ui

import com.zenvotor.app.core.TitleCounts
import org.json.JSONObject

// Moved out of PlayerProfile.kt, which waits in pending, for the titles screen that reads it.

/** Title counts from a profile's `counts` object, or null when it is absent. */
internal fun countsOf(j: JSONObject?): TitleCounts? {
    // Absent counts give null, not zero titles; a missing key inside counts as 0.
    val c = j?.optJSONObject("counts") ?: return null
    return TitleCounts(c.optInt("first", 0), c.optInt("second", 0), c.optInt("third", 0))
}

