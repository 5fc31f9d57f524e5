package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.view.View
import kotlin.math.max

/**
 * Draws one of the bundled match-background photos ([resId]) as a hero
 * backdrop. The photo is scaled without distortion to fill the full height and
 * at least 62% of the width, and anchored to the right edge. It is then tinted
 * violet and faded out toward the left, bottom, right and top edges.
 *
 * Transparent everywhere the photo isn't drawn, so it composes over any card's
 * own hero fill.
 */
class HeroBackdrop(ctx: Context, private val resId: Int) : View(ctx) {

    private val bmp: Bitmap? = PhotoFill.decoded(resources, resId)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val mask = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
    private val tint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }
    private val matrix = Matrix()

    override fun onDraw(canvas: Canvas) {
        val b = bmp ?: return
        if (width == 0 || height == 0) return
        val w = width.toFloat()
        val h = height.toFloat()
        // Everything is drawn into an offscreen layer so the DST_IN fades and SRC_ATOP tint act
        // only on the photo and leave the card's own fill beneath untouched.
        val layer = canvas.saveLayer(0f, 0f, w, h, null)

        // Right-anchored cover-scale: fill the full height and at least 62% of
        // the width.
        val s = max(h / b.height, 0.62f * w / b.width)
        matrix.reset()
        matrix.setScale(s, s)
        // The scale is applied first, so the translate is in view pixels and puts the photo's
        // right edge on the view's right edge. For example, with w=1000, h=400 and an 800x600
        // photo, s=max(0.667, 0.775)=0.775, giving 620x465 drawn at x=380 with the bottom 65px
        // cropped.
        matrix.postTranslate(w - b.width * s, 0f)
        canvas.drawBitmap(b, matrix, paint)

        // Violet tint over the drawn photo only.
        tint.color = T.alpha(0xFF7C3AED.toInt(), 0.22)
        // SRC_ATOP keeps the destination alpha, so the tint lands only where photo pixels exist
        // and stays transparent elsewhere.
        canvas.drawRect(0f, 0f, w, h, tint)

        // Left fade: transparent → opaque from 38% to 78% of the width.
        mask.shader = LinearGradient(w * 0.38f, 0f, w * 0.78f, 0f, 0x00000000, 0xFF000000.toInt(), Shader.TileMode.CLAMP)
        // DST_IN multiplies the layer's alpha by the gradient, so the four fades stack
        // multiplicatively. CLAMP keeps the area right of 78% fully opaque.
        canvas.drawRect(0f, 0f, w, h, mask)

        // Bottom fade.
        mask.shader = LinearGradient(0f, h, 0f, h * 0.45f, 0x00000000, 0xFF000000.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, mask)

        // Right-edge fade.
        mask.shader = LinearGradient(w, 0f, w * 0.94f, 0f, 0x00000000, 0xFF000000.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, mask)

        // Top fade.
        mask.shader = LinearGradient(0f, 0f, 0f, h * 0.18f, 0x00000000, 0xFF000000.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, mask)

        // Composites the tinted, faded layer onto the card.
        canvas.restoreToCount(layer)
    }
}
