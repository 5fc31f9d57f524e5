/*
 * Holds one visit's darts by slot, along with its bust flag, remaining score and optional start
 * score.
 */
package com.zenvotor.app.net

data class SsVisit(
    val id: String, val turnIndex: Int, val playerId: String?, val bust: Boolean,
    val remaining: Int?, val dartCount: Int, val slots: List<SsDart?>,
    val startValue: Int? = null,
) {
    /**
     * Drops the empty slots and orders the remaining darts by slotIndex.
     */
    val darts: List<SsDart> get() = slots.filterNotNull().sortedBy { it.slotIndex }
}
