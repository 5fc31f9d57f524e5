/*
 * Scrolls a horizontal chip strip once, just before it draws, so that the chip at idx starts 16dp
 * in from the left edge, with the scroll clamped at 0. The listener removes itself while the
 * observer is alive, a missing chip leaves the strip where it is, and drawing always goes ahead.
 */
package com.zenvotor.app.ui

import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

class ChipScrollListener(
    private val strip: HorizontalScrollView,
    private val chips: LinearLayout,
    private val idx: Int,
    private val screen: WdMatchScreen,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (strip.viewTreeObserver.isAlive) strip.viewTreeObserver.removeOnPreDrawListener(this)
        val target = chips.getChildAt(idx) ?: return true
        strip.scrollTo(maxOf(0, target.left - screen.ctx.dp(16)), 0)
        return true
    }

}
