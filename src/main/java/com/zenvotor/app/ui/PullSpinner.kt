/*
 * Draws a dark round plate with a stroked arc whose look is set by three properties from the
 * owner: progress sizes and turns the arc while not spinning, armed switches the stroke colour,
 * and spinning runs an endless rotation animator that feeds sweepPhase into each redraw. Setters
 * redraw only when something visible changes, and attach and detach stop and resume the animator.
 */
package com.zenvotor.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.animation.LinearInterpolator

// Ring spinner for PullRefresh: a round plate with an arc that grows with the pull, turns green
// when armed and spins while refreshing.
internal class PullSpinner(ctx: Context) : View(ctx) {
    /**
     * Clamped to 0..1; no redraw while spinning, because the spinning draw ignores progress.
     */
    var progress = 0f // 0..1 while pulled
        set(v) { field = v.coerceIn(0f, 1f); if (!spinning) invalidate() }
    var armed = false
        set(v) { if (field != v) { field = v; invalidate() } }
    var spinning = false
        set(v) { if (field == v) return; field = v; if (v) spin.start() else spin.cancel(); invalidate() }

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dpf(ctx, 2); strokeCap = Paint.Cap.ROUND
    }
    private val plate = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(0xFF10151F.toInt()); setStroke(1, 0x1AFFFFFF)
    }
    private var sweepPhase = 0f
    /**
     * One full turn every 900 ms, repeating until cancelled; each frame stores the angle and
     * redraws.
     */
    private val spin = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 900; interpolator = LinearInterpolator(); repeatCount = ValueAnimator.INFINITE
        addUpdateListener { sweepPhase = it.animatedValue as Float; invalidate() }
    }
    private val box = RectF()

    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); spin.cancel() }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (spinning && !spin.isStarted) spin.start() }

    override fun onDraw(canvas: Canvas) {
        val p = dpf(context, 4)
        plate.setBounds(0, 0, width, height)
        plate.draw(canvas)
        box.set(p, p, width - p, height - p)
        ring.color = if (armed) 0xFF22C55E.toInt() else 0x99FFFFFF.toInt()
        if (spinning) {
            canvas.drawArc(box, sweepPhase, 270f, false, ring) // a ~¾ arc chasing around
        } else {
            // grow the arc clockwise from top as it's pulled
            val sweep = maxOf(8f, progress * 330f)
            // Worked: progress 0.5 starts at -45° and sweeps 165°; progress 0 still draws an 8°
            // stub at the top.
            canvas.drawArc(box, -90f + progress * 90f, sweep, false, ring)
        }
    }
}
