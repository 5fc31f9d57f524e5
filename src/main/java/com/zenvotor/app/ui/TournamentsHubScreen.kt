/*
 * Fills three sections: the user's events from load, a fixed Play group, and a Leagues section
 * filled later. Leagues come from one request for the user's organizations, then one brandLeagues
 * request per organization. The section is filled when the last of those replies arrives.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * Tournaments and leagues: the events the user is signed up for, the ways to play (online
 * tournaments, a new tournament, a challenge) and the leagues of the organisations they belong to.
 */
class TournamentsHubScreen(ctx: Context, nav: Nav) : ApiScreen(ctx, "Tournaments", "", nav) {

    override val parentTitle = "home"

    override fun load(then: (Api.Res) -> Unit) = Api.myTournaments(ctx, then)

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
        val mine = ok.arrayOf("tournaments", "items")
        into.addView(ctx.glSectionHead("Your events"))
        // Each row's subtitle joins the venue (or city) and the status with underscores turned
        // into spaces, e.g. "Hall · in session". With neither, the subtitle is null.
        val rows = (0 until (mine?.length() ?: 0)).mapNotNull { mine?.optJSONObject(it) }.map { e ->
            ctx.glRow(R.drawable.ic_calendar, 0xFF22D3EE.toInt(), str(e, "name") ?: "Event",
                listOfNotNull(str(e, "venueName") ?: str(e, "city"), str(e, "status")?.replace('_', ' ')).joinToString(" · ").ifEmpty { null }) {
                // Event rows open through openEventCard, with "leagues" as the back target.
                nav?.openEventCard(ctx, e, "leagues")
            }
        }
        if (rows.isEmpty()) into.addView(ctx.glEmpty("You're not signed up for any event yet."))
        else into.addView(ctx.glGroup(rows))

        into.addView(ctx.glSectionHead("Play"))
        into.addView(ctx.glGroup(listOf(
            ctx.glRow(R.drawable.ic_trophy, 0xFFFBBF24.toInt(), "Online tournaments", "Join one that fits your level") {
                nav?.push(OnlineTournamentsScreen(ctx, nav))
            },
            ctx.glRow(R.drawable.ic_plus, 0xFF34D399.toInt(), "Create a tournament") {
                nav?.push(CreateTournamentScreen(ctx, nav))
            },
            ctx.glRow(R.drawable.ic_target, 0xFFF87171.toInt(), "Post a challenge", "Anyone of your level can take it") {
                nav?.push(CreateChallengeScreen(ctx, nav))
            },
        )))

        // The Leagues section is placed here and filled from the callbacks below.
        val leagues = deferred(into, "Leagues", ::reserveOneLine)
        Api.myOrganizations(ctx) { r ->
            val orgs = (r as? Api.Res.Ok)?.json?.optJSONArray("organizations")
            val list = (0 until (orgs?.length() ?: 0)).mapNotNull { orgs?.optJSONObject(it) }
            if (list.isEmpty()) { fillDeferred(leagues, { false }, "Leagues of the brands you belong to show up here."); return@myOrganizations }
            val found = ArrayList<Pair<JSONObject, JSONObject>>()
            // left counts the replies still due. Each reply decrements it, and only the last one
            // fills the section, with the leagues in reply order rather than organization order.
            var left = list.size
            // An organization without an id is still asked about, with an empty id, so its reply
            // counts toward left.
            for (o in list) Api.brandLeagues(ctx, str(o, "id") ?: "") { lr ->
                val items = (lr as? Api.Res.Ok)?.json?.optJSONArray("items")
                // A failed or empty reply adds no leagues but still decrements left below.
                for (i in 0 until (items?.length() ?: 0)) items?.optJSONObject(i)?.let { found.add(o to it) }
                if (--left == 0) fillDeferred(leagues, { holder ->
                    if (found.isNotEmpty()) holder.addView(ctx.glGroup(found.map { (org, l) ->
                        ctx.glRow(R.drawable.ic_crown, 0xFFA78BFA.toInt(), str(l, "name") ?: "League", str(org, "name")) {
                            nav?.push(LeagueScreen(ctx, nav!!, str(org, "id") ?: "", str(l, "id") ?: "", str(l, "name") ?: "League"))
                        }
                    }))
                    found.isNotEmpty()
                }, "No leagues yet.")
            }
        }
        return ""
    }
}
