/*
 * Draws one or more value lines on a shared x axis, with a y grid, x labels, point markers and a
 * tooltip for a selected position. setLines turns each line's points into a per-line map from
 * position index to point, over one sorted list of distinct x keys. onDraw lays out ticks and sets
 * the plot's horizontal bounds, which xAt then uses to place every position. onTouchEvent reuses
 * those bounds from the last draw to pick the nearest position, stores it in selIndex and redraws.
 * setLines clears the selection, so a new data set never keeps the old selection.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.zenvotor.app.core.advAxisSlots
import com.zenvotor.app.core.advMatchesLine
import com.zenvotor.app.core.advMetricName
import com.zenvotor.app.core.advTickLabel
import com.zenvotor.app.core.advTicks
import com.zenvotor.app.core.advXOrder
import com.zenvotor.app.core.statsValue
import kotlin.math.abs

/**
 * Line chart for advanced stats. All lines share one sorted x order built from
 * their points' x keys; touching or dragging selects the nearest position and
 * shows a tooltip for it.
 */
class AdvChartView(ctx: Context) : View(ctx) {

    /** One plottable point. */
    data class P(val v: Double, val thin: Boolean, val title: String, val axis: String, val matches: Int,
                 /** Canonical position on the shared x order; defaults to title. */
                 val x: String = title)
    /**
     * The line's colour is used for its path, markers and tooltip dot; its name appears only in
     * multi-line tooltip rows.
     */
    data class Line(val color: Int, val name: String, val pts: List<P>)

    // setLines merges every line's points onto one shared, sorted x order.
    private var lines: List<Line> = emptyList()
    /**
     * Distinct x keys, sorted by advXOrder and then by string; an index into this list is the
     * position used by every other member.
     */
    private var xLabels: List<String> = emptyList()
    /**
     * Kept parallel to lines by index; if a line has two points with the same x, associateBy keeps
     * the later one.
     */
    private var pointMaps: List<Map<Int, P>> = emptyList()   // index → point, per line
    private var key = "average"
    private var empty = ""
    /**
     * A value of -1 means no selection.
     */
    private var selIndex = -1

