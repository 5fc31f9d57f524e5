/*
 * Builds one fixed view tree at construction and refills it from asynchronous Api answers.
 * setPremium picks which branch shows, locked or open. load stores the query and bumps generation,
 * then fires every request. Each answer repaints only if its generation is still current, so an
 * answer from a superseded load is dropped. Picking a mode row reloads only the trend through
 * loadTrend. Picking a metric pill only repaints it from data already fetched.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.core.ADV_METRICS
import com.zenvotor.app.core.AdvStake
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.advAutoStep
import com.zenvotor.app.core.advAxisLabel
import com.zenvotor.app.core.advAxisMonth
import com.zenvotor.app.core.advBarsTop
import com.zenvotor.app.core.advBiggestGap
import com.zenvotor.app.core.advHeroCompareLine
import com.zenvotor.app.core.advMetricPill
import com.zenvotor.app.core.advPointTitle
import com.zenvotor.app.core.advSigned
import com.zenvotor.app.core.advStakeMatchesCell
import com.zenvotor.app.core.advStakesName
import com.zenvotor.app.core.advWindowQuery
import com.zenvotor.app.core.statsValue
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Advanced mode of the stats screen: the trend of one metric drawn by [AdvChartView] for the
 * picked mode, the modes side by side, and the [AdvInsights] sections, filled from the stats
 * engine (series, stakes, compare, all-time window, analysis and league) for the chosen source
 * and period.
 * Shown to premium players; a free player sees the locked view with the way to Premium, and
 * while the plan is unknown nothing shows.
 */
