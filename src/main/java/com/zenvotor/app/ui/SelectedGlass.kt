/*
 * Draws a rounded rectangle filled with a diagonal three-stop gradient and outlined by a second
 * diagonal gradient rim. onBoundsChange rebuilds both shaders from the new bounds, so each
 * gradient runs from the top-left to the bottom-right corner at whatever size the drawable is
 * given. draw then paints the fill first and the rim on top of it, over the same inset rectangle.
 */
package com.zenvotor.app.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Selected-state glass: a diagonal gradient body plus a diagonal gradient rim of [strokeW],
 * both rounded by [radius].
 */
class SelectedGlass(private val radius: Float, private val strokeW: Float) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = strokeW
    }
    private val rect = RectF()

    /**
     * Both shaders are created only here, so every bounds change replaces them to match the new
     * size.
     */
    override fun onBoundsChange(b: Rect) {
        fill.shader = LinearGradient(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(),
            intArrayOf(T.alpha(0xFF7C3AED.toInt(), 0.30), T.alpha(0xFF2A1B5C.toInt(), 0.55), 0xFF0E1222.toInt()),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        edge.shader = LinearGradient(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(),
            intArrayOf(0xFFA855F7.toInt(), 0xFF6D5BF5.toInt(), 0xFF22D3EE.toInt()), null, Shader.TileMode.CLAMP)
    }

    override fun draw(canvas: Canvas) {
        // Inset by half the stroke so the rim stays inside the bounds.
        val h = strokeW / 2f
        rect.set(bounds.left + h, bounds.top + h, bounds.right - h, bounds.bottom - h)
        canvas.drawRoundRect(rect, radius, radius, fill)
        canvas.drawRoundRect(rect, radius, radius, edge)
    }

    /**
     * Alpha and colour filters are ignored, and getOpacity returns -3, which is
     * PixelFormat.TRANSLUCENT.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = -3
}
