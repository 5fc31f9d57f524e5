package com.zenvotor.app.ui

import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.core.IMPOSSIBLE_3_DART_TOTALS
import com.zenvotor.app.core.OutboxVisit
import com.zenvotor.app.core.editPlan
import com.zenvotor.app.core.editableVisits
import com.zenvotor.app.core.outboxAbsorbed
import com.zenvotor.app.core.outboxCheckoutDarts
import com.zenvotor.app.core.outboxOverlay
import com.zenvotor.app.core.outboxStale
import com.zenvotor.app.core.redoCloserFits
import com.zenvotor.app.core.undoLocalText
import com.zenvotor.app.core.undoTapAllowed
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.VisitOutbox
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

class WatchScreen(private val matchId: String, private val eventId: String, private val tablet: Boolean = false) : Screen() {

    /** The counting-pad number entry. */
    private var typed = ""
    private var padOpen = false
    private var leftMode = false
    private var padNote: String? = null
    private var live: JSONObject? = null    // The overlaid view (== server + unsent).
    private var serverLive: JSONObject? = null  // The last server read, kept for re-overlay.
    private var pendingFrom: Int? = null    // From the overlay: where the pending visits start.
    private var pendingDim = false          // Dim after the grace window.

    /**
     * Merges unsent outbox visits onto a server read. pendingFrom is cleared first, so every early
     * return leaves no pending marker.
     */
    private fun overlaid(found: JSONObject): JSONObject {
        pendingFrom = null
        pendingDim = dimUnsent()  // Viewing-time only — every repaint re-derives it.
        pulseHandler.removeCallbacks(dimRecheck)
        // The dim re-check is posted only while unsent visits are still undimmed. Any earlier
        // re-check was removed above, so at most one waits at a time.
        if (!pendingDim && outboxUnsent() > 0) {
            // Unsent but inside the grace window: re-check when it crosses so it
            // dims even while everything is quiet.
            pulseHandler.postDelayed(dimRecheck, 1550)
        }
        val box = outbox ?: return found
        val entries = box.entries()
        if (entries.isEmpty()) return found
        val state = outboxOverlay(
            server = overlayVisitsOf(found),
            starterRemaining1 = found.optInt("remainingP1", 0),
            starterRemaining2 = found.optInt("remainingP2", 0),
            thrower = sideOf(found),
            legKey = legKeyOf(found),
            entries = entries,
            doubleOut = found.optBoolean("doubleOut", true),
            outMode = liveOutMode(found),
            inMode = liveInMode(found),
            inStart1 = sideLegStart(found, 1),
            inStart2 = sideLegStart(found, 2),
        )
        if (state.applied == 0) return found
        val render: JSONObject
        try {
            // Deep copy through a JSON text round trip, so the cached server read is never changed
            // and a later re-overlay starts clean. If the copy fails, the plain server view is
            // shown.
            render = JSONObject(found.toString())
        } catch (e: Exception) {
            return found
        }
        val template = found.optJSONArray("currentLegVisits")
        val visits = JSONArray()
        state.visits.forEachIndexed { i, v ->
            val existing = template?.optJSONObject(i)
            // A server row is reused only for a sent visit whose current flag matches. Any other
            // row is rebuilt with a 1-based visitNumber and only the thrower's score set.
            if (!v.pending && existing != null
                && existing.optBoolean("isCurrent", false) == v.isCurrent
            ) {
                visits.put(existing)
            } else {
                visits.put(JSONObject()
                    .put("visitNumber", i + 1)
                    .put("player1Score", if (v.side == 1) v.score else JSONObject.NULL)
                    .put("player2Score", if (v.side == 2) v.score else JSONObject.NULL)
                    .put("isCurrent", v.isCurrent)
                    .apply { if (v.bust) put("bust", true) }
                    .apply { if (v.pending) put("pending", true) }
                    .apply { if (v.pending && pendingDim) put("pendingDim", true) })
            }
        }
        render.put("currentLegVisits", visits)
        render.put("remainingP1", state.remaining1).put("remainingP2", state.remaining2)
        // Name the thrower from the overlay.
        val thrower = if (state.thrower == 0) null else render.optJSONObject("player${state.thrower}")
        render.put("currentThrowerPlayerId",
            thrower?.str("userId") ?: JSONObject.NULL)
        render.put("currentThrowerSideParticipantId",
            thrower?.str("participantId") ?: JSONObject.NULL)
        pendingFrom = state.pendingFrom
        return render
    }

