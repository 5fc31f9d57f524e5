/*
 * Runs one online 01 match in which the own camera's detected darts, or darts the user types in,
 * are posted one at a time to the server. The polled live snapshot (`meta`) and the bull-up read
 * decide the phase, whose turn it is and the visit clock, while each dart waits for a
 * scoring-state head (`head`) and is sent through a one-at-a-time queue. The server's answer to
 * each dart can confirm, close or reopen the visit that was judged locally. `handedOver`,
 * `headFresh`, `headSeq`, `holding` and `terminalSent` are shared between the poll, the engine
 * callbacks and the send path. `render` folds all of this into one `MatchViewState` and draws it
 * only when it changes.
 */
package com.zenvotor.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.Dart
import com.zenvotor.app.core.EngineEvent
import com.zenvotor.app.core.LeaveStep
import com.zenvotor.app.core.MatchDevice
import com.zenvotor.app.core.OnlinePhase
import com.zenvotor.app.core.PipMode
import com.zenvotor.app.core.SyncOp
import com.zenvotor.app.core.VisitEnd
import com.zenvotor.app.core.aimProgress
import com.zenvotor.app.core.aimingSay
import com.zenvotor.app.core.bullRadiusMm
import com.zenvotor.app.core.bullUpLine
import com.zenvotor.app.core.clockText
import com.zenvotor.app.core.dartFromServer
import com.zenvotor.app.core.leaveNextStep
import com.zenvotor.app.core.manualDart
import com.zenvotor.app.core.mayRetry
import com.zenvotor.app.core.matchRefusalOf
import com.zenvotor.app.core.missSlotsToClose
import com.zenvotor.app.core.onlineAfterHideHeartbeatDue
import com.zenvotor.app.core.onlineCheckoutHint
import com.zenvotor.app.core.onlineDoubleOut
import com.zenvotor.app.core.onlineEndText
import com.zenvotor.app.core.onlineInfoRight
import com.zenvotor.app.core.onlineNoteExpired
import com.zenvotor.app.core.onlinePhase
import com.zenvotor.app.core.onlineVisitEnd
import com.zenvotor.app.core.pipMode
import com.zenvotor.app.core.serverDartFor
import com.zenvotor.app.core.serverVisitEnd
import com.zenvotor.app.core.throwAtNeedsResync
import com.zenvotor.app.core.visitClockSecondsLeft
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.MatchCamera
import com.zenvotor.app.net.ScoringState
import com.zenvotor.app.net.SsHead
import com.zenvotor.app.net.jsonAt
import com.zenvotor.app.net.parseScoringState
import com.zenvotor.app.net.str
import com.zenvotor.app.scoring.AutoscoreReporter
import com.zenvotor.app.scoring.AutoscoringEngine
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * An online 01 match played on camera. Every dart is posted to the server on its own,
 * and the server's answer and scoring state decide the score and whose turn it is.
 * The opponent's camera is shown from the match video, and a visit clock ticks from
 * the polled snapshot.
 */
