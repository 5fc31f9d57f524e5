/*
 * Runs after a carousel touch ends. It waits for the pager to stop, snaps to the nearest slide,
 * and saves that page on the row. It also updates the counter and dot, and loads that slide and
 * the next.
 */
package com.zenvotor.app.ui

import android.widget.ImageView

class SnapWhenStillRunnable(
    private val holder: FeedScreen.Holder,
    private val width: Int,
    private val screen: FeedScreen,
) : Runnable {
    private var last = -1
    override fun run() {
        val x = holder.pager.scrollX
        // last starts at -1, so the runnable always checks again at least once before snapping.
        if (x != last) { last = x; holder.pager.postDelayed(this, 60); return }
        val media = holder.media
        if (media.isEmpty() || width <= 0) return
        // Snap to the nearest slide once scrolling has stopped.
        val target = ((x + width / 2) / width).coerceIn(0, media.size - 1)
        holder.page = target
        holder.rowData?.put("_page", target)
        holder.pager.smoothScrollTo(target * width, 0)
        screen.setText(holder.counter, "${target + 1}/${media.size}")
        screen.markDot(holder, target)
        for (i in intArrayOf(target + 1, target)) { // the slide + its neighbour
            if (i in 0 until holder.media.size) {
                val iv = holder.strip.getChildAt(i) as ImageView
                screen.loadSlide(iv, holder.media[i], width)
            }
        }
    }
}
