package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** Plain white, for text and tints on the dark surfaces. */
internal const val WHITE = -1

/** The medium face; read at use, since Fonts.init swaps the faces in. */
internal val MEDIUM: Typeface get() = Fonts.medium

/** Colours of the grouped-list surfaces. */
internal object GL {
    const val CARD = 0xFF0F141F.toInt()
    const val CARD2 = 0xFF1A2130.toInt()
    const val SEP = 0xFF232B3B.toInt()
    const val SLATE = 0xFF64748B.toInt()
    const val LIVE = 0xFFFE5C5D.toInt()
}

/** Takes [v] out of its current parent so it can be added again (rebuilt trees reuse views). */
internal fun <T : View> T.free(): T = free(this)

/** Sets the text only when it differs, so a steady poll does not relayout. */
internal fun TextView.setTextIfChanged(t: CharSequence) { if (text.toString() != t.toString()) text = t }

/** A horizontal row, as [row]. */
internal fun Context.hrow(padPx: Int = 0, gapPx: Int = 0) = row(padPx, gapPx)

/** Keeps a text on one line, shrinking it down to [minSp] before it ellipsizes. */
internal fun TextView.uiFitOneLine(minSp: Float) {
    maxLines = 1
    ellipsize = android.text.TextUtils.TruncateAt.END
    val d = resources.displayMetrics.scaledDensity
    val max = Math.round(textSize)
    val min = Math.round(minSp * d).coerceAtMost(max)
    if (max > min) setAutoSizeTextTypeUniformWithConfiguration(min, max, 1, TypedValue.COMPLEX_UNIT_PX)
}

/** A text size in sp that does not grow past 1.3x with the user's font scale. */
internal fun Context.uiCappedSp(sp: Float): Float {
    val scale = resources.configuration.fontScale
    return if (scale > 1.3f) sp * 1.3f / scale else sp
}

/** A column width in px that grows with the font scale, so numbers fit their column. */
internal fun Context.uiColDp(dpW: Int): Int = dp(dpW * resources.configuration.fontScale.coerceIn(1f, 1.3f))

/** True when the user has a large font scale set. */
internal fun uiBigFont(ctx: Context): Boolean = ctx.resources.configuration.fontScale >= 1.3f

/** Rows of mixed text sizes align at the top rather than at the first baseline. */
internal fun uiRelaxBaselines(v: ViewGroup) {
    if (v is LinearLayout) v.isBaselineAligned = false
    for (i in 0 until v.childCount) (v.getChildAt(i) as? ViewGroup)?.let { uiRelaxBaselines(it) }
}
