/*
 * Draws a live marker: a red bull inside two fixed rings, with a red wave that grows and fades.
 * The animator runs only while the view is attached and sets phase, and onDraw turns phase into
 * the wave's size and alpha. All sizes are in hundredths of the width.
 */
package com.zenvotor.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.DecelerateInterpolator

// Live-Anzeige: Bull mit zwei festen Ringen und einer sich wiederholenden Pulswelle.
internal class LiveBullView(ctx: Context) : View(ctx) {
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = T.alpha(-1, 0.34)
    }
    private val bull = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF87171.toInt() }
    private val wave = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF87171.toInt() }
    private var phase = 1f   // ab 0,75 ist die Welle ausgelaufen
    /**
     * One wave every 1.8 s, repeating until the view is detached.
     */
    private val pulse = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1800; repeatCount = ValueAnimator.INFINITE
        interpolator = DecelerateInterpolator()
        addUpdateListener { phase = it.animatedValue as Float; invalidate() }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); pulse.start() }
    override fun onDetachedFromWindow() { pulse.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        val u = width / 100f; val cx = width / 2f; val cy = height / 2f
        ring.strokeWidth = 3f * u
        canvas.drawCircle(cx, cy, 36f * u, ring)
        canvas.drawCircle(cx, cy, 23f * u, ring)
        // The wave finishes at 75% of the cycle; phase 0.375 gives t = 0.5, alpha 95 and a radius
        // of 1.225 bull radii.
        val t = (phase / 0.75f).coerceAtMost(1f)
        wave.alpha = (191 * (1f - t)).toInt()      // Welle dehnt sich und verblasst
        canvas.drawCircle(cx, cy, 10f * u * (0.55f + 1.35f * t), wave)
        canvas.drawCircle(cx, cy, 10f * u, bull)
    }
}
