/*
 * Lays out rows full-width from the top and collapses any row that would run past the available
 * height. onMeasure sets each child's height and sums them. onLayout then walks the rows in the
 * same order until the first one that does not fit.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup

/** Stacks children at full width, each at its own height, from the top.
 *  Rows that would overflow the available height are hidden (the first row
 *  is always laid out). */
internal class BullFitRows(ctx: Context) : ViewGroup(ctx) {

    /**
     * Every child is measured at exactly the parent's width. A positive layout-param height is
     * forced exactly; anything else, or no params, lets the child choose its own height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val childWidth = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
        var natural = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams
            val childHeight = if (lp != null && lp.height > 0) {
                MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
            } else {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            }
            child.measure(childWidth, childHeight)
            natural += child.measuredHeight
        }
        // With rows of 40, 60 and 50 (natural 150), AT_MOST 120 measures 120, EXACTLY 120 measures
        // 120, and an unspecified height measures 150.
        val h = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            MeasureSpec.AT_MOST -> minOf(natural, MeasureSpec.getSize(heightMeasureSpec))
            else -> natural
        }
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val height = b - t
        var y = 0
        var fitting = true
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val childHeight = child.measuredHeight
            // With heights 40, 60 and 50 in 120 px, the rows land at 0 and 40, and the third would
            // end at 150, so it is hidden. Once fitting turns false, every later row collapses to
            // an empty rect even if it is short. Row 0 is placed even when it alone overflows.
            if (fitting && (y + childHeight <= height || i == 0)) {
                child.layout(0, y, r - l, y + childHeight)
                y += childHeight
            } else {
                fitting = false
                child.layout(0, 0, 0, 0)
            }
        }
    }
}
