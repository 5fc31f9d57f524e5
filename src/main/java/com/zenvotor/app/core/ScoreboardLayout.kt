/*
 * Holds the chosen scale, column choice and history row count, and derives each element's size on
 * demand as its base size times that scale.
 */
package com.zenvotor.app.core

data class ScoreboardLayout(val scale: Double, val columns: Boolean, val rows: Int) {
    // Sizes below are the base sizes × scale.
    val remaining: Double get() = BOARD_BASE_REMAINING * scale
    val name: Double      get() = BOARD_BASE_NAME      * scale
    val statLabel: Double get() = BOARD_BASE_STAT_LABEL * scale
    val statValue: Double get() = BOARD_BASE_STAT_VALUE * scale
    val throwScore: Double get() = BOARD_BASE_THROW_SCORE * scale
    val throwNumber: Double get() = BOARD_BASE_THROW_NUMBER * scale
    val header: Double get() = BOARD_BASE_HEADER    * scale
    val legTitle: Double get() = BOARD_BASE_LEG_TITLE * scale
    val rowHeight: Double get() = BOARD_BASE_ROW * scale
    val avatar: Double   get() = BOARD_BASE_AVATAR * scale
    /**
     * At scale 1 the remaining total glances to about 1.81 m, under 2.37, so false.
     */
    val oche: Boolean    get() = glanceMeters(remaining) >= OCHE_METERS
}
