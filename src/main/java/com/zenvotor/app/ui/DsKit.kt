package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone

/**
 * The card surface: a dark gradient of [top] to [bottom] with corners of [radius] dp and a rim
 * that runs from [edgeTop] to [edgeBottom] (0 leaves the rim out).
 */
internal fun Context.dsGlass(
    radius: Int, edgeTop: Int = T.alpha(WHITE, 0.12), edgeBottom: Int = T.alpha(WHITE, 0.05),
    top: Int = T.SURFACE_TOP, bottom: Int = T.SURFACE_BOTTOM,
): Drawable {
    val body = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, bottom)).apply { cornerRadius = dpf(radius) }
    if (edgeTop == 0 && edgeBottom == 0) return body
    val w = maxOf(1, dp(1))
    // The rim is a slightly larger rounded rect under the body, showing as a gradient stroke.
    val rim = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(edgeTop, edgeBottom)).apply { cornerRadius = dpf(radius) }
    return android.graphics.drawable.LayerDrawable(arrayOf(rim, body)).apply { setLayerInset(1, w, w, w, w) }
}

/** An icon of [icon] dp on a tinted rounded square of [box] dp. */
internal fun Context.dsIconTile(res: Int, tint: Int, box: Int, icon: Int): FrameLayout = FrameLayout(this).apply {
    background = flat(dpf(box * 0.3f), T.alpha(tint, 0.14), T.alpha(tint, 0.3), maxOf(1, dp(1)))
    layoutParams = LinearLayout.LayoutParams(dp(box), dp(box))
    minimumWidth = dp(box); minimumHeight = dp(box)
    addView(icon(res, tint, icon), FrameLayout.LayoutParams(dp(icon), dp(icon), Gravity.CENTER))
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
}

/** A section head with an optional action on the right ([action] then runs [onAction]). */
internal fun Context.uiSectionHead(text: String, action: String? = null, onAction: (() -> Unit)? = null): View {
    val head = label(text, TY.SECTION, T.TEXT, true)
    if (action == null || onAction == null) return head.apply { setPadding(dp(2), dp(S.SECTION), dp(2), dp(S.AFTER_HEAD)) }
    return row(0, dp(8)).apply {
        setPadding(dp(2), dp(S.SECTION - 8), 0, dp(S.AFTER_HEAD - 6))
        addView(head, LinearLayout.LayoutParams(0, -2, 1f))
        addView(uiTertiary(action, onAction))
    }
}

/** A list head with the number of items beside it (none when [count] is null), [topDp] above it. */
internal fun Context.dsCountHead(title: String, count: Int?, topDp: Int = S.SECTION): LinearLayout = row(0, dp(8)).apply {
    setPadding(dp(2), dp(topDp), dp(2), dp(S.AFTER_HEAD))
    addView(label(title, TY.SECTION, T.TEXT, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
    if (count != null) addView(number(count.toString(), TY.SECTION, T.TEXT3))
}

/** The big title of a page with a line under it; [onBack] adds a back arrow before it. */
internal fun Context.dsPageTitle(title: String, sub: String? = null, onBack: (() -> Unit)? = null): View {
    val texts = column(0, dp(4)).apply {
        addView(label(title, 26f, T.TEXT, true).apply { letterSpacing = -0.02f })
        if (!sub.isNullOrEmpty()) addView(label(sub, TY.BODY, T.TEXT2))
    }
    val head = if (onBack == null) texts else row(0, dp(4)).apply {
        addView(iconTap(R.drawable.ic_arrow_back, T.TEXT, 40, 22) { onBack() }.also { it.contentDescription = "Back" })
        addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
    }
    return head.apply { setPadding(dp(2), dp(8), dp(2), dp(16)) }
}

/** A page title with [trailing] at its right end. */
internal fun Context.dsPageTitleWith(title: String, sub: String?, trailing: View?): View {
    if (trailing == null) return dsPageTitle(title, sub)
    return row(0, dp(8)).apply {
        gravity = Gravity.TOP
        addView(dsPageTitle(title, sub), LinearLayout.LayoutParams(0, -2, 1f))
        addView(free(trailing), LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(10) })
    }
}

/** Rows in one card, split by hairlines. */
internal fun Context.uiSettingCard(rows: List<View>): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = dsGlass(S.R_CARD)
    rows.forEachIndexed { i, r ->
        if (i > 0) addView(View(context).apply { setBackgroundColor(T.EDGE_SOFT) }, LinearLayout.LayoutParams(-1, maxOf(1, dp(1))).apply {
            leftMargin = dp(14); rightMargin = dp(14)
        })
        addView(free(r), LinearLayout.LayoutParams(-1, -2))
    }
}

