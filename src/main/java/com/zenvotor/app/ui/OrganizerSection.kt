package com.zenvotor.app.ui

import android.content.Context
import com.zenvotor.app.net.Api

/**
 * Open the event composer for an organizer destination. A club is fetched first to learn whether it
 * is brand-backed, then the composer opens with it as host; any other kind goes to the league picker.
 */
fun Nav.openOrganizerCreateEvent(ctx: Context, kind: String, id: String, name: String) {
    if (kind == "club") Api.club(ctx, id) { r ->
        val brand = (r as? Api.Res.Ok)?.json?.optJSONObject("club")?.optBoolean("brandBacked", false) ?: false
        // A club host leaves clubId and leagueId blank. The club name fills leagueName.
        push(CreateEventScreen(ctx, this, orgId = "", leagueId = "", leagueName = name,
            club = ClubHost(id, name, brand)))
    }
    else push(OrganizerLeaguePickScreen(ctx, this, orgId = id, brandName = name))
}
