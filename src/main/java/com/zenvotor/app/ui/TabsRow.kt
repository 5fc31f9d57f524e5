package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/** Horizontally scrollable tab row. With [underline] the active tab is marked by
 *  a 2dp bar under its label; otherwise the tabs sit in a well and the active
 *  one gets a filled accent background. [leading] puts an optional view before
 *  the label of a given key. */
class TabsRow(
    ctx: Context,
    private val options: List<Pair<String, String>>,
    private var selected: String,
    private val underline: Boolean = false,
    private val leading: Map<String, View> = emptyMap(),
) : HorizontalScrollView(ctx) {

    @set:JvmName("assignOnPick") var onPick: (String) -> Unit = {}
    fun setOnPick(f: (String) -> Unit) { onPick = f }
    private val strip = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    private val cells = mutableListOf<TextView>()
    private val holders = mutableListOf<LinearLayout>()
    private val bars = mutableListOf<View>()

    init {
        // Stretches the strip to at least the viewport width so the weight-1 holders share it; a
        // wider strip scrolls.
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        isHorizontalFadingEdgeEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        setPadding(0, dp(ctx, 4), 0, dp(ctx, 10))

        options.forEach { (key, title) ->
            val cell = label(ctx, title, TY.BODY_S, T.alpha(Color.WHITE, 0.55)).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10))
                // Clicking the active tab does nothing and does not fire onPick.
                setOnClickListener { if (key != selected) { select(key); onPick(key) } }
            }
            cells += cell
            // Label row plus 2dp underline bar in one holder; weight 1 spreads the holders.
            // A leading view sits before the label, centred together with it.
            val labelRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
            // A View can have only one parent, so each leading view serves one key; keys not in
            // options are ignored.
            leading[key]?.let { labelRow.addView(it) }
            labelRow.addView(cell)
            val bar = View(ctx)
            holders += LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; isClickable = true
                addView(labelRow, LinearLayout.LayoutParams(-2, -2))
                addView(bar, LinearLayout.LayoutParams(-1, dp(ctx, 2)))
                // The cell consumes taps on its label, so the holder catches taps on the rest of
                // the tab, including the bar.
                setOnClickListener { if (key != selected) { select(key); onPick(key) } }
            }
            bars += bar
            strip.addView(holders.last(), LinearLayout.LayoutParams(-2, -2, 1f))
        }
        if (underline) {
            // Flat underline row: no outer padding, no well.
            strip.setPadding(0, 0, 0, 0)
        } else {
            // Segment row: the tabs sit in a padded well.
            strip.setPadding(dp(ctx, 4), dp(ctx, 4), dp(ctx, 4), dp(ctx, 4))
            strip.background = homeWell(ctx, 14)
        }
        addView(strip, FrameLayout.LayoutParams(-2, -2))
        paint()
    }

    /**
     * Does not call onPick, so selection set from code is not reported back.
     */
    fun select(key: String) { selected = key; paint() }

    private fun paint() {
        cells.forEachIndexed { i, cell ->
            val active = options[i].first == selected
            cell.setTextColor(if (active) T.ACCENT else T.alpha(Color.WHITE, 0.55))
            cell.typeface = Fonts.style(active)
            cell.background = if (active && !underline) flat(dpf(context, 11), T.alpha(T.ACCENT, 0.10), T.alpha(T.ACCENT, 0.6)) else null
            // The bar stays in both modes but is transparent when inactive or in well mode, so tab
            // height never changes.
            bars[i].setBackgroundColor(if (active && underline) T.ACCENT else 0)
        }
    }
}
