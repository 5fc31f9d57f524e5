package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.core.ATC_BULL_STEP
import com.zenvotor.app.core.DartCellState
import com.zenvotor.app.core.MISS_DART
import com.zenvotor.app.core.PDart
import com.zenvotor.app.core.atcCleared
import com.zenvotor.app.core.atcTargetLabel
import com.zenvotor.app.core.atcVisitCells
import com.zenvotor.app.core.hitRate
import com.zenvotor.app.core.keypadDart
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

/**
 * Around the Clock on this phone: each dart is entered as a single, double, treble or miss at the
 * current target; a hit moves the target on, and the bull after 20 ends the game. The game is
 * recorded on the server as an around-the-clock training match, dart by dart.
 */
class PracticePlayScreen(ctx: Context, private val nav: Nav) : Screen(ctx) {

    override val parentTitle: String get() = "Practice"

    private var target = 1
    private var darts = 0
    private var hits = 0
    /** The target the visit opened on and its darts so far. */
    private var visitStart = 1
    private val visit = ArrayList<PDart>()
    /** A game's match and its darts not yet on the server, sent one at a time in order. */
    private class Recording { var matchId: String? = null; val unsent = ArrayList<PDart>(); var sending = false }
    private lateinit var rec: Recording
    private val body = ctx.column(ctx.dp(16), ctx.dp(12))

    private val done get() = target > ATC_BULL_STEP

    override fun view(): View = body.also { paint(); record() }

    /** Starts a new game's recording; the last game's darts still go on to its own match. */
    private fun record() {
        val g = Recording().also { rec = it }
        Api.trainingAroundClock(ctx, "solo", null, null) { r -> g.matchId = (r as? Api.Res.Ok)?.json?.str("matchId"); send(g) }
    }

    private fun send(g: Recording) {
        val id = g.matchId ?: return
        val d = g.unsent.firstOrNull() ?: return
        if (g.sending) return
        g.sending = true
        Api.trainingThrow(ctx, id, d.segment, d.multiplier) { r -> g.sending = false; if (r is Api.Res.Ok) { g.unsent.removeAt(0); send(g) } }
    }

    private fun paint() {
        body.removeAllViews()
        body.addView(ctx.label("Around the clock", TY.DISPLAY, T.TEXT, true))
        body.addView(AtcBoardRing(ctx, target, done), LinearLayout.LayoutParams(-1, ctx.dp(220)))
        val line = ctx.row(0, ctx.dp(12))
        line.addView(AtcProgressRing(ctx, atcCleared(target, done), T.ACCENT, !done), LinearLayout.LayoutParams(ctx.dp(44), ctx.dp(44)))
        line.addView(ctx.label(
            if (done) "Done in $darts darts · ${hitRate(hits, darts)}"
            else "Target ${atcTargetLabel(target)} · dart ${darts % 3 + 1} of 3 · ${hitRate(hits, darts)}",
            TY.BODY_L, T.TEXT))
        body.addView(line)
        val cells = ctx.row(0, ctx.dp(8))
        atcVisitCells(visitStart, visit, done || visit.size >= 3).first.forEach { c ->
            cells.addView(ctx.label(c.label, TY.BODY_L, when (c.state) {
                DartCellState.HIT -> T.GREEN
                DartCellState.CURRENT -> T.ACCENT
                else -> T.TEXT_SECONDARY
            }, c.state == DartCellState.HIT).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        body.addView(cells)
        if (done) {
            body.addView(ctx.uiPrimary("Play again") { target = 1; darts = 0; hits = 0; visitStart = 1; visit.clear(); paint(); record() })
            body.addView(ctx.uiSecondary("Back") { nav.pop() })
            return
        }
        val keys = ctx.row(0, ctx.dp(8))
        val bull = target == ATC_BULL_STEP
        val options = if (bull) listOf("25" to 1, "BULL" to 2) else listOf("S" to 1, "D" to 2, "T" to 3)
        options.forEach { (text, m) ->
            keys.addView(key(text) { throwDart(if (bull) PDart(25, m) else keypadDart(target, m)) }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        keys.addView(key("MISS") { throwDart(MISS_DART) }, LinearLayout.LayoutParams(0, -2, 1f))
        body.addView(keys)
    }

    private fun throwDart(d: PDart) {
        if (visit.size >= 3) { visit.clear(); visitStart = target }
        visit += d; darts++
        val next = atcVisitCells(visitStart, visit, false).second
        if (next > target) hits++
        target = next
        rec.unsent += d; send(rec)
        paint()
    }

    private fun key(text: String, action: () -> Unit): View = ctx.label(text, TY.TITLE_M, T.TEXT, true).apply {
        gravity = Gravity.CENTER
        setPadding(0, ctx.dp(14), 0, ctx.dp(14))
        background = flat(ctx.dpf(12), T.EDGE_SOFT, T.EDGE)
        isClickable = true
        setOnClickListener { action() }
    }
}
