package com.zenvotor.app.core

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Board-ring plane calibration.
 *
 * Pipeline: seed homography -> ring EDGES (double 170mm + treble 107mm) in image px along the
 * 20 azimuth centres -> exact refit (all doubles + MAD treble inliers) -> MAD inlier masks ->
 * FINAL exact refit on the inliers -> plane residuals (double/treble std, re-projection RMS)
 * -> angular wire residual + annulus-affine correction.
 */

// ---------------------- constants ----------------------
const val RF_DOUBLE_OUTER = 170.0
const val RF_TREBLE_OUTER = 107.0
/**
 * Sector centres are 0, 18, …, 342 deg. The boundaries below sit halfway between, at 9, 27, …,
 * 351.
 */
private val AZ_CENTRES = DoubleArray(20) { i -> (i * 18).toDouble() % 360.0 }
private val AZ_BOUNDARIES = DoubleArray(20) { i -> ((i * 18 + 9) % 360).toDouble() }

private const val BULL_SAT_THR = 90.0          // saturation threshold of the bull blob
private const val BULL_SEARCH_PX = 45.0
/**
 * The edge search spans 156–184 mm for the double ring and 93–121 mm for the treble ring.
 */
private const val SEARCH_HALF_MM = 14.0
private const val SEARCH_STEP_MM = 0.1
private const val PROFILE_SIGMA = 2.0
/**
 * Spokes within ±4 deg of a sector centre stay 5 deg clear of the boundaries at ±9 deg.
 */
private val SPOKE_OFFSETS_DEG = doubleArrayOf(-4.0, -2.0, 0.0, 2.0, 4.0)
private const val MAD_K = 3.5
private const val MIN_ABS_REJECT_MM = 1.0
/**
 * At least 14 of the 20 azimuths must survive per ring.
 */
private const val MIN_CLEAN_AZ = 14
/**
 * Three adjacent rejected azimuths, a 54 deg arc, fail the fit.
 */
private const val MAX_CONTIG_REJECT = 2
private const val DBL_STD_GATE_MM = 0.6
const val APPLY_AFF_STD_GATE_MM = 1.0
// wire angular residual
private const val ANG_RBAND_MM = 2.0
private const val ANG_RBAND_N = 5
/**
 * ±6 deg at 0.1 deg steps gives 120 angle samples per wire.
 */
private const val ANG_SEARCH_HALF_DEG = 6.0
private const val ANG_STEP_DEG = 0.1
private const val ANG_SIGMA = 2.0
private const val ANG_MIN_ABS_REJECT_DEG = 1.0
/**
 * Each radius lies 5 mm inside an outer ring edge (170 and 107), so the ±2 mm band stays 3 mm
 * inside it.
 */
private val ANG_RADII = doubleArrayOf(165.0, 102.0)

// ---------------------- numeric helpers ----------------------

/** Round half up (floor(x + 0.5)). */
private fun jsRound(x: Double): Double = kotlin.math.floor(x + 0.5)

/** Round half up to a multiple of 1/scale. */
private fun rnd(x: Double, scale: Double): Double {
    return jsRound(x * scale) / scale
}

/** Evenly spaced values from start; the count is round((stop - start) / step), at least 0. */
private fun arange(start: Double, stop: Double, step: Double): DoubleArray {
    // Rounding the count absorbs floating-point error in (stop - start) / step. For example, a ±14
    // mm window at 0.1 mm gives 280 samples, from start up to stop - step.
    val n = jsRound((stop - start) / step).coerceAtLeast(0.0).toInt()
    return DoubleArray(n) { i -> start + i * step }
}

// ---------------------- 1-D smoothing ----------------------

/** 1-D Gaussian smoothing with a normalised kernel of radius max(1, round(4*sigma)),
 * mirrored at both ends. */
private fun gaussian1d(arr: FloatArray, sigma: Double): FloatArray {
    val n = arr.size
    // With sigma 2 the radius is round(8) = 8, which gives a 17-tap kernel.
    val half = jsRound(4 * sigma).coerceAtLeast(1.0).toInt()
    val ks = 2 * half + 1
    var s = 0.0
    val raw = DoubleArray(ks) { i ->
        val t = i - half
        val e = kotlin.math.exp(-0.5 * (t / sigma) * (t / sigma))
        // s accumulates while the initializer runs in index order, so it holds the full kernel sum
        // before the normalisation below.
        s += e; e
    }
    val k = DoubleArray(ks) { i -> raw[i] / s }
    val out = FloatArray(n)
    for (i in 0 until n) {
        var acc = 0.0
        for (t in -half..half) {
            var idx = i + t
            // Reflects about the ends including the edge sample: index -1 reads 0, -2 reads 1, and
            // n reads n-1. One reflection holds while the array is longer than the kernel radius;
            // the callers pass 280 and 120 samples.
            if (idx < 0) idx = -idx - 1 else if (idx >= n) idx = 2 * n - idx - 1
            acc += k[t + half] * arr[idx]
        }
        out[i] = acc.toFloat()
    }
    return out
}