internal class AdvancedPart(private val ctx: Context, private val nav: Nav?) {
    /**
     * Owns the insight sections; init sets its onPickPeriods callback.
     */
    private val insights = AdvInsights(ctx, nav)
    /**
     * Tapping the button pushes the plan screen, and only when a Nav was given.
     */
    private val locked: View = ctx.glEmpty("Advanced statistics come with Premium: trends, compare any two periods and a written analysis.",
        "Get Premium") { nav?.let { it.push(PlanScreen(ctx, it)) } }
    /**
     * Stays hidden until setPremium gets a known plan. Both locked and open are children of root,
     * so root must be declared before open, which adds itself to root while it is being built.
     */
    val root: LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        addView(locked)
    }
    // The trend: metric pills, the metric over the period against the one before, and the chart.
    private var metric = "average"
    /**
     * The mode key used by the series and per-mode compare requests. Only a mode-row tap changes
     * it.
     */
    private var stakes = "all"
    /**
     * Recomputed on every loadTrend from the period and the custom span. Chart titles and axis
     * labels are read by this step.
     */
    private var bucket = "week"
    /**
     * null means not answered yet. A failed answer becomes an empty object, so the chart can tell
     * loading apart from "not enough matches".
     */
    private var series: JSONObject? = null
    /**
     * Stays null for the all-time period, which never asks for a comparison.
     */
    private var stakesCmp: JSONObject? = null
    /**
     * The "stakes" array of the per-mode answer; paintModes draws one row per object in it.
     */
    private var stakesAll: JSONArray? = null
    private val chart = AdvChartView(ctx)
    private val pills = UiFlowRow(ctx, dp(ctx, 6), dp(ctx, 6))
    private val trendKick = ctx.uiKicker("")
    /**
     * Shows a dash until the current-period value is painted.
     */
    private val heroValue = number(ctx, "\u2014", 22f)
    private val heroDelta = ctx.label("", 13f, 0x99FFFFFF.toInt(), true)
    private val heroLine = ctx.label("", 12f, 0xFF8A94AD.toInt())
    private val trend = ctx.card().apply {
        addView(trendKick)
        addView(pills, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        addView(row(ctx, 0, dp(ctx, 8)).apply { gravity = Gravity.BOTTOM; addView(heroValue); addView(heroDelta) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
        addView(heroLine)
        addView(chart, LinearLayout.LayoutParams(-1, dp(ctx, 180)).apply { topMargin = dp(ctx, 8) })
    }
    // The modes (all, tournament, league, friendly) side by side; a row picks the trend's mode.
    private val stakesRows = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val stakesGap = ctx.label("", 12f, 0x99FFFFFF.toInt())
    private val modes = ctx.card().apply {
        addView(ctx.uiKicker("By mode \u00b7 3-dart average"))
        addView(stakesRows, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 4) })
        addView(stakesGap, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
    }
    private val open = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        addView(trend, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        addView(modes, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        listOf(insights.analysis, insights.summary, insights.compare, insights.zones, insights.anatomy,
            insights.checkout, insights.situations, insights.night, insights.league).forEach { addView(it) }
        // Relies on root already being initialised; declaring open before root would fail here.
        root.addView(this)
    }
    /** Each load takes a new generation; an answer for an older one is dropped. */
    private var generation = 0
    /**
     * The last load's arguments. loadTrend and the period-compare sheet reuse them.
     */
    private var userId: String? = null
    private var where = "online"
    private var period = "last30d"
    private var customFrom: Long? = null
    private var customTo: Long? = null

    init {
        // Does nothing before the first load, while userId is still null.
        insights.onPickPeriods = {
            userId?.let { ComparePeriodsSheet(ctx, it, where, period, customFrom, customTo).show() }
        }
    }

    /**
     * null hides everything, false shows only the Premium prompt, and true shows only the stats.
     */
    fun setPremium(premium: Boolean?) {
        root.visibility = if (premium != null) View.VISIBLE else View.GONE
        locked.visibility = if (premium == false) View.VISIBLE else View.GONE
        open.visibility = if (premium == true) View.VISIBLE else View.GONE
    }

    /** Nothing here changes with the layout; the sections size themselves. */
    fun arrange() {}

    fun load(userId: String, where: String, period: String, customFrom: Long?, customTo: Long?) {
        this.userId = userId; this.where = where; this.period = period
        this.customFrom = customFrom; this.customTo = customTo
        // This load's generation. Every callback below compares against it, so answers from an
        // earlier load cannot overwrite this one.
        val gen = ++generation
        // Locals captured by paint(). Each answer fills one of them, and insights.paint gets nulls
        // for those not yet arrived.
        var cmp: JSONObject? = null
        var all: JSONObject? = null
        var analysis: JSONObject? = null
        var league: JSONObject? = null
        fun paint() { if (gen == generation) insights.paint(cmp, all, analysis, league) }
        // Repaints at once with everything null, clearing the sections left from the previous
        // load.
        paint()
        val window = advCurrentWindow(period, customFrom, customTo, System.currentTimeMillis())
        // No comparison exists for the all-time period, so cmp stays null.
        if (period != "all") Api.engineCompare(ctx, userId, where, period, customFrom, customTo) { r ->
            cmp = (r as? Api.Res.Ok)?.json; paint()
        }
        Api.engineWindow(ctx, userId, where) { r -> all = (r as? Api.Res.Ok)?.json; paint() }
        val q = advWindowQuery(period, window?.first, window?.second, Api::iso)
        // This answer writes a field rather than a local, so it checks the generation itself
        // before painting.
        Api.engineStakes(ctx, userId, where, period, customFrom, customTo) { r ->
            if (gen == generation) { stakesAll = (r as? Api.Res.Ok)?.json?.optJSONArray("stakes"); paintModes() }
        }
        loadTrend(gen)
        // A failed analysis answer becomes an empty object instead of null, unlike the other
        // answers.
        Api.engineAnalysis(ctx, userId, where, q) { r -> analysis = (r as? Api.Res.Ok)?.json ?: JSONObject(); paint() }
        Api.engineLeague(ctx, userId, window?.first, window?.second) { r -> league = (r as? Api.Res.Ok)?.json; paint() }
    }

    /**
     * Whole days between the custom bounds, rounded down (for example, 10.5 days gives 10); null
     * if either bound is missing.
     */
    private fun customDays(): Int? = customTo?.let { t -> customFrom?.let { ((t - it) / 86_400_000L).toInt() } }

    /** The picked mode's series (in the period's step) and its period against the one before. */
    private fun loadTrend(gen: Int = generation) {
        // Returns before the first load, when there is no user.
        val u = userId ?: return
        bucket = advAutoStep(period, customDays())
        // Clears the old mode's data first so it is not shown while the new answers load.
        series = null; stakesCmp = null; paintTrend()
        // Captures the mode at request time. If the user picks another mode before the answer
        // arrives, s no longer equals stakes and the answer is dropped. A mode-tap reload uses the
        // current generation through the default argument.
        val s = stakes
        Api.engineSeries(ctx, u, where, stakes, bucket, period, customFrom, customTo) { r ->
            if (gen == generation && s == stakes) { series = (r as? Api.Res.Ok)?.json ?: JSONObject(); paintTrend() }
        }
        if (period != "all") Api.engineCompareStakes(ctx, u, where, stakes, period, customFrom, customTo) { r ->
            if (gen == generation && s == stakes) { stakesCmp = (r as? Api.Res.Ok)?.json; paintTrend() }
        }
    }

    /**
     * Gives null for a missing key or a JSON null; otherwise optDouble, which yields NaN for a
     * non-numeric value.
     */
    private fun num(o: JSONObject?, key: String): Double? = if (o == null || o.isNull(key) || !o.has(key)) null else o.optDouble(key)

    private fun pill(text: String, on: Boolean, onTap: () -> Unit): View = ctx.label(text, 13f, if (on) 0xFF05070B.toInt() else 0xFFF2F5F9.toInt(), true).apply {
        setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6))
        // The 999dp radius rounds the pill into a full capsule.
        background = flat(dpf(ctx, 999), if (on) 0xFF22D3EE.toInt() else T.alpha(-1, 0.08), 0)
        isClickable = true; setOnClickListener { onTap() }
    }

    private fun paintTrend() {
        pills.removeAllViews()
        // A metric tap only repaints, because each point already carries every metric under
        // "metrics".
        for ((k, _) in ADV_METRICS) pills.addView(pill(advMetricPill(k), k == metric) { metric = k; paintTrend() })
        trendKick.text = "Trend \u00b7 ${advStakesName(stakes)}".uppercase()
        val zone = CoreZone.system()
        val pts = series?.optJSONArray("points") ?: JSONArray()
        val items = (0 until pts.length()).mapNotNull { pts.optJSONObject(it) }
        // True when the labels' first four characters take more than one distinct value; axis
        // labels then include the year.
        val withYear = items.mapNotNull { it.str("label")?.take(4) }.distinct().size > 1
        // A missing or unparsable ISO instant gives null instead of throwing.
        fun ms(o: JSONObject, k: String) = o.str(k)?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        chart.set(items.mapNotNull { o ->
            val label = o.str("label") ?: return@mapNotNull null
            // Points with no label or no value for the current metric are skipped.
            val v = num(o.optJSONObject("metrics"), metric) ?: return@mapNotNull null
            val from = ms(o, "from")
            // The second argument flags a point as too thin when "enough" is false or missing. For
            // the matches10 step, the axis shows the month of the point's start when it is known.
            AdvChartView.P(v, !o.optBoolean("enough", false), advPointTitle(bucket, label, from, ms(o, "to"), zone),
                if (bucket == "matches10" && from != null) advAxisMonth(from, zone) else advAxisLabel(bucket, label, withYear),
                o.optInt("matches", 0), label)
        }, metric, 0xFF22D3EE.toInt(), if (series == null) "" else "Not enough matches for a trend yet")
        val cmp = stakesCmp
        // The comparison entry for the current metric, if the answer has one.
        val row = cmp?.optJSONArray("metrics")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.firstOrNull { it.str("key") == metric } }
        val available = row?.optBoolean("comparisonAvailable", false) == true
        heroValue.text = statsValue(metric, num(cmp?.optJSONObject("current")?.optJSONObject("metrics"), metric))
        // The delta shows only when the server marks the comparison as available.
        heroDelta.text = if (available) advSigned(metric, num(row, "abs")) else ""
        heroLine.text = advHeroCompareLine(period, available, customDays())
    }

    private fun paintModes() {
        val list = stakesAll ?: JSONArray()
        val items = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
        // One average per mode in row order; null when the mode has none.
        val avgs = items.map { num(it.optJSONObject("metrics"), "average") }
        val top = advBarsTop(avgs)
        stakesRows.removeAllViews()
        items.forEachIndexed { i, o ->
            val key = o.optString("key")
            val v = avgs[i]
            stakesRows.addView(row(ctx, 0, dp(ctx, 8)).apply {
                gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(ctx, 44); isClickable = true
                // Tapping the already-picked mode does nothing. Otherwise the rows repaint to move
                // the highlight and the trend reloads for the new mode.
                setOnClickListener { if (stakes != key) { stakes = key; paintModes(); loadTrend() } }
                addView(ctx.label(advStakesName(key), 13.5f, if (key == stakes) 0xFF22D3EE.toInt() else 0xFFF2F5F9.toInt(), true),
                    LinearLayout.LayoutParams(dp(ctx, 88), -2))
                addView(LinearLayout(ctx).apply {
                    background = homeWell(ctx, 6)
                    // The bar's share of the well, clamped to keep both weights positive. For
                    // example, v = 60 and top = 80 gives 0.75, and a null average becomes 0.0001.
                    val frac = ((v ?: 0.0) / top).toFloat().coerceIn(0.0001f, 0.9999f)
                    addView(View(ctx).apply { background = flat(dpf(ctx, 6), 0xFF22D3EE.toInt(), 0) }, LinearLayout.LayoutParams(0, -1, frac))
                    addView(View(ctx), LinearLayout.LayoutParams(0, -1, 1f - frac))
                }, LinearLayout.LayoutParams(0, dp(ctx, 10), 1f))
                addView(number(ctx, statsValue("average", v), 13f), LinearLayout.LayoutParams(dp(ctx, 46), -2))
                // The match count is null when the key is absent, as distinct from zero.
                addView(ctx.label(advStakeMatchesCell(if (o.has("matches")) o.optInt("matches") else null, o.optBoolean("enough", false)),
                    12f, 0xFF8A94AD.toInt()).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(dp(ctx, 44), -2))
            })
        }
        // An empty text hides the gap line below.
        stakesGap.text = advBiggestGap(items.mapIndexed { i, o -> AdvStake(o.optString("key"), avgs[i], o.optBoolean("enough", false)) }) ?: ""
        stakesGap.visibility = if (stakesGap.text.isEmpty()) View.GONE else View.VISIBLE
        // The card hides while there are no mode rows, for example before the answer arrives or
        // after it fails.
        modes.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        // Repaints the trend too, so its kicker follows the mode just picked.
        paintTrend()
    }
}
