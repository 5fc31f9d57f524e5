/*
 * Builds the advanced-stats views: a tournament row with logo tile, subtitle, average and chevron,
 * a period picker sheet and a plain link row. The sheet keeps its state (from, to and the shown
 * year and month) in local variables that its click lambdas capture. After every tap a single
 * paint closure rewrites every header, grid slot and button from that state. Quick rows and Apply
 * both dismiss the sheet before calling onPick, and a custom range leaves as the millisecond
 * bounds that calendarWindow returns.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zenvotor.app.R
import com.zenvotor.app.core.ADV_QUICK_PERIODS
import com.zenvotor.app.core.CoreDate
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.advTournamentSub
import com.zenvotor.app.core.calendarCells
import com.zenvotor.app.core.calendarRangeLine
import com.zenvotor.app.core.calendarTap
import com.zenvotor.app.core.calendarTitle
import com.zenvotor.app.core.calendarWindow
import com.zenvotor.app.core.coreDate
import com.zenvotor.app.core.msToDate
import com.zenvotor.app.core.statsDateRange
import com.zenvotor.app.core.statsValue
import com.zenvotor.app.net.Images
import com.zenvotor.app.net.str

import java.time.Instant

import kotlin.math.max

import org.json.JSONObject

/**
 * Advanced-stats building blocks: the tournament row and its logo tile, the period picker sheet and
 * the link row. Data extraction and formatting live in the core rules ([advTournamentSub] and friends);
 * this file is only view composition and tap wiring.
 */

/** One tournament row — trophy logo | name + stakes/date | AVG | chevron. When the tournament has an
 *  id, tapping the row opens its stats ([openTournamentStats]). */
fun advTournamentRow(
    ctx: Context,
    nav: Nav,
    o: JSONObject,
    where: String,
    userId: String? = null,
): View {
    // A missing key, a JSON null, zero or a negative place all become null, so advTournamentSub
    // never receives a non-positive place.
    val place = if (o.isNull("place")) null else o.optInt("place").takeIf { it > 0 }
    val tournamentName = o.str("name") ?: "Tournament"

    // The minimum height keeps rows the same height even when the subtitle text comes out short or
    // empty.
    val row = ctx.row(0, ctx.dp(12)).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ctx.dp(68)
        setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(14), ctx.dp(10))
    }
    // The tile is fixed at 48×48dp to match the rounded size that advThumb draws.
    row.addView(advThumb(ctx, o.str("logoUrl")), LinearLayout.LayoutParams(ctx.dp(48), ctx.dp(48)))
    row.addView(
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(ctx.label(tournamentName, 15f, 0xFFF2F5F9.toInt(), true).apply { oneLine() })
            // "at" is parsed as an ISO-8601 instant; an unparseable value is caught by runCatching
            // and passed on as null instead of throwing.
            val sub = o.str("at")?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            addView(
                ctx.label(
                    advTournamentSub(sub, place, o.optString("stakes"), System.currentTimeMillis(), CoreZone.system()),
                    12f, 0xFF8A94AD.toInt(),
                ).apply {
                    oneLine()
                    setPadding(0, ctx.dp(4), 0, 0)
                },
            )
        },
        LinearLayout.LayoutParams(0, -2, 1f),
    )
    // AVG column.
    val avg = if (o.isNull("average")) null else o.optDouble("average")
    // avg is null for a missing or JSON-null "average" and goes to statsValue as is; org.json's
    // optDouble yields NaN for a non-numeric value.
    row.addView(
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            addView(ctx.label("AVG", 10.5f, 0xFF8A94AD.toInt(), true).apply { letterSpacing = 0.14f })
            addView(TextView(ctx).apply {
                text = statsValue("average", avg)
                setTextColor(0xFFF2F5F9.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                typeface = Fonts.strong
                // Tabular figures give every digit the same width, so averages line up from row to
                // row.
                setFontFeatureSettings("tnum")
                setPadding(0, ctx.dp(2), 0, 0)
            })
        },
        LinearLayout.LayoutParams(-2, -2),
    )
    row.addView(chevronCircle(ctx), LinearLayout.LayoutParams(ctx.dp(26), ctx.dp(26)))

    // Only rows with a tournamentId get a ripple and a click listener; other rows stay inert.
    // userId is passed through unchanged, null by default.
    val tid = o.str("tournamentId")
    if (tid != null) {
        row.background = ctx.rectRipple(0f, null)
        row.isClickable = true
        row.setOnClickListener { openTournamentStats(ctx, nav, userId, tid, tournamentName, where) }
    }
    return row
}

