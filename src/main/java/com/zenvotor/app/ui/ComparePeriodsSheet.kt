package com.zenvotor.app.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.ADV_COMPARE_ROWS
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.TrendKind
import com.zenvotor.app.core.TrendText
import com.zenvotor.app.core.advMatchesLine
import com.zenvotor.app.core.advWindowNames
import com.zenvotor.app.core.coreDate
import com.zenvotor.app.core.statsCustomPrevious
import com.zenvotor.app.core.statsDateRange
import com.zenvotor.app.core.statsTrend
import com.zenvotor.app.core.statsValue
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.time.Instant
import kotlin.math.max
import org.json.JSONObject

/**
 * Sheet comparing the statistics of two periods side by side.
 *
 * Tapping either range box opens the period picker for that side: This period offers the presets,
 * Previous range offers a custom range. Picking a new current period resets a manually picked
 * previous range.
 */
class ComparePeriodsSheet(
    private val ctx: Context,
    private val uid: String,
    private val where: String,
    /** Preset key of the CURRENT side, or "custom" when editing from a concrete range. */
    private val period: String,
    private val from: Long?,
    private val to: Long?
) {

    private fun num(o: JSONObject?, key: String): Double? {
        // A missing key, a JSON null or a non-numeric value (optDouble gives NaN) all read as
        // null.
        if (o == null || !o.has(key) || o.isNull(key)) return null
        val v = o.optDouble(key)
        return if (v.isNaN()) null else v
    }

    private fun statText(text: String, sizeSp: Float, color: Int, heavy: Boolean = true): TextView = TextView(ctx).apply {
        this.text = text; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        typeface = if (heavy) Fonts.strong else MEDIUM
        fontFeatureSettings = "tnum"; includeFontPadding = false; maxLines = 1
    }

    /** Paint the change as text, coloured by its trend kind. */
    private fun paintTrend(v: TextView, t: TrendText?) {
        // A null trend gives empty text in the neutral colour.
        v.text = t?.text ?: ""
        v.setTextColor(when (t?.kind) {
            TrendKind.BETTER -> 0xFF7FB2FF.toInt()
            TrendKind.WORSE -> 0xFFF2A65A.toInt()
            else -> 0x99FFFFFF.toInt()
        })
    }

    /** Parse the server's {from,to} timestamps into epoch millis for labelling the range boxes. */
    private fun parseMs(s: String): Long? = try {
        // Only ISO-8601 instants parse; anything else gives null and the range box shows no dates.
        Instant.parse(s).toEpochMilli()
    } catch (e: Exception) {
        null
    }

    fun show() {
        val zone = CoreZone.system()
        // "all" is not used as a compare period and is treated as "last30d". The same mapping is
        // applied when a new current period is picked.
        var period = if (this.period == "all") "last30d" else this.period
        var from = this.from
        var to = this.to
        // Manually picked previous range; null until one is chosen.
        var prevStart: Long? = null
        var prevEnd: Long? = null
        var gen = 0 // bumped per fetch; a late reply from a superseded one is dropped
        uiFormSheet(ctx, "Compare periods") { main, dismiss ->
            // Declared up front so the boxes and the table can call it; assigned below.
            lateinit var load: () -> Unit
            // Boxes first (header with no table), then the load fills the table under them.
            val boxes = row(ctx, 0, dp(ctx, 10)).apply { isBaselineAligned = false }
            val tableSlot = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            main.addView(boxes, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            main.addView(tableSlot, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })

            // Range boxes for both sides; each caption names the period that side measures.
            fun paintBoxes(data: JSONObject?) {
                boxes.removeAllViews()
                // Presets take their names from advWindowNames; a custom range gets fixed captions.
                val names = advWindowNames(period)
                val fromRange = period == "custom"
                val nameCurrent = if (fromRange) "Custom range" else names?.first ?: "Current"
                val namePrev = if (prevStart != null) "Previous range"
                    else if (fromRange) "The days before" else names?.second ?: "Before"
                val cur = data?.optJSONObject("current")?.optJSONObject("window")
                val prv = data?.optJSONObject("previous")?.optJSONObject("window")
                boxes.addView(
                    rangeBox(nameCurrent, datesOf(cur, zone), data?.optJSONObject("sampleCurrent"), retarget = false) {
                        periodSheet(ctx, "This period", true, period, from, to) { p, f, t ->
                            // Picking a new current period clears any manual previous range.
                            period = if (p == "all") "last30d" else p
                            // A new current period drops the manual previous range, so the next
                            // load goes back to the default previous.
                            from = f; to = t; prevStart = null; prevEnd = null; load()
                        }
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                // Last 50 matches is always compared with the 50 before it, so the previous box
                // shows a snackbar instead of opening a picker.
                val inv = period != "last50"
                boxes.addView(
                    rangeBox(namePrev, datesOf(prv, zone), data?.optJSONObject("samplePrevious"),
                        retarget = prevStart != null) {
                        if (inv) periodSheet(ctx, "Previous range", false, "custom", prevStart, prevEnd) { _, f, t ->
                            if (f != null && t != null) { prevStart = f; prevEnd = t; load() }
                        } else uiSnackbar(boxes, "Last 50 matches is compared with the 50 before it.")
                    }, LinearLayout.LayoutParams(0, -2, 1f))
            }

            // Repaint the boxes and render the table into the slot from a result; null shows an
            // error with a retry.
            fun render(data: JSONObject?) {
                paintBoxes(data)
                // Each render replaces the slot's contents, so a retry or reload never stacks a
                // second table.
                tableSlot.removeAllViews()
                if (data == null) {
                    tableSlot.addView(
                        uiErrorState(ctx, "Couldn't load the comparison",
                            "Please check your connection and try again.") { load() }); return
                }
                // A reply without the flag is treated as comparable and renders the table.
                if (!data.optBoolean("comparisonAvailable", true)) {
                    val ph = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
                    ph.addView(dsIconTile(ctx, R.drawable.ic_bars, 0xFF9B6BFF.toInt(), 64, 32),
                        LinearLayout.LayoutParams(dp(ctx, 64), dp(ctx, 64)).apply { topMargin = dp(ctx, 24) })
                    ph.addView(label(ctx, "Not enough data", 16f, 0xFFF2F5F9.toInt(), true).apply { gravity = Gravity.CENTER },
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
                    ph.addView(label(ctx, "You need at least 5 matches (20 legs) in each period to compare statistics.", 13.5f, 0xFF8A94AD.toInt()).apply { gravity = Gravity.CENTER },
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
                    tableSlot.addView(ph, LinearLayout.LayoutParams(-1, -2))
                    // No table to read; Done dismisses the sheet.
                    tableSlot.addView(uiSecondary(ctx, "Done") { dismiss() },
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 24) })
                    return
                }
                val curWin = data.optJSONObject("current")
                val cur = curWin?.optJSONObject("metrics")
                val prv = data.optJSONObject("previous")?.optJSONObject("metrics")
                val rows = data.optJSONArray("metrics")

                val table = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL; background = homeWell(ctx, 14); setPadding(dp(ctx, 10), dp(ctx, 4), dp(ctx, 10), dp(ctx, 4))
                }
                tableSlot.addView(table, LinearLayout.LayoutParams(-1, -2))
                table.addView(compareLine(
                    label(ctx, "", 12f, 0x99FFFFFF.toInt()),
                    label(ctx, "Current", 12f, 0xFF22D3EE.toInt()),
                    label(ctx, "Before", 12f, 0xFF8A94AD.toInt()),
                    label(ctx, "Change", 12f, 0xFF8A94AD.toInt())
                ))
                // One line per compared metric, matched by key in the server's metrics array.
                for ((key, title) in ADV_COMPARE_ROWS) {
                    // At least 1 px, because 0.5 dp can round down to 0 on low-density screens.
                    table.addView(rowDivider(ctx), LinearLayout.LayoutParams(-1, max(1, dp(ctx, 0.5))))
                    // A missing array or key gives a null entry, which counts as not comparable.
                    // If a key appears more than once, the last entry wins.
                    val entry = rows?.let { arr ->
                        (0 until arr.length()).map { arr.optJSONObject(it) }.lastOrNull { it?.optString("key") == key }
                    }
                    val valid = entry?.optBoolean("comparisonAvailable", false) ?: false
                    // Without a trend the change column shows a dash.
                    val trend = statsTrend(key, num(entry, "abs"), entry?.str("trend"), valid)
                    val change = statText("", 14f, 0x99FFFFFF.toInt(), heavy = false).apply {
                        paintTrend(this, trend)
                        // The dash replaces the empty text that paintTrend sets for a null trend.
                        if (trend == null) text = "\u2014"
                    }
                    table.addView(compareLine(
                        label(ctx, title, 13.5f, 0x99FFFFFF.toInt()).apply { uiFitOneLine(this, 12f) },
                        statText(statsValue(key, num(cur, key)), 14f, 0xFFF2F5F9.toInt()),
                        statText(statsValue(key, num(prv, key)), 14f, 0x99FFFFFF.toInt(), heavy = false),
                        change
                    ))
                }
                tableSlot.addView(uiPrimary(ctx, "Done") { dismiss() },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 24) })
            }

            // One request for both sides. Three-way routing:
            //  - any manual previous range          -> engineComparePair
            //  - custom current + default previous  -> engineComparePair with a derived previous range
            //  - preset current + default previous  -> engineCompare (server derives the previous)
            load = @Suppress("UNUSED_ASSIGNMENT") {
                // Each load takes the next generation number. A reply renders only if no later
                // load has bumped gen since, so an older reply can't overwrite a newer one. The
                // range values are read once here, before the request starts.
                val g = ++gen; val p = from; val q = to; val ps = prevStart; val pe = prevEnd
                // Any result other than Ok renders as null, which shows the error state with a
                // retry.
                val cb: (Api.Res) -> Unit = { if (g == gen) render((it as? Api.Res.Ok)?.json) }
                if (ps != null && pe != null) {
                    // Manual previous (works with any current period).
                    val cb2 = currentWindow(period, p, q, zone)
                    // The previous side is fixed, so the current side's window is computed here
                    // and sent with it.
                    Api.engineComparePair(ctx, uid, where, cb2.first, cb2.second, ps, pe, cb)
                } else if (period == "custom" && p != null && q != null) {
                    // Custom current, default previous: derive the previous range from the current one.
                    val prev = statsCustomPrevious(p, q)
                    // Without a manual previous range, the previous side is derived from the
                    // custom current range.
                    Api.engineComparePair(ctx, uid, where, p, q, prev.first, prev.second, cb)
                } else {
                    // The server derives both windows from the preset, so no timestamps are sent.
                    Api.engineCompare(ctx, uid, where, period, null, null, cb)
                }
            }
            // The boxes show their captions with blank dates until the first reply arrives.
            paintBoxes(null)
            load()
        }
    }

    /** The CURRENT side's window (start, end) for a pair compare. */
    private fun currentWindow(p: String, f: Long?, t: Long?, zone: CoreZone): Pair<Long, Long> {
        val now = System.currentTimeMillis()
        return when {
            // The current range is used as given only when both ends are set.
            p == "custom" && f != null && t != null -> f to t
            // This runs from the start of the first day of this month in the given zone up to now.
            p == "month" -> coreDate(System.currentTimeMillis(), zone).withDayOfMonth(1).startOfDayMs(zone) to now
            else -> (now - 30L * 24 * 3600 * 1000) to now // last30d (and fallback for fixed modes)
        }
    }

    private fun datesOf(w: JSONObject?, zone: CoreZone): String {
        val a = w?.str("from")?.let { parseMs(it) }; val b = w?.str("to")?.let { parseMs(it) }
        // "to" is taken as exclusive, so 1 ms is subtracted and the label ends on the last
        // included day. With no "to", the range runs up to now.
        val end = (b ?: System.currentTimeMillis()) - 1L
        // With no "from" the dates line is empty; rangeBox then shows a blank so both boxes keep
        // the same height.
        return if (a != null) statsDateRange(a, end, zone) else ""
    }

    /** The two side boxes: tap to retarget. Stronger fill once a range has been picked manually. */
    private fun rangeBox(name: String, dates: String, sample: JSONObject?, retarget: Boolean, onTap: () -> Unit): View {
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(TextView(ctx).apply {
            text = name; gravity = Gravity.CENTER; setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            typeface = MEDIUM; maxLines = 2; minHeight = dp(ctx, 36)
            setPadding(dp(ctx, 10), dp(ctx, 4), dp(ctx, 10), dp(ctx, 4))
            setTextColor(if (retarget) 0xFFF2F5F9.toInt() else 0xFF22D3EE.toInt())
            background = rectRipple(ctx, dpf(ctx, 999),
                flat(dpf(ctx, 999), T.alpha(0xFF22D3EE.toInt(), if (retarget) 0.22 else 0.06),
                    T.alpha(0xFF22D3EE.toInt(), if (retarget) 0.9 else 0.75)))
            isClickable = true
            setOnClickListener { onTap() }
        }, LinearLayout.LayoutParams(-1, -2))
        col.addView(label(ctx, dates.ifEmpty { " " }, 13.5f, 0xFFF2F5F9.toInt()).apply {
            uiFitOneLine(this, 12f); setPadding(dp(ctx, 2), 0, 0, 0)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
        col.addView(label(ctx, sample?.let { advMatchesLine(it.optInt("matches", 0)) } ?: " ", 12f, 0xFF8A94AD.toInt())
            .apply { setPadding(dp(ctx, 2), dp(ctx, 4), 0, 0) })
        // "1 leg" is singular; every other count, including 0, is plural.
        col.addView(label(ctx, sample?.let { val l = it.optInt("legs", 0); if (l == 1) "1 leg" else "$l legs" } ?: " ",
            12f, 0xFF8A94AD.toInt()).apply { setPadding(dp(ctx, 2), dp(ctx, 2), 0, 0) })
        return col
    }

    /** A table line: the metric name takes the free width, the three values sit in right-aligned columns. */
    private fun compareLine(metric: TextView, current: TextView, previous: TextView, delta: TextView): View {
        return row(ctx, 0, dp(ctx, 6)).apply {
            gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(ctx, 40)
            addView(metric, LinearLayout.LayoutParams(0, -2, 1f))
            listOf(current, previous, delta).forEachIndexed { i, v ->
                v.gravity = Gravity.END
                // The change column (index 2) is wider than the two value columns.
                addView(v, LinearLayout.LayoutParams(uiColDp(ctx, if (i == 2) 76 else 60), -2))
            }
        }
    }
}
