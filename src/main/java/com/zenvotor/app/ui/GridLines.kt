/*
 * Drawable that can fill its bounds and then paints a line px thick along only the right and
 * bottom edges.
 */
package com.zenvotor.app.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class GridLines(
    private val color: Int,
    private val px: Float,
    private val fill: Int = 0,
) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun draw(c: Canvas) {
        val b = getBounds()
        if (fill != 0) {
            p.color = fill
            c.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), p)
        }
        p.color = color
        // This strip spans from right minus px to right, so px 2 with right 100 covers 98 to 100.
        c.drawRect(b.right - px, b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), p) // right
        c.drawRect(b.left.toFloat(), b.bottom - px, b.right.toFloat(), b.bottom.toFloat(), p) // bottom
    }

    /**
     * Alpha and color filters are ignored, and getOpacity always reports translucent.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