class OnlineMatchHost(
    ctx: Context,
    private val nav: Nav,
    private val matchId: String,
    private val opponent: String,
    private val formatLine: String
) : Screen(ctx) {

    /**
     * The match screen keeps the header, hides the back arrow and holds the camera hardware; the
     * gear opens the in-match settings sheet.
     */
    override val fullScreen = false
    override val headerBack = false
    override val holdsHardware = true
    override val headerGear: () -> Unit = { openGear() }

    private val screen = MatchScreen(ctx, false)
    private val engine = AutoscoringEngine(ctx)
    /**
     * The reporter gets the match id through a lambda, so it always reads this host's id when it
     * reports.
     */
    private val accuracy = AutoscoreReporter(ctx, engine) { matchId }
    /**
     * The match video calls `render` back whenever its state changes, which keeps the camera
     * status line current.
     */
    private val camera = MatchCamera(ctx, matchId, true) { render() }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The opponent's video renderer starts hidden; `render` shows it, and sizes it, according to
     * the pip mode.
     */
    private val remoteView = SurfaceViewRenderer(ctx).also {
        // Media-overlay z-order puts this video surface above the own camera picture it is stacked
        // on.
        it.setZOrderMediaOverlay(true); it.visibility = View.GONE
    }
    /**
     * The second lambda is true only while the match runs, has not ended and has camera
     * permission; the last one redraws on any change.
     */
    private val remote = MatchRemote(ctx, { matchId }, { started && !ended && cameraAllowed() }) { render() }

    init {
        screen.onCalibrate = { recalibrate() }
        screen.onSwitchPlayer = { askLeave() }
        screen.onSettings = { }                                 //the gear sheet owns the settings
        screen.onCopyDetail = { }
        // A tap edits an existing dart (index below the count) or types the next one (index equal
        // to the count). With two darts read, for example, slots 0 to 2 are accepted, and with
        // none only slot 0.
        screen.onDartTap = { i -> if (mayCorrect() && i in 0..2 && i <= myDarts.size) { correcting = i; render() } }
        screen.onCorrectCancel = { correcting = null; render() }
        // Removing only closes the picker; no dart is taken out of the visit.
        screen.onCorrectRemove = { correcting = null; render() }
        // A picked dart replaces the tapped slot or is appended. It is then posted like a camera
        // dart, with NaN coordinates and marked as not from the camera.
        screen.onCorrectPick = { segment, mult ->
            val i = correcting
            val dart = manualDart(segment, mult)
            correcting = null
            if (i != null && dart != null && mayCorrect()) {
                // The accuracy tally records that a human set this slot, so it is not counted as a
                // camera read.
                accuracy.tally.humanSet(i, dart.label)
                if (i < myDarts.size) myDarts[i] = dart else {
                    // The first dart of a visit fixes the visit's starting remaining, which the
                    // local bust and checkout checks are judged against.
                    if (myDarts.isEmpty()) visitStart = myRemaining()
                    myDarts.add(dart); myMm.add(Double.NaN to Double.NaN)
                }
                // `typedThisVisit` makes the board-clear path fill and post the rest of the visit
                // even when the camera may not score.
                boardReady = false; typedThisVisit = true
                postDart(i, dart, Double.NaN, Double.NaN, fromCamera = false)
                afterMyDart()
            }
            render()
        }
        // The message button does whatever the standing message asked for, as recorded in
        // `msgAction`; any other action just dismisses it.
        screen.onMessageAction = {
            when (msgAction) {
                Msg.RETRY -> {
                    // A retry goes back to calibrating and hands the camera texture to the engine
                    // again.
                    showMessage(null, Msg.NONE); eyeState = EyeState.Calibrating(0, true)
                    calibrateLabel = "Calibrating…"; calibrateEnabled = false; engine.retryCamera(screen.eye.texture)
                }
                // Confirming a clear board counts as a confirmed clear, so the engine is told to
                // reset its empty-board state.
                Msg.BOARD_CLEAR -> boardCleared(confirmed = true)
                Msg.LEAVE -> { showMessage(null, Msg.NONE); leave() }
                Msg.STATS -> openStats()
                else -> showMessage(null, Msg.NONE)
            }
            render()
        }
    }

    /**
     * The points and labels of the darts of my open visit, in slot order (at most three). `myMm`
     * runs parallel to it and holds each dart's board position in mm. Typed darts and padded
     * misses carry NaN. Every add and remove keeps both lists the same length.
     */
    private val myDarts = mutableListOf<Dart>()
    private val myMm = mutableListOf<Pair<Double, Double>>()
    /**
     * My remaining score when the first dart of the open visit landed.
     */
    private var visitStart = 0
    /**
     * The slot open in the correction picker, or null when no picker is shown.
     */
    private var correcting: Int? = null

    /**
     * Set once the per-dart input mode has been sent for my side.
     */
    private var inputModeSet = false
    private var message: EyeMessage? = null
    private var msgAction = Msg.NONE
    private var eyeState: EyeState = EyeState.NoCamera
    private var calibrateLabel = "⟳  Calibrate"
    private var calibrateEnabled = true
    private var meta: JSONObject? = null            //polled snapshot (GET …/live) + myParticipantId
    /**
     * The device time at which `meta` arrived. The visit clock and note expiry are measured from
     * it.
     */
    private var metaAt: Long = 0
    private var head: SsHead? = null                //fetched from scoring-state before a visit's darts are sent
    private var headFresh = false                   //head describes the visit being scored right now
    private var headSeq = 0                         //counts reconcile reads — a fetch that lost the race to one is stale
    /**
     * True while a scoring-state fetch is out, so the poll does not start a second one.
     */
    private var headInFlight = false
    private var lastState: ScoringState? = null     //kept so myDarts can be rebuilt without a network call
    /**
     * A short status note for the strip and the scoreboard. `noteAt` is when it was set, and it
     * expires via `onlineNoteExpired`.
     */
    private var note: String? = null
    private var noteAt: Long = 0
    private var ended = false
    private var started = false
    /**
     * True while a leave request is being answered. It blocks a second leave.
     */
    private var busy = false
    /**
     * When the screen was hidden, for deciding whether heartbeats are still due.
     */
    private var hiddenAt = 0L
    private var heartbeatMs = 5000L                 //server's heartbeatIntervalMs

    /** The remaining score the server reported for the open visit. */
    private var serverRemaining: Int? = null
    private var terminalSent = false                //this visit's end (bust, checkout or third dart) is already sent
    /**
     * Gates the poll, clock, frame and heartbeat loops and the poll callbacks. It is cleared on
     * hide and on end, so late answers are dropped.
     */
    private var pulsing = false
    /**
     * The camera permission is requested at most once per host; later shows only repeat the
     * message.
     */
    private var askedCamera = false
    private var remoteReady = false                 //our renderer is initialised
    private var remoteEnabled = true                //gear toggle: show / hide the opponent's board
    private var remoteToggle: TextView? = null      //ON/OFF pill inside the gear sheet
    /**
     * The LIVE pill's colour is re-read in `render`, which swaps the colour and background only
     * when they change.
     */
    private val liveLeft = ctx.caption("", 0xFFFE5C5D.toInt(), 10f)
    private val vsLine = ctx.label("vs $opponent", 15f, 0xFFF2F5F9.toInt(), true)
    private val liveRight = ctx.caption("", 0x52FFFFFF.toInt(), 10.5f)
    private val phaseLeft = ctx.caption("", 0xFF22D3EE.toInt(), 12f)
    private val phaseRight = ctx.number("", 15f, 0xFFF2F5F9.toInt())
    private val phaseChip = ctx.row(0, 0)
    private val noteLine = ctx.caption("", 0x52FFFFFF.toInt(), 10.5f)
    private val sheetShade = FrameLayout(ctx)
    private var gearOpen = false
    /**
     * What the standing message's button does; DISMISS and LEAVE also stop engine Reading events
     * from replacing the message.
     */
    private enum class Msg { NONE, RETRY, BOARD_CLEAR, LEAVE, STATS, DISMISS }

    //once the server has closed our visit the turn has passed. A stale poll that still
    //says it is my turn is ignored until a poll agrees or three polls have gone by.
    private var handedOver = false
    /**
     * Counts polls seen since the hand-over; the third one clears `handedOver` even if the
     * snapshot still names me.
     */
    private var handedOverPolls = 0

    /**
     * Stacks a 44 dp top bar, a hairline, the phase chip, the note line and the board screen,
     * which takes the rest of the height. A full-size shade carrying the settings sheet lies over
     * it all. In the layout params, -1 means match parent and -2 wrap content.
     */
    override fun view(): View {
        val root = FrameLayout(ctx).also { it.setBackgroundColor(0xFF05070B.toInt()) }
        root.addView(LinearLayout(ctx).also { col ->
            col.orientation = LinearLayout.VERTICAL
            col.addView(ctx.row(0, 0).also { top ->
                top.gravity = Gravity.CENTER_VERTICAL
                top.setPadding(ctx.dp(16), 0, ctx.dp(16), 0)
                top.addView(liveLeft.also { c ->
                    c.gravity = Gravity.CENTER; c.maxLines = 1; c.setPadding(ctx.dp(9), ctx.dp(4), ctx.dp(10), ctx.dp(4))
                    c.background = flat(ctx.dpf(999), T.alpha(c.currentTextColor, 0.12), T.alpha(c.currentTextColor, 0.3))
                }.free(), LinearLayout.LayoutParams(-2, -2))
                // The opponent line takes the free width and shrinks its text to stay on one line.
                top.addView(vsLine.free().also { (it as TextView).uiFitOneLine(13.5f) },
                    LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = ctx.dp(10) })
                top.addView(liveRight.free(), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = ctx.dp(8) })
            }, LinearLayout.LayoutParams(-1, ctx.dp(44)))
            col.addView(hairline(ctx))
            col.addView(phaseChip.also { c ->
                c.gravity = Gravity.CENTER_VERTICAL; c.minimumHeight = ctx.dp(40); c.setPadding(ctx.dp(14), ctx.dp(8), ctx.dp(14), ctx.dp(8))
                c.addView(phaseLeft.free().also { (it as TextView).uiFitOneLine(10.5f) }, LinearLayout.LayoutParams(0, -2, 1f))
                c.addView(phaseRight.free(), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = ctx.dp(8) })
            }, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = ctx.dp(16); rightMargin = ctx.dp(16); topMargin = ctx.dp(8) })
            col.addView(noteLine.also { it.gravity = Gravity.CENTER; it.setPadding(ctx.dp(16), 0, ctx.dp(16), 0) }.free(),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(6) })
            // A height of 0 with weight 1 gives the board screen all the height left after the
            // bars above it.
            col.addView(screen.view(), LinearLayout.LayoutParams(-1, 0, 1f))
        }, FrameLayout.LayoutParams(-1, -1))

        //the opponent's camera sits over the own board view
        screen.eye.addView(remoteView, FrameLayout.LayoutParams(-1, -1))
        screen.remoteSlot.addView(remote.view, FrameLayout.LayoutParams(-1, -2))

        //the match settings sheet behind a shade that closes it on tap
        sheetShade.visibility = View.GONE
        sheetShade.setBackgroundColor(T.alpha(0xFF000000.toInt(), 0.55))
        // Being clickable makes the shade take every tap on it, so the board underneath cannot be
        // touched while the sheet is open.
        sheetShade.isClickable = true
        sheetShade.setOnClickListener { closeGear() }
        sheetShade.addView(gearSheet(), FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        root.addView(sheetShade, FrameLayout.LayoutParams(-1, -1))
        return root
    }

    /** The in-match settings sheet: recalibrate, opponent's camera, back to lobby, leave. */
    private fun gearSheet(): View {
        // The sheet is clickable so taps on it are consumed there and do not reach the shade's
        // close listener.
        val sheet = LinearLayout(ctx).also { s ->
            s.orientation = LinearLayout.VERTICAL
            s.isClickable = true
            val corner = ctx.dpf(22)
            s.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF151B29.toInt(), 0xFF0A0E16.toInt())).apply {
                // Only the two top corners are rounded; the radii come in x/y pairs starting at
                // the top left.
                cornerRadii = floatArrayOf(corner, corner, corner, corner, 0f, 0f, 0f, 0f)
                setStroke(1, 0x1AFFFFFF)
            }
            s.setPadding(ctx.dp(16), ctx.dp(10), ctx.dp(16), ctx.dp(22))
            // A small grab handle centred above the title.
            s.addView(View(ctx).also { it.background = flat(ctx.dpf(2), 0x3D94A3B8, 0x3D94A3B8) },
                LinearLayout.LayoutParams(ctx.dp(40), ctx.dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = ctx.dp(14) })
            s.addView(uiSheetTitle(ctx, "Match settings").also { it.setPadding(ctx.dp(4), 0, 0, ctx.dp(10)) })
            s.addView(sheetItem(R.drawable.ic_target, 0xFF9B6BFF.toInt(),
                "Recalibrate the board", "Clear the board first", "›", 0xFFF2F5F9.toInt(), false) {
                closeGear(); recalibrate()
            })
            val toggle = ctx.label("", 12f, 0xFFF2F5F9.toInt(), true)
            remoteToggle = toggle
            s.addView(sheetItem(R.drawable.ic_camera, 0xFF9B6BFF.toInt(),
                "Opponent's board", "Show opponent's camera", null, 0xFFF2F5F9.toInt(), false,
                toggle) { remoteEnabled = !remoteEnabled; paintToggle(); render() })
            // Paints the pill for the current setting now that `remoteToggle` exists.
            paintToggle()
            s.addView(sheetItem(R.drawable.ic_arrow_back, 0xFF9B6BFF.toInt(),
                "Back to lobby", "The match does not pause — a 2-minute visit clock keeps running", "›",
                0xFFF2F5F9.toInt(), false) { closeGear(); OnlineMatchOpened.leftToLobby = matchId; nav.pop() })
            s.addView(sheetItem(R.drawable.ic_sign_out, 0xFFFE5C5D.toInt(),
                "Leave match", "No darts yet — ends without a result. After the first dart it counts as a loss.", "›",
                0xFFF87171.toInt(), true) { closeGear(); askLeave() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
        }
        return sheet
    }

    /** The ON/OFF pill: a filled gradient when on, glass when off. */
    private fun paintToggle() {
        // Does nothing before the sheet has created the pill.
        val t = remoteToggle ?: return
        t.text = if (remoteEnabled) "ON" else "OFF"
        t.setTextColor(if (remoteEnabled) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt())
        t.gravity = Gravity.CENTER
        t.background = if (remoteEnabled) GradientDrawable(GradientDrawable.Orientation.TL_BR, DS.PICK).apply {
            cornerRadius = ctx.dpf(999)
            setStroke(Math.max(1, ctx.dp(1)), 0xFF8B7BFF.toInt())
        }
        else LiquidGlass(ctx.dpf(999), Math.max(1f, ctx.dpf(0.75f)))
        t.minWidth = ctx.dp(52)
        t.setPadding(ctx.dp(14), ctx.dp(7), ctx.dp(14), ctx.dp(7))
    }

    /**
     * Builds one tappable tile with an icon, a title and a subtitle. A given `tailView` takes the
     * tail spot; otherwise a non-null `tail` adds a chevron, and its text is not shown. The danger
     * style gives a red-tinted tile.
     */
    private fun sheetItem(iconRes: Int, iconTint: Int, title: String, sub: String, tail: String?, tint: Int, danger: Boolean, tailView: View? = null, onTap: () -> Unit): View {
        val item = ctx.row(0, ctx.dp(12)).also { r ->
            r.gravity = Gravity.CENTER_VERTICAL
            r.minimumHeight = ctx.dp(64); r.setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(12))
            //rectRipple: the tile shows a press ripple
            r.background = rectRipple(ctx, ctx.dpf(14), if (danger) flat(ctx.dpf(14), T.alpha(0xFFF87171.toInt(), 0.06), T.alpha(0xFFF87171.toInt(), 0.3)) else homeWell(ctx, 14))
            r.isClickable = true; r.setOnClickListener { onTap() }
            r.addView(dsIconTile(ctx, iconRes, iconTint, 40, 22), LinearLayout.LayoutParams(ctx.dp(40), ctx.dp(40)))
            r.addView(ctx.column(0, ctx.dp(3)).also { col ->
                col.addView(ctx.label(title, 15f, tint, true))
                col.addView(ctx.label(sub, 13.5f, 0xFF8A94AD.toInt()))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (tailView != null) r.addView(tailView)
            else if (tail != null) r.addView(chevronCircle(ctx))
        }
        // The wrapper adds 4 dp above and below, so stacked tiles are spaced apart.
        return LinearLayout(ctx).also { w ->
            w.orientation = LinearLayout.VERTICAL
            w.setPadding(0, ctx.dp(4), 0, ctx.dp(4))
            w.addView(item, LinearLayout.LayoutParams(-1, -2))
        }
    }

    private fun openGear() {
        // The sheet does not open once the match has ended.
        if (ended) return
        gearOpen = true
        sheetShade.visibility = View.VISIBLE
        // Renders so the opponent's video is hidden while the sheet is open.
        render()
    }

    private fun closeGear() {
        gearOpen = false
        sheetShade.visibility = View.GONE
        render()
    }

    private fun showMessage(m: EyeMessage?, action: Msg) {
        // `end` sets its result message directly, so this guard only keeps later prompts from
        // replacing it.
        if (ended && action != Msg.STATS) return                //once the match is over only the result message may stand
        message = m; msgAction = action
    }

    /**
     * Calibration takes the empty board as its reference, so the board is treated
     * as cleared and the user is told to clear it.
     */
    private fun recalibrate() {
        // Calibration cannot start while the engine is still aiming.
        if (eyeState is EyeState.Aiming) return
        // Goes through the same path as a cleared board, so an open visit with darts is padded,
        // posted and handed over before calibration starts.
        boardCleared(confirmed = false)
        calibrateLabel = "Calibrating…"; calibrateEnabled = false
        eyeState = EyeState.Calibrating(0, true)
        showMessage(EyeMessage("Clear the board before calibrating",
            "The empty board is the reference every throw is compared against.",
            action = null, tone = MsgTone.NOTE), Msg.NONE)
        engine.recalibrate()
        render()
    }

    private fun askLeave() {
        // No second prompt while leaving is in progress or after the match has ended.
        if (ended || busy) return
        showMessage(EyeMessage("Leave the match?",
            "Before any dart is thrown the match ends without a result. After that, leaving counts as a loss.",
            "Leave match"), Msg.LEAVE)
        render()
    }

    //--------------------------------------------------------------------
    // Lifecycle
    //--------------------------------------------------------------------
    private fun cameraAllowed() = ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Each show renders, but the loops and the camera start only on the first show after a hide.
     * `onHide` resets `started`, so showing again restarts everything.
     */
    override fun onShow() {
        (ctx as? Activity)?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        render()
        if (started || ended) return
        started = true
        // Stops the heartbeats sent while hidden, because the regular heartbeat loop takes over.
        afterHide.removeCallbacksAndMessages(null)
        remote.start()
        pulsing = true
        // The poll, heartbeat and clock loops start even without camera permission, so the match
        // stays in sync.
        handler.post(pulse)
        handler.post(heartbeat)
        handler.post(clock)

        if (!cameraAllowed()) {
            if (!askedCamera) {
                // 4202 is the request code for this permission request.
                askedCamera = true
                (ctx as? Activity)?.requestPermissions(arrayOf(Manifest.permission.CAMERA), 4202)
            }
            showMessage(EyeMessage("Camera needed",
                "Online matches are played on camera. Allow the camera to throw.", action = null), Msg.NONE)
            // Without the camera, neither the engine nor the match video is started.
            render(); return
        }
        eyeState = EyeState.Aiming(false)
        engine.start(screen.eye.texture) { e -> onEngine(e) }
        // The renderer is initialised once per show on the match video's EGL context and fits the
        // opponent's picture without cropping.
        if (!remoteReady) { remoteView.init(camera.eglContext, null); remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT); remoteReady = true }
        camera.attach(null, remoteView)
        camera.start()
        handler.post(frames)
        remote.beatNow()                        //don't wait out a heartbeat
        render()
    }

    override fun onDisplayRotated() { engine.displayRotated(screen.eye.texture) }

    /** A layout change while shown restarts the camera and the polls around the rebuild. */
    override fun onLayoutChanged(visible: Boolean) {
        // Hiding first resets `started`, so the `onShow` after the rebuild runs the full start
        // again.
        if (visible) onHide()
        screen.reassemble()
        if (visible) onShow()
    }

    /**
     * Stops all loops, the engine, the video and the renderer. A match still running keeps sending
     * heartbeats from a separate handler, so the server still sees this device.
     */
    override fun onHide() {
        (ctx as? Activity)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        pulsing = false
        // Removes every pending pulse, heartbeat, clock and frame post from the main handler.
        handler.removeCallbacksAndMessages(null)
        remote.stop()
        engine.stop()
        camera.stop()
        if (remoteReady) { try { remoteView.release() } catch (_: Exception) {}; remoteReady = false }
        //a match that is still running keeps sending heartbeats while the screen is hidden
        if (started && !ended) {
            hiddenAt = System.currentTimeMillis()
            afterHide.post(afterHideBeat)
        }
        // Lets the next `onShow` start everything again.
        started = false
    }

    /**
     * A separate handler, so `onHide` clearing the main one does not cancel these beats.
     */
    private val afterHide = Handler(Looper.getMainLooper())
    private val afterHideBeat = object : Runnable {
        override fun run() {
            // Beats only while hidden and not ended, and only while `onlineAfterHideHeartbeatDue`
            // still allows it for the time since hiding. Once it refuses, the chain is not posted
            // again and ends.
            if (!started && !ended && onlineAfterHideHeartbeatDue(hiddenAt, System.currentTimeMillis())) {
                Api.matchHeartbeat(ctx, matchId) {}
                afterHide.postDelayed(this, heartbeatMs)
            }
        }
    }

    // ==== Poll ==========================================================

    /**
     * GET …/live — the match snapshot that drives the display and the visit clock.
     * The bull-up state is read alongside it while it may still matter.
     */
    private fun read() {
        // Runs on each pulse (every 1.5 s). The answer is dropped if the screen was hidden or the
        // match ended in the meantime.
        Api.matchLiveSnapshot(ctx, matchId) { res ->
            if (!pulsing) return@matchLiveSnapshot
            if (res is Api.Res.Ok) {
                // An Ok answer without a body still replaces `meta`, with an empty object.
                meta = res.json ?: JSONObject(); metaAt = System.currentTimeMillis()
                if (handedOver) {
                    handedOverPolls++
                    if (!snapshotSaysMyTurn() || handedOverPolls >= 3) { handedOver = false; handedOverPolls = 0 }
                }
                if (note != null && onlineNoteExpired(noteAt, metaAt)) note = null
                if (!snapshotSaysMyTurn()) {
                    headFresh = false                          //not my visit: the head held belongs to another visit
                } else if (!headFresh && !headInFlight && !handedOver && myDarts.isEmpty() && phase() == OnlinePhase.GAME) {
                    fetchHead {}                               //my visit and no head loaded yet
                }
                onPhase()
            } else if (res is Api.Res.Err && res.code in 400..499) {
                setNote(res.message)
            }
            render()
        }
        // The bull-up is read until it is first known, then while it is in progress, and, if it
        // was reported absent, again until the first visit of the match has a score.
        if (!bullKnown || (bull?.str("status") == "in_progress" || (bullAbsent && noDartsYet()))) {
            Api.bullUpRead(ctx, matchId) { res ->
                if (!pulsing) return@bullUpRead
                when {
                    res is Api.Res.Ok -> { bull = res.json?.optJSONObject("bullUp"); bullKnown = true; bullAbsent = false }
                    //no bull-up for this match
                    res is Api.Res.Err && res.code == 404 -> { bullAbsent = true; bullKnown = true }
                    else -> {}
                }
                onPhase(); render()
            }
        }
    }

    //true while no leg is won and no visit of the current leg has a score
    private fun noDartsYet(): Boolean {
        // Without a snapshot, or without visit rows, it counts as no darts yet.
        val snap = snap() ?: return true
        if (snap.optInt("legsP1", 0) + snap.optInt("legsP2", 0) > 0) return false
        val rows = snap.optJSONArray("currentLegVisits") ?: return true
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            // A row counts only when the score key is present and not JSON null.
            if (!row.isNull("player1Score") && row.has("player1Score")) return false
            if (!row.isNull("player2Score") && row.has("player2Score")) return false
        }
        return true
    }

    private fun phase(): OnlinePhase {
        val bullStatus = if (bullAbsent) null else bull?.str("status")
        // The bull-up status is ignored once it is known to be absent. The last argument is true
        // only when the bull-up read has settled and the snapshot carries a match.
        return onlinePhase(meta?.str("status"), bullStatus, bullKnown && meta?.optJSONObject("match") != null)
    }

    private var bullKnown = false
    private var bullAbsent = false                                  //the read said "no bull-up for this match"

    private fun onPhase() {
        // Acts on the phase after every poll and bull-up answer, so the input mode and the end run
        // as soon as they apply.
        when (phase()) {
            OnlinePhase.GAME -> {
                if (!inputModeSet) {
                    val side = meta?.optInt("mySide", 0) ?: 0
                    // While my side is still unknown (0), nothing is sent and the next poll tries
                    // again.
                    if (side == 1 || side == 2) {
                        inputModeSet = true
                        Api.matchInputMode(ctx, matchId, "player$side", "per_dart") {}
                    }
                }
            }
            // `end` runs only once, however many polls report the end.
            OnlinePhase.ENDED -> if (!ended) end()
            else -> {}
        }
    }

    // ==== Derived ========================================================

    private var bull: JSONObject? = null
    private var bullThrownRound = -1
    private fun bullRound(): Int = bull?.optInt("round", 1) ?: 1
    /**
     * The elvis binds to `myPid()`, so this is null when there is no bull-up, no active
     * participant or no known participant id of mine.
     */
    private fun bullActiveIsMe(): Boolean? = bull?.str("activeParticipantId")?.let { it == myPid() ?: return null }
    private fun bullStarterIsMe(): Boolean? = bull?.str("starterParticipantId")?.let { it == myPid() ?: return null }

    //1 or 2, or 0 while it is not known
    private fun mySide(): Int = meta?.optInt("mySide", 0) ?: 0
    private fun myPid(): String? = meta?.str("myParticipantId")
    /**
     * The match object inside the live snapshot, read by every score and turn helper.
     */
    private fun snap(): JSONObject? = meta?.optJSONObject("match")

    //whether the polled snapshot names me as the current thrower
    private fun snapshotSaysMyTurn(): Boolean {
        val snap = snap() ?: return false
        val current = snap.str("currentThrowerSideParticipantId") ?: return false
        return current == myPid()
    }

    /**
     * A snapshot naming me does not count while a hand-over is pending.
     */
    private fun myTurn(): Boolean = phase() == OnlinePhase.GAME && !handedOver && snapshotSaysMyTurn()
    /**
     * Any side other than 1 reads the player-two keys; a missing snapshot gives 0.
     */
    private fun remainingOf(side: Int): Int = snap()?.optInt(if (side == 1) "remainingP1" else "remainingP2", 0) ?: 0
    private fun myRemaining(): Int = remainingOf(mySide())

    //a dart may be typed in while the match is in play, the visit is not closed and it is my
    //visit or the board is held; with the camera scoring, only once a dart stands
    private fun mayCorrect() = !ended && phase() == OnlinePhase.GAME && (myDarts.isNotEmpty() || !remote.cameraMayScore) && !terminalSent && (myTurn() || holding)

    // ==== Engine ========================================================

    private var boardReady = true
    /**
     * True while the board must be emptied before anything else is read: after a closed visit or a
     * dart thrown out of turn.
     */
    private var holding = false
    private var typedThisVisit = false
    /**
     * Turns each engine event into the eye state, the calibrate button's label and enabled flag,
     * and the standing message, then redraws once at the end.
     */
    private fun onEngine(e: EngineEvent) {
        // Aiming progress only updates an eye that is already aiming, so it cannot pull a locked
        // or reading eye back.
        if (e is EngineEvent.Aiming) { if (eyeState is EyeState.Aiming) { eyeState = EyeState.Aiming(e.still, aimProgress(e.hits, e.modelsReady)); calibrateLabel = aimingSay(e.hits, e.modelsReady); calibrateEnabled = false } }
        else if (e is EngineEvent.Starting) { eyeState = EyeState.Calibrating(0, true); calibrateLabel = "Calibrating…"; calibrateEnabled = false; showMessage(null, Msg.NONE) }
        else if (e is EngineEvent.AimLost) { eyeState = EyeState.Aiming(false); calibrateLabel = aimingSay(0); calibrateEnabled = false
            showMessage(EyeMessage("The camera moved", "Calibration stopped. Set the angle again and let go of the phone — it starts again by itself once the picture holds still.", null), Msg.NONE) }
        else if (e is EngineEvent.Stage) { if (eyeState !is EyeState.Aiming) { calibrateLabel = e.text; calibrateEnabled = false } }
        else if (e is EngineEvent.CalibratingFrame) { eyeState = EyeState.Calibrating(e.frame, e.frame < e.of); calibrateLabel = "Fitting the board — frame ${e.frame} of ${e.of}"; calibrateEnabled = false }
        else if (e is EngineEvent.Calibrated) { eyeState = EyeState.Locked; calibrateLabel = "✓  Calibrated"; calibrateEnabled = true; screen.eye.setSynthetic(false)
            // The ticked label shows for 900 ms. After that a still-locked eye moves to waiting
            // for a clear board if the board is held, else to reading. The label resets only if
            // nothing replaced it in the meantime.
            screen.eye.postDelayed({ if (!ended && eyeState is EyeState.Locked) eyeState = if (holding) EyeState.WaitingClear else EyeState.Reading; if (calibrateLabel == "✓  Calibrated") calibrateLabel = "⟳  Calibrate"; render() }, 900) }
        else if (e is EngineEvent.FirstFrame) screen.eye.setSynthetic(false)
        else if (e is EngineEvent.Reading) { if (eyeState !is EyeState.WaitingClear && !ended && msgAction != Msg.LEAVE && msgAction != Msg.DISMISS) { eyeState = EyeState.Reading; if (msgAction != Msg.BOARD_CLEAR) showMessage(null, Msg.NONE) } }
        else if (e is EngineEvent.DartScored) onDart(e)
        else if (e is EngineEvent.BoardClear) boardCleared(confirmed = false)
        else if (e is EngineEvent.NotRecognised) { if (!ended) { eyeState = EyeState.NotRecognised(e.seconds)
            // With the rings in place only the empty-board reference is stale, so confirming a
            // clear board is offered. Otherwise only recalibration helps.
            if (e.ringsOk == true) showMessage(EyeMessage("The rings are in place — the calibration is fine",
                "The empty-board reference is stale. Take the darts out and confirm.", "Board is clear", tone = MsgTone.NOTE), Msg.BOARD_CLEAR)
            else showMessage(EyeMessage("The board model has drifted", "The rings no longer sit on the board. Press Calibrate.", action = null), Msg.NONE) } }
        else if (e is EngineEvent.Failed) { eyeState = EyeState.NoCamera; calibrateEnabled = e.stage == "camera" || e.stage == "calibration"; calibrateLabel = "⟳  Calibrate"
            val retry = e.stage == "camera"
            showMessage(EyeMessage("Autoscoring unavailable", e.reason, if (retry) "Retry" else null,
                e.detail, e.facts, e.shot, e.shotSize), if (retry) Msg.RETRY else Msg.NONE) }
        render()
    }

    private fun onDart(e: EngineEvent.DartScored) {
        // Camera darts are ignored while the board is held or the match is over, and when this
        // device may not score.
        if (ended || holding) return
        if (!remote.cameraMayScore) return
        when (phase()) {
            OnlinePhase.BULL_UP -> bullDart(e)
            OnlinePhase.GAME -> if (myTurn()) { val d = Dart(e.points, e.label)
                if (myDarts.isEmpty()) visitStart = myRemaining()
                // A fourth dart in one visit is ignored.
                val slot = myDarts.size; if (slot > 2) return
                myDarts.add(d); myMm.add(e.mmX to e.mmY)
                // The dart is shown at once and posted; `afterMyDart` then judges locally whether
                // the visit is over.
                boardReady = false; accuracy.tally.camera(e.label); postDart(slot, d, e.mmX, e.mmY, fromCamera = true); afterMyDart()
            } else notMyTurn("It is ${opponent}'s visit. Pull the dart — your visit starts on an empty board.")
            else -> { notMyTurn("The match is not open yet. Pull the dart.") }
        }
    }

    private fun notMyTurn(why: String) {
        // Holds the board and closes the engine's visit, so nothing more is read until the user
        // confirms that the board is empty.
        holding = true; engine.visitClosed(); eyeState = EyeState.WaitingClear
        showMessage(EyeMessage("Not your throw", why, "Board is clear", tone = MsgTone.NOTE), Msg.BOARD_CLEAR)
    }

    private fun afterMyDart() {
        // A local judgement that shows the result at once. Only a bust or a checkout marks the
        // visit as sent in full; a full visit waits for the server's answer.
        when (onlineVisitEnd(visitStart, myDarts, doubleOut())) {
            VisitEnd.OPEN -> eyeState = EyeState.Reading
            VisitEnd.FULL -> closeVisit("Pull the darts", "The turn passes to $opponent when the board is empty.", MsgTone.NOTE)
            VisitEnd.BUST -> { terminalSent = true; closeVisit("Bust", "The whole visit is returned. Pull the darts.") }
            VisitEnd.CHECKOUT -> { terminalSent = true; closeVisit("Leg won", "Checkout! Pull the darts.", MsgTone.NOTE) }
        }
    }

    private fun closeVisit(title: String, body: String, tone: MsgTone = MsgTone.ALERT) {
        holding = true; engine.visitClosed(); eyeState = EyeState.WaitingClear
        showMessage(EyeMessage(title, body, "Board is clear", tone = tone), Msg.BOARD_CLEAR)
    }

    private fun bullDart(e: EngineEvent.DartScored) {
        // One throw per bull-up round. The board must have been cleared since the last dart, and a
        // second dart in the same round is turned away.
        if (bullActiveIsMe() != true) { notMyTurn("It is $opponent's throw at the bull. Pull the dart."); return }
        if (bullThrownRound == bullRound() || !boardReady) { notMyTurn("It is $opponent's throw at the bull. Pull the dart."); return }
        // A label with no server equivalent is ignored without a message.
        val server = serverDartFor(e.label) ?: return
        val round = bullRound()
        // The round is marked as thrown before the server answers, so a second dart cannot slip in
        // while the request is out.
        bullThrownRound = round; boardReady = false; holding = true; engine.visitClosed()
        eyeState = EyeState.WaitingClear
        showMessage(EyeMessage("Bull-up · ${e.label}", "Recorded. Pull the dart.", "Board is clear", tone = MsgTone.NOTE), Msg.BOARD_CLEAR)
        Api.bullUpThrow(ctx, matchId, server.segment, server.multiplier, bullRadiusMm(e.mmX, e.mmY)) { res ->
            if (res is Api.Res.Ok) res.json?.optJSONObject("bullUp")?.let { bull = it }
            else if (res is Api.Res.Err) {
                //any other refusal lets this round be thrown again
                if (res.reason != "bull_up_not_your_turn" && res.reason != "bull_up_decided") bullThrownRound = -1
                setNote(res.message)
            }
            onPhase(); render()
        }
    }

    /**
     * Called by the engine and by the user's confirmation. A visit with darts that is not yet
     * fully sent is padded with misses and posted, and the turn is marked as handed over. A resync
     * is queued behind those posts, so the visit is rebuilt from the server only after every dart
     * of it was answered.
     */
    private fun boardCleared(confirmed: Boolean) {
        correcting = null
        accuracy.flushVisit()
        if (phase() == OnlinePhase.GAME && myDarts.isNotEmpty()) {
            if ((remote.cameraMayScore || typedThisVisit) && !terminalSent) {
                // Padded misses are attributed to the camera only when nothing in this visit was
                // typed.
                val byCamera = !typedThisVisit
                missSlotsToClose(myDarts.size).forEach { slot ->   //a partial visit is filled up with misses
                    val d = Dart(0, "MISS"); myDarts.add(d); myMm.add(Double.NaN to Double.NaN)
                    postDart(slot, d, Double.NaN, Double.NaN, fromCamera = byCamera)
                }
                handedOver = true
                handedOverPolls = 0
            }
            // The resync also runs after a visit that was already fully sent, to pick up the
            // server's view of it.
            enqueue { done -> resync(null) { done() } }
        }
        if (note != null && onlineNoteExpired(noteAt, System.currentTimeMillis())) {
            note = null
        }
        typedThisVisit = false
        // Clearing the board re-arms reading: the hold ends and the bull-up may take a new dart.
        holding = false; boardReady = true
        if (!ended) {
            // Only a board-clear prompt is dismissed; other messages stay.
            if (msgAction == Msg.BOARD_CLEAR) showMessage(null, Msg.NONE)
            if (eyeState is EyeState.WaitingClear || eyeState is EyeState.NotRecognised) eyeState = EyeState.Reading
        }
        if (confirmed) engine.boardConfirmedClear()
    }

    // ==== Submit queue ==================================================

    private val queue = ArrayDeque<(() -> Unit) -> Unit>()
    private var sending = false
    private fun enqueue(op: (() -> Unit) -> Unit) { queue.addLast(op); pump() }
    private fun pump() {
        if (sending) return
        val op = queue.removeFirstOrNull() ?: return
        // `done` clears `sending` and pumps again, so an op's completion starts the next queued
        // op.
        sending = true; op { sending = false; pump() }
    }

    /**
     * The time is stored with the text so that the note expires by age.
     */
    private fun setNote(text: String?) { note = text; noteAt = System.currentTimeMillis() }

    /** From the polled snapshot's outMode or doubleOut, else from [inviteDoubleOut]. */
    private fun doubleOut(): Boolean = onlineDoubleOut(snap()?.str("outMode"),
        snap()?.let { if (it.has("doubleOut") && !it.isNull("doubleOut")) it.optBoolean("doubleOut") else null },
        inviteDoubleOut
    )

    /** The double-out rule known from the invite, used when the snapshot does not carry it. */
    var inviteDoubleOut: Boolean? = null

    // ==== Throws =========================================================

    /**
     * Queues one dart for the server. Whether it ends the visit is judged locally
     * only to mark the dart as final; the server's answer decides the visit.
     */
    private fun postDart(slot: Int, d: Dart, mmX: Double, mmY: Double, fromCamera: Boolean) {
        // A dart with no server segment is not posted and stays only local.
        val server = serverDartFor(d.label) ?: return
        // Judges only the darts up to this slot, so a correction of an earlier slot is judged
        // without the later darts.
        val outcome = onlineVisitEnd(visitStart, myDarts.take(slot + 1), doubleOut())
        // The third dart (slot 2) is final whatever it scored; earlier slots are final only on a
        // local bust or checkout.
        val final = outcome == VisitEnd.BUST || outcome == VisitEnd.CHECKOUT || slot >= 2
        //the idempotency key is made once here; every retry of this dart reuses it
        val op = SyncOp.ThrowAt(slot, server.segment, server.multiplier, mmX, mmY, final, UUID.randomUUID().toString())
        // Each dart starts at attempt 1; `sendDart` counts the attempts up from there.
        enqueue { done -> sendDart(op, fromCamera, 1, done) }
    }

    /**
     * Sends one dart against a fresh head from scoring-state. A missing or stale head
     * is fetched first; a head that belongs to the opponent is refetched once, and if
     * it still does, the dart and the rest of the queue are dropped.
     */
    private fun sendDart(op: SyncOp.ThrowAt, fromCamera: Boolean, n: Int, done: () -> Unit, refetched: Boolean = false) {
        // After the end, or outside the game phase, the dart is dropped quietly and the queue
        // moves on.
        if (ended || phase() != OnlinePhase.GAME) { done(); return }
        val h = head
        if (h == null || !headFresh) {
            val slot = op.slotIndex
            // If no head can be fetched, the queued darts of the visit are cleared, this dart and
            // the later ones are removed locally, and a no-connection note is shown.
            fetchHead { ok -> if (ok) sendDart(op, fromCamera, n, done, true) else { queue.clear(); dropDart(slot, "Dart ${slot + 1} was not recorded: no connection."); done() } }
            return
        }
        val mine = myPid()
        // A head naming another player is fetched once more, since it may be stale. A second
        // mismatch means the visit is not mine.
        if (h.playerId != null && mine != null && h.playerId != mine) {
            if (refetched) {
                queue.clear()                             //the rest of the queue belongs to the same visit
                val darts = op.slotIndex + 1
                setNote("It is $opponent's visit — dart $darts was not recorded.")
                // The local visit is rebuilt from the last fetched state, not from a new network
                // call.
                lastState?.let { rebuildFromState(it) }   //local rebuild, no network
                render(); done(); return
            }
            headFresh = false
            sendDart(op, fromCamera, n, done, true); return
        }
        val slot = op.slotIndex
        // The position ties the dart to the head's leg and visit, together with the slot, so the
        // server can match it to the visit it was thrown in.
        val position = JSONObject().put("legId", h.legId).put("visitIndex", h.visitIndex).put("slotIndex", slot)
        Api.throwAt(ctx, matchId, slot, op.segment, op.multiplier, op.mmX, op.mmY, fromCamera, position, op.key) { res ->
            when (res) {
                is Api.Res.Ok -> { onDartAccepted(slot, res.json); done() }
                is Api.Res.Err -> onDartRefused(op, fromCamera, n, res, done)
            }
        }
    }

    private fun onDartRefused(op: SyncOp.ThrowAt, fromCamera: Boolean, n: Int, r: Api.Res.Err, done: () -> Unit) {
        val slot = op.slotIndex
        // Only the scoring-device refusal is read for a device; any other refusal skips this
        // branch.
        val device: MatchDevice? = if (r.reason == "scoring_device_other") matchRefusalOf { k -> r.body.jsonAt(k) } else null
        if (device != null) {
            //another device scores this match; the dart was not taken
            remote.refused(device)
            // A camera dart from a visit with no typed darts is removed. Otherwise the darts stay
            // and only a redraw follows.
            if (fromCamera && !typedThisVisit) dropDart(slot, null) else render()
            done(); return
        }
        if (throwAtNeedsResync(r.reason)) {
            //the local copy of the visit is wrong: the queued darts of this visit go,
            //and the visit is read again
            headFresh = false
            queue.clear()
            // The resync calls `done` only after the visit has been read again, so nothing queued
            // later runs against the old head.
            resync("Dart ${slot + 1} was not recorded: ${r.message}") { done() }
            return
        }
        // A retryable refusal is sent again after 1 s, with at most three attempts: n=1 and n=2
        // retry, n=3 gives up.
        if (n < 3 && mayRetry(op, r.code, r.reason)) {
            dartRetry.postDelayed({ sendDart(op, fromCamera, n + 1, done) }, 1_000)
            return
        }
        // When a dart is refused for good, the later queued darts of the visit are dropped too,
        // along with the darts from this slot on.
        queue.clear()
        dropDart(slot, "Dart ${slot + 1} was not recorded: ${r.message}")
        done()
    }

    private val dartRetry = Handler(Looper.getMainLooper())

    /** The server's answer decides whether the visit is over. */
    private fun onDartAccepted(slot: Int, json: JSONObject?) {
        val body = json ?: JSONObject()
        // Only a present, non-null remaining replaces `serverRemaining`; `render` prefers it over
        // the local sum.
        if (body.has("remaining") && !body.isNull("remaining")) serverRemaining = body.optInt("remaining")
        // Counts this slot's dart on the cached head, while the head stays marked fresh for the
        // next dart.
        head = head?.copy(dartCount = slot + 1)
        when (serverVisitEnd(body.str("result"), body.optBoolean("legFinished", false), slot)) {
            VisitEnd.OPEN -> {
                //the visit is still open on the server, so a local close is undone
                if (holding && terminalSent) { terminalSent = false; holding = false; if (msgAction == Msg.BOARD_CLEAR) showMessage(null, Msg.NONE); if (eyeState is EyeState.WaitingClear) eyeState = EyeState.Reading }
            }
            VisitEnd.FULL -> visitClosedByServer { closeVisit("Pull the darts", "The turn passes to $opponent when the board is empty.", MsgTone.NOTE) }
            VisitEnd.BUST -> visitClosedByServer { closeVisit("Bust", "The whole visit is returned. Pull the darts.") }
            VisitEnd.CHECKOUT -> visitClosedByServer { closeVisit("Leg won", "Checkout! Pull the darts.", MsgTone.NOTE) }
        }
        // A finished leg or match is polled at once instead of waiting for the next pulse.
        if (body.optBoolean("matchFinished", false) || body.optBoolean("legFinished", false)) read()
        render()
    }

    /**
     * Marks the visit as fully sent, starts a hand-over and makes the held head stale. `headSeq`
     * makes head fetches still in flight fetch again.
     */
    private fun visitClosedByServer(show: () -> Unit) {
        terminalSent = true
        handedOver = true
        handedOverPolls = 0
        headFresh = false
        headSeq++                                         //head fetches still in flight read a closed visit
        if (!boardReady && !ended) show()
    }

    /** Removes darts from [slot] on that the server never recorded. */
    private fun dropDart(slot: Int, noteText: String?) {
        noteText?.let(::setNote)
        // Trims both parallel lists from the end. With three darts and slot 1 refused, for
        // example, one dart is left.
        while (myDarts.size > slot) { myDarts.removeAt(myDarts.size - 1); myMm.removeAt(myMm.size - 1) }
        if (myDarts.isEmpty()) serverRemaining = null
        // With fewer than three darts left, a held visit is reopened so the missing darts can be
        // thrown again.
        if (holding && !ended && myDarts.size < 3) {
            terminalSent = false; holding = false
            if (msgAction == Msg.BOARD_CLEAR) showMessage(null, Msg.NONE)
            if (eyeState is EyeState.WaitingClear) eyeState = EyeState.Reading
        }
        render()
    }

    /**
     * Fetches the scoring state and stores its head as fresh. A read that started before `headSeq`
     * moved is thrown away and fetched again, so a head from a closed visit is never kept.
     */
    private fun fetchHead(then: (Boolean) -> Unit) {
        val seq = headSeq
        headInFlight = true
        Api.matchScoringState(ctx, matchId) { res ->
            headInFlight = false
            // After the end, the answer is ignored and reported as a failure.
            if (ended) { then(false); return@matchScoringState }
            val st = parseScoringState((res as? Api.Res.Ok)?.json) ?: run { then(false); return@matchScoringState }
            if (seq != headSeq) { fetchHead(then); return@matchScoringState }   //a visit-closing read landed meanwhile — fetch again
            lastState = st
            head = st.head
            headFresh = true
            then(true)
        }
    }

    /** Reads the scoring state again and rebuilds the open visit from it. */
    private fun resync(noteText: String?, then: (() -> Unit) = {}) {
        noteText?.let(::setNote)
        headSeq++                                         //this read supersedes any fetchHead() already in flight
        fetchHead { ok -> if (ok) lastState?.let { rebuildFromState(it) }; render(); then() }
    }

    /** Rebuilds the local visit from a scoring state already fetched. */
    private fun rebuildFromState(st: ScoringState) {
        // Replaces the local visit with the server's. It is refilled only when the head is mine
        // and the leg is not completed; otherwise the visit is emptied.
        val h = st.head; val mine = myPid()
        myDarts.clear(); myMm.clear()
        serverRemaining = null
        terminalSent = false
        if (h != null && mine != null && h.playerId == mine && !st.completed) {
            // The visit whose turn index equals the head's visit index is the open one; if none
            // matches, no darts are restored.
            val visit = st.visits.firstOrNull { it.turnIndex == h.visitIndex }
            visit?.darts.orEmpty().forEach { d -> myDarts.add(dartFromServer(d.segment, d.multiplier)); myMm.add(Double.NaN to Double.NaN) }
            // The start falls back from the visit's start value to the server's remaining for me,
            // and then to the snapshot.
            visitStart = visit?.startValue ?: st.remaining[mine] ?: myRemaining()
            serverRemaining = visit?.remaining
            terminalSent = visit?.let { it.bust || it.dartCount >= 3 } ?: false   //a bust or a third dart already closed this visit
            handedOver = false; handedOverPolls = 0
        } else {
            //the open visit is not mine
            typedThisVisit = false
            headFresh = false
            // While the snapshot still names me although the server's head does not, a hand-over
            // is started so the stale turn is ignored.
            if (snapshotSaysMyTurn()) { handedOver = true; handedOverPolls = 0 }
        }
        // A completed state is polled at once, so the phase and the end are picked up.
        if (st.completed) read()
    }

    // ==== Abort ==========================================================

    private fun leave() {
        if (busy) return
        busy = true
        note = "Leaving…"; render()
        // The emergency abort is tried first; `leaveNextStep` decides from its answer whether a
        // self-forfeit follows, whether leaving is done, or whether it failed.
        Api.matchAbortEmergency(ctx, matchId) { res ->
            when (leaveNextStep((res as? Api.Res.Err)?.reason, res is Api.Res.Ok)) {
                LeaveStep.SELF_FORFEIT -> {
                    Api.matchSelfForfeit(ctx, matchId) { r ->
                        busy = false                                      //the next snapshot shows whether the match ended
                        // A failed forfeit leaves its message as a note, and a successful one
                        // clears the note; either way the next snapshot decides.
                        setNote((r as? Api.Res.Err)?.message); read()
                    }
                }
                LeaveStep.DONE -> { busy = false; note = null; read() }
                else -> { busy = false; setNote((res as? Api.Res.Err)?.message ?: "Could not leave the match."); render() }
            }
        }
    }

    /**
     * Stops every loop, the queue, the camera and the match video for good, and builds the result
     * message with the legs and averages from the last snapshot.
     */
    private fun end() {
        if (!ended) accuracy.flushVisit()                    //report the last visit's accuracy
        // Holding the board and waiting for a clear keeps the engine from reading any more darts.
        ended = true; holding = true; pulsing = false
        handler.removeCallbacks(pulse); handler.removeCallbacks(heartbeat); handler.removeCallbacks(clock); handler.removeCallbacks(frames); afterHide.removeCallbacksAndMessages(null)
        queue.clear(); engine.visitClosed(); camera.stop(); remote.cameraStopped(); remote.stop(); remoteView.visibility = View.GONE
        eyeState = EyeState.WaitingClear
        val status = meta?.str("status")
        val me = myPid()
        val winner = meta?.str("winnerId")
        // The win is null when either id is unknown.
        val won = if (winner != null && me != null) winner == me else null
        val snap = snap()
        val headline = onlineEndText(status, won)
        val myLegs = snap?.optInt(if (mySide() == 2) "legsP2" else "legsP1", 0) ?: 0
        val yourLegs = snap?.optInt(if (mySide() == 2) "legsP1" else "legsP2", 0) ?: 0
        val mine = myLegs to yourLegs
        val summary = headline ?: when (won) {
            true -> "You win ${mine.first}–${mine.second}."
            // My legs and the opponent's legs are reversed for the loss line. On side 2 with
            // legsP1 3 and legsP2 1, for example, it reads "… wins 3–1."
            false -> "$opponent wins ${mine.second}–${mine.first}."
            null -> "The match is over."
        }
        val line = accuracy.tally.matchLine()
        val body = if (line != null) "$summary $line." else summary
        // An average of 0 or less counts as not known and is left out.
        fun avg(side: Int): Double? = snap?.optDouble(if (side == 1) "avgP1" else "avgP2", 0.0)?.takeIf { it > 0 }
        // The numbers are shown only when `onlineEndText` gave no headline. Averages are formatted
        // with one decimal and a neutral locale, so 45.33 becomes "45.3".
        val rows = if (headline == null) listOfNotNull("$myLegs–$yourLegs" to "legs",
            avg(if (mySide() == 2) 2 else 1)?.let { "%.1f".format(Locale.ROOT, it) to "your avg" },
            avg(if (mySide() == 2) 1 else 2)?.let { "%.1f".format(Locale.ROOT, it) to "$opponent avg" }) else null
        // Set directly rather than through `showMessage`, which in any case lets only a STATS
        // message stand after the end.
        message = EyeMessage("Match over", body, "View statistics", tone = if (won == true) MsgTone.WIN else MsgTone.RESULT, numbers = rows)
        msgAction = Msg.STATS
    }

    /** Leaves the live match and opens its page with the statistics on top. */
    private fun openStats() {
        // The live match comes off the stack first, so the stats screen is pushed on top of the
        // match page, not on top of the live match.
        nav.pop()                                            //leave the live match before the stats replace it
        openMatchPage(ctx, nav, matchId, null, "lobby") {
            nav.push(MatchStatsScreen(ctx, nav, matchId, opponent, myPid(), "vs $opponent", null, "lobby"))
        }
    }

    // ==== Clock ==========================================================

    private fun isoMs(iso: String?): Long? = try { if (iso.isNullOrBlank()) null else Instant.parse(iso).toEpochMilli() } catch (_: Exception) { null }

    /** Pushes a 360-wide copy of the own camera picture to the match video eight times a second. */
    private var frameBmp: Bitmap? = null
    /**
     * Runs every 125 ms while pulsing. It only pushes a frame while the own video is live and the
     * texture has a size, and one frame's failure does not stop the loop.
     */
    private val frames = object : Runnable {
        override fun run() {
            if (!pulsing) return
            try {
                val tv = screen.eye.texture
                if (camera.mine == MatchCamera.Phase.LIVE && tv.isAvailable && tv.width > 0 && tv.height > 0) {
                    // The height keeps the texture's aspect at 360 wide, clears the lowest bit and
                    // is at least 16. A 1000×1003 texture, for example, gives 361, which becomes
                    // 360.
                    val w = 360; val h = ((w.toLong() * tv.height / tv.width).toInt() and 1.inv()).coerceAtLeast(16)  //rounded down to an even height
                    // The bitmap is reused while the size stays the same and is replaced when it
                    // changes.
                    val bmp = frameBmp?.takeIf { it.width == w && it.height == h }
                        ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { frameBmp = it }
                    tv.getBitmap(bmp); camera.pushFrame(bmp)
                }
            } catch (_: Exception) {}
            handler.postDelayed(this, 125)
        }
    }
    /**
     * Polls the snapshot every 1.5 s until `pulsing` is cleared.
     */
    private val pulse = object : Runnable { override fun run() { if (!pulsing) return; read(); handler.postDelayed(this, 1500) } }
    private val heartbeat = object : Runnable {
        override fun run() { if (!pulsing || ended) return
            Api.matchHeartbeat(ctx, matchId) { res ->
                ((res as? Api.Res.Ok)?.json)?.optLong("heartbeatIntervalMs", 0L)?.takeIf { it in 2_000..30_000 }?.let { heartbeatMs = it }
            }
            handler.postDelayed(this, heartbeatMs) }
    }
    /**
     * Redraws every 0.5 s so the visit clock ticks between polls; `render` skips the draw when
     * nothing changed.
     */
    private val clock = object : Runnable { override fun run() { if (!pulsing) return; render(); handler.postDelayed(this, 500) } }

    // ==== Render =========================================================

    private fun visitsOf(side: Int): Pair<Int?, Int?> {
        // From the current leg's rows, the last scored row not marked current gives the previous
        // visit, and the current row gives the open visit's score. Rows without a score for this
        // side are skipped.
        val snap = snap() ?: return null to null
        val rows = snap.optJSONArray("currentLegVisits") ?: return null to null
        val key = if (side == 1) "player1Score" else "player2Score"
        var prev: Int? = null; var curr: Int? = null
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            if (row.isNull(key) || !row.has(key)) continue
            if (row.optBoolean("isCurrent", false)) curr = row.optInt(key) else prev = row.optInt(key)
        }
        return prev to curr
    }

    private var lastRendered: MatchViewState? = null

    /** Builds the view state and draws it only when it differs from the last one drawn. */
    private fun render() {
        val snap = snap()
        val phase = phase()
        val mySide = mySide()
        val myTurn = myTurn()
        // The dart tiles show during my turn and while the board is held after a visit.
        val showDarts = myTurn || holding

        val turnPid = snap?.str("currentThrowerSideParticipantId")
        val players = listOf(1, 2).map { side ->
            val p = snap?.optJSONObject(if (side == 1) "player1" else "player2")
            val mine = side == mySide
            val visits = visitsOf(side)
            val fromDarts = myDarts.sumOf { it.points }
            var remaining = remainingOf(side)
            val name = p?.str("displayName") ?: if (mine) "You" else opponent
            val legs = snap?.optInt(if (side == 1) "legsP1" else "legsP2", 0) ?: 0
            //while my visit is open: the server's remaining, else the visit start minus the darts so far
            if (mine && myDarts.isNotEmpty()) {
                // The server's remaining comes first. Otherwise, from a start of 101 with 60 and
                // 20 thrown, 21 is shown, while darts worth more than the start show the start
                // unchanged.
                remaining = serverRemaining ?: if (visitStart - fromDarts >= 0) visitStart - fromDarts else visitStart
            }
            val avg = snap?.optDouble(if (side == 1) "avgP1" else "avgP2", 0.0)?.takeIf { it > 0 }
            // My own row loses the turn marker during a hand-over, even while the snapshot still
            // names me.
            val onTurn = phase == OnlinePhase.GAME && turnPid != null && turnPid == p?.str("participantId") && (!mine || !handedOver)
            // My row shows the local visit total, the opponent's row the server's current visit
            // score, and my row shows nothing before my first dart.
            val visitScore = if (mine && myDarts.isNotEmpty()) fromDarts else if (!mine) visits.second else null
            PlayerRow(name, legs, remaining, visits.first, avg, onTurn, visitScore)
        }

        val slots = (0..2).map { i ->
            when {
                !showDarts -> DartTile.Empty
                i < myDarts.size -> myDarts[i].let { DartTile.Read(it.points, it.label) }
                // The next-dart marker shows only in the first empty slot, during my unheld turn,
                // while the eye is reading.
                myTurn && !holding && i == myDarts.size && eyeState is EyeState.Reading -> DartTile.Next
                else -> DartTile.Empty
            }
        }

        val visitSeconds = visitClockSecondsLeft(
            isoMs(meta?.str("onlineThrowDeadlineAt")),
            meta?.optLong("serverTimeMs", System.currentTimeMillis()) ?: System.currentTimeMillis(),
            metaAt, System.currentTimeMillis()
        )
        val phaseText = when (phase) {
            OnlinePhase.GAME -> (if (myTurn) "your visit" else "$opponent's visit").let {
                if (visitSeconds != null) "$it ${clockText(visitSeconds)}" else it
            }
            OnlinePhase.BULL_UP -> bullUpLine(false, bullRound(), bullActiveIsMe(), bullStarterIsMe(), opponent)
            OnlinePhase.ENDED -> "match over"
            OnlinePhase.WAITING -> "opening the match…"
        }

        val cameraLine = when {
            !cameraAllowed() -> "camera off"
            camera.mine == MatchCamera.Phase.ERROR ->
                camera.mineError ?: "your video stopped"
            camera.mine != MatchCamera.Phase.LIVE ->
                "starting your video…"
            !camera.opponentLive -> "waiting for $opponent's video"
            else -> null
        }

        // Parts that are null (no camera issue, no note) are left out of the joined line.
        val scoreboard = listOfNotNull(formatLine, phaseText, cameraLine, note).joinToString(" · ")

        liveLeft.text = "● LIVE"
        //an ended match dims the pill
        val pillColor = if (ended) 0x52FFFFFF.toInt() else 0xFFFE5C5D.toInt()
        if (liveLeft.currentTextColor != pillColor) { liveLeft.setTextColor(pillColor); liveLeft.background = flat(ctx.dpf(999), T.alpha(pillColor, 0.12), T.alpha(pillColor, 0.3)) }
        // The numbers read here default to 0 when the snapshot or a key is missing.
        liveRight.text = onlineInfoRight(snap?.optInt("startingScore", 0) ?: 0, snap?.optInt("legsToWin", 0) ?: 0, snap?.optInt("legsP1", 0) ?: 0, snap?.optInt("legsP2", 0) ?: 0, ended)
        //the visit clock moves from the phase line to the right of the chip
        val seconds = if (phase == OnlinePhase.GAME) phaseText.substringAfterLast(' ').takeIf { ':' in it } else null
        val word = if (seconds != null) phaseText.removeSuffix(" $seconds") else phaseText
        phaseLeft.text = word.uppercase()
        phaseRight.text = seconds ?: ""
        //the chip is highlighted while it is my throw
        val myActiveTurn = myTurn || (phase == OnlinePhase.BULL_UP && bullActiveIsMe() == true)
        phaseLeft.setTextColor(if (myActiveTurn) 0xFF84E9FE.toInt() else 0x99FFFFFF.toInt())
        phaseChip.background = if (myActiveTurn)
            LayerDrawable(arrayOf<Drawable>(homeWell(ctx, 12), flat(ctx.dpf(12), T.alpha(0xFF22D3EE.toInt(), 0.06), T.alpha(0xFF22D3EE.toInt(), 0.55))))
        else homeWell(ctx, 12)
        val strip = listOfNotNull(cameraLine, note).joinToString(" · ").uppercase()
        noteLine.text = strip; noteLine.visibility = if (strip.isEmpty()) View.GONE else View.VISIBLE

        //the opponent's camera shows while it is not my throw
        val faceplant = when (phase) {
            // During the game the opponent's video is wanted when it is not my turn and the board
            // is not held; at the bull-up, when the active thrower is known to be the opponent.
            OnlinePhase.GAME -> !myTurn && !holding
            OnlinePhase.BULL_UP -> bullActiveIsMe() == false
            else -> false
        }
        // Without an initialised renderer, or while the sheet is open, the video is hidden
        // whatever `pipMode` says.
        val pip = if (!remoteReady || gearOpen) PipMode.NONE
                  else pipMode(faceplant, camera.opponentLive, remoteEnabled, ended)
        val vis = if (pip == PipMode.NONE) View.GONE else View.VISIBLE
        val lp0 = remoteView.layoutParams; val lp = lp0 as? FrameLayout.LayoutParams
        val want = if (pip == PipMode.SMALL) FrameLayout.LayoutParams(ctx.dp(96), ctx.dp(72), Gravity.TOP or Gravity.END).apply { topMargin = ctx.dp(8); rightMargin = ctx.dp(8) }
                   else FrameLayout.LayoutParams(-1, -1)
        //layout params are only set when the size changes
        if (lp == null || lp.width != want.width || lp.height != want.height) remoteView.layoutParams = want
        if (remoteView.visibility != vis) remoteView.visibility = vis

        val hint = if (myTurn && !holding) {
            // My row's remaining, which already includes the open visit's darts, is paired with
            // the darts left in the visit: with one dart thrown, 2.
            onlineCheckoutHint(players.getOrNull(mySide - 1)?.remaining ?: 0, 3 - myDarts.size, doubleOut())
        } else null

        val state = MatchViewState(scoreboard, players, hint, slots, eyeState, message, calibrateLabel,
            calibrateEnabled, false, correcting, false)
        // The view state is compared with `==`, so an unchanged state skips the screen's redraw.
        if (state == lastRendered) return
        lastRendered = state
        screen.render(state)
    }
}
