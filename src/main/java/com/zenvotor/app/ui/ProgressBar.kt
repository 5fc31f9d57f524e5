/*
 * Draws a thin bar by hand. set clamps the value and asks for a redraw, and onDraw paints a faint
 * full-width track and then the filled part over it.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** A thin rounded bar filled to value / max in [tint] over a faint track. */
class ProgressBar(ctx: Context, private val tint: Int) : View(ctx) {
    private var value = 0
    private var max = 1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()

    fun set(value: Int, max: Int) {
        // max is kept at least 1 so the division in onDraw is never by zero. For example, set(7,
        // 5) stores 5 of 5, a full bar.
        this.value = value.coerceIn(0, maxOf(1, max)); this.max = maxOf(1, max)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        r.set(0f, 0f, width.toFloat(), h)
        paint.color = T.alpha(0xFFFFFFFF.toInt(), 0.08); canvas.drawRoundRect(r, h / 2, h / 2, paint)
        r.right = width * value.toFloat() / max
        paint.color = tint; canvas.drawRoundRect(r, h / 2, h / 2, paint)
    }
}
