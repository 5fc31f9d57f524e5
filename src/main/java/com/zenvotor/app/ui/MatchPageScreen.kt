/*
 * Builds the page for one tournament match from a single matchCenter call. view wraps a reused
 * column in a ScrollView and starts load. load shows a loading line, then either an error with a
 * retry button or the result of paint. paint writes the names, the score and the format line, then
 * a Numbers section, then a Legs section built from each side's per-leg visits. statRow, num,
 * visits and visitText turn raw JSON values into the text and colours of those rows.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zenvotor.app.core.McVisit
import com.zenvotor.app.core.mcBetter
import com.zenvotor.app.core.mcFirstTo
import com.zenvotor.app.core.mcLegRows
import com.zenvotor.app.core.setLegLabels
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * The page of one tournament match: both players and the score, the format, the two sides'
 * numbers side by side (the better one lit) and each leg's finishing visits.
 */
class MatchPageScreen(
    ctx: Context,
    private val nav: Nav,
    private val tournamentId: String,
    private val matchId: String,
    private val eventName: String = "",
    private val onBack: String? = null,
) : Screen(ctx) {

    /**
     * Uses the explicit back label when given, otherwise the event name, and null when the event
     * name is blank.
     */
    override val parentTitle: String? get() = onBack ?: eventName.ifBlank { null }

    private val body = ctx.column(ctx.dp(16), ctx.dp(12))

    /**
     * load runs on every call to view and fills the same body, so load must clear it first.
     */
    override fun view(): View = ScrollView(ctx).apply { addView(body); load() }

    private fun load() {
        // The body is cleared here and again in the callback, so only one of loading, error or
        // match is ever shown, and a retry starts from an empty column.
        body.removeAllViews()
        body.addView(ctx.label("Loading the match…", TY.BODY, T.TEXT_SECONDARY))
        Api.matchCenter(ctx, tournamentId, matchId) { r ->
            val j = (r as? Api.Res.Ok)?.json
            body.removeAllViews()
            if (j == null) {
                body.addView(ctx.label((r as? Api.Res.Err)?.message ?: "This match can't be read.", TY.BODY, T.RED))
                body.addView(ctx.uiSecondary("Try again") { load() })
            } else paint(j)
        }
    }

    private fun paint(j: JSONObject) {
        // When the response has no "match" object, the top-level JSON is read as the match itself.
        val m = j.optJSONObject("match") ?: j
        val n1 = m.optJSONObject("player1")?.str("displayName") ?: "Player 1"
        val n2 = m.optJSONObject("player2")?.str("displayName") ?: "Player 2"
        val status = m.str("status")
        body.addView(ctx.label("$n1 vs $n2", TY.DISPLAY, T.TEXT, true))
        body.addView(ctx.number("${m.optInt("legsP1")} – ${m.optInt("legsP2")}", TY.SCORE_XL, T.TEXT).apply { gravity = Gravity.CENTER })
        // Null parts are dropped before joining, and underscores in the status become spaces, so
        // "in_progress" reads as "in progress".
        body.addView(ctx.caption(listOfNotNull(status?.replace('_', ' '), mcFirstTo(m.optInt("legsToWin"))).joinToString(" · ")))
        val s1 = j.optJSONObject("stats")?.optJSONObject("p1")
        val s2 = j.optJSONObject("stats")?.optJSONObject("p2")
        // The Numbers section appears only when stats exist for both sides; with one side missing
        // it is left out entirely.
        if (s1 != null && s2 != null) {
            body.addView(ctx.uiSectionHead("Numbers"))
            STATS.forEach { (key, name) -> body.addView(statRow(name, s1.num(key), s2.num(key))) }
        }
        val legs = j.optJSONArray("legs") ?: JSONArray()
        if (legs.length() > 0) {
            body.addView(ctx.uiSectionHead("Legs"))
            // The last flag is true only while the status is exactly "in_progress".
            val rows = mcLegRows(visits(legs, "p1"), visits(legs, "p2"), m.optInt("startingSide", 1), status == "in_progress")
            // Each row's set and leg numbers come from the leg at index row.n - 1, so row.n counts
            // from 1; a missing leg gives (0, 0). The labels list runs parallel to rows.
            val labels = setLegLabels(rows.map { row -> legs.optJSONObject(row.n - 1)?.let { it.optInt("setNumber") to it.optInt("legNumber") } ?: (0 to 0) },
                m.optInt("setsToWin"))
            rows.forEachIndexed { i, row ->
                body.addView(ctx.row(0, ctx.dp(8)).apply {
                    addView(ctx.label(row.p1?.let(::visitText) ?: "—", TY.BODY_S, T.TEXT), LinearLayout.LayoutParams(0, -2, 1f))
                    addView(ctx.caption(labels[i]))
                    addView(ctx.label(row.p2?.let(::visitText) ?: "—", TY.BODY_S, T.TEXT).apply { gravity = Gravity.END },
                        LinearLayout.LayoutParams(0, -2, 1f))
                })
            }
        }
    }

    private fun statRow(name: String, a: Double?, b: Double?): View = ctx.row(0, ctx.dp(8)).apply {
        val best = mcBetter(a, b)
        // Only the side that mcBetter returns as 1 or 2 is lit green; values print with one
        // decimal, so 98.46 shows as "98.5".
        addView(ctx.number(a?.let { "%.1f".format(it) } ?: "—", TY.BODY_L, if (best == 1) T.GREEN else T.TEXT), LinearLayout.LayoutParams(0, -2, 1f))
        addView(ctx.label(name, TY.META, T.TEXT_SECONDARY).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(ctx.number(b?.let { "%.1f".format(it) } ?: "—", TY.BODY_L, if (best == 2) T.GREEN else T.TEXT).apply { gravity = Gravity.END },
            LinearLayout.LayoutParams(0, -2, 1f))
    }

    /**
     * Missing keys and JSON nulls both become null, so the row shows a dash rather than 0.
     */
    private fun JSONObject.num(key: String): Double? = if (has(key) && !isNull(key)) optDouble(key) else null

    /** Each leg's last visit of one side. */
    private fun visits(legs: JSONArray, side: String): List<McVisit> = (0 until legs.length()).mapNotNull { i ->
        legs.optJSONObject(i)?.optJSONObject(side)?.let {
            // A null "left" stays null, and legs with no object for this side are skipped, so the
            // list can be shorter than legs.
            McVisit(it.optInt("scored"), if (it.isNull("left")) null else it.optInt("left"), it.optBoolean("bust"), it.optBoolean("checkout"))
        }
    }

    /**
     * checkout is tested before bust, so a visit flagged as both reads as a checkout; scored 60
     * with 40 left gives "60 · 40 left".
     */
    private fun visitText(v: McVisit): String = when {
        v.checkout -> "${v.scored} checkout"
        v.bust -> "bust"
        else -> "${v.scored}" + (v.left?.let { " · $it left" } ?: "")
    }

    private companion object {
        /**
         * Pairs of a JSON stats key and its row label, in display order.
         */
        val STATS = listOf("average" to "Average", "first9Average" to "First 9", "checkoutPct" to "Checkout %")
    }
}