    /** Absorb acked visits, and roll back the queue behind a changed board. */
    private fun outboxSync(found: JSONObject) {
        val box = outbox ?: return
        if (box.entries().isEmpty()) return
        val legKey = legKeyOf(found)
        // Only finished visits count. The current row is not a stored visit.
        val serverUnsent = overlayVisitsOf(found).count { !it.isCurrent }
        // Acked entries are absorbed before the stale check, so a visit the server already holds
        // is never rolled back as stale.
        box.absorb { outboxAbsorbed(it, legKey, serverUnsent) }
        val stale = box.entries().firstOrNull { outboxStale(it, legKey, serverUnsent) }
        if (stale != null) {
            box.rollbackFrom(stale.id,
                "The score changed on another device. Check it and enter the visit again.")
        }
    }

    /** Re-overlay cached truth — no request. */
    private fun refreshOverlay() {
        live = overlaid(serverLive ?: return)
        redraw()
    }

    internal lateinit var pulseHandler: Handler
    private lateinit var dimRecheck: Runnable
    private lateinit var absorbRead: Runnable

    private fun absorbSoon(now: Boolean) {
        pulseHandler.removeCallbacks(absorbRead)
        // Read now, or shortly when nothing is unsent.
        if (now || outboxUnsent() == 0) {
            // With unsent visits and no immediate request, nothing is posted. The read waits until
            // the next call.
            pulseHandler.postDelayed(absorbRead, if (now) 0L else 400)
        }
    }

    /** Whether a new visit can go into the outbox. */
    private fun outboxTakes(): Boolean {
        val m = live ?: return false
        return outbox != null && mayScore && editing == null && queue.isEmpty()
            && undoLeft == 0 && !perDart(m, sideOf(m))
    }

    /** Puts a visit into the outbox, asking for the checkout dart when it closes the leg. */
    private fun enqueueVisit(total: Int, dart: Int?, redo: Boolean = false) {
        val box = outbox ?: return
        // A new visit empties the redo stack even when it is refused below. Only Redo itself keeps
        // the stack.
        if (!redo) redoStack.clear()
        val m = live ?: return
        val side = sideOf(m)
        // Nothing queues behind a leg-winning visit until it has been absorbed.
        if (box.entries().any { it.winning }) {
            padNote = "Sending the leg-winning visit \u2014 a moment."
            redraw()
            return
        }
        if (side == 0) {
            padNote = "Nobody is at the board right now."
            redraw()
            return
        }
        val remaining = m.optInt("remainingP$side", 0)
        // A visit closes the leg only when it equals the remaining score exactly. A remaining of 0
        // never closes.
        val closes = remaining > 0 && total == remaining
        val checkoutDart: Int?
        if (closes && dart == null) {
            val darts = outboxCheckoutDarts(remaining, m.optBoolean("doubleOut", true),
                liveOutMode(m), sideNotOpened(m, side))
            // With several possible checkout darts, the pad reopens with the total kept, so the
            // answer can resubmit with the dart known. One choice is used directly, and none
            // leaves it null.
            if (darts.size > 1) {
                askDarts = darts
                typed = total.toString()
                padOpen = true
                padNote = null
                redraw()
                return
            }
            checkoutDart = darts.firstOrNull()
        } else {
            checkoutDart = dart
        }
        if (closes) {
            // Kept aside because the closing visit leaves the overlay once the leg closes, so
            // redoCapture can no longer find it there.
            lastCloser = RedoVisit(side, legKeyOf(m), total, checkoutDart)
        }
        // Only the first visit into an empty outbox carries the undo expectation.
        val expect = if (box.entries().isEmpty()) undoExpect() else null
        val body = JSONObject().put("total", total).put("source", "manual_per_visit")
        if (checkoutDart != null) body.put("checkoutDart", checkoutDart)
        if (expect != null) body.put("expect", expect)
        val opened = openedAnswer
        if (opened != null) body.put("openedIn", opened)
        val visit = OutboxVisit(
            VisitOutbox.newId(),
            matchId,
            eventId,
            side,
            m.optJSONObject("player$side")?.str("participantId"),
            total,
            checkoutDart,
            legKeyOf(m),
            legSides().size,
            closes,
            System.currentTimeMillis(),
            payload = body.toString(),
            openedIn = opened,
        )
        // The ask state is cleared only after the visit has been built from it.
        askDarts = emptyList()
        openedAnswer = null
        askOpened = false
        padNote = null
        typed = ""
        leftMode = false
        if (!tablet) padOpen = false
        box.enqueue(visit)
        toTop()
    }

