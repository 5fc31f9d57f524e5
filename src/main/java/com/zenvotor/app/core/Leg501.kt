package com.zenvotor.app.core

/**
 * A 501 leg: remaining scores, the double-out finish rule,
 * busts, checkout suggestions and averages.
 */
class Leg501(val startScore: Int = 501, playerCount: Int = 2, val doubleOut: Boolean = true) {

    /** Deep snapshot of the live state at the first dart of a visit, so the
     *  visit can be rebuilt if a shown dart is corrected. */
    private class VisitMark(
        val remaining: IntArray,
        val turn: Int,
        val visitStart: Int,
        val historySizes: IntArray,
        val winner: Int?,
    )

    /** True while a corrected visit replays its darts through [throwDart]
     *  (must not re-capture or re-clear the mark). */
    private var replaying = false
    /** The first-dart snapshot of the currently live visit. */
    private var mark: VisitMark? = null

    val remaining = IntArray(playerCount) { startScore }
    val visit = mutableListOf<Dart>()   // darts thrown since the last visit close
    var turn = 0
        private set
    var winner: Int? = null
        private set

    private var visitStart = startScore          // score at the start of the open visit
    private val history = List(playerCount) { mutableListOf<Int>() }  // scored per closed visit
    private val historyDarts = List(playerCount) { mutableListOf<Int>() }  // darts in that visit
    /** Darts shown to the player for the OPEN visit. Unlike [visit], this
     *  survives the visit being closed, so the shown line stays until it is
     *  cleared or the next visit starts. */
    private val shown = mutableListOf<Dart>()
    fun shownVisit(): List<Dart> = shown.toList()
    /** Ends the shown visit. The scoring visit is untouched. */
    fun clearShownVisit() { shown.clear(); mark = null }

    private fun markNow() {
        mark = VisitMark(
            remaining.copyOf(),
            turn,
            visitStart,
            IntArray(history.size) { history[it].size },
            winner,
        )
    }

    /** Replaces (or, for a null [dart], removes) a shown dart of the live
     *  visit and replays the visit from its first-dart snapshot. */
    fun correctShownVisit(index: Int, dart: Dart?): Boolean {
        // No snapshot exists after switchPlayer or clearShownVisit, so nothing can be corrected
        // and state is left untouched.
        val m = mark ?: return false
        if (index !in shown.indices) return false
        // Built from a copy of shown before it is cleared, so removing the last dart replays an
        // empty visit.
        val corrected = shown.toMutableList().apply {
            if (dart == null) removeAt(index) else this[index] = dart
        }
        // Restore the state from before the visit's first dart.
        for (i in remaining.indices) remaining[i] = m.remaining[i]
        turn = m.turn
        visitStart = m.visitStart
        winner = m.winner
        for (p in history.indices) {
            // Both lists are trimmed to the same recorded size, since every closed visit or bust
            // adds to both together.
            while (history[p].size > m.historySizes[p]) history[p].removeAt(history[p].size - 1)
            while (historyDarts[p].size > m.historySizes[p]) historyDarts[p].removeAt(historyDarts[p].size - 1)
        }
        visit.clear(); shown.clear()
        replaying = true
        try {
            for (d in corrected) {
                // Replay stops when the visit closes, busts or wins, so corrected darts after that
                // point are dropped.
                if (throwDart(d).visitClosed || winner != null) break
            }
        } finally { replaying = false }
        // Replay never calls markNow, so this keeps the pre-visit snapshot for any further
        // correction.
        mark = m   // later corrections of this visit restore the same snapshot
        return true
    }

    fun visitTotal() = visit.sumOf { it.points }

    fun dartsInLeg() = historyDarts.sumOf { it.sum() } + visit.size

    fun lastVisit(player: Int) = history[player].lastOrNull()

    fun average(player: Int): Double? {
        val darts = history[player]
        if (darts.isEmpty()) return null
        val thrown = historyDarts[player].sum()
        // Without recorded darts this falls back to points per visit; otherwise 105 points over 6
        // darts gives 105 * 3 / 6 = 52.5.
        return if (thrown <= 0) darts.sum().toDouble() / darts.size
        else darts.sum().toDouble() * 3 / thrown
    }

    fun checkout(): String? =
        if (doubleOut) checkoutWithin(remaining[turn], 3 - visit.size) else null

    fun throwDart(d: Dart): DartResult {
        if (winner != null) {
            // The dart is not recorded, and visitClosed is true, which also ends a correction
            // replay.
            return DartResult(DartOutcome.SCORED, remaining[turn], true)  // leg already won
        }
        // A new visit drops the line still shown from the previous one.
        if (!replaying && visit.isEmpty() && shown.isNotEmpty()) shown.clear()
        // Fresh visit: snapshot the pre-dart state for correction replays.
        if (!replaying && visit.isEmpty() && shown.isEmpty()) markNow()
        // Set on the first dart so a bust can restore the score from the start of the visit.
        if (visit.isEmpty()) visitStart = remaining[turn]

        visit.add(d)
        shown.add(d)
        val newScore = remaining[turn] - d.points
        return when {
            newScore == 0 -> {
                if (doubleOut && !isDoubleLabel(d.label)) bust()
                else {
                    remaining[turn] = 0
                    // The visit scores everything left at its start, e.g. 40 left and D20 records
                    // 40.
                    history[turn].add(visitStart)   // a checkout scores its full value
                    historyDarts[turn].add(visit.size)
                    winner = turn
                    visit.clear()
                    DartResult(DartOutcome.LEG_WON, 0, true)
                }
            }
            // In double-out, a remainder of 1 cannot be finished, so it busts like going below
            // zero.
            newScore < 0 || (doubleOut && newScore == 1) -> bust()
            else -> {
                remaining[turn] = newScore
                val closed = visit.size >= 3
                if (closed) closeVisit()
                DartResult(DartOutcome.SCORED, newScore, closed)
            }
        }
    }

    private fun bust(): DartResult {
        // A bust undoes every dart of the visit, records 0 scored, and still counts its darts.
        remaining[turn] = visitStart
        history[turn].add(0)
        historyDarts[turn].add(visit.size)
        visit.clear()
        nextTurn()
        return DartResult(DartOutcome.BUST, visitStart, true)
    }

    /** Scores the visit and moves to the next player; a no-op once the
     *  leg is won. */
    fun closeVisit() {
        if (winner != null) return
        history[turn].add(visitStart - remaining[turn])
        historyDarts[turn].add(visit.size)
        visit.clear()
        nextTurn()
    }

    private fun nextTurn() {
        // Wraps from the last player back to player 0.
        turn = (turn + 1) % remaining.size
        visitStart = remaining[turn]
    }

    /** Closes the open visit (scoring the darts thrown so far) and hands the
     *  turn over. With no open visit, just advances the turn. */
    fun switchPlayer() {
        if (visit.isNotEmpty()) closeVisit() else nextTurn()
        // The shown visit is obsolete.
        shown.clear()
        // The switched-to visit takes a fresh correction snapshot.
        mark = null
    }
}
