package com.zenvotor.app.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zenvotor.app.Config
import org.json.JSONObject

/**
 * Keeps the signed-in player present in the server's lobby while they idle on the lobby screen.
 *
 * Reference-counted: hold() starts the heartbeat, and once the last holder releases, beating stops
 * and the server is told we left after a short grace.
 */
object LobbyPresence {
    /**
     * Fallback heartbeat interval, used until the server reports its own and for any reply that
     * omits it.
     */
    private const val DEFAULT_INTERVAL_MS = 30_000L
    // A hold arriving within this grace cancels the pending leave instead of sending a DELETE.
    private const val LEAVE_GRACE_MS = 2500L

    private val main = Handler(Looper.getMainLooper())
    private var app: Context? = null
    private var holders = 0
    private var background = false
    private var beating = false
    private var gen = 0
    private var intervalMs = DEFAULT_INTERVAL_MS

    private val leaveLater = Runnable { leaveNow() }

    /** Take a hold. A hold arriving inside the leave grace cancels the leave. */
    fun hold(ctx: Context) {
        app = ctx.applicationContext
        holders += 1
        main.removeCallbacks(leaveLater)
        if (!background) start()
    }

    /** Drop a hold. When the last holder goes, stop beating and schedule a leave. */
    fun release() {
        // Clamped so an extra release() can't push the count below zero and leave a later hold()
        // unable to reach one.
        holders = (holders - 1).coerceAtLeast(0)
        if (holders == 0) {
            stop()
            // The leave waits out the grace, so leaving and re-entering the lobby quickly never
            // sends a DELETE followed by a fresh POST.
            main.postDelayed(leaveLater, LEAVE_GRACE_MS)
        }
    }

    /** Pause presence while the app is in the background; resume it when back in front with holders. */
    fun setBackground(inBackground: Boolean) {
        background = inBackground
        if (inBackground) {
            stop()
        } else if (holders > 0) {
            start()
        }
    }

    private fun start() {
        if (beating) return
        beating = true
        // Each run gets a new generation, so beats and replies still pending from an earlier run
        // see a mismatch and drop out.
        val g = ++gen
        beat(g)
    }

    /**
     * Bumping gen here also cuts off any request already in flight, and its reply won't
     * reschedule.
     */
    private fun stop() { beating = false; gen += 1 }

    private fun beat(g: Int) {
        val ctx = app ?: return
        if (g != gen || !beating) return
        if (!Config.signedIn(ctx)) { stop(); return }
        Api.call(ctx, "/lobby/presence", "POST", JSONObject()) { r ->
            if (g != gen) return@call
            // The server's interval is clamped, e.g. 5000 becomes 10000 and 120000 becomes 60000.
            // Errors other than 401/403 keep the last interval and retry.
            when (r) {
                is Api.Res.Ok -> intervalMs = (r.json?.optLong("heartbeatMs", DEFAULT_INTERVAL_MS) ?: DEFAULT_INTERVAL_MS)
                    .coerceIn(10_000L, 60_000L)
                is Api.Res.Err -> if (r.code == 401 || r.code == 403) { stop(); return@call } // not authorised: stop beating
            }
            main.postDelayed({ beat(g) }, intervalMs)
        }
    }

    private fun leaveNow() {
        val ctx = app ?: return
        // Set again if hold() came in after the last release().
        if (holders > 0) return // re-entered the lobby within the grace
        if (!Config.signedIn(ctx)) return
        Api.call(ctx, "/lobby/presence", "DELETE") { /* best-effort */ }
    }
}
