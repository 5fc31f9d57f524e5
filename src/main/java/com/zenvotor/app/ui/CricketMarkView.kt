/*
 * Draws one side's marks on one target as a circle with up to two diagonal strokes, forming a
 * slash, then an X, then a closed ring. Marks above the saved count are faded and a dead row is
 * dimmed.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.zenvotor.app.core.cricketGlyph

internal class CricketMarkView(
    ctx: Context,
    marks: Int,
    saved: Int,
    private val color: Int,
    private val dead: Boolean,
) : View(ctx) {

    private val shown = cricketGlyph(marks)
    private val kept = minOf(cricketGlyph(saved), shown)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        // The shorter edge sizes the glyph, so it stays square and centred in a wide cell.
        val side = minOf(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        val r = side * 0.34f
        val stroke = side * 0.075f
        paint.strokeWidth = stroke
        // A dead row keeps its side colour at 45% alpha.
        val hue = if (dead) T.alpha(color, 0.45) else color
        // The circle closes the number at three marks; below that it is a faint outline.
        paint.color = if (shown >= 3) ink(hue, 3) else T.alpha(Color.WHITE, 0.22)
        paint.strokeWidth = if (shown >= 3) stroke else stroke * 0.6f
        canvas.drawCircle(cx, cy, r, paint)
        paint.strokeWidth = stroke
        // The line ends lie d√2 ≈ 0.877r from the centre, so both strokes stay inside the circle.
        val d = r * 0.62f
        if (shown >= 1) {
            paint.color = ink(hue, 1)
            canvas.drawLine(cx - d, cy + d, cx + d, cy - d, paint)
        }
        if (shown >= 2) {
            paint.color = ink(hue, 2)
            canvas.drawLine(cx - d, cy - d, cx + d, cy + d, paint)
        }
    }

    // Marks beyond the saved count are drawn faded.
    private fun ink(base: Int, mark: Int) = if (mark > kept) T.alpha(base, 0.42) else base
}
