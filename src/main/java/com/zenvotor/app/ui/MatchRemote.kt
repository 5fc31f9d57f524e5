/*
 * Tracks which device scores one match and shows that in a strip that hides itself when there is
 * nothing to say. After start, two self-rescheduling runnables on the main looper take turns: a 5
 * second poll reads the device list, and a 15 second heartbeat claims the lead while the camera
 * screen is active here. Both keep the match id in boundId, and bind resets all per-match flags
 * when that id changes. Server answers update leadHere, refusedBy, yielded and requestPending, and
 * every path ends in paint, which renders the strip and calls onChange. Callers must pair start
 * with stop, and a generation counter drops answers that arrive after either.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.MatchDevice
import com.zenvotor.app.core.MatchDevices
import com.zenvotor.app.core.MatchRemoteKind
import com.zenvotor.app.core.MatchTakeoverAsk
import com.zenvotor.app.core.matchCorrectedText
import com.zenvotor.app.core.matchDevicesOf
import com.zenvotor.app.core.matchEditVerdict
import com.zenvotor.app.core.matchHeartbeatTakeover
import com.zenvotor.app.core.matchRefusalAfterPoll
import com.zenvotor.app.core.matchRefusalOf
import com.zenvotor.app.core.matchRemoteLine
import com.zenvotor.app.core.matchTakeoverAskTitle
import com.zenvotor.app.core.matchTakeoverKey
import com.zenvotor.app.core.matchTakeoverStillPending
import com.zenvotor.app.core.matchTakeoverToAsk
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.jsonAt
import org.json.JSONObject

/**
 * One match, as seen from this device.
 *
 * Polls which device scores the match, heartbeats while the camera screen scores here, shows a
 * strip when scoring happens elsewhere, and lets this device ask to take scoring over.
 */
