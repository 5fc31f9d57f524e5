package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

/** The club's brand colours as a soft glow: the primary colour in the centre, the secondary a
 * touch out, both fading to nothing at the edge — a light wash, not a tinted slab. */
internal class ClubColourGlow(ctx: Context, private val primaryColor: Int,
                              private val secondaryColor: Int) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gradientMatrix = Matrix()

    override fun onDraw(canvas: Canvas) {
        val w = width
        val h = height
        // A zero size would give a zero scale and a degenerate gradient, so nothing is drawn.
        if (w == 0 || h == 0) return
        // The glow is a unit radial circle; a matrix stretches it into the view's rectangle,
        // centred 70% across and half-way down, 30% of the width by 48% of the height.
        val wD = w.toFloat()
        val hD = h.toFloat()
        val shader = RadialGradient(0f, 0f, 1f,
            intArrayOf(T.alpha(primaryColor, 0.32), T.alpha(secondaryColor, 0.14), Color.TRANSPARENT),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        gradientMatrix.reset()
        // Scaling comes before the translation, so the offset is not scaled. For a 400×200 view,
        // the centre lands at (280, 100) with radii of 120 by 96.
        gradientMatrix.setScale(wD * 0.30f, hD * 0.48f)
        gradientMatrix.postTranslate(wD * 0.70f, hD * 0.50f)
        shader.setLocalMatrix(gradientMatrix)
        paint.shader = shader
        canvas.drawRect(0f, 0f, wD, hD, paint)
    }
}
