/*
 * Holds layout constants for one screen: Double gaps, sizes and paddings, plus the Float values
 * TITLE_SP and SUB_SP. Nothing here is computed; each value is a compile-time const inlined at its
 * use, so no call order matters.
 */
package com.zenvotor.app.core

/** Board screen dimensions. */
object BULL {
    const val GAP_TITLE = 6.0
    const val HEADER = 28.0
    const val GAP_SUB = 14.0
    const val GAP_BADGE = 10.0
    const val GAP_STRIP = 10.0
    const val GAP_TARGET = 10.0
    const val BADGE = 30.0
    const val FACE = 40.0
    const val CARD_PAD = 10.0
    const val CARD_GAP = 10.0
    const val LINE = 1.171
    const val STRIP = 56.0
    const val STRIP_FACE = 44.0
    const val TARGET = 128.0
    const val BUTTON = 42.0
    const val VS = 30.0
    const val BUDGET = 540.0
    const val PAD_TOP = 16.0
    const val PAD_SIDE = 12.0
    const val PAD_BOTTOM = 14.0
    const val TITLE_SP = 21f
    const val SUB_SP = 13.5f
}
