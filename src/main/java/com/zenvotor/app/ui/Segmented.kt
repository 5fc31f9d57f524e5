/*
 * Builds a horizontal row of equal-width text cells, one per option, and tracks a single selected
 * index. The init block creates each cell, wires its click to pick, then calls skin once so the
 * starting selection is painted. pick stores the new index and repaints every cell through skin
 * before calling onPick, so the callback runs after the row already shows the new choice. If the
 * starting index matches no option, no cell looks selected until a tap.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Segmented — equal-flex radio row of options. Selected = gradient cell with a tinted stroke,
 * unselected = glass cell with muted text. Tapping fires [onPick] with the option's index.
 */
class Segmented(
    private val ctx: Context,
    private val options: List<String>,
    private var selected: Int,
    private val onPick: (Int) -> Unit,
) {
    val view: LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
    }
    private val cells = ArrayList<TextView>()

    init {
        options.forEachIndexed { i, opt ->
            val cell = ctx.label(opt, 13.5f, 0x99FFFFFF.toInt(), true).apply {
                gravity = Gravity.CENTER
                minHeight = ctx.dp(42)
                setPadding(ctx.dp(8), 0, ctx.dp(8), 0)
                uiFitOneLine(12f)
                setOnClickListener { pick(i) }
            }
            cells += cell
            // Zero width with weight 1 splits the row evenly among the cells, and every cell after
            // the first gets an 8dp left gap.
            view.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also {
                if (i > 0) it.leftMargin = ctx.dp(8)
            })
        }
        skin()
    }

    private fun pick(i: Int) {
        // Tapping the cell that is already selected does nothing and does not call onPick.
        if (i == selected) return
        selected = i
        skin()
        onPick(i)
    }

    private fun skin() {
        cells.forEachIndexed { i, cell ->
            val on = i == selected
            cell.setTextColor(if (on) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt())
            cell.background = rectRipple(ctx, ctx.dpf(12),
                if (on) GradientDrawable(GradientDrawable.Orientation.TL_BR, DS.PICK).apply {
                    cornerRadius = ctx.dpf(12); setStroke(maxOf(1, ctx.dp(1)), 0xFF8B7BFF.toInt())
                } else
                    LiquidGlass(ctx.dpf(12), maxOf(1f, ctx.dpf(0.75f))))
        }
    }
}
