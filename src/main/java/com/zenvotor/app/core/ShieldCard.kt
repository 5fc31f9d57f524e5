package com.zenvotor.app.core

import kotlin.math.max
import kotlin.math.min

/** Shield outline as an ordered polygon ring of (xPct, yPct) points. */
val SHIELD_OUTLINE: List<Pair<Double, Double>> = listOf(
    0.0 to 9.0, 9.0 to 0.0, 40.0 to 0.0, 50.0 to 6.5, 60.0 to 0.0, 91.0 to 0.0,
    100.0 to 9.0, 100.0 to 85.0, 50.0 to 100.0, 0.0 to 85.0,
)

val SHIELD_BAND_WORDMARK = ShieldBand(topPct = 9.0, bottomPct = 13.5, sideInsetPct = 8.0)
val SHIELD_BAND_OVR = ShieldBand(topPct = 16.5, bottomPct = 41.0, sideInsetPct = 7.5)
val SHIELD_BAND_IDENTITY = ShieldBand(topPct = 58.0, bottomPct = 69.5, sideInsetPct = 7.5)
val SHIELD_BAND_STATS = ShieldBand(topPct = 70.5, bottomPct = 84.0, sideInsetPct = 7.0)
val SHIELD_BAND_FOOT = ShieldBand(topPct = 86.5, bottomPct = 90.0, sideInsetPct = 26.0, mayEnterTaper = true)

val SHIELD_BANDS: List<Pair<String, ShieldBand>> = listOf(
    "wordmark" to SHIELD_BAND_WORDMARK,
    "ovr" to SHIELD_BAND_OVR,
    "identity" to SHIELD_BAND_IDENTITY,
    "stats" to SHIELD_BAND_STATS,
    "foot" to SHIELD_BAND_FOOT,
)

const val SHIELD_ASPECT = 1.48

/** Graphic type scale — fraction of card width. */
const val SHIELD_TYPE_OVR_NUMBER = 0.152
const val SHIELD_TYPE_NAME = 0.068
const val SHIELD_TYPE_STAT_VALUE = 0.064
const val SHIELD_TYPE_OVR_LABEL = 0.040
const val SHIELD_TYPE_STAT_LABEL = 0.029
const val SHIELD_TYPE_WORDMARK = 0.044
const val SHIELD_TYPE_ROLE = 0.034
const val SHIELD_TYPE_FOOT = 0.026

const val SHIELD_PORTRAIT_WIDTH_PCT = 52.0
const val SHIELD_PORTRAIT_CENTER_X_PCT = 50.0
const val SHIELD_PORTRAIT_CENTER_Y_PCT = 31.0

const val SHIELD_SAFE_TOP_PCT = 9.0
const val SHIELD_SAFE_BOTTOM_PCT = 85.0
const val SHIELD_FOOT_TEXT = "DARTS LIVES HERE"

/** Width (in % of card width) usable at a given height. */
fun shieldUsableWidthPctAt(yPct: Double): Double {
    if (yPct < SHIELD_SAFE_TOP_PCT) {
        // Corner chamfer: width grows linearly from 82 at the top edge to 100 at the safe top, so
        // y=4.5 gives 91.
        return 100.0 - ((1.0 - yPct / SHIELD_SAFE_TOP_PCT) * 9.0) * 2.0
    }
    if (yPct <= SHIELD_SAFE_BOTTOM_PCT) {
        return 100.0
    }
    // Below the safe bottom the sides taper to the point at 100, so y=92.5 gives ty=0.5 and a
    // width of 50.
    val ty = (yPct - SHIELD_SAFE_BOTTOM_PCT) / (100.0 - SHIELD_SAFE_BOTTOM_PCT)
    return 100.0 - ty * 50.0 * 2.0
}

/** Does a band fit the usable width at both its top and bottom edges? */
fun bandFitsWidth(band: ShieldBand): Boolean {
    // Uses the narrower of the two edges, since width changes across a band outside the safe area.
    val avail = min(shieldUsableWidthPctAt(band.topPct), shieldUsableWidthPctAt(band.bottomPct))
    return 100.0 - band.sideInsetPct * 2.0 <= avail
}

fun bandFitsSafeArea(band: ShieldBand): Boolean {
    return band.topPct >= SHIELD_SAFE_TOP_PCT && band.bottomPct <= SHIELD_SAFE_BOTTOM_PCT
}

/** Convert a design-space fraction of card WIDTH to raw px. */
fun shieldPx(widthPx: Float, ratio: Double): Float {
    return (widthPx * ratio).toFloat()
}

fun shieldRole(ratingStatus: String?, tier: String?): String {
    // Provisional status takes precedence over any tier.
    if (ratingStatus == "provisional") return "PROVISIONAL"
    val t = tier?.trim()
    if (!t.isNullOrEmpty()) return t.uppercase()
    return "ZENVOTOR PLAYER"
}

/**
 * Emits "—" when the stat has no data (null or `value <= 0`). Suffix is NEVER appended on
 * the "—" branch.
 */
fun shieldNumber(value: Double?, digits: Int, suffix: String = ""): String {
    if (value == null || value <= 0.0) return "—"
    return fixed(value, digits) + suffix
}

/** Round to N decimals and zero-pad. */
private fun fixed(value: Double, digits: Int): String {
    if (digits <= 0) return jround(value).toString()
    val p = (1..digits).fold(1L) { acc, _ -> acc * 10L }
    val scaled = jround(value * p)
    val whole = scaled / p
    // With digits 2, a scaled 305 gives whole 3 and fraction "5", padded to "05".
    val frac = (scaled % p).toString().padStart(digits, '0')
    return "$whole.$frac"
}

/**
 * Negative legs count as 0 and required as at least 1, and the result never goes below 0.
 */
fun shieldLegsLeft(legs: Int, required: Int): Int =
    max(0, max(1, required) - max(0, legs))

/**
 * Capped at 1.0, so extra legs never overfill the progress.
 */
fun shieldLegsProgress(legs: Int, required: Int): Double =
    min(1.0, max(0, legs).toDouble() / maxOf(1, required).toDouble())
