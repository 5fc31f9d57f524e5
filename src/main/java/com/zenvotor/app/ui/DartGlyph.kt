package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** A small dart mark: a shaft, a crossing stroke and a filled flight. */
class DartGlyph(ctx: Context, private val color: Int) : View(ctx) {
    /**
     * Paints and path are created once and reused, because onDraw runs every frame.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    override fun onDraw(canvas: Canvas) {
        // The smaller side sets the scale, so a non-square view draws a square mark from the
        // top-left corner.
        val s = minOf(width, height) / 20f    // the shape is laid out in a 20x20 box
        line.color = color
        line.strokeWidth = 1.6f * s
        canvas.drawLine(2f * s, 18f * s, 11f * s, 9f * s, line)
        line.strokeWidth = 1.2f * s
        canvas.drawLine(4f * s, 13f * s, 7f * s, 16f * s, line)
        path.reset()
        // The flight starts next to the shaft's end at (11,9), so the two pieces join.
        path.moveTo(10f * s, 10f * s)
        path.quadTo(12f * s, 2f * s, 18f * s, 2f * s)
        path.quadTo(18f * s, 8f * s, 10f * s, 10f * s)
        path.close()
        fill.color = color
        canvas.drawPath(path, fill)
    }
}
