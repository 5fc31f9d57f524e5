package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.zenvotor.app.core.BOARD_ORDER
import kotlin.math.cos
import kotlin.math.sin

/**
 * The Around the Clock board: the numbers in board order around a ring, a dot
 * at the current target, and the bull as the inner circle.
 */
internal class AtcBoardRing(ctx: Context, private val target: Int, private val done: Boolean) : View(ctx) {
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT // flush wedge edges
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = WHITE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Fonts.semibold }
    private val inner = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    override fun onDraw(c: Canvas) {
        // Radii scale from the width, while cy uses the height.
        val s = width.toFloat(); val cx = s / 2f; val cy = height / 2f
        val labelR = s * 0.45f; val thick = s * 0.055f; val r = s * 0.36f
        arc.strokeWidth = thick
        val oval = RectF(cx - r, cy - r, cx + r, cy + r)
        BOARD_ORDER.forEachIndexed { i, n ->
            val start = -90f - 18f / 2 + i * 18f
            // The target is drawn at full strength, reached numbers dimmed,
            // the rest faint.
            val isDone = done || n < target
            val isTarget = !done && n == target
            arc.color = when {
                isTarget -> -14494738
                isDone -> T.alpha(-14494738, 0.55)
                else -> T.alpha(WHITE, 0.08)
            }
            // Leaves a 2.2° gap, 1.1° on each side: the sweep is 18 - 2.2 = 15.8°.
            c.drawArc(oval, start + 2.2f / 2f, 15.8f, false, arc)
            // The board numbers, outside the ring.
            val a = Math.toRadians((start + 18f / 2f).toDouble())
            text.textSize = s * (if (isTarget) 0.062f else 0.046f)
            text.color = when { isTarget -> -14494738; isDone -> -1711276033; else -> 1392508927 }
            text.typeface = if (isTarget) Fonts.bold else Fonts.semibold
            c.drawText(n.toString(), cx + cos(a).toFloat() * labelR,
                cy + sin(a).toFloat() * labelR - (text.descent() + text.ascent()) / 2f, text)
            if (isTarget) {
                // Drawn on the ring path at the centre of the target's wedge.
                c.drawCircle(cx + cos(a).toFloat() * r, cy + sin(a).toFloat() * r, thick * 0.62f, dot)
            }
        }
        // The bull sits at the centre: a thick highlighted ring while it is the
        // target, dimmed once done.
        inner.strokeWidth = if (!done && target >= 21) thick * 0.5f else 1.5f
        inner.color = if (!done && target >= 21) -14494738
            else if (done) T.alpha(-14494738, 0.55) else T.alpha(WHITE, 0.08)
        c.drawCircle(cx, cy, r - thick * 1.4f, inner)
    }
}
