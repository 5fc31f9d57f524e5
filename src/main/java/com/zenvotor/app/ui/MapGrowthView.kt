package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.zenvotor.app.core.MapMonth
import kotlin.math.hypot

/**
 * Growth strip: one bar per month (events that month) topped by a cumulative
 * line. Bars are drawn at 55% alpha; the selected month's bar is highlighted
 * and the knob sits on its cumulative point. Touch selects a month and reports
 * through [onPick]. Draws from data handed in by the caller.
 */
class MapGrowthView(ctx: Context) : View(ctx) {

    private val density = resources.displayMetrics.density
    private fun px(dp: Float) = dp * density

    private var months: List<MapMonth> = emptyList()
    private var cumulative: List<Int> = emptyList()
    private var selected = -1
    var onPick: ((Int) -> Unit)? = null

    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = T.alpha(0xFF9B6BFF.toInt(), 0.55) }
    private val barHot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF22D3EE.toInt() }
    private val base = Paint().apply { color = T.alpha(0xFFF2F5F9.toInt(), 0.10); strokeWidth = maxOf(1f, px(0.75f)) }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF22C55E.toInt(); style = Paint.Style.STROKE
        strokeWidth = px(2f); strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
    }
    private val knob = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF22C55E.toInt() }

    // Reused across onDraw frames to avoid allocating per draw.
    private val path = Path()
    private val rect = RectF()

    // Only a release within touch slop picks a month, so scrolls past the strip stay inert.
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop.toFloat()
    private var downX = 0f
    private var downY = 0f

    init {
        contentDescription = "Events by month and places so far"
    }

    fun set(months: List<MapMonth>, cumulative: List<Int>, selected: Int) {
        this.months = months
        this.cumulative = cumulative
        this.selected = selected
        invalidate()
    }

    fun select(i: Int) {
        // This does not invoke onPick. It only redraws when the selection changes.
        if (selected == i) return
        selected = i
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val n = months.size
        val w = width.toFloat()
        val baseY = height - px(1f)
        // The baseline is drawn even when there is no data.
        canvas.drawLine(0f, baseY, w, baseY, base)      // baseline
        if (n == 0 || w <= 0f) return

        val gap = if (n > 24) px(1f) else px(3f)
        val step = w / n
        // Bars keep at least 2dp of width, so with many months they can overlap.
        val barW = maxOf(px(2f), step - gap)
        // The floor of 1 prevents division by zero when every month has zero events.
        val maxEv = months.maxOf { it.events }.coerceAtLeast(1)
        // An empty cumulative list also becomes 1, so the line stays flat on the baseline.
        val maxCum = (cumulative.maxOrNull() ?: 1).coerceAtLeast(1)
        val top = baseY - px(6f)                        // headroom for the line

        for ((i, m) in months.withIndex()) {
            if (m.events <= 0) continue
            // The busiest month reaches the top. With top 100 and a max of 6 events, a month with
            // 3 events is 50 tall.
            val h = (top * m.events / maxEv)
            val left = i * step + (step - barW) / 2
            rect.set(left, baseY - h, left + barW, baseY)
            canvas.drawRoundRect(rect, px(2f), px(2f), if (i == selected) barHot else bar)
        }

        // cumulative line
        path.reset()
        var lx = 0f; var ly = baseY
        for (i in 0 until n) {
            // If cumulative is shorter than months, the missing points are drawn at zero, on the
            // baseline.
            val c = cumulative.getOrElse(i) { 0 }
            val x = i * step + step / 2
            val y = baseY - top * c / maxCum
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            lx = x; ly = y
        }
        canvas.drawPath(path, line)
        // knob at the selected month's point (the last point if none selected)
        val sx: Float; val sy: Float
        if (selected in 0 until n) {
            sx = selected * step + step / 2
            sy = baseY - top * cumulative.getOrElse(selected) { 0 } / maxCum
        } else {
            sx = lx; sy = ly
        }
        canvas.drawCircle(sx, sy, px(3.5f), knob)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Claiming DOWN is what delivers the UP to this view.
                downX = e.x; downY = e.y
                return true
            }
            MotionEvent.ACTION_UP -> {
                // A release that moved beyond the slop picks nothing.
                if (hypot(e.x - downX, e.y - downY) > slop) return false
                if (months.isEmpty() || width <= 0) return false
                // Same slot width as onDraw, so a tap lands on the bar under it. With width 300
                // and 12 months the step is 25, and x=299 gives 11. A release exactly at the right
                // edge gives 12, which the clamp turns into 11.
                val i = (e.x / (width.toFloat() / months.size)).toInt()
                    .coerceIn(0, months.size - 1)
                onPick?.invoke(i)
                performClick()
                return true
            }
        }
        return super.onTouchEvent(e)
    }
}
