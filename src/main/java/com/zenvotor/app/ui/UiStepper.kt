/*
 * Provides a row for choosing an integer between min and max with minus and plus buttons. step()
 * moves by one, clamps, ignores no-ops and the locked state, plays a haptic, repaints, then calls
 * onChange. set() changes the value silently, with no haptic and no callback. paint() is the one
 * place that syncs the number text and dims controls, so each state change ends with it.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Stepper row: title with an optional `sub` line, minus/plus 36×36
 * buttons around the glNum value. Steps are clamped to [min, max] and
 * play a SELECT haptic.
 */
internal class UiStepper(
    ctx: Context,
    title: String,
    value: Int,
    max: Int,
    min: Int = 0,
    sub: String? = null,
    private val onChange: (Int) -> Unit,
) : LinearLayout(ctx) {

    /**
     * The constructor value is shown as passed; only set() and step() clamp.
     */
    private var value = value
    private val max = max
    private val min = min
    private val num = glNum(ctx, value.toString(), 17f, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.CENTER }
    private val subView = glT(ctx, sub ?: "", 12.5f, 0x52FFFFFF).apply {
        maxLines = 2
        setPadding(0, dp(ctx, 2), 0, 0)
        visibility = if (sub.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Locking blocks step() only; set() still changes the value.
     */
    var locked = false
        set(v) {
            field = v
            paint()
        }

    private val minus = stepButton(ctx, "−") { step(-1) }
    private val plus = stepButton(ctx, "+") { step(1) }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(ctx, 50)
        setPadding(dp(ctx, 14), dp(ctx, 7), dp(ctx, 10), dp(ctx, 7))
        val labels = LinearLayout(ctx).apply {
            orientation = VERTICAL
            addView(glT(ctx, title, 16f, 0xFFF2F5F9.toInt()).apply {
                typeface = Fonts.medium
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            })
            addView(subView)
        }
        addView(labels, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(minus, LayoutParams(dp(ctx, 36), dp(ctx, 36)))
        addView(num, LayoutParams(dp(ctx, 44), LayoutParams.WRAP_CONTENT))
        addView(plus, LayoutParams(dp(ctx, 36), dp(ctx, 36)))
        paint()
    }

    fun set(v: Int) {
        // coerceIn throws when min > max. With min 0 and max 5, set(9) shows 5 and does not call
        // onChange.
        value = v.coerceIn(min, max)
        paint()
    }

    fun sub(s: String?) {
        subView.text = s ?: ""
        subView.visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private fun step(d: Int) {
        if (locked) return
        val n = (value + d).coerceIn(min, max)
        // At a bound, for example value 5 with max 5, plus gives n = 5 and stops here: no haptic,
        // no callback.
        if (n == value) return
        value = n
        uiHaptic(this, Haptic.SELECT)
        paint()
        onChange(n)
    }

    private fun paint() {
        num.text = value.toString()
        num.alpha = if (locked) 0.4f else 1f
        // The minus button dims at min and the plus button dims at max, so both dim when min ==
        // max.
        minus.alpha = if (locked || value <= min) 0.4f else 1f
        plus.alpha = if (locked || value >= max) 0.4f else 1f
    }
}
