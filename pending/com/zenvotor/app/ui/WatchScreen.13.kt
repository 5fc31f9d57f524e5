package com.zenvotor.app.ui

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zenvotor.app.core.OverlayVisit
import com.zenvotor.app.core.PDart
import com.zenvotor.app.core.awaitingLegId
import com.zenvotor.app.core.outboxLegKey
import com.zenvotor.app.core.throwingSide
import com.zenvotor.app.core.undoRefusalText
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.VisitOutbox
import com.zenvotor.app.net.str
import org.json.JSONObject

class WatchScreen(
    app: App,
    private val matchId: String,
    // set for a practice game against a bot
    private val practice: WatchPractice? = null,
    private val tablet: Boolean = false,
) : Screen(app) {

    private var live: JSONObject? = null
    private var busy = false
    private var padOpen = false
    // null = adding a visit; else the visit being corrected
    private var editing: Int? = null
    private var leftMode = false
    private val queue = arrayListOf<Int>()
    // per-dart building state
    private val pdDarts = arrayListOf<PDart>()
    private var stamp = ""          // last header stamp the lines were painted for
    private var lost = false
    private var typed = ""          // typed digits, current/new input
    private var askDarts: List<Int> = emptyList()
    private var padNote: String? = null             // note shown in the pad
    private var wonByVisit = false                  // decided by a leg won at the current visit
    private var wonSeenInSnapshot = false
    private var bullPending = false
    private var bullLegId: String? = null
    // The active leg's number from the same read (null = unknown).
    private var bullLegNumber: Int? = null
    private var bullLimit: Int? = null        // the per-player visit limit (null = none)
    private var visitLimitPer: Int? = null    // …or null when the limit is turned off
    private var bullChecking = false          // a bull read is in flight
    // when the last bull read started
    private var bullCheckedAt = 0L
    private var bullNote: String? = null
    private val redoStack = arrayListOf<RedoVisit>()   // redo: visits rolled back, newest last
    private var redoPending: RedoVisit? = null         // set by a successful undo: the visit rolled back,
                                                       // pushed to redoStack only once the server confirms
                                                       // (undone)
    private val botShown = arrayListOf<PDart>()
    private var undoLeft = 0
    private var undoing = false     // undo or starter-swap request in flight
    private var askOpened = false
    private var openedAnswer: Boolean? = null
    private var pulsing = false
    private val pulseHandler = Handler(Looper.getMainLooper())
    /**
     * Retries are never forced, so they respect the 4 s window.
     */
    private val bullRetry = Runnable { checkBull(false) }
    /**
     * Practice games never get an outbox. It is built on first use.
     */
    private val outbox: VisitOutbox? by lazy { if (practice == null) VisitOutbox(ctx, matchId) else null }

    // Reply to setting the deciding leg's first thrower.
    private fun decidingStarterSet(startId: String, keyId: String, keyName: String, elseName: String, r: Api.Res) {
        // The reply names keyName when the chosen starter is the key player, else elseName.
        padNote = when (r) {
            is Api.Res.Ok -> (if (startId == keyId) keyName else elseName) + " starts the deciding leg."
            is Api.Res.Err -> if (r.reason == "starting_player_locked")
                "The deciding leg has already started \u2014 the order stays." else r.message
        }
        redraw()
        restartPulse()
    }

    // With [ask], the closer player picks who throws first; otherwise the closer player starts.
    private fun chooseDecidingStarter(
        ask: Boolean,
        layout: LinearLayout,
        onStart: () -> Unit,
        keyId: String,
        keyName: String,
        elseName: String,
        closerId: String,
        closerName: String,
        otherId: String,
        otherName: String,
    ) {
        if (!ask) {
            // Without asking, the closer player starts, so closerId is both starter and closer.
            maybeAskDecidingBullStartWith(onStart, keyId, keyName, elseName, closerId, closerId)
            return
        }
        layout.removeAllViews()
        val question = label(ctx, "$closerName is closer \u2014 who throws first?", 14f, 0x99FFFFFF.toInt())
        question.setPadding(0, 0, 0, dp(ctx, 12))
        layout.addView(question, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        layout.addView(
            uiPrimary(ctx, "$closerName throws first") {
                maybeAskDecidingBullStartWith(onStart, keyId, keyName, elseName, closerId, closerId)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        val letOther = uiSecondary(ctx, "Let $otherName start") {
            maybeAskDecidingBullStartWith(onStart, keyId, keyName, elseName, otherId, closerId)
        }
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.topMargin = dp(ctx, 10)
        layout.addView(letOther, params)
    }

    // Button handlers of the deciding-bull prompt.
    private fun decidingBullFirst(
        p1Id: String, p1Name: String, p2Id: String, p2Name: String,
        ask: Boolean, layout: LinearLayout, onStart: () -> Unit,
    ) {
        // The first player is the key player here; decidingBullSecond makes the second player the
        // key.
        chooseDecidingStarter(ask, layout, onStart, p1Id, p1Name, p2Name, p1Id, p1Name, p2Id, p2Name)
    }

    private fun decidingBullSecond(
        p1Id: String, p1Name: String, p2Id: String, p2Name: String,
        ask: Boolean, layout: LinearLayout, onStart: () -> Unit,
    ) {
        chooseDecidingStarter(ask, layout, onStart, p2Id, p2Name, p1Name, p1Id, p1Name, p2Id, p2Name)
    }

    private fun maybeCheckBull(playing: Boolean, side: Int) {
        if (!playing) return
        // Read when a bull is pending but its leg is unknown, when a bull is pending while a side
        // is on throw (so it can clear), or when nothing is pending but no side is on throw.
        if (bullPending && (bullLegId == null || side != 0) || !bullPending && side == 0) {
            checkBull(false)
        }
    }

    // At most one read per 4 s unless forced; otherwise retry when the window ends.
    private fun checkBull(force: Boolean) {
        val now = System.currentTimeMillis()
        if (!bullChecking && (force || now - bullCheckedAt >= 4000L)) {
            bullChecking = true
            bullCheckedAt = now
            Api.matchRead(ctx, matchId) { r ->
                bullChecking = false
                val legsArr = (r as? Api.Res.Ok)?.json?.optJSONArray("legs")
                if (legsArr == null) {
                    // A failed read while a bull is pending with no known leg is forced again
                    // after 4 s, but only while the pulse runs.
                    if (bullPending && bullLegId == null && pulsing) {
                        pulseHandler.postDelayed({ if (pulsing) checkBull(true) }, 4000L)
                    }
                    return@matchRead
                }
                val legs = ArrayList<JSONObject>()
                for (i in 0 until legsArr.length()) {
                    legsArr.optJSONObject(i)?.let { legs.add(it) }
                }
                // Sort by set and then leg so the order fits awaitingLegId and lastOrNull is the
                // newest leg. A missing setNumber counts as set 1.
                legs.sortWith(compareBy<JSONObject>({ it.optInt("setNumber", 1) }, { it.optInt("legNumber", 0) }))
                // Legs without an id are passed as "" so both lists stay the same length and in
                // the same order.
                val awaiting = awaitingLegId(legs.map { str(it, "id") ?: "" }, legs.map { str(it, "status") })
                val json = (r as? Api.Res.Ok)?.json
                // A limit of zero or less is stored as null, meaning no limit.
                bullLimit = json?.optInt("visitLimitPerPlayer", 0)?.takeIf { it > 0 }
                // visitLimitPer changes only for event matches; otherwise it keeps its last value.
                if (json != null && eventMatch) {
                    visitLimitPer = if (json.optBoolean("visitLimitEnabled", false)) bullLimit else null
                }
                bullLegNumber = legs.lastOrNull()?.optInt("legNumber", 0)?.takeIf { it > 0 }
                // Redraw only when the pending flag or the awaited leg changed, not on every read.
                val before = bullPending to bullLegId
                bullPending = awaiting != null
                bullLegId = awaiting
                if (!bullPending) bullNote = null
                if (before != (bullPending to bullLegId)) redraw()
            }
            return
        }
        // Drop any queued retry first so repeated calls keep only one pending. Example: last read
        // 1 s ago gives a retry in 3 s, never sooner than 250 ms; with a read in flight it waits
        // the full 4 s.
        pulseHandler.removeCallbacks(bullRetry)
        pulseHandler.postDelayed(
            bullRetry,
            if (!bullChecking) (4000L - (now - bullCheckedAt)).coerceAtLeast(250L) else 4000L,
        )
    }

    private fun closePad() {
        // While a request is in flight the pad stays open.
        if (busy) return
        // Count before the queue is cleared: only while correcting, with no rolled-back visits
        // left to undo, do queued visits count as dropped.
        val dropped = if (editing != null && undoLeft == 0) queue.size else 0
        padOpen = false
        editing = null
        leftMode = false
        queue.clear()
        undoLeft = 0
        typed = ""
        askDarts = emptyList()
        padNote = if (dropped > 0)
            "Cancelled: $dropped rolled-back " + (if (dropped == 1) "visit was" else "visits were") + " not re-entered."
        else null
        redraw()
        toTop()
    }

    private fun startEdit(index: Int, current: Int?) {
        // Corrections are refused if either player enters per dart.
        if (perDart(live, 1) || perDart(live, 2)) {
            padNote = "Corrections work per visit. Switch the input to Per visit first."
            redraw()
            return
        }
        if (bullPending) {
            padNote = "The bull decides this leg first."
            redraw()
            return
        }
        if (wonSide() != 0 || wonByVisit) {
            padNote = "The match is decided. Use Undo to reopen the last visit."
            redraw()
            return
        }
        // Any outbox entry, even a confirmed one, blocks a correction until the outbox is empty.
        if (outboxHas()) {
            padNote = "Visits are still being sent \u2014 correct it in a moment."
            redraw()
            return
        }
        editing = index
        padOpen = true
        typed = current?.toString() ?: ""
        askDarts = emptyList()
        padNote = null
        queue.clear()
        undoLeft = 0
        redraw()
    }

    private fun tapKey(k: String) {
        when (k) {
            "C" -> {
                typed = ""
                askDarts = emptyList()
            }
            "\u232b" -> {
                if (typed.isNotEmpty()) typed = typed.dropLast(1)
                askDarts = emptyList()
            }
            else -> if (typed.length < 3) {
                typed += k
                askDarts = emptyList()
            }
        }
        // Any key clears the open/answer state and the note, so a stale prompt never outlives new
        // input.
        askOpened = false
        openedAnswer = null
        padNote = null
        // On a tablet, when only the typed digits need repainting, the full redraw is skipped.
        if (tablet && paintTyped()) return
        redraw()
    }

    private fun undoVisit() {
        if (undoing || busy) return
        val botSide = practice?.botSide ?: 0
        // 3 - botSide is the human side. With no human visit in this leg there is nothing to undo.
        if (botSide != 0 && !legSides().contains(3 - botSide)) {
            padNote = "Nothing of yours to undo in this leg yet."
            redraw()
            return
        }
        undoing = true
        padNote = null
        redraw()
        Api.matchUndo(ctx, matchId, expect = undoExpect()) { r0 ->
            resyncIfChanged(r0)
            if (botSide != 0 && r0 is Api.Res.Ok) {
                // Against a bot, undo once more if the bot is now to throw.
                Api.matchLiveSnapshot(ctx, matchId) { s ->
                    val m = (s as? Api.Res.Ok)?.json?.optJSONObject("match")
                    // A second undo runs only if the bot is now on throw. If it fails, the first
                    // undo's success is still reported, since that one already went through.
                    if (m != null && sideOf(m) == botSide) {
                        Api.matchUndo(ctx, matchId) { r1 -> undone(if (r1 is Api.Res.Ok) r1 else r0) }
                    } else {
                        undone(r0)
                    }
                }
            } else {
                undone(r0)
            }
        }
    }

    // The first thrower may only be swapped before any dart of the match.
    private fun swapReady(m: JSONObject?, side: Int): Boolean {
        if (m == null || !eventMatch || !mayScore || side == 0 || bullPending || wonSide() != 0) return false
        if ((str(m, "status") ?: "in_progress") != "in_progress") return false
        // Any leg or set won means the match has begun.
        if (m.optInt("legsP1", 0) + m.optInt("legsP2", 0) + m.optInt("setsP1", 0) + m.optInt("setsP2", 0) > 0) return false
        if (legSides().isNotEmpty() || pdDarts.isNotEmpty()) return false
        // No visit list means no dart yet.
        val visits = m.optJSONArray("currentLegVisits") ?: return true
        for (i in 0 until visits.length()) {
            val v = visits.optJSONObject(i) ?: continue
            // Only a positive score for either player blocks the swap.
            if (!v.isNull("player1Score") && v.optInt("player1Score") > 0 ||
                !v.isNull("player2Score") && v.optInt("player2Score") > 0
            ) return false
        }
        return true
    }

    private fun swapThrower(side: Int) {
        val live = this.live ?: return
        if (undoing || busy) return
        // The swap hands the first throw to the player on the other side.
        val other = live.optJSONObject("player" + (3 - side)) ?: return
        val participantId = str(other, "participantId") ?: return
        // Shares the undo flag, so an undo and a starter swap can never be in flight together.
        undoing = true
        padNote = null
        redraw()
        Api.matchSetStartingPlayer(ctx, matchId, participantId) { r ->
            undoing = false
            val ok = r is Api.Res.Ok
            padNote = when (r) {
                is Api.Res.Ok -> (str(other, "displayName") ?: "The other player") + " throws first."
                is Api.Res.Err -> if (r.reason == "starting_player_locked")
                    "The first thrower can only be changed before the first dart of the match."
                else r.message
            }
            if (ok) {
                typed = ""
                leftMode = false
                // Clearing the stamp forces the lines to repaint after the thrower changed.
                stamp = ""
            }
            redraw()
            restartPulse()
        }
    }

    private fun sideOf(m: JSONObject): Int {
        val p1 = m.optJSONObject("player1")
        val p2 = m.optJSONObject("player2")
        return throwingSide(
            str(m, "currentThrowerPlayerId"),
            str(m, "currentThrowerSideParticipantId"),
            p1?.let { str(it, "userId") },
            p1?.let { str(it, "participantId") },
            p2?.let { str(it, "userId") },
            p2?.let { str(it, "participantId") },
        )
    }

    private fun undone(r: Api.Res) {
        undoing = false
        when (r) {
            is Api.Res.Ok -> {
                botShown.clear()
                // The rolled-back visit becomes redoable only now that the server confirmed the
                // undo.
                redoPending?.let { redoStack.add(it) }
                redoPending = null
                padNote = if (!perDart(live, 1) && !perDart(live, 2)) "Last visit rolled back." else "Last dart rolled back."
                // Keeps the outbox in step with the visit the server just removed.
                outbox?.dropLastConfirmed()
                // An undo reopens the leg, so any win seen before no longer holds.
                wonByVisit = false
                wonSeenInSnapshot = false
                editing = null
                stamp = ""
                redraw()
                toTop()
                restartPulse()
            }
            is Api.Res.Err -> {
                padNote = undoRefusalText(r.code, r.reason ?: r.message)
                redraw()
            }
        }
    }

    // Unsent visits dim once the network failed or a visit waits longer than 1.5 s.
    private fun dimUnsent(): Boolean {
        val outbox = outbox ?: return false
        if (lost || outbox.lastFailedNetwork) return true
        val now = System.currentTimeMillis()
        // Example: an entry not yet confirmed and created 2 s ago dims; one created 1 s ago does
        // not.
        return outbox.entries().any { it.status != "confirmed" && now - it.createdAt > 1500L }
    }

    private fun outboxUnsent(): Int = outbox?.unsent() ?: 0

    private fun outboxHas(): Boolean = outbox?.entries()?.isNotEmpty() == true

    private fun legKeyOf(m: JSONObject): String =
        outboxLegKey(m.optInt("setsP1", 0), m.optInt("setsP2", 0), m.optInt("legsP1", 0), m.optInt("legsP2", 0))

    private fun overlayVisitsOf(m: JSONObject): List<OverlayVisit> {
        val visits = m.optJSONArray("currentLegVisits") ?: return emptyList()
        val out = ArrayList<OverlayVisit>(visits.length())
        for (i in 0 until visits.length()) {
            val v = visits.optJSONObject(i) ?: continue
            // Player 1 is checked first. A visit with neither score is skipped.
            val side = when {
                !v.isNull("player1Score") -> 1
                !v.isNull("player2Score") -> 2
                else -> continue
            }
            out.add(
                OverlayVisit(
                    side,
                    v.optInt("player${side}Score", 0),
                    v.optBoolean("isCurrent", false),
                    v.optBoolean("pending", false),
                    v.optBoolean("bust", false),
                ),
            )
        }
        return out
    }
}