    private fun headUndoShown(m: JSONObject?, playing: Boolean): Boolean =
        eventMatch && mayScore && m != null && playing && !bullPending

    private fun headUndoEnabled(): Boolean {
        val m = live ?: return false
        return !undoing && !swapReady(m, sideOf(m))
    }

    private fun headUndoControl(enabled: Boolean): View =
        dsOutlinePill(ctx, if (undoing) "\u2026" else "\u21b6 Undo",
            if (enabled) 0xFF22D3EE.toInt() else 0xFF8A94AD.toInt()) {
            if (enabled) undoLast()
        }.apply {
            contentDescription = "Undo last visit"
            if (!enabled) alpha = 0.45f
        }

    /** Undone visits that Redo can bring back. */
    private val redoStack = ArrayList<RedoVisit>()

    /** The last leg-closing visit entered here, for Redo once the leg has closed. */
    private var lastCloser: RedoVisit? = null
    private var redoPending: RedoVisit? = null
    private fun redoCapture(): RedoVisit? {
        val m = live ?: return null
        // The top of the overlaid view is what Undo removes.
        val top = overlayVisitsOf(m).lastOrNull { !it.isCurrent }
            ?: return lastCloser?.takeIf { redoCloserFits(it.legKey, legKeyOf(m)) }
        // A bust keeps no score — rebuild a total that busts.
        return RedoVisit(
            top.side,
            legKeyOf(m),
            if (top.bust) redoBustTotal(m.optInt("remainingP${top.side}", 0)) else top.score,
        )
    }

    /** The smallest possible three-dart total above [rem]. */
    private fun redoBustTotal(rem: Int): Int =
        ((rem + 1).coerceAtLeast(1)..180).firstOrNull { it !in IMPOSSIBLE_3_DART_TOTALS } ?: 0

    private fun redoReady(): Boolean {
        val top = redoStack.lastOrNull() ?: return false
        val m = live ?: return false
        return outboxTakes() && top.side == sideOf(m) && top.legKey == legKeyOf(m) // The Undo scope rule.
    }

    private fun redoLast() {
        if (!redoReady()) return
        val v = redoStack.removeAt(redoStack.size - 1)
        enqueueVisit(v.total, v.dart, redo = true)
    }