/** 48dp rounded tile with a trophy icon and, when [url] is set, the logo image loaded over it. */
fun advThumb(ctx: Context, url: String?): View = FrameLayout(ctx).apply {
    // Two layers share a 14dp radius: a diagonal tinted fill and an EdgeGradient border whose
    // stroke is kept at least 1px wide on low-density screens.
    background = LayerDrawable(
        arrayOf(
            GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(T.alpha(0xFF9B6BFF.toInt(), 0.26), T.alpha(0xFF9B6BFF.toInt(), 0.08)),
            ).apply { cornerRadius = ctx.dpf(14) },
            EdgeGradient(
                ctx.dpf(14), max(1f, ctx.dpf(0.75f)),
                intArrayOf(T.alpha(0xFF9B6BFF.toInt(), 0.55), T.alpha(WHITE, 0.06)),
            ),
        ),
    )
    // The outline is read from the view's current width and height, so the logo image is clipped
    // to the same 14dp corners as the background.
    clipToOutline = true
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, out: Outline) {
            out.setRoundRect(0, 0, view.width, view.height, ctx.dpf(14))
        }
    }
    // The trophy is added first, so a loaded image added after it covers it in the FrameLayout.
    val fallback = ctx.icon(R.drawable.ic_trophy, 0xFF9B6BFF.toInt(), 22)
    addView(fallback, FrameLayout.LayoutParams(ctx.dp(22), ctx.dp(22), Gravity.CENTER))
    if (!url.isNullOrBlank()) {
        val img = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        addView(img, FrameLayout.LayoutParams(-1, -1))
        // Each callback hides one layer, the first the image and the second the trophy, so at most
        // one of the two stays visible.
        Images.into(img, url, ctx.dp(80), { img.visibility = View.GONE }, { fallback.visibility = View.GONE })
    }
}

/** Period picker sheet: quick-select preset rows (when [quick]) or a custom-range calendar. Closes the
 *  sheet, then calls [onPick] with the chosen id (plus the ms bounds for a custom range). */
@JvmName("periodSheetOn")
fun periodSheet(ctx: Context, title: String, quick: Boolean, current: String, initFromMs: Long?, initToMs: Long?,
                onPick: (id: String, from: Long?, to: Long?) -> Unit) = ctx.periodSheet(title, quick, current, initFromMs, initToMs, onPick)

/**
 * Does the work for the periodSheet function above. current picks the mode and the highlighted
 * quick row, and the two ms bounds seed the calendar selection.
 */