/** Gradient of a 1-D array: central differences inside, one-sided at the ends (h=1). */
private fun gradient1d(arr: FloatArray): FloatArray {
    val n = arr.size
    val g = FloatArray(n)
    if (n == 1) return g
    g[0] = arr[1] - arr[0]
    g[n - 1] = arr[n - 1] - arr[n - 2]
    for (i in 1 until n - 1) g[i] = (arr[i + 1] - arr[i - 1]) / 2f
    return g
}

/** Vertex of a parabola through 3 samples (sub-sample peak), clipped at the ends. */
private fun parab(y: FloatArray, j: Int): Double {
    if (j <= 0 || j >= y.size - 1) return j.toDouble()
    val a = y[j - 1].toDouble(); val b = y[j].toDouble(); val c = y[j + 1].toDouble()
    val d = a - 2 * b + c
    // The offset 0.5*(a-c)/(a-2b+c) moves toward the larger neighbour: a=1, b=3, c=2 gives j +
    // 0.167. A flat triple, or a peak on the first or last sample, keeps the integer index.
    return j + (if (kotlin.math.abs(d) > 1e-9) 0.5 * (a - c) / d else 0.0)
}

// ---------------------- projective helpers over a 9-tuple homography ----------------------

/** Project a mm point through a 9-tuple homography -> f64 (x,y). */
private fun projMm(h: DoubleArray, mx: Double, my: Double): DoubleArray {
    val x = h[0] * mx + h[1] * my + h[2]
    val y = h[3] * mx + h[4] * my + h[5]
    val w = h[6] * mx + h[7] * my + h[8]
    // A point on the homography's line at infinity yields infinite or NaN coordinates;
    // fitRingPlane fails on such ring edges.
    return doubleArrayOf(x / w, y / w)
}

/** Image px -> board mm radius for a point (via the 9-tuple inverse H). */
private fun radiusMm(hInv: DoubleArray, px: Double, py: Double): Double {
    val x = hInv[0] * px + hInv[1] * py + hInv[2]
    val y = hInv[3] * px + hInv[4] * py + hInv[5]
    val w = hInv[6] * px + hInv[7] * py + hInv[8]
    val mx = x / w; val my = y / w
    return kotlin.math.hypot(mx, my)
}

/** Board mm point (sin(t)*r, cos(t)*r) at radius rnom and azimuth thcDeg. */
private fun canon(rnom: Double, thcDeg: Double): DoubleArray {
    val t = thcDeg * PI / 180.0
    // Azimuth runs from +y toward +x: 0 deg maps to (0, r) and 90 deg to (r, 0).
    return doubleArrayOf(rnom * sin(t), rnom * cos(t))
}

private fun medianOf(a: DoubleArray): Double {
    val s = a.copyOf().sorted()
    val n = s.size
    val mid = n / 2
    // Even counts average the two middle values. The callers here always pass 20 values.
    return if (n % 2 == 1) s[mid] else (s[mid - 1] + s[mid]) / 2.0
}

/**
 * HSV saturation (0..255) of A8R8G8B8 pixels; `into` is reused when it has the size w*h.
 */
fun argbToSaturation(argb: IntArray, w: Int, h: Int, into: FloatArray? = null): FloatArray {
    val out = if (into == null || into.size != w * h) FloatArray(w * h) else into
    for (i in 0 until w * h) {
        val c = argb[i]
        val rr = (c shr 16) and 0xFF
        val gg = (c shr 8) and 0xFF
        val bb = c and 0xFF
        val mx = if (rr > gg) (if (rr > bb) rr else bb) else (if (gg > bb) gg else bb)
        val mn = if (rr < gg) (if (rr < bb) rr else bb) else (if (gg < bb) gg else bb)
        // (max - min) / max scaled to 0..255. For example, RGB (200, 100, 50) gives 150 / 200 *
        // 255 = 191.25. Black yields 0 instead of dividing by zero, and the alpha byte is ignored.
        out[i] = if (mx == 0) 0f else ((mx - mn).toDouble() / mx * 255.0).toFloat()
    }
    return out
}

/** radialProfile: mean sat at radius r along a spoke, averaged over SPOKE_OFFSETS_DEG, board mm -> img px. */
private fun radialProfile(
    sat: FloatArray, w: Int, h: Int, hm: DoubleArray,
    thcDeg: Double, rr: DoubleArray
): FloatArray {
    val prof = FloatArray(rr.size)
    for (off in SPOKE_OFFSETS_DEG) {
        val a = (thcDeg + off) * PI / 180.0
        val sA = kotlin.math.sin(a); val cA = kotlin.math.cos(a)
        for (i in rr.indices) {
            val r = rr[i]
            val p = projMm(hm, r * sA, r * cA)
            // Nearest-pixel sampling. Points projecting outside the image read the clamped border
            // pixel instead of being skipped.
            val px = jsRound(p[0]).toInt()
            val py = jsRound(p[1]).toInt()
            val cx = if (px < 0) 0 else if (px > w - 1) w - 1 else px
            val cy = if (py < 0) 0 else if (py > h - 1) h - 1 else py
            prof[i] = (prof[i] + sat[cy * w + cx]).toFloat()   // Float32 running sum
        }
    }
    for (i in prof.indices) prof[i] = (prof[i] / SPOKE_OFFSETS_DEG.size.toFloat())
    return prof
}

