package com.zenvotor.app.ui

import android.content.Context
import android.view.ViewGroup

/**
 * A single-line row: every child after the first keeps its natural width, the first gets the
 * room that is left. Children are centred vertically, [gap] apart.
 */
class UiInlineRow(ctx: Context, private val gap: Int) : ViewGroup(ctx) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val total = MeasureSpec.getSize(widthMeasureSpec)
        var extra = 0; var h = 0
        // Index 0 is skipped; every later child is measured at its natural size first.
        for (i in 1 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            c.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // Each gap counted here separates the first child from the next one, and so on.
            extra += c.measuredWidth + gap; h = maxOf(h, c.measuredHeight)
        }
        // Null when the row is empty; widths and heights then fall back to 0.
        val field = getChildAt(0)
        // Whatever is left after the other children goes to the first. AT_MOST, not EXACTLY:
        // it may stay narrower than that room.
        field?.measure(MeasureSpec.makeMeasureSpec(maxOf(0, total - extra), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        h = maxOf(h, field?.measuredHeight ?: 0)
        // Height is not resolved against the spec; the row is as tall as its tallest child.
        setMeasuredDimension(resolveSize((field?.measuredWidth ?: 0) + extra, widthMeasureSpec), h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            // Each child is centred in the row's laid-out height.
            val top = (b - t - c.measuredHeight) / 2
            c.layout(x, top, x + c.measuredWidth, top + c.measuredHeight)
            x += c.measuredWidth + gap
        }
    }
}
