/*
 * Shows a pill-shaped status badge, a coloured dot beside a word, for LIVE, NEXT, OPEN or SOON.
 * set() picks one colour per kind, and paint() derives the text, the dot and the translucent
 * background from that colour. Any other kind only hides the chip, leaving the last text and
 * colours in place.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

class StatusChip(ctx: Context) : LinearLayout(ctx) {
    private val dot = View(ctx)
    private val text = label(ctx, "", TY.CHIP, 0xFFFE5C5D.toInt(), true).apply {
        letterSpacing = 0.08f
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, 9), dp(ctx, 4), dp(ctx, 10), dp(ctx, 4))
        addView(dot, LayoutParams(dp(ctx, 7), dp(ctx, 7)))
        addView(text.free(), LayoutParams(-2, -2).apply { leftMargin = dp(ctx, 6) })
        // INVISIBLE, not GONE, so the unset chip still reserves its space in the layout.
        visibility = View.INVISIBLE
    }

    /** Shows the chip for LIVE, NEXT, OPEN or SOON; hides it for anything else, null included. */
    fun set(kind: String?) {
        visibility = when (kind) {
            "LIVE" -> { paint(kind, 0xFFFE5C5D.toInt()); View.VISIBLE }
            "NEXT" -> { paint(kind, 0xFF67E8F9.toInt()); View.VISIBLE }
            "OPEN" -> { paint(kind, 0xFFC084FC.toInt()); View.VISIBLE }
            "SOON" -> { paint(kind, 0xFFA5B4CF.toInt()); View.VISIBLE }
            else -> View.INVISIBLE
        }
    }

    private fun paint(kind: String?, color: Int) {
        text.text = kind
        text.setTextColor(color)
        dot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
        background = GradientDrawable().apply {
            cornerRadius = dpf(context, 999)
            // The alpha becomes 40 of 255, since 255 × 0.16 = 40.8 and toInt() truncates it.
            setColor(T.alpha(color, 0.16))
        }
    }
}