/** Radius of the strongest falling edge (max negative gradient of the smoothed profile), sub-sample. */
private fun fallingEdge(prof: FloatArray, rr: DoubleArray): Double {
    val smooth = gaussian1d(prof, PROFILE_SIGMA)
    val g = gradient1d(smooth)
    // Negated so the maximum picks the steepest drop in saturation with increasing radius, which
    // is the outer edge of the saturated ring.
    for (i in g.indices) g[i] = -g[i]
    var best = 0; var bestV = Float.NEGATIVE_INFINITY
    for (i in g.indices) if (g[i] > bestV) { bestV = g[i]; best = i }
    val peakSub = parab(g, best)
    // Needs at least two samples; the ±14 mm window gives 280.
    val step = rr[1] - rr[0]
    // Converts the sub-sample index back to mm. Peak index 140.3 in the double window starting at
    // 156 mm gives 156 + 14.03 = 170.03 mm.
    return rr[0] + peakSub * step
}

/** Falling ring edge along one spoke near radius rnom -> image point of the detected edge. */
private fun ringEdgePx(
    hm: DoubleArray, sat: FloatArray, w: Int, h: Int,
    thcDeg: Double, rnom: Double
): DoubleArray {
    val rr = arange(rnom - SEARCH_HALF_MM, rnom + SEARCH_HALF_MM, SEARCH_STEP_MM)
    val prof = radialProfile(sat, w, h, hm, thcDeg, rr)
    val r = fallingEdge(prof, rr)
    val a = PI * thcDeg / 180.0
    return projMm(hm, r * kotlin.math.sin(a), r * kotlin.math.cos(a))
}

/** Bullseye centroid from the saturation blob around the seed bull -> image px. */
private fun bullCentroid(hm: DoubleArray, sat: FloatArray, w: Int, h: Int): DoubleArray? {
    val bull = projMm(hm, 0.0, 0.0)
    val bx = bull[0]; val by = bull[1]
    // Clamping can leave an empty window when the projected bull lies off-image, which ends in
    // null below.
    val x0 = kotlin.math.max(0.0, kotlin.math.floor(bx - BULL_SEARCH_PX)).toInt()
    val x1 = kotlin.math.min(w - 1.0, kotlin.math.ceil(bx + BULL_SEARCH_PX)).toInt()
    val y0 = kotlin.math.max(0.0, kotlin.math.floor(by - BULL_SEARCH_PX)).toInt()
    val y1 = kotlin.math.min(h - 1.0, kotlin.math.ceil(by + BULL_SEARCH_PX)).toInt()
    var sx = 0.0; var sy = 0.0; var n = 0
    for (y in y0..y1) for (x in x0..x1) {
        // Restricts the square window to a disc of BULL_SEARCH_PX around the projected bull.
        if ((x - bx) * (x - bx) + (y - by) * (y - by) > BULL_SEARCH_PX * BULL_SEARCH_PX) continue
        if (sat[y * w + x] > BULL_SAT_THR) { sx += x; sy += y; n++ }
    }
    // With fewer than 20 saturated pixels there is no centroid, and the bull point is then left
    // out of every fit.
    if (n < 20) return null
    return doubleArrayOf(sx / n, sy / n)
}

// ---------------------- structural calibration ----------------------

/** Longest run of rejected azimuths, cyclic over n slots. */
private fun maxContiguous(rejected: BooleanArray, n: Int = 20): Int {
    if (!rejected.any { it }) return 0
    // Returns n at once when every slot is rejected. The doubled scan below is also capped at n.
    if (rejected.all { it }) return n
    var best = 0; var run = 0
    // Scans the slots twice so a run wrapping from slot 19 to slot 0 is counted whole. For
    // example, rejected slots 18, 19 and 0 give 3.
    for (i in 0 until n * 2) {
        if (rejected[i % n]) { run++; if (run > best) best = run } else run = 0
    }
    return kotlin.math.min(best, n)
}

/** Exact plane homography mm -> px: DLT initialisation refined by Gauss-Newton; null if the DLT fails. */
private fun exactFit(src: List<DoubleArray>, dst: List<DoubleArray>): DoubleArray? {
    val s = src.toTypedArray(); val d = dst.toTypedArray()
    val h0 = solveHomographyDLT(s, d) ?: return null
    return refineHomographyGN(h0, s, d)
}

/** First and second harmonic of residuals over a subset of azimuth-centre slots. */
private fun harmonicDecompose(res: DoubleArray, idxs: List<Int>): Pair<Harmonic, Harmonic> {
    val n = idxs.size
    var s = 0.0; for (i in idxs) s += res[i]
    val mu = s / n
    var vs = 0.0; for (i in idxs) vs += (res[i] - mu) * (res[i] - mu)
    var dcBase = vs / n.toDouble(); if (dcBase < 1e-12) dcBase = 1e-12
    // harmonic of order k: amplitude, phase within one period (360/k deg) and explained share r2
    fun term(k: Int): Harmonic {
        var c = 0.0; var si = 0.0
        for (j in idxs) {
            val th = k * AZ_CENTRES[j] * PI / 180.0
            c += res[j] * cos(th); si += res[j] * sin(th)
        }
        val Aamp = (2.0 / n) * c; val Bamp = (2.0 / n) * si
        val amp = hypot(Aamp, Bamp)
        val period = 360.0 / k
        var ph = atan2(Bamp, Aamp) * 180.0 / PI / k
        ph = ((ph % period) + period) % period
        // A sinusoid of amplitude A has variance A²/2, so r2 is the share of the variance this
        // harmonic explains. The 1e-12 floor keeps constant inputs from dividing by zero.
        val r2 = 0.5 * (amp * amp) / dcBase
        return Harmonic(rnd(amp, 1e3), rnd(ph, 10.0), rnd(r2, 1e3))
    }
    return term(1) to term(2)
}

