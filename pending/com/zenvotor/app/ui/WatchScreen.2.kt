package com.zenvotor.app.ui

import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.core.CheckoutEvent
import com.zenvotor.app.core.PDart
import com.zenvotor.app.core.cameraClosingDart
import com.zenvotor.app.core.checkoutVisitPreview
import com.zenvotor.app.core.dartOpensIn
import com.zenvotor.app.core.handicapChipLabel
import com.zenvotor.app.core.matchStartRulesOf
import com.zenvotor.app.core.notOpenedIn
import com.zenvotor.app.core.pdartLabel
import com.zenvotor.app.core.resolveInMode
import com.zenvotor.app.core.resolveOutMode
import com.zenvotor.app.core.sideHandicapOf
import com.zenvotor.app.core.sideStartScore
import com.zenvotor.app.core.startRulesChips
import com.zenvotor.app.core.visitRefusalText
import com.zenvotor.app.core.x01ModeChips
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Perf
import com.zenvotor.app.net.str
import java.util.UUID
import org.json.JSONObject

class WatchScreen(
    private val matchId: String,
    private val tablet: Boolean,
    private val camPractice: Boolean,
) : Screen() {

    private var bullNote: String? = null
    private var bullPending = false
    private var busy = false
    private var live: JSONObject? = null
    private var wonByVisit = false
    private var stamp = ""
    internal val body = LinearLayout(ctx)
    private val remote = MatchRemote(ctx, matchId)

    // ── per-dart score entry ──
    private class PdKey(val dart: PDart, val key: String, val expect: JSONObject?)
    private val pdDarts = ArrayList<PDart>()               // pending — not yet on the server
    private val pdRecorded = ArrayList<PDart>()            // accepted server darts this visit
    private val pdKeys = HashMap<Int, PdKey>()             // position → key+dart; reused on retry
    private var pdInFlight = 0                             // darts currently on the wire
    private var pdEditSlot: Int? = null                    // pending slot being corrected
    private var pdMod = 1
    // side the pending visit is entered for
    private var pdSide = -1

    private var cameraWanted = false

    internal val pulseHandler = Handler(Looper.getMainLooper())
    internal var pulseGen = 0                              // bumped to cancel a pending pulse
    private val pulse = object : Runnable {
        override fun run() {
            remote.beatNow()
        }
    }

    private val camDarts = ArrayList<PDart>()
    private val camHost = LinearLayout(ctx)                // the camera panel
    private var padNote: String? = null

    /** The camera preview with the darts it has read, or the button that switches it on. */
    private fun paintCam() {
        if (!camPractice) return
        val pcam = pcam ?: return
        // On a tablet the preview stays in place while the camera is on.
        if (tablet) {
            if (!camOn) { camHost.removeAllViews(); return }
            // The preview is re-attached only when it sits elsewhere, so redraws do not restart
            // its layout while it is in place.
            if (pcam.view.parent != camHost) {
                camHost.removeAllViews()
                camHost.addView(free(pcam.view), LinearLayout.LayoutParams(-1, -2))
            }
            return
        }
        camHost.removeAllViews()
        if (!camOn) {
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
        val dartTxt = (0 until 3).joinToString("  ·  ") { camDarts.getOrNull(it)?.let { d -> pdartLabel(d) } ?: "—" }
        row.addView(number(ctx, dartTxt, 16f, 0xFFF2F5F9.toInt()), LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(uiTertiary(ctx, "Enter by hand") {
            cameraWanted = false; pcam.stop(); camDarts.clear(); remote.cameraStopped()
            paintCam(); redraw()
        })
        camHost.addView(row, LinearLayout.LayoutParams(-1, -2))
    }

    /** A camera detection adds a dart to the visit; returns whether it was taken. */
    private fun camDart(d: PDart): Boolean {
        // A visit never takes more than three camera darts.
        if (!camOn || busy || !mayScore || camDarts.size >= 3) return false
        if (!remote.cameraMayScore) return false
        camDarts.add(d)
        val left = camRemaining()
        val preview = if (left > 0)
            checkoutVisitPreview(left, camDarts, 3) else null
        paintCam(); if (tablet) redraw()
        // Three darts or a decided checkout complete the visit: freeze the camera.
        if (camDarts.size >= 3 || (preview?.ended == true)) pcam?.hold()
        return true
    }

    /** Takes the camera's darts off the panel and scores them — dart by dart in a
     *  per-dart match, else as one visit total. */
    private fun camClear() {
        if (!camOn || busy || camDarts.isEmpty()) return
        // The darts are copied and cleared before scoring, so a detection during the send starts a
        // new visit.
        val visit = camDarts.toList()
        camDarts.clear()
        paintCam()
        val left = camRemaining()
        val finish = if (left > 0) checkoutVisitPreview(left, visit, 3) else null
        // The closing dart is looked up only when the preview ends in a checkout.
        val finHit = if (finish?.last == CheckoutEvent.CLOSE) cameraClosingDart(left, visit) else null
        val m = live
        if (m != null && perDart(m, sideOf(m))) {
            pdSeq(visit, 0, sideOf(m))
        } else submitVisit(visit.sumOf { it.value }, finHit)
    }

    /** Deliver camera-locked darts one by one, stopping when the visit closes. */
    private fun pdSeq(darts: List<PDart>, i: Int, side: Int) {
        // Running out of darts without a close still resets the visit, because every camera dart
        // has been sent.
        if (i >= darts.size) { pdResetVisit(); finishQueue(); return }
        busy = true
        Api.matchThrow(ctx, matchId, darts[i].segment, darts[i].multiplier) { r ->
            busy = false
            if (r !is Api.Res.Ok) {
                val err = r as Api.Res.Err
                // On a refusal the remaining camera darts are not sent and the visit is left as it
                // stands.
                padNote = visitRefusalText(err.code, err.reason); redraw(); return@matchThrow
            }
            val closed = pdClosed(r)
            if (closed) { pdResetVisit(); finishQueue(); if (bullPending) checkBull(true); return@matchThrow }
            pdSeq(darts, i + 1, side)
        }
    }

    /** Did this accepted throw end the visit? Also notes a win and a required bull-off. */
    private fun pdClosed(r: Api.Res.Ok): Boolean {
        val j = r.json ?: return false
        if (j.optBoolean("matchFinished", false) || j.optBoolean("winConditionReached", false)) wonByVisit = true
        if (j.optBoolean("deciderRequired", false)) { bullPending = true; bullNote = null }
        // A bust, a third dart, a leg or match end, or a required bull-off all close the visit.
        return j.optBoolean("legFinished", false) || j.optBoolean("matchFinished", false) ||
            j.optBoolean("deciderRequired", false) ||
            j.str("result") == "bust" || j.optInt("dartNumber", 0) >= 3
    }

    private fun pdResetVisit() { pdDarts.clear(); pdRecorded.clear(); pdKeys.clear(); pdEditSlot = null }

    /** What [darts] score for [side]: nothing counts before the side has opened. */
    private fun pdScoredOf(darts: List<PDart>, side: Int): Int {
        val rules = liveInMode(); val gate = sideNotOpened(live, side)
        var open = gate == null
        // For example, with a double-in rule, single 20, double 10 and single 5 score 0 + 20 + 5 =
        // 25.
        return darts.sumOf { if (open || dartOpensIn(rules, it.segment, it.multiplier)) { open = true; it.value } else 0 }
    }

    /** The server's remaining score for [side], or -1 when not known. */
    private fun pdRemaining(side: Int): Int = live?.optInt("remainingP$side", -1) ?: -1

    /** The leg's double-out flag; true when not known. */
    private fun liveDoubleOut() = live?.optBoolean("doubleOut", true) ?: true

    /** The in-mode of [m], the live match by default. */
    private fun liveInMode(m: JSONObject? = live) =
        resolveInMode(m?.str("inMode"), m?.optBoolean("doubleIn", false))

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
        if (m == null) return null
        val chips = startRulesChips(liveRules(m), m.optInt("setsToWin", 0) > 0)
        // An empty chip list gives null, so no empty line is shown.
        return chips.joinToString(" · ").ifEmpty { null }
    }

    /** The handicap chip for participant [p] of the live match, or null. */
    private fun hcpChipOf(p: JSONObject?): String? {
        val m = live ?: return null
        val id = p?.str("participantId") ?: return null
        val side = when (id) {
            m.optJSONObject("player1")?.str("participantId") -> 1
            m.optJSONObject("player2")?.str("participantId") -> 2
            else -> return null
        }
        // Only player1 and player2 are matched. Any other participant gets no chip.
        return handicapChipLabel(liveLegStart(m), liveHandicap(m, side))
    }

    /** Shows [who] with a smaller, dimmed handicap chip behind it when there is one. */
    private fun nameWithHcp(view: TextView, who: String, p: JSONObject?): TextView {
        val chip = hcpChipOf(p) ?: return view
        val text = SpannableStringBuilder(who).append("  ")
        val start = text.length
        text.append(chip)
        text.setSpan(RelativeSizeSpan(0.62f), start, text.length, 0)
        text.setSpan(ForegroundColorSpan(0xFF8A94AD.toInt()), start, text.length, 0)
        view.text = text
        view.contentDescription = "$who, $chip"
        return view
    }

    /** Why side [side] has not opened yet, or null when it has or no side is given. */
    private fun sideNotOpened(m: JSONObject?, side: Int): String? {
        if (m != null && side != 0) {
            // A missing remaining score is passed through as -1.
            return notOpenedIn(liveInMode(m), m.optInt("remainingP$side", -1), sideLegStart(m, side))
        }
        return null
    }

    /** The x01 mode chips for the side in play, or null for cricket or when none apply. */
    private fun modeChipsLine(m: JSONObject?): String? {
        if (m == null || m.str("gameType") == "cricket") return null
        val side = sideOf(m)
        val notOpen = sideNotOpened(m, side)
        val chips = x01ModeChips(liveInMode(m), liveOutMode(m), notOpen != null)
        return chips.joinToString(" · ").ifEmpty { null }
    }

    /** Predicted outcome of a visit from the remaining [rem]: -1 a bust, 0 a
     *  checkout or a score that cannot be finished, 1 a plain visit. */
    private fun pdOutcome(prefix: List<PDart>, rem: Int): Int {
        // An unknown remaining (-1) counts as "not a plain visit", so pdEnded treats the first
        // pending dart as ending the visit.
        if (rem <= 0) return 0
        val out  = liveOutMode()
        val rule = liveInMode()
        val side = live?.let { sideOf(it) } ?: 0
        var open = notOpenedIn(rule, rem, sideLegStart(live, side)) == null
        var scored = 0
        for (d in prefix) {
            // Before the side opens, darts that do not open it score nothing. Once one opens it,
            // every later dart counts.
            if (!open && !dartOpensIn(rule, d.segment, d.multiplier)) continue   // scores nothing before opening
            open = true
            scored += d.value
            val after = rem - scored
            if (after < 0) return -1                                                // bust
            // Outside single-out, 1 left cannot be finished and ends the visit. For example, 32
            // left minus 20 and 11 leaves 1.
            if (after == 0 || (out != "single" && after == 1)) return 0
        }
        return 1
    }

    /**
     * Counts darts already recorded this visit, so a resumed visit still stops at three darts.
     */
    private fun pdEnded(side: Int) = pdRecorded.size + pdDarts.size >= 3 ||
        (pdDarts.isNotEmpty() && pdOutcome(pdDarts, pdRemaining(side)) != 1)

    private fun pdThrow(d: PDart, side: Int) {
        if (busy || pdInFlight > 0) return
        val edit = pdEditSlot
        // A correction replaces its slot without the ended check, so a full visit can still be
        // edited.
        if (edit != null && edit < pdDarts.size) {
            pdDarts[edit] = d
            pdEditSlot = null
        } else {
            if (pdEnded(side)) return
            pdDarts.add(d)
        }
        pdSide = side; pdMod = 1; padNote = null; redraw()
    }

    private fun pdPickSlot(i: Int) {
        if (busy || pdInFlight > 0 || i < 0 || i >= pdDarts.size) return
        // Tapping the selected slot again deselects it.
        pdEditSlot = if (pdEditSlot == i) null else i
        redraw()
    }

    private fun pdConfirm(side: Int) {
        if (busy || pdInFlight > 0 || pdDarts.isNotEmpty().not() || !pdEnded(side)) return
        val darts = pdDarts.toList()
        val rem = pdRemaining(side)
        val verdict = pdOutcome(darts, rem)
        val m0 = live
        // Tap time, for the timings logged below and in pdSend.
        val tTap = Perf.now()
        // A bust or a plain visit is shown before the server answers.
        val optimistic = when (verdict) {
            -1 -> optimisticLive(rem + 1, perDartOk = true)
            1 -> optimisticLive(darts.sumOf { it.value }, perDartOk = true)
            else -> null
        }
        // pdInFlight above zero blocks pdThrow, pdPickSlot and pdConfirm until every dart is
        // answered or the send fails.
        busy = true; pdInFlight = darts.size; pdEditSlot = null
        // Bumping pulseGen and removing the callback keeps a pending beat from running during the
        // send; restartPulse resumes it.
        pulseGen++; pulseHandler.removeCallbacks(pulse)
        if (optimistic != null) {
            live = optimistic
            // Force a full rebuild.
            stamp = ""
            // The visit is now part of the board.
            pdDarts.clear()
        }
        redraw()
        if (optimistic != null && Perf.on(ctx)) body.post {
            Perf.log(ctx, "confirm visit: turn shown ${Perf.now() - tTap} ms after tap (optimistic)")
        }
        // recAt = darts already accepted this visit, so key positions count from the start of the
        // visit.
        pdSend(darts, 0, m0, optimistic != null, tTap, side, pdRecorded.size, undoExpect())
    }

    /** Deliver pending darts one at a time. A position keeps its key while its
     *  dart is unchanged, so a resend is the same request. */
    private fun pdSend(darts: List<PDart>, i: Int, before: JSONObject?, guessed: Boolean, tTap: Long, side: Int, recAt: Int, base: JSONObject?) {
        // [before] is what a rollback restores; [base] is what the expectation is built from.
        val pos = recAt + i
        val d = darts[i]
        // A position keeps its key only while the dart there is unchanged, so a resend repeats the
        // same request; a corrected dart gets a fresh key. The expectation names the open visit
        // and the dart count it should hold, e.g. base dartCount 1 and i = 1 expect dartCount 2.
        val retryKey = pdKeys[pos]?.takeIf { it.dart == d }
            ?: PdKey(d, UUID.randomUUID().toString(),
                base?.str("visitId")?.let { JSONObject().put("visitId", it).put("dartCount", base.optInt("dartCount", 0) + i) }
            ).also { pdKeys[pos] = it }
        Api.matchThrow(ctx, matchId, d.segment, d.multiplier, retryKey.expect, retryKey.key) { r ->
            if (r is Api.Res.Ok) {
                // Never below zero, even if answers arrive after a failure reset the count.
                pdInFlight = maxOf(0, pdInFlight - 1)
                if (pdClosed(r) || i + 1 >= darts.size) {
                    Perf.log(ctx, "confirm visit: server answered ${Perf.now() - tTap} ms after tap")
                    // The visit ends when the server closes it or after the last pending dart,
                    // whichever comes first.
                    pdInFlight = 0; busy = false
                    pdResetVisit(); finishQueue(guessed); if (bullPending) checkBull(true)
                } else pdSend(darts, i + 1, before, guessed, tTap, side, recAt, base)
            } else {
                pdFailed(darts, i, before, guessed, side, base, r as Api.Res.Err)
            }
        }
    }

    /** A dart was refused: undo the optimistic board, then drop the visit, or —
     *  when the refusal may be transient — ask the server what it holds now. */
    private fun pdFailed(darts: List<PDart>, i: Int, before: JSONObject?, guessed: Boolean, side: Int, base: JSONObject?, err: Api.Res.Err) {
        pdInFlight = 0
        // Roll back only when an optimistic board was shown; otherwise live already holds the
        // server's view.
        if (guessed && before != null) live = before
        // Forces a full rebuild so the rolled-back board is redrawn.
        stamp = ""
        padNote = visitRefusalText(err.code, err.reason)

        // Network failures (code -1), server errors and a request still in progress may have been
        // applied anyway, so the server's state decides what is kept. busy stays true until that
        // answer arrives.
        if (err.code == -1 || err.code >= 500 || err.reason == "idempotency_in_progress") {
            redraw()
            Api.matchScoringState(ctx, matchId) { given ->
                busy = false
                val state = (given as? Api.Res.Ok)?.json
                // In the same visit, darts before i were accepted. For example, three darts
                // refused at i = 1 leave one recorded and two pending for a resend.
                if (state != null && base != null && state.str("visitId") == base.str("visitId")) {
                    // Same visit still open: accepted darts stay recorded, the rest can be sent again.
                    pdRecorded.addAll(darts.take(i))
                    pdDarts.clear()
                    pdDarts.addAll(darts.drop(i))
                    pdSide = side
                } else pdResetVisit()
                redraw(); restartPulse()
            }
            return
        }

        busy = false
        pdResetVisit()
        redraw(); restartPulse()
    }
}
