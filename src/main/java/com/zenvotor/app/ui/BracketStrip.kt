package com.zenvotor.app.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.HorizontalScrollView

import com.zenvotor.app.core.bracketSnapStage

/**
 * A horizontal paging strip whose scroll position is the current stage.
 * [goTo] scrolls to a stage programmatically and announces it; a fling snaps
 * to the next stage in its direction, and a bare drag-release snaps to the
 * nearest one.
 */
class BracketStrip(
    ctx: Context,
    private val pageW: Int,
    private val stages: Int,
    private val onAnnounce: (Int) -> Unit,
) : HorizontalScrollView(ctx) {

    /**
     * Set by fling() during the up event, cleared on the next down, so a fling and the release
     * never both snap.
     */
    private var fling = false

    init {
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
    }

    /** Programmatically position the pager at stage k and announce it. */
    fun goTo(k: Int) {
        // Clamped to a valid page. With stages 0, maxOf keeps the range at 0..0.
        val stage = k.coerceIn(0, maxOf(0, stages - 1))
        smoothScrollTo(pageW * stage, 0)
        onAnnounce(stage)
    }

    override fun fling(velocityX: Int) {
        fling = true
        // Only the direction is passed on: −1, 0 or 1.
        val d = Integer.signum(velocityX)
        goTo(bracketSnapStage(scrollX.toDouble(), pageW.toDouble(), stages, d))
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) fling = false
        // Runs first so fling() can set the flag before the release check below.
        val handled = super.onTouchEvent(ev)
        // Posted so scrollX is read after the current touch dispatch finishes.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            // A fling owns its own snap; a bare drag-release snaps to nearest.
            if (!fling) post { goTo(bracketSnapStage(scrollX.toDouble(), pageW.toDouble(), stages)) }
        }
        return handled
    }
}
