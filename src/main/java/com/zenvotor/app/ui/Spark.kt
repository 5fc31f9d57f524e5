/*
 * Draws a small trend line for a list of numbers. set turns the values into fractions of the
 * drawing area once. onSizeChanged rebuilds the fading fill shader for the current height. onDraw
 * scales the stored fractions to pixels on every paint and builds a stroke path and a closed fill
 * path from the same curve.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * A sparkline: a smooth line through the values over a fill that fades towards the
 * bottom, with a small dot at the last point. Values are padded by 10% of their span
 * above and below; a flat series draws on the vertical centre.
 */
class Spark(ctx: Context, private val tint: Int) : View(ctx) {
    /**
     * Positions are fractions of the drawing area from 0 to 1, and n is 0 whenever there is
     * nothing to draw.
     */
    private var xs = FloatArray(0)
    private var ys = FloatArray(0)
    private var n = 0

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dpf(ctx, 1.8f)
        strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND; color = tint
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val head = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = tint }
    private val stroke = Path()
    private val under = Path()

    /** Sets the series to draw; fewer than two values draws nothing. */
    fun set(values: List<Double>) {
        n = if (values.size < 2) 0 else values.size
        if (n == 0) { invalidate(); return }
        xs = FloatArray(n); ys = FloatArray(n)
        var lo = values[0]; var hi = values[0]
        for (v in values) { if (v < lo) lo = v; if (v > hi) hi = v }
        val span = hi - lo
        // Example: values 2, 4, 6 give span 4 and pad 0.4, so the range runs from 1.6 to 6.4. The
        // ys are then about 0.92, 0.5 and 0.08, and the xs are 0, 0.5 and 1.
        val pad = if (span > 0) 0.1 * span else 0.0
        val a = lo - pad; val b = hi + pad
        for (i in 0 until n) {
            xs[i] = i.toFloat() / (n - 1).toFloat()
            // higher values toward the top
            ys[i] = if (b > a) (1.0 - (values[i] - a) / (b - a)).toFloat() else 0.5f
        }
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // The gradient is set in pixels from the top to the bottom of the view, so it must be
        // rebuilt when the height changes. A zero height leaves no shader.
        fill.shader = if (h > 0) LinearGradient(0f, 0f, 0f, h.toFloat(),
            T.alpha(tint, 0.30), T.alpha(tint, 0.0), Shader.TileMode.CLAMP) else null
    }

    override fun onDraw(canvas: Canvas) {
        if (n < 2 || width == 0 || height == 0) return
        val inset = dpf(context, 3f)               // 3 dp inset on every side
        val x0 = inset; val y0 = inset
        val xw = width - 2 * inset; val yh = height - 2 * inset

        stroke.reset(); under.reset()
        for (i in 0 until n) {
            val px = x0 + xs[i] * xw
            val py = y0 + ys[i] * yh
            if (i == 0) {
                stroke.moveTo(px, py)
                // The fill path starts on the bottom edge under the first point so it can close
                // along the bottom.
                under.moveTo(px, height.toFloat()); under.lineTo(px, py)
            } else {
                // Cubic segment; control points follow the neighbouring points and
                // are clamped to the drawing area.
                val pxPrev = x0 + xs[i - 1] * xw
                val pyPrev = y0 + ys[i - 1] * yh
                // At the ends the neighbour index is clamped, so the first and last segments use
                // the point itself in place of the missing neighbour.
                val pyPrev2 = y0 + ys[max(0, i - 2)] * yh
                val pyNext = y0 + ys[min(n - 1, i + 1)] * yh
                val c1x = pxPrev + (px - pxPrev) / 3f
                val c1y = (pyPrev + (py - pyPrev2) / 6f).coerceIn(y0, y0 + yh)
                val c2x = px - (px - pxPrev) / 3f
                val c2y = (py - (pyNext - pyPrev) / 6f).coerceIn(y0, y0 + yh)
                stroke.cubicTo(c1x, c1y, c2x, c2y, px, py)
                under.cubicTo(c1x, c1y, c2x, c2y, px, py)
            }
        }
        // Equals the last point's x, since the last xs value is always 1.
        val endX = x0 + xw
        under.lineTo(endX, height.toFloat()); under.close()
        // The fill is drawn first and the line and end dot after it, so the line sits on top.
        canvas.drawPath(under, fill)
        canvas.drawPath(stroke, line)
        canvas.drawCircle(endX, y0 + ys[n - 1] * yh, dpf(context, 2.2f), head)
    }
}
