package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/**
 * A podium plinth: a trapezoid body shaded in [color], capped with a
 * reflective oval.
 */
class PlinthView(ctx: Context, private val color: Int) : View(ctx) {
    private val top = Paint(Paint.ANTI_ALIAS_FLAG)
    private val body = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val inset = w * 0.12f            // side inset of the trapezoid's top edge
        val cap = h * 0.35f              // where the top face meets the body
        // Rebuilt on every draw from the current size, so the shading follows resizes.
        body.shader = LinearGradient(0f, cap, 0f, h,
            T.alpha(color, 0.85), T.alpha(color, 0.30), Shader.TileMode.CLAMP)
        canvas.drawPath(Path().apply {
            moveTo(inset, cap); lineTo(w - inset, cap)
            // Bottom corners sit at 0.35 of the inset, so the body widens downward: w=100 gives
            // top 12..88, bottom 4.2..95.8.
            lineTo(w - inset * 0.35f, h); lineTo(inset * 0.35f, h); close()
        }, body)
        // Reflective top face: bright hue sweep framing a near-white core.
        top.shader = LinearGradient(0f, 0f, w, 0f,
            intArrayOf(T.alpha(color, 0.60), T.alpha(Color.WHITE, 0.55), T.alpha(color, 0.60)),
            null, Shader.TileMode.CLAMP)
        // The oval spans 0.12h to 0.58h, straddling the cap line at 0.35h so it covers the body's
        // top edge.
        r.set(inset, h * 0.12f, w - inset, h * 0.58f)
        canvas.drawOval(r, top)
    }
}
