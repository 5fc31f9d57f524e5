/*
 * Draws a right-pointing arrow scaled to the view's current width and height. The shape is a
 * filled chevron tail, a round-capped stroked shaft and a filled triangular head, all in one paint
 * colour.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** A dart arrow pointing right: a chevron tail, a shaft and a head. */
internal class DartTurnView(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF00E68A.toInt() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        paint.style = Paint.Style.FILL
        val chevrons = Path().apply {
            moveTo(w * 0.02f, h * 0.14f); lineTo(w * 0.30f, h * 0.5f); lineTo(w * 0.02f, h * 0.86f)
            lineTo(w * 0.14f, h * 0.5f); close()
        }
        canvas.drawPath(chevrons, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = h * 0.15f; paint.strokeCap = Paint.Cap.ROUND
        // The shaft runs from 22% to 70% of the width. It starts inside the chevron and ends past
        // the head's base at 68%, so the three pieces overlap with no gap between them.
        canvas.drawLine(w * 0.22f, h * 0.5f, w * 0.70f, h * 0.5f, paint)
        paint.style = Paint.Style.FILL
        // The style goes back to FILL here because the shaft left the paint stroking; without this
        // reset the head would be drawn as an outline.
        val head = Path().apply { moveTo(w * 0.68f, h * 0.28f); lineTo(w, h * 0.5f); lineTo(w * 0.68f, h * 0.72f); close() }
        canvas.drawPath(head, paint)
    }
}
