package com.zenvotor.app.ui

import android.content.Context
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.math.max

/** A LinearLayout for top tab slots that can optionally lay its children out
 *  at their natural widths, sharing any leftover width evenly between them. */
class TopTabsRow(ctx: Context) : LinearLayout(ctx) {
    /** True = each slot keeps its natural measured width, with the leftover
     *  width split evenly across slots (the last slot takes the remainder).
     *  False (default) = plain LinearLayout measuring and layout. */
    var natural: Boolean = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no children, fall back here; this also avoids dividing by zero below.
        if (!natural || childCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // UNSPECIFIED width lets each child report its natural width.
        val childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val heightChildSpec = getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom, ViewGroup.LayoutParams.WRAP_CONTENT)
        var totalChildWidth = 0
        var maxChildHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.measure(childWidthSpec, heightChildSpec)
            totalChildWidth += child.measuredWidth
            maxChildHeight = max(maxChildHeight, child.measuredHeight)
        }
        // An UNSPECIFIED parent width leaves no extra to share.
        val available = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) totalChildWidth
            else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // If the children overflow, the row takes their total width and extra is 0.
        val measuredWidth = max(totalChildWidth, available)
        val extra = measuredWidth - totalChildWidth
        val extraPerChild = extra / childCount
        // For example, extra 10 over 3 slots gives 3 each, and the last slot also gets the
        // remainder of 1.
        val remainder = extra - extraPerChild * childCount
        // The second pass fixes exact widths and gives every slot the tallest child's height.
        val childHeightSpec = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val childWidth = child.measuredWidth + extraPerChild + if (i == childCount - 1) remainder else 0
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), childHeightSpec)
        }
        setMeasuredDimension(measuredWidth + paddingLeft + paddingRight, maxChildHeight + paddingTop + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (!natural) {
            super.onLayout(changed, l, t, r, b)
            return
        }
        var x = paddingLeft
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Slots sit edge to edge, top-aligned at paddingTop. Margins and gravity are not
            // applied.
            child.layout(x, paddingTop, x + child.measuredWidth, paddingTop + child.measuredHeight)
            x += child.measuredWidth
        }
    }
}
