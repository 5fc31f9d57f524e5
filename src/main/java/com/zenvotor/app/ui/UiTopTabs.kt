/*
 * Builds a tab strip from (key, label) pairs. Each tab is a clickable column holding a label and a
 * 2dp bar, placed in a TopTabsRow with a thin rule below. cells and bars share the index of
 * options, so paint() finds each key and label by position. Clicking an unselected tab repaints
 * and then calls onPick; select() from code only repaints. Every change to the selection or to the
 * dots goes through paint(), which resets each tab's text, colour, weight, bar and selected state.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Top tab strip: gradient underline on the active tab, optional dot markers. */
class UiTopTabs(
    ctx: Context,
    private val options: List<Pair<String, String>>,
    selected: String,
    /** Shorter cells (40dp instead of 44dp). */
    private val second: Boolean = false,
    /** Fit each label on one line; tabs share the width equally. */
    private val fitOneLine: Boolean = false,
    /** Page-level tabs: labels a size up. */
    top: Boolean = false,
    /** The active label in the accent colour. */
    private val accent: Boolean = false,
    /** The gradient underline on the active tab. */
    private val underline: Boolean = true,
    private val onPick: (String) -> Unit,
) : LinearLayout(ctx) {
    /**
     * Not checked against options; an unknown key leaves no tab active.
     */
    private var selected = selected
    /**
     * Index i matches options[i], as does bars.
     */
    private val cells = ArrayList<TextView>()
    private val bars = ArrayList<View>()
    private var dots: Set<String> = emptySet()
    private val strip = TopTabsRow(ctx)

    init {
        orientation = VERTICAL
        strip.orientation = HORIZONTAL
        options.forEach { (key, label) ->
            val cell = TextView(ctx).apply {
                text = label
                textSize = if (top) 15f else 14f
                typeface = MEDIUM
                gravity = Gravity.CENTER
                maxLines = 2
                // Minus 2dp for the bar below, so a column totals 40 or 44dp.
                minHeight = dp(ctx, (if (second) 40 else 44) - 2)
                setPadding(dp(ctx, 6), dp(ctx, 10), dp(ctx, 6), dp(ctx, 10))
                if (fitOneLine) uiFitOneLine(this, 10f)
            }
            val bar = View(ctx)
            val col = LinearLayout(ctx).apply {
                orientation = VERTICAL
                addView(cell, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, dp(ctx, 2)))
                background = rectRipple(ctx, 0f, null)
                isClickable = true
                contentDescription = label
                setOnClickListener {
                    // Tapping the active tab does nothing and does not call onPick.
                    if (key == this@UiTopTabs.selected) return@setOnClickListener
                    // Repaint first, so onPick runs with the new tab already shown as active.
                    select(key)
                    onPick(key)
                }
            }
            cells.add(cell)
            bars.add(bar)
            // With fitOneLine, width 0 and weight 1 give equal shares; otherwise tabs keep their
            // natural width and share the leftover space.
            strip.addView(col, LayoutParams(if (fitOneLine) 0 else LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f))
        }
        // The divider added next is at least 1px high, even if dp(ctx, 0.5) yields 0.
        addView(strip, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // strip bottom line
        addView(View(ctx).apply { setBackgroundColor(0x1AFFFFFF) },
            LayoutParams(LayoutParams.MATCH_PARENT, maxOf(1, dp(ctx, 0.5))))
        paint()
    }

    fun select(key: String) {
        selected = key
        paint()
    }

    /** Single-line labels at their natural width. */
    fun oneLineScroll() {
        // Labels drop to one line, and requestLayout makes the strip remeasure with natural set.
        cells.forEach { it.maxLines = 1 }
        strip.natural = true
        strip.requestLayout()
    }

    /** Keys whose tabs carry a dot marker. */
    fun setDots(keys: Set<String>) {
        // Replaces the whole set; setOf("b") marks only tab "b", and emptySet() clears all dots.
        dots = keys
        paint()
    }

    private fun paint() {
        cells.forEachIndexed { i, cell ->
            val key = options[i].first
            val label = options[i].second
            val active = key == selected
            val shown = if (key in dots) {
                // Prefixes the dot and a space, and colours only the first character, the dot.
                SpannableString("\u25cf $label").apply {
                    setSpan(ForegroundColorSpan(0xFFFE5C5D.toInt()), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } else {
                label
            }
            cell.text = shown
            // Active tab: accent colour or the plain text colour; inactive tabs are dimmed.
            cell.setTextColor(if (active) (if (accent) 0xFF22D3EE.toInt() else 0xFFF2F5F9.toInt()) else 0x99FFFFFF.toInt())
            cell.typeface = if (active) Fonts.semibold else MEDIUM
            val bar = bars[i]
            // The bar keeps its 2dp even when it has no background, so tab heights do not change
            // with the selection. The column's isSelected is also set to match.
            bar.background = if (active && underline) {
                GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(0xFFA855F7.toInt(), 0xFF22D3EE.toInt()),
                ).apply { cornerRadius = dpf(context, 2) }
            } else {
                null
            }
            (cell.parent as? View)?.isSelected = active
        }
    }
}