/** First and second harmonic of values sampled at the given angles (deg). */
private fun harmonicOverAngles(vals: DoubleArray, anglesDeg: DoubleArray): Pair<Harmonic, Harmonic> {
    // Empty input uses n = 1, so the mean is 0 and both harmonics come out zero instead of
    // dividing by zero.
    val n = if (vals.isEmpty()) 1 else vals.size
    val mu = vals.sum() / n
    var vs = 0.0; for (v in vals) vs += (v - mu) * (v - mu)
    var dcBase = vs / n.toDouble(); if (dcBase < 1e-12) dcBase = 1e-12
    // harmonic of order k: amplitude, phase within one period (360/k deg) and explained share r2
    fun term(k: Int): Harmonic {
        var c = 0.0; var si = 0.0
        for (i in vals.indices) {
            val th = k * anglesDeg[i] * PI / 180.0
            c += vals[i] * cos(th); si += vals[i] * sin(th)
        }
        val aa = (2.0 / n) * c; val bb = (2.0 / n) * si
        val amp = hypot(aa, bb)
        val period = 360.0 / k
        var ph = atan2(bb, aa) * 180.0 / PI / k
        // Wraps the phase into [0, 360/k). For the second harmonic that is [0, 180), since its
        // pattern repeats every half turn.
        ph = ((ph % period) + period) % period
        val r2 = 0.5 * (amp * amp) / dcBase
        return Harmonic(rnd(amp, 1e3), rnd(ph, 10.0), rnd(r2, 1e3))
    }
    return term(1) to term(2)
}

/** Sub-sample azimuth of the wire (saturation minimum over a radial band) near one board angle. */
private fun wireAngle(
    hm: DoubleArray, sat: FloatArray, w: Int, h: Int,
    r: Double, thcDeg: Double
): Double {
    val aAz = arange(thcDeg - ANG_SEARCH_HALF_DEG, thcDeg + ANG_SEARCH_HALF_DEG, ANG_STEP_DEG)
    val prof = FloatArray(aAz.size)
    for (i in aAz.indices) {
        val a = aAz[i] * PI / 180.0
        val sA = kotlin.math.sin(a); val cA = kotlin.math.cos(a)
        var acc = 0.0
        for (j in 0 until ANG_RBAND_N) {
            // Five radii from r - 2 to r + 2 mm in 1 mm steps, averaged across the wire.
            val rr = r - ANG_RBAND_MM + j / (ANG_RBAND_N - 1).toDouble() * (2 * ANG_RBAND_MM)
            val p = projMm(hm, rr * sA, rr * cA)
            val px = jsRound(p[0]).toInt(); val py = jsRound(p[1]).toInt()
            val cx = if (px < 0) 0 else if (px > w - 1) w - 1 else px
            val cy = if (py < 0) 0 else if (py > h - 1) h - 1 else py
            acc += sat[cy * w + cx]
        }
        prof[i] = (acc / ANG_RBAND_N).toFloat()
    }
    val sp = gaussian1d(prof, ANG_SIGMA)
    var best = 0; var bestV = Float.POSITIVE_INFINITY
    // The wire shows as a saturation minimum, so this takes the lowest smoothed sample.
    for (i in sp.indices) if (sp[i] < bestV) { bestV = sp[i]; best = i }
    val peak = parab(sp, best)
    return aAz[0] + peak * ANG_STEP_DEG
}

/** Angular wire residual at the sector boundaries for each radius in ANG_RADII. */
private fun angularResidualMeasure(sat: FloatArray, w: Int, h: Int, hm: DoubleArray): List<AngularAtRadius> {
    val out = ArrayList<AngularAtRadius>(ANG_RADII.size)
    for (r in ANG_RADII) {
        val wireAz = DoubleArray(20) { i -> wireAngle(hm, sat, w, h, r, AZ_BOUNDARIES[i]) }
        val expAz = AZ_BOUNDARIES
        val res = DoubleArray(20) { i ->
            var d = wireAz[i] - expAz[i]
            // Folds the residual into [-90, 90] by half turns.
            while (d > 90) d -= 180; while (d < -90) d += 180
            d
        }
        val med = medianOf(res)
        val absR = DoubleArray(20) { i -> kotlin.math.abs(res[i] - med) }
        // The 1 deg floor stops a near-zero MAD from rejecting most azimuths. For example, MAD 0.1
        // deg gives max(0.35, 1.0) = 1.0 deg.
        val thr = kotlin.math.max((medianOf(absR) + 1e-9) * MAD_K, ANG_MIN_ABS_REJECT_DEG)
        val keep = BooleanArray(20) { kotlin.math.abs(res[it] - med) <= thr }
        val clean = keep.indices.filter { keep[it] }
        val resC = DoubleArray(clean.size) { res[clean[it]] }
        val expC = DoubleArray(clean.size) { expAz[clean[it]] }
        // Zero when every azimuth was dropped.
        val mean = if (clean.isEmpty()) 0.0 else resC.fold(0.0) { a, x -> a + x } / clean.size
        val (h1, h2) = harmonicOverAngles(resC, expC)
        // NaN marks the MAD-dropped azimuths
        val residualsDeg = DoubleArray(20) { if (clean.indexOf(it) >= 0) rnd(res[it], 1e3) else Double.NaN }
        out += AngularAtRadius(r, clean.size, rnd(mean, 1e3), residualsDeg, h1, h2)
    }
    return out
}

