package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** A row of selectable option chips, at most one chosen at a time (none until a pick when
 * [startEmpty]). [even] (default true) makes the chips share the row width equally; passing
 * false keeps them content-width. Labels are drawn at [sizeSp]. */
class ChipRow(
    ctx: Context,
    private val options: List<Triple<String, String, Int?>>,   // (key, label, icon?)
    initial: String,
    private val even: Boolean = true,
    private val sizeSp: Float = 13.5f,
    startEmpty: Boolean = false,
) : LinearLayout(ctx) {
    private val cells = mutableListOf<LinearLayout>()
    var value = initial
        private set
    var chosen = !startEmpty
        private set
    var onPick: (String) -> Unit = {}

    init {
        orientation = HORIZONTAL
        options.forEachIndexed { i, opt ->
            val cell = LinearLayout(ctx).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER
                minimumHeight = ctx.dp(42)
                setPadding(ctx.dp(if (even) 8 else 12), ctx.dp(8), ctx.dp(if (even) 8 else 12), ctx.dp(8))
                isClickable = true
                setOnClickListener {
                    // Tapping the chip that is already chosen does nothing, so onPick fires only
                    // on a real change. With startEmpty, the first tap on the initial key still
                    // counts as a pick.
                    if (chosen && value == opt.first) return@setOnClickListener
                    value = opt.first; chosen = true; paint(); onPick(opt.first)
                }
            }
            opt.third?.let { iconRes ->
                cell.addView(icon(ctx, iconRes, 0x99FFFFFF.toInt(), 16).apply {
                    layoutParams = LayoutParams(ctx.dp(16), ctx.dp(16))
                })
            }
            val txt = ctx.label(opt.second, sizeSp, 0x99FFFFFF.toInt()).apply {
                maxLines = 1
                if (opt.third != null) setPadding(ctx.dp(8), 0, 0, 0)  // breathing room off an icon
            }
            cell.addView(txt)
            cells.add(cell)
            // Even chips get zero width and weight 1, so they split the row equally whatever their
            // labels measure. Otherwise each chip keeps its content width.
            val lp = LayoutParams(if (even) 0 else ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, if (even) 1f else 0f)
            // The margin goes only on chips after the first, so the spacing falls between chips
            // and never at the row's edges.
            if (i > 0) lp.leftMargin = ctx.dp(8)
            addView(cell, lp)
        }
        paint()
    }

    /** Programmatic selection (no onPick) — a wire key names the chip; unknown keys are ignored. */
    fun set(wire: String?) {
        if (wire == null || options.isEmpty()) return
        // This leaves chosen untouched. On a startEmpty row that nobody has tapped yet, the new
        // value is stored but no chip is highlighted.
        if (options.any { it.first == wire }) { value = wire; paint() }
    }

    /** Paints each cell's rounded background and its direct text/icon children for the
     * selected or unselected state. */
    private fun paint() {
        // Cells were added one per option in the same order, so index i names the same chip in
        // both lists.
        cells.forEachIndexed { i, cell ->
            val sel = chosen && options[i].first == value
            cell.background = rectRipple(
                context, context.dpf(12),
                ceChoiceFill(context, sel, 12),
            )
            for (k in 0 until cell.childCount) {
                when (val v = cell.getChildAt(k)) {
                    is TextView -> {
                        v.setTextColor(if (sel) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt())
                        v.typeface = Fonts.style(sel)
                    }
                    is ImageView -> v.setColorFilter(if (sel) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt())
                }
            }
        }
    }
}
