/*
 * Draws a faint full-circle track and, over it, a rounded cyan arc from twelve o'clock whose sweep
 * is percent of 360°; setting percent redraws.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

// A thin ring that fills clockwise with percent: a faint full track under a coloured sweep.
class ReadyRing(ctx: Context) : View(ctx) {
    var percent: Int = 0
        set(v) { field = v; invalidate() }
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(ctx, 4).toFloat(); color = T.alpha(-1, 0.08)
    }
    private val sweep = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(ctx, 4).toFloat(); strokeCap = Paint.Cap.ROUND; color = 0xFF22D3EE.toInt()
    }

    override fun onDraw(canvas: Canvas) {
        // Inset by half the stroke plus 1px so the stroke stays inside the view.
        val pad = track.strokeWidth / 2f + 1f
        val rect = RectF(pad, pad, width - pad, height - pad)
        canvas.drawArc(rect, 0f, 360f, false, track)
        // percent is not clamped here; 50 sweeps 180°.
        if (percent > 0) canvas.drawArc(rect, -90f, 360f * percent / 100f, false, sweep)
    }
}
