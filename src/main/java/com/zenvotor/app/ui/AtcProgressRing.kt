/*
 * Draws a progress ring of 21 equal arcs that runs clockwise from the top. The first cleared arcs
 * are coloured, and a dot marks the next arc while any remain. All sizes scale with the view's
 * width.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/** Progress ring of 21 segments starting at the top, filled up to [cleared],
 * with a dot at the next segment. */
internal class AtcProgressRing(ctx: Context, private val cleared: Int, private val color: Int, private val active: Boolean) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT // the segments leave a gap between them
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    override fun onDraw(c: Canvas) {
        val s = width.toFloat(); val thick = s * 0.075f
        paint.strokeWidth = thick
        // Insetting the oval by the full stroke width keeps the stroke, which is centred on the
        // oval, inside the view.
        val inset = thick
        val oval = RectF(inset, inset, s - inset, s - inset)
        // Each arc spans about 17.14°, drawn 1.5° in from its start and 3° short, which leaves a
        // 3° gap.
        val seg = 360f / 21
        for (i in 0 until 21) {
            paint.color = if (i < cleared) color else T.alpha(WHITE, 0.08)
            c.drawArc(oval, -90f + i * seg + 1.5f, seg - 3f, false, paint)
        }
        // With cleared 0 the dot sits at the middle of the top arc, about -81.4°.
        if (cleared < 21) {
            val a = Math.toRadians((-90f + cleared * seg + seg / 2).toDouble())
            val r = s / 2 - thick; val cx = s / 2
            dot.color = if (active) WHITE else T.alpha(color, 0.9)
            c.drawCircle(cx + r * cos(a).toFloat(), cx + r * sin(a).toFloat(), thick * 0.7f, dot)
        }
    }
}
