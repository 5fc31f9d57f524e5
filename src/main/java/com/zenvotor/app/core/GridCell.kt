package com.zenvotor.app.core

/**
 * One cell of the group grid, seen from the row player's side, without any display formatting.
 */
sealed class GridCell {
    /**
     * Id of the underlying match, carried by every cell variant.
     */
    abstract val matchId: String

    /** Finished match. [mine]/[theirs] are the cell owner's legs; [average] the owner's
     *  average. [won] follows the recorded winner when there is one, otherwise the leg count. */
    data class Done(
        val mine: Int,
        val theirs: Int,
        val won: Boolean,
        val average: Double?,
        override val matchId: String,
    ) : GridCell()

    /**
     * Match in progress, seen from the row player's side; ordinal is its 1-based position among
     * non-cancelled, non-golden matches.
     */
    data class Live(
        val mine: Int,
        val theirs: Int,
        val average: Double?,
        val ordinal: Int,
        override val matchId: String,
    ) : GridCell()

    /**
     * Any status that is neither finished nor in_progress.
     */
    data class Wait(val ordinal: Int, override val matchId: String) : GridCell()
}
