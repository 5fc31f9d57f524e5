/*
 * Shows one match in three stages. fill draws the score card and facts from the event reply, then
 * adds two empty containers and starts separate stats and legs requests. Each reply fills its own
 * container after fill has returned, so either section can appear late or not at all. The legs
 * section keeps the loaded array and the picked index, and a chip tap rebuilds only that container
 * for the chosen leg.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.zenvotor.app.core.StatRow
import com.zenvotor.app.core.wdFormatLine
import com.zenvotor.app.core.wdStatLabel
import com.zenvotor.app.core.wdStatValue
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.WdApi
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null when the key is missing, when it is JSON null, or when it cannot be read as a
 * number (optDouble gives NaN).
 */
private fun JSONObject.dblOrNullWd(k: String): Double? = if (has(k) && !isNull(k)) optDouble(k).takeIf { !it.isNaN() } else null

/**
 * One World Darts match: the score card, its facts, the match statistics and the legs dart by
 * dart, one leg at a time from a chip strip.
 */
class WdMatchScreen(ctx: Context, nav: Nav, private val eventId: Long) : ApiScreen(ctx, "", "", nav) {

    override val parentTitle = "world darts"
    /**
     * These containers are kept as fields so the late replies can fill them. Because they are
     * cleared before being re-added, a refill does not keep old rows.
     */
    private val stats = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val legsHost = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private var legs: JSONArray? = null
    /**
     * -1 means no leg has been chosen yet.
     */
    private var picked = -1

    override fun load(then: (Api.Res) -> Unit) { WdApi.event(ctx, eventId, then) }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val ev = ok.json?.optJSONObject("event") ?: return null
        val e = WdEvent(ev)
        into.addView(ctx.wdMarker(), ctx.wdGap(4))
        into.addView(ctx.wdMatchCard(e, true, true, null), ctx.wdGap(10))
        // Each fact is dropped when its value is missing, so the card is skipped entirely if
        // neither exists.
        val facts = listOfNotNull(
            wdFormatLine(e.bestOfSets, e.bestOfLegs)?.let { "Format" to it },
            e.start?.let { "Start" to wdWhen(it, "E, d MMM yyyy · HH:mm") },
        )
        if (facts.isNotEmpty()) into.addView(ctx.card().apply {
            setPadding(ctx.dp(14), ctx.dp(6), ctx.dp(14), ctx.dp(6))
            facts.forEach { (n, v) -> addView(ctx.wdFact(n, v)) }
        }, ctx.wdGap(12))
        stats.removeAllViews(); legsHost.removeAllViews()
        into.addView(stats); into.addView(legsHost)
        // A failed reply or a missing array leaves the stats section empty.
        WdApi.eventStats(ctx, eventId) { r -> (r as? Api.Res.Ok)?.json?.optJSONArray("stats")?.let { showStats(it) } }
        WdApi.eventLegs(ctx, eventId) { r ->
            val arr = (r as? Api.Res.Ok)?.json?.optJSONArray("legs") ?: return@eventLegs
            // With no legs, no Legs heading is drawn.
            if (arr.length() == 0) return@eventLegs
            // picked survives refills, so a chosen leg stays shown if that index still exists. For
            // example, with 5 legs and picked -1 leg index 4 shows, and with picked 2 it stays 2.
            legs = arr
            // The last leg is the one being played, or the deciding one.
            showLegs(if (picked in 0 until arr.length()) picked else arr.length() - 1)
        }
        return ""
    }

    private fun showStats(items: JSONArray) {
        stats.removeAllViews()
        // An empty list clears the section, including its heading.
        if (items.length() == 0) return
        stats.addView(ctx.uiSectionHead("Match stats"), ctx.wdGap(20))
        val card = ctx.card().apply { setPadding(ctx.dp(14), ctx.dp(2), ctx.dp(14), ctx.dp(2)) }
        for (i in 0 until items.length()) {
            val s = items.optJSONObject(i) ?: continue
            val key = s.optString("key")
            // Each row carries the home and away values, and each value is passed with its total
            // to wdStatValue.
            card.addView(ctx.wdStatRow(StatRow(wdStatLabel(key),
                wdStatValue(key, s.dblOrNullWd("home"), s.dblOrNullWd("homeTotal")),
                wdStatValue(key, s.dblOrNullWd("away"), s.dblOrNullWd("awayTotal")))))
        }
        stats.addView(card, ctx.wdGap(8))
    }

    private fun showLegs(idx: Int) {
        val arr = legs ?: return
        // The index is stored before drawing, so a later legs reply keeps this leg.
        picked = idx
        legsHost.removeAllViews()
        legsHost.addView(ctx.uiSectionHead("Legs"), ctx.wdGap(20))
        val chips = ctx.row(0, ctx.dp(8))
        for (i in 0 until arr.length()) {
            val l = arr.optJSONObject(i) ?: continue
            // A chip reads, for example, "S1 L3" for set 1, leg 3; missing numbers show as 0.
            chips.addView(ctx.label("S${l.optInt("set")} L${l.optInt("leg")}", 13f,
                if (i == idx) 0xFF05070B.toInt() else 0xFFF2F5F9.toInt(), true).apply {
                setPadding(ctx.dp(12), ctx.dp(6), ctx.dp(12), ctx.dp(6))
                background = flat(ctx.dpf(14), if (i == idx) 0xFF22D3EE.toInt() else 0x14FFFFFF, 0)
                // A tap rebuilds the whole legs container, the chips included, for that index.
                setOnClickListener { showLegs(i) }
            })
        }
        val strip = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(chips) }
        strip.viewTreeObserver.addOnPreDrawListener(ChipScrollListener(strip, chips, idx, this))
        legsHost.addView(strip, ctx.wdGap(8))
        val leg = arr.optJSONObject(idx) ?: return
        val visits = leg.optJSONArray("visits") ?: JSONArray()
        val card = ctx.card().apply { setPadding(ctx.dp(14), ctx.dp(8), ctx.dp(14), ctx.dp(8)) }
        for (k in 0 until visits.length()) {
            val v = visits.optJSONObject(k) ?: continue
            // Any "by" value other than "home" is placed in the away column.
            val home = v.optString("by") == "home"
            card.addView(ctx.row(0, ctx.dp(8)).apply {
                minimumHeight = ctx.dp(28)
                // Each visit's score sits in its side's column, and the other column stays empty.
                addView(ctx.number(if (home) v.optInt("score").toString() else "", 14f, 0xFFF2F5F9.toInt()), LinearLayout.LayoutParams(0, -2, 1f))
                // The middle column shows the points left for home and away after the visit; it
                // turns green when the visit is marked as a checkout.
                addView(ctx.number("${v.optInt("homeLeft")} · ${v.optInt("awayLeft")}", 13f,
                    if (v.optBoolean("checkout")) 0xFF22C55E.toInt() else 0x99FFFFFF.toInt()), LinearLayout.LayoutParams(-2, -2))
                addView(ctx.number(if (home) "" else v.optInt("score").toString(), 14f, 0xFFF2F5F9.toInt()).apply {
                    gravity = android.view.Gravity.END
                }, LinearLayout.LayoutParams(0, -2, 1f))
            })
        }
        // A leg without visits still gets a card, holding this note.
        if (visits.length() == 0) card.addView(ctx.label("No darts recorded for this leg.", 13f, 0x99FFFFFF.toInt()))
        legsHost.addView(card, ctx.wdGap(10))
    }
}
