/*
 * Draws a star badge centred in the view and sized to its shorter side, then strokes a white tick
 * over it, with every point scaled from the same radius r. The two Paths and Paints are reused on
 * each draw, and the Paths are reset before they are rebuilt.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View

/**
 * The organizer seal: a gradient-filled star badge with a white tick drawn over it.
 */
class OrganizerBadgeView(ctx: Context) : View(ctx) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val check = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val seal = Path(); private val tick = Path()

    init { contentDescription = "Organizer package" }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2f; val cy = h / 2f; val r = minOf(w, h) / 2f
        // Star-badge seal: points alternate between the outer and inner radius, gradient-filled.
        val points = 16; val inner = r * 0.82f
        seal.reset()
        for (i in 0 until points) {
            // With 16 points the step is 22.5 degrees, starting at -90 so the first vertex points
            // straight up. Even indices sit on r and odd ones on 0.82r, giving eight outer tips.
            val ang = -Math.PI / 2 + i * 2 * Math.PI / points
            val rad = if (i % 2 == 0) r else inner
            val x = cx + (rad * Math.cos(ang)).toFloat(); val y = cy + (rad * Math.sin(ang)).toFloat()
            if (i == 0) seal.moveTo(x, y) else seal.lineTo(x, y)
        }
        seal.close()
        // The gradient runs corner to corner across the whole view, and with null positions its
        // three colours are spaced evenly.
        fill.shader = LinearGradient(0f, 0f, w, h, intArrayOf(0xFFFF004F.toInt(), 0xFF663BAD.toInt(), 0xFF84E9FE.toInt()), null, Shader.TileMode.CLAMP)
        c.drawPath(seal, fill)
        // Checkmark.
        check.strokeWidth = (r * 0.20f).coerceAtLeast(1.5f)
        // The stroke is 20% of r but at least 1.5 px, so a 100 px view (r = 50) gets a 10 px
        // stroke.
        tick.reset()
        // Each tick point is an offset from the centre in units of r, so the tick scales with the
        // badge.
        tick.moveTo(cx - r * 0.38f, cy + r * 0.02f)
        tick.lineTo(cx - r * 0.10f, cy + r * 0.30f)
        tick.lineTo(cx + r * 0.40f, cy - r * 0.28f)
        c.drawPath(tick, check)
    }
}
