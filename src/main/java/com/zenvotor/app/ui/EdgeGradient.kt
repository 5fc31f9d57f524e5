package com.zenvotor.app.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Strokes a gradient along a rounded-rect's edge, used as a glow border. The stroke is inset by half its
 * width so it stays inside the bounds. Without `diagonal` the gradient runs top→bottom; with it,
 * top-left→bottom-right.
 */
internal class EdgeGradient(
    private val radius: Float,
    private val widthPx: Float,
    private val colors: IntArray,
    private val diagonal: Boolean = false,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = widthPx }
    private val rect = RectF()
    override fun onBoundsChange(b: Rect) {
        // Gradient coordinates are absolute, so it is rebuilt whenever the bounds change. Without
        // diagonal the end x stays at left, giving a purely vertical gradient.
        paint.shader = LinearGradient(
            b.left.toFloat(), b.top.toFloat(),
            if (diagonal) b.right.toFloat() else b.left.toFloat(), b.bottom.toFloat(),
            colors, null, Shader.TileMode.CLAMP,
        )
    }
    override fun draw(canvas: Canvas) {
        // A stroke is centred on its path, so a half-width inset keeps the whole stroke inside the
        // bounds.
        val inset = widthPx / 2f
        rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset)
        // The radius shrinks by the inset so the outer stroke edge keeps the given radius. For
        // example, radius 12 and width 4 give a path radius of 10.
        canvas.drawRoundRect(rect, radius - inset, radius - inset, paint)
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
