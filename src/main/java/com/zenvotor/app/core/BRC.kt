/*
 * Holds a second set of layout constants, most named as in BR and mostly smaller, though LIVE_LIFT
 * is larger here, plus extra widths and spacings. FACE is the only Int; every other member is a
 * Double.
 */
package com.zenvotor.app.core

/** Compact layout dimensions. */
object BRC {
    // Card geometry.
    const val CARD_GAP = 12.0
    const val R_CARD = 8.0
    const val PAD_V = 6.0
    const val PAD_H = 8.0
    const val FACE_GAP = 6.0
    const val R_BOX = 4.0
    const val BOX = 20.0

    // Row + rail.
    const val ROW = 26.0
    const val CONN = 18.0
    const val DOT = 6.0
    const val LINE = 1.5
    const val LIVE_LIFT = 10.0

    const val AVG_W = 40.0

    const val LEFT_W = 30.0

    const val DOT_W = 8.0

    const val PHONE_COL = 0.7

    const val SWIPE = 48.0

    const val FACE = 16

    const val ROW_PAIR = 30.0
    const val ROW_GAP = 2.0
}
