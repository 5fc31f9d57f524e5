/*
 * Draws a thin full circle track with an arc over it, starting at the top and sweeping 360 times
 * the fraction. For example, 0.25 covers the top-right quarter. Stroke is 8% of the width, and the
 * box is inset by half a stroke so the line stays inside the view.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**

 * Ring that sweeps clockwise from the top to show the remaining fraction; [set]

 * updates the fraction and the arc colour.

 */

internal class CountdownRing(ctx: Context) : View(ctx) {

    private var frac = 1f

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {

        style = Paint.Style.STROKE; color = T.alpha(-1, 0.08)

    }

    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {

        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = -0xdd2c12

    }

    private val box = RectF()

    fun set(f: Float, color: Int) {

        // Skips the redraw when neither fraction nor colour changed, so calling this every frame
        // costs little.
        if (f == frac && color == arc.color) return

        frac = f; arc.color = color; invalidate()

    }

    override fun onDraw(c: Canvas) {

        val stroke = width * 0.08f
        track.strokeWidth = stroke; arc.strokeWidth = stroke

        box.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)

        c.drawArc(box, 0f, 360f, false, track)

        // At zero or below, only the track shows.
        if (frac > 0f) c.drawArc(box, -90f, 360f * frac, false, arc)

    }

}
