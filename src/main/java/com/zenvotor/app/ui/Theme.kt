package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Same value as ViewGroup.LayoutParams.MATCH_PARENT, so plain Int params can use it.
 */
internal const val MATCH_PARENT = -1
/**
 * Same value as ViewGroup.LayoutParams.WRAP_CONTENT.
 */
internal const val WRAP_CONTENT = -2

internal fun Context.dp(v: Number) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

internal fun Context.dpf(v: Number) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics)

/**
 * Tablet detection via the SMALLEST dimension so the split layout is stable across
 * rotation (orientation doesn't flip a phone into a tablet, or a tablet into a phone).
 */
internal fun Context.isTablet(): Boolean {
    val dm = resources.displayMetrics
    // Example: 1080x2400 px at density 2.625 gives 411dp as the smaller side, so it is not a
    // tablet.
    val smallestDp = minOf(dm.widthPixels / dm.density, dm.heightPixels / dm.density)
    return smallestDp >= 600f
}

internal fun Context.isLandscape(): Boolean =
    resources.displayMetrics.widthPixels > resources.displayMetrics.heightPixels

/** Content width after the app's left edge-rail panel, in pixels. */
internal fun Context.contentWidthPx(): Int =
    resources.displayMetrics.widthPixels - ContentArea.railPx

/** Content width in dp (minus the edge rail). */
internal fun Context.contentWidthDp(): Int =
    Math.round(contentWidthPx() / resources.displayMetrics.density)

/**
 * Max width for in-sheet text blocks on tablet so they don't stretch edge-to-edge:
 * a readable 640dp measure, capped to the screen width. Phones unlimited (-1).
 */
internal fun Context.sheetWidthPx(): Int =
    if (isTablet()) minOf(dp(640), resources.displayMetrics.widthPixels) else -1

/** Tablet-only convenience: whether to use the side-by-side layout now. */
internal fun Context.tabletSplit(): Boolean = isTablet() && isLandscape()

/**
 * "Extra cols when there's width". When side-by-side applies (tablet landscape), appends a row
 * of two columns to [into]; otherwise both columns are [into] itself. [alsoPortrait]
 * additionally splits on a tablet held portrait.
 *
 * @param rightWeight relative width of the second column (>1 widens it)
 * @param topDp       top margin of the columns row (skip under a section label)
 * @param alsoPortrait split a tablet held portrait, not just landscape (dense lists/forms)
 * @return columns; [TabletCols.split] is true only when the side-by-side row was built.
 */
internal fun Context.tabletCols(
    into: LinearLayout,
    leftWeight: Float = 1f,
    rightWeight: Float = 1f,
    gapDp: Int = 24,
    topDp: Int = 0,
    alsoPortrait: Boolean = false,
): TabletCols {
    // With alsoPortrait, being a tablet is enough to split. Otherwise the device must also be in
    // landscape. Without a split, both columns are the same layout.
    if (if (alsoPortrait) !isTablet() else !tabletSplit()) return TabletCols(into, into, false)
    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP }
    val left = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val right = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // Zero width plus weight splits the row by the weights. Weights 1 and 2 give the right column
    // two thirds of the space left after the gap.
    row.addView(left, LinearLayout.LayoutParams(0, WRAP_CONTENT, leftWeight))
    row.addView(right, LinearLayout.LayoutParams(0, WRAP_CONTENT, rightWeight).apply {
        leftMargin = dp(gapDp)
    })
    into.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(topDp) })
    return TabletCols(left, right, true)
}

/**
 * Rows of [per] equal-weight cells for already-built views (stats/tiles). Weights divide the
 * parent evenly; the final short row is padded with transparent cells so every tile keeps the
 * same width.
 */
internal fun Context.tabletGrid(into: LinearLayout, views: List<View>, per: Int, gapDp: Int = 8, firstTopDp: Int = 0) {
    // Always assigned on the first pass because 0 % per == 0. per must be positive: zero throws on
    // %, even when views is empty.
    lateinit var row: LinearLayout
    views.forEachIndexed { i, v ->
        if (i % per == 0) {
            // Baseline alignment is off so tiles stay top-aligned instead of lining up their first
            // text lines.
            row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; isBaselineAligned = false }
            into.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                // Only the first row uses firstTopDp. Later rows are spaced by gapDp.
                topMargin = if (i == 0) dp(firstTopDp) else dp(gapDp)
            })
        }
        (v.parent as? ViewGroup)?.removeView(v)
        row.addView(v, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
            // The first cell of each row gets no margin, so gaps only fall between cells.
            if (i % per != 0) leftMargin = dp(gapDp)
        })
    }
    // Example: 5 views with per 3 leaves rem 2, so one filler cell keeps the last two tiles at a
    // third of the width each.
    val rem = views.size % per
    if (rem != 0) repeat(per - rem) {
        row.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f).apply { leftMargin = dp(gapDp) })
    }
}

