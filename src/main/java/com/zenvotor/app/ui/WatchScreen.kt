/*
 * Shows one darts match (an event board, an online match or a practice game) and lets a scorer
 * enter visits on it. While the screen is shown, PulseTask keeps calling readSnapshot and then
 * applySnapshot. applySnapshot turns each read into a digest string; when that differs from stamp
 * it patches the board in place or rebuilds it through redraw. Visits go out by three routes:
 * typed totals through submitVisit to the outbox or stepQueue, the per-dart pad through pdConfirm
 * and pdSend, and the practice camera through camClear. While optimistic or pdInFlight is set
 * snapshots are not applied, and bumping pulseGen discards any read still under way.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.ScreenAwake
import com.zenvotor.app.core.BreakAction
import com.zenvotor.app.core.BreakPhase
import com.zenvotor.app.core.BullFit
import com.zenvotor.app.core.CheckoutEvent
import com.zenvotor.app.core.IMPOSSIBLE_3_DART_TOTALS
import com.zenvotor.app.core.LeaveStep
import com.zenvotor.app.core.LegHistoryRow
import com.zenvotor.app.core.LegRound
import com.zenvotor.app.core.LegVisit
import com.zenvotor.app.core.LiveAction
import com.zenvotor.app.core.LiveSocketEvent
import com.zenvotor.app.core.MISS_DART
import com.zenvotor.app.core.OutboxVisit
import com.zenvotor.app.core.OverlayVisit
import com.zenvotor.app.core.PDart
import com.zenvotor.app.core.ScoreboardLayout
import com.zenvotor.app.core.VideoFocus
import com.zenvotor.app.core.VisitInput
import com.zenvotor.app.core.allowedCheckoutDarts
import com.zenvotor.app.core.awaitingLegId
import com.zenvotor.app.core.backToTournamentTitle
import com.zenvotor.app.core.boardCardHeight
import com.zenvotor.app.core.boardFaceAvatar
import com.zenvotor.app.core.botVisitText
import com.zenvotor.app.core.breakPhase
import com.zenvotor.app.core.breakView
import com.zenvotor.app.core.bullFit
import com.zenvotor.app.core.bullLegText
import com.zenvotor.app.core.bullOffAlreadyDecided
import com.zenvotor.app.core.bullOffRefusalText
import com.zenvotor.app.core.bullRemainingText
import com.zenvotor.app.core.bullVisitsText
import com.zenvotor.app.core.cameraClosingDart
import com.zenvotor.app.core.cameraConfirmsOnClear
import com.zenvotor.app.core.cameraHoldsBoard
import com.zenvotor.app.core.matchRulesRefusalText
import com.zenvotor.app.core.checkoutVisitPreview
import com.zenvotor.app.core.clockText
import com.zenvotor.app.core.dartOpensIn
import com.zenvotor.app.core.dartFinishesOut
import com.zenvotor.app.core.isOpeningVisitTotalPossible
import com.zenvotor.app.core.editPlan
import com.zenvotor.app.core.editableVisits
import com.zenvotor.app.core.editedVisitStart
import com.zenvotor.app.core.handicapChipLabel
import com.zenvotor.app.core.inkGap
import com.zenvotor.app.core.leaveNextStep
import com.zenvotor.app.core.leftEntryError
import com.zenvotor.app.core.leftEntryTotal
import com.zenvotor.app.core.legHistoryHidden
import com.zenvotor.app.core.liveAverageText
import com.zenvotor.app.core.liveRowIsNewer
import com.zenvotor.app.core.liveSocketAction
import com.zenvotor.app.core.matchStartRulesOf
import com.zenvotor.app.core.mayUndo
import com.zenvotor.app.core.needsCheckoutDart
import com.zenvotor.app.core.noNetBodyText
import com.zenvotor.app.core.notOpenedIn
import com.zenvotor.app.core.onlineEndText
import com.zenvotor.app.core.openedInQuestion
import com.zenvotor.app.core.outboxAbsorbed
import com.zenvotor.app.core.outboxCheckoutDarts
import com.zenvotor.app.core.outboxLegKey
import com.zenvotor.app.core.outboxOverlay
import com.zenvotor.app.core.outboxRollbackText
import com.zenvotor.app.core.outboxStale
import com.zenvotor.app.core.outboxUnsentShort
import com.zenvotor.app.core.outboxUnsentText
import com.zenvotor.app.core.padCurrentRowHeight
import com.zenvotor.app.core.padKeyHeightPx
import com.zenvotor.app.core.pairVisitsIntoRounds
import com.zenvotor.app.core.pdartLabel
import com.zenvotor.app.core.playedBoxHeight
import com.zenvotor.app.core.playerLegHistory
import com.zenvotor.app.core.postMatchGold
import com.zenvotor.app.core.predictedRemaining
import com.zenvotor.app.core.predictedVisitScore
import com.zenvotor.app.core.raceLabel
import com.zenvotor.app.core.redoCloserFits
import com.zenvotor.app.core.resolveInMode
import com.zenvotor.app.core.resolveOutMode
import com.zenvotor.app.core.resultFormatOf
import com.zenvotor.app.core.scoreboardLayout
import com.zenvotor.app.core.sideHandicapOf
import com.zenvotor.app.core.sideStartScore
import com.zenvotor.app.core.startRulesChips
import com.zenvotor.app.core.throwingSide
import com.zenvotor.app.core.undoLocalText
import com.zenvotor.app.core.undoRefusalText
import com.zenvotor.app.core.undoTapAllowed
import com.zenvotor.app.core.videoFocus
import com.zenvotor.app.core.visitClockSecondsLeft
import com.zenvotor.app.core.visitInput
import com.zenvotor.app.core.visitInputText
import com.zenvotor.app.core.visitLimitHintText
import com.zenvotor.app.core.visitLimitVisitsLeft
import com.zenvotor.app.core.visitLimitZoneRow
import com.zenvotor.app.core.visitOutcomeTextModes
import com.zenvotor.app.core.visitRefusalText
import com.zenvotor.app.core.visitStartInLeg
import com.zenvotor.app.core.winnerSide
import com.zenvotor.app.core.x01CheckoutHint
import com.zenvotor.app.core.x01ModeChips
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.EventSocket
import com.zenvotor.app.net.MatchCamera
import com.zenvotor.app.net.Perf
import com.zenvotor.app.net.VisitOutbox
import com.zenvotor.app.net.str
import java.time.Instant
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.text.Regex
import org.json.JSONArray
import com.zenvotor.app.core.EngineEvent
import com.zenvotor.app.core.FormatChangeOutcome
import com.zenvotor.app.core.MatchStartRules
import com.zenvotor.app.core.ResultFormat
import com.zenvotor.app.core.cameraPDart
import com.zenvotor.app.scoring.AutoscoringEngine
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

private const val BOARD_BG = -0xfffaf8

private const val BOARD_HOLD_MS = 30000L

private const val BOARD_HOLD_WAIT_MS = 10000L

private const val BORDER = -14536642

private const val BOT_DART_MS = 700L

private const val BOT_PAUSE_MS = 900L

private const val BULL_AMBER_EDGE = -1278704624

private const val BULL_CAPTION = -7429953

private const val BULL_CHECK_MS = 4000L

private const val BULL_P1 = -14494738

private const val BULL_P2 = -9596944

private const val BULL_P2_DART = -8475649

private const val BULL_P2_TEXT = -5651201

private const val BULL_SUB = -5325859

private const val CARD_ACT_LOW = -16770796

private const val CARD_ACT_TOP = -16705771

private const val CARD_WIN_LOW = -15462395

private const val CARD_WIN_TOP = -15265270

private const val DIM_AFTER_MS = 1500L

private const val DIVIDER = -15194059

private const val LEFT_BOARD = "This match has left the live board."

/**
 * Default halo colour of boardFill when glow is on.
 */
private const val MINT = -16718198

private const val MUTED = -7695187

private const val OFF_BOARD = "This match is not on the live board \u2014 it hasn't started yet, or it finished a while ago."

private const val OPEN_TIMEOUT_MS = 10000L

private const val PANEL_LOW = -16577775

private const val PANEL_TOP = -16511981

private const val PENDING_ALPHA = 0.5f

private const val PULSE_WATCH_MS = 3000L

private const val ROW_ACTIVE = -16702690

private const val ROW_FILL = 0x12_ff_ff_ff

private const val WAITING_TEXT = -4406314

private const val WATCH_SOCKET_PULSE_MS = 12000L

private const val WIN_GOLD = -278748

/**
 * Case-insensitive match for a race phrase such as "First to 3" or "first to 2 sets · 3 legs a
 * set". liveFirstTo replaces whatever it matches in the context title with the live match's race.
 */
internal val FIRST_TO_RX = Regex("(?i)first to \\d+( sets?( · \\d+ legs? a set)?)?")

// A vertical gradient panel with an optional stroke; with [glow], a translucent halo
// in [glowColor] is layered behind it.
fun boardFill(
    ctx: Context,
    radiusDp: Float,
    top: Int,
    low: Int,
    stroke: Int,
    strokeDp: Float,
    glow: Boolean = false,
    glowColor: Int = MINT,
): Drawable {
    // The panel itself: a top-to-bottom gradient from top to low with rounded corners of radiusDp.
    val base =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, low)).apply {
            cornerRadius = ctx.dpf(radiusDp)
            // A stroke colour of 0 means no border. A border is at least 1 px wide, so a thin dp
            // width still shows on a low-density screen.
            if (stroke != 0) setStroke(ctx.dp(strokeDp).coerceAtLeast(1), stroke)
        }
    // Without glow the gradient is returned alone and fills the whole view.
    if (!glow) return base
    // The halo covers the full bounds. Its radius is 4dp larger than the panel's, so its corners
    // follow the panel's curve around the 4dp inset.
    val halo = GradientDrawable().apply {
        setColor(T.alpha(glowColor, 0.16))
        cornerRadius = ctx.dpf(radiusDp + 4)
    }
    // Layer 0 is the halo and layer 1 the panel, so the panel draws on top.
    return LayerDrawable(arrayOf(halo, base)).apply {
        val inset = ctx.dp(4)
        // Only the panel is inset, by 4dp on every side, which leaves a 4dp rim of halo. The
        // visible panel is therefore 8dp narrower and 8dp shorter than the view.
        setLayerInset(1, inset, inset, inset, inset)
    }
}

