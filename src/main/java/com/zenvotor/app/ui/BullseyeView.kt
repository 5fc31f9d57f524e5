/*
 * Draws five concentric discs on a 200-unit design grid scaled to the view's width. They go
 * largest first, so each smaller disc paints over the centre of the one before. Each disc can
 * carry an optional outline.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Stylised board: concentric rings only, no numbers. */
internal class BullseyeView(ctx: Context) : View(ctx) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).also { it.style = Paint.Style.STROKE }

    override fun onDraw(canvas: Canvas) {
        // Only the width sets the scale and the centre. A 400 px wide view gives u = 2, a centre
        // at (200, 200) and an outer radius of 184.
        val u = width / 200f

        // Fills the circle with f, then strokes the same circle with s. An s of 0 means no
        // outline.
        fun ring(r: Float, f: Int, s: Int) {
            fill.color = f
            canvas.drawCircle(100 * u, 100 * u, r * u, fill)
            if (s != 0) {
                edge.color = s
                canvas.drawCircle(100 * u, 100 * u, r * u, edge)
            }
        }
        // The stroke is never thinner than one pixel; the two innermost rings use a stroke 1.6
        // times heavier.
        edge.strokeWidth = maxOf(1f, u)
        ring(92f, T.alpha(0xFFFFFFFF.toInt(), 0.02), T.alpha(0xFFFFFFFF.toInt(), 0.09))
        ring(68f, T.alpha(0xFFFFFFFF.toInt(), 0.035), T.alpha(0xFFFFFFFF.toInt(), 0.1))
        ring(40f, T.alpha(0xFF22D3EE.toInt(), 0.07), T.alpha(0xFF22D3EE.toInt(), 0.32))
        edge.strokeWidth = maxOf(1f, u * 1.6f)
        ring(18f, T.alpha(0xFF22D3EE.toInt(), 0.22), 0xFF22D3EE.toInt())
        // The solid centre dot has no outline.
        ring(5f, 0xFF22D3EE.toInt(), 0)
    }
}