fun Context.periodSheet(
    title: String,
    quick: Boolean,
    current: String,
    initFromMs: Long?,
    initToMs: Long?,
    onPick: (id: String, from: Long?, to: Long?) -> Unit,
) {
    val zone = CoreZone.system()
    val today = coreDate(System.currentTimeMillis(), zone)
    var from: CoreDate? = initFromMs?.let { msToDate(it, zone) }
    // One millisecond is taken off before conversion, so an upper bound that falls exactly on a
    // day's start is read as the day before it.
    var to: CoreDate? = initToMs?.let { msToDate(it - 1, zone) }
    // The calendar opens on the month of the end date, else the start date, else today.
    val (y0, m0) = (to ?: from ?: today).let { it.year to it.monthValue }
    var vy = y0
    var vm = m0
    uiFormSheet(this, title) { panel, dismiss ->
        // Both modes live in persistent containers; the mode switch only toggles their visibility,
        // so the calendar state (from/to/year/month) survives a round-trip.
        val quickPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val calPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // With quick false there is no segment and no quick list; calPanel keeps its default
        // visibility and shows alone.
        if (quick) {
            // Any current value other than "custom" opens on the quick list, matching the initial
            // visibilities set below.
            val modeSeg = SegmentRow(
                this,
                listOf("quick" to "Quick select", "custom" to "Custom range"),
                if (current == "custom") "custom" else "quick",
                true,
            ) { m ->
                quickPanel.visibility = if (m == "quick") View.VISIBLE else View.GONE
                calPanel.visibility = if (m == "custom") View.VISIBLE else View.GONE
            }
            panel.addView(modeSeg, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

            // Quick-period pills (radio + label).
            ADV_QUICK_PERIODS.forEach { (id, pill) ->
                val sel = id == current
                // A quick row closes the sheet first and then reports its id with null bounds,
                // since presets carry no explicit range.
                val pillRow = row(0, dp(12)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(52)
                    setPadding(dp(14), 0, dp(14), 0)
                    background = rectRipple(dpf(14), periodGlass(this@periodSheet, sel))
                    isClickable = true
                    setOnClickListener { dismiss(); onPick(id, null, null) }
                    addView(radio(sel), LinearLayout.LayoutParams(dp(20), dp(20)))
                    addView(label(pill, 15f, 0xFFF2F5F9.toInt()), LinearLayout.LayoutParams(0, -2, 1f))
                }
                quickPanel.addView(pillRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            }
            panel.addView(quickPanel, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            // These start-up visibilities must agree with the segment's initial selection, because
            // the segment callback only runs on a change.
            quickPanel.visibility = if (current == "custom") View.GONE else View.VISIBLE
            calPanel.visibility = if (current == "custom") View.VISIBLE else View.GONE
        }
        panel.addView(calPanel, LinearLayout.LayoutParams(-1, -2))

        // Range header — From / To; To is highlighted while only From is set.
        fun dateText(d: CoreDate?): String = d?.let {
            // A single day is formatted by passing the same start-of-day ms as both ends of
            // statsDateRange; no date shows a dash.
            val ms = it.startOfDayMs(zone); statsDateRange(ms, ms, zone)
        } ?: "—"
        val fromTv = label("", 15f, 0xFFF2F5F9.toInt())
        val toTv = label("", 15f, 0xFFF2F5F9.toInt())
        val fromCell = endBox(this, "From", fromTv)
        val toCell = endBox(this, "To", toTv)
        calPanel.addView(
            row(0, dp(10)).apply { addView(fromCell, LinearLayout.LayoutParams(0, -2, 1f)); addView(toCell, LinearLayout.LayoutParams(0, -2, 1f)) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) },
        )

        // Month navigation.
        val monthTitle = label("", 16f, 0xFFF2F5F9.toInt(), true).apply { gravity = Gravity.CENTER }
        // paint is assigned further down and first called at the end of this block, so the month
        // buttons' lambdas only use it after assignment.
        lateinit var paint: () -> Unit
        val prev = iconTap(R.drawable.ic_chevron_right, 0xFFF2F5F9.toInt(), 44, 20) {
            // Going back from month 1 wraps to month 12 of the previous year: year y, month 1
            // becomes year y−1, month 12.
            if (vm == 1) { vm = 12; vy-- } else vm--
            paint()
        }
        // Both buttons use the right chevron; rotating it 180 degrees turns it into the back
        // arrow.
        prev.rotation = 180f
        prev.contentDescription = "Previous month"
        val next = iconTap(R.drawable.ic_chevron_right, 0xFFF2F5F9.toInt(), 44, 20) {
            // This lambda sets no upper limit itself; paint disables the button once the shown
            // month is today's month.
            if (vm == 12) { vm = 1; vy++ } else vm++
            paint()
        }
        next.contentDescription = "Next month"
        calPanel.addView(
            row(0, 0).apply { gravity = Gravity.CENTER_VERTICAL; addView(prev); addView(monthTitle, LinearLayout.LayoutParams(0, -2, 1f)); addView(next) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) },
        )

        // Weekday header.
        val week = row(0, 0)
        // The header order is fixed here, and the grid relies on calendarCells putting each date
        // in the matching column.
        listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun").forEach {
            week.addView(label(it, 12f, 0x99FFFFFF.toInt()).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        calPanel.addView(week, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })

        // 6×7 day grid — slots reused; future days disabled.
        val nums = ArrayList<TextView>()
        val cells = ArrayList<FrameLayout>()
        // 42 slots are built once and refilled by index on each paint, so calendarCells must
        // return no more than 42 entries.
        repeat(6) {
            val r = row(0, 0)
            repeat(7) {
                val cell = FrameLayout(this)
                val tv = TextView(this).apply { gravity = Gravity.CENTER; setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f); setFontFeatureSettings("tnum") }
                cell.addView(tv, FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER))
                nums.add(tv); cells.add(cell)
                r.addView(cell, LinearLayout.LayoutParams(0, dp(40), 1f))
            }
            calPanel.addView(r, LinearLayout.LayoutParams(-1, -2))
        }

        // The chosen range and its days, or what to pick next.
        val rangeLine = label("", 13f, 0x99FFFFFF.toInt())
        calPanel.addView(rangeLine, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        // Apply does nothing until a start is chosen. With no end, the range is the single day f
        // to f, and calendarWindow turns it into the ms bounds.
        val apply = uiPrimary("Apply") {
            val f = from ?: return@uiPrimary
            val t = to ?: f
            val (lo, hi) = calendarWindow(f, t, zone)
            dismiss(); onPick("custom", lo, hi)
        }
        calPanel.addView(apply, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

        // Everything on screen is recomputed from from, to, vy and vm. While only From is set, the
        // To box is highlighted to show which end the next tap fills.
        paint = {
            fromTv.text = dateText(from); toTv.text = dateText(to)
            val picking = if (from != null && to == null) 2 else 1
            fromCell.background = periodGlass(this, picking == 1)
            toCell.background = periodGlass(this, picking == 2)
            monthTitle.text = calendarTitle(vy, vm)
            rangeLine.text = calendarRangeLine(from, to, zone)
            val maxed = vy == today.year && vm == today.monthValue
            next.isEnabled = !maxed; next.alpha = if (maxed) 0.3f else 1f
            calendarCells(vy, vm).forEachIndexed { i, cellDate ->
                val tv = nums[i]; val host = cells[i]
                // A null entry is a padding slot. Its text, backgrounds and listener are cleared
                // because the slot may have held a day of another month.
                if (cellDate == null) {
                    tv.text = ""; tv.background = null; host.background = null
                    host.isClickable = false; host.setOnClickListener(null)
                } else {
                    tv.text = cellDate.dayOfMonth.toString()
                    // Days after today are drawn dimmed and get no listener, so a range can never
                    // reach into the future.
                    val future = cellDate.isAfter(today)
                    val isEnd = cellDate == from || cellDate == to
                    val inRange = from != null && to != null && cellDate.isAfter(from!!) && cellDate.isBefore(to!!)
                    // Ends get a dark number on a filled disc. Days strictly between from and to
                    // only tint their cell, so the ends are not tinted twice.
                    tv.setTextColor(if (future) 0x52FFFFFF else if (isEnd) 0xFF05070B.toInt() else 0xFFF2F5F9.toInt())
                    tv.typeface = if (isEnd) Fonts.strong else Fonts.regular
                    // Filled disc marks a selected end; hairline ring marks today.
                    tv.background = when {
                        isEnd -> GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF22D3EE.toInt()) }
                        cellDate == today -> GradientDrawable().apply { shape = GradientDrawable.OVAL; setStroke(max(1, dp(1)), 0x1AFFFFFF) }
                        else -> null
                    }
                    host.background = if (inRange) flat(0f, T.alpha(0xFF22D3EE.toInt(), 0.1), 0, 0) else null
                    // The date's toString gives screen readers text for a cell that otherwise
                    // shows only a day number.
                    cellDate.toString().let { tv.contentDescription = it }
                    if (future) {
                        host.isClickable = false
                        host.setOnClickListener(null)
                    } else {
                        host.isClickable = true
                        host.setOnClickListener {
                            // calendarTap decides how the tapped date changes from and to. The
                            // captured cellDate belongs to this paint, and the listener is
                            // replaced on the next one.
                            val (f, t) = calendarTap(from, to, cellDate); from = f; to = t
                            paint()
                        }
                    }
                }
            }
            apply.isEnabled = from != null
            apply.alpha = if (from != null) 1f else 0.4f
        }
        // The first paint fills the headers, grid and button state before the sheet is shown to
        // the user.
        paint()
    }
}

