/*
 * Runs tick on the main looper every `every` ms from start until stop, and still reschedules while
 * ticks are skipped.
 */
package com.zenvotor.app.ui

import android.os.Handler
import android.os.Looper
import com.zenvotor.app.net.AppVisible

// Repeating main-thread poll; ticks are skipped while the app is not visible.
class WdPoll(private val every: Long, private val tick: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var on = false
    private val runner = object : Runnable {
        override fun run() {
            if (!on) return
            if (AppVisible.visible) tick()
            handler.postDelayed(this, every)
        }
    }
    /**
     * A second start is ignored, so only one runner chain ever exists.
     */
    fun start() { if (on) return; on = true; handler.postDelayed(runner, every) }
    fun stop() { on = false; handler.removeCallbacks(runner) }
}