    /**
     * maxOf keeps the hairline width at no less than one pixel.
     */
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x12FFFFFF; strokeWidth = maxOf(1f, dpf(ctx, 1)) }
    private val axis = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The text alignment of this paint is switched between RIGHT and CENTER inside onDraw.
        color = 0x99FFFFFF.toInt(); textSize = spToPx(12f); typeface = Fonts.regular; fontFeatureSettings = "tnum"
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dpf(ctx, 2); strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val hollow = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dpf(ctx, 2) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF0B1018.toInt() }
    private val cross = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x1AFFFFFF; strokeWidth = maxOf(1f, dpf(ctx, 1)) }
    private val tipBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF12161F.toInt() }
    private val tipEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x1AFFFFFF; style = Paint.Style.STROKE; strokeWidth = maxOf(1f, dpf(ctx, 1)) }
    private val tipTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99FFFFFF.toInt(); textSize = spToPx(12f) }
    private val tipValue = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF2F5F9.toInt(); textSize = spToPx(15f); typeface = Fonts.strong; fontFeatureSettings = "tnum"
    }
    private val tipLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF2F5F9.toInt(); textSize = spToPx(12f); fontFeatureSettings = "tnum"
    }
    private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x99FFFFFF.toInt(); textSize = spToPx(13.5f); textAlign = Paint.Align.CENTER
    }
    private val path = Path(); private val rect = RectF()
    /**
     * Set in each onDraw and read by xAt, including from onTouchEvent; both stay 0 until the first
     * draw.
     */
    private var plotLeft = 0f; private var plotRight = 0f

    private fun spToPx(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)

    fun set(points: List<P>, metricKey: String, lineColor: Int, emptyText: String) {
        // Convenience for a single line; its empty name is never shown because single-line
        // tooltips omit names.
        setLines(listOf(Line(lineColor, "", points)), metricKey, emptyText)
    }

    fun setLines(list: List<Line>, metricKey: String, emptyText: String) {
        lines = list; key = metricKey; empty = emptyText; selIndex = -1
        // For example, lines with x keys {a, b} and {b, c} produce three shared positions, and the
        // first line has no point at the third.
        xLabels = list.flatMap { ln -> ln.pts.map { it.x } }.distinct()
            .sortedWith(compareBy({ advXOrder(it) }, { it }))
        // Every point's x comes from xLabels, so indexOf never yields -1 here.
        pointMaps = list.map { ln -> ln.pts.associateBy { xLabels.indexOf(it.x) } }
        val first = list.firstOrNull()?.pts ?: emptyList()
        // The spoken summary uses only the first line, from its first to its last point, and falls
        // back to the empty text below two points.
        contentDescription = if (first.size < 2) emptyText
        else "${advMetricName(metricKey)}: ${first.first().axis} ${statsValue(metricKey, first.first().v)} to ${first.last().axis} ${statsValue(metricKey, first.last().v)}"
        invalidate()
    }

    /**
     * For example, with 5 labels, plotLeft 40 and plotRight 240, index 2 maps to 40 + 200 * 2 / 4
     * = 140.
     */
    private fun xAt(i: Int) = if (xLabels.size <= 1) (plotLeft + plotRight) / 2
    else plotLeft + (plotRight - plotLeft) * i / (xLabels.size - 1)

    /**
     * Returns the point from the first line that has one at i, so that point's title and axis
     * stand for the whole position.
     */
    private fun anyAt(i: Int): P? = pointMaps.firstNotNullOfOrNull { it[i] }

    override fun onDraw(c: Canvas) {
        val allVals = lines.flatMap { ln -> ln.pts.map { it.v } }
        // At least two positions are needed, and the placeholder is drawn only when its text is
        // non-empty.
        if (xLabels.size < 2 || allVals.isEmpty()) {
            if (empty.isNotEmpty()) c.drawText(empty, width / 2f, height / 2f, emptyPaint)
            return
        }
        val ticks = advTicks(allVals.min(), allVals.max(), key)
        val step = if (ticks.size >= 2) ticks[1] - ticks[0] else 1.0
        val labels = ticks.map { advTickLabel(key, it, step) }
        // Width of the widest tick label; labels.first() requires advTicks to return at least one
        // tick.
        val yLabelW = labels.drop(1).fold(axis.measureText(labels.first())) { m, l -> maxOf(m, axis.measureText(l)) }
        val fm = axis.fontMetrics
        // Tick labels are centred on their grid lines, so half a text height is reserved above the
        // top tick.
        val top = dpf(context, 8) + (fm.descent - fm.ascent) / 2f
        val xRowH = fm.descent - fm.ascent
        // Reserves a text row and a margin below the plot for the x labels.
        val bot = height - xRowH - dpf(context, 8)
        plotLeft = dpf(context, 14) + yLabelW; plotRight = width - dpf(context, 10)

        // Maps values linearly from the first tick at bot to the last tick at top; with ticks
        // 0..100, top 20 and bot 220, the value 25 gives 220 - 0.25 * 200 = 170.
        fun valueY(v: Double): Float {
            val lo = ticks.first(); val hi = ticks.last()
            val t = ((v - lo) / (hi - lo)).toFloat()
            return bot - t * (bot - top)
        }

        axis.textAlign = Paint.Align.RIGHT
        for ((i, t) in ticks.withIndex()) {
            val y = valueY(t)
            c.drawLine(plotLeft, y, plotRight, y, grid)
            // Right-aligned against the label column; subtracting half of ascent plus descent
            // centres the text vertically on y.
            c.drawText(labels[i], dpf(context, 2) + yLabelW, y - (fm.ascent + fm.descent) / 2f, axis)
        }

        axis.textAlign = Paint.Align.CENTER
        // Consecutive duplicate axis labels are drawn only once.
        var lastAxis: String? = null
        // advAxisSlots chooses which indices may be labelled; an index where no line has a point
        // is skipped.
        advAxisSlots(xLabels.size).forEach { i ->
            val p = anyAt(i) ?: return@forEach
            if (p.axis == lastAxis) return@forEach
            lastAxis = p.axis
            val lw = axis.measureText(p.axis)
            // Clamped so the centred label stays inside the plot's horizontal bounds.
            val x = xAt(i).coerceIn(plotLeft + lw / 2, plotRight - lw / 2)
            c.drawText(p.axis, x, height - dpf(context, 4) - fm.descent, axis)
        }

        // Each line's markers sit at that line's own values.
        if (selIndex in 0 until xLabels.size) c.drawLine(xAt(selIndex), top, xAt(selIndex), bot, cross)
        // Beyond 24 positions, markers appear only at each line's last point and at the selected
        // position.
        val showAll = xLabels.size <= 24
        val r = dpf(context, 4)
        for ((li, ln) in lines.withIndex()) {
            val pm = pointMaps[li]
            line.color = ln.color
            path.reset()
            var started = false
            // Positions where this line has no point are skipped, so one straight segment spans
            // the gap.
            for (i in xLabels.indices) pm[i]?.let { p ->
                if (!started) { path.moveTo(xAt(i), valueY(p.v)); started = true }
                else path.lineTo(xAt(i), valueY(p.v))
            }
            c.drawPath(path, line)

            dot.color = ln.color; hollow.color = ln.color
            // Highest index this line occupies, used to mark its last point.
            val lastX = pm.keys.maxOrNull() ?: -1
            pm.forEach { (i, p) ->
                if (!showAll && i != lastX && i != selIndex) return@forEach
                val cx = xAt(i); val cy = valueY(p.v)
                val radius = if (i == selIndex) r + dpf(context, 1.5f) else r
                // A larger circle in the background colour is drawn first, separating the marker
                // from the line under it.
                c.drawCircle(cx, cy, radius + dpf(context, 2), ring)
                // Thin points are drawn as hollow rings one step smaller.
                c.drawCircle(cx, cy, if (p.thin) radius - dpf(context, 1) else radius,
                    if (p.thin) hollow else dot)
            }
        }

        // The tooltip is placed above the highest point of any line at the selected position.
        if (selIndex in 0 until xLabels.size) {
            // Screen y grows downward, so the minimum is the highest point.
            val ys = lines.indices.mapNotNull { pointMaps[it][selIndex]?.let { p -> valueY(p.v) } }
            if (ys.isNotEmpty()) drawTip(c, selIndex, ys.min())
        }
    }

    /**
     * Draws the tooltip card. With a single line it shows the value, title and
     * match count; with several lines it shows the title and every line's own
     * value under it, marked in that line's colour.
     */
    private fun drawTip(c: Canvas, i: Int, py: Float) {
        // A selected index always belongs to some point, so the title and the single-line value
        // come from the first line that has one.
        val p = anyAt(i) ?: return
        val pad = dpf(context, 10)
        val fmT = tipTitle.fontMetrics
        val fmV = tipValue.fontMetrics
        val titleH = fmT.descent - fmT.ascent
        val valueH = fmV.descent - fmV.ascent
        val multi = lines.size > 1
        // Pairs each line with its point at i and drops lines with none, so rows follow line
        // order.
        val rowsH = lines.indices.mapNotNull { li -> pointMaps[li][i]?.let { lines[li] to it } }
        val body = if (multi) rowsH.map { (ln, q) -> "${ln.name}  ${statsValue(key, q.v)} · ${advMatchesLine(q.matches)}" }
        else emptyList()
        val big = statsValue(key, p.v)
        val detail = advMatchesLine(p.matches)
        // Since anyAt found a point, rowsH and body are non-empty when multi is true; the extra 14
        // makes room for the colour dot.
        val w = if (multi) maxOf(tipTitle.measureText(p.title),
            (body.drop(1).fold(tipLine.measureText(body.first())) { m, s -> maxOf(m, tipLine.measureText(s)) }) + dpf(context, 14)) + pad * 2
        else maxOf(tipTitle.measureText(p.title),
            maxOf(tipValue.measureText(big), tipTitle.measureText(detail))) + pad * 2
        // Multi-line: one title row plus one row per body line; single-line: a value row plus two
        // title-sized rows.
        val h = if (multi) titleH + body.size * titleH + pad * 2
        else valueH + titleH * 2 + pad * 2 - dpf(context, 2)
        // Centred on the position, then kept inside the view horizontally.
        val x = (xAt(i) - w / 2).coerceIn(0f, maxOf(width - w, 0f))
        // Placed 12 above the point; if that goes past the top, it flips to 12 below.
        var y = py - h - dpf(context, 12); if (y < 0f) y = py + dpf(context, 12)
        // After the flip, it is pulled back up so it ends inside the view.
        if (y + h > height) y = maxOf(height - h, 0f)
        rect.set(x, y, x + w, y + h)
        c.drawRoundRect(rect, pad, pad, tipBg); c.drawRoundRect(rect, pad, pad, tipEdge)
        if (multi) {
            var ty = y + pad - fmT.ascent
            c.drawText(p.title, x + pad, ty, tipTitle)
            for ((bi, row) in rowsH.withIndex()) {
                ty += titleH
                dot.color = row.first.color
                // The dot is centred on the vertical middle of the row's text.
                c.drawCircle(x + pad + dpf(context, 4), ty + (fmT.ascent + fmT.descent) / 2, dpf(context, 4), dot)
                c.drawText(body[bi], x + pad + dpf(context, 14), ty, tipLine)
            }
            return
        } else {
            val l2 = y + pad - fmV.ascent; c.drawText(big, x + pad, l2, tipValue)
            // The title baseline sits one value descent plus one title ascent below the value
            // baseline.
            val l3 = l2 + (fmV.descent - fmT.ascent); c.drawText(p.title, x + pad, l3, tipTitle)
            c.drawText(detail, x + pad, l3 + titleH, tipTitle)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // With fewer than two positions there is nothing to select, so the gesture is left to
        // other handlers.
        if (xLabels.size < 2) return false
        when (e.actionMasked) {
            // Select the drawn position nearest to the finger.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Uses the plot bounds from the last draw; on equal distances minByOrNull keeps
                // the lower index.
                val best = xLabels.indices.minByOrNull { abs(xAt(it) - e.x) } ?: 0
                // Redraws only when the nearest position changes during a drag.
                if (best != selIndex) { selIndex = best; invalidate() }
            }
            MotionEvent.ACTION_UP -> {
                performClick()
            }
            else -> return super.onTouchEvent(e)
        }
        return true
    }

    /**
     * The base call runs any click listener and the accessibility click event; true is returned
     * regardless.
     */
    override fun performClick(): Boolean { super.performClick(); return true }
}
