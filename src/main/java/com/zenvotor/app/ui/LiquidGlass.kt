/*
 * A Drawable that paints a rounded glass panel. onBoundsChange builds every gradient for the
 * current bounds, and draw stacks them in order: shadow, base colour, fill, optional tint glow,
 * top sheen, outer edge and an inner lip line. In quiet mode only the shadow, the base and a faint
 * edge are drawn. insetTop moves the top of the panel down inside the bounds.
 */
package com.zenvotor.app.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

// Glastafel-Drawable: helle Verlaufsfüllung, Glanz im oberen Bereich, optionaler
// Tönungsschein links, Randlicht und innere Kantenlinie. Im Modus quiet nur ein dezenter Rand.
class LiquidGlass(
    private val radius: Float,
    private val strokeW: Float,
    private val base: Int = 0,
    private val tint: Int = 0,
    private val quiet: Boolean = false,
    // Glas beginnt erst unterhalb dieses Offsets.
    private val insetTop: Float = 0f,
    // A soft drop shadow of this depth under the glass.
    private val shadow: Boolean = false,
    private val elevation: Float = 0f,
) : Drawable() {
    private val shade = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF05070B.toInt()
        // The blur is kept at 1 or more, and the shadow drops by half the elevation.
        if (shadow) setShadowLayer(maxOf(1f, elevation), 0f, elevation / 2f, 0x66000000)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sheen = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = strokeW }
    private val lip = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = strokeW }
    private val baseP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = base }
    private val rect = RectF()
    private val inner = RectF()

    override fun onBoundsChange(bounds: Rect) {
        // Gradients are tied to absolute coordinates, so they must be rebuilt whenever the bounds
        // change.
        val l = bounds.left.toFloat(); val t = bounds.top + insetTop
        val r = bounds.right.toFloat(); val b = bounds.bottom.toFloat()
        val h = b - t; val w = r - l
        if (quiet) {
            // Quiet mode returns before the other shaders are built; draw also returns before
            // using them.
            edge.shader = null; edge.color = T.alpha(-1, 0.1); return
        }
        fill.shader = LinearGradient(l, t, l, b,
            intArrayOf(0x1A9FB8FF, T.alpha(-1, 0.035), T.alpha(-1, 0.02)),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        sheen.shader = LinearGradient(l, t, l, t + h * 0.45f,
            T.alpha(-1, 0.06), 0, Shader.TileMode.CLAMP)
        // The tint glow is centred 8% in from the left at mid-height, with a radius of 35% of the
        // width (at least 1), and is only made for a non-zero tint.
        glow.shader = if (tint != 0) RadialGradient(l + w * 0.08f, t + h * 0.5f,
            maxOf(1f, w * 0.35f), T.alpha(tint, 0.22), 0, Shader.TileMode.CLAMP) else null
        edge.shader = LinearGradient(l, t, r, b,
            intArrayOf(T.alpha(-1, 0.3), T.alpha(-1, 0.06), T.alpha(-1, 0.14)),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        // The lip fades out over twice the corner radius, or the full height if that is smaller.
        lip.shader = LinearGradient(l, t, l, t + minOf(h, radius * 2f),
            T.alpha(-1, 0.16), 0, Shader.TileMode.CLAMP)
    }

    override fun draw(canvas: Canvas) {
        // Half the stroke is inset so the edge stroke stays inside the bounds.
        val pad = strokeW / 2f
        val t = bounds.top + insetTop
        // The corner radius is capped at half the height, so radius 40 on a 60 px panel draws a 30
        // px pill.
        val rr = minOf(radius, (bounds.bottom - t) / 2f)
        rect.set(bounds.left + pad, t + pad, bounds.right - pad, bounds.bottom - pad)
        if (shadow) canvas.drawRoundRect(rect, rr, rr, shade)
        if (base != 0) canvas.drawRoundRect(rect, rr, rr, baseP)
        if (quiet) { canvas.drawRoundRect(rect, rr, rr, edge); return }
        canvas.drawRoundRect(rect, rr, rr, fill)
        if (glow.shader != null) canvas.drawRoundRect(rect, rr, rr, glow)
        canvas.drawRoundRect(rect, rr, rr, sheen)
        canvas.drawRoundRect(rect, rr, rr, edge)
        // The lip runs one stroke width inside the edge, with its radius reduced to match.
        inner.set(rect.left + strokeW, rect.top + strokeW,
            rect.right - strokeW, rect.bottom - strokeW)
        canvas.drawRoundRect(inner, rr - strokeW, rr - strokeW, lip)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    /**
     * -3 is PixelFormat.TRANSLUCENT; alpha and colour filters are ignored.
     */
    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = -3
}
