package com.zenvotor.app.ui

import android.view.View

class PulseTask(private val screen: WatchScreen) : Runnable {
    override fun run() {
        if (!screen.pulsing) return
        // Invisible page: skip the request, re-check in 3 s.
        if (screen.body.windowVisibility != View.VISIBLE) {
            screen.pulseHandler.postDelayed(this, 3000L)
            return
        }
        // The generation is captured so that a reply arriving after a newer generation started is
        // dropped.
        val gen = screen.pulseGen
        screen.readSnapshot { r ->
            if (gen != screen.pulseGen) return@readSnapshot // a newer pulse generation took over
            if (screen.applySnapshot(r)) return@readSnapshot // applySnapshot asked not to reschedule
            screen.pulled?.let { screen.pulled = null; it() } // run the pending callback once
            // Re-checked because the callbacks above may have stopped pulsing or started a newer
            // generation.
            if (screen.pulsing && gen == screen.pulseGen) {
                screen.pulseHandler.postDelayed(this, screen.watchPulseMs())
            }
        }
    }
}
