package com.zenvotor.app.core

/** The match format a finished leg ends under: legs needed to win and, when positive, sets
 *  needed to win. */
data class ResultFormat(
    val legsToWin: Int,
    val setsToWin: Int,
) {
    /**
     * Zero or negative setsToWin means a legs-only match with no sets.
     */
    val usesSets: Boolean get() = setsToWin > 0
}
