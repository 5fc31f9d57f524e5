package com.zenvotor.app.ui

import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.allowedCheckoutDarts
import com.zenvotor.app.core.needsCheckoutDart
import com.zenvotor.app.core.predictedRemaining
import com.zenvotor.app.core.predictedVisitScore
import com.zenvotor.app.core.undoRefusalText
import com.zenvotor.app.core.visitRefusalText
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Perf
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

class WatchScreen(
    private val nav2: Nav?,
    private val matchId: String,
    private val online: Boolean,
    /** The practice game driving this screen; null for a real match. */
    private val practice: WatchPractice?,
    private val tablet: Boolean,
    /** Label of the "back" buttons. */
    private val backLabel: String,
    internal val body: LinearLayout,
    internal val pulseHandler: Handler
) : Screen() {

    private var live: JSONObject? = null
    private var busy = false

    /** A decider bull-off is pending. */
    private var bullPending = false

    /** A note shown with the bull-off, or null. */
    private var bullNote: String? = null

    /** Undo: a count of consecutive current-leg visits to reverse, or 0 idle. */
    private var undoLeft = 0
    private var undoing = false

    /** The server reported the win condition reached by a visit. */
    private var wonByVisit = false

    /** Entry pad open — reopened after a refused or unconfirmed visit. */
    private var padOpen = false

    /** The index of the visit being corrected, or null. */
    private var editing: Int? = null

    /** A note shown under the pad, or null. */
    private var padNote: String? = null

    internal var pulseGen = 0

    /**
     * The visit the thrower is on, typed into the pad. It lives here rather than on the pad so the
     * pad can be rebuilt under it.
     */
    private var typed = ""

    /** Checkout-dart counts to choose from, or empty when none is asked. */
    private var askDarts: List<Int> = emptyList()

    /** Visit totals still to send, in order. */
    private val queue = ArrayList<Int>()

    private var openedAnswer: Boolean? = null

    private var stamp = ""

    /** The turn on screen is a prediction of the visit just sent, not yet answered by the server. */
    private var optimistic = false

    private val pulse = object : Runnable {
        override fun run() {
            redraw()
        }
    }

    /**
     * Answer to the leg read-back of a deep visit correction: the visit is patched only if it still
     * belongs to the expected player and still holds the total that was shown.
     */
    private fun patchDeepVisitRead(index: Int, playerId: String?, totals: List<Int>, newTotal: Int, r: Api.Res) {
        val visits = (r as? Api.Res.Ok)?.json?.optJSONArray("legs")
            ?.let { legs -> legs.optJSONObject(legs.length() - 1) }
            ?.optJSONArray("visits")
        if (visits == null) {
            finishDeepVisit("The score has just changed. Check it and try again.")
            return
        }
        // Visits are matched by position after sorting on visitNumber, so index has to count the
        // same finished visits, in the same order, as the totals that were shown.
        val visit = (0 until visits.length()).mapNotNull { visits.optJSONObject(it) }
            .sortedBy { it.optInt("visitNumber") }
            .getOrNull(index)
        // A bust counts as 0 and a missing visit as -1, so a missing visit never matches a shown
        // total of zero or more.
        val total = when {
            visit == null -> -1
            visit.optBoolean("bust", false) -> 0
            else -> {
                val darts = visit.optJSONArray("darts")
                (0 until (darts?.length() ?: 0)).sumOf { darts!!.optJSONObject(it)?.optInt("score", 0) ?: 0 }
            }
        }
        val id = if (visit != null) str(visit, "id") else null
        // A null playerId skips the owner check, and a visit without an id is never patched.
        if (visit != null && id != null && (playerId == null || str(visit, "playerId") == playerId)) {
            val shown = totals.getOrNull(index)
            // The patch goes out only if the server still holds the total that was on screen;
            // otherwise the user is asked to check the score again.
            if (shown != null && total == shown) {
                Api.matchPatchVisitTotal(ctx, matchId, id, newTotal) { pr ->
                    when (pr) {
                        is Api.Res.Ok -> finishDeepVisit("Visit corrected.")
                        is Api.Res.Err -> finishDeepVisit(
                            when (pr.reason) {
                                "later_visit_conflict" -> "This change breaks a later visit \u2014 edit the later one first."
                                "leg_completed" -> "This leg is already finished."
                                else -> undoRefusalText(pr.code, pr.reason ?: pr.message)
                                    .takeIf { pr.code == 423 || pr.code == 401 || pr.code == 403 } ?: pr.message
                            }
                        )
                    }
                }
                return
            }
        }
        finishDeepVisit("The score has just changed. Check it and try again.")
    }

    /**
     * The turn as it will look once the server accepts a visit of [total], or null when it can't be
     * predicted here.
     */
    private fun optimisticLive(total: Int, perDartOk: Boolean = false): JSONObject? {
        val live = live ?: return null
        val practice = practice ?: return null
        // A visit is predicted only for an offline practice turn that is not the bot's, with no
        // camera, no pending bull-off, no win yet and scoring allowed.
        if (online || camOn || bullPending || wonByVisit || !mayScore) return null
        if ((str(live, "status") ?: "in_progress") != "in_progress" || wonSide() != 0) return null
        val side = sideOf(live)
        // Side 0 means no thrower is known. A per-dart turn is predicted only when perDartOk is
        // set.
        if (side == 0 || side == practice.botSide || (perDart(live, side) && !perDartOk)) return null
        val before = live.optInt("remainingP$side", -1)
        val after = predictedRemaining(total, before) ?: return null
        // The JSON round trip gives a separate copy, so live stays untouched and can be put back
        // if the server refuses.
        val next = try {
            JSONObject(live.toString())
        } catch (e: Exception) {
            return null
        }
        val visits = next.optJSONArray("currentLegVisits") ?: JSONArray().also { next.put("currentLegVisits", it) }
        val mine = "player${side}Score"
        // 3 - side swaps 1 and 2: side 1 gives thrower 2.
        var thrower = 3 - side
        val theirs = "player${thrower}Score"
        val score = predictedVisitScore(total, before)
        // A current row that already holds this side's placeholder score is filled in and closed;
        // otherwise a finished row is added with the other side's score null.
        val open = visits.optJSONObject(visits.length() - 1)
            ?.takeIf { it.optBoolean("isCurrent", false) && !it.isNull(mine) }
        if (open != null) {
            open.put(mine, score).put("isCurrent", false)
        } else {
            visits.put(
                JSONObject().put("visitNumber", visits.length() + 1)
                    .put(mine, score).put(theirs, JSONObject.NULL).put("isCurrent", false)
            )
        }
        val solo = isSoloPractice(live)
        // In solo practice the same side throws the next visit.
        if (solo) thrower = side
        visits.put(
            JSONObject().put("visitNumber", visits.length() + 1)
                .put("player${thrower}Score", 0).put("player${3 - thrower}Score", JSONObject.NULL)
                .put("isCurrent", true)
        )
        next.put("remainingP$side", after)
        // Thrower ids change only when the turn passes to the other side.
        if (!solo) {
            val player = next.optJSONObject("player$thrower")
            next.put("currentThrowerPlayerId", player?.let { str(it, "userId") } ?: JSONObject.NULL)
            next.put("currentThrowerSideParticipantId", player?.let { str(it, "participantId") } ?: JSONObject.NULL)
        }
        return next
    }

    /** The side of every finished visit in the current leg. */
    private fun legSides(): List<Int> {
        val sides = ArrayList<Int>()
        val visits = live?.optJSONArray("currentLegVisits") ?: return sides
        for (i in 0 until visits.length()) {
            val v = visits.optJSONObject(i) ?: continue
            if (v.optBoolean("isCurrent", false)) continue
            // player1Score wins when both are set. Rows with neither set are skipped here and in
            // legScores, so the two lists line up by index.
            if (!v.isNull("player1Score")) sides += 1
            else if (!v.isNull("player2Score")) sides += 2
        }
        return sides
    }

    /** The score of every finished visit in the current leg. */
    private fun legScores(): List<Int> {
        val scores = ArrayList<Int>()
        val visits = live?.optJSONArray("currentLegVisits") ?: return scores
        for (i in 0 until visits.length()) {
            val v = visits.optJSONObject(i) ?: continue
            if (v.optBoolean("isCurrent", false)) continue
            scores += if (!v.isNull("player1Score")) {
                v.optInt("player1Score")
            } else {
                if (v.isNull("player2Score")) continue
                v.optInt("player2Score")
            }
        }
        return scores
    }

    /** Runs the pending undos, then sends the queued visits one at a time. */
    private fun stepQueue(dart: Int?) {
        // All pending undos run before any queued visit is sent. One refused undo drops the queue
        // and the edit.
        if (undoLeft > 0) {
            busy = true
            redraw()
            Api.matchUndo(ctx, matchId) { r ->
                busy = false
                if (r is Api.Res.Ok) {
                    undoLeft--
                    stepQueue(null)
                } else {
                    queue.clear()
                    undoLeft = 0
                    editing = null
                    val err = r as Api.Res.Err
                    padNote = undoRefusalText(err.code, err.reason ?: err.message)
                    redraw()
                }
            }
            return
        }
        val visit = queue.firstOrNull()
        if (visit == null) {
            finishQueue()
            return
        }
        busy = true
        padNote = null
        val before = live
        // An expected-state check is sent only for a single plain visit, never during a correction
        // or an undo.
        val expect = if (undoLeft == 0 && queue.size == 1 && editing == null) undoExpect() else null
        val predicted =
            if (dart == null && undoLeft == 0 && queue.size == 1 && editing == null && askDarts.isEmpty()) {
                optimisticLive(visit)
            } else null
        val sent = Perf.now()
        if (predicted != null) {
            live = predicted
            stamp = ""
            optimistic = true
            typed = ""
            // On the tablet the pad stays open for the next visit.
            if (!tablet) padOpen = false
            // Removing the pending pulse keeps a scheduled redraw from running over the predicted
            // turn.
            pulseGen++
            pulseHandler.removeCallbacks(pulse)
        }
        redraw()
        if (predicted != null && Perf.on(ctx)) {
            // The log line is posted, so it runs after the redraw queued above.
            body.post {
                Perf.log(ctx, "visit $visit: turn shown ${Perf.now() - sent} ms after Enter (optimistic)")
            }
        }
        Api.matchVisit(ctx, matchId, visit, dart, expect, openedAnswer) { r ->
            busy = false
            // The resync runs before a refused prediction is taken back.
            resyncIfChanged(r)
            val wasOptimistic = optimistic
            optimistic = false
            Perf.log(
                ctx,
                "visit $visit: server answered ${Perf.now() - sent} ms after Enter" +
                    if (wasOptimistic) " (turn was already shown)" else " (screen waited)"
            )
            // A predicted turn the server didn't simply accept is taken back.
            if (wasOptimistic && !(r is Api.Res.Ok && !needsCheckoutDart(r.json?.let { str(it, "result") }))) {
                live = before
                stamp = ""
                padOpen = true
                restartPulse()
            }
            when (r) {
                is Api.Res.Ok -> {
                    if (needsCheckoutDart(r.json?.let { str(it, "result") })) {
                        val allowed = r.json?.optJSONArray("allowedCheckoutDarts")
                        val offered = ArrayList<Int>()
                        if (allowed != null) for (i in 0 until allowed.length()) offered += allowed.optInt(i, 0)
                        val darts = allowedCheckoutDarts(offered)
                        // When only one checkout-dart count is allowed, the visit is resent with
                        // it and no question is asked.
                        if (darts.size == 1) {
                            stepQueue(darts[0])
                            return@matchVisit
                        }
                        askDarts = darts
                        // The visit stays typed while the checkout question is open.
                        typed = visit.toString()
                        redraw()
                        return@matchVisit
                    }
                    // A visit leaves the queue only once the server accepts it without asking for
                    // checkout darts.
                    if (queue.isNotEmpty()) queue.removeAt(0)
                    askDarts = emptyList()
                    openedAnswer = null
                    if (r.json?.optBoolean("winConditionReached", false) == true) wonByVisit = true
                    // Visits still queued behind a leg-ending visit are dropped.
                    if (r.json?.optBoolean("legFinished", false) == true && queue.isNotEmpty()) {
                        val dropped = queue.size
                        queue.clear()
                        finishQueue()
                        padNote = "The leg finished during the correction \u2014 $dropped later " +
                            (if (dropped == 1) "visit was" else "visits were") + " dropped."
                        redraw()
                        return@matchVisit
                    }
                    // A decider stops the queue and opens the bull-off.
                    if (r.json?.optBoolean("deciderRequired", false) == true) {
                        val dropped = queue.size
                        queue.clear()
                        bullPending = true
                        bullNote = null
                        padNote = if (dropped > 0) {
                            "Stopped: the visit limit was reached. $dropped visits were not entered."
                        } else null
                        finishQueue()
                        checkBull(true)
                        return@matchVisit
                    }
                    if (queue.isEmpty()) {
                        // After an accepted prediction the pad was already cleared, so anything
                        // typed since is kept.
                        finishQueue(wasOptimistic)
                    } else {
                        redraw()
                        stepQueue(null)
                    }
                }
                is Api.Res.Err -> {
                    val dropped = queue.size
                    queue.clear()
                    undoLeft = 0
                    editing = null
                    if (wasOptimistic) {
                        // A refused predicted visit is put back into the pad so it can be
                        // corrected.
                        typed = visit.toString()
                        padOpen = true
                    }
                    // The count includes the refused visit: 3 queued visits give "3 visits still
                    // to re-enter".
                    padNote = if (dropped > 1) {
                        "Stopped: " + visitRefusalText(r.code, r.reason) + " $dropped visits still to re-enter."
                    } else {
                        visitRefusalText(r.code, r.reason)
                    }
                    if (r.reason == "match_on_other_board") onBoardHold(r)
                    redraw()
                }
            }
        }
    }

    private fun finishQueue(keepTyped: Boolean = false) {
        // This is read before editing, undoLeft and askDarts are reset below.
        val freshPad = tablet && editing == null && undoLeft == 0 && askDarts.isEmpty()
        if (!keepTyped) padOpen = false
        editing = null
        undoLeft = 0
        if (!keepTyped) typed = ""
        askDarts = emptyList()
        stamp = ""
        if ((keepTyped || freshPad) && tablet) {
            // With a bot in the game, or when the pad can't be repainted on its own, the whole
            // screen is redrawn.
            if ((practice?.botSide ?: 0) != 0 || !paintTyped()) redraw()
        } else {
            redraw()
        }
        toTop()
        restartPulse()
    }

    /** The buttons under a finished match on the tablet. */
    private fun tabletEndButtons(won: Int, canUndo: Boolean): LinearLayout {
        fun lp(top: Int) = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(ctx, top) }

        val column = LinearLayout(ctx)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.TOP
        val nav = nav2
        val practice = practice
        if (practice != null) {
            column.addView(uiPrimary(ctx, "Play again") { practice.again() }, lp(0))
            val back = uiSecondary(ctx, "\u2190  $backLabel") {
                // Leaving goes through askLeave before the screen is popped.
                if (nav != null) askLeave { nav.pop() }
            }
            back.maxLines = 1
            back.ellipsize = TextUtils.TruncateAt.END
            back.minHeight = dp(ctx, 48)
            column.addView(back, lp(10))
        } else {
            val back = uiPrimary(ctx, "\u2190  $backLabel") { backToEvent() }
            back.maxLines = 1
            back.ellipsize = TextUtils.TruncateAt.END
            column.addView(back, lp(0))
            if (nav != null) {
                // Offline, an unfinished match offers to finish before showing statistics.
                val done = (live?.let { str(it, "status") } ?: "") == "completed"
                val stats = uiSecondary(
                    ctx,
                    if (busy) "\u2026"
                    else if (!done && !online) "Finish & view statistics  \u2192"
                    else "View statistics  \u2192"
                ) { openStats(nav, done) }
                stats.maxLines = 1
                stats.ellipsize = TextUtils.TruncateAt.END
                stats.minHeight = dp(ctx, 48)
                column.addView(stats, lp(10))
            }
        }
        if (canUndo) {
            column.addView(
                dsSecondaryButton(ctx, R.drawable.ic_undo, if (!undoing) "Undo last visit" else "\u2026", !undoing) {
                    undoLast()
                },
                lp(10)
            )
        }
        if (formatChangeShown(live)) {
            column.addView(
                dsSecondaryButton(ctx, R.drawable.ic_edit, "Change format", !busy) { openFormat() },
                lp(10)
            )
        }
        if (practice != null) {
            val note = label(ctx, "Practice doesn't count towards your stats.", 12f, 0xFF8A94AD.toInt())
            note.gravity = Gravity.CENTER
            column.addView(note, lp(12))
        }
        return column
    }

    /** The height [tabletEndButtons] takes, in dp. */
    private fun endButtonsDp(canUndo: Boolean): Double =
        (if (canUndo) 58.0 else 0.0) + 110.0 +
            (if (formatChangeShown(live)) 58.0 else 0.0) +
            (if (practice != null) 32.0 else 0.0)
}
