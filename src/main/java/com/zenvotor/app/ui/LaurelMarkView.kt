/*
 * Draws a laurel wreath around a place number on a Canvas, using one colour for every paint.
 * onDraw draws a stem arc and six oval leaves for each side, then centres the digit. All sizes
 * come from the view height, so the mark scales with its layout.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// Der Lorbeerkranz um die Platzziffer, per Canvas gezeichnet.
class LaurelMarkView(ctx: Context, private val place: Int, private val color: Int) : View(ctx) {
    private val digit = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@LaurelMarkView.color; typeface = Fonts.strong; textAlign = Paint.Align.CENTER }
    private val leaf = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@LaurelMarkView.color; style = Paint.Style.FILL }
    private val stem = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@LaurelMarkView.color; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val oval = RectF()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2f; val cy = h * 0.5f
        val r = h * 0.42f
        val density = resources.displayMetrics.density

        stem.strokeWidth = density * 1.5f
        // Leaf length and width are fractions of the wreath radius, so for r = 42 px each leaf is
        // about 15 by 7 px.
        val leafL = r * 0.36f
        val leafW = r * 0.16f
        for (dir in intArrayOf(-1, 1)) {
            oval.set(cx - r, cy - r, cx + r, cy + r)
            // Angles run clockwise from 3 o'clock: the right stem sweeps from 65° back to -60° and
            // the left from 115° to 240°, which leaves a gap at the bottom and at the top.
            canvas.drawArc(oval, if (dir > 0) 65f else 115f, if (dir > 0) -125f else 125f, false, stem)
            val n = 6
            for (k in 0 until n) {
                // Theta is measured from straight down and steps by 25°, from 25° (near the
                // bottom) to 150° (near the top).
                val theta = Math.toRadians(25.0 + k * (125.0 / (n - 1)))
                val st = sin(theta).toFloat(); val ct = cos(theta).toFloat()
                val px = cx + dir * r * st; val py = cy + ct * r
                // (ax, ay) is the unit tangent pointing up along the arc, and (kx, ky) is the unit
                // radial vector pointing outward.
                val ax = dir * ct; val ay = -st
                val kx = dir * st; val ky = ct
                val side = if (k % 2 == 0) 1f else -1f
                // Because 0.82² + 0.57² ≈ 1, each leaf points mostly along the stem and tilts
                // outward and inward on alternate leaves.
                val dx = ax * 0.82f + kx * 0.57f * side; val dy = ay * 0.82f + ky * 0.57f * side
                canvas.save(); canvas.translate(px, py)
                canvas.rotate(Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat())
                // The oval starts at the rotated origin, so the base of the leaf sits on the stem
                // point.
                oval.set(0f, -leafW / 2f, leafL, leafW / 2f)
                canvas.drawOval(oval, leaf); canvas.restore()
            }
        }
        // First place gets a larger digit, at 80% of the height instead of 70%.
        digit.textSize = h * if (place == 1) 0.80f else 0.70f
        val fm = digit.fontMetrics
        // Ascent is negative and descent positive, so subtracting their mean puts the visual
        // middle of the digit on cy.
        canvas.drawText(place.toString(), cx, cy - (fm.ascent + fm.descent) / 2f, digit)
    }
}
