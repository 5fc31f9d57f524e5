/*
 * Draws a drawable resource as a full-bleed View: the bitmap is scaled to cover the view with its
 * right edge pinned, then up to two dark gradients are painted over it. Each instance picks its
 * bitmap once at construction, either from the shared RGB_565 cache or, when once is set, from its
 * own ARGB_8888 decode that is never stored. onDraw rebuilds the scale, the matrix and the shaders
 * from the current size on every call, reusing the same Paint and Matrix.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/** A photo scaled to fill the view (aligned right, centred vertically), with an optional left scrim
 *  and a bottom fade. [once] decodes at ARGB_8888 without caching; otherwise the RGB_565 decode is shared. */
class PhotoFill(ctx: Context, private val resId: Int, private val scrimLeft: Float = 0.92f,
                private val scrimBottom: Float = 0.55f, private val once: Boolean = false,
                private val scrimStop: Float = 0.42f) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val scrim = Paint()
    private val matrix = Matrix()
    private var bitmap: Bitmap? = if (once) decodedOnce(resources, resId) else decoded(resources, resId)

    override fun onDraw(canvas: Canvas) {
        val b = bitmap ?: return
        // This guard prevents division by zero in the scale below.
        if (width == 0 || height == 0 || b.width == 0 || b.height == 0) return
        // The larger ratio makes the bitmap cover the view. For example, a 400x800 view and a
        // 1000x500 bitmap give scale 1.6, so the bitmap is 1600 wide, dx = -1200 and the left side
        // is cropped.
        val scale = maxOf(width / b.width.toFloat(), height / b.height.toFloat())
        // dx is not halved, so the right edges line up; dy is halved, which centres the bitmap
        // vertically.
        val dx = (width - b.width * scale)
        val dy = (height - b.height * scale) / 2f
        matrix.reset(); matrix.setScale(scale, scale); matrix.postTranslate(dx, dy)
        canvas.drawBitmap(b, matrix, paint)

        if (scrimLeft > 0f) {
            // The left scrim is at full scrimLeft opacity at x=0, 0.82 of that at the scrimStop
            // fraction of the width, and clear at the right edge.
            scrim.shader = LinearGradient(0f, 0f, width.toFloat(), 0f,
                intArrayOf(T.alpha(-16447733, scrimLeft.toDouble()), T.alpha(-16447733, scrimLeft * 0.82),
                           T.alpha(-16447733, 0.0)),
                floatArrayOf(0f, scrimStop, 1f), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), scrim)
        }
        if (scrimBottom > 0f) {
            // Covers the bottom scrimBottom fraction of the view; with height 500 and 0.55, the
            // fade runs from y=225 down to 500.
            val top = height * (1f - scrimBottom)
            scrim.shader = LinearGradient(0f, top, 0f, height.toFloat(),
                intArrayOf(T.alpha(-16447733, 0.0), T.alpha(-16447733, 0.94)), null, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, top, width.toFloat(), height.toFloat(), scrim)
        }
    }

    companion object {
        private val cache = HashMap<Int, Bitmap>()

        /**
         * A decode failure gives null, which onDraw skips.
         */
        private fun decodedOnce(res: Resources, id: Int): Bitmap? = runCatching {
            BitmapFactory.decodeResource(res, id, BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 })
        }.getOrNull()

        // Decodes each resource as RGB_565 once and shares it across views; failed decodes are not cached.
        internal fun decoded(res: Resources, id: Int): Bitmap? {
            // The lock is not held while decoding, so concurrent first calls for one id may each
            // decode it, and the last one stored stays in the cache.
            synchronized(cache) { cache[id]?.let { return it } }
            val bmp = runCatching {
                BitmapFactory.decodeResource(res, id, BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 })
            }.getOrNull() ?: return null
            synchronized(cache) { cache[id] = bmp }
            return bmp
        }
    }
}
