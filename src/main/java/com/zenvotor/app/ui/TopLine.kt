/*
 * A Drawable that paints a solid strip px pixels tall across the top of its bounds and leaves the
 * rest unpainted.
 */
package com.zenvotor.app.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** A background that draws only a hairline of [color], [px] thick, along its top edge. */
class TopLine(color: Int, private val px: Int) : Drawable() {
    private val paint = Paint().apply { this.color = color }
    override fun draw(canvas: Canvas) {
        val b = bounds
        canvas.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), (b.top + px).toFloat(), paint)
    }
    /**
     * Alpha and the colour filter go straight onto the paint, so they apply from the next draw on.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * Reported as translucent, since most of the area is left unpainted.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
