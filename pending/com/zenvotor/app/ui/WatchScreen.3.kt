package com.zenvotor.app.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.zenvotor.app.Config
import com.zenvotor.app.core.BreakPhase
import com.zenvotor.app.core.PDart
import com.zenvotor.app.core.VideoFocus
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.MatchCamera
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/** Follows a live match board: per-dart input, the match video panel, and snapshot reading. */
class WatchScreen(

    deps: Deps,

    eventId: String,

    matchId: String,

    online: Boolean = false,

    /** Practice mode; null elsewhere. */
    private val practice: WatchPractice? = null,

    /** Whether the viewer may score an event match. */
    private val mayScoreGiven: Boolean = true

) : Screen() {

    private val eventId = eventId

    private val matchId = matchId

    private val online = online

    private val camera: MatchCamera? = deps.matchCamera

    private var focus: VideoFocus = VideoFocus.MINE

    private var remoteView: org.webrtc.SurfaceViewRenderer? = null

    private var localView: org.webrtc.SurfaceViewRenderer? = null

    private var renderersReady = false

    private var videoAllow: TextView? = null

    private var videoCaption: TextView? = null

    private var busy = false

    private var lost = false

    private var live: JSONObject? = null

    private var serverLive: JSONObject? = null

    /** The side whose turn it is. */
    private var onlineSideNow = 0

    /** The viewer's own side in an online match, 0 when unknown. */
    private var onlineMySide = 0

    /** Last online snapshot response, meta included. */
    private var onlineMeta: JSONObject? = null

    /** When onlineMeta was fetched. */
    private var onlineMetaAt = 0L

    /** Change detector for the online meta — when it shifts, the content stamp is
     *  dropped so the next snapshot repaints. */
    private var onlineMetaStamp: String? = null

    private var padNote: String? = null

    private var note: String? = null

    private var wonByVisit = false

    private var wonSeenInSnapshot = false

    private var seenHead: JSONObject? = null

    private var headStamp: String? = null

    private var stamp = ""

    private var pdMod = 1

    private var typed: String? = null

    private var askDarts: List<Int>? = null

    private val pdDarts = arrayListOf<PDart>()

    private val pdRecorded = arrayListOf<PDart>()

    private var pdEditSlot: Int? = null

    private var pdInFlight = 0

    private var medley = false

    private var optimistic = false

    private val pdModKeys = arrayListOf<TextView>()

    private var pdKeyBg: Drawable? = null

    private var pdKeyFace: Typeface? = null

    internal val pulseHandler = Handler(Looper.getMainLooper())

    internal var pulseGen = 0

    private fun paintPerDart(): Boolean {
        // Paints only when exactly three keys exist and are attached; false means nothing was
        // painted.
        if (pdModKeys.size == 3 && pdModKeys[0].isAttachedToWindow) {
            pdModKeys.forEachIndexed { i, b ->
                val mod = i + 1
                if (pdMod == mod) {
                    b.background = flat(dpf(ctx, 12), 0xFF00E68A.toInt(), 0xFF00E68A.toInt())
                    b.setTextColor(0xFF141005.toInt())
                    b.typeface = Fonts.strong
                } else {
                    // A fresh mutated copy per key keeps keys from sharing one drawable; with no
                    // constant state the background is left as is.
                    pdKeyBg?.constantState?.newDrawable()?.mutate()?.let { b.background = it }
                    b.setTextColor(0xFFF2F5F9.toInt())
                    pdKeyFace?.let { b.typeface = it }
                }
            }
            return true
        }
        return false
    }

    private fun pdUndo() {
        // Undo waits for any request or in-flight dart, and needs at least one dart.
        if (busy || pdInFlight > 0 || pdDarts.isEmpty()) return
        if (pdEditSlot != null) {
            // Cancel the correction.
            pdEditSlot = null
        } else {
            pdDarts.removeAt(pdDarts.size - 1)
        }
        padNote = null
        redraw()
    }

    private fun setInputMode(side: Int, perDart: Boolean) {
        // One mode change at a time; busy also blocks undo.
        if (busy) return
        val mode = if (perDart) "per_dart" else "per_visit"
        busy = true
        redraw()
        Api.matchInputMode(ctx, matchId, "player$side", mode) { r ->
            busy = false
            if (r is Api.Res.Ok) {
                // The local board copy gets the new mode at once, ahead of the next snapshot.
                live?.put("player${side}InputMode", mode)
                pdResetVisit()
                pdMod = 1
                typed = ""
                askDarts = emptyList()
            } else {
                padNote = (r as Api.Res.Err).message
            }
            redraw()
        }
    }

    /**
     * 0 is PERMISSION_GRANTED.
     */
    private fun cameraAllowed(): Boolean =
        ctx.checkSelfPermission("android.permission.CAMERA") == 0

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
        // The local view is added last and sits on top; paintVideo picks the shown one by
        // visibility.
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
        val allow = uiSecondary(ctx, "Allow the camera") {
            (ctx as? Activity)?.requestPermissions(arrayOf("android.permission.CAMERA"), 4202)
        }
        // Hidden until paintVideo finds the camera permission missing.
        allow.visibility = View.GONE
        videoAllow = allow
        box.addView(allow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
        return box
    }

    private fun startVideo() {
        val camera = camera ?: return
        // Without permission only the prompt is painted; the camera is not started.
        if (!cameraAllowed()) {
            paintVideo()
            return
        }
        // Renderers are initialised once per start; stopVideo resets the flag so a later start
        // initialises them again.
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
        // Attached only after the renderers have the camera's EGL context.
        camera.attach(localView, remoteView)
        camera.start()
        paintVideo()
    }

    private fun stopVideo() {
        // The camera stops before the renderers are released.
        camera?.stop()
        if (renderersReady) {
            // Release failures are ignored.
            try { remoteView?.release() } catch (e: Exception) {}
            try { localView?.release() } catch (e: Exception) {}
            renderersReady = false
        }
    }

    private fun paintVideo() {
        val camera = camera ?: return
        val allowed = cameraAllowed()
        videoAllow?.visibility = if (allowed) View.GONE else View.VISIBLE
        val mine = focus == VideoFocus.MINE
        // INVISIBLE rather than GONE keeps both full-frame surfaces laid out while one is shown.
        localView?.visibility = if (mine) View.VISIBLE else View.INVISIBLE
        remoteView?.visibility = if (mine) View.INVISIBLE else View.VISIBLE
        // A missing permission wins over any camera phase.
        val self = when {
            !allowed -> "your camera is off \u2014 online matches are played on camera"
            camera.mine == MatchCamera.Phase.LIVE -> "your camera is live"
            camera.mine == MatchCamera.Phase.ERROR -> camera.mineError ?: "your camera stopped"
            else -> "starting your camera\u2026"
        }
        val other = if (camera.opponentLive) "opponent's camera is live" else "waiting for the opponent's camera"
        videoCaption?.text = (if (mine) "YOUR BOARD" else "OPPONENT'S BOARD") + " \u00b7 " + self + " \u00b7 " + other
        // Amber when the camera is off or has failed.
        videoCaption?.setTextColor(
            if (allowed && camera.mine != MatchCamera.Phase.ERROR) 0xFF8A94AD.toInt() else 0xFFE0A800.toInt()
        )
    }

    private val mayScore: Boolean
        get() {
            if (practice != null) {
                // Practice blocks scoring only on the bot's turn; botSide 0 means no bot.
                if (practice.botSide != 0 && onlineSideNow == practice.botSide) return false
            } else {
                if (!online) return mayScoreGiven
                // An unknown side (0) or the opponent's turn blocks scoring, as do the ACTIVE and
                // RESUMING break phases.
                if (onlineMySide == 0 || onlineSideNow != onlineMySide) return false
                val phase = onlineBreak()
                if (phase == BreakPhase.ACTIVE || phase == BreakPhase.RESUMING) return false
            }
            return true
        }

    private fun perDart(m: JSONObject?, side: Int): Boolean =
        side != 0 && m?.str("player${side}InputMode") == "per_dart"

    private val eventMatch: Boolean
        get() = practice == null && !online

    private val pulse = object : Runnable {
        override fun run() {
            // The generation is captured so a read begun before restartPulse cannot reschedule,
            // leaving one live loop.
            val gen = pulseGen
            readSnapshot { r ->
                if (gen != pulseGen) return@readSnapshot
                // True ends the loop without rescheduling.
                if (applySnapshot(r)) return@readSnapshot
                pulseHandler.postDelayed(this, SCOREBOARD_TICK_MS)
            }
        }
    }

    private fun restartPulse() {
        // Bumping the generation voids any read still out; removeCallbacks drops a pending tick.
        pulseGen++
        pulseHandler.removeCallbacks(pulse)
        pulseHandler.post(pulse)
    }

    private fun refreshHead(forStamp: String) {
        // No head fetch for online matches or when signed out.
        if (online || !Config.signedIn(ctx)) return
        Api.matchScoringState(ctx, matchId) { r ->
            if (stamp != forStamp) return@matchScoringState   // a newer board landed first
            val raw = (r as? Api.Res.Ok)?.json?.optJSONObject("head")
            val id = raw?.str("visitId")
            // A head without a visitId is stored as null; a missing dartCount reads as 0.
            seenHead = if (raw == null || id == null) null
                else JSONObject().put("visitId", id)
                    .put("dartCount", raw.optInt("dartCount", 0))
            // Ties the head to the board it was fetched for; undoExpect returns it only while that
            // board is current.
            headStamp = forStamp
        }
    }

    /** What the head should read for the board we just drew — null while the fetch
     *  for it is still out. */
    private fun undoExpect(): JSONObject? =
        seenHead?.takeIf { stamp.isNotEmpty() && headStamp == stamp }

    private fun resyncIfChanged(r: Api.Res) {
        // Clearing the stamp makes the next snapshot repaint even if its digest is unchanged.
        if ((r as? Api.Res.Err)?.reason == "scoring_state_changed") { stamp = ""; restartPulse() }
    }

    internal fun applySnapshot(r: Api.Res): Boolean {
        val wasLost = lost
        // Lost only covers a failed read after a board was drawn; a failure before the first board
        // shows its message as the note instead.
        lost = r is Api.Res.Err && live != null
        // Redraws only when the lost state flips, and only over an existing board.
        if (wasLost != lost && live != null) redraw()   // the reconnecting pill
        when (r) {
            is Api.Res.Ok -> {
                // The server answered — wake an outbox retry that failed on the network.
                getOutbox()?.takeIf { it.unsent() > 0 && it.lastFailedNetwork }?.wake()
                val matches = r.json?.optJSONArray("matches")
                // Null when the response has no "matches" array or no entry carries this matchId.
                val mine = if (matches == null) null
                    else (0 until matches.length()).firstNotNullOfOrNull { i ->
                        matches.optJSONObject(i)?.takeIf { it.str("matchId") == matchId }
                    }
                // Stale snapshots are dropped.
                if (mine != null && !takeSnapRev(mine)) return false
                if (mine == null) {
                    // Keep the last board and say why it is gone.
                    val msg = if (live != null) "This match has left the live board."
                        else "This match is not on the live board \u2014 it hasn't started yet, or it finished a while ago."
                    if (note != msg) {
                        note = msg; redraw()
                    }
                } else {
                    // Medley is only ever switched on here, never back off.
                    if (!online && practice == null && mine.optBoolean("medley", false)) medley = true
                    // Local cricket swaps to its own board before any digest work.
                    if (!online && practice == null && mine.str("gameType") == "cricket" && swapToCricket()) return true
                    val s = digest(mine)
                    // Optimistic state owns the board while a throw is in flight; a
                    // changed board may still be taken softly or in place.
                    if (optimistic || pdInFlight > 0 || (s != stamp && softApply(mine, s))
                        || (s != stamp && boardInPlace(mine, s))) return false
                    // An unchanged digest means the same board, so nothing is stored or redrawn.
                    if (s != stamp) {
                        stamp = s
                        // Runs after stamp is set, so the head callback's stamp check matches this
                        // board.
                        refreshHead(s)   // for the next undo
                        serverLive = mine
                        outboxSync(mine)
                        // wonByVisit is cleared only after a snapshot has shown a winner and a
                        // later one shows none.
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
        // False keeps the pulse going; only the cricket swap returns true and ends it.
        return false
    }

    /** Read the match this screen renders, wrapped as a one-match "matches" list.
     *  Practice overlays its own player names; online keeps the meta (status,
     *  deadlines, side) on the screen; event matches read the tournament feed. */
    internal fun readSnapshot(then: (Api.Res) -> Unit) {
        // names[0] goes to player1 and so on; a blank name keeps the server's.
        if (practice != null) Api.matchLiveSnapshot(ctx, matchId) { r ->
            if (r !is Api.Res.Ok) { then(r); return@matchLiveSnapshot }
            val m = JSONArray()
            val json = r.json
            json?.optJSONObject("match")?.let { m2 ->
                practice.names.forEachIndexed { i, name ->
                    if (name.isNotBlank()) m2.optJSONObject("player${i + 1}")?.put("displayName", name)
                }
                // With no "match" object the list is empty, which applySnapshot treats as off the
                // live board.
                m.put(m2)
            }
            // Rewrapped to the tournament feed's shape so applySnapshot reads every mode alike.
            then(Api.Res.Ok(JSONObject().put("matches", m), null, r.raw))
        } else if (!online) Api.tournamentLiveSnapshot(ctx, eventId, matchId) { then(it) }
        else Api.matchLiveSnapshot(ctx, matchId) { r ->
            if (r !is Api.Res.Ok) { then(r); return@matchLiveSnapshot }
            val meta = r.json ?: JSONObject()
            onlineMeta = meta
            onlineMetaAt = System.currentTimeMillis()
            // A missing mySide stays 0, which blocks scoring.
            onlineMySide = meta.optInt("mySide", 0)
            // Meta-only changes drop the content stamp so the next snapshot repaints.
            val stamp = listOf(meta.str("status"), meta.str("onlineThrowDeadlineAt"),
                meta.str("breakPlayer1ReadyAt"), meta.str("breakPlayer2ReadyAt"), meta.str("breakStartedAt"),
                meta.str("breakPlayer1ResumeAt"), meta.str("breakPlayer2ResumeAt")).joinToString("|")
            if (stamp != onlineMetaStamp) {
                onlineMetaStamp = stamp
                this.stamp = ""   // the next snapshot repaints in full
                // With no match in the meta applySnapshot may not repaint, so the meta change is
                // drawn here.
                if (meta.optJSONObject("match") == null) redraw()
            }
            val m = JSONArray().also { a -> meta.optJSONObject("match")?.let { a.put(it) } }
            then(Api.Res.Ok(JSONObject().put("matches", m), null, r.raw))
        }
    }
}
