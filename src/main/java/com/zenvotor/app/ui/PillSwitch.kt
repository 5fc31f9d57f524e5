/*
 * Draws a two-state rounded switch that flips on each click, asks for a redraw and then passes the
 * new state to onChange.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.LinearLayout

/** A two-state pill toggle. */
class PillSwitch(ctx: Context, private var on: Boolean, private val onChange: (Boolean) -> Unit) :
  View(ctx) {

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  init {
    layoutParams = LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 26))
    setOnClickListener { toggle() }
  }

  fun toggle() {
    on = !on
    invalidate()
    onChange(on)
  }

  override fun onDraw(canvas: Canvas) {
    val w = width.toFloat()
    val h = height.toFloat()
    // With r at half the height, the track ends are full semicircles. The knob's centre sits r
    // from the right edge when on and r from the left when off, and it is drawn 3dp smaller than
    // the track.
    val r = h / 2f
    paint.color = if (on) 0xFF22D3EE.toInt() else T.alpha(-1, 0.14)
    canvas.drawRoundRect(RectF(0f, 0f, w, h), r, r, paint)
    paint.color = if (on) -1 else T.alpha(-1, 0.55)
    val knobX = if (on) w - r else r
    canvas.drawCircle(knobX, r, r - dpf(context, 3), paint)
  }
}