/** 3x3 linear solve (Gauss-Jordan with partial pivoting); null when a pivot is ~0. */
private fun solve3(A: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
    val m = Array(3) { r -> DoubleArray(4) { c -> if (c < 3) A[r][c] else b[r] } }
    for (col in 0 until 3) {
        var piv = col
        for (r2 in col + 1 until 3) if (kotlin.math.abs(m[r2][col]) > kotlin.math.abs(m[piv][col])) piv = r2
        // Absolute pivot threshold, independent of the matrix scale.
        if (kotlin.math.abs(m[piv][col]) < 1e-15) return null
        val t = m[col]; m[col] = m[piv]; m[piv] = t
        for (r2 in 0 until 3) if (r2 != col) {
            val f = m[r2][col] / m[col][col]
            for (c in col until 4) m[r2][c] -= f * m[col][c]
        }
    }
    // After full Gauss-Jordan elimination the matrix is diagonal, so each unknown is its
    // right-hand side over its pivot.
    return doubleArrayOf(m[0][3] / m[0][0], m[1][3] / m[1][1], m[2][3] / m[2][2])
}

/** Least-squares fit of a rotation plus a 2-theta annulus stretch (ex, ey) from the radial
 * ring residuals and the angular wire residuals, with the residuals left after it. */
private fun fitAffineCorrection(
    dpx: Array<DoubleArray>, tpx: Array<DoubleArray>, hm: DoubleArray,
    cleanD: List<Int>, cleanT: List<Int>, angular: List<AngularAtRadius>
): RingAffine {
    val rows = ArrayList<Pair<DoubleArray, Double>>()       // (A row, b val)
    val hinv = invert3x3(hm)
    for (i in cleanD) {
        val t = 2 * (AZ_CENTRES[i] * PI / 180.0)
        val row = doubleArrayOf(0.0, kotlin.math.cos(t), kotlin.math.sin(t))
        val rv = radiusMm(hinv, dpx[i][0], dpx[i][1])
        // Radial rows use the relative radius error, modelled as aX*cos(2t) + bY*sin(2t). For
        // example, a double edge measured at 171.7 mm gives (171.7 - 170) / 170 = 0.01.
        rows += row to ((rv - RF_DOUBLE_OUTER) / RF_DOUBLE_OUTER)
    }
    for (i in cleanT) {
        val t = 2 * (AZ_CENTRES[i] * PI / 180.0)
        val row = doubleArrayOf(0.0, kotlin.math.cos(t), kotlin.math.sin(t))
        val rv = radiusMm(hinv, tpx[i][0], tpx[i][1])
        rows += row to ((rv - RF_TREBLE_OUTER) / RF_TREBLE_OUTER)
    }
    for (a in angular) {
        for (i in a.residualsDeg.indices) {
            val dphi = a.residualsDeg[i]; if (dphi.isNaN()) continue
            val t = 2 * (AZ_BOUNDARIES[i] * PI / 180.0)
            // Angular rows model the wire offset in radians as rTheta - aX*sin(2t) + bY*cos(2t).
            // Only these rows have a non-zero first column, so with no clean angular residual A is
            // singular and every coefficient falls back to zero.
            rows += doubleArrayOf(1.0, -kotlin.math.sin(t), kotlin.math.cos(t)) to (dphi * PI / 180.0)
        }
    }
    val A = Array(3) { DoubleArray(3) }; val b = DoubleArray(3)
    // Accumulates the normal equations AᵀA and Aᵀb, so each radial or angular observation carries
    // equal weight.
    for ((row, bv) in rows) for (i in 0..2) { b[i] += row[i] * bv; for (j in 0..2) A[i][j] += row[i] * row[j] }
    val coef = solve3(A, b) ?: doubleArrayOf(0.0, 0.0, 0.0)     // singular -> zeros
    val rTheta = coef[0]; val aX = coef[1]; val bY = coef[2]
    val ampMm = kotlin.math.hypot(aX, bY)
    // Halving the atan2 turns the 2-theta phase into an azimuth in degrees, so the stretch axis is
    // defined within a half turn.
    val angle = atan2(bY, aX) * 180.0 / PI / 2.0

    // double-ring radial residuals (mm) after the correction
    fun annularResidual(radII: List<Int>): DoubleArray {
        val rv = DoubleArray(radII.size)
        for ((k, i) in radII.withIndex()) {
            val t = AZ_CENTRES[i] * PI / 180.0
            val rvr = radiusMm(hinv, dpx[i][0], dpx[i][1])
            // Divides the fitted stretch back out. With aX = 0.01 at t = 0, 171.7 mm becomes 171.7
            // * 0.99 = 169.983 mm, a residual of -0.017 mm.
            val pred = rvr * (1 - (aX * cos(2 * t) + bY * sin(2 * t)))
            rv[k] = pred - RF_DOUBLE_OUTER
        }
        return rv
    }
    // treble-ring radial residuals (mm) after the correction
    fun annularResidualT(radII: List<Int>): DoubleArray {
        val rv = DoubleArray(radII.size)
        for ((k, i) in radII.withIndex()) {
            val t = AZ_CENTRES[i] * PI / 180.0
            val rvr = radiusMm(hinv, tpx[i][0], tpx[i][1])
            val pred = rvr * (1 - (aX * cos(2 * t) + bY * sin(2 * t)))
            rv[k] = pred - RF_TREBLE_OUTER
        }
        return rv
    }
    // standard deviation, rounded to 0.001
    fun stdMm(rv: DoubleArray): Double {
        // Population std (divides by n). An empty list gives 0, not NaN.
        val mean = rv.fold(0.0) { a, x -> a + x } / kotlin.math.max(1, rv.size)
        var vs = 0.0; for (x in rv) vs += (x - mean) * (x - mean)
        return rnd(kotlin.math.sqrt(vs / kotlin.math.max(1, rv.size)), 1e3)
    }
    val dblRes = annularResidual(cleanD)
    val dblAfter = stdMm(dblRes)
    val trebAfter = stdMm(annularResidualT(cleanT))

    // second-harmonic amplitude of the corrected double residuals over their azimuths
    val annAt = cleanD.map { AZ_CENTRES[it] }.toDoubleArray()
    // Only the second harmonic is kept, which is the 2-theta content left after the correction.
    val (_, h2) = harmonicOverAngles(dblRes, annAt)
    val b1Wire = h2.amp

    // tangential wire residual after the correction, at the first angular radius
    val a0 = angular.firstOrNull()
    val tangDev = ArrayList<Double>(); val tangAz = ArrayList<Double>()
    if (a0 != null) for (i in 0 until 20) {
        val dphi = a0.residualsDeg[i]; if (dphi.isNaN()) continue
        val t = AZ_BOUNDARIES[i] * PI / 180.0
        // Subtracts the fitted rotation and stretch, converted from radians to degrees, from each
        // clean wire residual at the first radius in ANG_RADII.
        val resTan = dphi - (rTheta - aX * kotlin.math.sin(2 * t) + bY * kotlin.math.cos(2 * t)) * 180.0 / PI
        tangDev += rnd(resTan, 1e3); tangAz += AZ_BOUNDARIES[i]
    }
    // NaN when there is no angular radius or no clean wire residual.
    val wireMean = if (tangDev.isNotEmpty()) rnd(tangDev.fold(0.0) { a, x -> a + x } / tangDev.size, 1e3) else Double.NaN
    val wireB1 = if (tangDev.isNotEmpty()) harmonicOverAngles(tangDev.toDoubleArray(), tangAz.toDoubleArray()).second.amp else Double.NaN

    return RingAffine(
        rnd(180.0 * rTheta / PI, 1e3), rnd(ampMm, 1e5), rnd(angle, 1e2),
        aX, bY, dblAfter, trebAfter, wireMean, b1Wire, wireB1
    )
}

