package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.widget.ImageView

/**
 * The clubhouse cover photo, faded into the background. Only the EDGES fade
 * toward the base, with the corners compounding most; the middle of the photo
 * stays at full strength. `saveLayer` + a layered `DST_IN` mask makes the fade
 * land on the underlying page colour.
 */
internal class ClubCoverFade(ctx: Context) : ImageView(ctx) {
    private val mask = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    override fun onDraw(canvas: Canvas) {
        // An unlaid-out view has nothing to fade, and a zero-sized layer or gradient is
        // degenerate.
        if (width == 0 || height == 0) return
        val w = width.toFloat(); val h = height.toFloat()
        // DST_IN must act only on the photo. Without the offscreen layer it would also erase the
        // page drawn beneath. restoreToCount composites the faded result back.
        val layer = canvas.saveLayer(0f, 0f, w, h, null)
        super.onDraw(canvas)
        fun fade(x0: Float, y0: Float, x1: Float, y1: Float) {
            // DST_IN multiplies the layer's alpha by the mask's alpha, so the four rects compound.
            // CLAMP keeps full black past (x1, y1), leaving the rest of the photo untouched. For
            // example, the left fade leaves 50% alpha at x = 0.30w.
            mask.shader = LinearGradient(x0, y0, x1, y1, 0, Color.BLACK, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, w, h, mask)
        }
        // Four inset fades — each is transparent at its own edge of the image and
        // opaque further in, so their combined mask is full in the centre and faded
        // only where the image meets the card.
        fade(0f, 0f, w * 0.60f, 0f)   // from the left
        fade(0f, h, 0f, h * 0.45f)    // from the bottom
        fade(0f, 0f, 0f, h * 0.18f)   // from the top
        // The right edge gets only a thin 8%-wide fade.
        fade(w, 0f, w * 0.92f, 0f)    // from the right
        canvas.restoreToCount(layer)
    }
}