/**
 * Puts a small grey caption above the value view; paint swaps this box's background to mark the
 * active end.
 */
private fun endBox(ctx: Context, cap: String, value: TextView): LinearLayout = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(14), ctx.dp(10))
    addView(ctx.label(cap, 12f, 0xFF8A94AD.toInt()))
    addView(value, LinearLayout.LayoutParams(-2, -2).apply { topMargin = ctx.dp(4) })
}

/**
 * Draws an outlined circle that turns cyan when on, with a 10dp filled dot centred inside it.
 */
private fun Context.radio(on: Boolean): View = FrameLayout(this).apply {
    background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setStroke(max(1, dp(2)), if (on) 0xFF22D3EE.toInt() else 0x99FFFFFF.toInt())
    }
    if (on) addView(
        View(this@radio).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF22D3EE.toInt()) } },
        FrameLayout.LayoutParams(dp(10), dp(10), Gravity.CENTER),
    )
}

/**
 * A selected surface layers a cyan-tinted, cyan-edged flat shape over the same homeWell base an
 * unselected one uses.
 */
private fun periodGlass(ctx: Context, selected: Boolean): Drawable =
    if (selected) LayerDrawable(arrayOf<Drawable>(homeWell(ctx, 14), flat(ctx.dpf(14), T.alpha(0xFF22D3EE.toInt(), 0.08), T.alpha(0xFF22D3EE.toInt(), 0.7))))
    else homeWell(ctx, 14)

/** 13.5sp medium tap row with a trailing chevron. */
internal fun advLink(ctx: Context, text: String, onTap: () -> Unit): View =
    ctx.row(0, ctx.dp(4)).apply {
        // The row is at least 44dp tall so the tap target stays usable. Its text doubles as the
        // content description, and a single-line label keeps the chevron aligned.
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ctx.dp(44)
        setPadding(ctx.dp(8), 0, ctx.dp(2), 0)
        background = ctx.rectRipple(ctx.dpf(10), null)
        isClickable = true
        contentDescription = text
        setOnClickListener { onTap() }
        addView(ctx.label(text, 13.5f, 0xFF22D3EE.toInt()).apply { typeface = MEDIUM; maxLines = 1 })
        addView(ctx.icon(R.drawable.ic_chevron_right, 0xFF22D3EE.toInt(), 14), LinearLayout.LayoutParams(ctx.dp(14), ctx.dp(14)))
    }
