package com.zenvotor.app.ui

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.LinearLayout
import kotlin.math.abs

/**
 * A row that follows a horizontal drag and reports the raw deltas to [onSwipe] on release;
 * the row springs back whenever the gesture ends.
 */
class KoSwipeRow(ctx: Context, private val onSwipe: (dx: Float, dy: Float) -> Unit) : LinearLayout(ctx) {
    /**
     * View-local start, used only for the slop and direction test.
     */
    private var x0 = 0f
    private var y0 = 0f
    /**
     * Screen start, used for the offset. Local coordinates shift as translationX moves the row,
     * and would feed back into the drag.
     */
    private var rawX0 = 0f
    private var rawY0 = 0f
    private var dragging = false
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
    private fun horizontal(e: MotionEvent) =
        abs(e.x - x0).let { it > slop && it > abs(e.y - y0) }
    private fun startDrag() {
        dragging = true
        parent?.requestDisallowInterceptTouchEvent(true)   // keep the parent from taking the drag
    }

    // Takes the gesture from children once the move is clearly horizontal.
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean = when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> { x0 = e.x; y0 = e.y; dragging = false; false }
        MotionEvent.ACTION_MOVE -> if (!horizontal(e)) false else { startDrag(); true }
        else -> false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean =
        when (e.actionMasked) {
            // Claiming DOWN keeps the later MOVE and UP events coming to this row.
            MotionEvent.ACTION_DOWN -> { x0 = e.x; y0 = e.y; dragging = false; true }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && horizontal(e)) startDrag()
                // Damped follow: a 100px finger move shifts the row 45px.
                if (dragging) translationX = (e.rawX - rawX0) * 0.45f
                true
            }
            MotionEvent.ACTION_UP -> {
                val swiping = dragging
                dragging = false
                animate().translationX(0f).setDuration(160).start()   // row springs back on release
                // Reports the undamped raw deltas, and only for a drag that actually started.
                if (swiping) onSwipe(e.rawX - rawX0, e.rawY - rawY0)
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture springs back without reporting a swipe.
                dragging = false
                animate().translationX(0f).setDuration(160).start()
                true
            }
            else -> true
        }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // Recorded here because a DOWN taken by a child never reaches onTouchEvent.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) { rawX0 = e.rawX; rawY0 = e.rawY }
        return super.dispatchTouchEvent(e)
    }
}