/** Follows a live match board: per-dart input, the match video panel, and snapshot reading. */
/** One live match, watched (and, for a scorer, scored) in full. */
class WatchScreen(
    ctx: Context,
    private val nav2: Nav?,
    private val eventId: String,
    private val matchId: String,
    private val context: String,
    private val eventName: String,
    private val mayScoreGiven: Boolean = true,
    private val face1: WatchFace? = null,
    private val face2: WatchFace? = null,
    private val online: Boolean = false,
    /** Practice settings; null for any other match. */
    private val practice: WatchPractice? = null,
    /** Label of the back row. */
    private val backLabel: String = "Back to the stage",
) : Screen(ctx) {

    /** A note shown with the bull-off, or null. */
    private var bullNote: String? = null

    // Bull-off state for the current leg.
    private var bullPending = false

    /**
     * Set by the visit, per-dart, input-mode, deep-patch and finalize requests and cleared in
     * their callbacks. While it holds, the pads show "…" and most tap handlers return early.
     * pdFailed keeps it set through its follow-up state read.
     */
    private var busy = false        // a visit is in flight; ignore new input

    /**
     * Every paint reads this. Besides the overlay it can hold an optimistic prediction from
     * optimisticLive, or the copy restored after a refused visit. It is null until the first
     * snapshot arrives, and until then the waiting card shows.
     */
    private var live: JSONObject? = null    // The overlaid view (== server + unsent).

    /** Reached the won state by a visit, before the snapshot says so. */
    private var wonByVisit = false

    // ---- Bull-off leg -------------------------------------------------------

    private var stamp = ""

    /**
     * Holds everything redrawNow builds and is emptied at each rebuild. PulseTask reads its
     * windowVisibility to skip reads while the page is hidden. Whether it is attached decides if
     * redraw runs at once or posts.
     */
    internal val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /**
     * The remote gets matchId and camOn as functions, so it reads their current values on every
     * call rather than values fixed at construction.
     */
    private val remote = MatchRemote(ctx, { matchId }, { camOn })

    /** A dart together with its key and the expected state. */
    private class PdKey(val dart: PDart, val key: String, val expect: JSONObject?)

    /**
     * A dart's position counts recorded darts first, so staged dart k sits at position
     * pdRecorded.size + k. pdEditSlot indexes this list, not the position.
     */
    private val pdDarts = ArrayList<PDart>()               // pending — not yet on the server

    // Per-dart live tally: the current player's already-RECORDED darts, the
    // staged darts, the pad's modifier, and the count of confirms in flight.
    private val pdRecorded = ArrayList<PDart>()

    /**
     * Cleared by pdResetVisit, so keys only live while the visit is open. A resend of an unchanged
     * dart therefore carries the same key and expectation as the first attempt.
     */
    private val pdKeys = HashMap<Int, PdKey>()             // position → key+dart; reused on retry

    /**
     * pdConfirm sets it to the number of darts being sent. Each accepted dart takes one off, and a
     * closing answer or a failure sets it to 0. While it is above 0 the pads refuse taps and
     * applySnapshot leaves the board alone.
     */
    private var pdInFlight = 0                             // darts currently on the wire

    // The staged-dart slot the pad is editing, the dart cells, and an
    // unselected modifier key's face.
    private var pdEditSlot: Int? = null

    /**
     * The multiplier the next dart gets: 1 single, 2 double, 3 treble. pdThrow resets it to 1
     * after every dart, so a double or treble has to be chosen again for each dart.
     */
    private var pdMod = 1

    // side the pending visit is entered for
    private var pdSide = -1

    /**
     * camOn needs both this and a running engine. onShow restarts the engine when this is set.
     */
    private var cameraWanted = false  // user intent for the practice camera

    /**
     * All timers post here: the pulse, clock, heartbeat, board-hold retries, free countdown, dim
     * recheck and bull retries. onHide removes the pulse, heartbeat, clock, board-hold and
     * countdown callbacks.
     */
    internal val pulseHandler = Handler(Looper.getMainLooper())

    /**
     * PulseTask copies this before reading. If it has changed when the answer arrives, the answer
     * is dropped and that chain does not reschedule. restartPulse, pdConfirm, stepQueue and onHide
     * bump it.
     */
    internal var pulseGen = 0                              // bumped to cancel a pending pulse

    /** The snapshot loop: [PulseTask] re-reads the match at [watchPulseMs] while [pulsing]. */
    private val pulse: Runnable = PulseTask(this)

    /**
     * Darts the camera has read for the visit under way; camDart refuses a fourth. camClear
     * empties it when it scores them, and turning the camera off clears it too.
     */
    private val camDarts = ArrayList<PDart>()

    /**
     * On a phone it sits under the scroll and paintCam rebuilds its contents. On a tablet
     * arrangeTablet places it beside or above the board.
     */
    private val camHost = LinearLayout(ctx)                // the camera panel

    /**
     * The practice camera: the board eye reads darts through the scoring engine; each read dart
     * goes to [camDart] and an emptied board to [camClear].
     */
    private inner class PracticeCam {
        // The preview view. On a tablet paintCam keeps this one instance attached across repaints.
        val eye = BoardEyeView(ctx)
        val view: View get() = eye
        private val engine = AutoscoringEngine(ctx)
        var running = false
        // A second start while running does nothing. Engine events are mapped as follows: a scored
        // dart that cameraPDart turns into a PDart goes to camDart, a cleared board goes to
        // camClear, and anything else is ignored.
        fun start() {
            if (running) return
            running = true
            engine.start(eye.texture) { e ->
                when (e) {
                    is EngineEvent.DartScored -> cameraPDart(e.label)?.let { camDart(it) }
                    is EngineEvent.BoardClear -> camClear()
                    else -> Unit
                }
            }
        }
        // running is cleared before the engine stops, so camOn reads false at once.
        fun stop() { running = false; engine.stop() }
        // Tells the engine the visit is closed. camDart calls it after the third dart or a decided
        // checkout.
        fun hold() = engine.visitClosed()
        fun displayRotated() = engine.displayRotated(eye.texture)
        fun relayout() = eye.requestLayout()
    }

    /**
     * Built on first use and only for practice. Because it is lazy, camPractice (declared further
     * down) is read on first use rather than at this point of construction.
     */
    private val pcam: PracticeCam? by lazy { if (camPractice) PracticeCam() else null }

    /** The camera is wanted and running. */
    private val camOn: Boolean get() = cameraWanted && pcam?.running == true

    /** What the thrower has left, for the camera's checkout preview. */
    private fun camRemaining(): Int = live?.let { it.optInt("remainingP${sideOf(it)}", -1) } ?: -1

    /** A note shown under the pad, or null. */
    private var padNote: String? = null

    /** The camera preview with the darts it has read, or the button that switches it on. */
    private fun paintCam() {
        // Only camera practice has a camera panel; for any other match camHost stays empty.
        if (!camPractice) return
        val pcam = pcam ?: return
        // On a tablet the preview stays in place while the camera is on.
        if (tablet) {
            // On a tablet the panel is emptied while the camera is off; the on/off switch is in
            // the head bar (paintToggle), not a button here.
            if (!camOn) { camHost.removeAllViews(); return }
            // The view is added only when it is not already in camHost, so a repaint does not
            // detach and reattach a running preview.
            if (pcam.view.parent != camHost) {
                camHost.removeAllViews()
                camHost.addView(free(pcam.view), LinearLayout.LayoutParams(-1, -2))
            }
            return
        }
        // On a phone the panel is rebuilt from scratch on every call.
        camHost.removeAllViews()
        if (!camOn) {
            // The switch-on button records the wish, starts the engine, tells the remote straight
            // away and repaints into the live preview.
            camHost.addView(uiTertiary(ctx, "Use the camera") {
                cameraWanted = true; pcam.start(); remote.beatNow(); paintCam()
            }.apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, dp(ctx, 44)))
            return
        }
        camHost.addView(free(pcam.view), LinearLayout.LayoutParams(-1, -2))
        val row = ctx.hrow(0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 16), 0, dp(ctx, 8), dp(ctx, 6))
        }
        // One slot per dart, joined with a middle dot. A slot the camera hasn't filled shows a
        // dash, so after two read darts the third slot reads "—".
        val dartTxt = (0 until 3).joinToString("  ·  ") { camDarts.getOrNull(it)?.let { d -> pdartLabel(d) } ?: "—" }
        row.addView(number(ctx, dartTxt, 16f, 0xFFF2F5F9.toInt()), LinearLayout.LayoutParams(0, -2, 1f))
        // Back to manual entry: stops the engine, forgets the darts already read, tells the
        // remote, then repaints both the panel and the board.
        row.addView(uiTertiary(ctx, "Enter by hand") {
            cameraWanted = false; pcam.stop(); camDarts.clear(); remote.cameraStopped()
            paintCam(); redraw()
        })
        camHost.addView(row, LinearLayout.LayoutParams(-1, -2))
    }

    /** A camera detection adds a dart to the visit; returns whether it was taken. */
    private fun camDart(d: PDart): Boolean {
        // A dart is refused while the camera is off, a request is out, the viewer may not score,
        // or three darts are already in. The engine callback ignores the returned flag.
        if (!camOn || busy || !mayScore || camDarts.size >= 3) return false
        // The remote can also withhold camera scoring.
        if (!remote.cameraMayScore) return false
        camDarts.add(d)
        // camRemaining is the thrower's remaining from live, or -1 when unknown. The checkout
        // preview is only worked out for a positive remaining.
        val left = camRemaining()
        val preview = if (left > 0)
            checkoutVisitPreview(left, camDarts, 3) else null
        // A tablet is redrawn as well, since its dart-cells row (dartCellsRow) shows camDarts.
        paintCam(); if (tablet) redraw()
        // Three darts or a decided checkout complete the visit: freeze the camera.
        if (cameraHoldsBoard(camDarts.size, 3, preview?.ended == true)) pcam?.hold()
        return true
    }

    /** Takes the camera's darts off the panel and scores them — dart by dart in a
     *  per-dart match, else as one visit total. */
    private fun camClear() {
        // cameraConfirmsOnClear decides from the dart count and busy whether an emptied board
        // scores the visit; otherwise the clear is ignored.
        if (!camOn || !cameraConfirmsOnClear(camDarts.size, busy)) return
        // A copy is taken before camDarts is cleared, so the send works on a fixed list.
        val visit = camDarts.toList()
        camDarts.clear()
        paintCam()
        val left = camRemaining()
        // With a known remaining, the checkout preview tells whether this visit finishes the leg.
        val finish = if (left > 0) checkoutVisitPreview(left, visit, 3) else null
        // Only a visit whose last event is CLOSE gets a closing dart from cameraClosingDart; any
        // other visit is sent with no dart.
        val finHit = if (finish?.last == CheckoutEvent.CLOSE) cameraClosingDart(left, visit) else null
        val m = live
        // A per-dart thrower has the darts sent one by one through pdSeq. Otherwise their values
        // are summed into one total; darts worth 20, 5 and 1 go as 26.
        if (m != null && perDart(m, sideOf(m))) {
            pdSeq(visit, 0, sideOf(m))
        } else submitVisit(visit.sumOf { it.value }, finHit)
    }

    /** Deliver camera-locked darts one by one, stopping when the visit closes. */
    private fun pdSeq(darts: List<PDart>, i: Int, side: Int) {
        // Past the last dart the visit is over: the per-dart state is reset, and finishQueue
        // repaints and reads the match again.
        if (i >= darts.size) { pdResetVisit(); finishQueue(); return }
        // busy covers one request at a time and is cleared in the answer before the next dart goes
        // out.
        busy = true
        Api.matchThrow(ctx, matchId, darts[i].segment, darts[i].multiplier) { r ->
            busy = false
            // A refused dart stops the run. The refusal text goes on the pad, and the darts after
            // it are not sent.
            if (r !is Api.Res.Ok) {
                val err = r as Api.Res.Err
                padNote = visitRefusalText(err.code, err.reason); redraw(); return@matchThrow
            }
            val closed = pdClosed(r)
            // A dart that closed the visit ends the run early; a bust on the second dart leaves
            // the third unsent. A required bull-off is read at once.
            if (closed) { pdResetVisit(); finishQueue(); if (bullPending) checkBull(true); return@matchThrow }
            // The next dart goes out only after this one is answered, which keeps the server's
            // dart order.
            pdSeq(darts, i + 1, side)
        }
    }

    /** Did this accepted throw end the visit? Also notes a win and a required bull-off. */
    private fun pdClosed(r: Api.Res.Ok): Boolean {
        // An answer without a body counts as not closing.
        val j = r.json ?: return false
        // Either flag marks the match as won locally before any snapshot shows it. closeIfWon,
        // startEdit and practiceDecided read wonByVisit.
        if (j.optBoolean("matchFinished", false) || j.optBoolean("winConditionReached", false)) wonByVisit = true
        // A required decider arms the bull-off and clears any old bull note.
        if (j.optBoolean("deciderRequired", false)) { bullPending = true; bullNote = null }
        // The visit is closed when the leg or match finished, a decider is due, the result is
        // "bust", or this was dart 3 or later of the visit.
        return j.optBoolean("legFinished", false) || j.optBoolean("matchFinished", false) ||
            j.optBoolean("deciderRequired", false) ||
            j.str("result") == "bust" || j.optInt("dartNumber", 0) >= 3
    }

    /**
     * Forgets staged and recorded darts, their retry keys and any slot being edited. pdMod and
     * pdSide are left as they are.
     */
    private fun pdResetVisit() { pdDarts.clear(); pdRecorded.clear(); pdKeys.clear(); pdEditSlot = null }

    /** What [darts] score for [side]: nothing counts before the side has opened. */
    private fun pdScoredOf(darts: List<PDart>, side: Int): Int {
        val rules = liveInMode(); val gate = sideNotOpened(live, side)
        var open = gate == null
        return darts.sumOf { if (open || dartOpensIn(rules, it.segment, it.multiplier)) { open = true; it.value } else 0 }
    }

    /** The server's remaining score for [side], or -1 when not known. */
    private fun pdRemaining(side: Int): Int = live?.optInt("remainingP$side", -1) ?: -1

    /** The leg's double-out flag; true when not known. */
    private fun liveDoubleOut() = live?.optBoolean("doubleOut", true) ?: true

    /** The in-mode of [m], the live match by default. */
    private fun liveInMode(m: JSONObject? = live) =
        resolveInMode(m?.str("inMode"), m?.optBoolean("doubleIn", false))

    /**
     * The outMode string and the doubleOut flag (true when missing) go to resolveOutMode. With no
     * match, both arguments are null.
     */
    private fun liveOutMode(m: JSONObject? = live) =
        resolveOutMode(m?.str("outMode"), m?.optBoolean("doubleOut", true))

    /** The leg's global start, without handicap. */
    private fun liveLegStart(m: JSONObject? = live) = m?.optInt("startingScore", 501) ?: 501

    /** The match start rules of [m]. */
    private fun liveRules(m: JSONObject? = live) = matchStartRulesOf(m?.optJSONObject("startRules"))

    /** The handicap of side [side]. */
    private fun liveHandicap(m: JSONObject?, side: Int) =
        sideHandicapOf(m?.optJSONObject("handicap")?.optJSONObject("player$side"))

    /** Side [side]'s own leg start, handicap applied. Side 0 is the global start. */
    private fun sideLegStart(m: JSONObject?, side: Int) =
        if (side == 0) liveLegStart(m) else sideStartScore(liveLegStart(m), liveHandicap(m, side))

    /** The start-rules chip line, or null when nothing applies. */
    private fun rulesChipsLine(m: JSONObject?): String? {
        // No match, no chips.
        if (m == null) return null
        // The second argument says whether the match is played in sets, meaning setsToWin is above
        // 0.
        val chips = startRulesChips(liveRules(m), m.optInt("setsToWin", 0) > 0)
        // Chips are joined with " · ". An empty list becomes null, so boardInPlace can compare two
        // matches' lines and the headers can drop the part.
        return chips.joinToString(" · ").ifEmpty { null }
    }

    /** The handicap chip for participant [p] of the live match, or null. */
    private fun hcpChipOf(p: JSONObject?): String? {
        // Works only against the live match; the participant's side is found by its participantId.
        val m = live ?: return null
        val id = p?.str("participantId") ?: return null
        // player1 is tried first. A participant on neither side gets no chip.
        val side = when (id) {
            m.optJSONObject("player1")?.str("participantId") -> 1
            m.optJSONObject("player2")?.str("participantId") -> 2
            else -> return null
        }
        // The label is built from the global leg start and that side's handicap.
        return handicapChipLabel(liveLegStart(m), liveHandicap(m, side))
    }

    /** Shows [who] with a smaller, dimmed handicap chip behind it when there is one. */
    private fun nameWithHcp(view: TextView, who: String, p: JSONObject?): TextView {
        // Without a chip the view keeps whatever text the caller gave it.
        val chip = hcpChipOf(p) ?: return view
        // Two spaces separate the name from the chip.
        val text = SpannableStringBuilder(who).append("  ")
        val start = text.length
        text.append(chip)
        // The chip is drawn at 62% of the name's size in a dimmed colour, so the name keeps the
        // emphasis.
        text.setSpan(RelativeSizeSpan(0.62f), start, text.length, 0)
        text.setSpan(ForegroundColorSpan(0xFF8A94AD.toInt()), start, text.length, 0)
        view.text = text
        // Screen readers hear the name and the chip as one phrase.
        view.contentDescription = "$who, $chip"
        return view
    }

    /** Why side [side] has not opened yet, or null when it has or no side is given. */
    private fun sideNotOpened(m: JSONObject?, side: Int): String? {
        // Side 0 means nobody is at the board, so no opening rule is reported. The remaining is -1
        // when the match lacks it, and the leg start is the side's own, with handicap applied.
        if (m != null && side != 0) {
            return notOpenedIn(liveInMode(m), m.optInt("remainingP$side", -1), sideLegStart(m, side))
        }
        return null
    }

    /** The x01 mode chips for the side in play, or null for cricket or when none apply. */
    private fun modeChipsLine(m: JSONObject?): String? {
        // Cricket has no x01 in/out modes, so it gets no chips.
        if (m == null || m.str("gameType") == "cricket") return null
        // The chips follow the side now throwing. The third argument tells x01ModeChips that this
        // side has not opened yet.
        val side = sideOf(m)
        val notOpen = sideNotOpened(m, side)
        val chips = x01ModeChips(liveInMode(m), liveOutMode(m), notOpen != null)
        return chips.joinToString(" · ").ifEmpty { null }
    }

    /** Predicted outcome of a visit from the remaining [rem]: -1 a bust, 0 a
     *  checkout or a score that cannot be finished, 1 a plain visit. */
    private fun pdOutcome(prefix: List<PDart>, rem: Int): Int {
        // A non-positive remaining, including -1 for unknown, returns 0, which pdEnded treats as
        // an ended visit.
        if (rem <= 0) return 0
        val out  = liveOutMode()
        val rule = liveInMode()
        val side = live?.let { sideOf(it) } ?: 0
        // The side counts as open when notOpenedIn has nothing to report. With no live match the
        // side is 0 and the global start applies.
        var open = notOpenedIn(rule, rem, sideLegStart(live, side)) == null
        // Running total of the darts that counted. For example, with 10 left a first dart worth 20
        // leaves -10, so the visit is a bust at once and later darts are not looked at.
        var scored = 0
        for (d in prefix) {
            if (!open && !dartOpensIn(rule, d.segment, d.multiplier)) continue   // scores nothing before opening
            open = true
            scored += d.value
            val after = rem - scored
            if (after < 0) return -1                                                // bust
            // Outside single-out, 1 left cannot be finished and ends the visit. For example, 32
            // left minus 20 and 11 leaves 1.
            // A finish on a dart the out-mode does not take is a bust, e.g. single 20 in double out.
            if (after == 0 && !dartFinishesOut(out, d.segment, d.multiplier)) return -1
            // Any checkout, or 1 left outside single-out, stops the scan, because the visit cannot
            // go on; later darts are not looked at.
            if (after == 0 || (out != "single" && after == 1)) return 0
        }
        // Every dart counted without finishing or busting, so this is a plain visit.
        return 1
    }

    /**
     * The visit is over once three darts are in (recorded plus staged), or when the staged darts
     * already bust or finish. One recorded and two staged darts make three.
     */
    private fun pdEnded(side: Int) = pdRecorded.size + pdDarts.size >= 3 ||
        (pdDarts.isNotEmpty() && pdOutcome(pdDarts, pdRemaining(side)) != 1)

    /**
     * Ignored while any request is out.
     */
    private fun pdThrow(d: PDart, side: Int) {
        if (busy || pdInFlight > 0) return
        val edit = pdEditSlot
        // When a staged slot is selected for correction, the dart replaces it in place without the
        // ended check, so a dart of an ended visit can still be changed.
        if (edit != null && edit < pdDarts.size) {
            pdDarts[edit] = d
            pdEditSlot = null
        } else {
            // Otherwise a new dart is refused once the visit has ended, so a fourth dart, or one
            // after a bust, is never staged.
            if (pdEnded(side)) return
            pdDarts.add(d)
        }
        // Each accepted dart fixes the side the visit is for, drops back to single and clears the
        // pad note before repainting.
        pdSide = side; pdMod = 1; padNote = null; redraw()
    }

    /**
     * Only staged darts can be picked. Picking the slot already selected deselects it;
     * out-of-range indexes and taps during a request do nothing.
     */
    private fun pdPickSlot(i: Int) {
        if (busy || pdInFlight > 0 || i < 0 || i >= pdDarts.size) return
        pdEditSlot = if (pdEditSlot == i) null else i
        redraw()
    }

    /**
     * Confirm needs staged darts, an ended visit and no request under way.
     */
    private fun pdConfirm(side: Int) {
        if (busy || pdInFlight > 0 || pdDarts.isNotEmpty().not() || !pdEnded(side)) return
        // The darts are copied because pdDarts is cleared below when the board is predicted.
        val darts = pdDarts.toList()
        val rem = pdRemaining(side)
        // The verdict is -1 for a bust, 0 for a checkout or unfinishable score, 1 for a plain
        // visit; only bust and plain get a predicted board.
        val verdict = pdOutcome(darts, rem)
        val m0 = live
        // Tap time, for the timings logged below and in pdSend.
        val tTap = Perf.now()
        // A bust or a plain visit is shown before the server answers.
        val optimistic = when (verdict) {
            -1 -> optimisticLive(rem + 1, perDartOk = true)
            // A plain visit is predicted with the darts' sum. A bust (the branch above) passes one
            // more than is left, e.g. 41 with 40 left. optimisticLive returns null outside
            // practice, so event and online matches wait for the server.
            1 -> optimisticLive(darts.sumOf { it.value }, perDartOk = true)
            else -> null
        }
        // From here until the last answer, the pad is locked and snapshots are held off.
        busy = true; pdInFlight = darts.size; pdEditSlot = null
        // The generation bump drops any read already in flight, so a board from before the visit
        // cannot overwrite the prediction.
        pulseGen++; pulseHandler.removeCallbacks(pulse)
        // With a prediction, the board shows the visit at once. Emptying stamp makes the next
        // snapshot apply in full instead of passing as unchanged.
        if (optimistic != null) {
            live = optimistic
            // Force a full rebuild.
            stamp = ""
            // The visit is now part of the board.
            pdDarts.clear()
        }
        // The repaint shows either the predicted board or the pad locked with "…".
        redraw()
        // When Perf is on, the time from tap to the next frame is logged; posting runs the log
        // after the repaint.
        if (optimistic != null && Perf.on(ctx)) body.post {
            Perf.log(ctx, "confirm visit: turn shown ${Perf.now() - tTap} ms after tap (optimistic)")
        }
        // Sending starts at dart 0. m0 is what a refusal restores, pdRecorded.size is where the
        // first dart sits in the visit, and undoExpect gives the head the server should still
        // hold.
        pdSend(darts, 0, m0, optimistic != null, tTap, side, pdRecorded.size, undoExpect())
    }

    /** Deliver pending darts one at a time. A position keeps its key while its
     *  dart is unchanged, so a resend is the same request. */
    private fun pdSend(darts: List<PDart>, i: Int, before: JSONObject?, guessed: Boolean, tTap: Long, side: Int, recAt: Int, base: JSONObject?) {
        // [before] is what a rollback restores; [base] is what the expectation is built from.
        val pos = recAt + i
        // One dart per call; the next dart is sent only from this dart's answer.
        val d = darts[i]
        // A dart at the same position that hasn't changed reuses its stored key and expectation.
        // Any other dart gets a fresh UUID and, when base names a visit, an expectation of that
        // visitId at base's dartCount plus i; with 1 already thrown and i = 1 it expects 2. The
        // new key replaces the old one at that position.
        val retryKey = pdKeys[pos]?.takeIf { it.dart == d }
            ?: PdKey(d, UUID.randomUUID().toString(),
                base?.str("visitId")?.let { JSONObject().put("visitId", it).put("dartCount", base.optInt("dartCount", 0) + i) }
            ).also { pdKeys[pos] = it }
        // The stored key and expectation travel with the throw, so a retry is the same request.
        Api.matchThrow(ctx, matchId, d.segment, d.multiplier, retryKey.expect, retryKey.key) { r ->
            if (r is Api.Res.Ok) {
                // Kept from going below 0.
                pdInFlight = maxOf(0, pdInFlight - 1)
                // The run ends when the server says the visit closed or this was the last dart; a
                // bust on the second dart leaves the third unsent.
                if (pdClosed(r) || i + 1 >= darts.size) {
                    Perf.log(ctx, "confirm visit: server answered ${Perf.now() - tTap} ms after tap")
                    pdInFlight = 0; busy = false
                    // finishQueue gets guessed as keepTyped, so after an optimistic visit the pad
                    // keeps its open state and typed text. A required bull-off is then read at
                    // once.
                    pdResetVisit(); finishQueue(guessed); if (bullPending) checkBull(true)
                } else pdSend(darts, i + 1, before, guessed, tTap, side, recAt, base)
            } else {
                // Any non-Ok answer goes to pdFailed together with the index of the dart that
                // failed.
                pdFailed(darts, i, before, guessed, side, base, r as Api.Res.Err)
            }
        }
    }

    /** A dart was refused: undo the optimistic board, then drop the visit, or —
     *  when the refusal may be transient — ask the server what it holds now. */
    private fun pdFailed(darts: List<PDart>, i: Int, before: JSONObject?, guessed: Boolean, side: Int, base: JSONObject?, err: Api.Res.Err) {
        // The send is over, whatever the cause.
        pdInFlight = 0
        // An optimistic board goes back to the one shown before the confirm.
        if (guessed && before != null) live = before
        // Emptying stamp makes the next snapshot repaint in full.
        stamp = ""
        padNote = visitRefusalText(err.code, err.reason)

        // No response (-1), a 5xx, or the same request still running may mean the dart was taken,
        // so the server's state is read before deciding. busy stays set until that read answers.
        if (err.code == -1 || err.code >= 500 || err.reason == "idempotency_in_progress") {
            redraw()
            Api.matchScoringState(ctx, matchId) { given ->
                busy = false
                val state = (given as? Api.Res.Ok)?.json
                // If the head is still the visit the darts went into, the darts before i were
                // accepted. A failure at i = 1 records dart 0 and leaves darts 1 and 2 staged, and
                // their positions keep their keys for the resend. Without base, or with another
                // head, the visit is dropped.
                if (state != null && base != null && state.optJSONObject("head")?.str("visitId") == base.str("visitId")) {
                    // Same visit still open: accepted darts stay recorded, the rest can be sent again.
                    pdRecorded.addAll(darts.take(i))
                    pdDarts.clear()
                    pdDarts.addAll(darts.drop(i))
                    pdSide = side
                } else pdResetVisit()
                // The pulse restarts because pdConfirm cancelled it.
                redraw(); restartPulse()
            }
            return
        }

        // A definite refusal drops the visit; its note was set above.
        busy = false
        pdResetVisit()
        redraw(); restartPulse()
    }

    /** The match video of an online match: this phone's camera and the opponent's. */
    private val camera: MatchCamera? = if (online) MatchCamera(ctx, matchId) { paintVideo() } else null

    /**
     * Which feed shows: MINE is the local camera, the other value the opponent's. redrawNow sets
     * it from videoFocus and repaints the video only when it changes.
     */
    private var focus: VideoFocus = VideoFocus.MINE

    /**
     * Created by videoBlock and stacked with the local renderer in one frame; paintVideo hides one
     * of them.
     */
    private var remoteView: org.webrtc.SurfaceViewRenderer? = null

    private var localView: org.webrtc.SurfaceViewRenderer? = null

    /**
     * The renderers are initialised once per start. stopVideo releases them and clears this, so
     * the next startVideo initialises them again.
     */
    private var renderersReady = false

    /**
     * The "Allow the camera" button, visible only while the permission is missing.
     */
    private var videoAllow: TextView? = null

    /**
     * The status line under the video, rewritten by paintVideo.
     */
    private var videoCaption: TextView? = null

    /**
     * True when the last snapshot read failed while a board is already shown. It brings up
     * "Reconnecting…", the offline banner and fast polling, and stops the bot and in-place
     * updates.
     */
    private var lost = false

    /**
     * refreshOverlay rebuilds live from this when the outbox changes, without making a request.
     */
    private var serverLive: JSONObject? = null  // The last server read, kept for re-overlay.

    /**
     * Despite its name it is set for every kind of match, in redrawNow and boardInPlace; mayScore
     * reads it.
     */
    private var onlineSideNow = 0                                // ← side holding the turn (0 when none)

    /** The viewer's own side in an online match, 0 when unknown. */
    private var onlineMySide = 0

    /**
     * The clock, the break phase and mySide are read from it as well.
     */
    private var onlineMeta: JSONObject? = null                   // ← last online match snapshot, read for the end text

    /** When onlineMeta was fetched. */
    private var onlineMetaAt = 0L

    /** Change detector for the online meta — when it shifts, the content stamp is
     *  dropped so the next snapshot repaints. */
    private var onlineMetaStamp: String? = null

    /**
     * A message shown with or instead of the board, such as the match leaving the live board or a
     * read error. A fresh snapshot clears it, and boardInPlace refuses while it is set.
     */
    private var note: String? = null

    /**
     * Set once a snapshot names a winner. A later snapshot with no winner clears it together with
     * wonByVisit, e.g. after an undo on another device.
     */
    private var wonSeenInSnapshot = false

    /**
     * The server's head visit (visitId and dartCount) as read for the board whose stamp is
     * headStamp; null when the leg has no head.
     */
    private var seenHead: JSONObject? = null

    /**
     * The stamp that seenHead belongs to. undoExpect only trusts seenHead while this equals stamp.
     */
    private var headStamp: String? = null

    /**
     * The visit the thrower is on, typed into the pad. It lives here rather than on the pad so the
     * pad can be rebuilt under it.
     */
    private var typed = ""

    /** Checkout-dart counts to choose from, or empty when none is asked. */
    private var askDarts: List<Int> = emptyList()

    /** When set, the cricket hand-off comes back to a new watch screen for this match. */
    private var medley = false

    /** The turn on screen is a prediction of the visit just sent, not yet answered by the server. */
    private var optimistic = false

    // The modifier keys (SINGLE/DOUBLE/TREBLE) from the last perDartPad.
    private val pdModKeys = ArrayList<TextView>()

    /**
     * Background of an unselected modifier key, kept from the last perDartPad so paintPerDart can
     * restore the plain face.
     */
    private var pdKeyBg: Drawable? = null

    /**
     * Typeface of that unselected key, kept for the same purpose.
     */
    private var pdKeyFace: Typeface? = null

    /**
     * Repaints the three modifier keys for pdMod without a rebuild. It returns false when the keys
     * are missing or detached, and the caller then redraws.
     */
    private fun paintPerDart(): Boolean {
        if (pdModKeys.size == 3 && pdModKeys[0].isAttachedToWindow) {
            pdModKeys.forEachIndexed { i, b ->
                val mod = i + 1
                if (pdMod == mod) {
                    b.background = flat(dpf(ctx, 12), 0xFF00E68A.toInt(), 0xFF00E68A.toInt())
                    b.setTextColor(0xFF141005.toInt())
                    b.typeface = Fonts.strong
                } else {
                    // Each key gets its own mutable copy of the stored background, so restyling
                    // one key does not touch another.
                    pdKeyBg?.constantState?.newDrawable()?.mutate()?.let { b.background = it }
                    b.setTextColor(0xFFF2F5F9.toInt())
                    pdKeyFace?.let { b.typeface = it }
                }
            }
            return true
        }
        return false
    }

    /**
     * Back-space for the per-dart pad; only staged darts can be taken back, never recorded ones.
     */
    private fun pdUndo() {
        if (busy || pdInFlight > 0 || pdDarts.isEmpty()) return
        // While a slot is selected, the first tap only leaves correction mode and the darts stay.
        if (pdEditSlot != null) {
            // Cancel the correction.
            pdEditSlot = null
        } else {
            pdDarts.removeAt(pdDarts.size - 1)
        }
        padNote = null
        redraw()
    }

    /**
     * Switches a side between per-visit and per-dart input on the server, one switch at a time.
     */
    private fun setInputMode(side: Int, perDart: Boolean) {
        if (busy) return
        val mode = if (perDart) "per_dart" else "per_visit"
        busy = true
        redraw()
        Api.matchInputMode(ctx, matchId, "player$side", mode) { r ->
            busy = false
            if (r is Api.Res.Ok) {
                // On success the local match takes the new mode at once, so perDart() sees it
                // before the next snapshot, and every half-entered visit, dart or question is
                // dropped.
                live?.put("player${side}InputMode", mode)
                pdResetVisit()
                pdMod = 1
                typed = ""
                askDarts = emptyList()
            } else {
                // A refusal keeps the old mode and shows the server's message on the pad.
                padNote = (r as Api.Res.Err).message
            }
            redraw()
        }
    }

    /**
     * 0 is PackageManager.PERMISSION_GRANTED.
     */
    private fun cameraAllowed(): Boolean =
        ctx.checkSelfPermission("android.permission.CAMERA") == 0

    /**
     * Builds the video panel: both renderers stacked in one rounded frame inside a 16:9 box, a
     * caption under it, and the permission button. The renderer views are stored for startVideo
     * and paintVideo.
     */
    private fun videoBlock(): View {
        val box = LinearLayout(ctx)
        box.orientation = LinearLayout.VERTICAL
        box.setBackgroundColor(0xFF000508.toInt())
        box.setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 4))
        val frame = FrameLayout(ctx)
        frame.background = flat(dpf(ctx, 12), 0xFF000000.toInt(), T.alpha(-1, 0.08))
        frame.clipToOutline = true
        val remote = SurfaceViewRenderer(ctx)
        val local = SurfaceViewRenderer(ctx)
        frame.addView(remote, FrameLayout.LayoutParams(-1, -1))
        frame.addView(local, FrameLayout.LayoutParams(-1, -1))
        remoteView = remote
        localView = local
        val aspect = UiAspectFrame(ctx, 16, 9, 0.5f)
        aspect.addView(frame, FrameLayout.LayoutParams(-1, -1))
        box.addView(aspect, LinearLayout.LayoutParams(-1, -2))
        val cap = caption(ctx, "", 0xFF8A94AD.toInt(), 10.5f)
        cap.setPadding(dp(ctx, 2), dp(ctx, 8), 0, 0)
        videoCaption = cap
        box.addView(cap)
        // Asks Android for the camera permission; paintVideo hides the button once it is granted.
        val allow = uiSecondary(ctx, "Allow the camera") {
            (ctx as? Activity)?.requestPermissions(arrayOf("android.permission.CAMERA"), 4202)
        }
        allow.visibility = View.GONE
        videoAllow = allow
        box.addView(allow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
        return box
    }

    /**
     * Only online matches have a camera. Without permission nothing starts, and paintVideo shows
     * the button.
     */
    private fun startVideo() {
        val camera = camera ?: return
        if (!cameraAllowed()) {
            paintVideo()
            return
        }
        // Both renderers share the camera's EGL context and fit the picture inside the view rather
        // than cropping it.
        if (!renderersReady) {
            val egl: EglBase.Context = camera.eglContext
            remoteView?.let {
                it.init(egl, null)
                it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            }
            localView?.let {
                it.init(egl, null)
                it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            }
            renderersReady = true
        }
        // The views are attached before the camera starts, so the first frames have somewhere to
        // go.
        camera.attach(localView, remoteView)
        camera.start()
        paintVideo()
    }

    /**
     * Stops the camera and releases the renderers once; the next start re-initialises them.
     */
    private fun stopVideo() {
        camera?.stop()
        if (renderersReady) {
            // Release failures are ignored.
            try { remoteView?.release() } catch (e: Exception) {}
            try { localView?.release() } catch (e: Exception) {}
            renderersReady = false
        }
    }

    /**
     * Permission and phase are read again on every call, so the camera's own state callback can
     * call this directly.
     */
    private fun paintVideo() {
        val camera = camera ?: return
        val allowed = cameraAllowed()
        videoAllow?.visibility = if (allowed) View.GONE else View.VISIBLE
        val mine = focus == VideoFocus.MINE
        // INVISIBLE rather than GONE keeps both renderers laid out in the frame while only one
        // shows.
        localView?.visibility = if (mine) View.VISIBLE else View.INVISIBLE
        remoteView?.visibility = if (mine) View.INVISIBLE else View.VISIBLE
        // The caption's middle part, in order: missing permission, live camera, the camera's error
        // text, or still starting.
        val self = when {
            !allowed -> "your camera is off \u2014 online matches are played on camera"
            camera.mine == MatchCamera.Phase.LIVE -> "your camera is live"
            camera.mine == MatchCamera.Phase.ERROR -> camera.mineError ?: "your camera stopped"
            else -> "starting your camera\u2026"
        }
        val other = if (camera.opponentLive) "opponent's camera is live" else "waiting for the opponent's camera"
        videoCaption?.text = (if (mine) "YOUR BOARD" else "OPPONENT'S BOARD") + " \u00b7 " + self + " \u00b7 " + other
        // Amber when the permission is missing or the camera failed, muted otherwise.
        videoCaption?.setTextColor(
            if (allowed && camera.mine != MatchCamera.Phase.ERROR) 0xFF8A94AD.toInt() else 0xFFE0A800.toInt()
        )
    }

    /**
     * Who may enter scores right now.
     */
    private val mayScore: Boolean
        get() {
            if (practice != null) {
                // Practice: anyone, except while it is the bot's turn.
                if (practice.botSide != 0 && onlineSideNow == practice.botSide) return false
            } else {
                // Event matches use the flag given to the screen.
                if (!online) return mayScoreGiven
                // Online: only on your own turn, once your side is known, and not during an active
                // or resuming break.
                if (onlineMySide == 0 || onlineSideNow != onlineMySide) return false
                val phase = onlineBreak()
                if (phase == BreakPhase.ACTIVE || phase == BreakPhase.RESUMING) return false
            }
            return true
        }

    /**
     * Side 0 is never per-dart; the mode is read per side from player1InputMode or
     * player2InputMode.
     */
    private fun perDart(m: JSONObject?, side: Int): Boolean =
        side != 0 && m?.str("player${side}InputMode") == "per_dart"

    /**
     * Neither practice nor online: a tournament match read from the tournament feed.
     */
    private val eventMatch: Boolean
        get() = practice == null && !online

    /**
     * Reads the match again right away. The generation bump drops any read in flight, and the
     * queued pulse is replaced by one posted now.
     */
    private fun restartPulse() {
        pulseGen++
        pulseHandler.removeCallbacks(pulse)
        pulseHandler.post(pulse)
    }

    /**
     * Fetches the scoring head for the board whose stamp is forStamp; skipped for online matches
     * and signed-out viewers.
     */
    private fun refreshHead(forStamp: String) {
        if (online || !Config.signedIn(ctx)) return
        Api.matchScoringState(ctx, matchId) { r ->
            if (stamp != forStamp) return@matchScoringState   // a newer board landed first
            // An answer for an older board was already ignored above. A failed read, or a head
            // without visitId, leaves seenHead null.
            val raw = (r as? Api.Res.Ok)?.json?.optJSONObject("head")
            val id = raw?.str("visitId")
            seenHead = if (raw == null || id == null) null
                else JSONObject().put("visitId", id)
                    .put("dartCount", raw.optInt("dartCount", 0))
            // Pairs the head with the board it was read for.
            headStamp = forStamp
        }
    }

    /** What the head should read for the board we just drew — null while the fetch
     *  for it is still out. */
    private fun undoExpect(): JSONObject? =
        seenHead?.takeIf { stamp.isNotEmpty() && headStamp == stamp }

    /**
     * A scoring_state_changed refusal means the local board is out of date, so the stamp is
     * emptied and the match is read again.
     */
    private fun resyncIfChanged(r: Api.Res) {
        if ((r as? Api.Res.Err)?.reason == "scoring_state_changed") { stamp = ""; restartPulse() }
    }

    /**
     * Returns true only after handing a cricket match to its own screen, and PulseTask then stops
     * rescheduling. Every other path returns false, so the loop goes on.
     */
    internal fun applySnapshot(r: Api.Res): Boolean {
        val wasLost = lost
        // lost is only set while a board is already on screen.
        lost = r is Api.Res.Err && live != null
        // A change of lost redraws so the reconnecting state appears or goes.
        if (wasLost != lost && live != null) redraw()   // the reconnecting pill
        when (r) {
            is Api.Res.Ok -> {
                // The server answered — wake an outbox retry that failed on the network.
                outbox?.takeIf { it.unsent() > 0 && it.lastFailedNetwork }?.wake()
                // The answer is a list of matches; only the one with this matchId counts.
                val matches = r.json?.optJSONArray("matches")
                val mine = if (matches == null) null
                    else (0 until matches.length()).firstNotNullOfOrNull { i ->
                        matches.optJSONObject(i)?.takeIf { it.str("matchId") == matchId }
                    }
                // Stale snapshots are dropped.
                if (mine != null && !takeSnapRev(mine)) return false
                // Missing from the list: the old board stays up with a note.
                if (mine == null) {
                    // Keep the last board and say why it is gone.
                    val msg = if (live != null) "This match has left the live board."
                        else "This match is not on the live board \u2014 it hasn't started yet, or it finished a while ago."
                    // Redraws only when the note text changes, not on every poll.
                    if (note != msg) {
                        note = msg; redraw()
                    }
                } else {
                    // A medley flag, once seen, stays set for the cricket hand-off.
                    if (!online && practice == null && mine.optBoolean("medley", false)) medley = true
                    // Local cricket swaps to its own board before any digest work.
                    if (!online && practice == null && mine.str("gameType") == "cricket" && swapToCricket()) return true
                    // Unless a throw is in flight, a changed digest is first offered to softApply
                    // (averages only) and then to boardInPlace (patched views). Either one returns
                    // true when it adopted the snapshot itself, and the full path below is then
                    // skipped.
                    val s = digest(mine)
                    // Optimistic state owns the board while a throw is in flight; a
                    // changed board may still be taken softly or in place.
                    if (optimistic || pdInFlight > 0 || (s != stamp && softApply(mine, s))
                        || (s != stamp && boardInPlace(mine, s))) return false
                    // Full apply: the head is fetched for undo, the server copy is kept, and the
                    // outbox is synced before overlaying so acknowledged visits are not drawn
                    // twice; then live is replaced and the won flags reconciled.
                    if (s != stamp) {
                        stamp = s
                        refreshHead(s)   // for the next undo
                        serverLive = mine
                        outboxSync(mine)
                        live = overlaid(mine); note = null; if (wonSide() != 0) wonSeenInSnapshot = true
                        else if (wonByVisit && wonSeenInSnapshot) { wonByVisit = false; wonSeenInSnapshot = false }
                        redraw()
                    }
                }
            }
            is Api.Res.Err -> {
                // A stale read is fine while there's an established view.
                if (live == null) { note = r.message; redraw() }
            }
        }
        // Keep pulsing.
        return false
    }

    /** Read the match this screen renders, wrapped as a one-match "matches" list.
     *  Practice overlays its own player names; online keeps the meta (status,
     *  deadlines, side) on the screen; event matches read the tournament feed. */
    internal fun readSnapshot(then: (Api.Res) -> Unit) {
        // Practice reads the match itself and overlays practice.names: name i goes to player i+1,
        // and a blank name keeps the server's.
        if (practice != null) Api.matchLiveSnapshot(ctx, matchId) { r ->
            if (r !is Api.Res.Ok) { then(r); return@matchLiveSnapshot }
            val m = JSONArray()
            val json = r.json
            json?.optJSONObject("match")?.let { m2 ->
                practice.names.forEachIndexed { i, name ->
                    if (name.isNotBlank()) m2.optJSONObject("player${i + 1}")?.put("displayName", name)
                }
                m.put(m2)
            }
            // Wrapped as a one-match list, so applySnapshot treats all three sources the same way.
            then(Api.Res.Ok(JSONObject().put("matches", m), null, r.raw))
        } else if (!online) Api.tournamentLiveSnapshot(ctx, eventId, matchId) { then(it) }
        else Api.matchLiveSnapshot(ctx, matchId) { r ->
            if (r !is Api.Res.Ok) { then(r); return@matchLiveSnapshot }
            // Online: the whole answer is kept as onlineMeta, with its fetch time for the clock
            // and the viewer's own side.
            val meta = r.json ?: JSONObject()
            onlineMeta = meta
            onlineMetaAt = System.currentTimeMillis()
            onlineMySide = meta.optInt("mySide", 0)
            // Meta-only changes drop the content stamp so the next snapshot repaints.
            val stamp = listOf(meta.str("status"), meta.str("onlineThrowDeadlineAt"),
                meta.str("breakPlayer1ReadyAt"), meta.str("breakPlayer2ReadyAt"), meta.str("breakStartedAt"),
                meta.str("breakPlayer1ResumeAt"), meta.str("breakPlayer2ResumeAt")).joinToString("|")
            // A change in status, deadline or any break time empties the content stamp so the next
            // apply repaints. With no match in the answer, the waiting card is redrawn here, since
            // applySnapshot will not do it.
            if (stamp != onlineMetaStamp) {
                onlineMetaStamp = stamp
                this.stamp = ""   // the next snapshot repaints in full
                if (meta.optJSONObject("match") == null) redraw()
            }
            // No match gives an empty list, which applySnapshot reads as the match being off the
            // board.
            val m = JSONArray().also { a -> meta.optJSONObject("match")?.let { a.put(it) } }
            then(Api.Res.Ok(JSONObject().put("matches", m), null, r.raw))
        }
    }

    /**
     * True from the moment the bot's turn is scheduled until the pull after its darts has landed.
     */
    private var botThrowing = false

    /**
     * A message from a break or leave request. onlineStrip shows it once, and the waiting card
     * shows it while no match has been read.
     */
    private var onlineNote: String? = null

    /**
     * A break or leave request is out; their buttons show "…".
     */
    private var onlineBusy = false

    /**
     * The signed-in player's avatar URL, once fetched.
     */
    private var myAvatar: String? = null

    /**
     * Set on the first ask and not reset, so the avatar is requested once per screen.
     */
    private var myAvatarAsked = false

    /**
     * Filled by sideCard and cleared at each rebuild. softApply writes new averages straight into
     * these views.
     */
    private val avgViews = arrayListOf<TextView>()   // ← average readouts

    /**
     * The clock of the current online strip, repainted each second by clockTick.
     */
    private var clockView: TextView? = null

    // Patches the current board in place; false asks for a full redraw.
    private var boardInPlaceFn: ((JSONObject, Int, WatchFace?, WatchFace?) -> Boolean)? = null

    /** Entry pad open — reopened after a refused or unconfirmed visit. */
    private var padOpen = false

    /**
     * boardInPlace and socket-triggered reads hold off while this is set.
     */
    private var undoing = false     // undo or starter-swap request in flight

    /** This match is being played on another board. */
    private var heldElsewhere = false

    // ── Helpers ──

    private fun isoMs(iso: String?): Long? =
        try { if (iso.isNullOrBlank()) null else Instant.parse(iso).toEpochMilli() }
        catch (_: Exception) { null }

    /**
     * True only for a key that is present and not JSON null.
     */
    private fun metaSet(k: String): Boolean =
        onlineMeta?.let { it.has(k) && !it.isNull(k) } ?: false

    /**
     * The break phase follows from which of the five timestamps are set.
     */
    private fun onlineBreak(): BreakPhase = breakPhase(
        metaSet("breakPlayer1ReadyAt"), metaSet("breakPlayer2ReadyAt"),
        metaSet("breakStartedAt"),
        metaSet("breakPlayer1ResumeAt"), metaSet("breakPlayer2ResumeAt"),
    )

    /**
     * Does nothing until both the strip's clock and the online meta exist.
     */
    private fun paintClock() {
        val tv = clockView ?: return
        val m = onlineMeta ?: return
        when (onlineBreak()) {
            // During a break the clock reads "paused".
            BreakPhase.ACTIVE, BreakPhase.RESUMING -> {
                tv.text = "paused"
                return
            }
            else -> {}
        }
        val deadlineMs = isoMs(m.str("onlineThrowDeadlineAt"))
        // Server time comes from the meta, falling back to this device's clock.
        val serverMs = m.optLong("serverTimeMs", System.currentTimeMillis())
        // visitClockSecondsLeft gets the deadline, the server time, when the meta was fetched, and
        // now. A null result shows nothing.
        val left = visitClockSecondsLeft(deadlineMs, serverMs, onlineMetaAt, System.currentTimeMillis())
        tv.text = left?.let { clockText(it) } ?: ""
        // 20 seconds or less turns the clock to the warning colour.
        tv.setTextColor(if (left != null && left <= 20) -0x1F5800 else -0x66000001)
    }

    /**
     * Online only: whose visit it is and the clock, then, for a known player of a live match, the
     * break caption and the break and leave buttons.
     */
    private fun onlineStrip(playing: Boolean, side: Int) {
        if (!online) return
        val mine = onlineMySide != 0 && side == onlineMySide
        val st = ctx.hrow(0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(ctx, 4), 0, dp(ctx, 8))
            if (playing) {
                background = homeWell(ctx, 14)
                setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            }
        }
        // No label before play or while your side is unknown.
        val txt = if (!playing || onlineMySide == 0) "" else if (mine) "Your visit" else "Opponent's visit"
        st.addView(label(ctx, txt, 13.5f, if (mine) -0xDD2C12 else -0x66000001, mine),
            LinearLayout.LayoutParams(0, -2, 1f))
        val clk = number(ctx, "", 16f, -0x66000001)
        // The new clock replaces the old one, so clockTick paints the clock that is on screen.
        clockView = clk
        if (playing) st.addView(clk)
        body.addView(st, LinearLayout.LayoutParams(-1, -2).apply {
            if (playing) bottomMargin = dp(ctx, 10)
        })
        paintClock()
        if (playing && onlineMySide != 0) {
            val m = onlineMeta
            val view = breakView(
                onlineBreak(), onlineMySide,
                metaSet("breakPlayer1ReadyAt"), metaSet("breakPlayer2ReadyAt"),
                metaSet("breakPlayer1ResumeAt"), metaSet("breakPlayer2ResumeAt"),
            )
            view.caption?.let { cap ->
                body.addView(note(ctx, cap, -0x1F5800), LinearLayout.LayoutParams(-1, -2))
            }
            val row = ctx.hrow(0, dp(ctx, 8)).apply { setPadding(0, dp(ctx, 2), 0, dp(ctx, 10)) }
            // The break action maps to the request name that breakTap sends.
            if (view.action != BreakAction.NONE && m != null) {
                val act = when (view.action) {
                    BreakAction.REQUEST -> "request"
                    BreakAction.CANCEL -> "cancel"
                    else -> "resume"
                }
                // While a request is out, both buttons show "…".
                val lbl = if (onlineBusy) "…" else view.label
                row.addView(uiSecondary(ctx, lbl) { breakTap(act) }, LinearLayout.LayoutParams(0, -2, 1f))
            }
            val leaveButton = uiSecondary(ctx, if (onlineBusy) "…" else "Leave match") { leave() }
            leaveButton.setTextColor(-0x78E8F)
            row.addView(leaveButton, LinearLayout.LayoutParams(0, -2, 1f))
            body.addView(row, LinearLayout.LayoutParams(-1, -2))
            // Shown once, then forgotten.
            onlineNote?.let { tellOnce(it, -0x78E8F); onlineNote = null }
        }
    }

    /**
     * One request at a time. The answer's error, if any, becomes onlineNote, and the match is read
     * again in full.
     */
    private fun breakTap(action: String) {
        if (onlineBusy) return
        onlineBusy = true; redraw()
        Api.matchBreak(ctx, matchId, action) { res ->
            onlineBusy = false
            onlineNote = (res as? Api.Res.Err)?.message
            stamp = ""; restartPulse(); redraw()
        }
    }

    // ── Leave: confirm, try the emergency abort, then fall back to a self-forfeit ──

    private fun leave() {
        // Asks first; only "Leave" goes on.
        if (onlineBusy) return
        ctx.uiConfirmSheet("Leave the match?",
            "Once darts are thrown, leaving counts as a loss.",
            "Leave", "Stay") { leaveNow() }
    }

    /**
     * Tries the emergency abort first. leaveNextStep decides from the reason and the success
     * whether to stop there, fall back to a self-forfeit, or give up.
     */
    private fun leaveNow() {
        if (onlineBusy) return
        onlineBusy = true; redraw()
        Api.matchAbortEmergency(ctx, matchId) { res ->
            val step = leaveNextStep(
                (res as? Api.Res.Err)?.reason,
                res is Api.Res.Ok)
            when (step) {
                // Fallback: forfeit the match. onlineBusy stays set until this second answer.
                LeaveStep.SELF_FORFEIT -> Api.matchSelfForfeit(ctx, matchId) { fres ->
                    val fstep = leaveNextStep(
                        (fres as? Api.Res.Err)?.reason,
                        fres is Api.Res.Ok)
                    onlineBusy = false
                    // Only a forfeit that did not go through leaves a note.
                    onlineNote = if (fstep == LeaveStep.DONE) null
                        else (fres as? Api.Res.Err)?.message
                    // No redraw here; the reread repaints the board.
                    stamp = ""; restartPulse()
                }
                // The abort went through.
                LeaveStep.DONE -> {
                    onlineBusy = false; onlineNote = null; stamp = ""
                    restartPulse()
                }
                else -> {
                    // Neither step applies: show the server's reason, or a generic message.
                    onlineBusy = false
                    onlineNote = (res as? Api.Res.Err)?.message ?: "Could not leave the match."
                    redraw()
                }
            }
        }
    }

    /**
     * Takes a snapshot that differs only in its averages by rewriting the AVG texts in place.
     */
    private fun softApply(found: JSONObject, stamp: String): Boolean {
        val live = live ?: return false
        // Not during a bull-off or a bot turn, and not when no AVG views are on screen.
        if (bullPending || botThrowing || avgViews.isEmpty()) return false
        // With outbox entries the board is an overlay, and a bare server copy would lose it.
        if (outboxHas()) return false
        // Everything except the averages must match.
        if (digest(found, withAvg = false) != digest(live, withAvg = false)) return false
        val rows = if (isSoloPractice(found)) 1 else 2
        // One AVG view per card, still on screen.
        if (avgViews.size != rows || !avgViews[0].isAttachedToWindow) return false
        for (i in 0 until rows) {
            val avg = found.optDouble("avgP${i + 1}", 0.0)
            // An average of 0 or less shows as none.
            avgViews[i].text = liveAverageText(if (avg <= 0.0) null else avg)
        }
        // The snapshot is adopted as it is; no overlay is needed because the outbox is empty.
        this.stamp = stamp
        refreshHead(stamp)
        serverLive = found
        this.live = found
        note = null
        return true
    }

    // ── Board in place ─────────────────────────────────────────────────────

    private fun boardFrame(o: JSONObject): String {
        // Frame digest: legs, sets, status, race, game type and each pair's thrower, with -1 or
        // empty for missing values. When it changes the board's layout may change, so boardInPlace
        // gives way to a rebuild.
        val l1 = o.optInt("legsP1", -1); val l2 = o.optInt("legsP2", -1)
        val s1 = o.optInt("setsP1", -1); val s2 = o.optInt("setsP2", -1)
        val st = o.str("status") ?: ""
        val lw = o.optInt("legsToWin", 0); val sw = o.optInt("setsToWin", 0)
        val gt = o.str("gameType") ?: ""
        val t1 = o.optJSONObject("player1")?.optJSONObject("pair")
            ?.let { it.str("throwerParticipantId") } ?: ""
        val t2 = o.optJSONObject("player2")?.optJSONObject("pair")
            ?.let { it.str("throwerParticipantId") } ?: ""
        return "$l1/$l2/$s1/$s2/$st/$lw/$sw/$gt/$t1/$t2"
    }

    /**
     * True once either player has a score in the current leg.
     */
    private fun legStarted(o: JSONObject): Boolean {
        val visits = o.optJSONArray("currentLegVisits") ?: return false
        for (i in 0 until visits.length()) {
            val v = visits.optJSONObject(i) ?: continue
            if (!v.isNull("player1Score") || !v.isNull("player2Score")) return true
        }
        return false
    }

    /**
     * Matches the faces given to the screen to the sides: they are swapped when face2 belongs to
     * player1. A missing face becomes one that carries only the participantId.
     */
    private fun facesOf(m: JSONObject): Pair<WatchFace, WatchFace> {
        val p1 = m.optJSONObject("player1")
        val p2 = m.optJSONObject("player2")
        var f1 = face1
        var f2 = face2
        val pid1 = p1?.str("participantId")
        if (pid1 != null && f2?.participantId == pid1) { val t = f1; f1 = f2; f2 = t }
        return (withMyAvatar(f1, p1, 1) ?: WatchFace(pid1, null, null)) to
            (withMyAvatar(f2, p2, 2) ?: WatchFace(p2?.str("participantId"), null, null))
    }

    /**
     * Puts fresh at old's index with old's layout params; returns false when old has no parent.
     */
    private fun swapInPlace(old: View, fresh: View): Boolean {
        val parent = old.parent as? ViewGroup ?: return false
        val i = parent.indexOfChild(old)
        if (i < 0) return false
        val lp = old.layoutParams
        parent.removeViewAt(i)
        parent.addView(fresh, i, lp)
        return true
    }

    /**
     * Applies a snapshot by patching views through boardInPlaceFn. It returns false before
     * touching anything when a rebuild is needed, and true once the snapshot is adopted, even if
     * it then redraws.
     */
    private fun boardInPlace(found: JSONObject, stamp: String): Boolean {
        val fn = boardInPlaceFn ?: return false
        val live = live ?: return false
        // Only tournament matches are patched.
        if (online || practice != null) return false
        // Each of these states draws extra parts that a patch would not update.
        if (padOpen || bullPending || botThrowing || heldElsewhere || lost
            || note != null || undoing || busy) return false
        if (outboxHas()) return false
        // A thrower must be known and nobody may have won.
        if (onlineSideNow == 0 || wonSide() != 0) return false
        if (!body.isAttachedToWindow) return false
        // Frame = leg/set/status/format plus the throwers' pair.
        if (boardFrame(found) != boardFrame(live)) return false
        // Both snapshots must already have scores in the current leg.
        if (!legStarted(found) || !legStarted(live)) return false
        // Mode and rule chips are in the header, which the patch leaves alone, so a change in them
        // needs a rebuild.
        if (modeChipsLine(found) != modeChipsLine(live)) return false
        if (rulesChipsLine(found) != rulesChipsLine(live)) return false
        // Undo's enabled state is in the header too; it is compared again after the apply.
        val wasUndo = headUndoEnabled()
        val t0 = if (Perf.on(ctx)) Perf.now() else 0L
        // From here on the snapshot is adopted exactly as on applySnapshot's full path.
        this.stamp = stamp
        refreshHead(stamp)
        serverLive = found
        outboxSync(found)
        this.live = overlaid(found)
        note = null
        if (wonSide() != 0) wonSeenInSnapshot = true
        else if (wonByVisit && wonSeenInSnapshot) { wonByVisit = false; wonSeenInSnapshot = false }
        // From here any case the patch can't handle redraws instead. The snapshot is already
        // taken, so true is returned either way.
        val myLive = this.live ?: run { redraw(); return true }
        val side = sideOf(myLive)
        if (side == 0 || wonSide() != 0 || outboxHas()) { redraw(); return true }
        if (headUndoEnabled() != wasUndo) { redraw(); return true }
        val status = myLive.str("status") ?: "in_progress"
        if (status != "in_progress") { redraw(); return true }
        val (nf1, nf2) = facesOf(myLive)
        // The patch itself may refuse, for instance when its views are detached.
        if (!fn(myLive, side, nf1, nf2)) { redraw(); return true }
        // onlineSideNow follows the new thrower, since redrawNow did not run.
        onlineSideNow = side
        if (t0 > 0) Perf.log(ctx, "board in place: ${Perf.now() - t0} ms (tablet=${tablet}), no full rebuild")
        return true
    }

    // ── Freshness ──

    private fun visitsDigest(o: JSONObject): String {
        // One entry per visit: number, player 1 score, player 2 score ("n" for none), and c or p
        // for current or past. A finished visit 3 with 60 for player 1 reads "3:60:n:p;".
        val v = o.optJSONArray("currentLegVisits") ?: return ""
        fun sc(e: JSONObject, k: String): String = if (e.isNull(k)) "n" else e.optInt(k).toString()
        val sb = StringBuilder()
        for (i in 0 until v.length()) {
            val e = v.optJSONObject(i) ?: continue
            val cur = e.optBoolean("isCurrent", false)
            // A current visit with both scores 0 is skipped, so an empty current row adds nothing
            // to the digest.
            if (cur && e.optInt("player1Score", 0) == 0 && e.optInt("player2Score", 0) == 0) continue
            sb.append(e.optInt("visitNumber", i + 1)).append(':')
                .append(sc(e, "player1Score")).append(':').append(sc(e, "player2Score"))
                .append(':').append(if (cur) 'c' else 'p').append(';')
        }
        return sb.toString()
    }

    /**
     * Everything the board shows, joined into one string that applySnapshot compares with stamp.
     * With withAvg false the averages are left out, which is what softApply compares.
     */
    private fun digest(o: JSONObject, withAvg: Boolean = true): String {
        val r1 = o.optInt("remainingP1", -1); val r2 = o.optInt("remainingP2", -1)
        val l1 = o.optInt("legsP1", -1); val l2 = o.optInt("legsP2", -1)
        val s1 = o.optInt("setsP1", -1); val s2 = o.optInt("setsP2", -1)
        // Averages are kept in tenths, so 45.67 becomes 457 and a change under 0.05 does not
        // count.
        val a1 = if (withAvg) Math.round(o.optDouble("avgP1", 0.0) * 10) else 0L
        val a2 = if (withAvg) Math.round(o.optDouble("avgP2", 0.0) * 10) else 0L
        val thr = o.str("currentThrowerSideParticipantId") ?: ""
        val thrP = o.str("currentThrowerPlayerId") ?: ""
        val status = o.str("status") ?: ""
        val lw = o.optInt("legsToWin", 0); val sw = o.optInt("setsToWin", 0)
        val visits = visitsDigest(o)
        val t1 = o.optJSONObject("player1")?.optJSONObject("pair")
            ?.let { it.str("throwerParticipantId") } ?: ""
        val t2 = o.optJSONObject("player2")?.optJSONObject("pair")
            ?.let { it.str("throwerParticipantId") } ?: ""
        return "$r1/$r2/$l1/$l2/$s1/$s2/$a1/$a2/$thr/$thrP/$status/$lw/$sw/$visits/$t1/$t2"
    }

    // Fetches the signed-in player's avatar once and redraws when it arrives.
    private fun askMyAvatar() {
        // Asked once per screen, whatever the answer; a blank URL is ignored.
        if (myAvatarAsked || !Config.signedIn(ctx)) return
        myAvatarAsked = true
        Api.myProfile(ctx) { res ->
            val url = (res as? Api.Res.Ok)?.json?.str("avatarUrl")?.takeIf { it.isNotBlank() }
            if (url != null) { myAvatar = url; redraw() }
        }
    }

    // ── Live state ──
    private val tablet = isTablet(ctx)

    /** Repaints the online clock while the screen pulses. */
    private val clockTick: Runnable = object : Runnable {
        // Repeats every second while pulsing; onHide removes it.
        override fun run() {
            if (!pulsing) return
            paintClock()
            pulseHandler.postDelayed(this, 1000L)
        }
    }

    /** Tells the server this player is still at an online match. */
    private val heartbeat: Runnable = object : Runnable {
        // Runs every 12 seconds while an online match is shown; the answer is ignored.
        override fun run() {
            if (!pulsing || !online) return
            Api.matchHeartbeat(ctx, matchId) { }
            pulseHandler.postDelayed(this, WATCH_SOCKET_PULSE_MS)
        }
    }

    /** The outbox's news: each change repaints; a rollback puts its note on the pad (the checkout-dart question as it is). */
    private val outboxListener: VisitOutbox.Listener = object : VisitOutbox.Listener {
        // Any change re-overlays the last server read and repaints.
        override fun outboxChanged() { refreshOverlay() }
        override fun outboxRolledBack(first: OutboxVisit, dropped: List<OutboxVisit>, message: String, allowedDarts: List<Int>?) {
            // When the rollback offers checkout darts, the server's message stands alone.
            // Otherwise outboxRollbackText gets the first visit's total and dropped.size − 1.
            padNote = if (allowedDarts != null) message else outboxRollbackText(first.total, message, dropped.size - 1)
            refreshOverlay()
        }
        override fun outboxConfirmed(e: OutboxVisit, json: JSONObject?) { refreshOverlay() }
        // The outbox stopped; the refusal goes on the pad.
        override fun outboxStopped(err: Api.Res.Err, dropped: List<OutboxVisit>) {
            padNote = visitRefusalText(err.code, err.reason)
            refreshOverlay()
        }
    }

    // The bot throwing its visit: its darts reveal one every 700 ms, and
    // `pulled` finishes the turn once the next pull has landed.
    private val botUi = Handler(Looper.getMainLooper())

    /**
     * Each scheduled bot step carries a generation. Bumping this (on a new turn, onHide or
     * leaving) makes older steps do nothing.
     */
    private var botGen = 0

    /**
     * Set by onShow and cleared by onHide and swapToCricket. PulseTask, clockTick, heartbeat, the
     * bot and the bull retry check it.
     */
    internal var pulsing = false

    /**
     * A finalize request from closeIfWon is out.
     */
    private var closing = false

    /** The organizer tip replaces the ask button once tapped. */
    private var holdAskOpen = false

    /**
     * The other device's board number, when the refusal gave one.
     */
    private var otherBoard: Int? = null

    /** Absolute time at which the other board frees the match. */
    private var holdFreeAt: Long? = null

    /**
     * Only a tournament match given scoring rights, with an id, claims the board.
     */
    private val holdsBoard get() = eventMatch && mayScoreGiven && matchId.isNotBlank()

    /** Claims the board for this match; while another board holds it, asks again every 10 s. */
    private val boardHold: Runnable = object : Runnable {
        // Claims the board. It reposts itself only when the board was held elsewhere before the
        // answer and still is. The first retry is scheduled by onBoardHold on the change, so
        // together they retry every 10 s until the board frees.
        override fun run() {
            if (!holdsBoard) return
            Api.matchBoardHold(ctx, eventId, matchId) { r ->
                val held = heldElsewhere
                onBoardHold(r)
                if (held && heldElsewhere) pulseHandler.postDelayed(this, 10_000)
            }
        }
    }

    /** Puts the signed-in player's own avatar on their face when the face has none of its own. */
    private fun withMyAvatar(f: WatchFace?, p: JSONObject?, n: Int): WatchFace? {
        // The side is the viewer's own when its userId is theirs, or, in practice, when side 1 has
        // no userId and no pair.
        val me = Config.userId(ctx)
        val uid = p?.let { str(it, "userId") }
        val mine = me != null && uid == me ||
            practice != null && n == 1 && uid == null && p?.optJSONObject("pair") == null
        // boardFaceAvatar picks the URL to show; null keeps the face as given.
        val url = boardFaceAvatar(f?.avatarUrl, mine, myAvatar) ?: return f
        // Same URL: the face is returned without a new object.
        if (url == f?.avatarUrl) return f
        // A missing face is created with the participantId and the chosen URL.
        return (f ?: WatchFace(p?.let { str(it, "participantId") }, null, null)).copy(avatarUrl = url)
    }

    /** Reads the board-claim answer: a "match_on_other_board" refusal shows the other-board
     *  card and refetches every 10s; a later success ends [heldElsewhere]. */
    private fun onBoardHold(r: Api.Res) {
        // The refusal code is read from the body's code field first, then from the reason.
        val err = r as? Api.Res.Err
        val code = err?.body?.let { str(it, "code") } ?: err?.reason
        if (code == "match_on_other_board") {
            // Board number and wait are taken only when present and not null; otherwise they
            // become null.
            otherBoard = err?.body?.takeIf { it.has("boardNumber") && !it.isNull("boardNumber") }?.optInt("boardNumber")
            val freeInMs = err?.body?.takeIf { it.has("freeInMs") && !it.isNull("freeInMs") }?.optLong("freeInMs")
            // The relative wait becomes an absolute time, so the countdown keeps running between
            // reads.
            holdFreeAt = freeInMs?.let { System.currentTimeMillis() + it }
            paintFreeIn()
            // Entering the held state closes the pad, swaps the board for the other-board card,
            // and schedules a retry in 10 s.
            if (!heldElsewhere) {
                heldElsewhere = true
                padOpen = false
                redraw()
                pulseHandler.removeCallbacks(boardHold)
                pulseHandler.postDelayed(boardHold, 10_000)
            }
        } else if (r is Api.Res.Ok) {
            // Leaving the held state forces a full reread and a redraw.
            val wasHeld = heldElsewhere
            heldElsewhere = false
            if (wasHeld) {
                stamp = ""
                restartPulse()
                redraw()
            }
        }
    }

    /** Built once and reused across card rebuilds. */
    private val freeInView by lazy {
        // Built once, so paintFreeIn updates the same view across card rebuilds.
        ctx.label("", 14f, T.TEXT3, false).apply { visibility = View.GONE }
    }

    /**
     * The tip under the countdown, visible while a free time is known.
     */
    private val freeInNote by lazy {
        ctx.label("The organizer can free it right away: match menu → Board → Release board.",
            14f, T.TEXT3, false)
            .apply { gravity = Gravity.CENTER; visibility = View.GONE }
    }

    /**
     * Updates the countdown and reposts itself every second while the match is held elsewhere.
     */
    private fun paintFreeIn() {
        val freeAt = holdFreeAt
        // INVISIBLE rather than GONE keeps the card's height steady.
        freeInView.visibility = if (freeAt == null) View.INVISIBLE else View.VISIBLE
        freeInNote.visibility = if (freeAt != null) View.VISIBLE else View.INVISIBLE
        if (freeAt == null) return
        // Rounded up: 61.2 s left reads "Free in 1:02", and 0 or less reads "Free any moment now".
        val secs = kotlin.math.ceil((freeAt - System.currentTimeMillis()) / 1000.0).toLong()
        freeInView.text = if (secs <= 0) "Free any moment now"
            else "Free in ${secs / 60}:${(secs % 60).toString().padStart(2, '0')}"
        // Keep the countdown moving between refetches; the deadline is absolute.
        pulseHandler.removeCallbacks(freeTick)
        if (heldElsewhere) pulseHandler.postDelayed(freeTick, 1000)
    }

    private val freeTick = Runnable { paintFreeIn() }

    /**
     * The card that replaces the board while another device holds this match.
     */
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
        // A separate tip label that takes the ask button's place once the button is tapped;
        // holdAskOpen keeps that choice across rebuilds.
        val note = ctx.label("The organizer can free it right away: match menu → Board → Release board.", 14f, -854535).apply {
            gravity = Gravity.CENTER; visibility = if (holdAskOpen) View.VISIBLE else View.GONE
        }
        // The ask button and the tip share one slot; tapping the button swaps in the tip.
        val ask = uiSecondary(ctx, "Ask the organizer") {}.apply {
            visibility = if (holdAskOpen) View.GONE else View.VISIBLE
        }
        // The click handler is set after creation because it has to hide the button itself.
        ask.setOnClickListener {
            holdAskOpen = true; ask.visibility = View.GONE; note.visibility = View.VISIBLE
        }
        // Button and tip share one centred slot of at least 48dp, so the card keeps its height
        // when one replaces the other.
        body.addView(FrameLayout(ctx).apply {
            setMinimumHeight(ctx.dp(48))
            addView(ask, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
            addView(note, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
        // Only the back row; no stats or match page.
        exits(false, false, 0)
    }

    /** Highest snapshot revision applied so far. */
    private var snapRev: Long? = null

    /** Consecutive snapshots whose rev failed to advance; the second one is taken anyway. */
    private var snapRevStale = 0

    /**
     * Only tournament feed rows carry revisions; any other snapshot is taken.
     */
    private fun takeSnapRev(o: JSONObject): Boolean {
        if (!eventMatch) return true
        // A missing or null rev is passed on as null.
        val rev = if (o.has("rev") && !o.isNull("rev")) o.optLong("rev") else null
        // A read whose rev is not newer is dropped once. The second such read in a row is taken
        // anyway, and its rev becomes snapRev even if it is lower.
        if (!liveRowIsNewer(snapRev, rev) && ++snapRevStale < 2) return false
        snapRevStale = 0
        if (rev != null) snapRev = rev
        return true
    }

    /** Slow polling while the board socket is connected and nothing is pending, fast otherwise. */
    internal fun watchPulseMs(): Long = if (eventMatch && boardSub?.connected == true &&
        !lost && !optimistic && pdInFlight == 0 && outboxUnsent() == 0) 12_000L else 3_000L

    /**
     * The tournament's live board socket; null while closed.
     */
    private var boardSub: EventSocket.Subscription? = null

    /**
     * Tournament matches only, opened once per show. The first callback restarts the pulse when
     * allowed; match events go to onBoardSocket.
     */
    private fun openBoardSocket() {
        if (!eventMatch || matchId.isBlank() || eventId.isBlank() || boardSub != null) return
        val sub = EventSocket.subscribe(ctx, eventId, {
            if (pulsing && socketMayKick()) restartPulse()
        }) { ev -> onBoardSocket(ev) }
        // Only this match's events.
        sub.subscribeMatch(listOf(matchId))
        boardSub = sub
    }

    private fun closeBoardSocket() {
        boardSub?.close()
        boardSub = null
    }

    /**
     * A socket event may trigger a read only while no local write is in flight.
     */
    private fun socketMayKick(): Boolean =
        !optimistic && pdInFlight == 0 && !busy && !undoing

    /**
     * A row replacement with visits is applied straight from the event while the page is visible;
     * otherwise, and for reloads, the match is read again.
     */
    private fun onBoardSocket(e: LiveSocketEvent) {
        if (!pulsing || !socketMayKick()) return
        val match = e as? LiveSocketEvent.Match ?: return
        if (match.matchId != matchId) return
        when (liveSocketAction(match)) {
            LiveAction.REPLACE_ROW -> {
                val summary = match.summary
                if (summary?.visits != null && body.windowVisibility == android.view.View.VISIBLE) {
                    // The summary's raw JSON is wrapped like a one-match snapshot, so
                    // applySnapshot applies it with the same checks.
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

    /**
     * Each show claims the outbox listener, opens the socket, keeps the screen awake, asks for the
     * avatar and match document, and starts the board claim. The pulse and online timers start
     * only when not already pulsing.
     */
    override fun onShow() {
        outbox?.listener = outboxListener
        openBoardSocket()
        ScreenAwake.set(ctx, true)
        askMyAvatar()
        askGoldenLeg()
        if (holdsBoard) {
            pulseHandler.removeCallbacks(boardHold)
            pulseHandler.post(boardHold)
        }
        // The practice camera comes back if it was on.
        if (cameraWanted) pcam?.start()
        if (pulsing) return
        pulsing = true
        remote.start()
        restartPulse()
        // Online: heartbeat, clock and video. Each callback is removed before posting, so it never
        // runs twice.
        if (online) {
            pulseHandler.removeCallbacks(heartbeat)
            pulseHandler.post(heartbeat)
            pulseHandler.removeCallbacks(clockTick)
            pulseHandler.post(clockTick)
            startVideo()
        }
    }

    /**
     * Stops every loop, the socket, the cameras and the bot. Bumping pulseGen and botGen voids
     * answers and bot steps still on their way.
     */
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
            // The listener is cleared only if it is still ours.
            outbox?.let { o -> if (o.listener === outboxListener) o.listener = null }
        }
        // When the screen is left, rather than the app sent to the background, a won offline match
        // is finalized.
        if (!com.zenvotor.app.ScreenAwake.backgrounding) closeIfWon()
    }

    override fun onRemoved() {
        // Lets go of the outbox for this match with our listener.
        if (eventMatch && matchId.isNotBlank()) VisitOutbox.release(matchId, outboxListener)
    }

    /**
     * Set once this screen has handed the match to the cricket screen.
     */
    private var swapped = false

    /** Hands this match over to the cricket board, keeping its matchId. Returns false when
     *  there is no nav or this page isn't on top. */
    private fun swapToCricket(): Boolean {
        // A second call returns true again without doing anything.
        if (swapped) return true
        val n = nav2 ?: return false
        // Only the top screen may swap, so a screen under another never pops it.
        if (!n.isTop(this)) return false
        swapped = true
        // Stop the pulse so nothing scores behind the cricket board.
        pulsing = false
        // This screen is popped and the cricket screen pushed in its place.
        n.pop()
        // A medley comes back from cricket by popping it and pushing a new watch screen for the
        // same match; the arguments not passed take their defaults.
        val onDone: (() -> Unit)? = if (medley) {
            {
                n.pop()
                n.push(WatchScreen(ctx, n, eventId, matchId, context, eventName,
                    mayScoreGiven, face1, face2))
            }
        } else null
        // mayScore is read now and fixed in the spec.
        val spec = CricketSpec(
            matchId = matchId, kind = CricketSpec.Kind.OFFLINE,
            eventId = eventId, eventName = eventName, mayScore = mayScore,
            face1 = face1, face2 = face2, medleyBack = onDone,
        )
        n.push(CricketMatchScreen(ctx, n, spec))
        return true
    }

    /** On leaving an offline match that's already won, finalize it. */
    private fun closeIfWon() {
        // Only offline matches the viewer scores, one request at a time, and not after the cricket
        // hand-off.
        if (online) return
        if (swapped) return // the cricket continuation carries this matchId now
        if (!mayScore || closing) return
        val m = live ?: return
        // Only a match still in progress whose win is known, from the snapshot or from a visit.
        if (str(m, "status") ?: "" != "in_progress") return
        if (wonSide() == 0 && !wonByVisit) return
        closing = true
        // closing is cleared when any answer arrives.
        Api.matchFinalize(ctx, matchId) { closing = false }
    }

    /** The winning side of [live], or 0 while nobody has won. */
    private fun wonSide(): Int = live?.let {
        // winnerSide gets the winner's userId, both players' userIds, the legs, the race and, when
        // the match uses sets, the set counts (-1 otherwise); setsToWin defaults to 1 here.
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
            // In sets, the set number falls back to sets won plus one, and the leg to legs in this
            // set plus one. Sets 1–0 with set legs 2–1 read "Set 2 · Leg 4".
            val set = m.optInt("currentSetNumber", 0).takeIf { it > 0 } ?: (m.optInt("setsP1", 0) + m.optInt("setsP2", 0) + 1)
            val leg = m.optInt("legInSet", 0).takeIf { it > 0 } ?: (legsShown(m, 1) + legsShown(m, 2) + 1)
            return "Set $set · Leg $leg"
        }
        // Without sets the leg is the legs won by both plus one, so 3–2 reads "Leg 6".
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

    /**
     * The camera engine learns the new rotation before the board is rebuilt.
     */
    override fun onDisplayRotated() { pcam?.displayRotated(); redraw() }

    /**
     * A phone rebuilds only when the screen stops being visible. A tablet re-lays its body,
     * pausing a running camera around the change.
     */
    override fun onLayoutChanged(visible: Boolean) {
        if (!tablet) {
            if (!visible) redraw()
            return
        }
        // The camera is stopped around the tablet re-layout and started again afterwards.
        val live = visible && camOn
        if (live) pcam?.stop()
        arrangeTablet()
        redraw()
        if (live) pcam?.start()
    }

    /**
     * Whether the viewer runs the tournament, from the match document; it gates the format menu.
     */
    private var managesEvent = false

    // Back from the tablet header: leaving a practice game asks first, online play
    // pops the stack, an event match returns to its event.
    private fun tabletBack() {
        // Practice asks before leaving, online pops, and a tournament match returns to its event.
        when {
            practice != null -> askLeave { nav2?.pop() }
            online -> nav2?.pop()
            else -> backToEvent()
        }
    }

    /**
     * The tablet strip under the scroll that holds the docked pad or the end buttons; it is
     * emptied at each rebuild.
     */
    private val padDock = LinearLayout(ctx)

    /**
     * The online video panel, built once for the tablet and reused.
     */
    private var videoView: View? = null

    /**
     * True while the dock holds the scoring pad.
     */
    private var dockHoldsPad = false

    /**
     * The last measured pad height in px. The end buttons later take at least this height, so the
     * board above does not jump when the pad gives way to them.
     */
    private var dockPlayPx = 0

    /**
     * The layout listeners are added only once.
     */
    private var boundsWatched = false

    // Tablet surfaces: the header row on top, the body below it.
    private val tabRoot = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /**
     * The tablet body under the header; arrangeTablet fills it.
     */
    private val tabBody = LinearLayout(ctx)

    /**
     * The header title, rewritten by paintGameHeader.
     */
    private val gTitle = TextView(ctx)

    /**
     * The header subtitle: the format line, or connection trouble during play.
     */
    private val gSub = TextView(ctx)

    private val gToggle = FrameLayout(ctx)  // the head-bar toggle seat

    // The sheet holding the keypad; its height sizes the keys.
    private var sheet: ScrollView? = null

    /**
     * The pull-to-refresh wrapper, built once.
     */
    private var pullView: View? = null

    /**
     * Run once by PulseTask after the next read that does not hand off, then cleared.
     * Pull-to-refresh and the bot set it.
     */
    internal var pulled: (() -> Unit)? = null

    /**
     * Every practice game has the practice camera.
     */
    private val camPractice = practice != null

    /**
     * The tablet uses its header layout. The phone builds its body first, so the scroll has
     * content, then adds the camera or video and the remote bar.
     */
    override fun view(): View {
        val root = if (tablet) {
            tabletView()
        } else {
            redraw()
            withRemote(phoneScreen(pullScroll()))
        }
        (root.parent as? ViewGroup)?.removeView(root)
        (noNetBanner.parent as? ViewGroup)?.removeView(noNetBanner)
        // The root sits in a frame with the offline banner laid over its top.
        val w = FrameLayout(ctx)
        w.addView(root, FrameLayout.LayoutParams(-1, -1))
        w.addView(noNetBanner, FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply {
            leftMargin = dp(ctx, 16); rightMargin = dp(ctx, 16); topMargin = dp(ctx, 12)
        })
        paintNoNet()
        return w
    }

    // The non-blocking "you're offline" banner, laid over the top of the screen.
    private val noNetBody by lazy { label(ctx, "", 13f, 0xFFC9C4BB.toInt()) }

    /**
     * Built once; paintNoNet shows or hides it.
     */
    private val noNetBanner by lazy {
        linearRow(ctx, 0x2214100B, 10).apply {
            addView(label(ctx, "!", 14f, 0xFFF1D77B.toInt(), bold = true),
                LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(ctx, 8) })
            addView(noNetBody, LinearLayout.LayoutParams(0, -2, 1f))
            visibility = View.GONE
        }
    }

    /** Re-binds the banner from the connection and outbox state. */
    private fun paintNoNet() {
        // The count of visits still to send; the banner text is refreshed even while the banner is
        // hidden.
        val queued = outboxUnsent()
        // Only with an outbox: while the live link is lost, or while visits wait after a network failure.
        val show = outbox != null && (lost || (queued > 0 && outbox?.lastFailedNetwork == true))
        noNetBody.text = noNetBodyText(queued)
        noNetBanner.visibility = if (show) View.VISIBLE else View.GONE
    }

    // The remote-control bar sits below the screen body.
    private fun withRemote(v: View): View =
        LinearLayout(ctx).apply {
            // The body takes the remaining height and the remote bar its own.
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF000508.toInt())
            addView(v, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(remoteRow(), LinearLayout.LayoutParams(-1, -2))
        }

    /**
     * The remote's view, padded for the bottom bar.
     */
    private fun remoteRow(): View = free(remote.view).apply {
        setPadding(dp(ctx, 16), dp(ctx, 2), dp(ctx, 8), dp(ctx, 2))
    }

    // The pull-to-refresh scroll around the body, built once and reused.
    private fun pullScroll(): View {
        // Later calls get the same wrapper.
        pullView?.let { return it }
        // The scroll is kept as sheet; its height sizes the pad keys and the bull panel.
        val sv = screenScroll(ctx, body).apply { setBackgroundColor(0xFF000508.toInt()); sheet = this }
        val sc = this
        return PullRefresh(ctx, sv).apply {
            setBackgroundColor(0xFF000508.toInt())
            // A pull empties the stamp so the reread repaints, and its done callback runs once
            // that read is in.
            setOnRefresh {
                sc.pulled = { done() }     // ends the refresh gesture once called
                sc.stamp = ""
                restartPulse()
            }
            pullView = this
        }
    }

    /** Which body paints. Phone: the pull-refresh ScrollView, with the
     *  camera host below it in camera practice, or the video above it online. */
    private fun phoneScreen(p: View): View = when {
        // Camera practice: the scroll above the camera panel.
        camPractice -> LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF000508.toInt())
            addView(p, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(free(camHost), LinearLayout.LayoutParams(-1, -2))
            paintCam()
        }
        // Online: the video above the scroll.
        online -> LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF000508.toInt())
            addView(videoBlock(), LinearLayout.LayoutParams(-1, -2))
            addView(p, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        else -> p
    }

    // Tablet: the game header, the body, and the remote bar stacked top to bottom.
    private fun tabletView(): View {
        // Rebuilds header, body and remote bar; the body's contents come from arrangeTablet and
        // redraw.
        tabRoot.removeAllViews()
        gTitle.text = headTitle()
        tabRoot.addView(gameHeaderRow(), LinearLayout.LayoutParams(-1, dp(ctx, 56)))
        tabRoot.addView(tabBody, LinearLayout.LayoutParams(-1, 0, 1f))
        tabRoot.addView(remoteRow(), LinearLayout.LayoutParams(-1, -2))
        watchTabletBounds()
        arrangeTablet()
        redraw()
        return tabRoot
    }

    // Registered once: remembers the pad dock's height while it holds the pad, and
    // repaints when the body's height changes by more than 4dp.
    private fun watchTabletBounds() {
        // Registers only once.
        if (boundsWatched) return
        boundsWatched = true
        tabRoot.keepAboveNavBar()

        // Records the dock's height only while it holds the pad.
        padDock.addOnLayoutChangeListener { _, _, t, _, b, _, _, _, _ ->
            if (dockHoldsPad && b - t > 0) dockPlayPx = b - t
        }
        tabBody.addOnLayoutChangeListener { _, _, t, _, b, _, oldT, _, oldB ->
            val oldHeight = oldB - oldT
            // A body height change of more than 4dp posts a rebuild, so the board resizes after
            // the current layout pass.
            if (oldHeight > 0 && abs(b - t - oldHeight) > dp(ctx, 4)) tabBody.post { redraw() }
        }
    }

    /**
     * A 56dp header row: back, centred title and subtitle, and the toggle slot.
     */
    private fun gameHeaderRow(): View = LinearLayout(ctx).apply {
        isBaselineAligned = false
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, 6), 0, dp(ctx, 12), 0)
        setBackgroundColor(0xFF000508.toInt())
        // Back button; in practice it reads as a close X.
        addView(
            iconTap(ctx, if (practice != null) R.drawable.ic_close else R.drawable.ic_arrow_back, 0x99FFFFFF.toInt(), 48, 20) {
                // Practice shows a close icon and asks before leaving.
                tabletBack()
            }.apply { contentDescription = if (practice != null) "Leave the game" else "Back" },
            LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48))
        )
        // Centered title + subtitle.
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(free(gTitle), LinearLayout.LayoutParams(-1, -2))
            addView(free(gSub), LinearLayout.LayoutParams(-1, -2))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // The toggle slot, filled by paintToggle.
        addView(free(gToggle), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(ctx, 8) })
        paintToggle()
    }

    // The head-bar toggle: the camera toggle in camera practice, undo/redo and the
    // match menu for scorers of an event match, otherwise an empty well so the
    // header keeps its shape.
    private fun paintToggle(m: JSONObject? = live, playing: Boolean = false) {
        // Rebuilt on every call with the match and play state of the current paint.
        gToggle.removeAllViews()
        when {
            camPractice -> gToggle.addView(cameraToggle(ctx, cameraWanted) { setWatchCamera(it) })
            // A tournament scorer gets undo/redo while playing and, when the format may change,
            // the menu. The undo pair moves 40dp left to clear the 36dp menu, and the slot is
            // 264dp wide with the menu and 224dp without.
            eventMatch && mayScore -> {
                val menu = formatChangeShown(m)
                gToggle.addView(FrameLayout(ctx).apply {
                    if (headUndoShown(m, playing)) addView(
                        headUndoRedo(headUndoEnabled()),
                        FrameLayout.LayoutParams(-2, dp(ctx, 36), Gravity.END or Gravity.CENTER_VERTICAL).apply {
                            if (menu) rightMargin = dp(ctx, 40)
                        }
                    )
                    if (menu) addView(matchMenu(), FrameLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36),
                        Gravity.END or Gravity.CENTER_VERTICAL))
                }, FrameLayout.LayoutParams(dp(ctx, if (menu) 264 else 224), dp(ctx, 48)))
            }
            else -> gToggle.addView(
                View(ctx), FrameLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48))
            )
        }
    }

    /** Starts or stops the practice camera on this screen. */
    private fun setWatchCamera(on: Boolean) {
        // No camera, or no change: nothing happens.
        val p = pcam ?: return
        if (on == cameraWanted) return
        cameraWanted = on
        if (on) {
            // On start the remote hears at once; on stop the darts read so far are dropped.
            p.start(); remote.beatNow()
        } else {
            p.stop(); camDarts.clear(); remote.cameraStopped()
        }
        paintToggle()
        // A tablet re-lays its body, a phone repaints its panel.
        if (tablet) arrangeTablet() else paintCam()
        redraw()
    }

    /**
     * Practice and online get fixed titles; tournament matches use the context.
     */
    private fun headTitle(): String = when {
        practice != null && practice.botSide != 0 -> "X01 · VS BOT"
        practice != null -> "X01 · LOCAL PLAY"
        online -> "X01 · ONLINE"
        else -> contextTitle().uppercase()
    }

    /**
     * A golden leg reads "Golden leg", plus its group when known, e.g. "Golden leg · Group 2".
     * Otherwise it is the context with its race updated, or "Match".
     */
    private fun contextTitle(): String = when {
        goldenLeg -> listOfNotNull("Golden leg", goldenGroup?.let { "Group $it" })
            .joinToString(" · ")
        else -> liveFirstTo(context).ifBlank { "Match" }
    }

    // Rewrites the "first to" part of the context with the live race, when the live match has one.
    private fun liveFirstTo(c: String): String {
        // Without a live race the context is returned unchanged.
        val legs = live?.optInt("legsToWin", 0) ?: 0
        if (legs <= 0) return c
        val sets = live?.optInt("setsToWin", 0) ?: 0
        // Every race phrase becomes the live race in upper case; when raceLabel gives nothing,
        // "FIRST TO n".
        return c.replace(FIRST_TO_RX) { (raceLabel(legs, sets) ?: "First to $legs").uppercase() }
    }

    /**
     * Set when the document request goes out, and reset if it fails so the next show asks again.
     */
    private var docAsked = false

    /**
     * From the match document.
     */
    private var goldenLeg = false

    /** Golden-leg group order from the match document. */
    private var goldenGroup: Int? = null

    /**
     * The per-player visit cap, from the match document or a bull read. It drives the visits-left
     * hints and the history's limit zone.
     */
    private var visitLimitPer: Int? = null    // …or null when the limit is turned off

    /** Fetches the match document once for an event match: organizer rights, the
     *  per-player visit limit, and whether this is a golden leg. A failed fetch
     *  allows another try. */
    private fun askGoldenLeg() {
        // Tournament matches with an id only, one request at a time.
        if (!eventMatch || docAsked || matchId.isBlank()) return
        docAsked = true
        val sc = this
        Api.matchDocument(ctx, matchId) { r ->
            val j = (r as? Api.Res.Ok)?.json
            if (j == null) { docAsked = false; return@matchDocument }
            // Either flag makes the viewer an organiser.
            val managed = j.optBoolean("viewerManagesTournament", false) ||
                j.optBoolean("isCurrentUserTournamentOrganizer", false)
            if (managed != managesEvent) { managesEvent = managed; redraw() }
            // The cap counts only when enabled and above 0.
            val cap = j.optInt("visitLimitPerPlayer", 0)
                .takeIf { j.optBoolean("visitLimitEnabled", false) && it > 0 }
            // Each change redraws on its own.
            if (cap != visitLimitPer) { visitLimitPer = cap; redraw() }
            // Not a golden leg: the group and the flag stay as they are.
            if (!j.optBoolean("isGoldenLeg", false)) return@matchDocument
            goldenGroup = j.optJSONObject("group")
                ?.takeIf { !it.isNull("order") }?.optInt("order")
            goldenLeg = true
            sc.redraw()
        }
    }

    /**
     * The tablet header for the current match.
     */
    private fun paintGameHeader(m: JSONObject, playing: Boolean) {
        gTitle.text = headTitle()
        val legsToWin = m.optInt("legsToWin", 0)
        val startingScore = m.optInt("startingScore", 0)
        val queued = outboxUnsent()
        // The toggle is rebuilt with this match and play state.
        paintToggle(m, playing)
        // Connection trouble during play takes over the subtitle.
        gSub.setTextColor(if (playing && (lost || queued > 0)) 0xFFE0A800.toInt() else 0xFF8A94AD.toInt())
        // During play, a lost connection and unsent visits take over the subtitle. Otherwise it
        // lists the starting score, race (not for a golden leg), mode and rule chips, sets, and
        // the leg or "Final", joined with " · ".
        gSub.text = when {
            playing && lost && queued > 0 -> "Reconnecting… · ${outboxUnsentShort(queued)}"
            playing && lost -> "Reconnecting…"
            playing && queued > 0 -> outboxUnsentText(queued)
            else -> listOfNotNull(
                startingScore.takeIf { it > 0 }?.toString(),
                if (goldenLeg) null else raceLabel(legsToWin, m.optInt("setsToWin", 0), true),
                modeChipsLine(m),
                rulesChipsLine(m),
                setsLine(m),
                if (playing) legLabel(m) else "Final",
            ).joinToString(" · ")
        }
    }

    // Lays out the tablet body: online puts the video above the score and pad;
    // camera practice with the camera on puts the board beside (landscape) or
    // above (portrait) the score and pad; otherwise score over pad.
    private fun arrangeTablet() {
        // Rebuilds the tablet body for the current mode and orientation.
        tabBody.removeAllViews()
        val land = isLandscape(ctx)
        val sv = free(pullScroll())
        // Online: video, scroll and dock; the video panel is built once and reused.
        if (online) {
            tabBody.orientation = LinearLayout.VERTICAL
            tabBody.addView(free(videoView ?: videoBlock().also { videoView = it }),
                LinearLayout.LayoutParams(-1, -2))
            tabBody.addView(sv, LinearLayout.LayoutParams(-1, 0, 1f))
            tabBody.addView(free(padDock), LinearLayout.LayoutParams(-1, -2))
            return
        }
        free(camHost)
        when {
            // Live camera in landscape: a 432dp camera column beside the scroll and dock. In
            // portrait the camera sits above them.
            camPractice && camOn -> if (land) {
                tabBody.orientation = LinearLayout.HORIZONTAL
                tabBody.addView(camHost, LinearLayout.LayoutParams(dp(ctx, 432), -1))
                tabBody.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(sv, LinearLayout.LayoutParams(-1, 0, 1f))
                    addView(free(padDock), LinearLayout.LayoutParams(-1, -2))
                }, LinearLayout.LayoutParams(0, -1, 1f))
            } else {
                tabBody.orientation = LinearLayout.VERTICAL
                tabBody.addView(camHost, LinearLayout.LayoutParams(-1, -2))
                tabBody.addView(sv, LinearLayout.LayoutParams(-1, 0, 1f))
                tabBody.addView(free(padDock), LinearLayout.LayoutParams(-1, -2))
            }
            else -> {
                // Otherwise the scroll sits over the dock.
                tabBody.orientation = LinearLayout.VERTICAL
                tabBody.addView(sv, LinearLayout.LayoutParams(-1, 0, 1f))
                tabBody.addView(free(padDock), LinearLayout.LayoutParams(-1, -2))
            }
        }
        // The camera view is asked to lay out again, then the panel is repainted.
        pcam?.relayout()
        paintCam()
    }

    /** Height (dp) of the checkout hint slot above the side keypad. */
    private val L1_HINT_DP: Int = 22

    /** Scoreboard layout for the tablet scene, with the scale clamped between a floor
     *  and what fits two cards side by side. */
    private fun tabletLayout(sceneWdp: Int, hDp: Int, land: Boolean): ScoreboardLayout {
        // Scale floor: 120/79 ≈ 1.52 in landscape, 160/79 ≈ 2.03 in portrait. Ceiling: the scale
        // that still fits two cards side by side; a 1168dp scene gives ((1168 − 12)/2 − 20)/150.1
        // ≈ 3.72. When the floor is above the ceiling, the ceiling wins. The second field of the
        // copy is set to false.
        val layout = scoreboardLayout(sceneWdp, hDp)
        val floor = (if (land) 120.0 else 160.0) / 79.0
        val ceiling = ((sceneWdp - 12) / 2.0 - 20.0) / 150.1
        return layout.copy(min(max(layout.scale, floor), ceiling), false)
    }

    /** Three cells for the camera darts of the visit; the next dart to land is outlined. */
    private fun dartCellsRow(darts: List<PDart>, layout: ScoreboardLayout, active: Boolean): View {
        // Three cells of equal width; a missing dart shows a dash.
        val row = ctx.hrow(0, dp(ctx, 8))
        for (i in 0 until 3) {
            val dart = darts.getOrNull(i)
            // The next empty cell is outlined while the thrower may still throw; after two darts,
            // cell 3 is outlined.
            val next = active && i == darts.size
            val cell = number(dart?.let { pdartLabel(it) } ?: "—", layout.throwScore * 0.8,
                if (dart != null) -854535 else -7695187)
            cell.gravity = Gravity.CENTER
            cell.background = flat(
                dpf(ctx, 12),
                if (next) T.alpha(-16718198, 0.07) else 318767103,
                if (next) -16718198 else 0,
                if (next) dp(ctx, 1.5) else 0
            )
            row.addView(cell, LinearLayout.LayoutParams(0, dp(ctx, 72), 1f))
        }
        return row
    }

    /** The strip under the cards telling whose turn it is, plus the leg and sets line. */
    private fun turnStrip(m: JSONObject, side: Int, playing: Boolean, layout: ScoreboardLayout): View {
        // Falls back to "Player" when the side has no name.
        val name = m.optJSONObject(if (side == 2) "player2" else "player1")?.let { str(it, "displayName") } ?: "Player"
        val mine = online && side == onlineMySide
        // The title is FINAL after play, the leg label in solo practice, "… IS THROWING" for the
        // bot, YOUR TURN on your online turn, and the leg label otherwise.
        val title = if (!playing) {
            "FINAL"
        } else if (isSoloPractice(m)) {
            legLabel(m).uppercase()
        } else if (practice != null && side == practice.botSide) {
            "${name.uppercase()} IS THROWING"
        } else if (mine) {
            "YOUR TURN"
        } else {
            legLabel(m).uppercase()
        }
        // When the title already is the leg label, it is not repeated in the extra line.
        val titleIsLeg = playing && !isSoloPractice(m) &&
            (practice == null || side != practice.botSide) && !mine
        // The extra line holds the leg label, unless that is already the title, and the sets line;
        // solo practice has none.
        val extra = if (isSoloPractice(m)) "" else
            listOfNotNull(if (playing && !titleIsLeg) legLabel(m) else null, setsLine(m)).joinToString(" · ")
        val strip = ctx.hrow(0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER
            background = flat(dpf(ctx, 12), T.alpha(-16718198, 0.08), T.alpha(-16718198, 0.25))
            setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
        }
        strip.addView(text(title, layout.legTitle, if (!playing) -7695187 else -16718198, 700).apply {
            letterSpacing = 0.08f
            maxLines = 1
        })
        if (extra.isNotEmpty()) {
            strip.addView(text("· $extra", layout.legTitle * 0.9, -7695187, 600).apply { maxLines = 1 })
        }
        return strip
    }

    /**
     * Builds the tablet board into body and dock: player cards, strip, leg card or per-side
     * history, and pad or end buttons, all sized from the screen and the body height. For a
     * read-only live board it also registers boardInPlaceFn.
     */
    private fun tabletBoard(
        m: JSONObject, p1: JSONObject, p2: JSONObject, f1: WatchFace, f2: WatchFace, side: Int,
        playing: Boolean, won: Int
    ) {
        // Undo for the last visit of the side.
        fun undoButton(): View = text("Undo last visit", 15.0, -854535, 600).apply {
            // The local undo button goes under the column when stacked, and under the pad in the
            // split layout.
            gravity = Gravity.CENTER
            setPadding(0, dp(ctx, 14), 0, dp(ctx, 14))
            background = flat(dpf(ctx, 12), 318767103, 0)
            setOnClickListener { undoVisit() }
        }

        val landscape = isLandscape(ctx)
        val dm = ctx.resources.displayMetrics
        // Screen size in dp; 2560 px at density 2 is 1280.
        val screenWdp = (dm.widthPixels / dm.density).roundToInt()
        val screenHdp = (dm.heightPixels / dm.density).roundToInt()
        val camLive = camPractice && camOn
        val botSide = practice?.botSide ?: 0
        // The keypad shows for a side that may be scored by tap.
        val padUp = playing && side != 0 && mayScore && side != botSide && !camLive && !bullPending
        val sidePad = landscape && padUp
        val dockPad = !landscape && padUp
        val availDp = (if (tabBody.height > 0) tabBody.height / dm.density else (screenHdp - 80).toFloat()).toDouble()
        val sideHistory = landscape && !camLive
        val over = won != 0 || (str(m, "status") ?: "") == "completed"
        val sideEnd = over && sideHistory
        val dockEnd = over && !sideEnd
        val sceneWdp = if (camLive && landscape) {
            screenWdp - 464
        } else if (!sidePad && !sideEnd) {
            screenWdp - 32
        } else {
            ((screenWdp - 56) * 0.62).toInt()
        }
        val fullWdp = screenWdp - 32
        val splitWdp = screenWdp - 56 - sceneWdp
        val dockKeyPx = if (dockPad) dp(ctx, dockKeyDp(availDp)) else 0
        val dockDp = if (dockPad) dockPadDp(dockKeyPx.toDouble() / dm.density, perDart(m, side)) else 0.0
        val soloPractice = isSoloPractice(m)
        val canUndo = !bullPending && mayUndo(
            mayScore && !online, side != 0, won != 0,
            (str(m, "status") ?: "") == "completed" && !eventMatch
        )
        val endDp = if (!dockEnd) {
            0.0
        } else if (camLive) {
            endButtonsDp(canUndo) + 18.0
        } else if (dockPlayPx > 0) {
            max(dockPlayPx.toDouble() / dm.density, endButtonsDp(canUndo) + 18.0)
        } else {
            max(dockPadDp(dockKeyDp(availDp).toDouble(), false), endButtonsDp(canUndo) + 18.0)
        }
        var scene = tabletLayout(sceneWdp, screenHdp, landscape)
        if (dockPad) scene = fitPortraitScene(scene, availDp - dockDp)
        if (dockEnd && !camLive && !landscape) scene = fitPortraitScene(scene, availDp - endDp)
        val padLayout = scoreboardLayout(if (!sidePad && !sideEnd) fullWdp else splitWdp, screenHdp)
        val stackDp = if (sideHistory && !sidePad && !sideEnd) {
            scene.legTitle * 1.171 + 22.0 + 12.0 + (if (canUndo) 64.0 else 0.0) + (if (over) 72.0 else 0.0)
        } else {
            0.0
        }
        if (sideHistory) scene = fitLandscapeScene(scene, availDp - 34.0 - stackDp)
        val historyDp = if (sideHistory) {
            max(histMinDp(scene), availDp - 34.0 - stackDp - tabletCardDp(scene) - 12.0 - 4.0)
        } else {
            0.0
        }

        val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        var cardsRow = ctx.hrow(0, dp(ctx, 12))
        if (soloPractice) {
            val card = soloCard(scene, p1, f1, m, playing, won == 1, 64)
            cardsRow.addView(
                if (sideHistory) withHistory(card, scene, m, 1, playing && side == 1, historyDp) else card,
                LinearLayout.LayoutParams(0, -2, 1f)
            )
        } else {
            var card1 = sideCard(scene, p1, f1, m.optInt("remainingP1", 0), legsShown(m, 1), m.optDouble("avgP1", 0.0),
                side == 1, playing, won == 1, 64, visitsLeft = visitsLeftOf(m, 1))
            var card2 = sideCard(scene, p2, f2, m.optInt("remainingP2", 0), legsShown(m, 2), m.optDouble("avgP2", 0.0),
                side == 2, playing, won == 2, 64, visitsLeft = visitsLeftOf(m, 2))
            if (sideHistory) card1 = withHistory(card1, scene, m, 1, playing && side == 1, historyDp)
            cardsRow.addView(card1, LinearLayout.LayoutParams(0, -2, 1f))
            if (sideHistory) card2 = withHistory(card2, scene, m, 2, playing && side == 2, historyDp)
            cardsRow.addView(card2, LinearLayout.LayoutParams(0, -2, 1f))
        }
        column.addView(cardsRow, LinearLayout.LayoutParams(-1, -2))
        var strip: View? = if (!sidePad && !sideEnd) turnStrip(m, side, playing, scene) else null
        strip?.let {
            column.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        }
        if (camLive && playing) {
            column.addView(dartCellsRow(camDarts, scene, side != botSide),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        }
        if (canUndo && !sidePad && !over) {
            column.addView(undoButton(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        }
        val legLayout = if (!sideHistory) {
            if (dockEnd && !camLive) {
                scene.copy(rows = 3)
            } else if (!padUp && !camLive) {
                scene
            } else if (dockPad) {
                scene.copy(rows = 3)
            } else {
                null
            }
        } else {
            null
        }
        var leg: View? = legLayout?.let { legCard(it, m, side) }
        leg?.let {
            column.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        }
        if (!padUp && !camLive && playing && (won == 0 && !over)) {
            // Lets a score update refresh the cards, the strip and the leg card without rebuilding the screen.
            boardInPlaceFn = { nm, nside, nf1, nf2 ->
                fun swapIn(old: View, fresh: View) {
                    val parent = old.parent as? ViewGroup ?: return
                    val index = parent.indexOfChild(old)
                    parent.removeViewAt(index)
                    parent.addView(fresh, index, old.layoutParams)
                }
                if (cardsRow.parent == null || (str(nm, "status") ?: "") == "completed") {
                    false
                } else {
                    val np1 = nm.optJSONObject("player1") ?: JSONObject()
                    val np2 = nm.optJSONObject("player2") ?: JSONObject()
                    val freshRow = ctx.hrow(0, dp(ctx, 12))
                    if (soloPractice) {
                        val card = soloCard(scene, np1, nf1, nm, true, false, 64)
                        freshRow.addView(
                            if (sideHistory) withHistory(card, scene, nm, 1, nside == 1, historyDp) else card,
                            LinearLayout.LayoutParams(0, -2, 1f)
                        )
                    } else {
                        for (s in 1..2) {
                            var card = sideCard(scene, if (s == 1) np1 else np2, if (s == 1) nf1 else nf2,
                                nm.optInt("remainingP$s", 0), legsShown(nm, s), nm.optDouble("avgP$s", 0.0),
                                nside == s, true, false, 64, visitsLeft = visitsLeftOf(nm, s))
                            if (sideHistory) card = withHistory(card, scene, nm, s, nside == s, historyDp)
                            freshRow.addView(card, LinearLayout.LayoutParams(0, -2, 1f))
                        }
                    }
                    swapIn(cardsRow, freshRow)
                    cardsRow = freshRow
                    val oldStrip = strip
                    if (oldStrip != null) {
                        val freshStrip = turnStrip(nm, nside, true, scene)
                        swapIn(oldStrip, freshStrip)
                        strip = freshStrip
                    }
                    val oldLeg = leg
                    if (oldLeg != null && legLayout != null) {
                        val freshLeg = legCard(legLayout, nm, nside)
                        swapIn(oldLeg, freshLeg)
                        leg = freshLeg
                    }
                    true
                }
            }
        }
        if (padUp) padOpen = true
        if (!sidePad && !sideEnd) {
            body.addView(column, LinearLayout.LayoutParams(-1, -2))
            if (dockPad) {
                padDock.addView(inputPanel(padLayout, m, side, dockKeyPx), LinearLayout.LayoutParams(-1, -2))
                padDock.visibility = View.VISIBLE
                dockHoldsPad = true
            }
            if (dockEnd) {
                val endButtons = tabletEndButtons(won, canUndo)
                endButtons.minimumHeight = max(0, dp(ctx, endDp) - dp(ctx, 18))
                padDock.addView(endButtons, LinearLayout.LayoutParams(-1, -2))
                padDock.visibility = View.VISIBLE
            }
        } else {
            // Landscape with keypad or end buttons: the board on the left, the controls on the right.
            val split = ctx.hrow(0, dp(ctx, 24))
            split.gravity = Gravity.TOP
            split.addView(column, LinearLayout.LayoutParams(0, -2, 62f))
            val controls = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            controls.addView(checkoutHintSlot(m, side, padLayout), LinearLayout.LayoutParams(-1, dp(ctx, L1_HINT_DP)))
            controls.addView(turnStrip(m, side, playing, padLayout),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            if (sideEnd) {
                controls.addView(tabletEndButtons(won, canUndo),
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
            } else {
                val keyBudgetDp = availDp - 34.0 - L1_HINT_DP - 8.0 - (padLayout.legTitle * 1.171 + 22.0) - 12.0 -
                    (if (canUndo) 64.0 else 0.0) - 8.0
                controls.addView(inputPanel(padLayout, m, side, dp(ctx, l1KeyDp(keyBudgetDp, perDart(m, side)))),
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
                if (canUndo) {
                    controls.addView(undoButton(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
                }
            }
            split.addView(controls, LinearLayout.LayoutParams(0, -2, 38f))
            body.addView(split, LinearLayout.LayoutParams(-1, -2))
        }
        note?.let {
            body.addView(ctx.label(it, 13.5f, -7695187).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(ctx, 10), 0, dp(ctx, 10))
            }, LinearLayout.LayoutParams(-1, -2))
        }
    }

    private var redrawQueued = false

    // Swap-thrower button while a swap is possible, otherwise undo-last-visit.
    private fun undoButton(m: JSONObject, side: Int): View {
        val busy = "\u2026"
        return if (swapReady(m, side)) {
            ctx.dsSecondaryButton(R.drawable.ic_undo, if (!undoing) "Swap thrower" else busy, !undoing) {
                swapThrower(side)
            }
        } else {
            ctx.dsSecondaryButton(R.drawable.ic_undo, if (!undoing) "Undo last visit" else busy, !undoing) {
                undoLast()
            }
        }
    }

    // Rebuilds the tablet board's player cards, turn strip and leg card and swaps them in
    // place. Returns false when a swap fails and the caller has to rebuild the whole board.
    private fun patchTabletBoard(
        solo: Boolean,
        sceneRef: Ref.ObjectRef<ScoreboardLayout>,
        withHist: Boolean,
        histDp: Double,
        cardsRef: Ref.ObjectRef<View>,
        stripRef: Ref.ObjectRef<View?>,
        legLayout: ScoreboardLayout?,
        legRef: Ref.ObjectRef<View?>,
        mm: JSONObject,
        thrower: Int,
        face1: WatchFace,
        face2: WatchFace,
    ): Boolean {
        val p1 = mm.optJSONObject("player1")
        val p2 = mm.optJSONObject("player2")
        avgViews.clear()
        val row = ctx.hrow(0, ctx.dp(12))
        val avatarCap = 64
        if (solo) {
            val card = soloCard(sceneRef.element, p1, face1, mm, true, false, avatarCap)
            row.addView(
                if (withHist) withHistory(card, sceneRef.element, mm, 1, thrower == 1, histDp) else card,
                LinearLayout.LayoutParams(0, -2, 1f)
            )
        } else {
            val card1 = sideCard(
                sceneRef.element, p1, face1, mm.optInt("remainingP1", 0), legsShown(mm, 1),
                mm.optDouble("avgP1", 0.0), thrower == 1, true, false, avatarCap,
                visitsLeft = visitsLeftOf(mm, 1)
            )
            val card2 = sideCard(
                sceneRef.element, p2, face2, mm.optInt("remainingP2", 0), legsShown(mm, 2),
                mm.optDouble("avgP2", 0.0), thrower == 2, true, false, avatarCap,
                visitsLeft = visitsLeftOf(mm, 2)
            )
            row.addView(
                if (withHist) withHistory(card1, sceneRef.element, mm, 1, thrower == 1, histDp) else card1,
                LinearLayout.LayoutParams(0, -2, 1f)
            )
            row.addView(
                if (withHist) withHistory(card2, sceneRef.element, mm, 2, thrower == 2, histDp) else card2,
                LinearLayout.LayoutParams(0, -2, 1f)
            )
        }
        if (!swapInPlace(cardsRef.element, row)) return false
        cardsRef.element = row
        val strip = stripRef.element
        if (strip != null) {
            val fresh = turnStrip(mm, thrower, true, sceneRef.element)
            if (!swapInPlace(strip, fresh)) return false
            stripRef.element = fresh
        }
        val legView = legRef.element
        if (legView != null) {
            if (legLayout == null) return false
            val fresh = legCard(legLayout, mm, thrower)
            if (!swapInPlace(legView, fresh)) return false
            legRef.element = fresh
        }
        return true
    }

    private fun dockKeyDp(availDp: Double): Int {
        val usable = availDp * 0.32 - 93
        return (usable / 5.0).toInt().coerceIn(48, 72)
    }

    // Board card height with the avatar capped at 64dp.
    private fun tabletCardDp(layout: ScoreboardLayout): Double =
        boardCardHeight(layout) - max(0.0, layout.avatar - 64.0)

    // Steps the scale down by 0.05 (not below 1.0) until the portrait scene fits the budget.
    private fun fitPortraitScene(base: ScoreboardLayout, budgetDp: Double): ScoreboardLayout {
        var scale = base.scale
        while (scale > 1.0) {
            val layout = base.copy(scale = scale, rows = 3)
            if (tabletCardDp(layout) + 34.0 + 12.0 + (layout.legTitle * 1.171 + 22.0) + 64.0 + 12.0 +
                legBlockDp(scale) <= budgetDp
            ) break
            scale -= 0.05
        }
        return base.copy(scale = max(1.0, scale))
    }

    private fun histRowDp(layout: ScoreboardLayout): Double = max(36.0, layout.scale * 34.72)

    private fun histHeadDp(layout: ScoreboardLayout): Double = layout.statLabel * 1.171 + 14.0

    // Header plus four rows and padding.
    private fun histMinDp(layout: ScoreboardLayout): Double =
        histHeadDp(layout) + 4 * histRowDp(layout) + 16.0

    // Steps the scale down by 0.05 (not below 0.9) until the card and a minimal history fit.
    private fun fitLandscapeScene(base: ScoreboardLayout, budgetDp: Double): ScoreboardLayout {
        var scale = base.scale
        while (scale > 0.9) {
            val layout = base.copy(scale = scale)
            if (tabletCardDp(layout) + 12.0 + histMinDp(layout) <= budgetDp) break
            scale -= 0.05
        }
        return base.copy(scale = max(0.9, scale))
    }

    private fun l1KeyDp(budgetDp: Double, perDart: Boolean): Int {
        val raw = if (perDart) (budgetDp - 136.0) / 5.46 else (budgetDp - 93.0) / 5.0
        return raw.toInt().coerceIn(40, 80)
    }

    private fun snapshotLegVisits(m: JSONObject): List<LegVisit> {
        val array = m.optJSONArray("currentLegVisits") ?: return emptyList()
        val list = ArrayList<LegVisit>(array.length())
        for (i in 0 until array.length()) {
            val visit = array.optJSONObject(i) ?: continue
            list.add(
                LegVisit(
                    visit.optInt("visitNumber", i + 1),
                    if (visit.isNull("player1Score")) null else visit.optInt("player1Score"),
                    if (visit.isNull("player2Score")) null else visit.optInt("player2Score"),
                    visit.optBoolean("isCurrent", false)
                )
            )
        }
        return list
    }

    private fun visitsLeftOf(m: JSONObject, side: Int): Int? {
        val limit = visitLimitPer ?: return null
        val array = m.optJSONArray("currentLegVisits") ?: return visitLimitVisitsLeft(true, limit, 0)
        var thrown = 0
        for (i in 0 until array.length()) {
            val visit = array.optJSONObject(i)
            if (visit != null && !visit.optBoolean("isCurrent", false) &&
                !visit.isNull("player${side}Score") && visit.has("player${side}Score")
            ) thrown++
        }
        return visitLimitVisitsLeft(true, limit, thrown)
    }

    private fun pendingCountOf(m: JSONObject, side: Int): Int {
        val array = m.optJSONArray("currentLegVisits") ?: return 0
        var count = 0
        for (i in 0 until array.length()) {
            val visit = array.optJSONObject(i)
            if (visit != null && visit.optBoolean("pendingDim", false) && !visit.isNull("player${side}Score")) count++
        }
        return count
    }

    private fun withHistory(
        card: View,
        layout: ScoreboardLayout,
        m: JSONObject,
        side: Int,
        throwing: Boolean,
        heightDp: Double,
    ): View {
        val col = LinearLayout(ctx)
        col.orientation = LinearLayout.VERTICAL
        col.addView(card, LinearLayout.LayoutParams(-1, -2))
        val history = playerHistory(layout, m, side, throwing, heightDp)
        col.addView(history, LinearLayout.LayoutParams(-1, dpOf(heightDp)).apply { topMargin = ctx.dp(12) })
        return col
    }

    private fun playerHistory(
        layout: ScoreboardLayout,
        m: JSONObject,
        side: Int,
        throwing: Boolean,
        heightDp: Double,
    ): View {
        val remaining = m.optInt(if (side == 2) "remainingP2" else "remainingP1", 0)
        val rows = playerLegHistory(snapshotLegVisits(m), side, remaining).toMutableList()
        // The throwing side always shows a current row, even before its first dart.
        if (throwing && rows.none { it.isCurrent }) {
            rows.add(LegHistoryRow(0, remaining, true))
        }
        val rowDp = histRowDp(layout)
        val fitRows = max(1, ((heightDp - histHeadDp(layout) - 16.0) / rowDp).toInt())
        val hidden = legHistoryHidden(rows.size, fitRows)

        val panel = LinearLayout(ctx)
        panel.orientation = LinearLayout.VERTICAL
        panel.background = ctx.dsGlass(13)
        panel.setPadding(ctx.dp(8), ctx.dp(6), ctx.dp(8), ctx.dp(10))

        val head = ctx.hrow(0, 0)
        head.gravity = Gravity.CENTER_VERTICAL
        val title = text("THIS LEG", layout.statLabel, -7695187, 700)
        title.letterSpacing = 0.15f
        title.maxLines = 1
        head.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
        val earlier = text(if (hidden > 0) "+$hidden earlier" else " ", layout.statLabel * 0.9, -7695187, 600)
        earlier.maxLines = 1
        head.addView(earlier)
        panel.addView(head, LinearLayout.LayoutParams(-1, dpOf(histHeadDp(layout))))

        val list = LinearLayout(ctx)
        list.orientation = LinearLayout.VERTICAL
        if (rows.isEmpty()) {
            val empty = text("No visits yet", layout.statLabel, -7695187, 500)
            empty.gravity = Gravity.CENTER
            list.addView(empty, LinearLayout.LayoutParams(-1, dpOf(rowDp)))
        }
        val pending = pendingCountOf(m, side)
        val finished = rows.count { !it.isCurrent }
        rows.forEachIndexed { index, row ->
            val visitNo = index + 1
            val zone = visitLimitZoneRow(visitLimitPer, visitNo)
            val line = ctx.hrow(0, ctx.dp(8))
            line.gravity = Gravity.CENTER_VERTICAL
            line.setPadding(ctx.dp(10), 0, ctx.dp(12), 0)
            // Dim the last finished visits that are still pending.
            if (!row.isCurrent && pending > 0 && index >= finished - pending) {
                line.alpha = 0.5f
            }
            line.background = when {
                row.isCurrent -> flat(
                    ctx.dpf(10),
                    T.alpha(if (zone) -278748 else -16718198, 0.08),
                    if (zone) -278748 else -16718198,
                    ctx.dp(1.5)
                )
                zone -> flat(ctx.dpf(10), T.alpha(-278748, 0.12), 0)
                index % 2 == 0 -> flat(ctx.dpf(10), 318767103, 0)
                else -> null
            }
            val label = if (row.isCurrent) {
                "\u25b6"
            } else {
                "$visitNo \u00b7 ${visitNo * 3}".takeIf { zone } ?: visitNo.toString()
            }
            val labelView = text(
                label, layout.statLabel,
                if (zone) -278748 else if (row.isCurrent) -16718198 else -7695187, 600
            )
            labelView.maxLines = 1
            line.addView(labelView, LinearLayout.LayoutParams(dpOf(layout.statLabel * (if (zone) 3.4 else 2.2)), -2))
            val scoreView = number(
                if (row.isCurrent && row.score == 0) "\u2014" else row.score.toString(),
                layout.name * 1.1,
                if (row.isCurrent) -16718198 else -854535
            )
            scoreView.gravity = Gravity.CENTER
            line.addView(scoreView, LinearLayout.LayoutParams(0, -2, 1f))
            val leftView = number(row.remainingAfter.toString(), layout.name * 0.95, -7695187)
            leftView.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            line.addView(leftView, LinearLayout.LayoutParams(0, -2, 1f))
            list.addView(line, LinearLayout.LayoutParams(-1, dpOf(rowDp)))
        }

        val scroll = ScrollView(ctx)
        scroll.isVerticalScrollBarEnabled = false
        scroll.isHorizontalScrollBarEnabled = false
        scroll.isVerticalFadingEdgeEnabled = false
        scroll.overScrollMode = View.OVER_SCROLL_NEVER
        scroll.addView(list, FrameLayout.LayoutParams(-1, -2))
        // Keep the newest visit in view.
        scroll.post { scroll.scrollTo(0, list.height) }
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        return panel
    }

    private fun checkoutHintSlot(m: JSONObject, side: Int, layout: ScoreboardLayout): View {
        val slot = FrameLayout(ctx)
        val remaining = m.optInt(if (side == 2) "remainingP2" else "remainingP1", 0)
        val hint = if (side != 0) x01CheckoutHint(remaining, liveOutMode(m), sideNotOpened(m, side) != null) else null
        if (hint != null) {
            val row = ctx.hrow(0, ctx.dp(10))
            row.gravity = Gravity.CENTER
            row.background = flat(ctx.dpf(12), T.alpha(-16718198, 0.06), T.alpha(-16718198, 0.35))
            row.setPadding(ctx.dp(12), 0, ctx.dp(12), 0)
            val label = text("CHECKOUT", layout.statLabel, -7695187, 700)
            label.letterSpacing = 0.12f
            row.addView(label)
            val route = text(hint, layout.legTitle * 1.05, -16718198, 700)
            route.maxLines = 1
            row.addView(route)
            slot.addView(row, FrameLayout.LayoutParams(-1, -1))
        }
        return slot
    }

    private fun toTop() {
        val sheet = sheet ?: return
        sheet.post { sheet.smoothScrollTo(0, 0) }
    }

    private fun layout(): ScoreboardLayout {
        val displayMetrics = ctx.resources.displayMetrics
        return scoreboardLayout(
            ctx.contentWidthDp(),
            Math.round(displayMetrics.heightPixels / displayMetrics.density)
        )
    }

    // Coalesces redraw requests into one per posted frame once the body is attached.
    private fun redraw() {
        if (!body.isAttachedToWindow) {
            redrawMeasured()
            return
        }
        if (redrawQueued) return
        redrawQueued = true
        body.post {
            redrawQueued = false
            redrawMeasured()
        }
    }

    private fun redrawMeasured() {
        if (!Perf.on(ctx)) {
            redrawNow()
            return
        }
        val start = Perf.now()
        redrawNow()
        val buildMs = Perf.now() - start
        body.post {
            Perf.log(
                ctx,
                "board redraw: build $buildMs ms, to next frame ${Perf.now() - start} ms (tablet=$tablet)"
            )
        }
    }

    private fun redrawNow() {
        paintNoNet()                                                     // ← repaint the no-internet tag before the rebuild
        body.removeAllViews(); avgViews.clear(); boardInPlaceFn = null   // ← rebuild the chrome; in-place updates re-register the board setter

        if (tablet) { padDock.removeAllViews(); padDock.visibility = View.GONE; dockHoldsPad = false }  // ← a rebuild starts from a parked dock
        val layout = layout()
        val live = live
        if (heldElsewhere) { otherBoardCard(); return }   // ← the board is held by another device
        if (live == null) {
            body.addView(ctx.uiKicker(context.ifBlank { "match" }).apply {
                setPadding(dp(ctx, 2), dp(ctx, 14), 0, dp(ctx, 10))
            })

            if (online) {
                val st = onlineMeta?.str("status"); val won = onlineMeta?.str("winnerId")
                val me = onlineMeta?.str("myParticipantId")
                val ended = onlineEndText(st, if (won != null && me != null) won == me else null)
                if (ended == null && waitedTooLong()) { stuck(cards = false); return }

                body.addView(
                    waitCard(
                        if (ended != null) R.drawable.ic_board else R.drawable.ic_signal,
                        ended ?: (onlineNote ?: (if (onlineMeta == null && note != null) note!! else "Opening the match\u2026"))
                    ), LinearLayout.LayoutParams(-1, -2)
                )

                // An ended or unknown match only offers the exits.
                if (ended != null || (onlineMeta == null && note != null)) {
                    exits(cards = false, stats = false, won = 0)
                }
                return
            }

            if (note == null && waitedTooLong()) { stuck(cards = true); return }

            body.addView(
                waitCard(R.drawable.ic_board, note ?: "Reading the board…"),
                LinearLayout.LayoutParams(-1, -2)
            )

            if (note != null) exits(cards = practice == null, stats = false, won = 0)
            return
        }

        val p1 = live.optJSONObject("player1"); val p2 = live.optJSONObject("player2")
        val won = wonSide()
        val inProgress = (live.str("status") ?: "in_progress") == "in_progress" && won == 0
        var f1 = face1; var f2 = face2
        val pid1 = p1?.str("participantId")
        if (pid1 != null && f2?.participantId == pid1) { val t = f2; f2 = f1; f1 = t }   // ← map faces to sides by participantId
        val faceA = withMyAvatar(f1, p1, 1) ?: WatchFace(pid1, null, null)
        val faceB = withMyAvatar(f2, p2, 2) ?: WatchFace(p2?.str("participantId"), null, null)   // ← my avatar on the side I throw for

        if (!tablet) header(layout, inProgress) else paintGameHeader(live, inProgress)
        val side = if (inProgress) throwingSide(
            live.str("currentThrowerPlayerId"), live.str("currentThrowerSideParticipantId"),
            p1?.str("userId"), p1?.str("participantId"), p2?.str("userId"), p2?.str("participantId")
        ) else { 0 }

        onlineSideNow = side                                              // ← the side holding the turn
        if (online) {                                                     // ← repaint the video only when its focus changes
            val focus = videoFocus(onlineMySide, side)
            if (focus != this.focus) { this.focus = focus; paintVideo() }
        }

        // A pending deciding bull keeps the score pad shut.
        if (bullPending) padOpen = false
        maybeCheckBull(inProgress, side)
        maybeAskDecidingBull(live, inProgress)

        // Online and practice games only open the pad for someone who may score.
        if ((online || practice != null) && !mayScore) padOpen = false

        onlineStrip(inProgress, side)

        maybeBot(inProgress, side)
        practiceStrip(inProgress, side, p1, p2)
        // A pending deciding bull takes the whole board.
        if (bullPending && inProgress) {
            val fit = bullFit(sheetAvailableDp())
            body.addView(bullStrip(live, p1, p2, faceA, faceB), LinearLayout.LayoutParams(-1, -2))
            body.addView(bullPanel(live, p1, p2, faceA, faceB, fit), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10.0) })
            padNote?.let { tellOnce(it); padNote = null }
            return
        }

        if (tablet) {
            tabletBoard(live, p1, p2, faceA, faceB, side, inProgress, won)
            padNote?.let { tellOnce(it); padNote = null }
            return
        }

        if (padOpen && inProgress && side != 0) {
            // Open pad: compact pair strip above the input panel.
            body.addView(compactPair(layout, p1, p2, live, side), LinearLayout.LayoutParams(-1, -2))
            body.addView(inputPanel(layout, live, side, 0), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpOf(layout.scale * 13.0) })
            padNote?.let { tellOnce(it); padNote = null }
            return
        }

        // Solo practice shows a single player card.
        val solo = isSoloPractice(live)
        val card1 = if (solo) soloCard(layout, p1, faceA, live, inProgress, won == 1) else sideCard(
            layout, p1, faceA, live.optInt("remainingP1", 0), legsShown(live, 1),
            live.optDouble("avgP1", 0.0), side == 1, inProgress, won == 1, null, "LEGS", visitsLeftOf(live, 1)
        )
        val card2 = sideCard(
            layout, p2, faceB, live.optInt("remainingP2", 0), legsShown(live, 2),
            live.optDouble("avgP2", 0.0), side == 2, inProgress, won == 2, null, "LEGS", visitsLeftOf(live, 2)
        )

        val legView = legCard(layout, live, side)
        if (solo) {
            if (layout.columns) {            // ← solo practice: player card left, leg card right
                body.addView(ctx.hrow(0, dp(ctx, 14)).apply {
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    addView(card1, LinearLayout.LayoutParams(0, -2, 27f))
                    addView(legView, LinearLayout.LayoutParams(0, -2, 46f))
                }, LinearLayout.LayoutParams(-1, -2))
            } else {
                body.addView(card1, LinearLayout.LayoutParams(-1, -2))
                body.addView(legView, LinearLayout.LayoutParams(-1, -2))
            }
        } else if (layout.columns) {
            body.addView(ctx.hrow(0, dp(ctx, 14)).apply {
                gravity = android.view.Gravity.CENTER_VERTICAL
                addView(card1, LinearLayout.LayoutParams(0, -2, 27f))
                addView(legView, LinearLayout.LayoutParams(0, -2, 46f))
                addView(card2, LinearLayout.LayoutParams(0, -2, 27f))
            }, LinearLayout.LayoutParams(-1, -2))
        } else {

            body.addView(ctx.hrow(0, dp(ctx, 10)).apply {
                addView(card1, LinearLayout.LayoutParams(0, -2, 1f))
                addView(card2, LinearLayout.LayoutParams(0, -2, 1f))
            }, LinearLayout.LayoutParams(-1, -2))
            body.addView(legView, LinearLayout.LayoutParams(-1, -2))
        }
        // ← live board: register an in-place update that swaps the cards without a full rebuild
        if (inProgress && won == 0) {
            var shown1 = card1
            var shown2: View? = if (solo) null else card2
            var shownLeg = legView
            boardInPlaceFn = boardInPlace@{ mm, s, fa, fb ->
                avgViews.clear()
                val q1 = mm.optJSONObject("player1"); val q2 = mm.optJSONObject("player2")
                val nc1 = if (solo) soloCard(layout, q1, fa, mm, true, false)
                                    else sideCard(layout, q1, fa, mm.optInt("remainingP1", 0), legsShown(mm, 1), mm.optDouble("avgP1", 0.0), s == 1, true, false, null, "LEGS", visitsLeftOf(mm, 1))
                val nc2 = if (solo) null
                                    else sideCard(layout, q2, fb, mm.optInt("remainingP2", 0), legsShown(mm, 2), mm.optDouble("avgP2", 0.0), s == 2, true, false, null, "LEGS", visitsLeftOf(mm, 2))
                val nleg = legCard(layout, mm, s)
                if (!swapInPlace(shown1, nc1)) return@boardInPlace false
                shown1 = nc1
                val old2 = shown2
                if (old2 != null && nc2 != null) {
                    if (!swapInPlace(old2, nc2)) return@boardInPlace false
                    shown2 = nc2
                }
                if (!swapInPlace(shownLeg, nleg)) return@boardInPlace false
                shownLeg = nleg
                true
            }
        }

        val settled = (live.str("status") ?: "") == "completed"
        val undo = if (mayScore && !online && (!settled || eventMatch)) {
            if (swapReady(live, side)) dsSecondaryButton(
                ctx, R.drawable.ic_undo, if (undoing) "…" else "Swap thrower", !undoing && !busy
            ) { swapThrower(side) }
            else dsSecondaryButton(
                ctx, R.drawable.ic_undo, if (undoing) "…" else "Undo", !bullPending && !undoing && mayUndo(
                    mayScore && !online, side != 0, won != 0,
                    settled && !eventMatch
                )
            ) { undoLast() }
        } else null
        padNote?.let { tellOnce(it); padNote = null }
        exits(cards = false, stats = won != 0 || settled, won = won, undo = undo)

        note?.let { body.addView(note(ctx, it, 0xFF8A94AD.toInt()).apply { gravity = android.view.Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2)) }
    }

    private fun compactPair(layout: ScoreboardLayout, p1: JSONObject?, p2: JSONObject?, m: JSONObject, side: Int): View {
        val row = ctx.hrow(0, dp(ctx, 10))
        val doubles = !isSoloPractice(m)
        val count = if (doubles) 2 else 1
        for (n in 1..count) {
            val p = if (n == 1) p1 else p2
            val live = side == n
            val c = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = android.view.Gravity.CENTER_HORIZONTAL
                background = if (live) boardFill(
                    ctx,
                    14f,
                    0xFF011715.toInt(),
                    0xFF001914.toInt(),
                    0xFF00E68A.toInt(),
                    2f,
                    true
                ) else ctx.dsGlass(14)
                setPadding(dp(ctx, 10), dpOf(layout.scale * 10.0), dp(ctx, 10), dpOf(layout.scale * 10.0))
            }
            val pair = p?.optJSONObject("pair")
            if (pair != null) c.addView(pairMembers(layout, pair, live, true), LinearLayout.LayoutParams(-1, -2))
            else c.addView(
                text(p?.str("displayName") ?: "player", layout.name * 0.86, 0xFFF2F5F9.toInt(), 700)
                    .apply {
                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity =
                        android.view.Gravity.CENTER
                    }.also {
                    nameWithHcp(
                        it,
                        p?.str("displayName") ?: "player",
                        p
                    )
                }, LinearLayout.LayoutParams(-1, -2)
            )
            c.addView(
                number(
                    m.optInt(if (n == 1) "remainingP1" else "remainingP2", 0).toString(),
                    layout.remaining * 0.55,
                    if (live) 0xFFF2F5F9.toInt() else 0xFFBCC3D6.toInt()
                ),
                LinearLayout.LayoutParams(-2, -2).apply {
                    topMargin = dpOf(inkGap(layout.scale * 4.0, layout.name * 0.86, layout.remaining * 0.55))
                })
            c.addView(text("LEGS " + legsShown(m, n), layout.statLabel * 0.92, 0xFF8A94AD.toInt(), 700).apply {
                letterSpacing = 0.06f; gravity = android.view.Gravity.CENTER
            }, LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin =
                        dpOf(inkGap(layout.scale * 5.0, layout.remaining * 0.55, layout.statLabel * 0.92))
                })
            row.addView(c, LinearLayout.LayoutParams(0, -2, 1f))
        }
        return row
    }

    // null = adding a visit; else the visit being corrected
    private var editing: Int? = null

    // While set, the ask stays shown and Enter stays disabled.
    private var askOpened = false

    private var openedAnswer: Boolean? = null

    private var padRemaining = 0    // the score the typed entry is checked against

    // LEFT toggle: the field takes the score left rather than the visit score. It drops back to the
    // visit-score default when the side changes, a visit is being edited or the remaining doesn't allow it.
    private var leftMode = false

    private var leftSide = 0

    // Parts of the current pad; null when it has none.
    private var padField: TextView? = null

    private var padHint: TextView? = null      // press can repaint them without

    private var padEnter: TextView? = null     // rebuilding the whole pad

    // Enter's default background and typeface, read before styleEnter restyles it.
    private var padEnterBg: Drawable? = null

    private var padEnterFace: Typeface? = null

    // Builds the score-entry panel for `side`; it is docked when `dockKeyPx` > 0.
    private fun inputPanel(layout: ScoreboardLayout, m: JSONObject, side: Int, dockKeyPx: Int): View {
        val docked = dockKeyPx > 0

        // The remaining score comes from the board; while editing, from the start of the edited visit.
        val fromBoard = m.optInt(if (side == 2) "remainingP2" else "remainingP1", 0)
        val ev = editing
        val remaining = if (ev != null) {
            editedVisitStart(
                legSides(),
                legScores(),
                ev,
                m.optInt("remainingP1", 0),
                m.optInt("remainingP2", 0)
            )
                ?: visitStartInLeg(legSides(), legScores(), ev, m.optInt("startingScore", 0))
                    ?.takeIf { eventMatch }
                ?: fromBoard
        } else fromBoard
        padRemaining = remaining

        if (leftSide != side || editing != null || !leftAllowed(remaining)) leftMode = false
        leftSide = side

        val pad = LinearLayout(ctx)
        pad.setOrientation(LinearLayout.VERTICAL)
        pad.setBackground(boardFill(ctx, 13f, 0xFF040C13.toInt(), 0xFF030B11.toInt(), 0xFF00E68A.toInt(), 2f, true))
        if (docked) pad.setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10)) else pad.setPadding(dpOf(layout.scale * 12.0), dpOf(layout.scale * 10.0), dpOf(layout.scale * 12.0), dpOf(layout.scale * 10.0))

        // Header: whose throw it is, plus a close button off the tablet.
        val r = ctx.hrow(0, 0).apply { gravity = Gravity.CENTER_VERTICAL }
        val throwerName = pairThrowerName(m.optJSONObject(if (side == 2) "player2" else "player1"))
        r.addView(
            text(if (throwerName != null) "${throwerName.uppercase(Locale.ROOT)} THROWS" else "THIS LEG", layout.legTitle, if (throwerName != null) 0xFF00E68A.toInt() else 0xFF8A94AD.toInt(), 700).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END; letterSpacing = 0.15f; gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(0, -2, 1f)
        )
        if (!this.tablet) r.addView(text("✕", layout.legTitle * 1.15, 0xFF8A94AD.toInt(), 700).apply {
            gravity = Gravity.CENTER
            setPadding(dp(ctx, 10), dp(ctx, 4), dp(ctx, 2), dp(ctx, 4))
            isClickable = true; setOnClickListener { closePad() }
        }, LinearLayout.LayoutParams(-2, -2))
        if (!docked || throwerName != null) pad.addView(r, LinearLayout.LayoutParams(-1, -2))

        // The current round of this leg (or the last one), shown only when not docked.
        val visits = m.optJSONArray("currentLegVisits")
        val rounds = pairVisitsIntoRounds(buildList {
            if (visits != null) for (i in 0 until visits.length()) {
                val v = visits.optJSONObject(i) ?: continue
                add(
                    LegVisit(
                        v.optInt("visitNumber", i + 1),
                        if (v.isNull("player1Score")) null else v.optInt("player1Score"),
                        if (v.isNull("player2Score")) null else v.optInt("player2Score"),
                        v.optBoolean("isCurrent", false)
                    )
                )
            }
        })
        val cur = rounds.lastOrNull { it.isCurrent } ?: rounds.lastOrNull()
        if (cur != null && !docked) {
            val r = ctx.hrow(0, 0).apply { gravity = Gravity.CENTER_VERTICAL; background = flat(dpf(ctx, 11), 0x12FFFFFF, 0) }
            val p1sc = cur.p1?.toString() ?: "—"
            r.addView(
                number(p1sc, layout.throwScore * 0.8, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(0, -1, 1f)
            )
            r.addView(
                number("${cur.number}", layout.throwNumber, if (cur.isCurrent) 0xFF00E68A.toInt() else 0xFF8A94AD.toInt()).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(dpOf(layout.throwNumber * 2.3), -1)
            )
            val p2sc = cur.p2?.toString() ?: "—"
            r.addView(
                number(p2sc, layout.throwScore * 0.8, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(0, -1, 1f)
            )
            r.addView(DartTurnView(ctx).apply { rotation = if (side == 1) 180f else 0f }, LinearLayout.LayoutParams(dpOf(layout.throwScore * 1.1), dpOf(layout.throwScore * 0.6)).apply { gravity = Gravity.CENTER_VERTICAL; rightMargin = dp(ctx, 8) })
            pad.addView(r, LinearLayout.LayoutParams(-1, dpOf(padCurrentRowHeight(layout))).apply { topMargin = dpOf(layout.scale * 8.0) })
        }

        // Reset the per-dart visit when this keypad opens for a different side.
        if (pdSide != side) { pdResetVisit(); pdSide = side }
        val pd = perDart(m, side)

        // The per-visit / per-dart choice is offered offline, for a non-bot side, while nothing is pending.
        val botSide = this.practice?.botSide ?: 0
        val seg = if (!this.online && side != botSide && this.editing == null && this.askDarts.isEmpty() && this.pdDarts.isEmpty() && this.pdRecorded.isEmpty() && (this.tablet || this.typed.isEmpty())) {
            uiSegment(ctx, listOf("Per visit", "Per dart"), if (pd) 1 else 0) { v ->
                typed = ""; setInputMode(side, v == 1)
            }
        } else null
        if (seg != null && (!docked || pd)) {
            pad.addView(seg, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpOf(layout.scale * 8.0) })
        }

        padField = null
        padHint = null
        padEnter = null
        if (pd) {
            perDartPad(pad, layout, side, dockKeyPx)
            return pad
        }

        val typedNum = typed.toIntOrNull()
        val ok = typedOk()
        val fieldSize = if (docked) (dockKeyPx / ctx.resources.displayMetrics.density).toDouble() * 0.62 else layout.remaining * 0.52
        val field = number(fieldText(), fieldSize, if (!ok) 0xFFF87171.toInt() else 0xFFF2F5F9.toInt()).apply {
            gravity = Gravity.CENTER
            background = flat(dpf(ctx, 12), T.alpha(fieldInk(), 0.07), if (ok) fieldInk() else 0xFFF87171.toInt(), dp(ctx, 1.5))
        }
        if (leftMode && ok) field.setTextColor(0xFFFBBF24.toInt())
        padField = field
        if (docked) {
            val row = ctx.hrow(0, dp(ctx, 8)).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(field, LinearLayout.LayoutParams(0, dockKeyPx, 1.6f))
            if (seg != null) row.addView(seg, LinearLayout.LayoutParams(0, -2, 1f))
            pad.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 4) })
        } else {
            pad.addView(field, LinearLayout.LayoutParams(-1, dpOf(layout.scale * 46.0)).apply { topMargin = dpOf(layout.scale * 8.0) })
        }

        val hintText = padHintText()
        val hint = text(if (hintText.isEmpty()) " " else hintText, if (docked) 13.5 else layout.statLabel * 0.92, if (ok) 0xFF8A94AD.toInt() else 0xFFF87171.toInt(), 600).apply {
            gravity = Gravity.CENTER
            maxLines = 1
            setPadding(0, dp(ctx, 4), 0, 0)
        }
        padHint = hint
        pad.addView(hint, LinearLayout.LayoutParams(-1, -2))

        val keyH = if (docked) dockKeyPx else padKeyHeightPx(
            sheet?.height ?: 0,
            dpOf(layout.scale * 168.0 + padCurrentRowHeight(layout)) + dpOf(layout.scale * 119.7),
            dpOf(layout.scale * 30.0),
            dpOf(46.0 * layout.scale)
        )

        if (askOpened && typedNum != null) {
            // Whether the visit opened the leg.
            pad.addView(text(openedInQuestion(liveInMode(m)).uppercase(Locale.ROOT), layout.statLabel, 0xFF00E68A.toInt(), 700).apply {
                letterSpacing = 0.08f; gravity = Gravity.CENTER
                setPadding(0, dp(ctx, 10), 0, dp(ctx, 6))
            }, LinearLayout.LayoutParams(-1, -2))
            val row = ctx.hrow(0, dp(ctx, 8))
            for ((label, yes) in listOf("Yes" to true, "No" to false)) {
                val btn = uiSecondary(ctx, label) {
                    askOpened = false
                    openedAnswer = yes
                    submitVisit(if (yes) typedNum else 0, null)
                }
                btn.minHeight = 0
                if (yes) {
                    btn.background = flat(dpf(ctx, 12), T.alpha(0xFF00E68A.toInt(), 0.16), 0xFF00E68A.toInt())
                    btn.setTextColor(0xFF00E68A.toInt())
                }
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                row.addView(btn, LinearLayout.LayoutParams(0, keyH * 2, 1f))
            }
            pad.addView(row, LinearLayout.LayoutParams(-1, -2))
            pad.addView(text(if (liveInMode(m) == "master")
                "No — the visit scores 0 until a double, treble or the bull."
            else "No — the visit scores 0 until a double.", 13.5, 0xFF8A94AD.toInt(), 600).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(ctx, 6), 0, 0)
            }, LinearLayout.LayoutParams(-1, -2))
        } else if (askDarts.isNotEmpty() && typedNum != null) {
            // Which dart of the visit finished the leg.
            pad.addView(text("WHICH DART FINISHED IT?", layout.statLabel, 0xFF00E68A.toInt(), 700).apply {
                letterSpacing = 0.08f; gravity = Gravity.CENTER
                setPadding(0, dp(ctx, 10), 0, dp(ctx, 6))
            }, LinearLayout.LayoutParams(-1, -2))
            val row = ctx.hrow(0, dp(ctx, 8))
            for (n in askDarts) {
                val btn = uiSecondary(ctx, n.toString()) { submitVisit(typedNum, n) }
                btn.minHeight = 0
                btn.background = flat(dpf(ctx, 12), T.alpha(0xFF00E68A.toInt(), 0.16), 0xFF00E68A.toInt())
                btn.setTextColor(0xFF00E68A.toInt())
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                row.addView(btn, LinearLayout.LayoutParams(0, keyH * 2, 1f))
            }
            pad.addView(row, LinearLayout.LayoutParams(-1, -2))
        } else {
            // Digit keys: four per row when docked, three otherwise.
            val cols = if (docked) 4 else 3
            val keys = if (docked) listOf("1", "2", "3", "⌫", "4", "5", "6", "C", "7", "8", "9", "0")
            else listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "C")
            var keyRow: LinearLayout? = null
            for ((idx, k) in keys.withIndex()) {
                if (idx % cols == 0) {
                    val newRow = ctx.hrow(0, dp(ctx, 7))
                    pad.addView(newRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 7) })
                    keyRow = newRow
                }
                keyRow?.addView(uiSecondary(ctx, k) { tapKey(k) }.apply {
                    minHeight = 0
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                    setPadding(0, 0, 0, 0)
                }, LinearLayout.LayoutParams(0, keyH, 1f))
            }
        }

        // Footer: Cancel (not docked), the LEFT/SCORE toggle and Enter.
        val footer = ctx.hrow(0, dp(ctx, 8))
        val keyPx = if (!docked) dpOf(layout.scale * 38.0) else dockKeyPx
        if (!docked) {
            val cancel = uiSecondary(ctx, "Cancel") { closePad() }
            cancel.minHeight = 0
            footer.addView(cancel, LinearLayout.LayoutParams(0, keyPx, 1f))
        }
        if (eventMatch && this.editing == null && askDarts.isEmpty() && leftAllowed(fromBoard)) {
            val toggle = uiSecondary(ctx, if (leftMode) "SCORE" else "LEFT") {
                leftMode = !leftMode
                typed = ""
                padNote = null
                redraw()
            }
            toggle.minHeight = 0
            if (leftMode) {
                toggle.setTextColor(0xFFFBBF24.toInt())
                toggle.background = flat(dpf(ctx, 12), T.alpha(0xFFFBBF24.toInt(), 0.12), 0xFFFBBF24.toInt())
            }
            footer.addView(toggle, LinearLayout.LayoutParams(0, keyPx, 0.9f))
        }
        val enter = uiSecondary(ctx, if (busy) "…" else "Enter") {}
        enter.minHeight = 0
        padEnterBg = enter.background
        padEnterFace = enter.typeface
        padEnter = enter
        styleEnter(enter)
        footer.addView(enter, LinearLayout.LayoutParams(0, keyPx, 1.4f))
        pad.addView(footer, LinearLayout.LayoutParams(-1, -2).apply { topMargin = if (docked) dp(ctx, 7) else dpOf(layout.scale * 10.0) })
        return pad
    }

    private val pdCells = ArrayList<TextView>()

    // The active leg's number from the same read (null = unknown).
    private var bullLegNumber: Int? = null

    /** The visit total the field stands for: derived from the typed LEFT
     *  value in left-mode, else the typed score; null while it does not
     *  validate. Drives the Enter button, hint and field colour. */
    private fun typedTotal(): Int? {
        val n = typed.toIntOrNull() ?: return null
        return (if (leftMode) leftEntryTotal(padRemaining, n, liveDoubleOut(),
            liveOutMode()) else (if (visitInput(typed) == VisitInput.OK) n else null))?.takeIf { openingTotalFits(it) }
    }

    /** Before the side has opened, a scoring total must fit an opening visit of the in-mode. */
    private fun openingTotalFits(total: Int): Boolean =
        total == 0 || padNotOpened()?.let { isOpeningVisitTotalPossible(total, it) } ?: true

    private fun typedOk(): Boolean = typed.isEmpty() || typedTotal() != null

    private fun fieldText(): String =
        if (leftMode) "LEFT ${typed.ifEmpty { "—" }}" else typed.ifEmpty { "—" }

    private fun fieldInk(): Int = if (leftMode) 0xFFFBBF24.toInt() else 0xFF00E68A.toInt()

    /** The live hint under the field: the rule error while it does not
     *  validate, else the remaining/outcome as you type. */
    private fun padHintText(): String {
        if (leftMode) {
            val n = typed.toIntOrNull() ?: return "Type what is left after the visit."
            leftEntryError(padRemaining, n, liveDoubleOut(), liveOutMode())?.let { return it }
            val r = padRemaining - n
            if (!openingTotalFits(r)) return visitInputText(VisitInput.IMPOSSIBLE)
            return "= $r · " + visitOutcomeTextModes(r, padRemaining, liveOutMode(), padNotOpened())
        }
        val code = visitInput(typed)
        val n = typed.toIntOrNull()
        return when {
            code == VisitInput.TOO_BIG || code == VisitInput.IMPOSSIBLE -> visitInputText(code)
            n != null && !openingTotalFits(n) -> visitInputText(VisitInput.IMPOSSIBLE)
            n != null -> visitOutcomeTextModes(n, padRemaining, liveOutMode(), padNotOpened())
            else -> ""
        }
    }

    /** The in-mode's not-opened note for the current side's leg. */
    private fun padNotOpened(): String? {
        val mode = liveInMode()
        val left = padRemaining
        val live = this.live
        val leg = sideLegStart(live, if (live != null) sideOf(live) else 0)
        return notOpenedIn(mode, left, leg)
    }

    private fun styleEnter(e: TextView) {
        val total = typedTotal()
        e.text = if (busy) "…" else "Enter"
        if (!busy && total != null && askDarts.isEmpty() && !askOpened) {
            e.background = flat(dpf(ctx, 12), 0xFF00E68A.toInt(), 0xFF00E68A.toInt())
            e.setTextColor(0xFF141005.toInt())
            e.typeface = Fonts.strong
            // In left-mode the committed total replaces the typed value.
            e.setOnClickListener {
                if (leftMode) { leftMode = false; typed = total.toString() }
                submitVisit(total, null)
            }
        } else {
            padEnterBg?.let { e.background = it }; padEnterFace?.let { e.typeface = it }
            e.setTextColor(0x52FFFFFF)
            e.setOnClickListener(null)
        }
    }

    /** Paint only the three live pieces. Returns false when the pad's Views
     *  are missing or detached, or while an ask is showing. */
    private fun paintTyped(): Boolean {
        val f = padField ?: return false; val h = padHint ?: return false; val e = padEnter ?: return false
        if (!f.isAttachedToWindow || askDarts.isNotEmpty() || askOpened) return false
        val ok = typedOk()
        f.text = fieldText()
        f.setTextColor(if (!ok) 0xFFF87171.toInt() else if (leftMode) 0xFFFBBF24.toInt() else 0xFFF2F5F9.toInt())
        f.background = flat(dpf(ctx, 12), T.alpha(fieldInk(), 0.07), if (ok) fieldInk() else 0xFFF87171.toInt(), dp(ctx, 1.5))
        h.text = padHintText().ifEmpty { " " } // height stays steady under the field
        h.setTextColor(if (ok) 0xFF8A94AD.toInt() else 0xFFF87171.toInt())
        styleEnter(e)
        return true
    }

    /** The per-dart scoring pad: three dart cells on top, then the modifier
     *  keys (SINGLE · DOUBLE · TREBLE), a 20 … 1 number grid, 25 · BULL ·
     *  MISS · ⌫, a Confirm-visit button, and, off tablet, Close. */
    private fun perDartPad(
        pad: LinearLayout, lay: ScoreboardLayout, side: Int,
        // When docked, the keys size from this key height.
        dockKeyPx: Int = 0,
    ) {
        val keyD = if (dockKeyPx > 0) (dockKeyPx * 0.78).toInt().coerceAtLeast(dp(ctx, 40)) else dpOf(lay.scale * 44.0).coerceIn(dp(ctx, 40), dp(ctx, 72))
        // Dart tally row: recorded darts, then staged darts, then empty
        // slots — always three cells, kept in pdCells.
        val row = ctx.hrow(0, dp(ctx, 8)); pdCells.clear(); pdModKeys.clear()
        val editing = pdEditSlot
        val ended = pdEnded(side)
        val rec = pdRecorded.size
        repeat(3) { i ->
            val real = i < rec
            val d = if (real) pdRecorded[i] else pdDarts.getOrNull(i - rec)
            val active = editing?.let { i - rec == it } ?: (i == rec + pdDarts.size && !ended)
            val lbl = when {
                d == null -> "—"; pdartLabel(d) != null -> pdartLabel(d)!!; else -> "—"
            }
            val cell = number(lbl, lay.throwScore * 0.8,
                // Staged darts take the bright ink and are tappable to edit;
                // recorded and empty cells stay muted.
                if (d == null || real) 0xFF8A94AD.toInt() else 0xFFF2F5F9.toInt())
            pdCells.add(cell)
            if (d != null && !real) cell.apply { isClickable = true; setOnClickListener { pdPickSlot(i - rec) } }
            cell.gravity = Gravity.CENTER
            cell.background = flat(dpf(ctx, 12), if (active) T.alpha(0xFF00E68A.toInt(), 0.07) else 0x12FFFFFF,
                if (active) 0xFF00E68A.toInt() else 0, if (active) dp(ctx, 1.5) else 0)
            row.addView(cell, LinearLayout.LayoutParams(0, if (dockKeyPx > 0) keyD else dpOf(lay.scale * 46.0), 1f))
        }
        // Keys lock once the visit has ended, unless a slot is being edited.
        val ended2 = ended && editing == null
        val remaining = pdRemaining(side)
        val scored = pdDarts.sumOf { it.value }
        val outcome = pdOutcome(pdDarts, remaining)
        val readout = text(when {
            pdDarts.isEmpty() -> " "
            outcome == -1 -> "Bust — the visit scores 0."
            outcome == 0 -> "Scored $scored · leaves ${remaining - scored}. Confirm the visit."
            else -> "Scored $scored · leaves ${remaining - scored}." + if (ended) " Confirm the visit." else ""
        }, 13.5, if (outcome == -1) 0xFFF87171.toInt() else 0xFF8A94AD.toInt(), 600)
        readout.gravity = Gravity.CENTER; readout.maxLines = 1; readout.setPadding(0, dp(ctx, 4), 0, 0)
        pad.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpOf(lay.scale * 8.0) })
        pad.addView(readout, LinearLayout.LayoutParams(-1, -2))
        // Modifier row. On tablets a tap repaints the keys in place
        // (paintPerDart); otherwise the screen redraws.
        val modRow = ctx.hrow(0, dp(ctx, 7))
        listOf(1 to "SINGLE", 2 to "DOUBLE", 3 to "TREBLE").forEach { (v, t) ->
            val active = pdMod == v
            val key = perDartPadKey(t, active = active, enabled = !ended2) {
                pdMod = if (pdMod == v && v != 1) 1 else v; if (!tablet || !paintPerDart()) redraw()
            }
            // The selected modifier takes the active face.
            pdModKeys.add(key as TextView)
            if (pdMod != v) { pdKeyBg = key.background; pdKeyFace = key.typeface } // an unselected key's face
            modRow.addView(key, LinearLayout.LayoutParams(0, keyD, 1f))
        }
        pad.addView(modRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        // Number grid: 20 top-left down to 1.
        for (r in 0 until 4) {
            val gridRow = ctx.hrow(0, dp(ctx, 7))
            for (c in 0 until 5) {
                val n = 20 - (r * 5 + c)
                gridRow.addView(perDartPadKey("$n", enabled = !ended2) { pdThrow(PDart(n, pdMod), side) },
                    LinearLayout.LayoutParams(0, keyD, 1f))
            }
            pad.addView(gridRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 7) })
        }
        val bottomRow = ctx.hrow(0, dp(ctx, 7))
        bottomRow.addView(perDartPadKey("25", enabled = !ended2) { pdThrow(PDart(25, 1), side) }, LinearLayout.LayoutParams(0, keyD, 1f))
        bottomRow.addView(perDartPadKey("BULL", enabled = !ended2) { pdThrow(PDart(25, 2), side) }, LinearLayout.LayoutParams(0, keyD, 1f))
        bottomRow.addView(perDartPadKey("MISS", enabled = !ended2) { pdThrow(MISS_DART, side) }, LinearLayout.LayoutParams(0, keyD, 1f))
        bottomRow.addView(perDartPadKey("⌫", enabled = pdDarts.isNotEmpty()) { pdUndo() }, LinearLayout.LayoutParams(0, keyD, 1f))
        pad.addView(bottomRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 7) })
        val enabled = !busy && pdInFlight == 0 && ended
        val confirm = uiSecondary(ctx, if (busy) "…" else "Confirm visit") {}
        confirm.minHeight = 0
        if (enabled) {
            confirm.background = flat(dpf(ctx, 12), 0xFF00E68A.toInt(), 0xFF00E68A.toInt())
            confirm.setTextColor(0xFF141005.toInt()); confirm.typeface = Fonts.strong
            confirm.setOnClickListener { pdConfirm(side) }
        } else {
            confirm.setTextColor(0x52FFFFFF)
            confirm.setOnClickListener(null)
        }
        // Docked, the confirm takes the key height; otherwise a scaled 38dp.
        pad.addView(confirm, LinearLayout.LayoutParams(-1, if (dockKeyPx > 0) keyD else dpOf(lay.scale * 38.0))
            .apply { topMargin = dp(ctx, 8) })
        // Only the phone pad has a Close button.
        if (!tablet) {
            val close = uiSecondary(ctx, if (busy) "…" else "Close") { closePad() }
            close.minHeight = 0
            pad.addView(close, LinearLayout.LayoutParams(-1, dpOf(lay.scale * 38.0))
                .apply { topMargin = dpOf(lay.scale * 10.0) })
        }
    }

    /** A perDartPad key — ONE factory so the faces cannot drift. Width and
     *  cell height are applied by the caller's layout params — only the face
     *  and the tap live here. */
    private fun perDartPadKey(
        label: String, active: Boolean = false, enabled: Boolean = true, onTap: () -> Unit,
    ): View {
        val key = uiSecondary(ctx, label) {}
        key.minHeight = 0; key.setPadding(0, 0, 0, 0); key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        if (active) {
            key.background = flat(dpf(ctx, 12), 0xFF00E68A.toInt(), 0xFF00E68A.toInt())
            key.setTextColor(0xFF141005.toInt()); key.typeface = Fonts.strong
        }
        if (enabled && !busy) key.setOnClickListener { onTap() } else { key.alpha = 0.4f; key.setOnClickListener(null) }
        return key
    }

    private fun bullStrip(m: JSONObject, p1: JSONObject?, p2: JSONObject?,
                          f1: WatchFace, f2: WatchFace): View {
        val strip = ctx.hrow(0, dp(ctx, 10)).apply { gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(ctx, 56.0) }
        strip.addView(ringFace(p1?.str("displayName") ?: "player", f1, 0xFF22D3EE.toInt(), 44.0))
        strip.addView(bullStripWords(p1, m.optInt("remainingP1", -1), false), LinearLayout.LayoutParams(0, -2, 1f))
        val leg = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        leg.addView(label(ctx, "LEGS", 10.0f, 0xFF8EA0BF.toInt(), true).apply { letterSpacing = 0.14f })
        // Legs = match score.
        val score = SpannableStringBuilder()
        bullStripPart(score, m.optInt("legsP1", 0).toString(), 0xFF22D3EE.toInt())
        bullStripPart(score, " — ", 0xFF8EA0BF.toInt())
        bullStripPart(score, m.optInt("legsP2", 0).toString(), 0xFFA9C4FF.toInt())
        leg.addView(number(ctx, "", 22.0f, 0xFFF2F5F9.toInt()).apply { text = score; setPadding(0, dp(ctx, 1), 0, 0) })
        // Optional leg caption under the score.
        bullLegText(bullLegNumber).takeIf { it.isNotEmpty() }?.let {
            leg.addView(label(ctx, it, 10.0f, 0xFF8EA0BF.toInt(), true).apply { letterSpacing = 0.12f })
        }
        strip.addView(leg, LinearLayout.LayoutParams(-2, -2))
        strip.addView(bullStripWords(p2, m.optInt("remainingP2", -1), true), LinearLayout.LayoutParams(0, -2, 1f))
        strip.addView(ringFace(p2?.str("displayName") ?: "player", f2, 0xFF6D8FF0.toInt(), 44.0))
        return strip
    }

    private var bullLegId: String? = null

    private var bullBusy = false

    // Visit limit shown on the bull cards, when known.
    private var bullLimit: Int? = null

    private fun bullStripWords(
        p: JSONObject?,
        remaining: Int,
        alignEnd: Boolean,
    ): View {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = if (alignEnd) Gravity.END else Gravity.START
        }
        val centre = (if (alignEnd) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
        val name = p?.let { str(it, "displayName") } ?: "player"
        row.addView(
            fitName(name, 13.5f).apply { gravity = centre },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 18),
            ),
        )
        row.addView(
            number(ctx, bullRemainingText(remaining), 12.0f, 0xFF8A94AD.toInt()).apply {
                gravity = if (alignEnd) Gravity.END else Gravity.START
                setPadding(0, dp(ctx, 3), 0, 0)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        return row
    }

    private fun bullStripPart(sb: SpannableStringBuilder, text: String, color: Int) {
        val s = sb.length
        sb.append(text)
        sb.setSpan(ForegroundColorSpan(color), s, sb.length, 0)
    }

    /** Single-line name that shrinks to fit. */
    private fun fitName(name: String, maxSp: Float): TextView =
        ctx.label(name, maxSp, 0xFFF2F5F9.toInt(), true).also {
            it.maxLines = 1
            it.ellipsize = TextUtils.TruncateAt.END
            it.gravity = Gravity.CENTER_VERTICAL
            autoSize(it, minSp = 10.5f, maxSp = maxSp)
        }

    /** Uniform autosizing between the two sizes, in pixels. */
    private fun autoSize(t: TextView, minSp: Float, maxSp: Float) {
        val d = ctx.resources.displayMetrics.scaledDensity
        t.setAutoSizeTextTypeUniformWithConfiguration(
            Math.round(minSp * d), Math.round(maxSp * d),
            Math.max(1, Math.round(0.5f * d)),
            TypedValue.COMPLEX_UNIT_PX,
        )
    }

    /** Avatar with its country flag inside a coloured ring. */
    private fun ringFace(name: String, f: WatchFace?, ring: Int, sizeDp: Double): View {
        val frame = FrameLayout(ctx)
        frame.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            setStroke(dp(ctx, 2), ring)
        }
        val pad = dp(ctx, 3)
        frame.setPadding(pad, pad, pad, pad)
        frame.layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
        val inner = (sizeDp - 6).toInt()
        frame.addView(
            ctx.faceWithFlag(name, inner, f?.avatarUrl, f?.countryCode),
            FrameLayout.LayoutParams(dp(ctx, inner), dp(ctx, inner)),
        )
        return frame
    }

    private var bullRemeasured = false

    /** Sheet height in dp minus its chrome; before layout it asks for one redraw and falls back to 540. */
    private fun sheetAvailableDp(): Double {
        val h = sheet?.height ?: 0
        if (h > 0) return (h.toDouble() / ctx.resources.displayMetrics.density) - 34.0
        if (!bullRemeasured) {
            bullRemeasured = true
            body.post { if (bullPending) redraw() }
        }
        return 540.0
    }

    private fun bullPanel(
        m: JSONObject,
        p1: JSONObject?,
        p2: JSONObject?,
        p1Face: WatchFace?,
        p2Face: WatchFace?,
        fit: BullFit,
    ): View {
        val panel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = ctx.dsGlass(18, 0xB3C88410.toInt(), T.alpha(0xB3C88410.toInt(), 0.35))
            setPadding(dp(ctx, 12.0), dp(ctx, 16.0), dp(ctx, 12.0), dp(ctx, 14.0))
        }

        // "Visit limit reached" banner
        panel.addView(
            ctx.hrow(0, dp(ctx, 8)).apply {
                gravity = Gravity.CENTER
                background = flat(dpf(ctx, 999), T.alpha(0xFFE0A800.toInt(), 0.07), T.alpha(0xFFE0A800.toInt(), 0.6), dp(ctx, 1.2))
                setPadding(dp(ctx, 16), 0, dp(ctx, 18), 0)
                minimumHeight = dp(ctx, 30.0)
                addView(icon(ctx, R.drawable.ic_clock, 0xFFE0A800.toInt(), 15))
                addView(ctx.label("VISIT LIMIT REACHED", 12.0f, 0xFFE0A800.toInt(), true).apply {
                    letterSpacing = 0.14f
                })
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(ctx, 30.0)),
        )

        // Duel graphic, sized by the fit, when it has room.
        if (fit.target > 0.0) {
            val duel = BullDuelView(ctx, 0xFF22D3EE.toInt(), 0xFF7EABFF.toInt())
            panel.addView(
                duel,
                LinearLayout.LayoutParams(-1, dp(ctx, fit.target)).apply {
                    topMargin = dp(ctx, 10.0)
                },
            )
        }

        // Headline with "BULL" highlighted
        val hl = SpannableStringBuilder("THE BULL DECIDES THIS LEG")
        hl.setSpan(ForegroundColorSpan(0xFF22D3EE.toInt()), 4, 8, 0)
        panel.addView(
            ctx.label("", 21.0f, 0xFFF2F5F9.toInt(), true).apply {
                text = hl
                letterSpacing = 0.06f
                gravity = Gravity.CENTER
                maxLines = 1
                setIncludeFontPadding(false)
                autoSize(this, minSp = 14.0f, maxSp = 21.0f)
            },
            LinearLayout.LayoutParams(-1, dp(ctx, 24.591)).apply { topMargin = dp(ctx, 10.0) },
        )
        if (fit.showSub) {
            panel.addView(
                ctx.label(
                    "Both players used all their visits.\nOne dart each — the closest to the centre wins.",
                    13.5f, 0xFFAEBBDD.toInt(),
                ).apply {
                    gravity = Gravity.CENTER
                    setIncludeFontPadding(false)
                    setLineSpacing(dp(ctx, 2).toFloat(), 1.0f)
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6.0) },
            )
        }

        // Side-by-side player cards around a "VS" divider.
        val dv = bullVisitsPlayed()
        panel.addView(
            ctx.hrow(0, 0).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    bullCard(p1, p1Face, dv.first, 0xFF22D3EE.toInt(), 0xFF22D3EE.toInt(), side = 1),
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    addView(View(ctx).apply { setBackgroundColor(T.alpha(-1, 0.08)) },
                        LinearLayout.LayoutParams(dp(ctx, 1), dp(ctx, 24)))
                    addView(ctx.label("VS", 13.5f, 0xFF8EA0BF.toInt(), true).apply {
                        setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
                    })
                    addView(View(ctx).apply { setBackgroundColor(T.alpha(-1, 0.08)) },
                        LinearLayout.LayoutParams(dp(ctx, 1), dp(ctx, 24)))
                }, LinearLayout.LayoutParams(dp(ctx, 30.0), -2))
                addView(
                    bullCard(p2, p2Face, dv.second, 0xFF6D8FF0.toInt(), 0xFFA9C4FF.toInt(), side = 2),
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 14.0) },
        )
        if (!mayScore) {
            panel.addView(
                ctx.label("Waiting for the scorer to record the bull.", 12.0f, 0xFF8A94AD.toInt()).apply {
                    gravity = Gravity.CENTER; setPadding(0, dp(ctx, 12), 0, 0)
                },
                LinearLayout.LayoutParams(-1, -2),
            )
        } else if (bullLegId == null) {
            panel.addView(
                ctx.label("Reading the leg…", 12.0f, 0xFF8A94AD.toInt()).apply {
                    gravity = Gravity.CENTER; setPadding(0, dp(ctx, 12), 0, 0)
                },
                LinearLayout.LayoutParams(-1, -2),
            )
        }
        bullNote?.let { tellOnce(it); bullNote = null }
        return panel
    }

    private fun bullCard(
        p: JSONObject?, pFace: WatchFace?, played: Int, ring: Int, ink: Int, side: Int,
    ): View {
        val name = p?.let { str(it, "displayName") } ?: "player"
        val pid = p?.let { str(it, "participantId") }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.dsGlass(14, T.alpha(ring, 0.85), T.alpha(ring, 0.4))
            setPadding(dp(ctx, 10.0), dp(ctx, 10.0), dp(ctx, 10.0), dp(ctx, 10.0))
            addView(
                ctx.hrow(0, dp(ctx, 8)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(ringFace(name, pFace, ring, 40.0))
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(
                            fitName(name, 13.5f),
                            LinearLayout.LayoutParams(-1, dp(ctx, 18)),
                        )
                        addView(
                            number(ctx, bullVisitsText(played, bullLimit), 12.0f, 0x99FFFFFF.toInt()).apply {
                                setPadding(0, dp(ctx, 3), 0, 0)
                            },
                        )
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                },
                LinearLayout.LayoutParams(-1, -2),
            )
            val legId = bullLegId
            val pidV = pid
            if (mayScore && legId != null && pidV != null) {
                addView(
                    ctx.hrow(0, dp(ctx, 8)).apply {
                        gravity = Gravity.CENTER
                        background = flat(dpf(ctx, 12), T.alpha(ring, 0.14), T.alpha(ring, 0.9), dp(ctx, 1.4))
                        minimumHeight = dp(ctx, 42.0)
                        isClickable = true
                        setOnClickListener { resolveBull(legId, pidV) }
                        addView(DartGlyph(ctx, ink), LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20)))
                        addView(ctx.label(if (bullBusy) "…" else "CLOSER", 14.0f, ink, true).apply {
                            letterSpacing = 0.14f
                        })
                    },
                    LinearLayout.LayoutParams(-1, dp(ctx, 42.0)).apply { topMargin = dp(ctx, 10.0) },
                )
            }
        }
    }

    /** Visits played by side 1 and side 2, counted from the leg's sides. */
    private fun bullVisitsPlayed(): Pair<Int, Int> {
        val a = legSides()
        return a.count { it == 1 } to a.count { it == 2 }
    }

    private fun resolveBull(legId: String, winnerId: String) {
        if (bullBusy) return
        bullBusy = true; bullNote = null; redraw()
        val mid = matchId
        Api.matchBullOffResolution(ctx, mid, legId, winnerId) { r ->
            bullBusy = false
            when (r) {
                is Api.Res.Ok -> clearBull()
                is Api.Res.Err -> {
                    val blob = r.body
                    val code = if (blob != null) str(blob, "code") else null
                    if (bullOffAlreadyDecided(r.code, code)) clearBull()
                    else { bullNote = bullOffRefusalText(r.code, code); redraw() }
                }
            }
        }
    }

    private fun clearBull() {
        bullPending = false; bullLegId = null; bullNote = null
        stamp = ""
        redraw()
        restartPulse()
    }

    // ---- Deciding leg: first thrower -----------------------------------------

    // Leg last asked about, so the same leg isn't asked twice.
    private var decidingAskedFor: String? = null

    /**
     * Offline scoring only: when the deciding leg's starter is still pending, asks once per leg
     * who was closer to the bull and saves that player as the first thrower.
     */
    private fun maybeAskDecidingBull(m: JSONObject, playing: Boolean) {
        if (!playing || !mayScore || online || bullPending) return
        if (!m.optBoolean("currentLegStarterPending", false)) return
        val legKey = legKeyOf(m)
        if (decidingAskedFor == legKey) return
        decidingAskedFor = legKey

        val p1 = m.optJSONObject("player1"); val p2 = m.optJSONObject("player2")
        val id1 = p1?.let { str(it, "participantId") } ?: return
        val id2 = p2?.let { str(it, "participantId") } ?: return
        val name1 = p1.let { str(it, "displayName") } ?: "Player 1"
        val name2 = p2.let { str(it, "displayName") } ?: "Player 2"
        val bullOffOn = liveRules(m).bullOffChoice
        uiFormSheet(ctx, "Deciding leg — bull-off") { panel, close ->
            // Closes the sheet and saves who throws first.
            fun startWith(starterId: String, method: String) {
                close()
                Api.matchSetLegStarter(ctx, matchId, starterId, method) { r ->
                    if (r !is Api.Res.Ok) {
                        // Forget the leg so the next poll can ask again.
                        decidingAskedFor = null
                        val starterName = if (starterId == id1) name1 else name2
                        tellOnce("Couldn't save $starterName as first thrower")
                    }
                }
            }

            panel.addView(
                ctx.label("One dart each at the bull. Who is closer?", 14.0f,
                    0x99FFFFFF.toInt()).apply { setPadding(0, 0, 0, dp(ctx, 12)) },
                LinearLayout.LayoutParams(-1, -2),
            )
            panel.addView(
                uiPrimary(ctx, "Closer to bull: $name1") {
                    startWith(id1, if (bullOffOn) "closest_bull" else "chainscore")
                }, LinearLayout.LayoutParams(-1, -2),
            )
            panel.addView(
                uiPrimary(ctx, "Closer to bull: $name2") {
                    startWith(id2, if (bullOffOn) "closest_bull" else "chainscore")
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) },
            )
            panel.addView(
                uiSecondary(ctx, "Keep the order") { close() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) },
            )
        }
    }

    /** Visit totals still to send, in order. */
    private val queue = ArrayList<Int>()

    private var bullChecking = false          // a bull read is in flight

    // when the last bull read started
    private var bullCheckedAt = 0L

    /** Undone visits that Redo can bring back. */
    private val redoStack = ArrayList<RedoVisit>()

    private var redoPending: RedoVisit? = null         // set by a successful undo: the visit rolled back,

                                                       // pushed to redoStack only once the server confirms
                                                       // (undone)
    private val botShown = arrayListOf<PDart>()

    /** Undo: a count of consecutive current-leg visits to reverse, or 0 idle. */
    private var undoLeft = 0

    private val bullRetry = Runnable { checkBull(false) }

    private val outbox: VisitOutbox? by lazy { if (practice == null) VisitOutbox.of(ctx, matchId) else null }

    // Reply to setting the deciding leg's first thrower.
    /** Sets [startId] to start the deciding leg, [closerId] having won the bull, then goes on. */
    private fun maybeAskDecidingBullStartWith(
        onStart: () -> Unit, keyId: String, keyName: String, elseName: String, startId: String, closerId: String,
    ) {
        Api.matchSetLegStarter(ctx, matchId, startId, closerId) { r ->
            decidingStarterSet(startId, keyId, keyName, elseName, r)
            onStart()
        }
    }

    private fun decidingStarterSet(startId: String, keyId: String, keyName: String, elseName: String, r: Api.Res) {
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
                    if (bullPending && bullLegId == null && pulsing) {
                        pulseHandler.postDelayed({ if (pulsing) checkBull(true) }, 4000L)
                    }
                    return@matchRead
                }
                val legs = ArrayList<JSONObject>()
                for (i in 0 until legsArr.length()) {
                    legsArr.optJSONObject(i)?.let { legs.add(it) }
                }
                legs.sortWith(compareBy<JSONObject>({ it.optInt("setNumber", 1) }, { it.optInt("legNumber", 0) }))
                val awaiting = awaitingLegId(legs.map { str(it, "id") ?: "" }, legs.map { str(it, "status") })
                val json = (r as? Api.Res.Ok)?.json
                bullLimit = json?.optInt("visitLimitPerPlayer", 0)?.takeIf { it > 0 }
                if (json != null && eventMatch) {
                    visitLimitPer = if (json.optBoolean("visitLimitEnabled", false)) bullLimit else null
                }
                bullLegNumber = legs.lastOrNull()?.optInt("legNumber", 0)?.takeIf { it > 0 }
                val before = bullPending to bullLegId
                bullPending = awaiting != null
                bullLegId = awaiting
                if (!bullPending) bullNote = null
                if (before != (bullPending to bullLegId)) redraw()
            }
            return
        }
        pulseHandler.removeCallbacks(bullRetry)
        pulseHandler.postDelayed(
            bullRetry,
            if (!bullChecking) (4000L - (now - bullCheckedAt)).coerceAtLeast(250L) else 4000L,
        )
    }

    private fun closePad() {
        if (busy) return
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
        askOpened = false
        openedAnswer = null
        padNote = null
        if (tablet && paintTyped()) return
        redraw()
    }

    private fun undoVisit() {
        if (undoing || busy) return
        val botSide = practice?.botSide ?: 0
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
        if (m.optInt("legsP1", 0) + m.optInt("legsP2", 0) + m.optInt("setsP1", 0) + m.optInt("setsP2", 0) > 0) return false
        if (legSides().isNotEmpty() || pdDarts.isNotEmpty()) return false
        val visits = m.optJSONArray("currentLegVisits") ?: return true
        for (i in 0 until visits.length()) {
            val v = visits.optJSONObject(i) ?: continue
            if (!v.isNull("player1Score") && v.optInt("player1Score") > 0 ||
                !v.isNull("player2Score") && v.optInt("player2Score") > 0
            ) return false
        }
        return true
    }

    private fun swapThrower(side: Int) {
        val live = this.live ?: return
        if (undoing || busy) return
        val other = live.optJSONObject("player" + (3 - side)) ?: return
        val participantId = str(other, "participantId") ?: return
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
                redoPending?.let { redoStack.add(it) }
                redoPending = null
                padNote = if (!perDart(live, 1) && !perDart(live, 2)) "Last visit rolled back." else "Last dart rolled back."
                outbox?.dropLastConfirmed()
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

    private var pendingFrom: Int? = null    // From the overlay: where the pending visits start.

    private var pendingDim = false          // Dim after the grace window.

    private fun overlaid(found: JSONObject): JSONObject {
        pendingFrom = null
        pendingDim = dimUnsent()  // Viewing-time only — every repaint re-derives it.
        pulseHandler.removeCallbacks(dimRecheck)
        if (!pendingDim && outboxUnsent() > 0) {
            // Unsent but inside the grace window: re-check when it crosses so it
            // dims even while everything is quiet.
            pulseHandler.postDelayed(dimRecheck, 1550)
        }
        val box = outbox ?: return found
        val entries = box.entries()
        if (entries.isEmpty()) return found
        val state = outboxOverlay(
            visits = overlayVisitsOf(found),
            remaining1 = found.optInt("remainingP1", 0),
            remaining2 = found.optInt("remainingP2", 0),
            thrower = sideOf(found),
            legKey = legKeyOf(found),
            entries = entries,
            doubleOut = found.optBoolean("doubleOut", true),
            outMode = liveOutMode(found),
            inMode = liveInMode(found),
            legStart = sideLegStart(found, 1),
            legStart2 = sideLegStart(found, 2),
        )
        if (state.applied == 0) return found
        val render: JSONObject
        try {
            render = JSONObject(found.toString())
        } catch (e: Exception) {
            return found
        }
        val template = found.optJSONArray("currentLegVisits")
        val visits = JSONArray()
        state.visits.forEachIndexed { i, v ->
            val existing = template?.optJSONObject(i)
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
        val serverUnsent = overlayVisitsOf(found).count { !it.isCurrent }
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

    /** Re-derives the dimming once the grace window of an unsent visit has passed. */
    private val dimRecheck = Runnable { refreshOverlay() }

    /** Reads the match again so the outbox can drop the visits the server now holds. */
    private val absorbRead = Runnable { stamp = ""; restartPulse() }

    private fun absorbSoon(now: Boolean) {
        pulseHandler.removeCallbacks(absorbRead)
        // Read now, or shortly when nothing is unsent.
        if (now || outboxUnsent() == 0) {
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
        if (!redo) redoStack.clear()
        val m = live ?: return
        val side = sideOf(m)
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
        val closes = remaining > 0 && total == remaining
        val checkoutDart: Int?
        if (closes && dart == null) {
            val darts = outboxCheckoutDarts(remaining, m.optBoolean("doubleOut", true),
                liveOutMode(m), sideNotOpened(m, side))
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
            lastCloser = RedoVisit(side, legKeyOf(m), total, checkoutDart)
        }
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
            body = body.toString(),
            openedIn = opened,
        )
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

    /** The last leg-closing visit entered here, for Redo once the leg has closed. */
    private var lastCloser: RedoVisit? = null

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
        val key = live?.let { "${legKeyOf(it)}:${legSides().size}" } ?: "none"
        if (!undoTapAllowed(undoLockKey, undoLockAt, key, now)) return
        undoLockKey = key
        undoLockAt = now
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
            if (box.unsent() > 0) {
                padNote = "Saving the last visit \u2014 try Undo in a moment."
                redraw()
                return
            }
            // Everything was acked: undo the server top.
        }
        undoVisit()
    }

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
            queue.isEmpty() && eventMatch && it !in editableVisits(legSides())
        }
        if (patchAt != null) {
            patchDeepVisit(patchAt, total)
            return
        }

        // A fresh visit (or a head fix) that needs a leg replay first.
        if (queue.isEmpty()) {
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
        val side = sides.getOrNull(index) ?: return
        val participantId = m.optJSONObject("player$side")?.str("participantId")
        busy = true
        redraw()
        Api.matchDocument(ctx, matchId) { r ->
            patchDeepVisitRead(index, participantId, scores, total, r)
        }
    }

    /** Ends a deep-visit patch and shows [padNote] on the pad. */
    private fun patchDeepVisitFinish(padNote: String?) {
        busy = false
        this.padNote = padNote
        editing = null
        padOpen = tablet
        typed = ""
        stamp = ""
        redraw()
        restartPulse()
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
            patchDeepVisitFinish("The score has just changed. Check it and try again.")
            return
        }
        val visit = (0 until visits.length()).mapNotNull { visits.optJSONObject(it) }
            .sortedBy { it.optInt("visitNumber") }
            .getOrNull(index)
        val total = when {
            visit == null -> -1
            visit.optBoolean("bust", false) -> 0
            else -> {
                val darts = visit.optJSONArray("darts")
                (0 until (darts?.length() ?: 0)).sumOf { darts!!.optJSONObject(it)?.optInt("score", 0) ?: 0 }
            }
        }
        val id = if (visit != null) str(visit, "id") else null
        if (visit != null && id != null && (playerId == null || str(visit, "playerId") == playerId)) {
            val shown = totals.getOrNull(index)
            if (shown != null && total == shown) {
                Api.matchPatchVisitTotal(ctx, matchId, id, newTotal) { pr ->
                    when (pr) {
                        is Api.Res.Ok -> patchDeepVisitFinish("Visit corrected.")
                        is Api.Res.Err -> patchDeepVisitFinish(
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
        patchDeepVisitFinish("The score has just changed. Check it and try again.")
    }

    /**
     * The turn as it will look once the server accepts a visit of [total], or null when it can't be
     * predicted here.
     */
    private fun optimisticLive(total: Int, perDartOk: Boolean = false): JSONObject? {
        val live = live ?: return null
        val practice = practice ?: return null
        if (online || camOn || bullPending || wonByVisit || !mayScore) return null
        if ((str(live, "status") ?: "in_progress") != "in_progress" || wonSide() != 0) return null
        val side = sideOf(live)
        if (side == 0 || side == practice.botSide || (perDart(live, side) && !perDartOk)) return null
        val before = live.optInt("remainingP$side", -1)
        val after = predictedRemaining(total, before) ?: return null
        val next = try {
            JSONObject(live.toString())
        } catch (e: Exception) {
            return null
        }
        val visits = next.optJSONArray("currentLegVisits") ?: JSONArray().also { next.put("currentLegVisits", it) }
        val mine = "player${side}Score"
        var thrower = 3 - side
        val theirs = "player${thrower}Score"
        val score = predictedVisitScore(total, before)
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
        if (solo) thrower = side
        visits.put(
            JSONObject().put("visitNumber", visits.length() + 1)
                .put("player${thrower}Score", 0).put("player${3 - thrower}Score", JSONObject.NULL)
                .put("isCurrent", true)
        )
        next.put("remainingP$side", after)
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
            if (!tablet) padOpen = false
            pulseGen++
            pulseHandler.removeCallbacks(pulse)
        }
        redraw()
        if (predicted != null && Perf.on(ctx)) {
            body.post {
                Perf.log(ctx, "visit $visit: turn shown ${Perf.now() - sent} ms after Enter (optimistic)")
            }
        }
        Api.matchVisit(ctx, matchId, visit, dart, expect, openedAnswer) { r ->
            busy = false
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
                        if (darts.size == 1) {
                            stepQueue(darts[0])
                            return@matchVisit
                        }
                        askDarts = darts
                        typed = visit.toString()
                        redraw()
                        return@matchVisit
                    }
                    if (queue.isNotEmpty()) queue.removeAt(0)
                    askDarts = emptyList()
                    openedAnswer = null
                    if (r.json?.optBoolean("winConditionReached", false) == true) wonByVisit = true
                    if (r.json?.optBoolean("legFinished", false) == true && queue.isNotEmpty()) {
                        val dropped = queue.size
                        queue.clear()
                        finishQueue()
                        padNote = "The leg finished during the correction \u2014 $dropped later " +
                            (if (dropped == 1) "visit was" else "visits were") + " dropped."
                        redraw()
                        return@matchVisit
                    }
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
                        typed = visit.toString()
                        padOpen = true
                    }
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
        val freshPad = tablet && editing == null && undoLeft == 0 && askDarts.isEmpty()
        if (!keepTyped) padOpen = false
        editing = null
        undoLeft = 0
        if (!keepTyped) typed = ""
        askDarts = emptyList()
        stamp = ""
        if ((keepTyped || freshPad) && tablet) {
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

    private var botFailed = false

    private var waitingSince = 0L

    private fun botName(p1: JSONObject?, p2: JSONObject?): String {
        val p = if ((practice?.botSide ?: 0) == 1) p1 else p2
        return (if (p != null) str(p, "displayName") else null) ?: "Bot"
    }

    private fun maybeBot(playing: Boolean, turn: Int) {
        val botSide = practice?.botSide ?: 0
        if (botSide == 0 || !playing || turn != botSide) return
        if (botThrowing || botFailed || undoing || busy || lost || !pulsing) return
        botThrowing = true
        botShown.clear()
        val gen = ++botGen
        botUi.postDelayed({ if (gen == botGen) botCall(gen) }, 900)
    }

    private fun botCall(gen: Int) {
        Api.botTurn(ctx, matchId) { res ->
            if (gen != botGen) return@botTurn
            // the bot turn is already running: just poll again
            if ((res as? Api.Res.Err)?.reason == "bot_turn_in_progress") {
                botThrowing = false; stamp = ""; restartPulse(); return@botTurn
            }
            if (res !is Api.Res.Ok) {
                botThrowing = false; botFailed = true; redraw()
                body.uiSnackbar("The bot didn't throw.", -495247, "Retry") {
                    botFailed = false; stamp = ""; restartPulse()
                }
                return@botTurn
            }
            val shown = (res.json?.optJSONArray("botDarts") ?: JSONArray()).let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                    .map { PDart(it.optInt("segment"), it.optInt("multiplier")) }
            }
            shown.forEachIndexed { i, pd ->
                botUi.postDelayed({
                    if (gen == botGen) { botShown.add(pd); redraw() }
                }, 700L * (i + 1))
            }
            // after the last dart: poll again, and end the bot's turn once that pull lands
            botUi.postDelayed({ if (gen == botGen) {
                val prev = pulled
                pulled = { prev?.invoke(); if (gen == botGen) { botThrowing = false; redraw() } }
                stamp = ""; restartPulse()
            } }, 700L * (shown.size + 1))
        }
    }

    // body-level strip: the bot's name and the darts it has shown so far
    private fun practiceStrip(playing: Boolean, turn: Int, p1: JSONObject?, p2: JSONObject?) {
        val botSide = practice?.botSide ?: 0
        if (botSide == 0) return
        if (!botThrowing && botShown.isEmpty()) return
        val row = ctx.hrow(0, ctx.dp(8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = ctx.homeWell(14)
            setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(14), ctx.dp(10))
        }
        val name = botName(p1, p2)
        val busyBot = botThrowing && playing && turn == botSide
        row.addView(ctx.label(
            "$name${if (busyBot) " is throwing…" else " threw"}",
            13.5f, if (busyBot) -2054144 else -1711276033,
            busyBot), LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(ctx.number(botVisitText(botShown),
            16f, if (busyBot) -854535 else -1711276033))
        body.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ctx.dp(10) })
    }

    private fun exits(cards: Boolean, stats: Boolean, won: Int, undo: View? = null) {
        if (practice != null) { practiceExits(stats, undo); return }
        val nv = nav2
        if (undo != null) {
            body.addView(undo, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(18) })
        }
        val formatShown = stats && formatChangeShown(live)
        if (formatShown) {
            body.addView(ctx.dsSecondaryButton(R.drawable.ic_edit, "Change format", !busy) { openFormat() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(if (undo != null) 10 else 18) })
        }
        val row = ctx.hrow(0, ctx.dp(10))
        if (stats && nv != null) {
            val done = (live?.let { str(it, "status") } ?: "") == "completed"
            val label = when {
                busy -> "…"
                !done && !online -> "Finish & view statistics  →"
                else -> "View statistics  →"
            }
            val view = ctx.uiSecondary(label) { openStats(nv, done) }
            if (postMatchGold(won)) {
                view.background = ctx.rectRipple(ctx.dpf(999), flat(ctx.dpf(999), -278748, -278748))
                view.setTextColor(-15462395)
                view.typeface = Fonts.strong
            }
            row.addView(view, LinearLayout.LayoutParams(0, -2, 1f))
        }
        if (cards && nv != null) {
            row.addView(ctx.uiSecondary("Match page  ›") {
                nv.pop()
                nv.push(MatchPageScreen(ctx, nv, eventId, matchId, eventName))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        val back = ctx.uiSecondary("←  $backLabel") { backToEvent() }
        back.maxLines = 1
        back.ellipsize = TextUtils.TruncateAt.END
        row.addView(back, LinearLayout.LayoutParams(0, -2, 1f))
        body.addView(row, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = ctx.dp(if (undo == null && !formatShown) 18 else 10)
        })
    }

    private fun formatChangeShown(m: JSONObject?): Boolean =
        eventMatch && mayScore && managesEvent && m != null && !goldenLeg && !heldElsewhere && eventId.isNotBlank()

    private fun matchMenu(): View {
        val view = ctx.uiOverflow(listOf("Change format" to { openFormat() }))
        view.contentDescription = "Match options"
        return view
    }

    private fun openFormat() {
        val m = live ?: return
        val format = resultFormatOf(m.optInt("legsToWin", 0),
            if (usesSets(m) || m.optInt("setsToWin", 0) > 0) m.optInt("setsToWin", 0) else 0)
        val n1 = m.optJSONObject("player1")?.let { str(it, "displayName") }
        val n2 = m.optJSONObject("player2")?.let { str(it, "displayName") }
        val title = if (n1 != null && n2 != null) "$n1 vs $n2" else null
        val modes = if (str(m, "gameType") == "cricket") null else liveInMode(m) to liveOutMode(m)
        val rules = if (m.has("startRules")) liveRules(m) else null
        ctx.openChangeFormatSheet(eventId, matchId, format, title, {
            // a visit still on its way blocks saving the format
            if (!busy && !optimistic && pdInFlight <= 0 && queue.isEmpty() && undoLeft <= 0 && !undoing
                && !outboxHas() && pdDarts.isEmpty()) null
            else "A visit is still being saved — wait a moment, then save the format."
        }, modes, rules) { o ->
            wonByVisit = false
            wonSeenInSnapshot = false
            closing = false
            editing = null
            askDarts = emptyList()
            typed = ""
            leftMode = false
            if (o.outcome == "reopened" || o.outcome == "decided") padOpen = false
            stamp = ""
            restartPulse()
            if (o.visitLimitEffect != "none") checkBull(true)
        }
    }

    private fun mayEdit(): Boolean = mayScore && !online && (practice?.botSide ?: 0) == 0

    /** Practice ghosts its scoring controls once the match is decided, so the
     *  exits need a visible body home. */
    private fun practiceDecided(): Boolean {
        val m = live ?: return false
        return wonSide() != 0 || wonByVisit || str(m, "status") == "completed"
    }

    // A practice that isn't decided yet asks before leaving; everything else
    // passes straight through.
    override fun interceptBack(proceed: () -> Unit): Boolean {
        if (practice == null || practiceDecided()) return false
        askLeave(proceed); return true
    }

    private fun askLeave(proceed: () -> Unit) {
        if (practiceDecided()) { proceed(); return }
        ctx.uiConfirmSheet("Leave the game?", "Nothing from this game counts.", "Leave", "Keep playing") {
            botUi.removeCallbacksAndMessages(null); botGen++
            Api.matchLeave(ctx, matchId)
            proceed()
        }
    }

    private fun practiceExits(decided: Boolean, undo: View? = null) {
        val cfg = practice ?: return
        val nv = nav2
        if (decided) {
            body.addView(ctx.label("Practice doesn't count towards your stats.", 12f, -7695187).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
            body.addView(ctx.uiPrimary("Play again") { cfg.again() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
        }
        val leave = ctx.uiSecondary("←  $backLabel") { if (nv != null) askLeave { nv.pop() } }
        leave.maxLines = 1
        leave.ellipsize = TextUtils.TruncateAt.END
        val gap = ctx.dp(if (decided) 8 else 18)
        if (undo == null) { body.addView(leave, LinearLayout.LayoutParams(-1, -2).apply { topMargin = gap }); return }
        leave.minHeight = ctx.dp(48)
        body.addView(ctx.uiButtonPair(undo, leave, 0), LinearLayout.LayoutParams(-1, -2).apply { topMargin = gap })
    }

    private fun tellOnce(msg: String, color: Int = -854535) {
        body.post { body.uiSnackbar(msg, color) }
    }

    private fun waitCard(icon: Int, text: String): View =
        ctx.dsEmptyCard(icon, text, null)

    private fun waitedTooLong(): Boolean {
        val now = System.currentTimeMillis()
        if (waitingSince == 0L) {
            waitingSince = now
            // re-render once the 10s line has passed if nothing arrived
            pulseHandler.postDelayed({
                if (live == null && pulsing) redraw()
            }, 10_100)
        }
        return now - waitingSince > 10_000
    }

    private fun stuck(cards: Boolean) {
        body.addView(ctx.uiErrorState(retry = {
            waitingSince = 0; note = null; restartPulse(); redraw()
        }), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
        exits(cards, false, 0)
    }

    private fun backToEvent() {
        // leaving the screen releases the board this phone holds
        if (holdsBoard && !heldElsewhere) Api.matchBoardRelease(ctx, matchId)
        val nv = nav2 ?: return
        if (online) { nv.pop(); return }
        // event mode: unwind to the existing stage instead of a new one
        val live = nv.unwindTo { it is LiveScreen && it.isEvent(eventId) } as? LiveScreen
        if (live != null) live.backToStage() else nv.pop()
    }

    /// Opens the match page with the stats page as its follow-up. A match that is
    /// not yet finished (and not online) is finalized first; a failed finalize
    /// shows a snackbar instead.
    private fun openStats(nv: Nav, alreadyDone: Boolean) {
        if (busy) return
        val opponentName = live?.optJSONObject("player2")?.let { str(it, "displayName") } ?: "player"
        val playerName = live?.optJSONObject("player1")?.let { str(it, "displayName") } ?: "player"
        val toStats = {
            nv.push(MatchStatsScreen(ctx, nv, matchId, opponentName, onlineMeta?.let { if (online) str(it, "myParticipantId") else null }, "$playerName vs $opponentName", if (online) null else eventId, backToTournamentTitle(eventName)))
        }
        // Off-line event matches first unwind to the event's live board and return it to its stage.
        val finish = {
            val lv = if (!online) (nv.unwindTo { it is LiveScreen && it.isEvent(eventId) }) as? LiveScreen else null
            lv?.backToStage()
            openMatchPage(ctx, nv, matchId, if (online) null else eventId, backToTournamentTitle(eventName), toStats)
        }
        if (alreadyDone || online) finish() else {
            busy = true; redraw()
            Api.matchFinalize(ctx, matchId) { r ->
                busy = false
                when (r) {
                    is Api.Res.Ok -> { redraw(); finish() }
                    is Api.Res.Err -> {
                        body.uiSnackbar(when {
                            r.code < 0 -> "No connection. The match isn't finished yet — try again."
                            r.code == 403 -> "This match is closed by whoever ran it — ask them to finish it on the board."
                            else -> r.message
                        }, 0xFFF87171.toInt())
                        redraw()
                    }
                }
            }
        }
    }

    private fun header(layout: ScoreboardLayout, playing: Boolean) {
        val row = ctx.hrow(0, dp(ctx, 8))
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(0, 0, 0, dpOf(inkGap(layout.scale * 17.5, layout.header, 0.0)))
        val queued = outboxUnsent()
        // While playing with queued throws, the unsent-throws caption replaces the title line.
        val statusLabel = if (queued > 0 && playing) text(outboxUnsentText(queued), layout.header, 0xFFE0A800.toInt(), 700)
        else text(
            listOfNotNull(contextTitle().uppercase(Locale.ROOT), modeChipsLine(live)?.uppercase(Locale.ROOT)).joinToString(" · "),
            layout.header,
            0xFF8A94AD.toInt(), 700).apply {
            letterSpacing = 0.02f
        }
        statusLabel.apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        row.addView(statusLabel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (headUndoShown(live, playing)) row.addView(headUndoRedo(headUndoEnabled()),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 36)))
        if (playing && lost) row.addView(text("Reconnecting…", layout.header, 0xFFE0A800.toInt(), 700).apply { letterSpacing = 0.02f })
        else if (playing) {
            row.addView(stateDot(ctx, 0xFFFE5C5D.toInt()))
            row.addView(text("LIVE", layout.header, 0xFFFE5C5D.toInt(), 700).apply { letterSpacing = 0.02f })
        } else row.addView(text("FINAL", layout.header, 0xFF8A94AD.toInt(), 700).apply { letterSpacing = 0.02f })
        // Match menu, when the match's format may be changed.
        if (formatChangeShown(live)) row.addView(matchMenu(), LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36)))
        body.addView(row, LinearLayout.LayoutParams(-1, -2))
    }

    /// One side's card: the player's face and name (or the pair's members), the
    /// remaining score, and the AVG and legs cells.
    private fun sideCard(
        layout: ScoreboardLayout, p: JSONObject?, face: WatchFace?, remaining: Int, legs: Int, avg: Double,
        throwing: Boolean, playing: Boolean,
        won: Boolean = false,
        // Upper bound for the avatar size; the layout's avatar size applies otherwise.
        avatarCapDp: Int? = null,
        legsCaption: String = "LEGS",
        visitsLeft: Int? = null
    ): View {
        val name = p?.let { str(it, "displayName") } ?: "player"
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Gold fill for the winner, accent fill for the side throwing, glass otherwise.
            background = when {
                won -> boardFill(ctx, 14f, 0xFF17120A.toInt(), 0xFF141005.toInt(),
                    0xFFFBBF24.toInt(), 2f, true, 0xFFFBBF24.toInt())
                throwing -> boardFill(ctx, 14f, 0xFF011715.toInt(), 0xFF001914.toInt(),
                    0xFF00E68A.toInt(), 2f, true)
                else -> ctx.dsGlass(14)
            }
            setPadding(dp(ctx, 10), dpOf(layout.scale * 16.0), dp(ctx, 10), dpOf(layout.scale * 15.2))
        }
        // A pair side shows both members instead of one face and name.
        val pair = p?.optJSONObject("pair")
        if (pair != null) card.addView(pairMembers(layout, pair, throwing && playing),
            LinearLayout.LayoutParams(-1, -2))
        else {
        val avSize = avatarCapDp?.let { minOf(it, layout.avatar.toInt()) } ?: layout.avatar.toInt()
        card.addView(ctx.faceWithFlag(name, avSize, face?.avatarUrl, face?.countryCode))
        val nameView = text(name, nameSize(layout, name), 0xFFF2F5F9.toInt(), 700).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER
        }
        nameWithHcp(nameView, name, p)
        card.addView(
            nameView,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpOf(inkGap(layout.scale * 7.8, 0.0, layout.name)) }
        )
        }
        // Remaining score: gold for the winner, dimmed for the waiting side of a live match.
        card.addView(
            number(
                remaining.toString(), layout.remaining,
                if (won) 0xFFFBBF24.toInt() else if (throwing || !playing) 0xFFF2F5F9.toInt() else 0xFFBCC3D6.toInt()
            ),
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = dpOf(inkGap(layout.scale * 16.1, layout.name, layout.remaining)) }
        )
        val row = ctx.hrow(0, 0)
        var avgView = statCell(layout, "AVG", liveAverageText(if (avg <= 0) null else avg), false, throwing, won)
        // Child 1 of the cell is its value view; collect it in avgViews.
        (avgView as? LinearLayout)?.getChildAt(1)?.let { it as? TextView }?.let { avgViews.add(it) }
        // Event matches hide the average while the match is still being played.
        if (eventMatch && playing && !won) avgView.visibility = View.INVISIBLE
        // The visits-left hint is laid over the hidden AVG cell.
        if (visitsLeft != null && eventMatch && playing && !won) {
            val wrap = FrameLayout(ctx)
            wrap.addView(avgView, FrameLayout.LayoutParams(-1, -2))
            val hint = dsStatusPill(ctx, null, visitLimitHintText(visitsLeft), 0xFFFCCB4F.toInt())
                .also { it.contentDescription = visitLimitHintText(visitsLeft) }
            wrap.addView(hint, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
            avgView = wrap
        }
        row.addView(avgView, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(statCell(layout, legsCaption, legs.toString(), true, throwing, won), LinearLayout.LayoutParams(0, -2, 1f))
        card.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpOf(inkGap(19.4 * layout.scale, layout.remaining, layout.statLabel)) })
        return card
    }

    /// The two members of a pair, one row each: a ringed disc and the name. The
    /// member throwing for a throwing side gets the accent ring and a bold name.
    private fun pairMembers(layout: ScoreboardLayout, pair: JSONObject, sideThrowing: Boolean, compact: Boolean = false): View {
        val stack = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val stepping = str(pair, "throwerParticipantId")
        // Disc size: fixed when compact, else half the avatar size within 24..36.
        val rail = if (compact) 20 else (layout.avatar * 0.5).toInt().coerceIn(24, 36)
        listOf("memberA", "memberB").forEachIndexed { i, key ->
            val m = pair.optJSONObject(key) ?: return@forEachIndexed
            val mFace = str(m, "displayName") ?: "Player"
            val isStepping = sideThrowing && stepping != null && str(m, "participantId") == stepping
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isBaselineAligned = false
            }
            val disc = FrameLayout(ctx).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(Color.TRANSPARENT)
                    setStroke(dp(ctx, 2), if (isStepping) 0xFF00E68A.toInt() else 0xFF22303E.toInt())
                }
            }
            disc.addView(personFace(ctx, mFace, rail, null, mFace), FrameLayout.LayoutParams(dp(ctx, rail), dp(ctx, rail), Gravity.CENTER))
            val discWrap = disc
            row.addView(discWrap, LinearLayout.LayoutParams(dp(ctx, rail + 4), dp(ctx, rail + 4)).apply { rightMargin = dp(ctx, 8) })
            val nameSize = nameSize(layout, mFace) * if (compact) 0.72 else 0.85
            val names = text(mFace, nameSize, if (isStepping || !sideThrowing) 0xFFF2F5F9.toInt() else 0xFFBCC3D6.toInt(), if (isStepping) 700 else 500).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }
            row.addView(names, LinearLayout.LayoutParams(0, -2, 1f))
            stack.addView(row, LinearLayout.LayoutParams(-1, -2).apply { if (i > 0) topMargin = dp(ctx, if (compact) 4 else 6) })
        }
        return stack
    }

    private fun pairThrowerName(p: JSONObject?): String? {
        val pair = p?.optJSONObject("pair") ?: return null
        val stepping = str(pair, "throwerParticipantId") ?: return null
        for (key in listOf("memberA", "memberB")) {
            val member = pair.optJSONObject(key) ?: continue
            if (str(member, "participantId") == stepping) return str(member, "displayName")
        }
        return null
    }

    // Largest of 1.0, 0.9 and 0.82 × layout.name at which the name fits its cell's width.
    private fun nameSize(layout: ScoreboardLayout, who: String): Double {
        val dm = ctx.resources.displayMetrics
        val scoreWidth = (dm.widthPixels / dm.density).roundToInt()
        // Cell width in dp: a 27% share of the screen in columns, else half of the screen minus 38.
        val cell = if (layout.columns) scoreWidth * 0.27 else (scoreWidth - 38) / 2.0
        val usable = (cell - 20) * dm.density // cell minus padding 10 L/R, in px
        val measure = Paint().apply { typeface = Fonts.strong }
        for (f in listOf(1.0, 0.9, 0.82)) {
            measure.textSize = (layout.name * f * dm.density).toFloat()
            if (measure.measureText(who) <= usable) return layout.name * f
        }
        return layout.name * 0.82
    }

    /// A stat cell: a caption above its value. Boxed values sit on a bordered pill
    /// whose colours follow the card's state.
    private fun statCell(layout: ScoreboardLayout, label: String, value: String, boxed: Boolean, throwing: Boolean, won: Boolean = false): View {
        val cell = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        // Caption: gold on the winner, muted otherwise.
        cell.addView(
            text(label, layout.statLabel, if (won) 0xFFFBBF24.toInt() else 0xFF8A94AD.toInt(), 700).apply {
                letterSpacing = 0.06f; gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        // A boxed value moves up toward its caption by this amount.
        val boxLift = if (boxed) layout.statValue * 0.15900000000000003 / 2 else 0.0
        cell.addView(
            number(value, layout.statValue, if (won) 0xFFFBBF24.toInt() else 0xFFF2F5F9.toInt()).apply {
                gravity = Gravity.CENTER
                if (boxed) {
                    // Gold when won, accent while throwing, faint otherwise.
                    val border = if (won) 0xFFFBBF24.toInt() else if (throwing) 0xFF00E68A.toInt() else 0xFF22303E.toInt()
                    background = flat(ctx.dpf(5),
                        if (won) T.alpha(0xFFFBBF24.toInt(), 0.12)
                        else if (throwing) T.alpha(0xFF00E68A.toInt(), 0.1) else T.alpha(0xFFFFFFFF.toInt(), 0.03),
                        border)
                    minWidth = dpOf(layout.statValue * 2.33)
                    minHeight = dpOf(layout.statValue * 1.33)
                    setPadding(
                        dpOf(layout.statValue * 0.4),
                        dp(ctx, 2),
                        dpOf(layout.statValue * 0.4),
                        dp(ctx, 3)
                    )
                }
            },
            LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = dpOf(inkGap(8.4 * layout.scale, layout.statLabel, 0.0) - boxLift)
            }
        )
        return cell
    }

    /** A visit to send again: its side, leg, total and optional dart. */
    private data class RedoVisit(val side: Int, val legKey: String, val total: Int, val dart: Int? = null)

    // ---- the leg card: a centred THIS LEG title above one glass box holding
    // the played rows and the current row
    private fun legCard(layout: ScoreboardLayout, m: JSONObject, side: Int): View {
        // only this leg's visits
        val visits = m.optJSONArray("currentLegVisits")?.let { a ->
            buildList {
                for (i in 0 until a.length()) {
                    val o = a.optJSONObject(i) ?: continue
                    add(LegVisit(
                        o.optInt("visitNumber", i + 1),
                        if (o.isNull("player1Score")) null else o.optInt("player1Score"),
                        if (o.isNull("player2Score")) null else o.optInt("player2Score"),
                        o.optBoolean("isCurrent", false)))
                }
            }
        } ?: emptyList()
        val rounds = pairVisitsIntoRounds(visits)
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // THIS LEG, centred above the box
        col.addView(text("THIS LEG", layout.legTitle, 0xFF8A94AD.toInt(), 700).apply {
            letterSpacing = 0.15f
            gravity = Gravity.CENTER
            setPadding(0, dpOf(inkGap(layout.scale * 18.0, 0.0, layout.legTitle)), 0,
                dpOf(inkGap(layout.scale * 12.9, layout.legTitle, 0.0)))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        // the glass box that holds the rows
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.dsGlass(13)
            setPadding(0, dpOf(layout.scale * 11.0), 0, dpOf(8.7 * layout.scale))
        }
        col.addView(box, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        if (rounds.isEmpty()) {
            box.addView(text("Nobody has thrown in this leg yet.",
                0.95 * layout.legTitle, 0xFF8A94AD.toInt(), 500).apply {
                gravity = Gravity.CENTER
                setPadding(ctx.dp(12), 0, ctx.dp(12), dpOf(layout.rowHeight * 0.4))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
            // No throws yet this leg: still let a visit be entered.
            if (mayScore && side != 0 && !padOpen) box.addView(
                uiSecondary(ctx, "Enter a visit  →") { padOpen = true; typed = ""; askDarts = emptyList(); redraw() },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    leftMargin = ctx.dp(12); rightMargin = ctx.dp(12)
                    bottomMargin = ctx.dp(12)
                })
        } else {
            val played = rounds.filter { !it.isCurrent }
            if (played.isNotEmpty()) {
                // the played rows scroll inside a fixed-height viewport
                val pBox = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    background = flat(ctx.dpf(11), 0x12FFFFFF, 0)
                }
                played.forEachIndexed { i, r ->
                    if (i > 0) pBox.addView(View(ctx).apply { setBackgroundColor(
                        0xFF182835.toInt()) },
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            Math.max(1, ctx.dp(0.5))))
                    pBox.addView(legRow(layout, r, side))
                }
                val scroll = ScrollView(ctx).apply {
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                    isVerticalFadingEdgeEnabled = false
                    overScrollMode = View.OVER_SCROLL_NEVER
                    addView(pBox, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT))
                }
                // start scrolled to the newest row at the bottom
                scroll.post { scroll.scrollTo(0, pBox.height) }
                val visRows = Math.round(playedBoxHeight(layout, played.size) / layout.rowHeight).toInt()
                val divPx = Math.max(1, ctx.dp(0.5)) * Math.max(0, visRows - 1)
                box.addView(scroll, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpOf(playedBoxHeight(layout, played.size)) + divPx))
            }
            // the current row, if any
            val cur = rounds.find { it.isCurrent }
            if (cur != null) box.addView(legRow(layout, cur, totalSides = side))
        }
        return col
    }

    private fun legRow(layout: ScoreboardLayout, r: LegRound, totalSides: Int): View {
        val side = totalSides
        // Tapping the live row opens the pad, or notes that nobody is at the board.
        val row = hrow(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            if (r.isCurrent && mayScore) {
                isClickable = true
                setOnClickListener {
                    padNote = if (side == 0) "Nobody is at the board right now." else null
                    if (side != 0) { padOpen = true; typed = ""; askDarts = emptyList() }
                    redraw()
                }
            }
        }
        // the live row is taller, inset and outlined
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpOf(layout.rowHeight)).apply {
            if (r.isCurrent) {
                row.background = boardFill(
                    ctx, 14.0f,
                    0xFF01231E.toInt(), 0xFF01231E.toInt(), 0xFF00E68A.toInt(),
                    2.0f, true)
                height = dpOf(layout.rowHeight * 1.21)
                leftMargin = dpOf(layout.scale * 6.4)
                rightMargin = dpOf(layout.scale * 6.4)
                topMargin = 0
            }
        }
        // which entry-order visits may be edited
        val sides = if (r.isCurrent) emptyList() else legSides()
        val editable = if (eventMatch) sides.indices.toSet() else editableVisits(sides)
        val o1 = r.order1
        val o2 = r.order2
        // visits from the pending edit on are still being sent: they can't be
        // edited, and when dimmed the round number reads "sending"
        val pend = pendingFrom
        val p1Other = pend != null && !r.isCurrent && o1 >= 0 && o1 >= pend
        val p2Other = pend != null && !r.isCurrent && o2 >= 0 && o2 >= pend
        val p1Send = p1Other && pendingDim
        val p2Send = p2Other && pendingDim
        val p1 = scoreCell(layout, r.p1, r.isCurrent && side == 1, left = true)
        if (p1Send) p1.alpha = 0.5f
        if (mayEdit() && !r.isCurrent && !p1Other && o1 >= 0 && editable.contains(o1))
            p1.run { isClickable = true; setOnClickListener { startEdit(o1, r.p1) } }
        row.addView(p1, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        // the round number sits in the centre
        val num = when {
            p1Send || p2Send -> text("sending", 0.85 * layout.statLabel, 0xFF8A94AD.toInt(), 600)
                .apply { gravity = Gravity.CENTER; maxLines = 1 }
            else -> number(r.number.toString(),
                if (r.isCurrent) layout.throwNumber * 1.2 else layout.throwNumber,
                if (r.isCurrent) 0xFF00E68A.toInt() else 0xFF8A94AD.toInt()).apply { gravity = Gravity.CENTER }
        }
        row.addView(num, LinearLayout.LayoutParams(dpOf(layout.throwNumber * 2.3), LinearLayout.LayoutParams.MATCH_PARENT))
        // solo practice has a single score: no second player cell
        if (!isSoloPractice(live)) {
            val p2 = scoreCell(layout, r.p2, r.isCurrent && side == 2, left = false)
            if (p2Send) p2.alpha = 0.5f
            if (mayEdit() && !r.isCurrent && !p2Other && o2 >= 0 && editable.contains(o2))
                p2.run { isClickable = true; setOnClickListener { startEdit(o2, r.p2) } }
            row.addView(p2, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        row.layoutParams = params
        return row
    }

    /** One score slot; on the live row the throwing side also shows the
     * dart-turn marker beside its score. */
    private fun scoreCell(layout: ScoreboardLayout, value: Int?, dart: Boolean, left: Boolean): View {
        val padX = dpOf(layout.throwScore * (if (dart) 0.55 else 1.15))
        val cell = hrow(ctx).apply {
            gravity = (if (left) Gravity.START else Gravity.END) or Gravity.CENTER_VERTICAL
            setPadding(if (left) padX else 0, 0, if (left) 0 else padX, 0)
        }
        val num = number(value?.toString() ?: "—", layout.throwScore, 0xFFF2F5F9.toInt())
        val triple = DartTurnView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                dpOf(layout.throwScore * 1.28), dpOf(layout.throwScore * 0.73))
        }
        if (dart && left) { cell.addView(triple); num.setPadding(dpOf(layout.throwScore*0.55), 0, 0, 0); cell.addView(num) }
        else if (dart) { num.setPadding(0, 0, dpOf(layout.throwScore*0.55), 0); cell.addView(num); cell.addView(triple) }
        else { cell.addView(num) }
        return cell
    }

    // ---- helpers

    private fun dpOf(v: Double): Int = ctx.dp(v.toFloat())

    /** A row whose children are not aligned by baseline. */
    private fun hrow(ctx: Context, padPx: Int = 0, gapPx: Int = 0) = ctx.row(padPx, gapPx)
        .apply { isBaselineAligned = false }

    /** [weight] of 700 or more uses the strong face, anything lighter the medium one. */
    private fun text(s: String, sizeDp: Double, color: Int, weight: Int): TextView =
        TextView(ctx).apply {
            text = s; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp.toFloat())
            this.typeface = if (weight >= 700) Fonts.strong else Fonts.medium
            includeFontPadding = false
        }

    private fun number(s: String, sizeDp: Double, color: Int): TextView =
        TextView(ctx).apply {
            text = s; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp.toFloat())
            typeface = Fonts.bold
            paint.fontFeatureSettings = "tnum"; letterSpacing = -0.02f; includeFontPadding = false
        }

    /** Height in dp of the pad at a given key size: per-dart is 52 + 7 scaled
     * keys + 44 + 40; numeric is 5 keys + 93. */
    private fun dockPadDp(keyDp: Double, perDart: Boolean): Double = if (perDart) {
        52 + 7 * keyDp * 0.78 + 44 + 40
    } else 5 * keyDp + 93

    /** Whether [remaining] lies in 2..200. */
    private fun leftAllowed(remaining: Int) = remaining in 2..200

    private fun legBlockDp(scale: Double): Double = 62 * scale + scale * 56 * 3.2

}

