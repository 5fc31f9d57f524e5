/*
 * Holds pixel dimensions and derives the short side, long side and aspect ratio regardless of
 * orientation.
 */
package com.zenvotor.app.core

/**
 * A concrete output dimension (pixels).
 */
data class SizeChoice(val width: Int, val height: Int) {
    val shortSide: Int get() = minOf(width, height)
    val longSide: Int get() = maxOf(width, height)
    /**
     * Long side over short side is at least 1; for example, 1080x1920 gives 1920/1080 ≈ 1.78.
     */
    val aspect: Double get() = longSide.toDouble() / shortSide
}
