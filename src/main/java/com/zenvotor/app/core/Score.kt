/*
 * Maps camera pixels to dartboard scores through a planar homography and back again. scoreTip
 * inverts the 3x3 matrix, divides out the perspective term, rotates by phi, and optionally applies
 * an affine or a k2 radial correction before scoreBoardMm picks a ring and a sector.
 * projectBoardMmToPx runs the same steps in reverse with the forward matrix. pxPerBoardMm builds
 * on that projection to estimate scale. Board coordinates are millimeters from the bull centre,
 * with angles measured clockwise from straight up.
 */
package com.zenvotor.app.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

data class Score(val points: Int, val label: String)

// Ring radii in board millimeters.
const val RBI = 6.35
const val RBO = 15.2
const val RTI = 97.5
const val RTO = 105.5
const val RDI = 160.5
const val RDO = 170.0

/** Sector numbers clockwise from the top. */
val SECTORS = intArrayOf(20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5)

const val RADIAL_CORR_ENABLED = false

private const val BULL_R_MAX = 16.0
private const val BULL_CORR_MM = -0.73
private const val DBL_RAMP_LO = 150.0
private const val DBL_RAMP_HI = 162.0
private const val DBL_SAG_MM = 2.45

/** Python round-half-to-even, for the score → sector mapping. */
fun pyRound(v: Double): Int {
    // Ties go to the even integer, so 2.5 gives 2, 3.5 gives 4 and 2.4 gives 2.
    val f = floor(v)
    val d = v - f
    return when {
        d < 0.5 -> f.toInt()
        d > 0.5 -> (f + 1).toInt()
        else -> if (f.toInt() % 2 == 0) f.toInt() else f.toInt() + 1
    }
}

/**
 * Kotlin's % keeps the sign of the dividend, so -90 becomes 270; the result lies in [0, 360).
 */
private fun normDeg(d: Double): Double { val m = d % 360.0; return if (m < 0) m + 360 else m }

/** Zone from board-mm geometry. */
fun scoreBoardMm(x: Double, y: Double): Score {
    val r  = hypot(x, y)
    // atan2(x, y) rather than atan2(y, x) measures from the +y axis clockwise, so the top of the
    // board is 0 and +x is 90 degrees.
    val th = normDeg(atan2(x, y) * 180.0 / PI)
    if (r <= RBI) return Score(50, "DBULL")
    if (r <= RBO) return Score(25, "BULL")
    // Sectors are 18 degrees wide and centred on multiples of 18; th = 27 gives 1.5, which rounds
    // to 2 and scores 18, and th near 360 rounds to 20, which % 20 wraps to index 0.
    val k = (pyRound(th / 18.0)) % 20
    val s = SECTORS[k]
    // Bands are tested from the inside out with inclusive upper bounds, so a point exactly at RTI
    // scores a single.
    return when {
        r <= RTI -> Score(s, "S$s")
        r <= RTO -> Score(3 * s, "T$s")
        r <= RDI -> Score(s, "S$s")
        r <= RDO -> Score(2 * s, "D$s")
        else     -> Score(0, "MISS")
    }
}

/** Invert a 3x3 homography (row-major). */
fun invert3x3(h: DoubleArray): DoubleArray {
    val a = h[0]; val b = h[1]; val c = h[2]
    val d = h[3]; val e = h[4]; val f = h[5]
    val g = h[6]; val ii = h[7]; val j = h[8]
    // These are first-row cofactors; det is the expansion along that row, and the result is the
    // adjugate scaled by 1/det.
    val A = e * j - f * ii
    val B = -(d * j - f * g)
    val C = d * ii - e * g
    val det = a * A + b * B + c * C
    if (det == 0.0 || det.isInfinite() || det.isNaN()) error("degenerate homography H")
    val id = 1.0 / det
    return doubleArrayOf(
        A * id, (c * ii - b * j) * id, (b * f - c * e) * id,
        B * id, (a * j - c * g) * id, (c * d - f * a) * id,
        C * id, (b * g - a * ii) * id, (a * e - b * d) * id,
    )
}

private fun applyH(m: DoubleArray, x: Double, y: Double): DoubleArray {
    val xp = m[0] * x + m[1] * y + m[2]
    val yp = m[3] * x + m[4] * y + m[5]
    val wp = m[6] * x + m[7] * y + m[8]
    return doubleArrayOf(xp, yp, wp)
}

