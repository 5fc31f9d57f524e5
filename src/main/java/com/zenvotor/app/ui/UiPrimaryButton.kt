package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zenvotor.app.R

/**
 * The primary button: a 52dp pill with a bold 15sp label. [hero] switches it to the gradient
 * style with an arrow. A button that is not ready stays visible but faded.
 *
 * While busy the label hides and a spinner takes its place — the button never changes height.
 */
class UiPrimaryButton(ctx: Context, text: String, private val onTap: () -> Unit) : FrameLayout(ctx) {
    private var ready = true
    private var heroStyle = false
    private var busy = false

    /** What a tap does while the button is not ready. */
    private var onBlockedTap: (() -> Unit)? = null

    private val word = TextView(ctx).apply {
        this.text = text; textSize = 15f; typeface = Fonts.strong; gravity = Gravity.CENTER
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
    }

    private val spin = ProgressBar(ctx).apply {
        isIndeterminate = true
        indeterminateTintList = android.content.res.ColorStateList.valueOf(WHITE)
        visibility = GONE
    }

    /**
     * Repaints only on a real change.
     */
    fun setReady(on: Boolean) { if (ready != on) { ready = on; paint() } }

    /** While busy: no text, no taps, a spinner where the label was. */
    fun setBusy(on: Boolean) { if (busy != on) { busy = on; paint() } }

    fun getOnBlockedTap() = onBlockedTap

    /**
     * Repaints because whether a not-ready button stays enabled depends on this handler.
     */
    fun setOnBlockedTap(v: (() -> Unit)?) { onBlockedTap = v; paint() }

    /**
     * paint also resets contentDescription from the label, so the two stay in step.
     */
    fun setText(t: String) { word.text = t; contentDescription = t }
    fun getReady() = ready
    fun getBusy() = busy

    private fun paint() {
        val pill = dpf(context, 999)
        val surface: Drawable = when {
            // Only a not-ready, idle button gets the flat faded surface. A busy one keeps its
            // normal fill even when not ready.
            !ready && !busy -> rectRipple(
                context, pill, flat(pill, T.alpha(WHITE, 0.08), T.alpha(WHITE, 0.08)))
            heroStyle -> rectRipple(context, pill, GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, HOME_PLAY_GRADIENT).apply {
                cornerRadius = pill
            })
            else -> rectRipple(context, pill, primaryFill(context))
        }
        background = surface
        // Hero icons fade with the label.
        if (heroStyle) word.compoundDrawablesRelative.forEach { it?.setTint(if (ready || busy) WHITE else 0x52FFFFFF) }
        word.setTextColor(
            if (ready || busy) WHITE else 0x52FFFFFF)
        // INVISIBLE, not GONE: the hidden label keeps its space, so the height holds while the
        // spinner shows.
        word.visibility = if (busy) INVISIBLE else VISIBLE
        spin.visibility = if (busy) VISIBLE else GONE
        // Busy freezes the button; a not-ready button stays tappable only with an [onBlockedTap].
        isEnabled = (ready || onBlockedTap != null) && !busy
        // While blanked, the label must still NAME the button to assistive tech.
        contentDescription = word.text
    }

    /** Switches to the gradient style: larger label, optional leading icon and a trailing arrow. */
    fun hero(leadingIcon: Int? = null): UiPrimaryButton {
        heroStyle = true
        val d = resources.displayMetrics.density
        // mutate keeps the tint off other users of the same drawable. Compound drawables need
        // explicit bounds, here 22dp square.
        fun tinted(res: Int) = resources.getDrawable(res, context.theme).mutate().apply {
            setTint(WHITE)
            setBounds(0, 0, Math.round(22 * d), Math.round(22 * d))
        }
        word.setCompoundDrawablesRelative(leadingIcon?.let { tinted(it) }, null, tinted(R.drawable.ic_arrow_right), null)
        word.compoundDrawablePadding = Math.round(14 * d)
        // Wrap-content and centred, so the icon and arrow hug the label instead of sitting at the
        // edges.
        word.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        word.textSize = 19f
        paint()
        return this
    }

    init {
        // Holds the 52dp height whatever the label's size.
        minimumHeight = dp(ctx, 52)
        addView(word, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(spin, LayoutParams(dp(ctx, 20), dp(ctx, 20), Gravity.CENTER))
        setClickable(true)
        // Busy ignores taps. Otherwise a ready button runs onTap, and a not-ready one runs
        // onBlockedTap if it is set.
        setOnClickListener { if (!busy) { if (ready) onTap() else onBlockedTap?.invoke() } }
        paint()
    }
}
