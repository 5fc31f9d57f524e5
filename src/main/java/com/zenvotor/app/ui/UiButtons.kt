package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** The violet-to-blue sweep of the play and hero buttons. */

/** Fill of the primary button: a solid violet pill. */
internal fun primaryFill(ctx: Context): Drawable =
    GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xFF8B5CF6.toInt(), 0xFF7C3AED.toInt()))
        .apply { cornerRadius = ctx.dpf(999) }

/** Fill of a choice pill: violet glass when [selected], a quiet well otherwise. */
internal fun ceChoiceFill(ctx: Context, selected: Boolean, radiusDp: Int): Drawable =
    if (selected) flat(ctx.dpf(radiusDp), T.alpha(DS.VIOLET, 0.18), T.alpha(DS.VIOLET, 0.7), maxOf(1, ctx.dp(1)))
    else flat(ctx.dpf(radiusDp), T.alpha(WHITE, 0.04), T.EDGE, maxOf(1, ctx.dp(1)))

/** A one-line centred button label on a ripple over [fill]. */
private fun Context.button(text: String, color: Int, heightDp: Int, fill: Drawable?, action: () -> Unit): TextView =
    TextView(this).apply {
        this.text = text; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        typeface = Fonts.semibold; gravity = Gravity.CENTER; includeFontPadding = false
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        minHeight = dp(heightDp); setPadding(dp(16), dp(8), dp(16), dp(8))
        background = rectRipple(dpf(999), fill)
        isClickable = true; isFocusable = true
        setOnClickListener { action() }
    }

internal fun Context.uiPrimary(text: String, action: () -> Unit): TextView =
    button(text, WHITE, S.H_PRIMARY, primaryFill(this), action).apply { typeface = Fonts.strong }

internal fun Context.uiSecondary(text: String, action: () -> Unit): TextView =
    button(text, T.TEXT, S.H_SECONDARY, flat(dpf(999), T.alpha(WHITE, 0.06), T.alpha(WHITE, 0.14), maxOf(1, dp(1))), action)

/** A secondary button in the accent tint, for the positive answer beside a plain one. */
internal fun Context.uiAccentSecondary(text: String, action: () -> Unit): TextView =
    button(text, DS.CYAN, S.H_SECONDARY, flat(dpf(999), T.alpha(DS.CYAN, 0.10), T.alpha(DS.CYAN, 0.45), maxOf(1, dp(1))), action)

/** A red-outlined button for an act that cannot be undone. */
internal fun Context.uiDestructive(text: String, action: () -> Unit): TextView =
    button(text, T.RED, S.H_SECONDARY, flat(dpf(999), T.alpha(T.RED, 0.08), T.alpha(T.RED, 0.5), maxOf(1, dp(1))), action)

/** A text-only button in the accent colour. */
internal fun Context.uiTertiary(text: String, action: () -> Unit): TextView =
    button(text, DS.CYAN, 40, null, action).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f); setPadding(dp(12), dp(6), dp(12), dp(6)) }

internal fun Context.uiTertiaryDanger(text: String, action: () -> Unit): TextView =
    uiTertiary(text, action).apply { setTextColor(T.RED) }

/** A secondary button with a leading icon; faded and untappable unless [enabled]. */
internal fun Context.dsSecondaryButton(icon: Int, text: String, enabled: Boolean, action: () -> Unit): LinearLayout =
    row(0, dp(8)).apply {
        gravity = Gravity.CENTER; minimumHeight = dp(S.H_SECONDARY); setPadding(dp(14), 0, dp(14), 0)
        background = rectRipple(dpf(999), flat(dpf(999), T.alpha(WHITE, 0.06), T.alpha(WHITE, 0.14), maxOf(1, dp(1))))
        addView(icon(icon, T.TEXT, 18), LinearLayout.LayoutParams(dp(18), dp(18)))
        addView(label(text, 14f, T.TEXT).apply { typeface = Fonts.semibold; maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        isEnabled = enabled; isClickable = enabled; alpha = if (enabled) 1f else 0.45f
        contentDescription = text
        setOnClickListener { if (enabled) action() }
    }

/** Two buttons side by side at equal width, [topDp] below what is above. */
internal fun Context.uiButtonPair(a: View, b: View, topDp: Int = 0): LinearLayout = row(0, dp(10)).apply {
    setPadding(0, dp(topDp), 0, 0)
    addView(free(a), LinearLayout.LayoutParams(0, -2, 1f))
    addView(free(b), LinearLayout.LayoutParams(0, -2, 1f))
}
