package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.net.Api
import org.json.JSONObject
import java.time.Instant

/**
 * The Advanced mode of the stats screen: the [AdvInsights] sections, filled from the stats
 * engine (compare, all-time window, analysis and league) for the chosen source and period.
 * Shown only to premium players; while the plan is unknown or free it stays hidden.
 */
internal class AdvancedPart(private val ctx: Context, private val nav: Nav?) {
    private val insights = AdvInsights(ctx, nav)
    val root: LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        listOf(insights.analysis, insights.summary, insights.compare, insights.zones, insights.anatomy,
            insights.checkout, insights.situations, insights.night, insights.league).forEach { addView(it) }
    }
    /** Each load takes a new generation; an answer for an older one is dropped. */
    private var generation = 0
    private var userId: String? = null
    private var where = "online"
    private var period = "last30d"
    private var customFrom: Long? = null
    private var customTo: Long? = null

    init {
        insights.onPickPeriods = {
            userId?.let { ComparePeriodsSheet(ctx, it, where, period, customFrom, customTo).show() }
        }
    }

    fun setPremium(premium: Boolean?) {
        root.visibility = if (premium == true) View.VISIBLE else View.GONE
    }

    /** Nothing here changes with the layout; the sections size themselves. */
    fun arrange() {}

    fun load(userId: String, where: String, period: String, customFrom: Long?, customTo: Long?) {
        this.userId = userId; this.where = where; this.period = period
        this.customFrom = customFrom; this.customTo = customTo
        val gen = ++generation
        var cmp: JSONObject? = null
        var all: JSONObject? = null
        var analysis: JSONObject? = null
        var league: JSONObject? = null
        fun paint() { if (gen == generation) insights.paint(cmp, all, analysis, league) }
        paint()
        val window = advCurrentWindow(period, customFrom, customTo, System.currentTimeMillis())
        if (period != "all") Api.engineCompare(ctx, userId, where, period, customFrom, customTo) { r ->
            cmp = (r as? Api.Res.Ok)?.json; paint()
        }
        Api.engineWindow(ctx, userId, where) { r -> all = (r as? Api.Res.Ok)?.json; paint() }
        val q = when {
            period == "last50" -> "&preset=last50"
            window != null -> "&from=${Instant.ofEpochMilli(window.first)}&to=${Instant.ofEpochMilli(window.second)}"
            else -> ""
        }
        Api.engineAnalysis(ctx, userId, where, q) { r -> analysis = (r as? Api.Res.Ok)?.json ?: JSONObject(); paint() }
        Api.engineLeague(ctx, userId, window?.first, window?.second) { r -> league = (r as? Api.Res.Ok)?.json; paint() }
    }
}
