/*
 * Runs one darts match screen from camera to server. Engine events arrive at onEngine, and scored
 * darts go through onDart into the Leg501 state. Every change is mirrored to the MatchSync bridge
 * and drawn through render. The holdingBoard flag blocks scoring after a closed visit until
 * boardCleared runs, which closes the visit or starts the next leg and may end the match. Player
 * corrections edit the shown visit and send a VisitEdit, and server states can replace the local
 * board through adoptServer unless sameAsLocal finds nothing different. onShow must run before
 * engine events can arrive, and onHide stops the engine until the next onShow.
 */
package com.zenvotor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.zenvotor.app.Config
import com.zenvotor.app.core.Dart
import com.zenvotor.app.core.DartOutcome
import com.zenvotor.app.core.EngineEvent
import com.zenvotor.app.core.Leg501
import com.zenvotor.app.core.MatchDevice
import com.zenvotor.app.core.ServerDart
import com.zenvotor.app.core.aimProgress
import com.zenvotor.app.core.aimingSay
import com.zenvotor.app.core.manualDart
import com.zenvotor.app.core.matchScoredElsewhereText
import com.zenvotor.app.core.practiceAbandoned
import com.zenvotor.app.core.serverDartFor
import com.zenvotor.app.core.siftLine
import com.zenvotor.app.net.MatchSync
import com.zenvotor.app.net.ScoringState
import com.zenvotor.app.net.SyncState
import com.zenvotor.app.net.VisitEdit
import com.zenvotor.app.scoring.AutoscoreReporter
import com.zenvotor.app.scoring.AutoscoringEngine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Runs [block] on this view after 900 ms. */
private fun View.postDelayedSafe(block: () -> Unit) {
    // View.postDelayed runs the block on the main thread.
    postDelayed({ block() }, 900L)
}

/**
 * The assembled match screen: it holds the leg state, runs [AutoscoringEngine]
 * and feeds every engine event to the scorekeeping.
 *
 * Every dart read and every visit closure is passed to [MatchSync], and a
 * correction is sent as a [VisitEdit]. Signed out, the match still plays on the
 * phone; the header says so.
 *
 * Correction is dart by dart: tapping a dart tile opens the picker for that
 * throw, and the pick replaces, removes or adds that dart.
 *
 * [onShow] starts the engine, [onHide] stops it.
 */
