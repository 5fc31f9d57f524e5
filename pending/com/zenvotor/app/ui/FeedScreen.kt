package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/** Avatar box size and corner radius. */
private const val AVATAR_DP = 44
private const val AVATAR_R_BRAND = 12

/** Feed / Publications tabs; picking another tab navigates to it. */
fun Context.tracesTabs(nav: Nav, active: String): LinearLayout = UiTopTabs(
    ctx = this,
    tabs = listOf("traces" to "Feed", "mytraces" to "Publications"),
    activeKey = active,
    onSelect = { k -> if (k != active) nav.go(k) },
)

const val TRACES_SUBTITLE = "Publications from you and the players you follow."
val TRACES_HERO_ART get() = R.drawable.trace_bg_2

/** Feed data is considered stale after 90 s. */
private const val FEED_STALE_MS = 90_000L

/**
 * Drops non-object entries and media whose readyState is set to anything but "ready". The rest are
 * ordered by "position", where a missing position counts as 0. sortBy is stable, so equal
 * positions keep their array order.
 */
fun orderedTraceMedia(arr: JSONArray?): List<JSONObject> {
    if (arr == null || arr.length() == 0) return emptyList()
    val out = ArrayList<JSONObject>(arr.length())
    for (i in 0 until arr.length()) {
        val m = arr.optJSONObject(i) ?: continue
        // Keep media with no readyState or one that is ready.
        if (str(m, "readyState") == null || str(m, "readyState") == "ready") out.add(m)
    }
    if (out.size > 1) out.sortBy { it.optInt("position", 0) }
    return out
}