class MatchRemote(
    private val ctx: Context,
    private val matchId: () -> String?,
    /** Whether the camera scoring screen is active on this device. */
    private val cameraHere: () -> Boolean,
    /** Whether the take over action may be offered. */
    private val mayTakeOver: Boolean = true,
    /** Called when another device takes scoring from this one. */
    private val onLostScoring: (MatchDevice) -> Unit = {},
    private val onChange: () -> Unit = {},
) {
    /** The strip. It manages its own visibility, so a caller just drops it into its column. */
    val view: LinearLayout = LinearLayout(ctx).apply {
        // Starts hidden; only paint decides when the strip appears.
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ctx.dp(48)
        setPadding(ctx.dp(12), ctx.dp(6), ctx.dp(8), ctx.dp(6))
        background = homeWell(ctx, 14)
        visibility = View.GONE
    }

    // Tint and text colour are rewritten by paint, so these are only the colours used before the
    // first paint.
    private val glyph: ImageView = icon(ctx, R.drawable.ic_board, 0xFF8A94AD.toInt(), 18)
    private val text: TextView = ctx.label("", 13.5f, 0x99FFFFFF.toInt()).apply {
        gravity = Gravity.CENTER_VERTICAL
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }
    // Tapping this starts takeOver; paint shows it only when the current line offers a takeover.
    private val action: View = dsOutlinePill(ctx, "Take over scoring", 0xFF22D3EE.toInt()) { takeOver() }

    init {
        view.addView(glyph.free(), LinearLayout.LayoutParams(ctx.dp(18), ctx.dp(18)))
        view.addView(
            text.free(),
            LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = ctx.dp(10) },
        )
        view.addView(action, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = ctx.dp(8) })
    }

    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    /** Bumped on start and on stop, so a late answer can never touch a screen that moved on. */
    private var gen = 0

    private var boundId: String? = null
    private var lastFetched: MatchDevices? = null

    /** This device handed scoring to another one on purpose. */
    private var yielded = false
    /** This device holds the scoring lead. */
    private var leadHere = false
    /** A takeover this device asked for and has not been answered yet. */
    private var requestPending = false
    /** The last edit mark this device told the user about, so each correction shows once. */
    private var lastEditMs: Long? = null
    // Passed to matchEditVerdict on the first poll after a bind, then cleared, so that first read
    // is told apart from later ones.
    private var firstEditRead = true
    /** A takeover already put to the user, so the sheet does not come back for it. */
    private var askedKey: String? = null
    /** A path the backend turned down, so we stop asking for it on every cycle. */
    private var pollOff = false
    // Set when the backend will not seat this device for heartbeats; like pollOff it is cleared
    // only by bind on a new match id.
    private var beatOff = false

    // Non-null means another device refused this one, which also makes cameraMayScore false.
    private var refusedBy: MatchDevice? = null
    // Blocks a second takeover request while one is in flight; the callback always clears it.
    private var busy = false

    private val poll = object : Runnable {
        override fun run() {
            if (!running) return
            // Rescheduling comes first, so the loop keeps running through the early returns below
            // until stop.
            handler.postDelayed(this, 5000)
            val id = matchId() ?: return
            bind(id)
            // Only a different match id clears pollOff, so a match the backend turned down stays
            // quiet.
            if (pollOff) return
            // Captures the generation. For example, if start sets gen to 1 and stop raises it to
            // 2, a late answer with at = 1 is ignored.
            val at = gen
            Api.matchDevices(ctx, id) { r ->
                if (!running || at != gen) return@matchDevices
                when (r) {
                    is Api.Res.Ok -> onDevices(matchDevicesOf { r.json.jsonAt(it) })
                    // 400, 401, 403 or 404: the backend will not serve this match, so stop asking.
                    is Api.Res.Err -> if (r.code == 400 || r.code == 401 || r.code == 403 || r.code == 404) {
                        pollOff = true
                        paint()
                    }
                }
            }
        }
    }

    private val beat = object : Runnable {
        override fun run() {
            if (!running) return
            // Heartbeats run every 15 seconds, three poll cycles each.
            handler.postDelayed(this, 15000)
            val id = matchId() ?: return
            bind(id)
            // Skipped turns still keep the loop scheduled, so heartbeats resume once the camera is
            // back or the match changes.
            if (beatOff || yielded || !cameraHere()) return
            val at = gen
            Api.matchDevicesHeartbeat(ctx, id) { r ->
                if (!running || at != gen) return@matchDevicesHeartbeat
                when (r) {
                    is Api.Res.Ok -> {
                        // Scoring was handed away while the heartbeat was in flight; leaving wins.
                        if (yielded) return@matchDevicesHeartbeat
                        refusedBy = null
                        requestPending = false
                        leadHere = true
                        // An Ok heartbeat means this device leads, so true is passed as the lead
                        // flag when choosing a takeover to ask about.
                        val takeover = matchHeartbeatTakeover { r.json.jsonAt(it) }
                        val ask = matchTakeoverToAsk(
                            takeover,
                            true,
                            lastFetched?.mySessionId,
                            askedKey,
                        )
                        if (ask != null) ask(ask)
                        paint()
                    }
                    is Api.Res.Err -> {
                        // Only a 409 body is read as a refusal naming the device that holds
                        // scoring; any other error falls through to the seat checks.
                        val by = if (r.code == 409) matchRefusalOf { r.body.jsonAt(it) } else null
                        if (by != null) {
                            refused(by)
                        } else if (r.reason == "session_required" || r.code == 403 || r.code == 404) {
                            // The backend will not seat this device, so stop sending heartbeats.
                            beatOff = true
                        }
                    }
                }
            }
        }
    }

    fun start() {
        if (!running) {
            running = true
            // Raising gen on start discards answers to requests sent before an earlier stop.
            gen++
            handler.post(poll)
            handler.post(beat)
        }
    }

    fun stop() {
        if (running) {
            running = false
            gen++
            handler.removeCallbacksAndMessages(null)
            // The lead is released only if this device held it.
            releaseIfLead()
        }
    }

    /** The camera screen stopped, so give up the lead if this device holds it. */
    fun cameraStopped() {
        // The loops keep running, so polling continues and heartbeats pause through the cameraHere
        // check.
        releaseIfLead()
        paint()
    }

    /** Send a heartbeat now, for after an action this device just took. */
    fun beatNow() {
        if (!running) return
        // Removing before posting makes the beat run now and restart its 15 second cycle, not run
        // twice in parallel.
        handler.removeCallbacks(beat)
        handler.post(beat)
    }

    /** Another device holds scoring and this one was refused. */
    fun refused(by: MatchDevice) {
        // refusedBy is null before the first refusal, so a repeat refusal does not count as live.
        val wasLive = refusedBy == null
        refusedBy = by
        leadHere = false
        // The caller hears about it only once per refusal.
        if (wasLive) onLostScoring(by)
        paint()
    }

    private fun releaseIfLead() {
        if (!leadHere) return
        leadHere = false
        // boundId comes first, so the release goes to the match where the lead was actually held.
        val id = boundId ?: matchId() ?: return
        Api.matchDevicesRelease(ctx, id)
    }

    private fun bind(id: String) {
        // Called on every cycle, so it does nothing until the match id changes.
        if (boundId == id) return
        // A different match now. Leave the old one so its lead is not left held here.
        releaseIfLead()
        boundId = id
        lastFetched = null
        refusedBy = null
        yielded = false
        requestPending = false
        lastEditMs = null
        firstEditRead = true
        askedKey = null
        pollOff = false
        beatOff = false
    }

    /** Whether the camera screen is allowed to score. */
    val cameraMayScore: Boolean
        get() = !yielded && refusedBy == null

    private fun pollNow() {
        if (!running) return
        // Runs a poll now and restarts its 5 second cycle.
        handler.removeCallbacks(poll)
        handler.post(poll)
    }

    private fun onDevices(d: MatchDevices) {
        lastFetched = d
        // matchRefusalAfterPoll decides from the fresh list whether the earlier refusal still
        // stands.
        refusedBy = matchRefusalAfterPoll(d, refusedBy)
        // A takeover this device asked for is settled once the server no longer reports it pending.
        if (requestPending && !matchTakeoverStillPending(d)) {
            requestPending = false
            // If the requested lead arrived, the earlier hand-off no longer applies.
            if (d.iAmLead) yielded = false
        }
        // A yielded device never counts as leading, even if the server still names it lead.
        leadHere = d.iAmLead && !yielded
        val edit = matchEditVerdict(d.lastEdit, d.mySessionId, lastEditMs, firstEditRead)
        firstEditRead = false
        // The mark advances on every poll, so the same edit is not reported twice.
        lastEditMs = edit.markMs
        if (edit.show && edit.label != null) {
            // A correction a scorer made, named, so the number changing is not a mystery.
            view.uiSnackbar(matchCorrectedText(edit.label))
        }
        // askedKey is passed so a takeover already put to the user is not asked again.
        val ask = matchTakeoverToAsk(d.takeover, leadHere, d.mySessionId, askedKey)
        if (ask != null) ask(ask)
        paint()
    }

    private fun takeOver() {
        val id = matchId() ?: return
        if (busy) return
        busy = true
        val at = gen
        Api.matchDevicesTakeover(ctx, id) { r ->
            busy = false
            if (!running || at != gen || matchId() != id) {
                // A lead handed over at once to a screen that stopped or moved on is given back.
                if ((!running || matchId() != id) && r is Api.Res.Ok && r.json?.optBoolean("pending", false) != true) Api.matchDevicesRelease(ctx, id)
                return@matchDevicesTakeover
            }
            when (r) {
                is Api.Res.Ok -> {
                    val j = r.json
                    // A missing body is treated like an immediate hand-over.
                    if (j != null && j.optBoolean("pending", false)) {
                        requestPending = true
                    } else {
                        // The server handed the lead over straight away.
                        requestPending = false
                        yielded = false
                        refusedBy = null
                        leadHere = true
                    }
                }
                is Api.Res.Err -> view.uiSnackbar(
                    r.message.ifBlank { "Couldn't take over scoring. Try again." },
                    0xFFF87171.toInt(),
                )
            }
            paint()
            // Polls and beats at once, so the strip and the lead catch up with the new request
            // without waiting for the next cycle.
            pollNow()
            beatNow()
        }
    }

    private fun answer(allow: Boolean, t: MatchTakeoverAsk) {
        val id = matchId() ?: return
        Api.matchDevicesTakeoverAnswer(ctx, id, allow) { r ->
            if (r is Api.Res.Ok && allow) {
                val d = matchDevicesOf { r.json.jsonAt(it) }
                // The allow moved the lead away, so stop scoring here.
                if (!d.iAmLead) {
                    yielded = true
                    leadHere = false
                    lastFetched = d
                    // The caller is told the lead went to the device that asked.
                    onLostScoring(MatchDevice(t.sessionId, t.label))
                }
            }
            paint()
            pollNow()
        }
    }

    private fun ask(t: MatchTakeoverAsk) {
        // The key is stored before the sheet opens, so polls that land while it is showing do not
        // open it again.
        askedKey = matchTakeoverKey(t)
        uiConfirmSheet(
            ctx,
            matchTakeoverAskTitle(t.label),
            "If you allow it, the darts are scored on that device and this one stops reading the board.",
            "Allow",
            "Keep scoring",
            false,
            { answer(false, t) },
            { answer(true, t) },
        )
    }

    private fun paint() {
        // After polling was turned down the strip shows nothing, unless there is a refusal to
        // report.
        val line = if (pollOff && refusedBy == null) null else matchRemoteLine(
            lastFetched,
            cameraHere() || yielded,
            refusedBy,
            requestPending,
            mayTakeOver,
        )
        val show = line != null && line.kind != MatchRemoteKind.NONE && line.text != null
        if (show) {
            text.text = line!!.text
            // Lost and scored-elsewhere lines are drawn in amber; other lines use the neutral
            // colours.
            val warn = line.kind == MatchRemoteKind.LOST || line.kind == MatchRemoteKind.SCORED_ELSEWHERE
            text.setTextColor(if (warn) 0xFFE0A800.toInt() else 0x99FFFFFF.toInt())
            glyph.setColorFilter(if (warn) 0xFFE0A800.toInt() else 0xFF8A94AD.toInt())
            action.visibility = if (line.takeOver) View.VISIBLE else View.GONE
        }
        val vis = if (show) View.VISIBLE else View.GONE
        // Visibility is set only when it changes.
        if (view.visibility != vis) view.visibility = vis
        // onChange runs on every paint, even when the strip stays hidden.
        onChange()
    }
}

/** [jsonAt] called on the object it reads. */
internal fun JSONObject?.jsonAt(path: String): Any? = jsonAt(this, path)
