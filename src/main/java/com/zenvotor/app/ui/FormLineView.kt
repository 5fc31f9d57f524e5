package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import org.json.JSONArray

/**
 * Small line chart of per-round averages. When the newest point is marked thin, it is joined by a
 * dashed segment and drawn as a hollow dot; otherwise the series ends in a solid dot.
 */
class FormLineView(ctx: Context) : View(ctx) {

    private val pts = mutableListOf<Double>()                 // the series, oldest → newest
    private val thin = mutableListOf<Boolean>()               // per point: based on little data
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFB9C3D6.toInt(); style = Paint.Style.STROKE
        strokeWidth = ctx.dpf(2); strokeJoin = Paint.Join.ROUND
    }
    private val fade = Paint(stroke).apply {
        color = T.alpha(0xFFB9C3D6.toInt(), 0.35)
        pathEffect = DashPathEffect(floatArrayOf(ctx.dpf(4), ctx.dpf(3)), 0f)
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFB9C3D6.toInt() }
    private val dotFadeRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = T.alpha(0xFFB9C3D6.toInt(), 0.35)
        style = Paint.Style.STROKE; strokeWidth = ctx.dpf(1.5f)
    }
    // Card-coloured disc behind the end point so it stands clear of the line.
    private val dotRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GL.CARD }
    private val path = Path()

    /** Loads the points ({average, thin}); entries without an average are skipped. */
    fun set(perRound: JSONArray) {
        // Points and thin flags are always added together, so the same index refers to the same
        // round in both lists.
        pts.clear(); thin.clear()
        for (i in 0 until perRound.length()) {
            val p = perRound.optJSONObject(i) ?: continue
            if (p.isNull("average")) continue
            pts.add(p.optDouble("average"))
            thin.add(p.optBoolean("thin", false))
        }
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        // At least two points are needed; with one, stepX would divide by zero.
        if (pts.size < 2) return
        val pad = context.dpf(6)
        // Subtracting pad here and adding it back in x() and y() insets the plot by pad on every
        // side: x runs from pad to w, and y from h at the minimum up to pad at the maximum.
        val w = width.toFloat() - pad; val h = height.toFloat() - pad
        // The value range is floored at 1.0 so a flat series does not divide by zero. For example,
        // all points at 40.0 give lo 40 and hi 1, and every point sits on the bottom line.
        val lo = pts.min(); val hi = (pts.max() - lo).let { if (it < 1.0) 1.0 else it }
        val stepX = (w - pad) / (pts.size - 1)
        fun y(v: Double) = h - ((v - lo) / hi).toFloat() * (h - pad)
        fun x(i: Int) = pad + stepX * i
        // A thin newest point is left out of the solid line.
        val last = if (thin.last()) pts.size - 2 else pts.size - 1
        path.reset()
        for (i in 0..last) { if (i == 0) path.moveTo(x(i), y(pts[i])) else path.lineTo(x(i), y(pts[i])) }
        c.drawPath(path, stroke)
        if (last < pts.size - 1) {
            val end = pts.size - 1
            val prev = pts.size - 2
            c.drawLine(x(prev), y(pts[prev]), x(end), y(pts[end]), fade)
            // The card-coloured disc covers the dashed line's end, so the ring drawn over it reads
            // as a hollow dot.
            c.drawCircle(x(end), y(pts[end]), context.dpf(4), dotRing)
            c.drawCircle(x(end), y(pts[end]), context.dpf(4), dotFadeRing)
        } else {
            // The disc is 2dp wider than the dot, leaving a card-coloured halo between the dot and
            // the line.
            c.drawCircle(x(last), y(pts[last]), context.dpf(4) + context.dpf(2), dotRing)
            c.drawCircle(x(last), y(pts[last]), context.dpf(4), dot)
        }
    }
}
