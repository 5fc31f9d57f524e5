/*
 * Builds the cards of an advanced statistics page and repaints them from server payloads. The
 * constructor builds each section's card once and exposes its mounted view (analysis, summary,
 * compare and so on) for the caller to place. paint then takes the comparison, all-time,
 * per-period analysis and league payloads, clears each section's rows and refills them, hiding
 * sections whose data are missing or too thin. The comparison table's metric set is kept in shared
 * preferences. A chip tap toggles a key, saves the set and repaints from the last comparison
 * passed to paint. advCurrentWindow is a separate helper that turns a range selector's period into
 * a millisecond window.
 */
package com.zenvotor.app.ui

import java.time.Instant
import java.time.ZoneId
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.LinearLayout as IL
import android.widget.TextView
import com.zenvotor.app.core.TrendKind
import com.zenvotor.app.core.TrendText
import com.zenvotor.app.core.advCompareKeys
import com.zenvotor.app.core.advLeagueRankLine
import com.zenvotor.app.core.advStrengthLabel
import com.zenvotor.app.core.advToggleCompareKey
import com.zenvotor.app.core.ADV_COMPARE_ALL
import com.zenvotor.app.core.statsTrend
import com.zenvotor.app.core.statsValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/** The CURRENT window of an insights range selector, or null for no date bound ('all' / 'last50').
 * 'month' = since the 1st of the current month in [zone]; 'custom' = the picked [fromMs..toMs]
 * (null unless both are set); any other period = the last 30 days. */
fun advCurrentWindow(period: String, fromMs: Long?, toMs: Long?, nowMs: Long,
                     zone: ZoneId = ZoneId.systemDefault()): Pair<Long, Long>? =
    when (period) {
        "last50", "all" -> null
        "custom" -> if (fromMs != null && toMs != null) fromMs to toMs else null
        "month" -> {
            // The month start is midnight on day 1 in the given zone: a nowMs of 15 March 10:00
            // local gives 1 March 00:00 local to nowMs. Periods other than last50, all, custom and
            // month, including unknown ones, get nowMs − 30 × 86,400,000 ms to nowMs.
            val startOfMonth = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
                .withDayOfMonth(1).atStartOfDay(zone).toInstant().toEpochMilli()
            startOfMonth to nowMs
        }
        else -> (nowMs - 30L * 86_400_000L) to nowMs
    }

/**
 * Advanced Statistics sections: the Zenvotor analysis, the period summary, period
 * comparison, scoring per leg, anatomy of a leg, checkout by range, situations,
 * over the night and you-vs-league. Every coloured number carries a readable
 * direction (see [statsTrend]) and every section offers an "ask Zenvotor" link.
 */
