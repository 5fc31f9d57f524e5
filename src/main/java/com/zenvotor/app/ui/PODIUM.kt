/*
 * Shared podium dimensions, text sizes and colours, kept as constants.
 */
package com.zenvotor.app.ui

/** Podium sizes, text sizes and medal colours. */
object PODIUM {
    const val FACE = 54
    const val FACE_ONE = 58
    const val GAP = 6
    const val PLINTH_H = 30
    const val MARK_H = 62
    const val RING = 3
    const val NAME_SP = 14f
    const val NAME_MIN_SP = 10.5f
    const val AVG_SP = 14f
    const val RADIUS = 16
    const val FACE_SHARED = 44

    /**
     * Place 1 is gold, place 2 is silver, and any other value, including 0 or a negative, is
     * bronze.
     */
    fun medal(place: Int): Int = when (place) {
        1 -> GOLD; 2 -> SILVER; else -> BRONZE
    }

    const val SILVER = 0xFFC9D6EE.toInt()
    const val GOLD   = 0xFFF2C031.toInt()
    const val BRONZE = 0xFFF08A3C.toInt()
    const val AVG    = 0xFFB9C3D6.toInt()
}
