package com.zenvotor.app.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zenvotor.app.Config
import com.zenvotor.app.core.DartOutcome
import com.zenvotor.app.core.MatchDevice
import com.zenvotor.app.core.MatchMirror
import com.zenvotor.app.core.ServerDart
import com.zenvotor.app.core.SyncOp
import com.zenvotor.app.core.matchRefusalOf
import com.zenvotor.app.core.matchScoredElsewhereText
import com.zenvotor.app.core.mayRetry
import org.json.JSONObject
import java.util.UUID

/**
 * The connection between one match on this screen and one match on the server.
 *
 * Darts, turn switches and corrections go through one queue and are sent one at a time, in order, from the main thread.
 */
class MatchSync(
    private val ctx: Context,
    private val startingScore: Int,
    private val legsToWin: Int,
    private val mode: String = "local_sparring",
    private val setup: String = "human_vs_guest",
    private val onState: (SyncState) -> Unit
) {
    private val maxAttempts = 4

    private val mirror = MatchMirror()
    /** Reports and corrections waiting to be sent. One queue for all of them, so they cannot pass each other. */
    private val queue  = ArrayDeque<Job>()
    private val main   = Handler(Looper.getMainLooper())

    var onRefused: ((MatchDevice) -> Unit)? = null
    var onServerState: ((ScoringState, Boolean) -> Unit)? = null
    var onNotice: ((String) -> Unit)? = null

    val serverMatchId: String? get() = matchId
    /**
     * Creating counts as live, so the screen treats the match as synced while it is being created.
     */
    val live: Boolean get() = state is SyncState.Live || state is SyncState.Creating
    val signedOut: Boolean get() = state is SyncState.SignedOut

    private var matchId: String? = null
    private var state: SyncState = SyncState.Idle
    private var cancelled  = false
    private var sending    = false
    private var started    = false
    /**
     * Bumped by every local change. A scoring-state answer is only applied when no change was made while it was out.
     */
    private var localSeq   = 0

    /** Where this instrument believes the server stands: the last revision seen and the last head read. */
    private var lastRev: Long        = -1
    private var head: SsHead?        = null
    private var headFresh   = false   ; private var revInFlight = false
    private var stateInFlight     = false

    private var polling             = false
    private var foreground          = true
    private var dirty               = false
    /** The next state read is handed over as forced. */
    private var forceNext           = false
    /** The writer is closed. Finish sending what is already queued, but accept nothing more. */
    private var retired             = false

    private val pollTick: Runnable = object : Runnable {
        override fun run() {
            if (!polling || cancelled || retired) return
            val id = matchId
            // A rev request still out blocks another, so slow answers never pile up.
            if (id != null && started && !revInFlight && state !is SyncState.Broken) {
                // Poll only the revision; the full scoring state is read when it changes or a read is owed.
                revInFlight = true
                Api.matchRev(ctx, id) { res ->
                    revInFlight = false
                    if (!cancelled && !retired) ((res as? Api.Res.Ok)?.json)?.let { j ->
                        if (j.has("rev")) {
                            val r = j.optLong("rev")
                            if (r != lastRev) {
                                // lastRev starts at -1, so the first answer (for example rev 7) is
                                // recorded without triggering a state read.
                                val first = lastRev < 0
                                lastRev = r
                                // The first answer only establishes the value the next tick compares against.
                                if (!first) requestState(force = false)
                            } else if (dirty) requestState(force = false)
                        }
                    }
                }
            }
            // The tick reschedules itself even when it skipped the read. Only polling, cancelled
            // or retired ends the loop.
            main.postDelayed(this, if (foreground) POLL_FG_MS else POLL_BG_MS)
        }
    }

    private sealed class Job {
        data class Op(val op: SyncOp) : Job()
        data class Edit(val edit: VisitEdit) : Job()
    }

    // ─── Public API ─────────────────────────

    fun begin() {
        if (cancelled) return
        if (!Config.signedIn(ctx)) {
            publish(SyncState.SignedOut); return
        }
        publish(SyncState.Creating)
        // A setup is only sent for local sparring; every other mode is sent as "solo".
        val setupMode = if (mode == "local_sparring") setup else "solo"
        Api.trainingMatch(ctx, mode, setupMode, startingScore, legsToWin) { res ->
            if (cancelled) return@trainingMatch
            when (res) {
                is Api.Res.Err -> fail(res.message)
                is Api.Res.Ok -> {
                    val id = res.json?.str("matchId")
                    if (id == null) fail("the server created the match but did not name it")
                    else { matchId = id; startMatch(id, 0) }
                }
            }
        }
    }

    /**
     * Opens the match on the server. Separate from creating it.
     *
     * Network errors, server errors and 423 are retried a few times with a backoff; anything else fails at once.
     */
    private fun startMatch(id: String, tries: Int) {
        Api.matchStart(ctx, id) { res ->
            if (cancelled) return@matchStart
            when (res) {
                is Api.Res.Ok -> {
                    started  = true
                    headFresh   = false   // the head has to be read again
                    // A failure reported meanwhile stands.
                    if (state is SyncState.Broken) return@matchStart
                    publish(SyncState.Live(id, queue.size))
                    startPolling()
                    pump()
                }
                is Api.Res.Err -> {
                    // A negative code means the request got no HTTP answer.
                    if (res.code >= 500 || res.code < 0 || res.code == 423) {
                        if (tries + 1 < maxAttempts) {
                            // tries counts failed starts. The fourth failure (tries + 1 ==
                            // maxAttempts) fails instead of retrying.
                            main.postDelayed({ if (!cancelled) startMatch(id, tries + 1) }, backoffMs(tries + 1))
                        } else fail(res.message)
                    } else fail(res.message)   // other client errors are not retried
                }
            }
        }
    }

    fun dart(slotIndex: Int, label: String, mmX: Double, mmY: Double, outcome: DartOutcome) =
        enqueue(mirror.dart(slotIndex, label, mmX, mmY, outcome))

    fun boardClear() = enqueue(mirror.boardClear())

    fun switchPlayer() = enqueue(mirror.switchPlayer())

    /** Queues a correction of a visit. Ignored when retired, signed out or broken, and when it changes nothing. */
    fun edit(e: VisitEdit) {
        if (retired || state is SyncState.SignedOut || state is SyncState.Broken) return
        if (e.before == e.after) return
        localSeq++
        queue.addLast(Job.Edit(e))
        publishQueue(); pump()
    }

    /**
     * Adopts what the server says about the current visit, whether it passed the turn and whether the match is over,
     * and moves between [SyncState.Live] and [SyncState.Done] to match.
     */
    fun adopt(postedInVisit: Int, serverPassedTurn: Boolean, over: Boolean) {
        mirror.adopt(postedInVisit, serverPassedTurn, over)
        val id = matchId
        // With jobs still queued or in flight, Done is left to next() once the queue drains.
        if (over && id != null && state is SyncState.Live && queue.isEmpty() && !sending) publish(SyncState.Done(id))
        // The server reports the match open again, so the state goes back to Live with the current
        // queue size.
        if (!over && id != null && state is SyncState.Done) publish(SyncState.Live(id, queue.size))
    }

    fun matchOver() {
        mirror.matchOver()
        // If the writer is still draining, it posts the finish when the last reply lands.
        if (state is SyncState.Live && matchId != null && queue.isEmpty() && !sending) publish(SyncState.Done(matchId!!))
    }

    /** Stops syncing and leaves the match on the server. No-ops without a match or after [SyncState.Done]. */
    fun leaveOnServer() {
        val id = matchId ?: return
        // A finished match is not left on the server.
        if (state is SyncState.Done) return
        stop()
        Api.matchLeave(ctx, id)
    }

    fun stop() {
        cancelled = true
        // With started false, any delayed pump or retry still pending returns at once.
        queue.clear(); sending = false; started = false; polling = false
        main.removeCallbacks(pollTick)
    }

    /**
     * The writer has no reason left to exist.
     *
     * Accepted reports keep draining; polling stops. Once the queue is empty, the sync stops.
     */
    fun retire() {
        retired = true
        polling = false
        main.removeCallbacks(pollTick)
        // Nothing is left to drain, so the sync stops now rather than in next().
        if (queue.isEmpty() && !sending) stop()
    }

    /** Switches the polling rate; coming to the foreground also reads the state at once. */
    fun setForeground(fg: Boolean) {
        foreground = fg
        if (polling) {
            main.removeCallbacks(pollTick)
            // Coming back to the foreground reads the state at once instead of waiting for the
            // next rev change.
            if (fg) requestState(force = false)
            main.postDelayed(pollTick, if (fg) POLL_FG_MS else POLL_BG_MS)
        }
    }

    // ─── Polling ─────────────────────────

    // Polls the server's revision so changes made elsewhere reach this screen.
    private fun startPolling() {
        if (polling || cancelled || retired) return
        polling = true
        // Never run two loops at once.
        main.removeCallbacks(pollTick)
        main.postDelayed(pollTick, POLL_FG_MS)
    }

    private fun requestState(force: Boolean) {
        // Reads the scoring state when nothing is queued, sending or already being read;
        // otherwise the read is remembered as owed.
        if (force) forceNext = true
        val id = matchId ?: return
        if (cancelled || retired || !started) return
        // The read is not lost: drained() issues it when the last queued job finishes.
        if (!queue.isEmpty() || sending || stateInFlight) { dirty = true; return }
        stateInFlight = true
        val seq = localSeq
        Api.matchScoringState(ctx, id) { res ->
            stateInFlight = false
            if (cancelled || retired) return@matchScoringState
            val s = parseScoringState((res as? Api.Res.Ok)?.json) ?: run { dirty = true; return@matchScoringState }
            // Only an answer taken after the last local change describes this device.
            if (queue.isEmpty() && !sending && seq == localSeq) {
                lastRev = s.rev; head = s.head; headFresh = true
                val force = forceNext
                forceNext = false
                dirty = false
                onServerState?.invoke(s, force)
                return@matchScoringState
            }
            dirty = true
            if (queue.isEmpty() && !sending) requestState(force = false)
        }
    }

    /** The refresh a drain was owed. */
    private fun drained() {
        if (!dirty && !forceNext) return
        requestState(force = forceNext)
    }

    // ─── The drain itself ─────────────────────────

    private fun enqueue(ops: List<SyncOp>) {
        if (retired || state is SyncState.SignedOut || state is SyncState.Broken) return
        // Once the mirror reports itself broken, no more ops are queued and the sync fails.
        mirror.broken?.let { fail(it); return }   // the mirror lost track: stop syncing
        if (ops.isEmpty()) return
        localSeq++
        ops.forEach {
            // Every throw gets a key of its own.
            val op = if (it is SyncOp.ThrowAt && it.key == null) it.copy(key = UUID.randomUUID().toString()) else it
            queue.addLast(Job.Op(op))
        }
        publishQueue(); pump()
    }

    private fun publishQueue() {
        val id = matchId ?: return
        // Only Live carries a queue size; Creating, Done and Broken are not republished.
        if (state is SyncState.Live) publish(SyncState.Live(id, queue.size))
    }

    private fun pump() {
        if (sending || !started) return
        val id = matchId ?: return
        if (state is SyncState.Broken) return
        val job = queue.firstOrNull() ?: return
        sending = true
        when (job) {
            is Job.Op   -> send(id, job.op)
            is Job.Edit -> runEdit(id, job.edit)
        }
    }

    private fun next(id: String) {
        queue.removeFirstOrNull()
        // attempt and sentExpect belong to the job at the head of the queue, so they are reset
        // before the next job starts.
        attempt = 0; sentExpect = null; sending = false
        publishQueue()
        // A retired writer stops as soon as its last accepted job is done.
        if (retired && queue.isEmpty()) { stop(); return }
        if (queue.isEmpty()) {
            // The match ended while draining; Done is published here because matchOver()/adopt()
            // deferred it.
            if (mirror.over) publish(SyncState.Done(id))
            drained()
        } else pump()
    }

    private var attempt = 0
    /**
     * The expected head (legId, visitIndex, slotIndex) sent with the current throw. Kept across its retries
     * and cleared when the next job starts.
     */
    private var sentExpect: JSONObject? = null

    /**
     * Applies a correction: reads the scoring state, checks that the last visit with darts still holds [VisitEdit.before],
     * then replaces that visit's darts, or, while it is still the open head visit, undoes and rethrows the darts that differ.
     * [CHANGED] is reported when the server's visit no longer matches.
     */
    private fun runEdit(id: String, e: VisitEdit) {
        // A correction can move the head, so the next throw must read it again.
        headFresh = false
        Api.matchScoringState(ctx, id) { res ->
            if (cancelled) return@matchScoringState
            val st = parseScoringState((res as? Api.Res.Ok)?.json)
            if (st == null) { editDone(id, "The correction didn't reach the server. Try again."); return@matchScoringState }
            // An empty [before] is the open head visit before its first dart, which no listed visit holds yet.
            val fresh = e.before.isEmpty() && st.head?.dartCount == 0 && !st.awaitingBoardClear
            val visit = st.visits.lastOrNull { it.dartCount > 0 }
            if (visit == null && !fresh) { editDone(id, CHANGED); return@matchScoringState }
            // The server's darts must still match this correction's [before]; otherwise the history has moved on.
            // A miss compares as 0/0.
            if (!fresh && visit!!.darts?.map { sameDart(ServerDart(it.segment, it.multiplier)) }
                != e.before.map { sameDart(it) }) {
                editDone(id, CHANGED); return@matchScoringState
            }
            // Only an open head visit that is neither bust, full nor waiting for a board clear is corrected dart by dart.
            val head = st.head
            // A visit with 3 darts, a bust, or a board clear pending has its darts replaced as a
            // whole instead.
            val headFlip = fresh || !visit!!.bust && visit.dartCount < 3 && head?.visitId == visit.id && !st.awaitingBoardClear
            // Each step takes the callback that starts the next one. runSteps stops at the first
            // Err, so later steps never run after a failure.
            val steps = mutableListOf<((Api.Res) -> Unit) -> Unit>()
            if (!headFlip) steps += { then ->
                Api.matchPatchVisitDarts(ctx, id, visit!!.id, e.after.map { it.segment to it.multiplier }, then)
            } else {
                // Keep the common prefix of before and after.
                var same = 0
                while (same < e.before.size && same < e.after.size && e.before[same] == e.after[same]) same++
                // Undo everything past the common prefix.
                repeat(e.before.size - same) { steps += { then -> Api.matchUndo(ctx, id, "manual_per_dart") { then(it) } } }
                // Throw the darts of the new tail at their slots.
                for (i in same until e.after.size)
                    steps += { then -> Api.throwAt(ctx, id, i, e.after[i].segment, e.after[i].multiplier, Double.NaN, Double.NaN, false) { then(it) } }
            }
            runSteps(id, steps, 0)
        }
    }

    /** A miss compares as 0/0 whatever multiplier it carries. */
    private fun sameDart(d: ServerDart): ServerDart = if (d.segment == 0) ServerDart(0, 0) else d

    private fun runSteps(id: String, steps: List<((Api.Res) -> Unit) -> Unit>, i: Int) {
        if (cancelled) return
        if (i >= steps.size) { editDone(id, null); return }
        steps[i] { r ->
            if (!cancelled) {
                when (r) {
                    is Api.Res.Ok -> runSteps(id, steps, i + 1)
                    is Api.Res.Err -> {
                        val msg = when {
                            r.reason == "scoring_state_changed" -> CHANGED
                            r.code < 0 -> "The correction didn't reach the server. The score is as the server has it."
                            else -> r.message.takeIf { it.isNotBlank() && it.length < 110 } ?: "The correction didn't go through."
                        }
                        editDone(id, msg)
                    }
                }
            }
        }
    }

    private fun editDone(id: String, note: String?) {
        note?.let { onNotice?.invoke(it) }
        // Whatever the outcome, the next drained read is forced, and the head is read again before
        // the next throw.
        forceNext = true; headFresh = false
        next(id)
    }

    private fun send(id: String, op: SyncOp) {
        when (op) {
            is SyncOp.ThrowAt -> {
                // Without a fresh head, read it first. If the server already holds a dart in this slot, resync instead of sending.
                if (sentExpect == null && !headFresh) {
                    Api.matchScoringState(ctx, id) { res ->
                        if (cancelled) return@matchScoringState
                        val st = parseScoringState((res as? Api.Res.Ok)?.json)
                        if (st == null) { retryOrFail(id, op, res as? Api.Res.Err ?: Api.Res.Err(-1, "No connection")); return@matchScoringState }
                        head = st.head; headFresh = true
                        // The slot is already filled on the server, so sending would be a
                        // duplicate or a conflict. For example, slotIndex 1 with a server head
                        // holding 2 darts leads to a resync.
                        if (st.head != null && st.head.dartCount > op.slotIndex) {
                            resyncFromServer(id, null)
                            return@matchScoringState
                        }
                        send(id, op)
                    }
                    return
                }
                // A retry reuses the expect saved on the first attempt, so every attempt of one
                // throw carries the same expected head and the same key. It is never rebuilt from
                // a head read in between.
                val expect = sentExpect ?: head?.let {
                    JSONObject().put("legId", it.legId).put("visitIndex", it.visitIndex).put("slotIndex", op.slotIndex)
                }
                sentExpect = expect
                Api.throwAt(ctx, id, op.slotIndex, op.segment, op.multiplier,
                    op.mmX, op.mmY, true, expect, op.key) { res -> sendDone(op, id, res) }
            }
            is SyncOp.AdvanceTurn -> Api.advanceTurn(ctx, id, op.force) { res -> sendDone(op, id, res) }
        }
    }

    private fun sendDone(op: SyncOp, id: String, res: Api.Res) {
        if (cancelled) return
        when (res) {
            is Api.Res.Ok -> {
                // A retried advance may find the visit already empty; that counts as advanced.
                val newTurn = op is SyncOp.AdvanceTurn
                // attempt > 0 means an earlier try may already have advanced the turn, so
                // "empty-visit" on a retry is not treated as falling behind.
                val emptyVisit = newTurn && attempt > 0 && res.json?.str("reason") == "empty-visit"
                // Any other advance that did not advance means this screen is behind the server.
                if (newTurn && res.json?.optBoolean("advanced", true) == false && !emptyVisit) {
                    resyncFromServer(id, null)
                    return
                }
                // Reports that move the turn make the cached head stale.
                val moved = (newTurn || (op as? SyncOp.ThrowAt)?.terminal == true)
                if (moved) headFresh = false
                next(id)
            }
            is Api.Res.Err -> {
                Log.w(TAG, "${op::class.java.simpleName} -> ${res.code} ${res.reason ?: ""} ${res.message}")
                if (res.reason == "scoring_state_changed") {
                    resyncFromServer(id, null)
                    return
                }
                // Another device scores this match.
                val dev = if (op is SyncOp.ThrowAt && res.reason == "scoring_device_other")
                    matchRefusalOf { jsonAt(res.body, it) } else null
                if (dev != null) {
                    onRefused?.invoke(dev)
                    // The trailing full stop is removed so the text reads as a reason inside a
                    // longer message.
                    fail(matchScoredElsewhereText(dev.label).removeSuffix("."))
                    return
                }
                retryOrFail(id, op, res)
            }
        }
    }

    /**
     * Drops everything queued and reads the server's scoring state again.
     */
    private fun resyncFromServer(id: String, note: String?) {
        queue.clear()
        attempt = 0; sentExpect = null; sending = false; headFresh = false
        publishQueue()
        note?.let { onNotice?.invoke(it) }
        // After retire, a resync ends the sync instead of reading state nobody will consume.
        if (retired) { stop(); return }
        requestState(force = true)
        if (mirror.over && state is SyncState.Live) publish(SyncState.Done(id))
    }

    /**
     * Retries after a backoff when the failure allows it and attempts remain; otherwise fails.
     */
    private fun retryOrFail(id: String, op: SyncOp, res: Api.Res.Err) {
        attempt++; sending = false
        // The job was not removed from the queue, so the delayed pump sends the same job again.
        // With maxAttempts 4 the waits are 700, 2000 and 5000 ms, then it fails.
        if (mayRetry(op, res.code, res.reason) && attempt < maxAttempts)
            main.postDelayed({ pump() }, backoffMs(attempt))
        else
            fail(reasonFor(op, res))
    }

    private fun backoffMs(n: Int): Long = when (n) {
        1 -> 700L
        2 -> 2000L
        else -> 5000L
    }

    private fun reasonFor(op: SyncOp, e: Api.Res.Err): String {
        // A terminal throw lost on the way is not repeated.
        if (op is SyncOp.ThrowAt && op.terminal && e.code < 0)
            return "the connection dropped on the dart that closed the visit, and repeating it could write it to the other player"
        return e.body?.str("code") ?: e.message
    }

    /** Stops syncing with the given reason. */
    fun abandon(reason: String) { fail(reason) }

    private fun fail(reason: String) {
        queue.clear(); sending = false; polling = false
        main.removeCallbacks(pollTick)
        // Once retired, a failure stops quietly instead of publishing Broken.
        if (retired) { stop(); return }
        publish(SyncState.Broken(reason))
    }

    /**
     * A state equal to the current one is not re-sent. Once retired the state is still recorded,
     * but onState is no longer called.
     */
    private fun publish(s: SyncState) { if (s == state) return; state = s; if (!retired) onState(s) }

    private companion object {
        const val CHANGED        = "The score has just changed. Check it and try again."
        const val POLL_BG_MS     = 5000L
        const val POLL_FG_MS     = 1000L
        const val TAG            = "zenvotor.sync"
    }
}