// ---------------------- fitRingPlane ----------------------

private fun fail(reason: String, nClean: Int = 0): RingFitResult =
    RingFitResult(false, null, Double.NaN, nClean, 0, Double.NaN, Double.NaN, DoubleArray(20) { Double.NaN }, null, null, reason)

/** Ring-plane calibration of one saturation frame from a seed homography.
 * 1) ring edges (double + treble outer) along the 20 azimuth centres, plus the bull centroid.
 * 2) exact refit on all points, then on the MAD treble inliers.
 * 3) MAD inlier masks; too few clean azimuths or a long occluded arc fail the fit.
 * 4) final exact refit on the inliers, plane residuals, angular residual and affine correction;
 *    a double-outer std above DBL_STD_GATE_MM marks the result as not ok.
 */
fun fitRingPlane(sat: FloatArray, w: Int, h: Int, seedH: DoubleArray): RingFitResult {
    // MAD inlier mask over the 20 azimuths
    class Mad(val keep: BooleanArray, val clean: List<Int>, val rejected: BooleanArray, val n: Int)

    fun madMask(rDouble: DoubleArray): Mad {
        val med = run {
            val s = rDouble.copyOf().sorted(); val nn = s.size; if (nn % 2 == 1) s[nn / 2] else (s[nn / 2 - 1] + s[nn / 2]) / 2.0
        }
        val absr = DoubleArray(20) { i -> kotlin.math.abs(rDouble[i] - med) }
        val madv = run {
            val s = absr.copyOf().sorted(); val nn = s.size; if (nn % 2 == 1) s[nn / 2] else (s[nn / 2 - 1] + s[nn / 2]) / 2.0
        }
        /**
         * The 1 mm floor means deviations up to 1 mm are always kept. For example, MAD 0.2 mm
         * gives max(0.7, 1.0) = 1.0 mm.
         */
        val thr = kotlin.math.max((madv + 1e-9) * MAD_K, MIN_ABS_REJECT_MM)
        val keep = BooleanArray(20) { kotlin.math.abs(rDouble[it] - med) <= thr }
        val clean = (0..19).filter { keep[it] }
        val rejected = BooleanArray(20) { !keep[it] }
        return Mad(keep, clean, rejected, clean.size)
    }

    // std of rdiff over a clean-index subset
    fun stdOverClean(rdiff: DoubleArray, clean: List<Int>): Double {
        var mu = 0.0; for (i in clean) mu += rdiff[i]; mu /= clean.size
        var vs = 0.0; for (i in clean) vs += (rdiff[i] - mu) * (rdiff[i] - mu)
        return kotlin.math.sqrt(vs / clean.size)
    }

    // A non-finite seed would make every projection non-finite.
    for (v in seedH) if (v.isInfinite() || v.isNaN())
        return fail("seed homography is not finite")
    val satF = sat
    // ring edges in image px at both nominal radii, 20 azimuths each.
    val dpx = Array(20) { i -> ringEdgePx(seedH, satF, w, h, AZ_CENTRES[i], RF_DOUBLE_OUTER) }
    val tpx = Array(20) { i -> ringEdgePx(seedH, satF, w, h, AZ_CENTRES[i], RF_TREBLE_OUTER) }
    for (i in 0 until 20) if (listOf(dpx[i][0], dpx[i][1], tpx[i][0], tpx[i][1]).any { it.isInfinite() || it.isNaN() })
        return fail("non-finite ring edge at azimuth ${AZ_CENTRES[i].toInt()}° - the seed homography does not image the board")

    val cImg = bullCentroid(seedH, satF, w, h)
    val trebCanon = Array(20) { i -> canon(RF_TREBLE_OUTER, AZ_CENTRES[i]) }

    // exact homography from the kept double/treble edges plus the bull centroid, if found
    fun buildAt(keepD: BooleanArray, keepT: BooleanArray): DoubleArray? {
        val srcMm = ArrayList<DoubleArray>(); val dstPx = ArrayList<DoubleArray>()
        for (i in 0 until 20) if (keepD[i]) { srcMm += canon(RF_DOUBLE_OUTER, AZ_CENTRES[i]); dstPx += doubleArrayOf(dpx[i][0], dpx[i][1]) }
        for (i in 0 until 20) if (keepT[i]) { srcMm += trebCanon[i]; dstPx += doubleArrayOf(tpx[i][0], tpx[i][1]) }
        if (cImg != null) { srcMm += doubleArrayOf(0.0, 0.0); dstPx += doubleArrayOf(cImg[0], cImg[1]) }
        return exactFit(srcMm, dstPx)
    }

    fun dblRadii(hm: DoubleArray): DoubleArray {
        val hInv = invert3x3(hm); return DoubleArray(20) { i -> radiusMm(hInv, dpx[i][0], dpx[i][1]) }
    }

    fun trebleRadii(hm: DoubleArray): DoubleArray {
        val hInv = invert3x3(hm); val rr = DoubleArray(20); for (i in 0..19) rr[i] = radiusMm(hInv, tpx[i][0], tpx[i][1]); return rr
    }

    // interim plane on all edges, then refit on the treble MAD inliers.
    val allT = BooleanArray(20) { true }
    // This plane uses all 40 edges, occluded ones included. It serves only to find the treble
    // inliers.
    val interim = buildAt(allT, allT) ?: return fail("ring homography failed (degenerate edges)")
    val hSeed = interim
    val trebMask = madMask(trebleRadii(hSeed))
    // Keeps every double edge but drops treble outliers. If this fit fails, the interim plane is
    // used instead.
    val h2 = buildAt(allT, trebMask.keep) ?: hSeed

    // final double/treble MAD inlier masks.
    val dbl = madMask(dblRadii(h2))
    // Both final masks come from h2, not from the interim plane.
    val trb = madMask(trebleRadii(h2))

    // contiguous occluded-arc guard.
    val maxRunD = maxContiguous(dbl.rejected)
    val maxRunT = maxContiguous(trb.rejected)
    // Double checks run before treble ones, and every failure reports the double clean count.
    if (dbl.n < MIN_CLEAN_AZ)
        return fail("only ${dbl.n}/20 clean double azimuths (<$MIN_CLEAN_AZ) - clear darts/occlusion from the double ring and re-calibrate", dbl.n)
    if (maxRunD > MAX_CONTIG_REJECT)
        return fail("occluded arc: $maxRunD contiguous double azimuths obstructed - clear darts/occlusion from the double ring and re-calibrate", dbl.n)
    if (trb.n < MIN_CLEAN_AZ)
        return fail("only ${trb.n}/20 clean treble azimuths (<$MIN_CLEAN_AZ) - clear darts/occlusion from the treble ring and re-calibrate", dbl.n)
    if (maxRunT > MAX_CONTIG_REJECT)
        return fail("occluded arc: $maxRunT contiguous treble azimuths obstructed - clear darts/occlusion from the treble ring and re-calibrate", dbl.n)

    // final plane refit on the inliers.
    val hPlane = buildAt(dbl.keep, trb.keep)
        ?: return fail("final ring homography failed", dbl.n)
    val hPlaneInv = invert3x3(hPlane)

    // double-ring std on the final plane over the inlier azimuths.
    val stdRingMm = stdOverClean(dblRadii(hPlane), dbl.clean)
    // Signed double radius error per azimuth on the final plane, outliers included, rounded to
    // 0.01 mm.
    val rArr = DoubleArray(20) { i -> rnd(radiusMm(hPlaneInv, dpx[i][0], dpx[i][1]) - RF_DOUBLE_OUTER, 1e2) }

    // plane RMS re-projection residual over the inlier source points
    val srcMm = ArrayList<DoubleArray>(); val dstPx = ArrayList<DoubleArray>()
    for (i in dbl.clean) { srcMm += canon(RF_DOUBLE_OUTER, AZ_CENTRES[i]); dstPx += dpx[i] }
    for (i in trb.clean) { srcMm += trebCanon[i]; dstPx += tpx[i] }
    if (cImg != null) { srcMm += doubleArrayOf(0.0, 0.0); dstPx += cImg }
    var ss = 0.0
    for (k in srcMm.indices) {
        val pr = projMm(hPlane, srcMm[k][0], srcMm[k][1])
        ss += (pr[0] - dstPx[k][0]) * (pr[0] - dstPx[k][0]) + (pr[1] - dstPx[k][1]) * (pr[1] - dstPx[k][1])
    }
    // The gates above leave at least 28 inlier points, so this never divides by zero.
    val residualPx = rnd(kotlin.math.sqrt(ss / srcMm.size), 1e3)
    val dblStd = rnd(stdRingMm, 1e3)

    val trRadArr = trebleRadii(hPlane)
    val treblRadClean = DoubleArray(trb.clean.size) { j -> trRadArr[trb.clean[j]] }
    var vst = 0.0; val mg = treblRadClean.sum() / treblRadClean.size; for (x in treblRadClean) vst += (x - mg) * (x - mg)
    val trebStd = rnd(kotlin.math.sqrt(vst / treblRadClean.size), 1e3)

    // angular residual diagnostic + the global affine correction
    val angular = angularResidualMeasure(satF, w, h, hPlane)
    val affine = fitAffineCorrection(dpx, tpx, hPlane, dbl.clean, trb.clean, angular)

    // hard gate on the double-outer std
    val ok = !(stdRingMm > DBL_STD_GATE_MM)
    val reason = if (ok) "" else
        "double-outer std ${fmt2(dblStd)}mm exceeds ${fmt2(DBL_STD_GATE_MM)}mm - residual occlusion/glare, re-calibrate"
    return RingFitResult(ok, hPlane, dblStd, dbl.n, trb.n, trebStd,
        residualPx, rArr, angular, affine, reason)
}

