/*
 * Draws a horizontal two-thumb range control over 0 to 100 and reports the chosen band through
 * onChange after every handled touch step. A touch is turned into a value with valueOf, moves
 * whichever thumb was picked on press, then triggers a redraw and report. pxOf and valueOf use the
 * same side padding, so drawing and touch agree on positions.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Two-thumb range slider over 0..100. Drag either thumb (the nearer one follows).
 * Null value = no limit on that end.
 */
class BandSlider(
    ctx: Context,
    private val tint: Int,
    private val onChange: (Double?, Double?) -> Unit,
) : View(ctx) {
    private val lo = 0f
    private val hi = 100f
    /**
     * Invariant: lowValue never exceeds highValue, because onTouchEvent clamps each thumb against
     * the other.
     */
    private var lowValue = 0f
    private var highValue = 100f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Own-average marker on the track.
    private var own: Float? = null

    /**
     * Null removes the marker; values outside 0..100 are clamped only when drawn.
     */
    fun setOwnMark(average: Double?) { own = average?.toFloat(); invalidate() }
    private var dragging = -1 // 0 = low thumb, 1 = high thumb

    private fun pxOf(v: Float): Float {
        // Maps a value linearly into the padded track; with a 12 px pad and a width of 224, the
        // track is 200 px, so 50 lands at x = 112.
        val pad = dpf(context, 12); val w = width - 2 * pad
        return pad + w * ((v - lo) / (hi - lo))
    }

    private fun valueOf(px: Float): Float {
        val pad = dpf(context, 12); val w = width - 2 * pad
        // A zero or negative track width would divide by zero, so it maps to the low end.
        if (w <= 0) return lo
        return (lo + (px - pad) / w * (hi - lo)).coerceIn(lo, hi)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // The thumb nearer the press is chosen, and a tie goes to the low thumb.
                dragging = if (abs(e.x - pxOf(lowValue)) <= abs(e.x - pxOf(highValue))) 0 else 1
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            // Down, move and up all fall through to the update below, so a plain tap also moves a
            // thumb.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {}
            else -> return super.onTouchEvent(e)
        }
        val v = valueOf(e.x)
        // Clamping against the other thumb stops the thumbs from crossing.
        if (dragging == 0) lowValue = minOf(v, highValue) else highValue = maxOf(v, lowValue)
        invalidate()
        report()
        // Hands touch handling back to the parent once the finger lifts.
        if (e.action == MotionEvent.ACTION_UP) parent?.requestDisallowInterceptTouchEvent(false)
        return true
    }

    private fun report() {
        // Half a unit of tolerance at each end: 0.4 reads as no lower limit, while 37.6 is
        // reported as 38.0.
        val lowAtMin = lowValue <= lo + 0.5f
        val highAtMax = highValue >= hi - 0.5f
        if (lowAtMin && highAtMax) { onChange(null, null); return }
        onChange(if (lowAtMin) null else lowValue.roundToInt().toDouble(),
                 if (highAtMax) null else highValue.roundToInt().toDouble())
    }

    override fun onDraw(canvas: Canvas) {
        if (width == 0) return
        val cy = height / 2f; val r = dpf(context, 2); val thumbR = dpf(context, 9)
        // Track
        paint.color = T.alpha(Color.WHITE, 0.14)
        canvas.drawRoundRect(RectF(pxOf(lo), cy - r, pxOf(hi), cy + r), r, r, paint)
        // Selected band
        paint.color = tint
        canvas.drawRoundRect(RectF(pxOf(lowValue), cy - r, pxOf(highValue), cy + r), r, r, paint)
        // Own-average marker: a short bright notch on the track.
        own?.let {
            paint.color = 0xFF22C55E.toInt()
            val x = pxOf(it.coerceIn(lo, hi))
            canvas.drawRoundRect(RectF(x - dpf(context, 1.5f), cy - dpf(context, 9),
                                       x + dpf(context, 1.5f), cy + dpf(context, 9)),
                                 dpf(context, 1.5f), dpf(context, 1.5f), paint)
        }
        // Thumbs
        for (v in listOf(lowValue, highValue)) {
            val x = pxOf(v)
            paint.color = 0xFF05070B.toInt(); canvas.drawCircle(x, cy, thumbR, paint)
            paint.color = tint; canvas.drawCircle(x, cy, thumbR, paint)
            // The smaller dark circle drawn over the tinted one leaves a tinted ring as the thumb.
            paint.color = 0xFF05070B.toInt(); canvas.drawCircle(x, cy, dpf(context, 5.5f), paint)
        }
    }
}
