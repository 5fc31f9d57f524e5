package com.zenvotor.app.core

import kotlin.math.truncate

/**
 * Shared constants for the silhouette channel.
 */
object LabSil {
    /** Silhouette window radius in px at a 540-px frame width. */
    const val SIL_WINDOW_R_PX_540 = 67.5
    /**
     * Scales the 540-px radius to the frame width with truncation; w=1080 gives 135, and tiny
     * widths never go below 4.
     */
    fun silWindowRPx(w: Int): Int = Math.max(4, truncate(w * SIL_WINDOW_R_PX_540 / 540.0).toInt())

    /** Shift search half-span in integer px. */
    const val SIL_SHIFT_SEARCH_PX = 3

    const val SIL_EXCL_MIN_PIXELS_320 = 40
    const val SIL_EXCL_MIN_FRAC = 0.30
    const val SIL_FIT_MIN_PIXELS = 30
    const val SIL_FIT_MIN_VAR = 25.0
    const val SIL_FIT_REJECT_GRAY = 15.0

    const val SIL_OTHER_DILATE_K = 5
    const val SIL_BAND_DILATE_K = 11

    const val SIL_FOREIGN_GRAY = 15.0
    const val SIL_FOREIGN_BAND_VETO = 0.30
    const val SIL_FOREIGN_RING_VETO = 0.15

    const val SIL_GAIN_MIN = 0.5
    const val SIL_GAIN_MAX = 2.0

    const val SIL_SHIFT_GAIN = 0.95
    const val SIL_FALLBACK_GONE = 0.9
    const val SIL_FALLBACK_STANDING = 0.1
}