private fun fmt2(v: Double): String {
    return exactHalfUp(v, 2)
}

/** Picks the calibration homography: the ring H when the fit is usable and wanted, else the
 * node (seed) H; the affine correction is added only when its predicted double-ring std passes
 * APPLY_AFF_STD_GATE_MM. The reason tells which was chosen.
 */
fun chooseRingCalibration(
    seedH: DoubleArray, rf: RingFitResult?,
    applyRingFit: Boolean = true, applyAffine: Boolean = true
): RingApply {
    if (rf == null)
        return RingApply(seedH, null, "no frame for the ring fit — node H")
    // The ring H needs the fit enabled, a passing gate and a homography.
    val useRing = applyRingFit && rf.ok && rf.h != null
    var h = if (useRing) rf.h!! else seedH
    var reason = if (useRing) "ring H"
        else "node H (" + (if (rf.reason.isBlank()) "ring fit not applied" else rf.reason) + ")"
    var aff: AffineCorrection? = null
    val a = rf.affine
    if (applyAffine && a != null && useRing) {
        // dblStdMmAfter = predicted post-correction double-ring std; above the gate the correction is refused
        if (a.dblStdMmAfter.isNaN() || a.dblStdMmAfter > APPLY_AFF_STD_GATE_MM) {
            aff = null
            // A refused affine keeps the H already chosen and only extends the reason.
            reason += "; affine refused (${fmt3(a.dblStdMmAfter)}mm over ${APPLY_AFF_STD_GATE_MM}mm)"
        } else {
            // An accepted affine always switches to the ring H and overwrites the reason. This
            // happens only when the ring H was already chosen above.
            h = rf.h!!
            aff = AffineCorrection(a.thetaRotDeg, a.ex, a.ey)
            reason = "ring H + affine"
        }
    }
    return RingApply(h, aff, reason)
}

private fun fmt3(v: Double): String {
    // NaN prints as "n/a", as when the affine std is missing.
    if (v.isNaN()) return "n/a"
    return exactHalfUp(v, 3)
}
