/*
 * Shows one player's numbers from one tournament. load asks the engine for them, and fill reads a
 * "stats" object, or the whole answer when there is none. It then lays out a head line, three KPI
 * rows and a placing foot. fill returns null when the answer has neither an average nor a matches
 * count.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.tourHeadLine
import com.zenvotor.app.core.tourPlaceLine
import com.zenvotor.app.net.Api

/** One player's numbers from one tournament: average, checkouts, the big scores and the record. */
class TournamentStatsScreen(
    ctx: Context,
    nav: Nav,
    private val userId: String,
    private val tournamentId: String,
    name: String,
    private val where: String,
) : ApiScreen(ctx, name, "No statistics for this tournament yet", nav) {

    override val parentTitle = where

    override fun load(then: (Api.Res) -> Unit) = Api.engineTournament(ctx, userId, tournamentId, then)

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val j = ok.json?.let { it.optJSONObject("stats") ?: it } ?: return null
        if (!j.has("average") && !j.has("matches")) return null
        // num shows a dash for absent or JSON-null keys. Otherwise it gives whole numbers, or the
        // given number of decimals: num("average", 1) turns 54.267 into "54.3".
        fun num(k: String, digits: Int = 0): String =
            if (j.isNull(k)) "—" else if (digits == 0) j.optInt(k).toString() else "%.${digits}f".format(j.optDouble(k))
        // Where it was played, what was at stake and when.
        val at = j.optString("at").takeIf { it.isNotEmpty() }?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() }
        // The time in the head line is null when "at" is empty or fails to parse, because the
        // parse runs inside runCatching.
        into.addView(ctx.label(tourHeadLine(where, j.optString("stakes"), at, CoreZone.system()), 13.5f, 0xFF8A94AD.toInt()).apply {
            setPadding(dp(ctx, 2), 0, 0, dp(ctx, 10)) })
        into.addView(ctx.glKpiRow(listOf(ctx.glKpiTile("Average", num("average", 1), hero = true))))
        into.addView(ctx.glKpiRow(listOf(
            ctx.glKpiTile("Matches", num("matches"), "${num("wins")} won"),
            ctx.glKpiTile("Legs", "${num("legsWon")}–${num("legsLost")}"),
        )), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
        // Checkout percent has its own null check, so the % sign is never appended to the dash.
        into.addView(ctx.glKpiRow(listOf(
            ctx.glKpiTile("Checkout", if (j.isNull("checkoutPct")) "—" else "${num("checkoutPct", 1)}%"),
            ctx.glKpiTile("180s", num("oneEighties")),
            ctx.glKpiTile("High out", num("highestCheckout")),
        )), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
        // place is passed as null when absent or JSON-null, and tourPlaceLine chooses the wording
        // for that case.
        into.addView(ctx.glFoot(tourPlaceLine(if (j.isNull("place")) null else j.optInt("place"))))
        return ""
    }
}