/** Move all children of [from] into [to] (content builders that add to the column they're given). */
internal fun moveChildren(from: LinearLayout, to: LinearLayout) {
    // Always takes index 0 because each removal shifts the rest down. The child must leave from
    // before it can be added to to.
    while (from.childCount > 0) {
        val c = from.getChildAt(0)
        from.removeViewAt(0)
        to.addView(c)
    }
}

/**
 * The measure for chat/room bubbles, adaptive: 78% of the content width (so they track the
 * panel width), capped at a 640dp readable measure on tablets.
 */
internal fun Context.bubbleMaxPx(): Int {
    // Example: 1000px of content width gives a 780px bubble.
    val byPct = (contentWidthPx() * 0.78f).toInt()
    return if (isTablet()) minOf(byPct, dp(640)) else byPct
}

/**
 * 0x52FFFFFF fits in Int. Colours with alpha 0x80 or above are Long literals and need toInt().
 */
internal fun Context.caption(text: String, color: Int = 0x52FFFFFF, sizeSp: Float = 10.5f) = TextView(this).apply {
    this.text = text.uppercase()
    setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    letterSpacing = 0.14f; typeface = Fonts.semibold; includeFontPadding = false
}

internal fun Context.label(text: String, sizeSp: Float = 14f, color: Int = 0xFFF2F5F9.toInt(), bold: Boolean = false) =
    TextView(this).apply {
        this.text = text; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        if (bold) typeface = Fonts.strong
        includeFontPadding = false
    }

/** Tabular-number styling for every numeric readout so columns line up and values don't jitter. */
internal fun Context.number(text: String, sizeSp: Float, color: Int = 0xFFF2F5F9.toInt()) = TextView(this).apply {
    this.text = text; setTextColor(color)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    typeface = Fonts.digits(Typeface.BOLD)
    // display sizes get slightly tighter tracking
    if (sizeSp >= 20f) letterSpacing = -0.045f
    includeFontPadding = false
}

internal fun surface(
    radiusPx: Float,
    top: Int = 0xFF141A28.toInt(),
    bottom: Int = 0xFF0A0E17.toInt(),
    edge: Int = 0x1AFFFFFF,
    edgeWidthPx: Int = 1,
): GradientDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, bottom)).apply {
    cornerRadius = radiusPx
    setStroke(edgeWidthPx, edge)
}

internal fun flat(radiusPx: Float, fill: Int, edge: Int, edgeWidthPx: Int = 1) =
    GradientDrawable().apply {
        cornerRadius = radiusPx
        setColor(fill)
        setStroke(edgeWidthPx, edge)
    }

/** Vertical, optional padding + gap between children via ShowDividers. */
internal fun Context.column(padPx: Int = 0, gapPx: Int = 0) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // Padding is applied only when positive, so 0 leaves the view's own padding.
    if (padPx > 0) setPadding(padPx, padPx, padPx, padPx)
    if (gapPx > 0) {
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        // A transparent drawable with an explicit size spaces the children. SHOW_DIVIDER_MIDDLE
        // adds no space before the first child or after the last.
        dividerDrawable = GradientDrawable().apply { setSize(0, gapPx); setColor(0x00000000) }
    }
}

internal fun Context.row(padPx: Int = 0, gapPx: Int = 0) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    if (padPx > 0) setPadding(padPx, padPx, padPx, padPx)
    if (gapPx > 0) {
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerDrawable = GradientDrawable().apply { setSize(gapPx, 0); setColor(0x00000000) }
    }
}

/** Set LinearLayout params in one call; returns the view itself. */
internal fun <T : View> T.lp(w: Int, h: Int, weight: Float = 0f): T = apply {
    // Replaces any layoutParams already set on the view.
    layoutParams = LinearLayout.LayoutParams(w, h, weight)
}

internal fun paint(color: Int, stroke: Float = 0f) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    // With stroke 0 the paint keeps its default FILL style.
    if (stroke > 0f) {
        style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND
    }
}
