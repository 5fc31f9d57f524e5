package com.zenvotor.app.ui

import android.content.Context
import android.view.ViewGroup

/**
 * A row that wraps its children onto new lines, [hGap] apart within a line and [vGap]
 * between lines.
 */
class UiFlowRow(ctx: Context, private val hGap: Int, private val vGap: Int) : ViewGroup(ctx) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width available for children, inside the padding.
        val max = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var usedW = 0; var usedH = 0; var lineH = 0; var w = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // A child may be as wide as the row but no wider; height is unconstrained.
            child.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // Wrap only when the line already holds something. A child wider than the row then
            // sits alone on its line instead of leaving an empty line above. With max 100, hGap 8
            // and widths 40, 40, 40: w goes 48, then 96, and the third wraps because 96 + 40 >
            // 100.
            if (w > 0 && w + child.measuredWidth > max) {
                usedH += lineH + vGap; w = 0; lineH = 0
            }
            w += child.measuredWidth + hGap
            // w carries a trailing gap, so the gap is taken off for the width actually used.
            usedW = maxOf(usedW, w - hGap)
            lineH = maxOf(lineH, child.measuredHeight)
        }
        // usedH covers the finished lines only; the last line's height is added here.
        setMeasuredDimension(
            resolveSize(usedW + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(usedH + lineH + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val max = r - l - paddingLeft - paddingRight
        var x = 0; var y = 0; var lineH = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // Same wrap rule as onMeasure, so layout matches the measured size.
            if (x > 0 && x + child.measuredWidth > max) { x = 0; y += lineH + vGap; lineH = 0 }
            lineH = maxOf(lineH, child.measuredHeight)
            // Each child centres vertically on the tallest item of its line.
            val top = paddingTop + y + (lineHeightAt(i, x, max) - child.measuredHeight) / 2
            child.layout(paddingLeft + x, top, paddingLeft + x + child.measuredWidth, top + child.measuredHeight)
            x += child.measuredWidth + hGap
        }
    }

    /** Tallest item on line [from]'s stretch,
     *  so centring works on the line each child actually lands on. */
    private fun lineHeightAt(from: Int, xAtFrom: Int, maxW: Int): Int {
        // Forward scan from this child until the next wrap point.
        var lineH = 0; var x = xAtFrom
        var i = from
        while (i < childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) { i++; continue }
            if (i > from && x + c.measuredWidth > maxW) break
            lineH = maxOf(lineH, c.measuredHeight); x += c.measuredWidth + hGap; i++
        }
        // Walk back to this line's start for the same reason.
        i = from - 1; x = xAtFrom
        // Backward scan: x > 0 means earlier children share this line.
        while (i >= 0 && x > 0) {
            val c = getChildAt(i)
            if (c.visibility == GONE) { i--; continue }
            x -= c.measuredWidth + hGap
            if (x < 0) break
            lineH = maxOf(lineH, c.measuredHeight); i--
        }
        return lineH
    }
}
