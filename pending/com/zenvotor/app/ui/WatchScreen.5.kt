package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.ScreenAwake
import com.zenvotor.app.core.LiveAction
import com.zenvotor.app.core.LiveSocketEvent
import com.zenvotor.app.core.boardFaceAvatar
import com.zenvotor.app.core.liveRowIsNewer
import com.zenvotor.app.core.liveSocketAction
import com.zenvotor.app.core.ScoreboardLayout
import com.zenvotor.app.core.winnerSide
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.EventSocket
import com.zenvotor.app.net.VisitOutbox
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

class WatchScreen(
    ctx: Context,
    private val nav2: Nav?,
    private val eventId: String,
    private val matchId: String,
    private val context: String,
    private val eventName: String,
    private val mayScoreGiven: Boolean,
    private val face1: WatchFace?,
    private val face2: WatchFace?,
    private val online: Boolean = false,
    private val practice: WatchPractice? = null,
) : Screen(ctx) {

    private val tablet: Boolean
    internal val body: LinearLayout
    private val remote: MatchRemote
    private val clockTick: Runnable
    private val heartbeat: Runnable
    private val outboxListener: VisitOutbox.Listener
    private val botUi: Handler

    private var live: JSONObject? = null
    private var stamp = ""
    private var lost = false
    private var busy = false
    private var undoing = false
    private var optimistic = false
    private var padOpen = false
    private var myAvatar: String? = null
    private var pdInFlight = 0
    private var botGen = 0
    private var botThrowing = false

    internal var pulsing = false

    internal var pulseGen = 0

    private val pulse: Runnable
    internal val pulseHandler = Handler(Looper.getMainLooper())

    private var closing = false
    /** Reached the won state by a visit, before the snapshot says so. */
    private var wonByVisit = false

    /** When set, the cricket hand-off comes back to a new watch screen for this match. */
    private var medley = false

    /** This match is being played on another board. */
    private var heldElsewhere = false
    /** The organizer tip replaces the ask button once tapped. */
    private var holdAskOpen = false
    private var otherBoard: Int? = null
    /** Absolute time at which the other board frees the match. */
    private var holdFreeAt: Long? = null

    /**
     * Only event matches the user may score, with a matchId, claim a board.
     */
    private val holdsBoard get() = eventMatch && mayScoreGiven && matchId.isNotBlank()
    private val boardHold: Runnable

    /** Puts the signed-in player's own avatar on their face when the face has none of its own. */
    private fun withMyAvatar(f: WatchFace?, p: JSONObject?, n: Int): WatchFace? {
        val me = Config.userId(ctx)
        val uid = p?.let { str(it, "userId") }
        // In a practice, player 1 with no userId and no pair counts as the signed-in player.
        val mine = me != null && uid == me ||
            practice != null && n == 1 && uid == null && p?.optJSONObject("pair") == null
        val url = boardFaceAvatar(f?.avatarUrl, mine, myAvatar) ?: return f
        // An unchanged avatar returns the same face object.
        if (url == f?.avatarUrl) return f
        // With no face, one is built from the participantId so the avatar can be shown.
        return (f ?: WatchFace(p?.let { str(it, "participantId") }, null, null)).copy(avatarUrl = url)
    }

    /** Reads the board-claim answer: a "match_on_other_board" refusal shows the other-board
     *  card and refetches every 10s; a later success ends [heldElsewhere]. */
    private fun onBoardHold(r: Api.Res) {
        val err = r as? Api.Res.Err
        val code = err?.body?.let { str(it, "code") } ?: err?.reason
        if (code == "match_on_other_board") {
            // A missing or null boardNumber leaves otherBoard null, and the card names no board.
            otherBoard = err?.body?.takeIf { it.has("boardNumber") && !it.isNull("boardNumber") }?.optInt("boardNumber")
            val freeInMs = err?.body?.takeIf { it.has("freeInMs") && !it.isNull("freeInMs") }?.optLong("freeInMs")
            // freeInMs is relative to this answer; storing an absolute deadline keeps the
            // countdown right across refetches.
            holdFreeAt = freeInMs?.let { System.currentTimeMillis() + it }
            paintFreeIn()
            // Only the first refusal redraws and schedules the 10s recheck; later refusals just
            // refresh the countdown.
            if (!heldElsewhere) {
                heldElsewhere = true
                padOpen = false
                redraw()
                pulseHandler.removeCallbacks(boardHold)
                pulseHandler.postDelayed(boardHold, 10_000)
            }
        } else if (r is Api.Res.Ok) {
            val wasHeld = heldElsewhere
            heldElsewhere = false
            // Only a change from held to free reloads; a success while not held changes nothing.
            if (wasHeld) {
                stamp = ""
                restartPulse()
                redraw()
            }
        }
    }

    /** Built once and reused across card rebuilds. */
    private val freeInView by lazy {
        ctx.label("", 14f, C.TEXT_TERTIARY, false).apply { visibility = View.GONE }
    }
    private val freeInNote by lazy {
        ctx.label("The organizer can free it right away: match menu → Board → Release board.",
            14f, C.TEXT_TERTIARY, false)
            .apply { gravity = Gravity.CENTER; visibility = View.GONE }
    }

    private fun paintFreeIn() {
        val freeAt = holdFreeAt
        freeInView.visibility = if (freeAt == null) View.INVISIBLE else View.VISIBLE
        freeInNote.visibility = if (freeAt != null) View.VISIBLE else View.INVISIBLE
        if (freeAt == null) return
        // Rounded up so the last partial second still shows, e.g. 61.2s left gives 62, shown as
        // "1:02".
        val secs = kotlin.math.ceil((freeAt - System.currentTimeMillis()) / 1000.0).toLong()
        freeInView.text = if (secs <= 0) "Free any moment now"
            else "Free in ${secs / 60}:${(secs % 60).toString().padStart(2, '0')}"
        // Keep the countdown moving between refetches; the deadline is absolute.
        pulseHandler.removeCallbacks(freeTick)
        // Ticking stops once the match is no longer held elsewhere.
        if (heldElsewhere) pulseHandler.postDelayed(freeTick, 1000)
    }

    private val freeTick = Runnable { paintFreeIn() }

    private fun otherBoardCard() {
        body.addView(ctx.uiKicker(context.ifBlank { "match" }).apply {
            setPadding(ctx.dp(2), ctx.dp(14), 0, ctx.dp(10))
        })
        body.addView(dsEmptyCard(ctx, R.drawable.ic_board,
            otherBoard?.let { "This match is already being played on Board $it" }
                ?: "This match is already being played on another board",
            "To move it here, tap Exit board on that device first."),
            LinearLayout.LayoutParams(-1, -2))
        body.addView(freeInView.free(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
        body.addView(freeInNote.free(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(4) })
        paintFreeIn()
        // Rebuilt with each card; its visibility follows holdAskOpen so the tip stays after a
        // redraw.
        val note = ctx.label("The organizer can free it right away: match menu → Board → Release board.", 14f, -854535).apply {
            gravity = Gravity.CENTER; visibility = if (holdAskOpen) View.VISIBLE else View.GONE
        }
        // The ask button and the tip share one slot; tapping the button swaps in the tip.
        val ask = uiSecondary(ctx, "Ask the organizer") {}.apply {
            visibility = if (holdAskOpen) View.GONE else View.VISIBLE
        }
        ask.setOnClickListener {
            holdAskOpen = true; ask.visibility = View.GONE; note.visibility = View.VISIBLE
        }
        body.addView(FrameLayout(ctx).apply {
            setMinimumHeight(ctx.dp(48))
            addView(ask, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
            addView(note, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
        exits(false, false, 0)
    }

    /** Highest snapshot revision applied so far. */
    private var snapRev: Long? = null
    /** Consecutive snapshots whose rev failed to advance; the second one is taken anyway. */
    private var snapRevStale = 0

    private fun takeSnapRev(o: JSONObject): Boolean {
        // Only event matches order snapshots by rev; any other snapshot is always taken.
        if (!eventMatch) return true
        val rev = if (o.has("rev") && !o.isNull("rev")) o.optLong("rev") else null
        // A rev that fails to advance is refused once; a second stale snapshot in a row is
        // accepted and resets the count, so a rev that never advances holds the screen back by
        // only one snapshot.
        if (!liveRowIsNewer(snapRev, rev) && ++snapRevStale < 2) return false
        snapRevStale = 0
        // A snapshot without a rev is taken but keeps the previous high mark.
        if (rev != null) snapRev = rev
        return true
    }

    /** Slow polling while the board socket is connected and nothing is pending, fast otherwise. */
    internal fun watchPulseMs(): Long = if (eventMatch && boardSub?.connected == true &&
        !lost && !optimistic && pdInFlight == 0 && outboxUnsent() == 0) 12_000L else 3_000L

    private var boardSub: EventSocket.Subscription? = null

    private fun openBoardSocket() {
        if (!eventMatch || matchId.isBlank() || eventId.isBlank() || boardSub != null) return
        val sub = EventSocket.subscribe(ctx, eventId, {
            // On a socket callback the pulse restarts only when nothing local is pending.
            if (pulsing && socketMayKick()) restartPulse()
        }) { ev -> onBoardSocket(ev) }
        sub.subscribeMatch(listOf(matchId))
        boardSub = sub
    }

    private fun closeBoardSocket() {
        boardSub?.close()
        boardSub = null
    }

    private fun socketMayKick(): Boolean =
        !optimistic && pdInFlight == 0 && !busy && !undoing

    private fun onBoardSocket(e: LiveSocketEvent) {
        // Pushes are ignored while a local change is pending or in flight, so a server row cannot
        // overwrite it.
        if (!pulsing || !socketMayKick()) return
        val match = e as? LiveSocketEvent.Match ?: return
        if (match.matchId != matchId) return
        when (liveSocketAction(match)) {
            LiveAction.REPLACE_ROW -> {
                val summary = match.summary
                // Applied directly only when the row carries visits and the screen is showing;
                // otherwise a pulse refetches the full match.
                if (summary?.visits != null && body.windowVisibility == android.view.View.VISIBLE) {
                    // Wrapped as {"matches":[row]}, the same shape as a polled answer, so both
                    // paths share applySnapshot.
                    applySnapshot(Api.Res.Ok(JSONObject().put("matches",
                        JSONArray().put(JSONObject(summary.raw))), null, ""))
                } else {
                    restartPulse()
                }
            }
            LiveAction.RELOAD_MATCH -> restartPulse()
            else -> Unit
        }
    }

    override fun onShow() {
        outbox?.listener = outboxListener
        openBoardSocket()
        ScreenAwake.set(ctx, true)
        askMyAvatar()
        askGoldenLeg()
        // The board claim is retried at once on every show.
        if (holdsBoard) {
            pulseHandler.removeCallbacks(boardHold)
            pulseHandler.post(boardHold)
        }
        if (camOn) pcam?.start()
        // onShow may run again while pulsing; the socket, avatar and board-claim steps above
        // repeat, but the pulse, heartbeat and clock start only once.
        if (pulsing) return
        pulsing = true
        remote.start()
        restartPulse()
        if (online) {
            pulseHandler.removeCallbacks(heartbeat)
            pulseHandler.post(heartbeat)
            pulseHandler.removeCallbacks(clockTick)
            pulseHandler.post(clockTick)
            startVideo()
        }
    }

    override fun onHide() {
        pulsing = false
        closeBoardSocket()
        remote.stop()
        pulseGen++
        pulseHandler.removeCallbacks(pulse)
        pulseHandler.removeCallbacks(heartbeat)
        pulseHandler.removeCallbacks(clockTick)
        pulseHandler.removeCallbacks(boardHold)
        pulseHandler.removeCallbacks(freeTick)
        botUi.removeCallbacksAndMessages(null)
        botGen++
        botThrowing = false
        stopVideo()
        pcam?.stop()
        ScreenAwake.set(ctx, false)
        // Drop our outbox listener unless another screen has taken it over.
        if (eventMatch && matchId.isNotBlank()) {
            // Compared by identity, so a listener set by another screen is kept.
            outbox?.let { o -> if (o.listener === outboxListener) o.listener = null }
        }
        // A move to the background does not finalize; only a real leave does.
        if (!com.zenvotor.app.ScreenAwake.backgrounding) closeIfWon()
    }

    override fun onRemoved() {
        if (eventMatch && matchId.isNotBlank()) VisitOutbox.release(matchId, outboxListener)
    }

    private var swapped = false

    /** Hands this match over to the cricket board, keeping its matchId. Returns false when
     *  there is no nav or this page isn't on top. */
    private fun swapToCricket(): Boolean {
        // A repeated call reports success without pushing a second cricket board.
        if (swapped) return true
        val n = nav2 ?: return false
        if (!n.isTop(this)) return false
        swapped = true
        // Stop the pulse so nothing scores behind the cricket board.
        pulsing = false
        // This screen is popped before the cricket board is pushed.
        n.pop()
        // With medley, finishing the cricket board pops it and pushes a fresh watch screen for the
        // same match; that screen uses the default online and practice values.
        val onDone: (() -> Unit)? = if (medley) {
            {
                n.pop()
                n.push(WatchScreen(ctx, n, eventId, matchId, context, eventName,
                    mayScoreGiven, face1, face2))
            }
        } else null
        val spec = CricketSpec(
            matchId = matchId, kind = CricketSpec.Kind.OFFLINE,
            eventId = eventId, eventName = eventName, mayScore = mayScore,
            face1 = face1, face2 = face2, onDone = onDone,
        )
        n.push(CricketMatchScreen(ctx, n, spec))
        return true
    }

    /** On leaving an offline match that's already won, finalize it. */
    private fun closeIfWon() {
        if (online) return
        if (swapped) return // the cricket continuation carries this matchId now
        // closing blocks a second finalize until the call's callback clears it.
        if (!mayScore || closing) return
        val m = live ?: return
        // A missing status counts as not in progress, so nothing is finalized.
        if (str(m, "status") ?: "" != "in_progress") return
        // wonByVisit covers a win reached by a visit before the snapshot reports a winner.
        if (wonSide() == 0 && !wonByVisit) return
        closing = true
        Api.matchFinalize(ctx, matchId) { closing = false }
    }

    /** The winning side of [live], or 0 while nobody has won. */
    private fun wonSide(): Int = live?.let {
        // Sets are passed as -1 when the match isn't played in sets.
        winnerSide(
            str(it, "winnerUserId"),
            it.optJSONObject("player1")?.let { p -> str(p, "userId") },
            it.optJSONObject("player2")?.let { p -> str(p, "userId") },
            it.optInt("legsP1", 0), it.optInt("legsP2", 0),
            it.optInt("legsToWin", 0),
            it.optInt("setsToWin", 1),
            if (usesSets(it)) it.optInt("setsP1", 0) else -1,
            if (usesSets(it)) it.optInt("setsP2", 0) else -1)
    } ?: 0

    /** This match plays first-to-N sets? */
    private fun usesSets(m: JSONObject): Boolean =
        m.optInt("setsToWin", 0) > 0 && m.has("setsP1")

    /** Legs a player has in the current set when the match reports them, else match-total legs. */
    private fun legsShown(m: JSONObject, p: Int): Int =
        m.optInt(if (usesSets(m) && m.has("legsInSetP1")) "legsInSetP$p" else "legsP$p", 0)

    /** The leg being played, counted within the live set when the match plays sets. */
    private fun legLabel(m: JSONObject): String {
        if (usesSets(m)) {
            // Without currentSetNumber the set is sets won plus one, e.g. 1–0 gives Set 2.
            val set = m.optInt("currentSetNumber", 0).takeIf { it > 0 } ?: (m.optInt("setsP1", 0) + m.optInt("setsP2", 0) + 1)
            // Without legInSet the leg is legs shown plus one, e.g. 2 and 1 gives Leg 4.
            val leg = m.optInt("legInSet", 0).takeIf { it > 0 } ?: (legsShown(m, 1) + legsShown(m, 2) + 1)
            return "Set $set · Leg $leg"
        }
        // Legs 3–2 give Leg 6.
        return "Leg ${m.optInt("legsP1", 0) + m.optInt("legsP2", 0) + 1}"
    }

    /** A solo practice: the local practice says so, or the match is local sparring with a
     *  `solo` sparring setup. */
    private fun isSoloPractice(m: JSONObject?): Boolean =
        practice?.solo == true ||
            (m != null && str(m, "trainingMode") == "local_sparring" &&
                m.optJSONObject("trainingConfig")?.let { str(it, "sparringSetup") } == "solo")

    /** The single player's card of a solo practice. */
    private fun soloCard(layout: ScoreboardLayout, p: JSONObject, face: WatchFace?, m: JSONObject, playing: Boolean, won: Boolean, avatarCapDp: Int? = null): View =
        sideCard(layout, p, face, m.optInt("remainingP1", 0),
            m.optInt("legsP1", 0) + m.optInt("legsP2", 0) + 1,
            m.optDouble("avgP1", 0.0), false, playing, won, avatarCapDp, "LEG")

    /** "Sets 1–0", or null when the match isn't played in sets. */
    private fun setsLine(m: JSONObject): String? =
        if (usesSets(m)) "Sets ${m.optInt("setsP1", 0)}–${m.optInt("setsP2", 0)}" else null

    override fun onDisplayRotated() { pcam?.displayRotated(); redraw() }

    override fun onLayoutChanged(visible: Boolean) {
        if (!tablet) {
            if (!visible) redraw()
            return
        }
        // The camera is stopped around the tablet re-layout and started again afterwards.
        val live = visible && camOn
        // The camera is stopped and restarted only when visible with the camera on.
        if (live) pcam?.stop()
        arrangeTablet()
        redraw()
        if (live) pcam?.start()
    }
}