/**
 * A settings row: optional icon tile, [title] (in [tone] when not 0) over [sub], a [value] and a
 * [trailing] view at the end, and a chevron when tappable. [last] drops the bottom padding.
 */
internal fun Context.uiSettingRow(
    icon: Int?, title: String, sub: String? = null, value: String? = null, trailing: View? = null,
    chevron: Boolean = true, tone: Int = 0, onClick: (() -> Unit)? = null,
): LinearLayout = uiSettingRow(icon, title, sub, value, trailing, chevron, tone, false, onClick)

/** The same row, told whether it is the [last] of its card. */
internal fun Context.uiSettingRow(
    icon: Int?, title: String, sub: String? = null, value: String? = null, trailing: View? = null,
    chevron: Boolean = true, tone: Int = 0, last: Boolean, onClick: (() -> Unit)? = null,
): LinearLayout = row(0, dp(12)).apply {
    minimumHeight = dp(S.MENU_ROW)
    setPadding(dp(14), dp(10), dp(14), dp(if (last) 6 else 10))
    if (icon != null) addView(dsIconTile(icon, if (tone != 0) tone else DS.VIOLET, 36, 20))
    val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    texts.addView(label(title, TY.BODY_L, if (tone != 0) tone else T.TEXT))
    if (!sub.isNullOrEmpty()) texts.addView(label(sub, TY.META, T.TEXT2).apply { setPadding(0, dp(3), 0, 0) })
    addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
    if (value != null) addView(label(value, TY.BODY, T.TEXT2).apply { maxLines = 2; gravity = Gravity.END },
        LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) })
    if (trailing != null) addView(free(trailing))
    if (onClick != null) {
        if (chevron && trailing == null) addView(icon(R.drawable.ic_chevron_right, T.TEXT3, 16), LinearLayout.LayoutParams(dp(16), dp(16)))
        background = rectRipple(dpf(S.R_CARD), null)
        isClickable = true
        setOnClickListener { onClick() }
    }
    contentDescription = listOfNotNull(title, sub, value).joinToString(", ")
}

/** A padded card in one of the three tones. */
internal fun Context.uiToneCard(tone: UiCardTone): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(S.CARD), dp(S.CARD), dp(S.CARD), dp(S.CARD))
    background = when (tone) {
        UiCardTone.PLAIN -> dsGlass(S.R_CARD)
        UiCardTone.ACCENT -> dsGlass(S.R_CARD, T.alpha(DS.CYAN, 0.55), T.alpha(DS.CYAN, 0.2))
        UiCardTone.WAITING -> dsGlass(S.R_CARD, T.alpha(T.AMBER, 0.55), T.alpha(T.AMBER, 0.2))
    }
}

/** A field caption; [required] adds a star, [top] the space above. */
internal fun Context.uiCaption(text: String, required: Boolean = false, top: Int = 0): TextView =
    caption(if (required) "$text *" else text, T.TEXT2).apply { setPadding(dp(2), dp(top), dp(2), dp(S.TIGHT)) }

/** The bar pinned under a form that holds its main button. */
internal fun Context.uiPinnedBar(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(S.GUTTER), dp(10), dp(S.GUTTER), dp(12))
    setBackgroundColor(T.BG)
    elevation = dpf(4)
}

/** The colour of a chip tone. */
internal fun chipColor(tone: ChipTone): Int = when (tone) {
    ChipTone.GREEN -> T.GREEN
    ChipTone.AMBER -> T.AMBER
    ChipTone.ACCENT -> DS.CYAN
    ChipTone.TEXT2 -> T.TEXT2
    ChipTone.TEXT3 -> T.TEXT3
}

/** A small uppercase status chip. */
internal fun Context.uiStatusChip(text: String, tone: ChipTone): TextView = chipColor(tone).let { c ->
    caption(text, c, TY.CHIP).apply {
        maxLines = 1
        background = flat(dpf(10), T.alpha(c, 0.1), T.alpha(c, 0.35), maxOf(1, dp(1)))
        setPadding(dp(8), dp(4), dp(8), dp(4))
    }
}

/** The well behind an input, rimmed in [border]. */
internal fun Context.fieldGlass(border: Int): Drawable = flat(dpf(S.R_CONTROL), T.WELL, border, maxOf(1, dp(1)))

/** A compact outlined button in [color]. */
internal fun Context.dsOutlinePill(text: String, color: Int, action: () -> Unit): TextView = label(text, TY.META, color, true).apply {
    gravity = Gravity.CENTER; maxLines = 1; minHeight = dp(32)
    setPadding(dp(12), dp(6), dp(12), dp(6))
    background = rectRipple(dpf(999), flat(dpf(999), 0, T.alpha(color, 0.55), maxOf(1, dp(1))))
    isClickable = true; setOnClickListener { action() }
}
