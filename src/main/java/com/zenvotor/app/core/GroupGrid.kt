package com.zenvotor.app.core

/**
 * Pairing index over a group's matches, ignoring cancelled and golden ones.
 */
class GroupGrid(private val members: List<String>, matches: List<GridMatch>) {
    /**
     * Cancelled and golden matches never get a cell and take no ordinal number.
     */
    private val real = matches.filter { it.status != "cancelled" && !it.golden }
    // 1-based position of each kept match
    private val ordinal = real.withIndex().associate { (i, m) -> m.id to (i + 1) }

    /**
     * First match between a and b in either seat order; a later duplicate pairing is never shown.
     */
    private fun find(a: String, b: String): GridMatch? = real.firstOrNull {
        (it.player1Id == a && it.player2Id == b) || (it.player1Id == b && it.player2Id == a)
    }

    fun cell(row: Int, col: Int): GridCell? {
        val a = members.getOrNull(row) ?: return null
        val b = members.getOrNull(col) ?: return null
        // Empty ids and the diagonal, a player against themselves, yield no cell.
        if (a.isEmpty() || b.isEmpty() || a == b) return null
        val m = find(a, b) ?: return null
        val iP1 = m.player1Id == a
        val mine = if (iP1) m.legs1 else m.legs2
        val theirs = if (iP1) m.legs2 else m.legs1
        val rawAvg = if (iP1) m.avg1 else m.avg2
        // A zero or negative average counts as absent.
        val avg = rawAvg?.takeIf { it > 0 }
        // A recorded winner decides; without one, a leg tie such as 3–3 counts as not won.
        val won = m.winnerId?.let { it == a } ?: (mine > theirs)
        val ord = ordinal[m.id] ?: 0
        return when (m.status) {
            in GRID_DONE -> GridCell.Done(mine, theirs, won, avg, m.id)
            "in_progress" -> GridCell.Live(mine, theirs, avg, ord, m.id)
            else -> GridCell.Wait(ord, m.id)
        }
    }
}
