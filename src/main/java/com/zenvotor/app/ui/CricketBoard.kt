/*
 * Scores a cricket leg dart by dart on the phone. Tapping a target key or MISS passes a dart to
 * throwDart, which updates the thrower's CricketSide against the opponent and records the dart in
 * thrown. For an OFFLINE match with an id it also sends the dart to the server. It then checks for
 * a win, passes the turn after three darts and repaints. paint rebuilds the whole layout from
 * sides, thrown, turn, modifier and winner, so every state change ends in a paint call. The thrown
 * list is the only record of the leg: undo replays it from empty sides, and the visit count and
 * MPR are both derived from it.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zenvotor.app.core.CRICKET_ROWS
import com.zenvotor.app.core.CricketRow
import com.zenvotor.app.core.CricketSide
import com.zenvotor.app.core.MISS_DART
import com.zenvotor.app.core.PDart
import com.zenvotor.app.core.applyCricketDart
import com.zenvotor.app.core.cricketKeyAllowed
import com.zenvotor.app.core.cricketDartMarks
import com.zenvotor.app.core.cricketLegWon
import com.zenvotor.app.core.cricketMprLabel
import com.zenvotor.app.core.cricketRowState
import com.zenvotor.app.core.cricketTargetLabel
import com.zenvotor.app.net.Api

/**
 * Indexed by side number, 0 or 1, for the name highlight, the mark glyphs and the winner line.
 */
internal val SIDE_COLOR = intArrayOf(0xFF22D3EE.toInt(), 0xFFFB923C.toInt())
private const val CRK_BG = 0xFF03060A.toInt()
private const val CRK_CELL = 0xFF0E1420.toInt()
private const val CRK_EDGE = 0x1FFFFFFF
private const val BOT_DART_MS = 900L
private const val BOT_PAUSE_MS = 900L
private const val POLL_MS = 3_000L

/**
 * A cricket leg scored dart by dart on this phone: the marks grid of both sides, a key per
 * target with single, double and treble, miss and undo. Closing every number with at least the
 * other side's points wins the leg. A match on the server ([CricketSpec.matchId] set) also gets
 * each dart sent while the viewer may score it.
 */
class CricketMatchScreen(ctx: Context, private val nav: Nav, private val spec: CricketSpec) : Screen(ctx) {

    override val parentTitle: String? get() = spec.eventName.ifBlank { "Practice" }
    override val hidesBottomBar = true

