/*
 * Draws a translucent dark disc of a fixed diameter, centred in the drawable's bounds, with a
 * white play triangle on top of it.
 */
package com.zenvotor.app.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Semi-transparent dark circle + white play triangle. */
class PlayBadge(private val size: Float) : Drawable() {
    private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x8C000000.toInt() }
    private val tri = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    /**
     * The path is reused across draws and reset each time before it is rebuilt.
     */
    private val path = Path()

    override fun draw(canvas: Canvas) {
        // The radius comes from size, not from the bounds, so a size larger than the bounds draws
        // past them.
        val cx = bounds.exactCenterX(); val cy = bounds.exactCenterY(); val r = size / 2f
        canvas.drawCircle(cx, cy, r, disc)
        // Example: size 40 gives r 20 and t 8.4, so the triangle's left edge sits at cx−5.88, its
        // tip at cx+8.82, and it spans cy±8.4.
        val t = r * 0.42f
        path.reset(); path.moveTo(cx - t * 0.7f, cy - t); path.lineTo(cx - t * 0.7f, cy + t);
        path.lineTo(cx + t * 1.05f, cy); path.close()
        canvas.drawPath(path, tri)
    }
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
