package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// ─────────────────────────────────────────────────────────────────────────────
//  BullDuelView.kt — an ethereal dart-board watermark for a VS duel (no text).
//  A soft glass board with two translucent darts throwing in from opposite
//  sides — one per player colour.
// ─────────────────────────────────────────────────────────────────────────────
class BullDuelView(ctx: Context, private val left: Int, private val right: Int) : View(ctx) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        // Scales a 128-unit design square to the smaller side. For example, a 256×200 view gives s
        // = 200 / 128 = 1.5625.
        val s = min(width, height) / 128f
        val cx = width / 2f; val cy = height / 2f
        // Soft glow behind the board.
        val glow = 44f * s
        fill.shader = RadialGradient(cx, cy, glow, intArrayOf(T.alpha(0xFF22D3EE.toInt(), 0.30), T.alpha(0xFF22D3EE.toInt(), 0.0)), null, Shader.TileMode.CLAMP)
        // Cleared so the ring fills that follow draw in a plain colour.
        canvas.drawCircle(cx, cy, glow, fill); fill.shader = null
        // Rim: a thin glass ring of faint sector ticks (no text).
        line.color = T.alpha(-1, 0.14); line.strokeWidth = max(1f, .9f * s)
        // 12 ticks, 30° apart. Every third one (0°, 90°, 180°, 270°) runs out to 63 instead of 60.
        for (i in 0 until 12) {
            val a = Math.toRadians(i * 30.0)
            val r0 = 55f * s; val r1 = (if (i % 3 == 0) 63f else 60f) * s
            canvas.drawLine(
                cx + (cos(a) * r0).toFloat(), cy + (sin(a) * r0).toFloat(),
                cx + (cos(a) * r1).toFloat(), cy + (sin(a) * r1).toFloat(), line,
            )
        }
        // Board rings — double / triple / outer bull / bull — then the bull's eye.
        ring(canvas, cx, cy, 50f * s, 0, T.alpha(0xFF22D3EE.toInt(), 0.35), 1.1f * s)   // double
        ring(canvas, cx, cy, 38f * s, T.alpha(-1, 0.035), T.alpha(-1, 0.08), 1f * s)      // triple
        ring(canvas, cx, cy, 26f * s, T.alpha(0xFF22D3EE.toInt(), 0.08), 0, 0f)          // outer bull
        ring(canvas, cx, cy, 15f * s, 0, 0xFF22D3EE.toInt(), 3f * s)                      // bull
        ring(canvas, cx, cy, 7f * s, 0xFF22D3EE.toInt(), 0, 0f)                           // bull's eye
        // Two darts approaching from opposite sides, one per player colour.
        dart(canvas, cx, cy, s, Math.toRadians(208.0), left)
        // In screen coordinates, 208° and −28° are mirror images about the vertical axis (180 −
        // (−28) = 208). Both darts come in from above, one from each side.
        dart(canvas, cx, cy, s, Math.toRadians(-28.0), right)
    }

    private fun ring(c: Canvas, cx: Float, cy: Float, r: Float, fillCol: Int, edge: Int, w: Float) {
        if (fillCol != 0) { fill.color = fillCol; c.drawCircle(cx, cy, r, fill) }
        // A colour of 0 means "skip this part", so a fully transparent colour can't be drawn here.
        // Strokes never go below 1 px.
        if (edge != 0) { line.color = edge; line.strokeWidth = max(1f, w); c.drawCircle(cx, cy, r, line) }
    }

    /** A translucent dart: silver shaft, a coloured flight band, and a stem at the tip. */
    private fun dart(c: Canvas, cx: Float, cy: Float, s: Float, a: Double, col: Int) {
        // Unit vector pointing outward from the centre. Distances along the dart are in design
        // units before scaling.
        val dx = cos(a).toFloat(); val dy = sin(a).toFloat()
        /** Point along the dart axis: distance [d] from the board centre, [s]-scaled. */
        fun at(d: Float): Pair<Float, Float> = Pair(cx + dx * d * s, cy + dy * d * s)
        fun seg(from: Float, to: Float, w: Float, color: Int) {
            val (x0, y0) = at(from); val (x1, y1) = at(to)
            line.color = color; line.strokeWidth = w * s; c.drawLine(x0, y0, x1, y1, line)
        }
        seg(17f, 27f, 1.3f, T.alpha(-1, 0.85))    // silver shaft
        seg(27f, 46f, 4.6f, T.alpha(col, 0.95))   // flights (player colour)
        // Drawn after the flights so it sits on top of them.
        seg(29f, 44f, 1.5f, T.alpha(-1, 0.55))    // flight stripe
        seg(46f, 64f, 2f, col)                    // stem
        val (tx, ty) = at(60f)                    // stem tip
        val (bx, by) = at(80f)                    // shaft butt
        for (sign in listOf(1f, -1f)) {           // two diverging fins
            path.reset()
            path.moveTo(tx, ty)
            // (−dy, dx) is perpendicular to the axis, and sign picks the side. The curve bulges 14
            // units out and ends 11 units out, at the butt.
            path.quadTo(tx - dy * 14f * s * sign, ty + dx * 14f * s * sign, bx - dy * 11f * s * sign, by + dx * 11f * s * sign)
            path.lineTo(bx, by); path.close()
            fill.color = T.alpha(col, 0.92); c.drawPath(path, fill)
        }
    }
}
