/*
 * Turns board events into sync ops while tracking how many darts were posted in the current visit
 * and whether a throw already handed the turn over. dart, boardClear and switchPlayer all read and
 * reset that shared state, and adopt overwrites it. Once the mirror is broken or over, every event
 * returns no ops.
 */
package com.zenvotor.app.core

/**
 * Mirrors the server's turn state so each board event maps to the sync ops to
 * post. The first mismatch breaks the mirror and it stops producing ops.
 */
class MatchMirror {

    /**
     * Counts darts sent since the last handover and resets whenever the turn passes.
     */
    private var postedInVisit = 0
    /**
     * Set by a bust or a leg-winning dart, so the next clear or switch posts nothing.
     */
    private var serverPassedTurn = false
    var broken: String? = null
        private set
    var over = false
        private set

    /**
     * Each event method checks this first and returns an empty list when it is false.
     */
    val live: Boolean get() = broken == null && !over

    // Only the first break reason is kept.
    private fun breakWith(reason: String): List<SyncOp> {
        if (broken == null) broken = reason
        return emptyList()
    }

    fun dart(
        slotIndex: Int,
        label: String,
        mmX: Double,
        mmY: Double,
        outcome: DartOutcome,
    ): List<SyncOp> {
        if (!live) return emptyList()
        if (slotIndex !in 0..2) return breakWith("dart slot $slotIndex is outside 0..2")
        if (serverPassedTurn) return breakWith("a dart arrived while the turn was already handed over")

        val dart = serverDartFor(label) ?: return breakWith("unknown dart label \"$label\"")
        postedInVisit++

        val busted = outcome == DartOutcome.BUST
        val legWon = outcome == DartOutcome.LEG_WON
        // A bust or a won leg ends the visit, so the count restarts and the op is marked terminal.
        val passesTurn = busted || legWon
        if (passesTurn) {
            serverPassedTurn = true
            postedInVisit = 0
        }
        return listOf(
            SyncOp.ThrowAt(
                slotIndex = slotIndex,
                segment = dart.segment,
                multiplier = dart.multiplier,
                mmX = mmX,
                mmY = mmY,
                terminal = passesTurn,
            )
        )
    }

    fun boardClear(): List<SyncOp> {
        if (!live) return emptyList()
        if (serverPassedTurn) {
            serverPassedTurn = false
            postedInVisit = 0
            return emptyList()
        }
        // With zero posted darts there is nothing to advance, so a clear is ignored instead of
        // breaking the mirror.
        if (postedInVisit == 0) return emptyList() // already swept
        postedInVisit = 0
        return listOf(SyncOp.AdvanceTurn(force = true))
    }

    fun switchPlayer(): List<SyncOp> {
        if (!live) return emptyList()
        if (serverPassedTurn) {
            serverPassedTurn = false
            postedInVisit = 0
            return emptyList()
        }
        // Unlike boardClear, an empty visit here breaks the mirror.
        if (postedInVisit == 0) return breakWith("the turn was passed without a single dart — the server cannot skip a visit")
        postedInVisit = 0
        return listOf(SyncOp.AdvanceTurn(force = true))
    }

    /**
     * A mirror that is already broken is never also marked over.
     */
    fun matchOver() { if (broken == null) over = true }

    // The adopted dart count is clamped to 0..3.
    fun adopt(postedInVisit: Int, serverPassedTurn: Boolean, over: Boolean) {
        // For example, 5 becomes 3 and -1 becomes 0.
        this.postedInVisit = postedInVisit.coerceIn(0, 3)
        this.serverPassedTurn = serverPassedTurn
        this.over = over
    }
}
