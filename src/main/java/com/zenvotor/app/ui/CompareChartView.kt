/*
 * Draws two polylines, one per series, in two fixed stroke colours. On each draw it asks
 * compareChartLines to map both value lists onto the current view size with a 6dp inset, and draws
 * nothing when that returns null. A single Path is reset and refilled for each line, so nothing is
 * allocated per frame.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.zenvotor.app.core.ComparePoint
import com.zenvotor.app.core.compareChartLines

internal class CompareChartView(

    ctx: Context,

    private val a: List<Double?>,

    private val b: List<Double?>,

) : View(ctx) {



    private val strokeA = strokePaint(ctx, -0x3b4a03)

    private val strokeB = strokePaint(ctx, -0xdd2c12)

    private val path = Path()



    private fun strokePaint(ctx: Context, c: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {

        style = Paint.Style.STROKE; strokeWidth = ctx.dpf(2.5f)

        strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND; color = c

    }



    override fun onDraw(canvas: Canvas) {

        super.onDraw(canvas)

        val lines = compareChartLines(a, b, width.toDouble(), height.toDouble(), context.dp(6).toDouble()) ?: return

        line(canvas, lines.a, strokeA)

        line(canvas, lines.b, strokeB)

    }



    private fun line(canvas: Canvas, pts: List<ComparePoint>, paint: Paint) {

        // A single point cannot form a segment, so a series with fewer than two plotted points is
        // skipped while the other can still draw.
        if (pts.size < 2) return

        path.reset()

        pts.forEachIndexed { i, p ->

            if (i == 0) path.moveTo(p.x.toFloat(), p.y.toFloat()) else path.lineTo(p.x.toFloat(), p.y.toFloat())

        }

        canvas.drawPath(path, paint)

    }

}
