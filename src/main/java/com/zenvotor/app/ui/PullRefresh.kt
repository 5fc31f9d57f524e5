package com.zenvotor.app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.zenvotor.app.core.pullRefreshOffset
import com.zenvotor.app.core.pullRefreshTriggered
import kotlin.math.abs

// Pull-to-refresh wrapper: pulls the wrapped scrollable down, shows a ring spinner above it and
// calls onRefresh when released past the trigger distance.
class PullRefresh(ctx: Context, private val content: View) : FrameLayout(ctx) {
    @set:JvmName("assignOnRefresh") var onRefresh: () -> Unit = {}
    fun setOnRefresh(f: () -> Unit) { onRefresh = f }

    private val spinner = PullSpinner(ctx)
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
    private val triggerPx = dp(ctx, 64).toFloat()
    private val maxPx = dp(ctx, 104).toFloat()
    private val spinnerSize = dp(ctx, 26)

    private var downX = 0f
    private var downY = 0f
    private var pulling = false
    private var busy = false
    private var offset = 0f
    private var settle: ValueAnimator? = null

    init {
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(spinner, LayoutParams(spinnerSize, spinnerSize, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        spinner.alpha = 0f
        spinner.translationY = (-spinnerSize).toFloat()
    }

    // Watch for a downward drag that starts at the top; only then do we steal the gesture.
    private fun atTop(): Boolean = !content.canScrollVertically(-1)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (busy) return false // ignore input mid-refresh
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; pulling = false }
            MotionEvent.ACTION_MOVE -> {
                if (!atTop()) return false
                val dy = ev.y - downY
                // The gesture is taken only for a downward drag past the touch slop that is over
                // 1.5× steeper than sideways, so horizontal swipes stay with the content. E.g. dy
                // 30, dx 15 → 30 > 22.5, so the pull starts.
                if (dy > slop && dy > abs(ev.x - downX) * 1.5f) { beginPull(); return true }
            }
        }
        return false
    }

    private fun beginPull() {
        pulling = true
        settle?.cancel()
        downY += slop // so the stretch starts from rest, not a jump by the slop distance
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (busy) return false
        when (ev.actionMasked) {
            // The stream is claimed only when the content is already at the top; otherwise the
            // touch is left to others.
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; return atTop() }
            MotionEvent.ACTION_MOVE -> {
                if (!pulling) {
                    if (!atTop()) return false
                    // Below the slop, moves are consumed but nothing moves, so small jitter never
                    // starts a pull.
                    if (ev.y - downY > slop) beginPull() else return true
                }
                offset = pullRefreshOffset(ev.y - downY, maxPx)
                apply(offset)
                spinner.armed = pullRefreshTriggered(offset, triggerPx)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!pulling) return false
                pulling = false
                // Only a real lift past the trigger refreshes; a cancel always springs back to
                // rest.
                if (ev.actionMasked == MotionEvent.ACTION_UP && pullRefreshTriggered(offset, triggerPx)) start()
                else settleTo(0f) { spinner.armed = false }
                return true
            }
        }
        return false
    }

    private fun apply(px: Float) {
        content.translationY = px
        // drop the ring in from above and let it settle just under the lip, growing in as it's pulled
        val f = spinnerSize.toFloat()
        // The ring follows at 80% of the pull but stops at its own size plus 10dp. E.g. a 26dp
        // ring stops at a 36dp drop, which leaves it 10dp below the top edge.
        val drop = minOf(px * 0.8f, f + dpf(context, 10))
        spinner.translationY = drop - spinnerSize
        // The ring is fully opaque at 70% of the trigger distance, about 45dp of 64dp.
        spinner.alpha = minOf(1f, px / (triggerPx * 0.7f))
        spinner.progress = if (triggerPx > 0f) minOf(1f, px / triggerPx) else 0f
    }

    private fun settleTo(target: Float, then: () -> Unit) {
        settle?.cancel()
        val from = offset
        if (abs(from - target) < 0.5f) { // already there (or a no-op snap)
            offset = target
            apply(target)
            then()
            return
        }
        settle = ValueAnimator.ofFloat(from, target).apply {
            duration = 260L
            interpolator = DecelerateInterpolator(1.6f)
            addUpdateListener { offset = it.animatedValue as Float; apply(offset) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) { offset = target; apply(target); then() }
            })
            start()
        }
    }

    private fun start() {
        // busy is set first so all touches are ignored until done() clears it.
        busy = true
        spinner.armed = true
        spinner.spinning = true
        settleTo(triggerPx) {} // park the content under the lip while it loads
        removeCallbacks(giveUp)
        postDelayed(giveUp, 10_000) // backstop in case done() is never called
        onRefresh()
    }

    private val giveUp = Runnable { done() }

    // Call after the load settles (errors too) — slide the spinner away and re-enable pulling.
    fun done() {
        // done() can come from the caller or from the timeout; removing the callback stops the
        // timeout from settling a second time after a manual call.
        removeCallbacks(giveUp)
        busy = false
        pulling = false
        settleTo(0f) { spinner.spinning = false; spinner.armed = false }
    }
}