/** Corrected px -> board-mm -> (points, label). */
fun scoreTip(
    tipX: Double, tipY: Double, h: DoubleArray, phi: Double,
    k2: K2Correction? = null, aff: AffineCorrection? = null,
): TipScore {
    val hinv = invert3x3(h)
    val ip = applyH(hinv, tipX, tipY)
    // Perspective divide; a zero w yields infinities or NaN rather than an exception.
    val xMm = ip[0] / ip[2]
    val yMm = ip[1] / ip[2]
    var r = hypot(xMm, yMm)
    // phi is in degrees and is added before the conversion, so th is in radians from here on.
    var th = normDeg(atan2(xMm, yMm) * 180.0 / PI + phi) * PI / 180.0
    if (aff != null) {
        val cos2 = cos(2 * th)
        val sin2 = sin(2 * th)
        val eZero = aff.ex * cos2 + aff.ey * sin2
        val thPhi = aff.ex * sin2 - aff.ey * cos2
        r *= (1.0 - eZero)
        th = th - aff.thetaRotDeg * PI / 180.0 + thPhi
    } else if (k2 != null) {
        r -= (k2.a2 * cos(2 * th) + k2.b2 * sin(2 * th))
    }
    val xMmCorr = r * sin(th)
    val yMmCorr = r * cos(th)
    val s = scoreBoardMm(xMmCorr, yMmCorr)
    return TipScore(s.points, s.label, xMmCorr, yMmCorr)
}

/** Board-mm -> original-px (forward of scoreTip). */
fun projectBoardMmToPx(
    bx: Double, by: Double, h: DoubleArray, phi: Double,
    k2: K2Correction? = null, aff: AffineCorrection? = null,
): DoubleArray {
    var r = hypot(bx, by)
    var th = atan2(bx, by)
    if (aff != null) {
        // scoreTip's steps run in reverse order, but the 2θ terms here are evaluated on a
        // different angle, so the inverse is only approximate when ex or ey is non-zero.
        th = th + aff.thetaRotDeg * PI / 180.0
        val cos2 = cos(2 * th)
        val sin2 = sin(2 * th)
        val eZero = aff.ex * cos2 + aff.ey * sin2
        val thPhi = aff.ex * sin2 - aff.ey * cos2
        r = r / (1.0 - eZero)
        th = th - thPhi
    } else if (k2 != null) {
        r = r + (k2.a2 * cos(2 * th) + k2.b2 * sin(2 * th))
    }
    th = th - phi * PI / 180.0
    val thetaRaw = th
    val xRaw = r * sin(thetaRaw)
    val yRaw = r * cos(thetaRaw)
    val ip = applyH(h, xRaw, yRaw)
    val px = ip[0] / ip[2]
    val py = ip[1] / ip[2]
    return doubleArrayOf(px, py)
}

/** Same-board-mm test within a per-axis tolerance. */
fun sameBoardPoint(ax: Double, ay: Double, bx: Double, by: Double, tolMm: Double): Boolean =
    abs(ax - bx) <= tolMm && abs(ay - by) <= tolMm

/** Approximate original-pixel scale per board-mm, measured over 100 mm on each
 *  axis and taking the smaller; null on projection failure. */
fun pxPerBoardMm(
    h: DoubleArray, phi: Double,
    k2: K2Correction? = null, aff: AffineCorrection? = null,
): Double? = try {
    val o = projectBoardMmToPx(0.0, 0.0, h, phi, k2, aff)
    val x = projectBoardMmToPx(100.0, 0.0, h, phi, k2, aff)
    val y = projectBoardMmToPx(0.0, 100.0, h, phi, k2, aff)
    val sx = hypot(x[0] - o[0], x[1] - o[1]) / 100.0
    val sy = hypot(y[0] - o[0], y[1] - o[1]) / 100.0
    // The smaller axis wins; sx = 2.1 and sy = 1.9 give 1.9.
    val s = if (sx < sy) sx else sy
    if (s.isNaN() || s.isInfinite() || s <= 0.0) null else s
} catch (_: Throwable) { null }

/** Per-ring radial calibration, in millimeters. */
fun radialCorrectionMm(r: Double): Double = when {
    r < BULL_R_MAX -> BULL_CORR_MM
    r <= DBL_RAMP_LO -> 0.0
    r >= DBL_RAMP_HI -> DBL_SAG_MM
    else -> (r - DBL_RAMP_LO) / (DBL_RAMP_HI - DBL_RAMP_LO) * DBL_SAG_MM
}