/** A row on a rounded [fill] of [radiusDp], padded for a banner. */
private fun linearRow(ctx: Context, fill: Int, radiusDp: Int): LinearLayout =
    ctx.row(ctx.dp(12), 0).apply { background = flat(ctx.dpf(radiusDp), fill, 0, 0) }

/** The head-bar switch of the practice camera. */
private fun cameraToggle(ctx: Context, on: Boolean, switch: (Boolean) -> Unit): View =
    ctx.label(if (on) "Camera on" else "Camera off", TY.META, if (on) T.ACCENT else T.TEXT_SECONDARY, true).apply {
        setPadding(ctx.dp(12), ctx.dp(6), ctx.dp(12), ctx.dp(6))
        background = flat(ctx.dpf(999), if (on) T.alpha(T.ACCENT, 0.14) else T.EDGE_SOFT, if (on) T.ACCENT else T.EDGE)
        isClickable = true
        setOnClickListener { switch(!on) }
    }

/**
 * Changes a match's format: legs (and sets) to win. [blocked] names why it can't be saved yet;
 * the server's answer goes to [done].
 */
internal fun Context.openChangeFormatSheet(
    eventId: String, matchId: String, format: ResultFormat, title: String?, blocked: () -> String?,
    modes: Pair<String, String>?, rules: MatchStartRules?, done: (FormatChangeOutcome) -> Unit,
) {
    var legs = format.legsToWin
    var sets = format.setsToWin
    uiFormSheet(title ?: "Match format") { panel, close ->
        val note = label("", TY.META, T.RED)
        fun stepper(name: String, get: () -> Int, set: (Int) -> Unit, min: Int): View = UiStepper(this, name, get(), Int.MAX_VALUE, min) { set(it) }
        panel.addView(stepper(if (format.usesSets) "Legs a set" else "Legs to win", { legs }, { legs = it }, 1))
        if (format.usesSets) panel.addView(stepper("Sets to win", { sets }, { sets = it }, 1))
        panel.addView(note)
        panel.addView(uiPrimary("Save") {
            blocked()?.let { note.text = it; return@uiPrimary }
            Api.matchChangeFormat(this, eventId, matchId, legs, if (format.usesSets) sets else null, false,
                modes?.first, modes?.second, rules) { r ->
                val j = (r as? Api.Res.Ok)?.json
                if (j == null) { note.text = (r as? Api.Res.Err)?.let { matchRulesRefusalText(it.reason, it.message) } ?: "The format was not saved."; return@matchChangeFormat }
                close()
                done(FormatChangeOutcome(j.optString("outcome", "changed"), j.str("status"),
                    ResultFormat(j.optInt("legsToWin", legs), j.optInt("setsToWin", if (format.usesSets) sets else 0)),
                    j.optInt("p1Legs"), j.optInt("p2Legs"), j.optInt("p1Sets"), j.optInt("p2Sets"),
                    j.optString("visitLimitEffect", "none"), j.optInt("visitLimitPerPlayer", 0).takeIf { it > 0 }))
            }
        })
    }
}
