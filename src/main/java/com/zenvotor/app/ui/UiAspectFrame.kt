package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * Takes the full given width at a ratioW:ratioH aspect and caps its height at a fraction
 * of the screen height. When capped, the child is letterboxed at the same aspect with
 * equal padding on the left and right.
 */
class UiAspectFrame(
    ctx: Context,
    private val ratioW: Int,
    private val ratioH: Int,
    /** Max height as a fraction of the screen height. */
    private val maxHeightOfScreen: Float = 1f,
) : FrameLayout(ctx) {
    /**
     * The incoming height spec is ignored. Both dimensions are always measured EXACTLY.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val natural = w * ratioH / ratioW
        // Example: 16:9 at w = 1080 gives 607. With a 2400 px screen and 0.2, the cap is 480,
        // shown is 853, and padding is 113 on each side.
        val maxH = (resources.displayMetrics.heightPixels * maxHeightOfScreen).toInt()
        val h = if (natural > maxH) {
            val shown = maxH * ratioW / ratioH
            setPadding((w - shown) / 2, 0, (w - shown) / 2, 0)
            maxH
        } else {
            // Padding is reset because measure can run again after a capped pass.
            setPadding(0, 0, 0, 0)
            natural
        }
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
        )
    }
}