    private val names = spec.names ?: listOf("Player 1", "Player 2")
    /**
     * One name gives a single side that never passes the turn, and names beyond two get no side.
     */
    private val sides = Array(names.size.coerceIn(1, 2)) { CricketSide() }
    /** Every dart of the leg in order, with the side that threw it, for undo. */
    private val thrown = ArrayList<Pair<Int, PDart>>()
    private var turn = 0
    /**
     * 1, 2 or 3 for single, double or treble; throwDart sets it back to 1 after each dart.
     */
    private var modifier = 1
    private var winner: Int? = null
    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(CRK_BG) }

    override fun view(): View = ScrollView(ctx).apply { addView(body); paint() }

    /**
     * Counts the darts at the end of thrown that belong to the side at turn. For thrown sides
     * [0,0,0,1,1] with turn 1, the last other-side dart is at index 2, so 5 - 3 = 2. If no dart is
     * from another side, indexOfLast gives -1 and every dart counts.
     */
    private fun dartsInVisit(): Int = thrown.size - thrown.indexOfLast { it.first != turn }.let { if (it < 0) 0 else it + 1 }

    private fun paint() {
        // paint appends every view, so the old ones must go first.
        body.removeAllViews()
        val pad = ctx.dp(12)
        body.setPadding(pad, pad, pad, pad)
        val head = ctx.row(0, ctx.dp(8))
        // take keeps extra names from getting a column.
        names.take(sides.size).forEachIndexed { i, n ->
            head.addView(ctx.column(0, ctx.dp(2)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(ctx.label(n, TY.BODY_L, if (i == turn && winner == null) SIDE_COLOR[i] else T.TEXT_SECONDARY, true))
                addView(ctx.number("${sides[i].points}", TY.SCORE_L, T.TEXT))
                // Marks per round over the side's darts of the leg.
                val mine = thrown.filter { it.first == i }
                addView(ctx.caption("MPR " + cricketMprLabel(mine.sumOf { cricketDartMarks(it.second) }, mine.size)))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        body.addView(head)
        CRICKET_ROWS.forEach { t ->
            val row = ctx.row(0, ctx.dp(6))
            // Only two sides can make a row dead; a single side's rows never dim.
            val state = if (sides.size == 2) cricketRowState(t, sides[0], sides[1]) else null
            // Marks and saved get the same value, so kept equals shown and no mark is faded on
            // this board.
            row.addView(CricketMarkView(ctx, sides[0].on(t), sides[0].on(t), SIDE_COLOR[0], state == CricketRow.DEAD),
                LinearLayout.LayoutParams(0, ctx.dp(34), 1f))
            row.addView(key(cricketTargetLabel(t), 0) { throwDart(keyDart(t)) }, LinearLayout.LayoutParams(0, ctx.dp(34), 1f))
            if (sides.size == 2) row.addView(CricketMarkView(ctx, sides[1].on(t), sides[1].on(t), SIDE_COLOR[1], state == CricketRow.DEAD),
                LinearLayout.LayoutParams(0, ctx.dp(34), 1f))
            body.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(6) })
        }
        // Copied to a local so the var winner can be used as a non-null index.
        val w = winner
        if (w != null) {
            body.addView(ctx.label("${names[w]} wins the leg", TY.TITLE_L, SIDE_COLOR[w], true).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(14) })
            spec.again?.let { again -> body.addView(ctx.uiPrimary("Play again") { nav.pop(); again() }) }
            body.addView(ctx.uiSecondary("Done") { nav.pop(); spec.medleyBack?.invoke() })
            // Returning here leaves out the keypad, so no dart or undo can follow a win. Because
            // of this, undo never needs to clear winner.
            return
        }
        val mods = ctx.row(0, ctx.dp(8))
        // Tapping a modifier repaints only to move the highlight to the chosen key.
        listOf("S" to 1, "D" to 2, "T" to 3).forEach { (text, m) ->
            mods.addView(key(text, if (m == modifier) 1 else 0) { modifier = m; paint() }, LinearLayout.LayoutParams(0, ctx.dp(44), 1f))
        }
        mods.addView(key("MISS", 0) { throwDart(MISS_DART) }, LinearLayout.LayoutParams(0, ctx.dp(44), 1f))
        mods.addView(key("UNDO", 0) { undo() }, LinearLayout.LayoutParams(0, ctx.dp(44), 1f))
        body.addView(mods, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(14) })
        // The modulo matters for a single side, whose visit count never resets. After 4 darts, 4 %
        // 3 + 1 shows dart 2.
        body.addView(ctx.caption("${names[turn]} · dart ${dartsInVisit() % 3 + 1} of 3"),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
    }

    /** The tapped target under the chosen modifier; a treble bull is a double bull. */
    private fun keyDart(t: Int): PDart = PDart(t, if (cricketKeyAllowed(t, modifier)) modifier else 2)

    private fun throwDart(d: PDart) {
        if (winner != null || !spec.mayScore) return
        // With one side, the opponent is a new empty CricketSide each time.
        val other = if (sides.size == 2) sides[1 - turn] else CricketSide()
        sides[turn] = applyCricketDart(sides[turn], other, d)
        thrown += turn to d
        modifier = 1
        // Only the failure reply is handled. The local leg has already moved on and is not rolled
        // back.
        if (spec.matchId.isNotBlank() && spec.kind == CricketSpec.Kind.OFFLINE) {
            Api.matchThrow(ctx, spec.matchId, d.segment, d.multiplier) { r ->
                if (r is Api.Res.Err) body.uiSnackbar(r.message, T.RED)
            }
        }
        // The win is checked first, so the winning side keeps the turn. The count includes the
        // dart just added, so the third dart of a visit passes the turn.
        if (cricketLegWon(sides[turn], other)) winner = turn
        else if (dartsInVisit() >= 3 && sides.size == 2) turn = 1 - turn
        paint()
    }

    /** Takes the last dart back and replays the leg without it. */
    private fun undo() {
        if (thrown.isEmpty()) return
        val last = thrown.removeAt(thrown.lastIndex)
        // Each dart's effect depends on the other side's state, so both sides restart empty and
        // every remaining dart is applied again in its order.
        for (i in sides.indices) sides[i] = CricketSide()
        thrown.forEach { (s, d) -> sides[s] = applyCricketDart(sides[s], if (sides.size == 2) sides[1 - s] else CricketSide(), d) }
        // Turn goes back to whoever threw the removed dart. With thrown [0,0,0] and turn 1, undo
        // leaves [0,0] with turn 0, and the caption shows dart 3 of 3.
        turn = last.first
        paint()
    }

    private fun key(text: String, lit: Int, action: () -> Unit): View = ctx.label(text, TY.BODY_L, T.TEXT, true).apply {
        gravity = Gravity.CENTER
        // A non-zero lit gives the accent tint that marks the chosen modifier.
        background = flat(ctx.dpf(10), if (lit != 0) T.alpha(T.ACCENT, 0.2) else CRK_CELL, CRK_EDGE)
        isClickable = true
        setOnClickListener { action() }
    }
}