class MatchHost(
    ctx: Context,
    private val playerNames: List<String>,
    private val sharedBoard: Boolean,
    /** The game type passed to [MatchSync]. */
    private val mode: String = "local_sparring",
    /** Null = the player's saved default. */
    private val startScoreOverride: Int? = null,
    private val legsToWinOverride: Int? = null,
) : Screen(ctx) {
    override val fullScreen = true
    override val holdsHardware = true

    private val screen = MatchScreen(ctx)
    private val engine = AutoscoringEngine(ctx)
    /**
     * The lambda reads sync each time it is called, so the reporter always sees the current
     * bridge, or null before startSync. It is a var because newMatch builds a fresh reporter for
     * each match.
     */
    private var accuracy = AutoscoreReporter(ctx, engine) { sync?.serverMatchId }

    /**
     * An override wins over Config. Both values are read here and again only in newMatch, so a
     * settings change never alters a match already running.
     */
    private var startScore = startScoreOverride ?: Config.startingScore(ctx)
    private var legsToWin = legsToWinOverride ?: Config.legsToWin(ctx)
    /**
     * Replaced with a fresh Leg501 by startNextLeg, newMatch and adoptServer. Every handler reads
     * the current value, so nothing may keep an older reference.
     */
    private var leg = Leg501(startScore, playerNames.size)
    /**
     * Indexed by player position, with a fixed size. newMatch zeroes it in place and adoptServer
     * overwrites it.
     */
    private val legsWon = IntArray(playerNames.size)
    /**
     * One-based. startNextLeg derives the starting player from it as (legNumber - 1) % players.
     */
    private var legNumber = 1

    /** The match's winner, once the last leg lands. Nothing scores after it. */
    private var matchWinner: Int? = null

    /** Server bridge; null until [startSync] creates one. */
    private var sync: MatchSync? = null

    /** True while the screen is shown and the engine runs. */
    private var started = false

    /**
     * The remote scoring panel below the header. When another device scores
     * this match, recording on this phone is abandoned.
     */
    private val remote = MatchRemote(
        ctx,
        { sync?.serverMatchId },
        { started && sync?.live == true },
        false,
        { by: MatchDevice ->
            sync?.abandon(matchScoredElsewhereText(by.label).removeSuffix("."))
        },
    )

    /**
     * Drives the camera panel, and whether render shows the Next tile after the read darts.
     */
    private var eyeState: EyeState = EyeState.NoCamera
    /**
     * Mostly set through showMessage, so a finished match keeps its win message. endMatch,
     * boardCleared, startNextLeg, afterCorrection and newMatch assign it directly.
     */
    private var message: EyeMessage? = null

    /** What the message button does depends on which message is showing. */
    private enum class MsgAction { NONE, RETRY, BOARD_CLEAR, DISMISS, NEW_MATCH, PASS_EMPTY }
    /**
     * Always changed together with message, so that the message button acts on the message that is
     * showing.
     */
    private var msgAction = MsgAction.NONE
    /**
     * The label and enabled flag are rewritten by most engine events. The Calibrated handler
     * restores this default after its delayed confirmation.
     */
    private var calibrateLabel = "⟳  Calibrate"
    private var calibrateEnabled = true

    /** Whether the header carries the diagnostics line; toggled from settings. */
    private var showDiag = false

    /** The last ring-fit line, shown on the diagnostics line. */
    private var ringLine: String? = null

    /** The engine's last stage text, shown on the diagnostics line. */
    private var stageText: String? = null

    /** SIFT's last match, on the diagnostics line. */
    private var siftText: String? = null

    /** Last frame's timing, shown on the diagnostics line. */
    private var lastTiming: EngineEvent.Timing? = null

    /** The needle's last read, shown on the diagnostics line. */
    private var needleText: String? = null

    /** When the screen was hidden; [abandoned] measures from it. */
    private var hiddenAtMs: Long? = null

    /** True while the visit's darts are being pulled: scoring pauses until the clear. */
    private var holdingBoard = false

    init {
        // While aiming, the tap is ignored. Otherwise any open visit is closed first, because the
        // empty board becomes the new reference.
        screen.onCalibrate = {
            // While aiming, the finder owns calibration.
            if (eyeState !is EyeState.Aiming) {
                // An unconfirmed clear: it closes the visit and releases a hold, but does not tell
                // the engine the board was confirmed clear.
                boardCleared(false)
                calibrateLabel = "Calibrating…"
                calibrateEnabled = false
                // Frame 0, with the second value true, which is how CalibratingFrame marks that
                // more frames are to come.
                eyeState = EyeState.Calibrating(0, true)
                showMessage(EyeMessage(
                    title = "Clear the board before calibrating",
                    body = "The empty board is the reference every throw is compared against.",
                    action = null,
                    tone = MsgTone.NOTE,
                ), MsgAction.NONE)
                // The eye state and message are set before recalibrating, so the first calibration
                // events find them in place.
                engine.recalibrate()
                render()
            }
        }
        // Does nothing once the match is won, because the win message and its New match action
        // must stay.
        screen.onSwitchPlayer = {
            if (matchWinner == null) {
                when {
                    // A held board is taken as confirmed clear. boardCleared releases the hold,
                    // starts the next leg after a leg win, and tells the engine.
                    holdingBoard -> boardCleared(true)   // switch implies the darts are out
                    leg.visit.isEmpty() -> {
                        // The server cannot record a visit with no darts: while the
                        // match is live, ask before passing.
                        if (sync?.live == true) {
                            showMessage(EyeMessage(
                                title = "Pass the turn with nothing thrown?",
                                body = "No dart of this visit was read. " +
                                    "The server cannot record a visit with no darts, so " +
                                    "this match will stop being recorded.",
                                action = "Pass anyway",
                            ), MsgAction.PASS_EMPTY)
                        } else {
                            passTurnWithoutDarts()
                        }
                    }
                    else -> passTurnWithoutDarts()
                }
                // Renders even after the warning path, so the question shows at once.
                render()
            }
        }
        // Only flips the diagnostics line. render builds the extra header text from the stored
        // diagnostics fields.
        screen.onSettings = { showDiag = !showDiag; render() }
        // Only tiles 0 to 2 are taken, and only while neither the leg nor the match has a winner.
        // Setting correcting makes render open the picker for that tile.
        screen.onDartTap = { i ->
            if (matchWinner == null && leg.winner == null && i in 0..2) {
                correcting = i
                render()
            }
        }
        // Closes the picker without touching the visit or the server.
        screen.onCorrectCancel = { correcting = null; render() }
        // The shown visit and the hold flag are captured before the change, because
        // afterCorrection compares the visit before and after. If there is no tile or nothing was
        // removed, only the picker closes.
        screen.onCorrectRemove = {
            val i = correcting
            val before = leg.shownVisit()
            val wasClosed = holdingBoard
            if (i != null && leg.correctShownVisit(i, null)) {
                // Records the player's removal against that dart index for the accuracy tally.
                accuracy.tally.humanRemove(i)
                afterCorrection(before, wasClosed)
            } else { correcting = null; render() }
        }
        // When manualDart gives null, or no tile is selected, nothing changes and the picker stays
        // open.
        screen.onCorrectPick = { ring, segment ->
            val i = correcting
            val dart = manualDart(ring, segment)
            val before = leg.shownVisit()
            val wasClosed = holdingBoard
            if (i != null && dart != null) {
                // A tile inside the shown visit replaces that dart. A tile past the end throws a
                // new dart through the leg rules. For example, with two darts shown, picking tile
                // 2 adds a third dart through throwDart, and that dart counts as changed.
                val changed = if (i < leg.shownVisit().size) leg.correctShownVisit(i, dart)
                              else { leg.throwDart(dart); true }  // an empty tile: add the dart
                // The tally and the correction only run when the leg reports a change, so a pick
                // equal to the current dart sends no edit.
                if (changed) accuracy.tally.humanSet(i, dart.label)
                if (changed) afterCorrection(before, wasClosed)
            }
        }
        // Only reacts when the current message carries detail text. The body then says whether the
        // copy worked.
        screen.onCopyDetail = {
            message?.detail?.let { text ->
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE)
                    as? ClipboardManager
                // A missing clipboard service, or any exception from setPrimaryClip, counts as not
                // copied.
                val copied = cm != null && runCatching {
                    cm.setPrimaryClip(ClipData.newPlainText(
                        "Zenvotor calibration", text))
                }.isSuccess
                // copy keeps the title, detail and action, and only swaps the body.
                message = message?.copy(body = if (copied)
                    "Copied. Send it over — it says what the model saw."
                else
                    "Could not copy. Open Camera & settings → diagnostics and send the report from there.")
                render()
            }
        }
        // Dispatches on msgAction, which was set alongside the message now showing.
        screen.onMessageAction = {
            when (msgAction) {
                // Closes any visit, then clears the message and puts the eye back to calibrating
                // before retrying the camera on the current preview texture.
                MsgAction.RETRY -> {
                    boardCleared(false)
                    showMessage(null, MsgAction.NONE)
                    eyeState = EyeState.Calibrating(0, true)
                    calibrateLabel = "Calibrating…"
                    calibrateEnabled = false
                    engine.retryCamera(screen.eye.texture)
                }
                // The player confirms the board is empty, so the engine is told about the
                // confirmed clear as well.
                MsgAction.BOARD_CLEAR -> boardCleared(true)
                MsgAction.NEW_MATCH -> newMatch()
                MsgAction.DISMISS -> showMessage(null, MsgAction.NONE)
                /** The warned switch-player: pass with nothing thrown. */
                MsgAction.PASS_EMPTY -> {
                    // The warning is cleared first, because passTurnWithoutDarts itself sets no
                    // message.
                    showMessage(null, MsgAction.NONE)
                    passTurnWithoutDarts()
                }
                // A message with no action just closes.
                MsgAction.NONE -> showMessage(null, MsgAction.NONE)
            }
            render()
        }
    }

    /** Set the top message — except while the match is finished. */
    private fun showMessage(m: EyeMessage?, action: MsgAction) {
        // Once a winner is set, every caller that goes through here leaves the win message and its
        // New match action untouched.
        if (matchWinner != null) return
        message = m
        msgAction = action
    }

    // The remote panel goes into its slot once, below the header.
    override fun view(): View {
        // The parent check stops repeated view() calls from adding the remote panel twice. -1 and
        // -2 are MATCH_PARENT width and WRAP_CONTENT height.
        val v = remote.view
        if (v.parent == null) screen.remoteSlot
            .addView(v, FrameLayout.LayoutParams(-1, -2))
        return screen.view()
    }

    /** Starts the remote, and on the first show the engine and the server sync. */
    override fun onShow() {
        // While shown, hiddenAtMs is null, and abandoned passes that null to practiceAbandoned.
        hiddenAtMs = null
        // The remote and the bridge's foreground flag follow every show, while the engine starts
        // only when started is false.
        remote.start()
        sync?.setForeground(true)
        render()
        // onHide resets started, so every show after a hide restarts the engine and calls
        // startSync again. startSync then returns early unless a signed-out bridge can now be
        // replaced.
        if (!started) {
            started = true
            // Set before engine.start, so the first Aiming events pass the Aiming check in
            // onEngine.
            eyeState = EyeState.Aiming(false)
            // Every engine event is routed to onEngine.
            engine.start(screen.eye.texture) { onEngine(it) }
            startSync()
            render()
        }
    }

    /** The display rotated: let the engine remap the preview. */
    override fun onDisplayRotated() {
        // Only the engine reacts. Leg and message state are untouched.
        engine.displayRotated(screen.eye.texture)
    }

    /** The match screen assembles a new View for the new bounds. */
    override fun onLayoutChanged(visible: Boolean) {
        // A visible screen is hidden before the view is rebuilt and shown again afterwards. The
        // engine therefore stops, then restarts on the rebuilt screen's texture.
        if (visible) onHide()
        screen.reassemble()
        if (visible) onShow()
    }

    /** Leaving stops the engine and the remote; the match itself stays open. */
    override fun onHide() {
        // The start time that abandoned measures from.
        hiddenAtMs = System.currentTimeMillis()
        remote.stop()
        sync?.setForeground(false)
        engine.stop()
        // Cleared so the next onShow starts the engine again.
        started = false
    }

    /** Hands the turn over with no dart thrown and waits for a clear board. */
    private fun passTurnWithoutDarts() {
        // The bridge is told before the leg changes turn. The engine and board are then held until
        // a clear, which finds an empty visit and so closes nothing.
        sync?.switchPlayer()
        leg.switchPlayer()
        engine.visitClosed()
        holdingBoard = true
        eyeState = EyeState.WaitingClear
    }

    /** True once the completed leg won the match. */
    val finished: Boolean get() = matchWinner != null

    /** Backing out of an unfinished match leaves it on the server. */
    fun abandon() {
        // A finished match is left as it is, so only an unfinished match is left on the server.
        if (!finished) sync?.leaveOnServer()
    }

    /** True once the screen has been hidden long enough for the practice to count as abandoned. */
    val abandoned: Boolean
        get() = practiceAbandoned(hiddenAtMs, System.currentTimeMillis())

    /**
     * Start recording this match on the server. A bridge made while signed out is
     * replaced after sign-in only while the match is untouched; a match already
     * under way stays on the phone.
     */
    private fun startSync() {
        // Called on every first show after a hide, and from newMatch after sync was set to null.
        val existing = sync
        if (existing != null) {
            // An existing bridge is kept, unless it was made signed out and the player has since
            // signed in.
            if (!(existing.signedOut && Config.signedIn(ctx))) return
            // Untouched means no legs won, no dart in the open visit, the first side to throw, and
            // no player with a finished visit.
            val untouched = legsWon.all { it == 0 } &&
                leg.visit.isEmpty() && leg.turn == 0 &&
                playerNames.indices.all { leg.lastVisit(it) == null }
            if (!untouched) {
                // The old signed-out bridge stays, and only the header note explains it.
                syncNote = "Signed in mid-match — this one stays on the phone, the next match is saved."
                return
            }
            // The signed-out bridge is let go before a fresh one is built for the same, still
            // empty, match.
            existing.leaveOnServer()
            sync = null
        }
        val n = playerNames.size
        // Only solo and two-player matches are recorded on the server.
        if (n < 1 || n >= 3) { syncNote = null; return }
        // The local mode value is the player-count mode. The game type passed to the constructor
        // is the property, which is why the call uses this.mode.
        val mode = if (playerNames.size == 1) "solo" else "human_vs_guest"
        // The hooks are set inside also, before begin() is called, so no callback from begin can
        // find them missing.
        val created = MatchSync(ctx, startScore, legsToWin, this.mode, mode) { onSync(it) }.also {
            // A refusal from the server is handed to the remote panel.
            it.onRefused = { other -> remote.refused(other) }
            it.onServerState = { st, force -> onServerState(st, force) }
            // A score change from the server reaches the eye as a short notice.
            it.onNotice = { text ->
                showMessage(EyeMessage(
                    title = "Score updated",
                    body = text,
                    action = null,
                    tone = MsgTone.NOTE,
                ), MsgAction.NONE)
                render()
            }
        }
        // Assigned before begin(), so the lambdas that read sync, such as the reporter's match id,
        // already find this bridge.
        sync = created
        created.begin()
    }

    /**
     * Maps each sync state to the header note, and warns once when saving breaks.
     */
    private fun onSync(st: SyncState) {
        // A new live match makes the remote announce itself once.
        if (st is SyncState.Live && st.matchId != beatFor) {
            // beatFor remembers the last live match id, so the remote beats once per id. A new
            // match id, as after newMatch, beats again.
            beatFor = st.matchId
            remote.beatNow()
        }
        // When the bridge is Live, the queued count shows. For example, 2 queued reads as "saving
        // practice · 2 to send".
        syncNote = when (st) {
            is SyncState.Idle -> null
            is SyncState.SignedOut -> "practice · not saved — signed out"
            is SyncState.Creating -> "saving practice…"
            is SyncState.Live -> if (st.queued > 0) "saving practice · ${st.queued} to send" else "saving practice"
            is SyncState.Done -> "practice saved"
            is SyncState.Broken -> "PRACTICE NOT SAVED"
        }
        // Shown only when no other message is up, so it never hides a pending question. DISMISS
        // also keeps Reading events from clearing it.
        if (st is SyncState.Broken && message == null) showMessage(EyeMessage(
            title = "This practice game is no longer being saved",
            body = st.reason + ". The game goes on and the score on screen is right — it just will not be saved.",
            action = "Continue"), MsgAction.DISMISS)
        // Renders even when only the note changed.
        render()
    }

    /**
     * Every branch ends in the render below. render then skips the screen update when the view
     * state is unchanged.
     */
    private fun onEngine(e: EngineEvent) {
        when (e) {
            is EngineEvent.Aiming -> {
                // Only applied while still aiming, so a late Aiming event cannot pull a
                // calibrating or locked eye back.
                if (eyeState is EyeState.Aiming) {
                    // aimProgress turns the hit count and model readiness into the finder's
                    // progress, and aimingSay turns them into the label text.
                    eyeState = EyeState.Aiming(e.still, aimProgress(e.hits, e.modelsReady))
                    calibrateLabel = aimingSay(e.hits, e.modelsReady)
                    calibrateEnabled = false
                }
            }
            is EngineEvent.Starting -> {
                // Calibration has begun, so the eye, label and button switch to calibrating.
                eyeState = EyeState.Calibrating(0, true); calibrateLabel = "Calibrating…"; calibrateEnabled = false
                // Clears an earlier notice, such as the camera-moved message.
                showMessage(null, MsgAction.NONE)
            }
            // The picture moved during calibration: back to aiming.
            is EngineEvent.AimLost -> {
                // Back to an unsteady finder, with the label reset by aimingSay(0).
                eyeState = EyeState.Aiming(false)
                calibrateLabel = aimingSay(0)
                calibrateEnabled = false
                showMessage(EyeMessage(
                    title = "The camera moved",
                    body = "Calibration stopped. Set the angle again and let go of the " +
                        "phone — it starts again by itself once the picture holds still.",
                    action = null), MsgAction.NONE)
            }
            is EngineEvent.Stage -> {
                // Always kept for the diagnostics line, even while the finder owns the label.
                stageText = e.text
                if (eyeState !is EyeState.Aiming) {   // the finder owns the label while aiming
                    calibrateLabel = e.text
                    calibrateEnabled = false
                }
            }
            is EngineEvent.CalibratingFrame -> {
                // The second value stays true until the last frame. Frame 3 of 5 gives true, and
                // frame 5 of 5 gives false.
                eyeState = EyeState.Calibrating(e.frame, e.frame < e.of)
                calibrateLabel = "Fitting the board — frame ${e.frame} of ${e.of}"
                calibrateEnabled = false
            }
            is EngineEvent.Calibrated -> {
                // The message action is reset unless the match is won, where New match must keep
                // working.
                if (matchWinner == null) msgAction = MsgAction.NONE
                eyeState = EyeState.Locked
                calibrateLabel = "✓  Calibrated"
                calibrateEnabled = true
                // Locale.ROOT keeps a dot as the decimal sign. For example, 0.4567 px and 12 nodes
                // read "rms 0.46 px · 12 nodes".
                stageText = "rms %.2f px · %d nodes".format(Locale.ROOT, e.rmsPx, e.nodes)
                // The preview now shows the real camera picture, so the synthetic view is turned
                // off.
                screen.eye.setSynthetic(false)
                // Show the confirmation briefly, then go back to reading.
                screen.eye.postDelayedSafe {
                    if (matchWinner == null && eyeState is EyeState.Locked) eyeState = EyeState.Reading
                    if (calibrateLabel == "✓  Calibrated") calibrateLabel = "⟳  Calibrate"
                    render()
                }
            }
            is EngineEvent.FirstFrame -> screen.eye.setSynthetic(false)
            is EngineEvent.Reading -> {
                // A message waiting for the player's answer is not cleared by re-arming.
                val armed = msgAction == MsgAction.DISMISS || msgAction == MsgAction.PASS_EMPTY
                // Returns to Reading only when not waiting for a clear, the match is not won, and
                // no message is waiting for the player's answer.
                if (eyeState !is EyeState.WaitingClear && matchWinner == null && !armed) {
                    eyeState = EyeState.Reading
                    showMessage(null, MsgAction.NONE)
                }
            }
            // The scoring guards live in [onDart].
            is EngineEvent.DartScored -> onDart(e)
            is EngineEvent.BoardClear -> boardCleared(false)
            is EngineEvent.NotRecognised -> if (matchWinner == null) {
                // The eye shows how long reading has failed, in seconds.
                eyeState = EyeState.NotRecognised(e.seconds)
                // Only true counts as the rings still fitting. Null or false take the drifted
                // branch.
                if (e.ringsOk == true) {
                    // The rings still fit, so the empty-board reference is what went stale.
                    showMessage(EyeMessage(
                        title = "The rings are in place — the calibration is fine",
                        body = "The empty-board reference is stale. Take the darts out and confirm.",
                        action = "Board is clear",
                        tone = MsgTone.NOTE,
                    ), MsgAction.BOARD_CLEAR)
                } else {
                    showMessage(EyeMessage(
                        title = "The board model has drifted",
                        body = "The rings no longer sit on the board. Press Calibrate.",
                        action = null,
                    ), MsgAction.NONE)
                }
            }
            /**
             * The engine failed. Only a camera failure offers Retry; calibrate
             * stays usable after a camera or calibration failure.
             */
            is EngineEvent.Failed -> {
                eyeState = EyeState.NoCamera
                // Only camera and calibration failures leave Calibrate enabled. Any other stage
                // disables it.
                calibrateEnabled = e.stage == "camera" || e.stage == "calibration"
                calibrateLabel = "⟳  Calibrate"
                // A failed calibration takes its ring line with it.
                if (e.stage == "calibration") ringLine = null
                // Goes through showMessage, so a finished match keeps its win message even when
                // the engine fails.
                showMessage(
                    EyeMessage(
                        title = "Autoscoring unavailable",
                        body = e.reason,
                        action = if (e.stage == "camera") "Retry" else null,
                        detail = e.detail,
                        facts = e.facts,
                        shot = e.shot,
                        shotSize = e.shotSize,
                    ),
                    if (e.stage == "camera") MsgAction.RETRY else MsgAction.NONE,
                )
            }

            is EngineEvent.RingFitted -> {
                // Kept on its own, so render can still show it when the stage text is replaced.
                ringLine = e.text
                // Appended to a non-blank stage text, or used alone. For example, "rms 0.46 px ·
                // 12 nodes" gains " · " and the ring text, and render then skips the separate ring
                // line.
                stageText = stageText?.takeIf { it.isNotBlank() }?.let { "$it · ${e.text}" } ?: e.text
                // Applies only when the refinement step was not applied.
                if (!e.affineApplied) calibrateLabel = "✓  Calibrated — mm unrefined"
            }
            // Diagnostics only: the frame's timing for the header's diagnostics line.
            is EngineEvent.Timing -> lastTiming = e
            // Diagnostics only.
            is EngineEvent.Sifted -> siftText = siftLine(e.sift).takeIf { it.isNotBlank() }
            is EngineEvent.Needle -> needleText = e.text.takeIf { it.isNotBlank() }
        }
        // Runs for every event, including the diagnostics-only ones.
        render()
    }

    /**
     * The board was cleared: close the visit (or start the next leg after a leg
     * win) and read again. A finished match only passes a confirmed clear on.
     */
    private fun boardCleared(confirmed: Boolean) {
        // After the match is won, no leg or sync state changes. A confirmed clear is still passed
        // on to the engine.
        if (matchWinner != null) {
            if (confirmed) engine.boardConfirmedClear()
            return
        }
        // The bridge and the accuracy report are settled before the leg changes, while the visit
        // being cleared is still in place.
        sync?.boardClear()
        accuracy.flushVisit()
        correcting = null
        // A won leg moves to the next leg, or to endMatch, which sets matchWinner.
        if (leg.winner != null) {
            startNextLeg()
        } else if (leg.visit.isNotEmpty()) {
            // An empty visit is not closed. After passTurnWithoutDarts, the turn has already
            // moved.
            leg.closeVisit()
        }
        // The tiles empty for the next visit.
        leg.clearShownVisit()
        holdingBoard = false
        // Checked again because startNextLeg may have ended the match. The win message and
        // WaitingClear from endMatch must stay.
        if (matchWinner == null) { message = null; msgAction = MsgAction.NONE; eyeState = EyeState.Reading }
        // Only a confirmed clear, from the player or a turn switch, reaches the engine.
        if (confirmed) engine.boardConfirmedClear()
    }

    private fun startNextLeg() {
        // Called only from boardCleared, where the winner is already known to be set.
        val w = leg.winner
        if (w != null) {
            // legsWon counts the leg only here, at the clear after the win. sameAsLocal therefore
            // adds the pending leg itself.
            if (w in legsWon.indices) legsWon[w]++
            if (w in legsWon.indices && legsWon[w] >= legsToWin) { endMatch(w); return }
            // The next leg number is also used to rotate the starting player.
            legNumber++
            leg = Leg501(startScore, playerNames.size)
            // The starting player rotates with each leg.
            val starter = (legNumber - 1) % playerNames.size
            // The starter rotates by leg. With 2 players, leg 2 switches once to side 1. With 3
            // players, leg 5 gives 4 % 3 = 1.
            repeat(starter) { leg.switchPlayer() }
            message = null
            msgAction = MsgAction.NONE
        }
    }

    /** The match is over: stop scoring and show the win message. */
    private fun endMatch(w: Int) {
        // From here on, showMessage, onDart, boardCleared and the switch callback all leave the
        // board as it is.
        matchWinner = w
        sync?.matchOver()
        // The engine stops reading throws and the eye waits for a clear. A later confirmed clear
        // only reaches the engine.
        engine.visitClosed()
        eyeState = EyeState.WaitingClear
        // Finds the best leg count among the other players. For legs [3, 1] and winner 0, that
        // gives "3–1". A solo match has no other player, so it falls back to 0.
        val lost = legsWon.filterIndexed { i, _ -> i != w }.maxOrNull() ?: 0
        // The tally line is added to the body only when the reporter has one.
        val tallyLine = accuracy.tally.matchLine()
        message = EyeMessage(
            title = "Match won",
            body = "${playerNames.getOrElse(w) { "Player" }} takes it ${legsWon[w]}–$lost." +
                if (tallyLine != null) " $tallyLine." else "",
            action = "New match",
            tone = MsgTone.WIN,
            numbers = listOf(
                "${legsWon[w]}–$lost" to "legs",
                "${legsWon.sum()}" to "legs played",
                "$startScore" to "start score",
            ),
        )
        // The message button now starts a new match.
        msgAction = MsgAction.NEW_MATCH
    }

    /**
     * "New match": retire the server match and start over. Scoring settings
     * are read fresh from [Config] at this moment.
     */
    private fun newMatch() {
        // The server match is retired. With sync set to null, startSync below builds a fresh
        // bridge.
        sync?.retire()
        sync = null
        syncNote = null
        // Overrides still win over Config.
        startScore = startScoreOverride ?: Config.startingScore(ctx)
        legsToWin = legsToWinOverride ?: Config.legsToWin(ctx)
        matchWinner = null
        // The accuracy tally starts over with the match.
        accuracy = AutoscoreReporter(ctx, engine) { sync?.serverMatchId }
        // Zeroed in place, because the array has a fixed size.
        for (i in legsWon.indices) legsWon[i] = 0
        legNumber = 1
        leg = Leg501(startScore, playerNames.size)
        holdingBoard = false
        message = null; msgAction = MsgAction.NONE
        eyeState = EyeState.Reading
        // The engine is told the board is confirmed clear, so reading starts from the empty board.
        engine.boardConfirmedClear()
        // With sync null, this always builds a new bridge for up to two players.
        startSync()
    }

    // ── Correction ────────────────────────────────────────────────────────────

    /** The dart tile being corrected, while its throw is being entered. */
    private var correcting: Int? = null

    /**
     * Settle a correction: send the server the edit from [before] to the shown
     * visit, and hold the board when the corrected visit is already closed.
     */
    private fun afterCorrection(before: List<Dart>, wasClosed: Boolean) {
        // The picker closes before the edit is sent.
        correcting = null
        // Labels with no server form are dropped by mapNotNull.
        val old: List<ServerDart> = before.mapNotNull { serverDartFor(it.label) }
        val new = leg.shownVisit().mapNotNull { serverDartFor(it.label) }
        // The edit is sent only when every earlier dart mapped to a server dart. For example, with
        // two darts before and only one mapped, no edit is sent. The new list is not checked this
        // way.
        if (old.size == before.size) {  // only when every earlier dart maps to a server dart
            sync?.edit(VisitEdit(old, new, wasClosed))
        }
        // An empty open visit with darts still shown means the shown visit is already closed. It
        // may also have closed through the added dart.
        val traced = leg.visit.isEmpty() && leg.shownVisit().isNotEmpty()
        holdingBoard = traced
        // A closed visit holds the board and tells the engine. Otherwise reading resumes.
        if (traced) { engine.visitClosed(); eyeState = EyeState.WaitingClear }
        else eyeState = EyeState.Reading
        // Any bust or leg message is cleared after a correction.
        message = null; msgAction = MsgAction.NONE
        render()
    }

    /** A dart read by the camera; ignored once the match or leg is won or while the board is held. */
    private fun onDart(e: EngineEvent.DartScored) {
        // Camera darts are dropped after a match win, while the board is held, and after a leg win
        // until the clear.
        if (matchWinner != null) return
        if (holdingBoard) return
        if (leg.winner != null) return
        // The visit length before the throw is this dart's index in the visit, and the bridge is
        // sent that index.
        val visitLen = leg.visit.size
        val result = leg.throwDart(Dart(e.points, e.label))
        // The camera's read is tallied for accuracy, so later player corrections can be compared
        // with it.
        accuracy.tally.camera(e.label)
        // The bridge is sent the dart's board position in millimetres and the outcome the leg gave
        // it.
        sync?.dart(visitLen, e.label, e.mmX, e.mmY, result.outcome)
        // A closed visit holds the board until a clear, so later reads are ignored.
        if (result.visitClosed) {
            holdingBoard = true; engine.visitClosed(); eyeState = EyeState.WaitingClear
        } else eyeState = EyeState.Reading
        when (result.outcome) {
            DartOutcome.LEG_WON -> {
                // Falls back to side 0 when the winner is null.
                val w = leg.winner ?: 0
                message = EyeMessage(title = "Leg won",
                    body = "${playerNames.getOrElse(w) { "Player" }} takes the leg.",
                    action = null,
                    tone = MsgTone.WIN)
                msgAction = MsgAction.NONE
            }
            // The bust message stays until the clear, where boardCleared removes it.
            DartOutcome.BUST -> {
                message = EyeMessage(title = "Bust", body = "The whole visit is returned. Pull the darts.",
                    action = null)
                msgAction = MsgAction.NONE
            }
            DartOutcome.SCORED -> Unit
        }
    }

    /** Take over the server's state unless it already matches the local board (or [force] is set). */
    private fun onServerState(st: ScoringState, force: Boolean) {
        // Without force, a server state equal to the local board is ignored, so matching echoes do
        // not rebuild the leg.
        if (!force && sameAsLocal(st)) return
        adoptServer(st)
        render()
    }

    /** The server participant's local side, or null when it has none in this match. */
    private fun sideIn(st: ScoringState, pid: String?): Int? =
        st.sideOf(pid)?.takeIf { it in playerNames.indices }

    /** True when the server's state says nothing different from the local board. */
    private fun sameAsLocal(st: ScoringState): Boolean {
        // Compares legs, completion, leg number, remaining scores, dart count and thrower, and
        // stops at the first difference.
        val n = playerNames.size
        val winner = leg.winner
        // The current leg's winner is counted as if the leg were closed, because legsWon only
        // grows at the board clear.
        val legs = legsWon.copyOf().also { s ->
            if (winner != null && winner in s.indices) s[winner]++
        }
        val localCompleted = matchWinner != null || (winner != null && winner in legs.indices && legs[winner] >= legsToWin)
        // copyOf(n) pads or truncates: one player compares [legsP1], two players compare both.
        val serverLegs = intArrayOf(st.legsP1, st.legsP2).copyOf(n)
        if (localCompleted != st.completed) return false
        if (!legs.contentEquals(serverLegs)) return false
        // For a completed match, the legs alone decide.
        if (localCompleted) return true
        // After a local leg win that has not been cleared, the local leg number is one ahead.
        val localLegNumber = legNumber + if (winner != null) 1 else 0
        if (st.legNumber != null && st.legNumber != localLegNumber) return false
        // After a leg win, every side is compared at the starting score of a fresh leg.
        val local = if (winner != null) IntArray(n) { startScore } else leg.remaining.copyOf()
        st.players.forEach { player ->
            val i = sideIn(st, player.participantId) ?: return@forEach
            val remaining = st.remaining[player.participantId] ?: return@forEach
            // Players the server lists without a local side or a remaining score are skipped.
            if (remaining != local[i]) return false
        }
        // Local darts in the leg must equal the dart counts summed over the server's visits.
        val localVisit = if (winner != null) 0 else leg.dartsInLeg()
        if (localVisit != st.visits.sumOf { it.dartCount }) return false
        val throwerId = st.throwerId
        // The thrower is only compared while neither side waits for a clear, the leg has no winner
        // and the server names a thrower.
        if (!st.awaitingBoardClear && !holdingBoard && winner == null && throwerId != null) {
            val serverSide = sideIn(st, throwerId)
            if (serverSide != null && serverSide != leg.turn) return false
        }
        return true
    }

    /** The dart label for a server segment and multiplier. */
    private fun serverLabel(s: Int, m: Int): String = when {
        // The mapping from segment and multiplier to a label. For example, 20 with 3 gives "T20",
        // 25 with 2 gives "DBULL", and 0 gives "MISS".
        s == 0 || m == 0 -> "MISS"
        s == 25 && m >= 2 -> "DBULL"
        s == 25 -> "BULL"
        m == 3 -> "T$s"
        m == 2 -> "D$s"
        else -> "S$s"
    }

    /** Rebuild the local board from the server's state. */
    private fun adoptServer(st: ScoringState) {
        // The leg is rebuilt by replaying the server's visits. The remaining scores and the board
        // hold then come from the server state.
        val n = playerNames.size
        // A bridge only exists for one or two players, so sides 0 and 1 are all there is.
        for (i in 0 until n) legsWon[i] = if (i == 0) st.legsP1 else st.legsP2
        correcting = null

        // A completed match ends here; without a known winner the side with most legs takes it.
        if (st.completed) {
            // A winner not found among the local sides falls back to the side with most legs, or
            // to side 0.
            val w = sideIn(st, st.winnerId)
                ?: (0 until n).maxByOrNull { legsWon[it] } ?: 0
            // The bridge is told before endMatch runs.
            sync?.adopt(0, false, true)
            // endMatch runs only once, so a repeated completed state does not rebuild the win
            // message.
            if (matchWinner == null) {
                holdingBoard = false
                endMatch(w)
            }
            return
        }
        // Saved so a hold that existed before can be kept when the server has no open visit.
        val wasHolding = holdingBoard

        val adopted = Leg501(st.startingScore ?: startScore, n)
        // Each switch loop is capped at n turns, so a side the leg never reaches cannot loop
        // forever.
        var safety = 0
        // Start from the server's declared starter, or the first side when it has none.
        val startingSide = sideIn(st, st.startingPlayerId) ?: 0
        while (adopted.turn != startingSide && safety++ < n) adopted.switchPlayer()

        // Replay the server's visits, stopping at a leg win.
        for ((idx, v) in st.visits.withIndex()) {
            // Visits by players with no local side are skipped.
            val who = sideIn(st, v.playerId) ?: continue
            var tries = 0
            while (adopted.turn != who && tries++ < n) adopted.switchPlayer()
            for (d in v.darts) {
                adopted.throwDart(Dart(d.score, serverLabel(d.segment, d.multiplier)))
                // Replay stops at the first winning dart, and later darts and visits are ignored.
                if (adopted.winner != null) break
            }
            if (adopted.winner != null) break
            // Every visit but the last is closed. The last one stays open as the current visit.
            if (idx != st.visits.lastIndex && adopted.visit.isNotEmpty()) adopted.closeVisit()
        }
        // The server's remaining scores override the replayed ones.
        for (player in st.players) {
            val i = sideIn(st, player.participantId) ?: continue
            val r = st.remaining[player.participantId] ?: continue
            // The server's remaining scores overwrite the replayed ones wherever they are given.
            adopted.remaining[i] = r
        }
        // The leg number is kept when the server gives none.
        st.legNumber?.let { legNumber = it }
        leg = adopted
        // A match that is not completed is no longer won locally.
        matchWinner = null

        // Hold the board when the server waits for a clear, or when this phone was
        // already holding and the server has no open visit.
        val dartCount = st.head?.dartCount ?: 0
        // The board is held when the server waits for a clear, or when this phone was holding and
        // neither side has an open dart.
        holdingBoard = st.awaitingBoardClear || (wasHolding && adopted.visit.isEmpty() && dartCount == 0)
        // The first value is 3 while the server awaits a clear, and otherwise the server head's
        // dart count.
        sync?.adopt(
            if (st.awaitingBoardClear) 3 else dartCount,
            holdingBoard && !st.awaitingBoardClear,
            false,
        )
        // Any local message is dropped along with the replaced state.
        message = null; msgAction = MsgAction.NONE
        if (holdingBoard) {
            // The engine is only told about a new hold. A hold that already existed was reported
            // earlier.
            if (!wasHolding) engine.visitClosed()
            eyeState = EyeState.WaitingClear
        } else eyeState = EyeState.Reading
    }

    /**
     * Builds the whole view state, then hands it to the screen only when it changed.
     */
    private fun render() {
        // Only the player whose turn it is gets the running visit total. Nobody is marked active
        // in a solo match or once a leg or match is won.
        val rows = playerNames.mapIndexed { i, name ->
            PlayerRow(
                name = name,
                legs = legsWon[i],
                remaining = leg.remaining[i],
                last = leg.lastVisit(i),
                avg = leg.average(i),
                active = playerNames.size > 1 && i == leg.turn && leg.winner == null && matchWinner == null,
                visit = if (i == leg.turn && leg.visit.isNotEmpty()) leg.visitTotal() else null,
            )
        }
        // The dart tiles show this visit's darts — the correctable set.
        val shown = leg.shownVisit()
        // With one dart shown while Reading, the tiles are Read, Next, Empty. While WaitingClear
        // they are Read, Empty, Empty.
        val tiles = List(3) { i ->
            when {
                i < shown.size -> DartTile.Read(shown[i].points, shown[i].label)
                i == shown.size && eyeState is EyeState.Reading -> DartTile.Next
                else -> DartTile.Empty
            }
        }
        /** The header: leg, start score, legs to win, the sync note and, when switched on, diagnostics. */
        val header = buildString {
            // The base header is always present, and the sync note and diagnostics are appended
            // after it.
            append("LEG ${legNumber} · $startScore · FIRST TO $legsToWin")
            syncNote?.let { append(" · $it") }
            // Diagnostics follow only when switched on in settings.
            if (showDiag) {
                append(" · build ").append(buildStamp)
                // Negative timings are skipped. The gap value is always appended.
                lastTiming?.let { t ->
                    if (t.grabMs >= 0) append(" · grab ").append(t.grabMs).append("ms")
                    if (t.grabBreak.isNotEmpty()) append(" (").append(t.grabBreak).append(")")
                    if (t.peekMs >= 0) append(" peek ").append(t.peekMs).append("ms")
                    if (t.idleTurns > 0) append(" idle ").append(t.idleTurns)
                    // tensor and parse timings appear only when runMs is not negative.
                    if (t.runMs >= 0) append(" · tensor ").append(t.tensorMs)
                        .append("ms run ").append(t.runMs).append("ms parse ").append(t.parseMs).append("ms")
                    append(" gap ").append(t.gapMs).append("ms")
                    if (t.firstMs >= 0) append(" first ").append(t.firstMs).append("ms")
                    if (t.fixtureMs >= 0) append(" fixture ").append(t.fixtureMs).append("ms")
                }
                siftText?.let { append(" · ").append(it) }
                needleText?.let { append(" · ").append(it) }
                // The ring line follows on its own only when the stage text does not already
                // contain it.
                stageText?.let { append(" · ").append(it) }
                // The ring line only when the stage line does not already carry it.
                ringLine?.let { ring -> if (stageText?.contains(ring) != true) append(" · ").append(ring) }
            }
        }
        // The checkout hint disappears once the match is won.
        val checkout = if (matchWinner == null) leg.checkout() else null
        // The local value shadows the property and hides sharing after a match win.
        val sharedBoard = sharedBoard && matchWinner == null

        // The picker runs in toolbar mode only when the corrected tile holds a dart. An empty tile
        // opens it for adding.
        val vs = MatchViewState(
            context = header,
            players = rows,
            checkout = checkout,
            darts = tiles,
            eye = eyeState,
            message = message,
            calibrateLabel = calibrateLabel,
            calibrateEnabled = calibrateEnabled,
            showSwitchPlayer = sharedBoard,
            correcting = correcting,
            correctingHasDart = correcting != null && correcting!! < leg.shownVisit().size,
        )
        // Compared with equals against the last state, so event floods that change nothing cost no
        // redraw.
        if (vs == lastRendered) return   // nothing on screen would change
        lastRendered = vs
        screen.render(vs)
    }

    private var lastRendered: MatchViewState? = null

    /**
     * The match id the remote last beat for.
     */
    private var beatFor: String? = null

    /** The APK's last update time for the diagnostics line, or "?" when unavailable. */
    private val buildStamp: String by lazy {
        // Any failure reading the package info leaves "?". Otherwise the time shows as day.month
        // hour:minute.
        runCatching {
            val t = ctx.packageManager
                .getPackageInfo(ctx.packageName, 0).lastUpdateTime
            SimpleDateFormat("dd.MM HH:mm", Locale.ROOT)
                .format(Date(t))
        }.getOrDefault("?")
    }

    /** The server sync state shown in the header. */
    private var syncNote: String? = null
}
