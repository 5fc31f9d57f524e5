package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.widget.ImageView

/**
 * An image whose edges are dissolved with gradient masks: a long fade from the left, a fade from the
 * bottom, and short fades at the top and right.
 */
internal class EventBannerFade(ctx: Context) : ImageView(ctx) {
    private val mask = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
    override fun onDraw(canvas: android.graphics.Canvas) {
        // With a zero-size view, the layer and gradients would be empty, so nothing is drawn.
        if (width == 0 || height == 0) return
        val w = width.toFloat(); val h = height.toFloat()
        // An offscreen layer makes DST_IN mask only the image, not whatever is behind the view.
        val save = canvas.saveLayer(0f, 0f, w, h, null)
        super.onDraw(canvas)
        // Transparent at (x0, y0), opaque at (x1, y1): DST_IN keeps the image only where the mask is opaque.
        fun fade(x0: Float, y0: Float, x1: Float, y1: Float) {
            mask.shader = LinearGradient(x0, y0, x1, y1, 0x00000000, 0xFF000000.toInt(), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, w, h, mask)
        }
        // The masks multiply together. At x = 0.3w, the left fade alone leaves about half the
        // alpha.
        fade(0f, 0f, w * 0.60f, 0f)   // left: long fade
        fade(0f, h, 0f, h * 0.45f)    // bottom
        fade(0f, 0f, 0f, h * 0.18f)   // top: short fade
        fade(w, 0f, w * 0.92f, 0f)    // right: short fade
        // Restoring the layer composites the masked image onto the canvas.
        canvas.restoreToCount(save)
    }
}
