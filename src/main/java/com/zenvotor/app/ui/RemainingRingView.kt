/*
 * Draws a count fixed at construction as large centred digits with a small caption beneath, inside
 * a round-capped ring with a gap at the top. onSizeChanged derives every size from the shorter
 * side, so drawing is skipped until the view has a non-zero size.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View

// Shows the remaining count as a large number inside a near-closed ring, with a REMAINING caption
// below the number.
class RemainingRingView(ctx: Context, private val remaining: Int) : View(ctx) {
    private var side = 0f
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = T.alpha(0xFF94A3B8.toInt(), 0.42)
    }
    private val oval = RectF()

    private val num = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Fonts.digits(Typeface.BOLD)
        color = 0xFFF2F5F9.toInt(); letterSpacing = -0.045f
    }
    private val cap = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Fonts.semibold
        color = 0xFF8A94AD.toInt(); letterSpacing = 0.2f
    }
    private val text = remaining.toString()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        side = minOf(w, h).toFloat()
        // Stroke scales 16 per 380 of side: a 380px side gives a 16px stroke and a ring radius of
        // 182.
        track.strokeWidth = side / 380f * 16f
        val r = (side - track.strokeWidth) / 2f
        oval.set(w / 2f - r, h / 2f - r, w / 2f + r, h / 2f + r)
        num.textSize = side * 0.31f
        // The caption is never smaller than 10.5sp, even on a small view.
        cap.textSize = maxOf(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10.5f, resources.displayMetrics),
            side * 0.042f
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (side <= 0f) return
        // Sweep ends at about -97.24°, so the 14.48° gap is centred on -90°, the top.
        canvas.drawArc(oval, -82.75932f, 345.51865f, false, track) // near-closed ring, small gap at the top
        val cx = width / 2f
        // Baseline moved down by 0.22 of the text size so the digits sit near the vertical centre.
        val cy = height / 2f + num.textSize * 0.22f
        canvas.drawText(text, cx, cy, num)
        canvas.drawText("REMAINING", cx, cy + cap.textSize * 1.9f, cap)
    }
}
