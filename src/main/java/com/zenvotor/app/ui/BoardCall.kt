/*
 * Polls the server for one event's next board call and shows a call card for a match or tie leg,
 * closing it when the call changes or turns busy. start() schedules the first tick after one
 * second and fetches the device's board once; stop() bumps the generation counter so replies from
 * an earlier run are ignored. Touch-downs seen through wrap() and the time of the last dismissal
 * feed letsPlayShouldOpen, which decides whether a card may open. The companion maps belong to the
 * class, so board numbers and picker prompts are shared by every instance.
 */
package com.zenvotor.app.ui

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import com.zenvotor.app.Config
import com.zenvotor.app.core.boardDeviceDisconnected
import com.zenvotor.app.core.letsPlayShouldOpen
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

/**
 * "Let's play!" — polls the board's next call for an event and pops the call card
 * when a match or tie leg is called for this device.
 */
class BoardCall(
    private val ctx: android.content.Context,
    private val eventId: String,
    private val openMatch: (String) -> Unit,
    /** Tie-leg call. Null turns tie-leg calls off. */
    private val openTieLeg: ((String) -> Unit)? = null,
    /** The assigned board changed for this event, or the device was disconnected. */
    private val onChanged: (() -> Unit)? = null
) {
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    /**
     * Bumped by start and stop; each tick captures it, so a reply that arrives after a restart or
     * stop is dropped.
     */
    private var gen = 0

    private var boardKnownCb: (() -> Unit)? = null

    private var cardFor: String? = null             // id of the call currently on screen
    /**
     * Starts at construction time, so a new instance counts as just touched.
     */
    private var browsingUntil = System.currentTimeMillis()   // time of the last touch
    private var closeCard: (() -> Unit)? = null
    /**
     * Blocks a second deviceBoard request while one is in flight; it is reset on failure so a
     * later tick can retry.
     */
    private var stateAsked = false

    /** Wraps the content so every touch-down counts as recent activity. */
    fun wrap(v: View): View = object : FrameLayout(ctx) {
        override fun dispatchTouchEvent(e: MotionEvent): Boolean {
            if (e.actionMasked == MotionEvent.ACTION_DOWN) browsingUntil = System.currentTimeMillis()
            return super.dispatchTouchEvent(e)
        }
    }.apply { addView(v, FrameLayout.LayoutParams(-1, -1)) }

    fun start(onBoardKnown: () -> Unit) {
        if (running) return
        running = true; gen++
        browsingUntil = System.currentTimeMillis()
        handler.removeCallbacks(tick)
        // Removing callbacks first keeps a single tick chain even if start follows a stop quickly.
        handler.postDelayed(tick, 1000)
        askState(onBoardKnown)
    }

    fun stop() {
        running = false; gen++
        handler.removeCallbacks(tick)
        // Closes any card on screen so it does not outlive the poller.
        closeCard?.invoke(); closeCard = null; cardFor = null
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val g = gen
            // If this device does not run boards for the event, the tick sends no request and
            // checks again in ten seconds.
            if (!Config.runsBoardsOf(ctx, eventId)) { handler.postDelayed(this, 10000L); return }
            // Retries the initial board query if it failed, reusing the callback from start.
            if (!stateKnown) boardKnownCb?.let { askState(it) }
            Api.deviceBoardNext(ctx, eventId) { res ->
                if (g != gen || !running) return@deviceBoardNext
                // The organizer removed this device from the event: drop the board session.
                if (res is Api.Res.Err && boardDeviceDisconnected(res.code, res.reason)) {
                    // The callback returns before rescheduling, so polling ends here.
                    Config.clearBoardSession(ctx); stop()
                    ctx.windowSnack("The organizer disconnected this device from the event.")
                    onChanged?.invoke(); return@deviceBoardNext
                }
                val j = (res as? Api.Res.Ok)?.json
                if (j != null && j.has("boardNumber")) {
                    val b = if (j.isNull("boardNumber")) null else j.optInt("boardNumber")
                    // A change of a known board is reported at once.
                    if (deviceBoardOf.containsKey(eventId) && deviceBoardOf[eventId] != b) {
                        deviceBoardOf[eventId] = b
                        onChanged?.invoke()
                    } else {
                        deviceBoardOf[eventId] = b
                    }
                }
                j?.let { consider(it) }
                // Rescheduled from the reply, so each poll starts ten seconds after the previous
                // one answers; a reply that never comes stops polling.
                handler.postDelayed(this, 10000)
            }
        }
    }

    /** Set once a board answer has come back for this event. */
    private var stateKnown: Boolean = false

    private fun askState(onBoardKnown: () -> Unit) {
        boardKnownCb = onBoardKnown
        if (stateKnown || stateAsked || !Config.runsBoardsOf(ctx, eventId)) return
        stateAsked = true
        Api.deviceBoard(ctx, eventId) { res ->
            val j = (res as? Api.Res.Ok)?.json ?: run { stateAsked = false; return@deviceBoard } // failed: try again later
            stateKnown = true
            val n = if (j.isNull("boardNumber")) null else j.optInt("boardNumber")
            deviceBoardOf[eventId] = n
            if (n != null) {
                // A known board is saved with the venue key before the caller is told.
                rememberDeviceBoard(ctx, eventId, n, j.str("venueKey"))
                onBoardKnown()
                return@deviceBoard
            }
            // No board yet: offer the board picker once per event.
            if (running && !pickerAskedFor.contains(eventId)) {
                // pickerAskedFor is class-wide, so a new instance for the same event does not ask
                // again.
                pickerAskedFor.add(eventId)
                openBoardPicker(ctx, eventId, j) { onBoardKnown() }
            }
        }
    }

    private fun consider(j: org.json.JSONObject) {
        // A tie leg wins over a match when a tie handler exists and the tie has an id; the return
        // leaves consider entirely.
        j.optJSONObject("tieLeg")?.takeIf { openTieLeg != null && it.str("id") != null }
            ?.let { considerTie(j, it); return }
        val m = j.optJSONObject("match")
        val id = m?.str("id")
        val busy = j.optBoolean("busy", false)
        // With cardFor "m1", a reply naming "m2" closes the card, and the next block may open one
        // for "m2" in the same pass.
        if (cardFor != null && (busy || id != cardFor)) {
            closeCard?.invoke(); closeCard = null; cardFor = null
        }
        if (cardFor == null && m != null && id != null) {
            if (!letsPlayShouldOpen(System.currentTimeMillis(), browsingUntil, busy, id, deniedAt)) return
            val board = j.takeUnless { it.isNull("boardNumber") }?.optInt("boardNumber")
            // Set before opening, so later polls with the same id leave the card alone.
            cardFor = id
            ctx.openLetsPlay(board,
                p1 = m.str("player1Name"), p2 = m.str("player2Name"),
                stage = m.str("stageLabel"),
                onStart = {
                    cardFor = null; closeCard = null; browsingUntil = System.currentTimeMillis()
                    openMatch(id)
                },
                onDismiss = { cardFor = null; closeCard = null; deniedAt = System.currentTimeMillis(); browsingUntil = deniedAt },
                onShowCard = { h -> closeCard = h }
            )
        }
    }

    /** When the last call card was dismissed. */
    private var deniedAt = 0L

    private fun considerTie(j: org.json.JSONObject, tie: org.json.JSONObject) {
        // The prefix keeps tie ids apart from match ids in cardFor.
        val id = "tie:${tie.str("id")}"
        // Any tie status other than "scheduled" counts as busy and closes the card.
        val busy = j.optBoolean("busy", false) || tie.str("status") != "scheduled"
        if (cardFor != null && (busy || id != cardFor)) {
            closeCard?.invoke(); closeCard = null; cardFor = null
        }
        // Same open rule the match call uses.
        if (cardFor != null || busy) return
        if (!letsPlayShouldOpen(System.currentTimeMillis(), browsingUntil, busy, id, deniedAt)) return
        val board = j.takeUnless { it.isNull("boardNumber") }?.optInt("boardNumber")
        // Blank entries are dropped, so ["", "A", "B"] gives p1 "A" and p2 "B".
        val names = tie.optJSONArray("playerNames")
            ?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() } }
            ?: emptyList()
        val tieId = tie.str("id") ?: return
        cardFor = id
        ctx.openLetsPlay(board,
            p1 = names.getOrNull(0), p2 = names.getOrNull(1),
            stage = tie.str("stageLabel") ?: tie.str("label"),
            onStart = {
                cardFor = null; closeCard = null; browsingUntil = System.currentTimeMillis()
                openTieLeg?.invoke(tieId)
            },
            onDismiss = { cardFor = null; closeCard = null; deniedAt = System.currentTimeMillis(); browsingUntil = deniedAt },
            legPlayers = names,
            onShowCard = { h -> closeCard = h }
        )
    }

    companion object {
        /**
         * Events whose board picker was already offered.
         */
        private val pickerAskedFor = HashSet<String>()

        /**
         * Last board number per event id; null means no board assigned.
         */
        val deviceBoardOf = HashMap<String, Int?>()
    }
}
