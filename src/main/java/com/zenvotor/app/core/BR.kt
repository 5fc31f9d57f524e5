/*
 * Holds one set of layout constants as compile-time values: Double dimensions for card geometry
 * and for row and rail spacing, plus Float values for type sizes. Each is const, so it is inlined
 * where used and carries no state.
 */
package com.zenvotor.app.core

/** Layout dimensions. */
object BR {
    const val COL_MIN = 200.0

    // Card geometry.
    const val CARD_GAP = 16.0
    const val R_CARD = 8.5
    const val PAD_V = 8.0
    const val PAD_H = 10.0
    const val FACE_GAP = 9.0
    const val R_BOX = 4.5
    const val BOX = 26.0

    // Row + rail.
    const val ROW = 30.0
    const val CONN = 32.0
    const val PEEK = 26.0
    const val DOT = 8.0
    const val LINE = 1.5
    const val LIVE_LIFT = 7.0
    const val ROW_GAP = 6.0

    // Type sizes.
    const val SCORE_SP = 13f
    const val AVG_SP = 9f
    const val NAME_SP = 11f
    const val SUB_SP = 11.5f
    const val HEAD_SP = 16f
    const val LIVE_SP = 8.5f
}
