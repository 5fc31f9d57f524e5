package com.zenvotor.app.ui

import android.content.Context
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * Opens an event from a card's row: [openTournament] picks the screen from its status and mode.
 * A row that carries only an id (a freshly created event, a notification) is read first.
 */
fun Nav.openEventCard(ctx: Context, e: JSONObject, backTo: String = "league") {
    val id = str(e, "id") ?: str(e, "tournamentId") ?: return
    if (e.has("status")) {
        openTournament(ctx, this, id, str(e, "name") ?: "Event", str(e, "status"), str(e, "mode") ?: "offline", backTo)
        return
    }
    Api.tournamentOne(ctx, id) { r ->
        val t = (r as? Api.Res.Ok)?.json?.let { it.optJSONObject("tournament") ?: it } ?: JSONObject().put("status", "")
        openTournament(ctx, this, id, str(t, "name") ?: str(e, "name") ?: "Event", str(t, "status"), str(t, "mode") ?: "offline", backTo)
    }
}

@JvmName("openEventCardOf")
fun openEventCard(nav: Nav?, ctx: Context, e: JSONObject, backTo: String = "league") {
    nav?.openEventCard(ctx, e, backTo)
}
