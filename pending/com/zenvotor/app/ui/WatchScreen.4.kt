package com.zenvotor.app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.core.BreakAction
import com.zenvotor.app.core.BreakPhase
import com.zenvotor.app.core.LeaveStep
import com.zenvotor.app.core.breakPhase
import com.zenvotor.app.core.breakView
import com.zenvotor.app.core.clockText
import com.zenvotor.app.core.leaveNextStep
import com.zenvotor.app.core.liveAverageText
import com.zenvotor.app.core.visitClockSecondsLeft
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Perf
import com.zenvotor.app.net.str
import java.time.Instant
import java.util.ArrayList
import org.json.JSONObject

class WatchScreen(
    private val matchId: String,
    private val face1: WatchFace?,
    private val face2: WatchFace?,
    private val online: Boolean,
    private val practice: WatchPractice?,
    private val tablet: Boolean,
) : Screen() {
    private var bullPending = false
    private var botThrowing = false
    private var wonByVisit = false
    private var wonSeenInSnapshot = false
    private var onlineNote: String? = null
    private var onlineBusy = false

    private var myAvatar: String? = null
    private var myAvatarAsked = false

    // state
    private var stamp = ""
    internal lateinit var body: LinearLayout
    private val avgViews = ArrayList<TextView>(2)
    private var clockView: TextView? = null
    // Patches the current board in place; false asks for a full redraw.
    private var boardInPlaceFn: ((JSONObject, Int, WatchFace?, WatchFace?) -> Boolean)? = null
    private var live: JSONObject? = null
    private var serverLive: JSONObject? = null
    private var onlineSideNow = 0
    private var padOpen = false
    private var note: String? = null
    private var undoing = false
    private var busy = false
    private var onlineMySide = 0
    private var onlineMeta: JSONObject? = null
    private var onlineMetaAt = 0L
    private var lost = false
    private var heldElsewhere = false

    // ── Helpers ──

    private fun isoMs(iso: String?): Long? =
        try { if (iso.isNullOrBlank()) null else Instant.parse(iso).toEpochMilli() }
        catch (_: Exception) { null }

    /**
     * True only when the key is present and not JSON null. With no meta every flag is false.
     */
    private fun metaSet(k: String): Boolean =
        onlineMeta?.let { it.has(k) && !it.isNull(k) } ?: false

    private fun onlineBreak(): BreakPhase = breakPhase(
        metaSet("breakPlayer1ReadyAt"), metaSet("breakPlayer2ReadyAt"),
        metaSet("breakStartedAt"),
        metaSet("breakPlayer1ResumeAt"), metaSet("breakPlayer2ResumeAt"),
    )

    /**
     * Does nothing until the clock view and online meta both exist. During an active or resuming
     * break it shows "paused" instead of a countdown.
     */
    private fun paintClock() {
        val tv = clockView ?: return
        val m = onlineMeta ?: return
        when (onlineBreak()) {
            BreakPhase.ACTIVE, BreakPhase.RESUMING -> {
                tv.text = "paused"
                return
            }
            else -> {}
        }
        val deadlineMs = isoMs(m.str("onlineThrowDeadlineAt"))
        // If the meta has no serverTimeMs, the local clock is used as server time.
        val serverMs = m.optLong("serverTimeMs", System.currentTimeMillis())
        val left = visitClockSecondsLeft(deadlineMs, serverMs, onlineMetaAt, System.currentTimeMillis())
        tv.text = left?.let { clockText(it) } ?: ""
        // The clock turns to the warning colour at 20 seconds or less. A missing deadline clears
        // the text and keeps the normal colour.
        tv.setTextColor(if (left != null && left <= 20) -0x1F5800 else -0x66000001)
    }


    private fun onlineStrip(playing: Boolean, side: Int) {
        if (!online) return
        // While my side is unknown (0), no visit counts as mine.
        val mine = onlineMySide != 0 && side == onlineMySide
        val st = ctx.hrow(0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(ctx, 4), 0, dp(ctx, 8))
            if (playing) {
                background = homeWell(ctx, 14)
                setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            }
        }
        val txt = if (!playing || onlineMySide == 0) "" else if (mine) "Your visit" else "Opponent's visit"
        st.addView(label(ctx, txt, 13.5f, if (mine) -0xDD2C12 else -0x66000001, mine),
            LinearLayout.LayoutParams(0, -2, 1f))
        val clk = number(ctx, "", 16f, -0x66000001)
        // The clock view is kept even when not added, so paintClock always has a target after a
        // build.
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
            if (view.action != BreakAction.NONE && m != null) {
                val act = when (view.action) {
                    BreakAction.REQUEST -> "request"
                    BreakAction.CANCEL -> "cancel"
                    else -> "resume"
                }
                val lbl = if (onlineBusy) "…" else view.label
                row.addView(uiSecondary(ctx, lbl) { breakTap(act) }, LinearLayout.LayoutParams(0, -2, 1f))
            }
            val leaveButton = uiSecondary(ctx, if (onlineBusy) "…" else "Leave match") { leave() }
            leaveButton.setTextColor(-0x78E8F)
            row.addView(leaveButton, LinearLayout.LayoutParams(0, -2, 1f))
            body.addView(row, LinearLayout.LayoutParams(-1, -2))
            // The note is shown once and then cleared, so later redraws do not repeat it.
            onlineNote?.let { tellOnce(it, -0x78E8F); onlineNote = null }
        }
    }

    private fun breakTap(action: String) {
        if (onlineBusy) return
        // Marks busy and redraws before the request, so buttons show "…" and repeated taps return
        // early.
        onlineBusy = true; redraw()
        Api.matchBreak(ctx, matchId, action) { res ->
            onlineBusy = false
            // A success clears any earlier note. A failure keeps its message for onlineStrip to
            // show.
            onlineNote = (res as? Api.Res.Err)?.message
            stamp = ""; restartPulse(); redraw()
        }
    }

    // ── Leave: confirm, try the emergency abort, then fall back to a self-forfeit ──

    private fun leave() {
        if (onlineBusy) return
        ctx.uiConfirmSheet("Leave the match?",
            "Once darts are thrown, leaving counts as a loss.",
            "Leave", "Stay") { leaveNow() }
    }

    private fun leaveNow() {
        if (onlineBusy) return
        onlineBusy = true; redraw()
        // The emergency abort is tried first. leaveNextStep decides from its result whether a
        // self-forfeit is still needed.
        Api.matchAbortEmergency(ctx, matchId) { res ->
            val step = leaveNextStep(
                (res as? Api.Res.Err)?.reason,
                res is Api.Res.Ok)
            when (step) {
                LeaveStep.SELF_FORFEIT -> Api.matchSelfForfeit(ctx, matchId) { fres ->
                    val fstep = leaveNextStep(
                        (fres as? Api.Res.Err)?.reason,
                        fres is Api.Res.Ok)
                    onlineBusy = false
                    // Only a forfeit that did not go through leaves a note.
                    onlineNote = if (fstep == LeaveStep.DONE) null
                        else (fres as? Api.Res.Err)?.message
                    stamp = ""; restartPulse()
                }
                LeaveStep.DONE -> {
                    onlineBusy = false; onlineNote = null; stamp = ""
                    restartPulse()
                }
                else -> {
                    onlineBusy = false
                    // A failure with no message still gets a generic note.
                    onlineNote = (res as? Api.Res.Err)?.message ?: "Could not leave the match."
                    redraw()
                }
            }
        }
    }


    /**
     * Applies a snapshot that differs from the shown one only in the averages, by updating the
     * average labels. Anything else returns false so the caller can try another path.
     */
    private fun softApply(found: JSONObject, stamp: String): Boolean {
        val live = live ?: return false
        if (bullPending || botThrowing || avgViews.isEmpty()) return false
        if (outboxHas()) return false
        // Digests without averages must match, so scores, visits, throwers and format are
        // unchanged.
        if (digest(found, withAvg = false) != digest(live, withAvg = false)) return false
        // Solo practice shows one average row, otherwise two. The built view must match that
        // count.
        val rows = if (isSoloPractice(found)) 1 else 2
        if (avgViews.size != rows || !avgViews[0].isAttachedToWindow) return false
        for (i in 0 until rows) {
            val avg = found.optDouble("avgP${i + 1}", 0.0)
            // A zero or negative average is shown as no average.
            avgViews[i].text = liveAverageText(if (avg <= 0.0) null else avg)
        }
        this.stamp = stamp
        refreshHead(stamp)
        serverLive = found
        this.live = found
        note = null
        return true
    }

    // ── Board in place ─────────────────────────────────────────────────────

    private fun boardFrame(o: JSONObject): String {
        // Missing counts become -1, so a field missing on both sides still compares equal.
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

    private fun legStarted(o: JSONObject): Boolean {
        val visits = o.optJSONArray("currentLegVisits") ?: return false
        for (i in 0 until visits.length()) {
            val v = visits.optJSONObject(i) ?: continue
            // The leg counts as started once any visit has a score for either player.
            if (!v.isNull("player1Score") || !v.isNull("player2Score")) return true
        }
        return false
    }

    private fun facesOf(m: JSONObject): Pair<WatchFace, WatchFace> {
        val p1 = m.optJSONObject("player1")
        val p2 = m.optJSONObject("player2")
        var f1 = face1
        var f2 = face2
        val pid1 = p1?.str("participantId")
        // If face2 belongs to player1's participant, the faces are swapped so each face follows
        // its player.
        if (pid1 != null && f2?.participantId == pid1) { val t = f1; f1 = f2; f2 = t }
        return withMyAvatar(f1, p1, 1) to withMyAvatar(f2, p2, 2)
    }

    private fun swapInPlace(old: View, fresh: View): Boolean {
        val parent = old.parent as? ViewGroup ?: return false
        val i = parent.indexOfChild(old)
        if (i < 0) return false
        val lp = old.layoutParams
        parent.removeViewAt(i)
        // Reinserting at the same index with the old layout params keeps the position and sizing.
        parent.addView(fresh, i, lp)
        return true
    }

    private fun boardInPlace(found: JSONObject, stamp: String): Boolean {
        val fn = boardInPlaceFn ?: return false
        val live = live ?: return false
        // Only local, non-practice matches are patched in place.
        if (online || practice != null) return false
        if (padOpen || bullPending || botThrowing || heldElsewhere || lost
            || note != null || undoing || busy) return false
        if (outboxHas()) return false
        if (onlineSideNow == 0 || wonSide() != 0) return false
        if (!body.isAttachedToWindow) return false
        // Frame = leg/set/status/format plus the throwers' pair.
        if (boardFrame(found) != boardFrame(live)) return false
        // Both snapshots must already have scores in the current leg.
        if (!legStarted(found) || !legStarted(live)) return false
        if (modeChipsLine(found) != modeChipsLine(live)) return false
        if (rulesChipsLine(found) != rulesChipsLine(live)) return false
        val wasUndo = headUndoEnabled()
        val t0 = if (Perf.on(ctx)) Perf.now() else 0L
        // From here the snapshot is committed. Any later fallback must redraw and return true, not
        // false.
        this.stamp = stamp
        refreshHead(stamp)
        serverLive = found
        outboxSync(found)
        this.live = overlaid(found)
        note = null
        // A visit-won flag is dropped only after a snapshot once showed the win and this one no
        // longer does.
        if (wonSide() != 0) wonSeenInSnapshot = true
        else if (wonByVisit && wonSeenInSnapshot) { wonByVisit = false; wonSeenInSnapshot = false }
        val myLive = this.live ?: run { redraw(); return true }
        val side = sideOf(myLive)
        if (side == 0 || wonSide() != 0 || outboxHas()) { redraw(); return true }
        // A change in undo availability needs the header rebuilt, so it falls back to a full
        // redraw.
        if (headUndoEnabled() != wasUndo) { redraw(); return true }
        val status = myLive.str("status") ?: "in_progress"
        if (status != "in_progress") { redraw(); return true }
        val (nf1, nf2) = facesOf(myLive)
        if (!fn(myLive, side, nf1, nf2)) { redraw(); return true }
        onlineSideNow = side
        if (t0 > 0) Perf.log(ctx, "board in place: ${Perf.now() - t0} ms (tablet=${tablet}), no full rebuild")
        return true
    }

    // ── Freshness ──

    private fun visitsDigest(o: JSONObject): String {
        val v = o.optJSONArray("currentLegVisits") ?: return ""
        fun sc(e: JSONObject, k: String): String = if (e.isNull(k)) "n" else e.optInt(k).toString()
        val sb = StringBuilder()
        for (i in 0 until v.length()) {
            val e = v.optJSONObject(i) ?: continue
            val cur = e.optBoolean("isCurrent", false)
            // A current visit with no points yet, or with null scores (read as 0), is skipped. Its
            // row appearing alone does not change the digest.
            if (cur && e.optInt("player1Score", 0) == 0 && e.optInt("player2Score", 0) == 0) continue
            // A missing visitNumber falls back to the 1-based array position.
            sb.append(e.optInt("visitNumber", i + 1)).append(':')
                .append(sc(e, "player1Score")).append(':').append(sc(e, "player2Score"))
                .append(':').append(if (cur) 'c' else 'p').append(';')
        }
        return sb.toString()
    }

    private fun digest(o: JSONObject, withAvg: Boolean = true): String {
        val r1 = o.optInt("remainingP1", -1); val r2 = o.optInt("remainingP2", -1)
        val l1 = o.optInt("legsP1", -1); val l2 = o.optInt("legsP2", -1)
        val s1 = o.optInt("setsP1", -1); val s2 = o.optInt("setsP2", -1)
        // Averages are compared in tenths, e.g. 45.27 and 45.31 both become 453 and do not count
        // as a change.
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
        if (myAvatarAsked || !Config.signedIn(ctx)) return
        // The flag is set before the request, so a failed or blank reply is not retried.
        myAvatarAsked = true
        Api.myProfile(ctx) { res ->
            val url = (res as? Api.Res.Ok)?.json?.str("avatarUrl")?.takeIf { it.isNotBlank() }
            if (url != null) { myAvatar = url; redraw() }
        }
    }

}