class AdvInsights(
    private val ctx: Context,
    private val nav: Nav?,
) {
    // ── Zenvotor analysis ───────────────────────────────────────────────────
    private val analysisBox: LinearLayout = cardBox(highlight = true).also { it.addView(kick("✦ Zenvotor analysis", 0xFF9B6BFF.toInt())) }
    /**
     * Holds the up to three finding rows; paint empties it and refills it on every call.
     */
    private val findings = LinearLayout(ctx).apply { orientation = IL.VERTICAL }

    // ── Period summary (two cells per row) ──────────────────────────────────
    private val summaryBox = cardBox()
    private val summaryKick = kick("This period · vs the one before")
    /**
     * Each SUMMARY entry becomes (key, value view, (trend label, caption)). They are built here,
     * before init, because init lays them out and paint rewrites their text.
     */
    private val summaryCells = SUMMARY.map { (key, sub) ->
        Triple(key, number(ctx, "—", 16f, 0xFFF2F5F9.toInt()), Pair(ctx.label("", 12f, 0x99FFFFFF.toInt()), sub))
    }

    // ── Period comparison (metric picker) ───────────────────────────────────
    private val prefs = ctx.getSharedPreferences("zenvotor.compare", Context.MODE_PRIVATE)
    /**
     * The saved set is a comma-joined string; blank pieces are dropped before advCompareKeys
     * resolves it.
     */
    private var keys = advCompareKeys(prefs.getString("metrics.v1", null)?.split(",")?.filter { it.isNotBlank() })
    private val compareBox = cardBox()
    private val compareRows = LinearLayout(ctx).apply { orientation = IL.VERTICAL }
    private val compareBiggest = ctx.label("", 12f, 0x99FFFFFF.toInt())
    private val chips = UiFlowRow(ctx, dp(ctx, 6), dp(ctx, 6))
    /**
     * The comparison payload from the latest paint, kept so a chip tap can redraw the table
     * without new data.
     */
    private var lastCmp: JSONObject? = null
    /**
     * Called by the "Pick periods ›" link; the link does nothing while this is unset.
     */
    var onPickPeriods: (() -> Unit)? = null

    // ── Scoring per leg ─────────────────────────────────────────────────────
    private val zonesBox = cardBox()
    private val zonesRows = LinearLayout(ctx).apply { orientation = IL.VERTICAL }
    private val zonesNote = ctx.label("The white mark is the period before.", 10.5f, 0xFF8A94AD.toInt())

    // ── sections filled from the analysis and the league payload ────────────
    private val anatomyBox = cardBox()
    private val anatomyGrid = LinearLayout(ctx).apply { orientation = IL.VERTICAL }
    private val checkoutBox = cardBox()
    private val checkoutRows = LinearLayout(ctx).apply { orientation = IL.VERTICAL }
    private val situationsBox = cardBox()
    private val situationsRows = LinearLayout(ctx).apply { orientation = IL.VERTICAL }
    private val nightBox = cardBox()
    private val nightRows = LinearLayout(ctx).apply { orientation = IL.VERTICAL }
    private val leagueBox = cardBox()
    private val leagueKick = kick("You against the league")
    private val leagueRows = LinearLayout(ctx).apply { orientation = IL.VERTICAL }
    private val leagueRank = ctx.label("", 12f, 0x99FFFFFF.toInt())

    /**
     * These are the mounted views, not the inner boxes: outer reads them from the tag that cardBox
     * sets.
     */
    val analysis: View
    val summary: View
    val compare: View
    val zones: View
    val anatomy: View
    val checkout: View
    val situations: View
    val night: View
    val league: View

    /**
     * Initializers run in declaration order, so every box and row container above already exists
     * when init mounts them.
     */
    init {
        analysis = outer(analysisBox).apply {
            analysisBox.addView(findings.free(), matchW(topDp = 4))
            analysisBox.addView(ask("Analyse my game over this period: what holds me back most, and what should I practise?",
                "✦ Ask Zenvotor"))
        }

        summary = outer(summaryBox).apply {
            summaryBox.addView(summaryKick.free())
            var pairRow: LinearLayout? = null
            // An even index opens a new horizontal row, and the odd index after it joins that row
            // with a left margin. Six SUMMARY entries give three rows of two. pairRow!! holds
            // because index 0 is even.
            summaryCells.forEachIndexed { i, (_, valv, lab) ->
                if (i % 2 == 0) {
                    pairRow = LinearLayout(ctx).apply { orientation = IL.HORIZONTAL; isBaselineAligned = false }
                    summaryBox.addView(pairRow, matchW(topDp = 8))
                }
                val cell = LinearLayout(ctx).apply {
                    orientation = IL.VERTICAL; background = homeWell(ctx, 14); setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
                }
                cell.addView(row(ctx, 0, dp(ctx, 6)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(valv); addView(lab.first)
                })
                cell.addView(ctx.label(lab.second, 12f, 0xFF8A94AD.toInt()), IL.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 2) })
                pairRow!!.addView(cell, IL.LayoutParams(0, -2, 1f).apply { if (i % 2 == 1) leftMargin = dp(ctx, 8) })
            }
        }

        compare = outer(compareBox).apply {
            compareBox.addView(row(ctx, 0, dp(ctx, 8)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(kick("Compare"), IL.LayoutParams(0, -2, 1f))
                addView(ctx.label("Pick periods ›", 12f, 0xFF22D3EE.toInt(), true).apply {
                    isClickable = true; setOnClickListener { onPickPeriods?.invoke() }
                })
            }, IL.LayoutParams(-1, -2))
            compareBox.addView(compareRows.free(), matchW(topDp = 6))
            compareBox.addView(compareBiggest.free(), matchW(topDp = 6))
            compareBox.addView(chips.free(), matchW(topDp = 10))
            compareBox.addView(ask("Compare my two periods on these numbers and explain what changed and why.",
                "✦ Ask Zenvotor to explain the difference"))
            // Painted once here so the chips show the saved selection before the first paint call.
            paintChips()
        }

        zones = outer(zonesBox).apply {
            zonesBox.addView(kick("Scoring · per leg"))
            zonesBox.addView(zonesRows.free(), matchW(topDp = 4))
            zonesBox.addView(zonesNote.free())
            zonesBox.addView(ask("Look at my scoring per leg (60+, 100+, 140+, 170+, 180): where am I losing points and how do I score more?"))
        }

        anatomy = outer(anatomyBox).apply {
            anatomyBox.addView(kick("Anatomy of a leg"))
            anatomyBox.addView(anatomyGrid.free(), matchW(topDp = 6))
            anatomyBox.addView(ask("Look at the anatomy of my legs: scoring above 101, first 9, visits at a double, visits under 40. Where do my legs slip?"))
        }

        checkout = outer(checkoutBox).apply {
            checkoutBox.addView(kick("Checkout by range"))
            checkoutBox.addView(checkoutRows.free(), matchW(topDp = 4))
            checkoutBox.addView(ask("Look at my checkout by range: which finishes do I miss most and what should I practise?"))
        }

        situations = outer(situationsBox).apply {
            situationsBox.addView(kick("Situations · legs won"))
            situationsBox.addView(situationsRows.free(), matchW(topDp = 4))
            situationsBox.addView(ctx.label("Share of legs won", 10.5f, 0xFF8A94AD.toInt()))
            situationsBox.addView(ask("How do I play on my throw, against the throw, in deciding legs and when trailing? What should I change?"))
        }

        night = outer(nightBox).apply {
            nightBox.addView(kick("Over the night · average by match"))
            nightBox.addView(nightRows.free(), matchW(topDp = 4))
            nightBox.addView(ask("How does my average change over a night (first match, second, later)? Am I getting tired?"))
        }

        league = outer(leagueBox).apply {
            leagueBox.addView(leagueKick.free())
            leagueBox.addView(leagueRows, matchW(topDp = 4))
            leagueBox.addView(leagueRank.free(), matchW(topDp = 6))
            leagueBox.addView(ask("Compare me with my league and its top 8: what separates me from them?"))
        }
    }

    // ─────────────────────────────────── shell ───────────────────────────────
    /** A DS card when [highlight], else a plain card; the box keeps its mounted view in its tag. */
    private fun cardBox(highlight: Boolean = false): LinearLayout {
        // With highlight, the padded box sits inside a dsCard frame, and the frame is what gets
        // mounted. Otherwise the box is replaced by card(ctx) itself. In both cases the tag
        // records the view for outer to return.
        val frame = if (highlight) dsCard(ctx, true, 20) else null
        var box = LinearLayout(ctx).apply {
            orientation = IL.VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16))
        }
        if (frame != null) {
            frame.addView(box, FrameLayout.LayoutParams(-1, -2))
            box.tag = frame
        } else {
            // a plain card is its own mounted view
            box = card(ctx)
            box.tag = box
        }
        return box
    }

    // outer() resolves the actual mounted view for the section (frame or card).
    private fun outer(c: LinearLayout): View = c.tag as View

    /**
     * Section kicker: the text is uppercased, with 0.1 letter spacing.
     */
    private fun kick(text: String, color: Int = 0xFF8A94AD.toInt()): TextView =
        ctx.label(text.uppercase(), 10.5f, color, true).apply { letterSpacing = 0.1f }

    /**
     * Tapping pushes AssistantScreen with the question q and "statistics" arguments; nothing
     * happens when nav is null.
     */
    private fun ask(q: String, text: String = "✦ Ask about this"): TextView =
        ctx.label(text, 12f, 0xFF9B6BFF.toInt(), true).apply {
            setPadding(0, dp(ctx, 10), 0, dp(ctx, 2)); isClickable = true
            setOnClickListener { nav?.push(AssistantScreen(ctx, nav, "statistics", null, null, q, "statistics")) }
        }

    /** Label | bar (with a tick for the previous value) | value. */
    private fun bar(labelText: String, v: Double?, prev: Double?, max: Double, color: Int,
                    fmt: (Double) -> String, labelW: Int): View {
        // One row: a fixed-width label, a weighted track, and a 46dp value column.
        val line = row(ctx, 0, dp(ctx, 8)).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(ctx, 5), 0, dp(ctx, 5)) }
        line.addView(ctx.label(labelText, 12f, 0x99FFFFFF.toInt()).apply { maxLines = 1 }, IL.LayoutParams(dp(ctx, labelW), -2))
        val track = FrameLayout(ctx).apply { background = homeWell(ctx, 6) }
        // The fill and the empty rest split the track by weights frac and 1 − frac. The 0.0001
        // floor keeps both weights positive at 0 and 1. Example: v 0.8, max 2.0 gives frac 0.4, so
        // 40% is filled.
        val frac = barFrac(max, v)
        track.addView(LinearLayout(ctx).apply {
            orientation = IL.HORIZONTAL
            addView(View(ctx).apply { background = flat(dpf(ctx, 6), color, 0) }, IL.LayoutParams(0, -1, maxOf(0.0001f, frac)))
            addView(View(ctx), IL.LayoutParams(0, -1, maxOf(0.0001f, 1f - frac)))
        }, FrameLayout.LayoutParams(-1, -1))
        // The previous value is drawn as a second overlay row: a spacer of weight tf, a white line
        // at least 1px wide (about 2dp), then the rest.
        prev?.let { pv ->
            val tf = barFrac(max, pv)
            track.addView(LinearLayout(ctx).apply {
                orientation = IL.HORIZONTAL
                addView(View(ctx), IL.LayoutParams(0, -1, maxOf(0.0001f, tf)))
                addView(View(ctx).apply { setBackgroundColor(T.alpha(-1, 0.6)) }, IL.LayoutParams(maxOf(1, dp(ctx, 2)), -1))
                addView(View(ctx), IL.LayoutParams(0, -1, maxOf(0.0001f, 1f - tf)))
            }, FrameLayout.LayoutParams(-1, -1))
        }
        line.addView(track, IL.LayoutParams(0, dp(ctx, 10), 1f))
        // A null value shows "—" with an empty bar.
        line.addView(number(ctx, v?.let(fmt) ?: "—", 12f, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.END },
            IL.LayoutParams(dp(ctx, 46), -2))
        return line
    }

    /**
     * Returns 0 for a null value or a non-positive max. The ratio is clamped to 0..1, so a value
     * above max fills the whole track.
     */
    private fun barFrac(max: Double, v: Double?): Float =
        if (v == null || max <= 0) 0f else (v / max).coerceIn(0.0, 1.0).toFloat()

    private fun matchW(topDp: Int = 0) = IL.LayoutParams(-1, -2).apply { topMargin = dp(ctx, topDp) }
    private fun LinearLayout.LayoutParams.leftMargin(p: Int) = apply { leftMargin = p }

    /**
     * Null for a missing key or a JSON null. optDouble gives NaN for non-numeric values, so those
     * become null too.
     */
    private fun num(o: JSONObject?, key: String): Double? =
        if (o == null || !o.has(key) || o.isNull(key)) null else o.optDouble(key).takeIf { !it.isNaN() }

    /**
     * BETTER is blue and WORSE is orange; SAME, other kinds and a null trend get the muted white.
     */
    private fun trendColor(t: TrendText?): Int = when (t?.kind) {
        TrendKind.BETTER -> 0xFF7FB2FF.toInt(); TrendKind.WORSE -> 0xFFF2A65A.toInt(); else -> 0x99FFFFFF.toInt()
    }

    /** Trend text for a scalar key from the comparison payload. */
    private fun trendOf(cmp: JSONObject?, key: String): TrendText? {
        // Scans cmp.metrics for the first entry with this key. It passes that entry's abs, its
        // trend (an empty string becomes null) and comparisonAvailable (false when absent) to
        // statsTrend. The result is null when no entry matches.
        if (cmp == null) return null
        val arr = cmp.optJSONArray("metrics") ?: return null
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            if (e.optString("key") == key) {
                val d = num(e, "abs")
                val s = e.optString("trend")
                return statsTrend(key, d, s.ifEmpty { null }, e.optBoolean("comparisonAvailable", false))
            }
        }
        return null
    }

    /**
     * Returns the first object in a.slices[slice] whose "key" equals key, or null at any missing
     * level.
     */
    private fun bucket(a: JSONObject?, slice: String, key: String): JSONObject? {
        val slices = a?.optJSONObject("slices") ?: return null
        val arr = slices.optJSONArray(slice) ?: return null
        for (i in 0 until arr.length()) { val b = arr.optJSONObject(i); if (b != null && b.optString("key") == key) return b }
        return null
    }

    // ─────────────────────────────────── paint ───────────────────────────────
    /**
     * @param cmp      comparison payload, or null when "All time".
     * @param all      an all-time summary (period summary fallback).
     * @param a        the per-period analysis, or null while loading.
     * @param lg       the league payload, or null before loading or when there is no league.
     */
    fun paint(cmp: JSONObject?, all: JSONObject?, a: JSONObject?, lg: JSONObject?) {
        // ── 1) Zenvotor analysis ────────────────────────────────────────────
        findings.removeAllViews()
        val list = a?.optJSONArray("findings") ?: JSONArray()
        // False when a is null or the flag is absent, so every enough-gated section hides while
        // loading.
        val enough = a?.optBoolean("enough", false) == true
        // Three states: loading (a null), a message when the data are too thin or there are no
        // findings, else up to three numbered findings.
        when {
            a == null -> findings.addView(ctx.label("Reading your matches…", 13.5f, 0x99FFFFFF.toInt()).apply { setPadding(0, dp(ctx, 8), 0, 0) })
            !enough || list.length() == 0 -> findings.addView(ctx.label(
                if (!enough) "Play a few more matches: the analysis needs 5 matches and 15 legs in the period."
                else "Nothing stands out yet — your game is steady across the numbers we look at.", 13.5f, 0x99FFFFFF.toInt()).apply { setPadding(0, dp(ctx, 8), 0, 0) })
            else -> for (i in 0 until minOf(3, list.length())) {
                val f = list.optJSONObject(i) ?: continue
                findings.addView(row(ctx, 0, dp(ctx, 10)).apply {
                    gravity = Gravity.TOP; setPadding(0, dp(ctx, 10), 0, 0)
                    addView(ctx.label("${i + 1}", 10.5f, 0xFFF2F5F9.toInt(), true).apply {
                        gravity = Gravity.CENTER; background = flat(dpf(ctx, 6), T.alpha(0xFF9B6BFF.toInt(), 0.25), 0)
                    }, IL.LayoutParams(dp(ctx, 20), dp(ctx, 20)))
                    addView(LinearLayout(ctx).apply {
                        orientation = IL.VERTICAL
                        addView(ctx.label(f.optString("text"), 13.5f, 0xFFF2F5F9.toInt()))
                        addView(ctx.label(advStrengthLabel(f.optString("strength")), 10.5f, 0xFF8A94AD.toInt())
                            .apply { setPadding(0, dp(ctx, 2), 0, 0) })
                    }, IL.LayoutParams(0, -2, 1f))
                }, IL.LayoutParams(-1, -2))
            }
        }

        // ── 2) Period summary ───────────────────────────────────────────────
        val current = cmp?.optJSONObject("current")?.optJSONObject("metrics") ?: all?.optJSONObject("metrics")
        // current falls back to the all-time metrics, but previous comes only from a comparison.
        // So in All time mode there are no trends and no previous marks.
        val previous = cmp?.optJSONObject("previous")?.optJSONObject("metrics")
        summaryKick.text = (if (cmp != null) "This period · vs the one before" else "All time").uppercase()
        summaryCells.forEach { (key, valv, lab) ->
            valv.text = statsValue(key, num(current, key))
            // Trend text and colour are filled only in comparison mode. Otherwise they are cleared
            // to an empty string and the muted colour.
            val trend = if (cmp != null) trendOf(cmp, key) else null
            lab.first.text = trend?.text ?: ""
            lab.first.setTextColor(trendColor(trend))
        }

        // ── 3) Period comparison ────────────────────────────────────────────
        paintCompare(cmp)

        // ── 4) Scoring per leg (5 brackets; bars vs max(now, prev)) ─────────
        zonesRows.removeAllViews()
        // The five scoring brackets, as a metric key and its bar label.
        val zd = listOf("per60" to "60+", "per100" to "100+", "per140" to "140+",
            "per170" to "170+", "per180" to "180")
        var mx: Double? = null
        // mx is the largest current or previous value across all five brackets, with missing
        // values counted as 0, so every bar shares one scale.
        zd.forEach { (k, _) -> val m = maxOf(num(current, k) ?: 0.0, num(previous, k) ?: 0.0); mx = if (mx == null) m else maxOf(mx!!, m) }
        // The 0.01 floor keeps max positive when every value is 0 or missing; all bars are then
        // empty. Example: a per100 of 1.2 now and 1.5 before with max 1.5 fills 80% of the bar,
        // with the tick at the end.
        val max = maxOf(0.01, mx ?: 0.0)
        // The previous tick is passed only when a comparison supplies previous metrics.
        zd.forEach { (k, z) -> zonesRows.addView(bar(z, num(current, k), if (previous != null) num(previous, k) else null,
            max, if (k == "per180") 0xFFFCCB4F.toInt() else 0xFF9B6BFF.toInt(), { "%.2f".format(Locale.US, it) }, 56)) }
        // The white-mark note is shown only when there are previous values to mark.
        zonesNote.visibility = if (previous != null) View.VISIBLE else View.GONE

        // ── 5–9) analysis and league sections ───────────────────────────────
        val ov = a?.optJSONObject("overall")
        // anatomy of a leg
        anatomy.visibility = if (enough && ov != null) View.VISIBLE else View.GONE
        anatomyGrid.removeAllViews()
        if (enough && ov != null) {
            // Six cells; "Visits at a double" comes from the won_legs bucket of the visitsAtDouble
            // slice, and the others come from overall.
            val catches = listOf(
                fmtNum(num(ov, "scoringAvg")) to "Scoring (above 101)",
                fmtNum(num(ov, "first9")) to "First 9",
                fmtNum(num(bucket(a, "visitsAtDouble", "won_legs"), "avg")) to "Visits at a double",
                fmtPct(num(ov, "badVisitPct")) to "Visits under 40",
                fmtNum(num(ov, "dartsPerLegWon")) to "Darts per leg won",
                fmtPct(num(ov, "legWinPct")) to "Legs won",
            )
            var line: LinearLayout? = null
            // Cells go three to a row: indices 0 and 3 open a row, and the second row gets a top
            // margin. Each later cell in a row gets a left margin.
            catches.forEachIndexed { i, (v, l) ->
                if (i % 3 == 0) { line = LinearLayout(ctx).apply { orientation = IL.HORIZONTAL; isBaselineAligned = false }.also { anatomyGrid.addView(it, IL.LayoutParams(-1, -2).apply { if (i > 0) topMargin = dp(ctx, 8) }) } }
                line!!.addView(LinearLayout(ctx).apply {
                    orientation = IL.VERTICAL; background = homeWell(ctx, 12); setPadding(dp(ctx, 10), dp(ctx, 8), dp(ctx, 10), dp(ctx, 8))
                    addView(number(ctx, v, 14f, 0xFFF2F5F9.toInt()))
                    addView(ctx.label(l, 10.5f, 0xFF8A94AD.toInt()).apply { maxLines = 2 })
                }, IL.LayoutParams(0, -1, 1f).apply { if (i % 3 > 0) leftMargin(dp(ctx, 8)) })
            }
        }

        // checkout by range
        val byRange = a?.optJSONObject("slices")?.optJSONArray("checkoutByRange")
        // The card is visible only with enough data and a non-empty range list. Its rows are
        // rebuilt whenever the list exists.
        checkout.visibility = if (enough && byRange != null && byRange.length() > 0) View.VISIBLE else View.GONE
        checkoutRows.removeAllViews()
        if (byRange != null) for (i in 0 until byRange.length()) {
            val b = byRange.optJSONObject(i) ?: continue
            val line = row(ctx, 0, dp(ctx, 6)).apply {
                gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(ctx, 34)
                addView(ctx.label(b.optString("label"), 13.5f, 0xFFF2F5F9.toInt()).apply { maxLines = 2 }, IL.LayoutParams(0, -2, 1f))
                addView(number(ctx, "${b.optInt("n", 0)}", 13.5f, 0x99FFFFFF.toInt()).apply { gravity = Gravity.END }, IL.LayoutParams(dp(ctx, 44), -2))
                val pct = num(b, "pct")
                addView(number(ctx, if (pct == null) "—" else String.format(Locale.US, "%.1f%%", pct), 13.5f, 0xFFF2F5F9.toInt())
                    .apply { gravity = Gravity.END }, IL.LayoutParams(dp(ctx, 60), -2))
            }
            // A hairline of at least 1px goes before each row except the first.
            if (i > 0) checkoutRows.addView(View(ctx).apply { setBackgroundColor(0x1AFFFFFF) },
                IL.LayoutParams(-1, maxOf(1, dp(ctx, 0.5))))
            checkoutRows.addView(line, IL.LayoutParams(-1, -2))
        }

        // situations: share of legs won per slice
        val situ = listOf(
            "On your throw" to bucket(a, "throw", "on"),
            "Against the throw" to bucket(a, "throw", "against"),
            "Deciding legs" to bucket(a, "decidingLegs", "deciding"),
            "When trailing" to bucket(a, "score", "trailing"),
        )
        // Shown when any of the four buckets exists. A missing bucket still gets a row, with "—"
        // and an empty bar. The scale is fixed at 100 because the values are percentages.
        situations.visibility = if (enough && situ.any { it.second != null }) View.VISIBLE else View.GONE
        situationsRows.removeAllViews()
        situ.forEach { (l, b) ->
            situationsRows.addView(bar(l, num(b, "pct"), null, 100.0, if (l == "On your throw") 0xFF22C55E.toInt() else 0xFF9B6BFF.toInt(),
                { "${Math.round(it)}%" }, 118))
        }

        // over the night
        val bins = a?.optJSONObject("slices")?.optJSONArray("matchOfEvening")
        val slots = mutableListOf<JSONObject>()
        // A match slot counts only with a numeric avg and a positive n.
        if (bins != null) for (i in 0 until bins.length()) bins.optJSONObject(i)?.let { if (num(it, "avg") != null && it.optInt("n", 0) > 0) slots.add(it) }
        // At least two usable slots are needed for this card to show.
        night.visibility = if (enough && slots.size >= 2) View.VISIBLE else View.GONE
        nightRows.removeAllViews()
        // The scale is 10% above the highest average, e.g. a top avg of 60 gives nmax 66, so that
        // bar fills about 91%. With no slots it falls back to 1.0 × 1.1.
        val nmax = (slots.maxOfOrNull { num(it, "avg") ?: 0.0 } ?: 1.0) * 1.1
        slots.forEach { b ->
            nightRows.addView(bar(b.optString("label"), num(b, "avg"), null, nmax, 0xFF9B6BFF.toInt(),
                { "%.1f".format(Locale.US, it) }, 70))
        }

        // you against the league
        val lz = lg?.optJSONObject("league")
        val you = lg?.optJSONObject("you")
        // The league card needs both the league and the player object; the top group is optional.
        league.visibility = if (lz != null && you != null) View.VISIBLE else View.GONE
        leagueRows.removeAllViews()
        if (lz != null && you != null) {
            leagueKick.text = "YOU AGAINST THE LEAGUE · ${lz.optString("name").uppercase()}"
            val top = lg?.optJSONObject("top")
            // lmax is 1.1 × the largest of the three averages, with missing ones counted as 0.
            // When all three are missing it is 0, and barFrac then draws every bar empty.
            val lmax = listOf(num(you, "average"), num(lz, "average"), num(top, "average"))
                .maxOfOrNull { it ?: 0.0 }?.times(1.1) ?: 0.0
            val f1: (Double) -> String = { "%.1f".format(Locale.US, it) }
            leagueRows.addView(bar("You", num(you, "average"), null, lmax, 0xFF9B6BFF.toInt(), f1, 56))
            leagueRows.addView(bar("League", num(lz, "average"), null, lmax, 0xFF38BDF8.toInt(), f1, 56))
            // The group size is read from top.size, defaulting to 8 when the field or the whole
            // top object is missing.
            leagueRows.addView(bar("Top ${top?.optInt("size", 8) ?: 8}", num(top, "average"), null, lmax, 0xFF22D3EE.toInt(), f1, 56))
            // A rank of 0 or below is passed as null; "ranked" defaults to 0.
            leagueRank.text = advLeagueRankLine(
                you.optInt("rankAverage", 0).takeIf { it > 0 },
                lg?.optInt("ranked", 0) ?: 0,
                you.optInt("rankCheckout", 0).takeIf { it > 0 },
            )
        }
    }

    /**
     * One decimal, Locale.US so the separator is always a dot; null shows "—".
     */
    private fun fmtNum(d: Double?) = if (d == null) "—" else String.format(Locale.US, "%.1f", d)
    private fun fmtPct(d: Double?) = if (d == null) "—" else String.format(Locale.US, "%.1f%%", d)

    // ── period comparison painter ───────────────────────────────────────────
    private fun paintCompare(cmp: JSONObject?) {
        // Stored before the null check, so a chip tap after an All time paint redraws the prompt,
        // not a stale table.
        lastCmp = cmp
        compareRows.removeAllViews()
        if (cmp == null) {
            compareRows.addView(ctx.label("Pick a period other than All time to compare it with the one before — or any two periods.",
                13.5f, 0x99FFFFFF.toInt()))
            compareBiggest.text = ""
            return
        }
        // The header's spacer pushes the column titles right. The 56/56/66dp widths match the data
        // rows below so the columns line up.
        compareRows.addView(row(ctx, 0, dp(ctx, 6)).apply {
            gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(ctx, 34)
            addView(View(ctx), IL.LayoutParams(0, -2, 1f))
            addView(ctx.label("Now", 12f, 0xFF22D3EE.toInt()).apply { gravity = Gravity.END }, IL.LayoutParams(dp(ctx, 56), -2))
            addView(ctx.label("Before", 12f, 0xFF8A94AD.toInt()).apply { gravity = Gravity.END }, IL.LayoutParams(dp(ctx, 56), -2))
            addView(ctx.label("Change", 12f, 0xFF8A94AD.toInt()).apply { gravity = Gravity.END }, IL.LayoutParams(dp(ctx, 66), -2))
        })
        val cur = cmp.optJSONObject("current")?.optJSONObject("metrics")
        val prev = cmp.optJSONObject("previous")?.optJSONObject("metrics")
        var biggest: String? = null
        // Rows follow ADV_COMPARE_ALL order, whatever order the chips were toggled in, and only
        // selected keys are drawn.
        ADV_COMPARE_ALL.filter { it.first in keys }.forEach { (key, title) ->
            val trend = trendOf(cmp, key)
            // Takes the first selected metric in list order whose trend is not SAME.
            if (biggest == null && trend != null && trend.kind != TrendKind.SAME) biggest = "Biggest change: $title, ${trend.text}"
            compareRows.addView(View(ctx).apply { setBackgroundColor(0x1AFFFFFF) },
                IL.LayoutParams(-1, maxOf(1, dp(ctx, 0.5))))
            compareRows.addView(row(ctx, 0, dp(ctx, 6)).apply {
                gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(ctx, 34)
                addView(ctx.label(title, 13.5f, 0xFFF2F5F9.toInt()).apply { maxLines = 1 }, IL.LayoutParams(0, -2, 1f))
                addView(number(ctx, statsValue(key, num(cur, key)), 13.5f, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.END }, IL.LayoutParams(dp(ctx, 56), -2))
                addView(number(ctx, statsValue(key, num(prev, key)), 13.5f, 0x99FFFFFF.toInt()).apply { gravity = Gravity.END }, IL.LayoutParams(dp(ctx, 56), -2))
                addView(number(ctx, trend?.text ?: "—", 12f, trendColor(trend)).apply { gravity = Gravity.END }, IL.LayoutParams(dp(ctx, 66), -2))
            })
        }
        compareBiggest.text = biggest ?: ""
    }

    /**
     * Rebuilds every chip, with the selected ones shown in brighter text and a tinted pill with a
     * border.
     */
    private fun paintChips() {
        chips.removeAllViews()
        ADV_COMPARE_ALL.forEach { (key, title) ->
            val on = key in keys
            chips.addView(ctx.label(title, 12f, if (on) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt()).apply {
                setPadding(dp(ctx, 10), dp(ctx, 6), dp(ctx, 10), dp(ctx, 6))
                background = flat(dpf(ctx, 999),
                    if (on) T.alpha(0xFF9B6BFF.toInt(), 0.22) else T.alpha(-1, 0.05),
                    if (on) T.alpha(0xFF9B6BFF.toInt(), 0.8) else 0)
                isClickable = true
                setOnClickListener {
                    // The new set is saved with apply, which writes in the background, then both
                    // the chips and the table are repainted.
                    keys = advToggleCompareKey(keys, key)
                    prefs.edit().putString("metrics.v1", keys.joinToString(",")).apply()
                    paintChips(); paintCompare(lastCmp)
                }
            })
        }
    }

    companion object {
        /**
         * Metric key to caption; the order fixes the summary grid, two cells per row.
         */
        val SUMMARY = listOf(
            "average" to "3-dart average", "first9Average" to "First 9",
            "checkoutPct" to "Checkout %", "winRate" to "Win rate",
            "legWinRate" to "Legs won %", "per180" to "180s per leg",
        )
    }
}
