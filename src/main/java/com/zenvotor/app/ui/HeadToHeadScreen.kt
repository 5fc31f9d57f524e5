/*
 * Shows two players of one event match face to face: their win tally against each other, then
 * their earlier meetings as rows. load asks Api.matchHeadToHead for the pair. fill reads sides "a"
 * and "b", the "aWon"/"bWon" tally and a "meetings" array. If either side is missing, fill stops
 * and returns null; with no meetings, it shows a one-line note instead of rows.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * The two players of one event match side by side: their record against each other and their
 * earlier meetings. Opened for offline matches, where there is no live match page.
 */
class HeadToHeadScreen(
    ctx: Context, nav: Nav,
    private val tournamentId: String,
    private val matchId: String,
    private val title: String = "",
) : ApiScreen(ctx, "", "", nav) {

    /**
     * A blank title falls back to "event" as the parent title.
     */
    override val parentTitle = title.ifBlank { "event" }

    override fun header(into: LinearLayout) {
        into.addView(dsPageTitle(ctx, "Head to head", title.ifBlank { "This match" }))
    }

    override fun load(then: (Api.Res) -> Unit) { Api.matchHeadToHead(ctx, tournamentId, matchId, then) }

    /**
     * The display name comes first, then the username, then a dash.
     */
    private fun nameOf(p: JSONObject?) = p?.let { it.str("displayName") ?: it.str("username") } ?: "—"

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val j = ok.json ?: return null
        val a = j.optJSONObject("a"); val b = j.optJSONObject("b")
        // Both sides are needed for the face-off row, so one missing side stops the whole fill.
        if (a == null || b == null) return null
        into.addView(ctx.row(0, ctx.dp(12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(side(a), LinearLayout.LayoutParams(0, -2, 1f))
            // A missing count reads as 0, so {aWon: 3} shows "3–0".
            addView(ctx.number("${j.optInt("aWon")}–${j.optInt("bWon")}", 26f), LinearLayout.LayoutParams(-2, -2))
            addView(side(b), LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
        val meetings = j.optJSONArray("meetings")
        if (meetings == null || meetings.length() == 0) {
            into.addView(ctx.label("They have not met before.", 14f, 0x99FFFFFF.toInt()).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(20) })
            return ""
        }
        val rows = ArrayList<View>()
        for (i in 0 until meetings.length()) {
            // Non-object entries are skipped, so the Meetings head counts only the rows actually
            // drawn.
            val m = meetings.optJSONObject(i) ?: continue
            rows.add(ctx.row(0, ctx.dp(10)).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ctx.dp(52)
                setPadding(ctx.dp(14), ctx.dp(8), ctx.dp(14), ctx.dp(8))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    // A meeting without a tournament is labelled "Match", and its date line
                    // appears only when completedAt is present.
                    addView(ctx.label(m.optJSONObject("tournament")?.let { it.str("name") } ?: "Match", 14f))
                    m.str("completedAt")?.let { addView(ctx.caption(fmtWhen(it))) }
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // The legs read in the same a-then-b order as the tally at the top.
                addView(ctx.number("${m.optInt("aLegs")}–${m.optInt("bLegs")}", 15f))
            })
        }
        into.addView(ctx.dsCountHead("Meetings", rows.size))
        into.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2))
        return ""
    }

    private fun side(p: JSONObject): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val name = nameOf(p)
        addView(faceWithFlag(ctx, name, 56, p.str("avatarUrl"), p.str("countryCode")), LinearLayout.LayoutParams(ctx.dp(56), ctx.dp(56)))
        addView(ctx.label(name, 14f, 0xFFF2F5F9.toInt(), true).apply { gravity = Gravity.CENTER; maxLines = 2 })
    }
}
