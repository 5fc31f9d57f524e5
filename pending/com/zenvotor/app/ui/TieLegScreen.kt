package com.zenvotor.app.ui

import android.content.Context
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * Open the golden leg of a group: lists the event's tie-legs and picks the one for [groupId]
 * (any group when null), skipping cancelled legs. A completed leg is only taken when no other
 * leg was picked before it; any later non-completed leg replaces the pick.
 */
internal fun Context.openTieLegOfGroup(
    nav: Nav?, eventId: String, groupId: String?, eventName: String, organizer: Boolean,
) {
    Api.tieLegs(this, eventId) { r ->
        val legs = (r as? Api.Res.Ok)?.json?.optJSONArray("tieLegs")
        var pick: JSONObject? = null
        if (legs != null) for (i in 0 until legs.length()) {
            val t = legs.optJSONObject(i) ?: continue
            if (groupId != null && str(t, "groupId") != groupId) continue
            if (str(t, "status") == "cancelled") continue
            // Legs [completed A, open B, completed C] pick B. A completed leg is kept only when it
            // is first and no open leg follows.
            if (pick == null || str(t, "status") != "completed") pick = t
        }
        val tieLegId = pick?.let { str(it, "id") }
        // With a null nav, a leg is found but no screen opens.
        if (tieLegId == null) windowSnack("No golden leg for this group right now.")
        else nav?.push(TieLegScreen(this, nav, eventId, tieLegId, eventName, organizer))
    }
}
