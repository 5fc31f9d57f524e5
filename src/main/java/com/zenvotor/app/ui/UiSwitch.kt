/*
 * Draws a two-state toggle on a canvas. A click flips `on`, redraws and calls onChange unless
 * locked. set() changes the state without a callback. onMeasure fixes the size, and onDraw centres
 * the track and puts the thumb at the end matching the state.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * A 52×48 tap target wrapping a 44×26 track and a 20dp thumb. Locked
 * paints alpha .45 and is not clickable.
 */
class UiSwitch(ctx: Context, on: Boolean, private val onChange: (Boolean) -> Unit) : View(ctx) {

    /**
     * Changed only by a click or by set().
     */
    var on = on
        private set

    var locked = false
        set(v) {
            field = v
            alpha = if (v) 0.45f else 1f
            // Disabling clicks and the listener's own locked check both stop toggling.
            isClickable = !v
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        minimumWidth = dp(ctx, 48)
        minimumHeight = dp(ctx, 48)
        isClickable = true
        contentDescription = "Switch"
        setOnClickListener {
            if (!locked) {
                this.on = !this.on
                invalidate()
                onChange(this.on)
            }
        }
    }

    fun set(v: Boolean) {
        on = v
        invalidate()
    }

    override fun onMeasure(w: Int, h: Int) {
        // Ignores the parent's measure specs; the size is always 52×48dp.
        setMeasuredDimension(dp(context, 52), dp(context, 48))
    }

    override fun onDraw(canvas: Canvas) {
        val tw = dpf(context, 44)
        val th = dpf(context, 26)
        val tx = (width - tw) / 2f
        val ty = (height - th) / 2f
        val r = th / 2f
        paint.color = if (on) 0xFF22D3EE.toInt() else T.alpha(WHITE, 0.14)
        canvas.drawRoundRect(RectF(tx, ty, tx + tw, ty + th), r, r, paint)
        paint.color = if (on) WHITE else T.alpha(WHITE, 0.55)
        // Track 44dp in a 52dp width gives tx = 4dp and r = 13dp, so when on, cx = 4 + 44 − 13 =
        // 35dp; the thumb radius is 13 − 3 = 10dp.
        val cx = if (on) tx + tw - r else tx + r
        canvas.drawCircle(cx, ty + r, r - dpf(context, 3), paint)
    }
}
