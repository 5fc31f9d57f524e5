/*
 * Lists an organizer's leagues, loaded through Api.brandLeagues, as tappable rows with active
 * leagues before paused ones, and ends with a button to create a league. Tapping a row swaps this
 * picker for the event composer of that league, and fill returns an empty string.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray

/**
 * Pick (or create) the league an organizer's new event belongs to. Active leagues are listed first,
 * paused ones after them.
 */
class OrganizerLeaguePickScreen(
    ctx: Context, nav: Nav, private val orgId: String, private val brandName: String,
) : ApiScreen(ctx, "Which league?", "", nav) {
    private val go = nav
    override val parentTitle = "organize"
    override val showsStatus = false
    override fun load(then: (Api.Res) -> Unit) = Api.brandLeagues(ctx, orgId, then)

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
        val items = ok.json?.optJSONArray("items") ?: JSONArray()
        // Entries that are not JSON objects are dropped.
        val all = (0 until items.length()).mapNotNull { items.optJSONObject(it).takeIf { x -> x != null } }
        // A league without isActive counts as active, and each group keeps the server's order.
        val leagues = all.filter { it.optBoolean("isActive", true) } + all.filter { !it.optBoolean("isActive", true) }
        into.addView(infoNote(ctx, "$brandName · the event's points land in this league's table."),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        if (leagues.isEmpty()) into.addView(hintNote(ctx, "$brandName has no league yet. Create one — it takes a name."),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        leagues.forEachIndexed { i, l ->
            val id = str(l, "id") ?: return@forEachIndexed
            val name = str(l, "name") ?: "League"
            val events = l.optInt("tournamentsCount", 0)
            // Example: a city plus 1 tournament gives "City · 1 event", and no city with 3 gives
            // "3 events".
            val meta = listOfNotNull(
                str(l, "venueCity"),
                "$events ${if (events == 1) "event" else "events"}",
            ).joinToString(" · ")
            val chip = if (l.optBoolean("isActive", true)) null else uiStatusChip(ctx, "PAUSED", ChipTone.TEXT3)
            into.addView(dsRowCard(ctx, ctx.dsListRow(
                leading = markSquare(ctx, name, 44, 12, str(l, "logoUrl")),
                title = name, sub = meta, chip = chip,
            ) { pick(id, name) }),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, if (i == 0) 12 else 10) })
        }
        into.addView(uiSecondary(ctx, "Create a league") { markStale(); go.push(CreateLeagueScreen(ctx, go, orgId)) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
        return ""
    }

    private fun pick(leagueId: String, leagueName: String) {
        // The picker is popped only when it is on top, so the composer replaces it instead of
        // stacking over it.
        if (go.isTop(this)) go.pop()
        go.push(CreateEventScreen(ctx, go, orgId, leagueId, leagueName))
    }
}
