package com.zenvotor.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ScrollView
import kotlin.math.abs

/** Swipe-down-to-dismiss container.
 *   - A clear downward drag moves the content with the finger via translationY;
 *     releasing past 25% of the height or with a fast fling dismisses it,
 *     otherwise it snaps back.
 *   - While the inner ScrollView can still scroll up, the gesture belongs to it;
 *     once it is at the top, the same downward drag becomes a dismiss drag.
 *   - [enabled] can switch the gesture off. */
class SwipeDownFrame(
    ctx: Context,
    private val scroll: ScrollView?,
    private val enabled: () -> Boolean,
    private val onDismiss: () -> Unit,
) : FrameLayout(ctx) {

    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private var tracker: VelocityTracker? = null
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
    private val fling = dp(ctx, 900)
    /**
     * Set once a dismiss commits and never reset, so no second drag starts while the exit
     * animation runs.
     */
    private var gone = false

    /** True for a clear downward drag while the scroll view is at its top (or absent). */
    private fun canStart(e: MotionEvent): Boolean {
        if (gone || !enabled()) return false
        val dy = e.rawY - downY
        val dx = abs(e.rawX - downX)
        // The drag must pass the touch slop and be mostly vertical, e.g. 20px sideways needs more
        // than 30px down.
        if (dy <= slop || dy <= dx * 1.5f) return false // not a clear downward drag
        // canScrollVertically(-1) asks whether the view can still scroll up; a null scroll gives
        // null, which counts as at top.
        return scroll?.canScrollVertically(-1) != true  // list at top (or absent)
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX; downY = e.rawY; dragging = false
                tracker?.recycle()
                tracker = VelocityTracker.obtain().apply { addMovement(e) }
            }
            MotionEvent.ACTION_MOVE -> {
                tracker?.addMovement(e)
                if (canStart(e)) { dragging = true; return true }
            }
        }
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        tracker?.addMovement(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX; downY = e.rawY
                // Normally already created by onInterceptTouchEvent on DOWN; this covers a gesture
                // that arrives here without it.
                if (tracker == null) tracker = VelocityTracker.obtain().apply { addMovement(e) }
            }
            MotionEvent.ACTION_MOVE -> {
                // If no child took the DOWN, intercept is not called again, so the start check has
                // to happen here.
                if (!dragging && canStart(e)) dragging = true // late start
                // Clamped at 0 so dragging back up never lifts the content above its resting
                // place.
                if (dragging) translationY = (e.rawY - downY).coerceAtLeast(0f)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    val t = tracker
                    val vy = if (t != null) { t.computeCurrentVelocity(1000); t.yVelocity } else 0f
                    // CANCEL always snaps back; only a real release can dismiss.
                    // computeCurrentVelocity(1000) gives px/s, matching fling. E.g. height 800
                    // commits past 200px.
                    val commit = e.actionMasked == MotionEvent.ACTION_UP &&
                        (translationY > height * 0.25f || vy > fling)
                    if (commit) {
                        gone = true
                        animate().translationY(height.toFloat()).setDuration(160)
                            .withEndAction { onDismiss() }.start()
                    } else {
                        animate().translationY(0f).setDuration(160).start()
                    }
                }
                dragging = false
                tracker?.recycle(); tracker = null
            }
        }
        // Returning true keeps the rest of the gesture coming here after DOWN.
        return true
    }
}
