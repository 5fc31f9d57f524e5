package com.zenvotor.app.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.advStakesName
import com.zenvotor.app.net.Api

/**
 * TournamentsListScreen — the flat list of the user's tournaments behind a place/kind filter,
 * optionally narrowed to one series. Empty state is distinct from failure.
 */
class TournamentsListScreen(
    ctx: Context,
    nav: Nav,
    private val userId: String,
    /** offline | online — the scope the list was opened under. */
    private val where: String,
    /** The stakes filter the caller already applied. */
    private val stakes: String,
    /** null = every series; set = only the tournaments of that series. */
    private val series: String?,
    title: String,
) : ApiScreen(ctx, title, "No tournaments here yet", nav) {

    override val parentTitle: String = "Tournaments"

    // Names the scope (place and kind), not just the page.
    override val subtitle: String = run {
        val place = if (where == "offline") "Offline" else "Online"
        val kind = if (stakes == "all") " · tournaments and league nights" else " · ${advStakesName(stakes)}"
        "$place$kind"
    }

    override fun load(then: (Api.Res) -> Unit) {
        Api.engineTournaments(ctx, userId, where, 50, stakes, series, then)
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // A missing payload or array returns null. The empty and filled cases both return "".
        val json = ok.json ?: return null
        val list = json.optJSONArray("tournaments") ?: return null
        if (list.length() == 0) {
            into.addView(
                uiPartEmpty(ctx, R.drawable.ic_trophy, "No tournaments here yet", "Tournaments and league nights of this series show up here once you play them."),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(ctx, 16) },
            )
            // An empty list gets its own empty state, kept apart from a failed load.
            return ""
        }
        // Entries that are not objects are dropped, so there can be fewer rows than array entries.
        val items = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
        val rows = items.map { advTournamentRow(ctx, nav!!, it, where, userId) }
        // Without a server total, the count falls back to the rows shown.
        val total = json.optInt("total", rows.size)
        into.addView(dsCountHead(ctx, "Tournaments", total, 18))
        into.addView(
            uiSettingCard(ctx, rows),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        // Notes when the server has more than it sent. For example, 50 rows of a total of 73 reads
        // "The latest 50 of 73."
        if (total > rows.size) {
            into.addView(
                label(ctx, "The latest ${rows.size} of $total.", 13.5f, 0xFF8A94AD.toInt()).also {
                    it.setPadding(dp(ctx, 2), dp(ctx, 12), 0, 0)
                },
            )
        }
        return ""
    }
}
