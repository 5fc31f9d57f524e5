/*
 * Polls live tournament data on the screen's handler while pulsing is on. Each run reschedules
 * itself: after 4 s while the body is hidden, after 15 s when the event is neither in_session nor
 * making_bracket, and otherwise after a live snapshot request. That request's callback merges the
 * rows, checks whether the loaded standings are stale and picks the next delay. pulseGen acts as a
 * generation stamp: when it changes, callbacks and reschedules from the older chain are dropped.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import com.zenvotor.app.core.livePollIntervalMs
import com.zenvotor.app.core.liveResultUnseen
import com.zenvotor.app.core.liveSetDrifted
import com.zenvotor.app.core.pulseBackoffMs
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.util.HashMap
import org.json.JSONObject

class PulseRunnable(
    private val screen: LiveScreen,
    private val appContext: Context
) : Runnable {
    override fun run() {
        // Once pulsing is off, nothing is posted again, so the chain ends here.
        if (!screen.pulsing) return
        // A hidden window skips the request but keeps checking every 4 s, so updates resume once
        // the window is visible again.
        if (screen.body.windowVisibility != View.VISIBLE) {
            screen.pulseHandler.postDelayed(this, 4_000L)
            return
        }
        val ev = screen.event
        val status = if (ev != null) str(ev, "status") else null
        if (status == "in_session" || status == "making_bracket") {
            // The generation is captured before the async call so a response that arrives after a
            // restart can be recognized and ignored.
            val gen = screen.pulseGen
            val startedAt = System.currentTimeMillis()
            val socketOn = screen.liveSub?.connected == true
            Api.tournamentLiveSnapshot(appContext, screen.eventId, lite = socketOn) { r ->
                if (gen != screen.pulseGen) return@tournamentLiveSnapshot
                // With the socket connected, the wait comes from livePollIntervalMs. Otherwise
                // pulseBackoffMs receives the 4 s base, the previous wait, whether the request
                // failed and how long it took.
                screen.pulseWaitMs = if (screen.liveSub?.connected == true) {
                    livePollIntervalMs(true, 4_000L)
                } else {
                    pulseBackoffMs(4_000L, screen.pulseWaitMs, r !is Api.Res.Ok, System.currentTimeMillis() - startedAt)
                }
                val ok = r as? Api.Res.Ok
                var drifted = false
                // A failed or notModified response leaves the rows and drifted untouched.
                if (ok != null && !ok.notModified) {
                    ok.json?.optJSONArray("matches")?.let { arr ->
                        val b = HashMap<String, JSONObject>()
                        for (i in 0 until arr.length()) {
                            val m = arr.optJSONObject(i) ?: continue
                            val id = str(m, "matchId") ?: continue
                            val key = id
                            val prev = screen.liveById[id]
                            // For an id already held, the previous row is kept unless takeRow
                            // accepts the old and new revisions; ids not yet held always take the
                            // incoming row.
                            b[key] = if (prev != null && !screen.takeRow(id, screen.liveRev(prev), screen.liveRev(m))) {
                                prev
                            } else {
                                m
                            }
                        }
                        screen.applyLiveRows(b)
                        // A match gone live or finished since the last load (a result from another device) reloads the standings and the bracket.
                        val rows = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                        fun ids(status: String) = rows.filter { str(it, "status") == status }.mapNotNull { str(it, "matchId") }
                        drifted = liveSetDrifted(ids("in_progress"), screen.loadedLive) || liveResultUnseen(ids("completed"), screen.loadedDone)
                    }
                }
                val tick = System.currentTimeMillis()
                // Drift forces a refresh. Otherwise, if the evening looks done but the event isn't
                // completed, a reload happens at most every 15 s. For example, if finishPolledAt
                // is 100000, no reload occurs before tick 115001.
                if (drifted) screen.load(true, refresh = true)
                else if (screen.eveningDone() && screen.event?.let { str(it, "status") } != "completed" &&
                    tick - screen.finishPolledAt > 15_000L
                ) {
                    screen.finishPolledAt = tick
                    screen.load(true, refresh = true)
                }
                // A chain that is superseded or stopped ends here instead of posting another run.
                if (screen.pulsing && gen == screen.pulseGen) {
                    screen.pulseHandler.postDelayed(this, screen.pulseWaitMs)
                }
            }
        } else {
            screen.pulseHandler.postDelayed(this, 15_000L)
        }
    }
}