    /** The Undo and Redo pills side by side. */
    private fun headUndoRedo(enabled: Boolean): View = hrow(ctx, 0, dp(ctx, 6)).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(headUndoControl(enabled),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(ctx, 36)))
        val redoReady = redoReady()
        addView(dsOutlinePill(ctx, "\u21b7 Redo", if (redoReady) 0xFF22D3EE.toInt() else 0xFF8A94AD.toInt()) {
            // Re-checked at tap, because the state may have moved since the pill was drawn.
            if (redoReady()) redoLast()
        }.apply {
            contentDescription = "Bring back the undone visit"
            if (!redoReady) alpha = 0.45f
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(ctx, 36)))
    }

    private var undoLockAt = 0L
    private var undoLockKey: String? = null

    private fun undoLast() {
        if (undoing) return // no stacking behind an in-flight repair
        val now = System.currentTimeMillis()
        // The lock key is the leg plus its visit count, so a tap after the count changes is judged
        // as new.
        val key = live?.let { "${legKeyOf(it)}:${legSides().size}" } ?: "none"
        if (!undoTapAllowed(undoLockKey, undoLockAt, key, now)) return
        undoLockKey = key
        undoLockAt = now
        // Taken before anything is removed, because removal changes what the top is.
        redoPending = redoCapture() // Snapshot at tap.
        val box = outbox
        if (box != null && box.entries().isNotEmpty()) {
            val cancelled = box.removeLastUnsent()
            if (cancelled != null) {
                redoPending?.let { redoStack.add(it) }
                redoPending = null
                padNote = undoLocalText(
                    live?.optJSONObject("player${cancelled.side}")?.str("displayName"),
                    cancelled.total,
                )
                typed = ""
                askDarts = emptyList()
                redraw()
                return
            }
            // Unsent but nothing cancellable means a visit is in flight. Undoing the server top
            // now would race it.
            if (box.unsent() > 0) {
                padNote = "Saving the last visit \u2014 try Undo in a moment."
                redraw()
                return
            }
            // Everything was acked: undo the server top.
        }
        // Reached with no outbox, an empty outbox, or everything acked.
        undoVisit()
    }

    private var busy = false
    private var bullPending = false
    private var editing: Int? = null
    private var undoLeft = 0
    private var undoing = false
    private val queue = ArrayList<Int>()
    private var stamp = ""
    private var askDarts: List<Int> = emptyList()
    private var askOpened = false
    private var openedAnswer: Boolean? = null

    /** Submit a visit. [dart] names the checkout dart when it is already known.
     *  A correction of an earlier visit is patched on the server or replayed. */
    private fun submitVisit(total: Int, dart: Int?) {
        if (busy) return
        val m = live
        val thrower = if (m != null) sideOf(m) else 0

        // "Did you open?" fork for a side that has not opened yet.
        if (dart == null && editing == null && openedAnswer == null && m != null
            && sideNotOpened(m, thrower) != null
        ) {
            // A total of 0 skips the question and counts as not opened.
            if (total != 0) {
                askOpened = true
                typed = total.toString()
                padOpen = true
                padNote = null
                redraw()
                return
            }
            openedAnswer = false // a scored 0 is, truly, a miss
        }

        // Offline buffer: a new visit joins the buffer while it takes visits;
        // a correction waits for the unsent tail and says so.
        val box = outbox
        if (box != null) {
            // A correction would shift indices under unsent visits, so it waits for the outbox to
            // drain.
            if (editing != null && outboxHas()) {
                padNote = "Visits are still being sent \u2014 correct it in a moment."
                redraw(); return
            }
            if (outboxTakes()) { enqueueVisit(total, dart); return }
        }

        if (queue.isNotEmpty()) {
            // Replacing the head visit that undo stepped back to.
            queue[0] = total
        }

        // Deep correction: server-side patch.
        val patchAt = editing?.takeIf {
            // Only a visit outside the editable range, with no replay pending, is patched on the
            // server.
            queue.isEmpty() && eventMatch && it !in editableVisits(legSides())
        }
        if (patchAt != null) {
            patchDeepVisit(patchAt, total)
            return
        }

        // A fresh visit (or a head fix) that needs a leg replay first.
        if (queue.isEmpty()) {
            // The corrected total goes first, then the plan's replay totals. plan.undo visits are
            // stepped back before them.
            editing?.let { editPlan(legScores(), it) }?.let { plan ->
                undoLeft = plan.undo
                queue.add(total)
                queue.addAll(plan.replay)
            } ?: queue.add(total)
        }
        stepQueue(dart)
    }

    /** Patches a visit deeper in the leg on the server. */
    private fun patchDeepVisit(index: Int, total: Int) {
        if (busy) return
        val m = live ?: return
        val sides = legSides()
        val scores = legScores()
        // Sides and scores are captured before the async read, so the callback sees the leg as it
        // was at tap.
        val side = sides.getOrNull(index) ?: return
        val participantId = m.optJSONObject("player$side")?.str("participantId")
        // Set before the request, so a second submit or patch is ignored until the finish clears
        // it.
        busy = true
        redraw()
        Api.matchDocument(ctx, matchId) { r ->
            onDeepVisitDocument(index, participantId, scores, total, r)
        }
    }

    /** Ends a deep-visit patch and shows [padNote] on the pad. */
    private fun patchDeepVisitFinish(padNote: String?) {
        busy = false
        this.padNote = padNote
        editing = null
        // A tablet keeps the pad open, and a phone closes it.
        padOpen = tablet
        typed = ""
        stamp = ""
        redraw()
        restartPulse()
    }
}
