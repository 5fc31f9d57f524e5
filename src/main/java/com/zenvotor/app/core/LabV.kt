package com.zenvotor.app.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object LabV {
    const val INDEP_MIN_AREA = 0.0002
    const val INDEP_MAX_AREA = 0.03
    const val INDEP_CONFIRM = 3
    const val INDEP_MISS_GRACE_MS: Double = 8000.0
    const val INDEP_PERIOD_MS: Double = 100.0
    const val INDEP_SAY_EVERY_MS: Double = 20000.0
    const val POINTER_WINDOW_MS: Double = 1500.0

    const val CLAIM_RADIUS_PX = 25.0
    const val MAX_THROWS = 3
    const val CALIB_DRIFT_MM = 2.0
    const val CALIB_DRIFT_CONFIRM = 3
    const val CALIB_DRIFT_STILL_FRAMES = 3
    const val CALIB_DRIFT_LOG_EVERY_MS: Double = 30000.0
    const val CALIB_REANCHOR_MM = 0.8
    const val CALIB_REANCHOR_CONFIRM = 2
    const val CALIB_REANCHOR_GAP_MS: Double = 30000.0
    const val CALIB_DRIFT_PERIOD_MS: Double = 3000.0
    const val RECAL_QUIET_FRAMES = 5
    const val RECAL_BACKOFF_MS: Double = 2000.0
    const val WITNESS_CONFIRM_FRAMES = 2
    const val FOREIGN_PERSIST_FRAMES = 6
    const val RE_READ_MAX_ATTEMPTS = 40
    const val RE_READ_REARM_MAX = 3

    const val GONE_REVIVE_MM = 2.5
    const val GONE_CONFIRM_FRAMES = 2
    const val DUP_SAME_NEEDLE_MM = 1.0
    const val DUP_ENTRY_MM = 2.5
    const val DUP_OFFBOARD_R_MM = 170.0
    const val DUP_ENTRY_OFFBOARD_MM = 12.0
    const val DUP_OFFBOARD_MARGIN_MM = 6.0
    const val CONSUMED_MAX_N = 6
    const val CONSUMED_MAX_AGE_MS: Double = 90000.0
    const val EMPTY_PROOF_QUIET_MS: Double = 700.0
    const val ESCAPE_VERDICT_MAX_AGE_MS: Double = 2000.0
    const val PAUSE_MAX_MS: Double = 120000.0
    const val RECENT_HAND_MS: Double = 3000.0
    const val STUCK_MS: Double = 60000.0
    const val BG_WRONG_MS: Double = 6000.0
    const val ARRIVAL_REFUSED_MS: Double = 2500.0
    const val FRESH_MASK_ON_PX = 1.0
    const val FROZEN_MS: Double = 5000.0

    const val BOARD_PLAY_R_MM = 170.0
    const val ONBOARD_MAX_R_MM = 300.0
    const val MISS_GRID_N = 9
    const val MISS_MARGIN_MM = 10.0
    const val SCALE_PROBE_MM = 100.0
    const val SCALE_PROBE_AZIMUTHS = 32

    const val CROP_SIZE = 512
    const val FROZEN_TOL = 0.25
    const val FROZEN_CAP = 600
    const val CROP_CONFIRM_RADIUS_PX_540 = 28.0
    const val NEEDLE_WINDOW_R_PX_540 = 27.0
    const val ASSOC_ANCHOR_CONF_FLOOR = 0.15
    const val ASSOC_CONF_MARGIN = 0.15
    const val ASSOC_TOL_PX_540 = 2.0

    const val LIGHT_STEP_SCENE = 0.006
    const val LIGHT_STEP_SETTLE = 2
    const val LIGHT_STEP_MAX_RELIGHT = 3
    const val CALIB_ANCHOR_MIN_MM = 0.35
    const val CALIB_ANCHOR_WARN_MM = 1.0
    const val CALIB_ANCHOR_MAX_MM = 2.5
    const val POINTER_ARM_MAJOR_PX = 120.0
    const val SHADOW_MAX_AGE_MS: Double = 15000.0
    const val POINTER_ARM_AREA_PX = 2500.0

    const val BURY_COVER_FRAC = 0.5
    const val REMOVAL_SLACK_DARTS = 0.5
    const val REMOVAL_QUIET_FRAMES = 1
    const val REMOVAL_MIN_FOOTPRINT = 0.0002
    const val REMOVAL_RESIDUAL_CEIL_K = 0.75
    const val LIGHT_SHIFT_MEAN = 3.0
    const val DRIFT_CEIL_FRAC = 0.004

    const val SHIFT_AREA_PX = 5000.0
    const val SHIFT_MAJOR_PX = 200.0

    /**
     * EMPTY when the residual is within the empty match, or within the smaller of
     * the witness ceiling and half the footprint; otherwise OCCUPIED.
     */
    fun residualBoardWitness(i: LabBoardWitnessInput): LabWitnessAnswer {
        if (i.residualFrac <= i.emptyMatchFrac) return LabWitnessAnswer.EMPTY
        val footprint = i.footprint
        // A null footprint skips this second test. With a ceiling of 0.004 and a footprint of
        // 0.006, residuals up to 0.003 read EMPTY.
        if (footprint != null && i.residualFrac <= min(i.witnessCeilFrac, footprint * 0.5)) return LabWitnessAnswer.EMPTY
        return LabWitnessAnswer.OCCUPIED
    }

    /** An arrival blob large enough to mean the camera moved. */
    fun isCameraShift(axis: LabArrivalAxis?): Boolean =
        axis != null && (axis.areaPx >= SHIFT_AREA_PX || axis.majorPx >= SHIFT_MAJOR_PX)

    /** The lower, armed-pointer variant of the camera-shift test. */
    fun isCameraShiftArmed(axis: LabArrivalAxis?): Boolean =
        axis != null && (axis.areaPx >= POINTER_ARM_AREA_PX || axis.majorPx >= POINTER_ARM_MAJOR_PX)

    /**
     * Top-left of the cropSize window centred on the anchor, clamped to the
     * frame on each axis.
     */
    fun cropWindow(anchorNormX: Double, anchorNormY: Double, frameW: Double, frameH: Double, cropSize: Int = 512): DoubleArray {
        val s = cropSize.toDouble()
        // min is applied before max, so a frame narrower than the crop pins the window to 0. With
        // anchor 0.5, width 1920 and crop 512, x is 704.
        return doubleArrayOf(
            max(0.0, min(frameW - s, labRound(anchorNormX * frameW - s / 2))),
            max(0.0, min(frameH - s, labRound(anchorNormY * frameH - s / 2))),
        )
    }

    /**
     * A score label ("17", "D20", "T9", "BULL", "DBULL", "MISS") to
     * [number, multiplier]; MISS is [0, 0].
     */
    fun scoreToDart(label: String): IntArray {
        when {
            label == "DBULL" -> return intArrayOf(25, 2)
            label == "BULL" -> return intArrayOf(25, 1)
            label == "MISS" -> return intArrayOf(0, 0)
        }
        val mult = when (label.firstOrNull()) {
            'D' -> 2
            'T' -> 3
            else -> 1
        }
        // An "S" prefix is stripped but keeps multiplier 1, so "S5" gives [5, 1] and "T19" gives
        // [19, 3].
        val num = if (label.firstOrNull() == 'D' || label.firstOrNull() == 'S' || label.firstOrNull() == 'T') {
            label.substring(1)
        } else {
            label
        }
        // A label with no leading digits scores number 0 but keeps its multiplier, so "X" gives
        // [0, 1].
        return intArrayOf(parseIntLikeJs(num) ?: 0, mult)
    }

    /** parseInt-shaped lead integer: optional leading whitespace + sign +
     *  digits — null where there are no digits. */
    private fun parseIntLikeJs(s: String): Int? {
        var i = 0
        val t = s.trimStart()
        var sign = 1
        if (i < t.length && (t[i] == '+' || t[i] == '-')) {
            sign = if (t[i] == '+') 1 else -1
            i++
        }
        val digits = StringBuilder()
        // Characters after the digit run are ignored, so "20x" reads as 20.
        while (i < t.length && t[i].isDigit()) {
            digits.append(t[i])
            i++
        }
        // A digit run beyond Int range makes toInt throw NumberFormatException.
        return if (digits.isEmpty()) null else sign * digits.toString().toInt()
    }

    class Cand(val conf: Double, val dpx: Double, val x: Double, val y: Double)

    /**
     * Candidate assignment. Returns [index, basis] where basis is
     * "single" | "anchor" | "conf" | "geometry", or [-1, null] for no candidates.
     */
    fun pickAssociatedCandidate(candidates: List<Cand>, claimedPx: List<DoubleArray>, guardOn: Boolean): Pair<Int, String?> {
        if (candidates.isEmpty()) return Pair(-1, null)
        var anchorIdx = 0
        /**
         * The anchor is the candidate with the smallest dpx. Ties keep the lower index.
         */
        for (i in 1 until candidates.size) if (candidates[i].dpx < candidates[anchorIdx].dpx) anchorIdx = i
        if (!guardOn || candidates.size < 2) return Pair(anchorIdx, "single")
        val maxConf = candidates.maxOf { it.conf }
        /**
         * The anchor stays chosen while its confidence is within ASSOC_CONF_MARGIN of the best.
         */
        if (candidates[anchorIdx].conf >= maxConf - ASSOC_CONF_MARGIN) return Pair(anchorIdx, "anchor")

        fun nearestPrior(p: Cand): Double {
            var best = Double.POSITIVE_INFINITY
            for (c in claimedPx) {
                val d = labHypot(p.x - c[0], p.y - c[1])
                if (d < best) best = d
            }
            return best
        }
        var confIdx = 0
        for (i in 1 until candidates.size) if (candidates[i].conf > candidates[confIdx].conf) confIdx = i
        /**
         * With nothing claimed, every candidate's nearestPrior would be infinity, so geometry
         * cannot separate them.
         */
        if (claimedPx.isEmpty()) return Pair(confIdx, "conf")
        /**
         * geoIdx is the candidate farthest from every claimed point. Ties keep the earlier index.
         */
        var geoIdx = 0
        var geoD = nearestPrior(candidates[0])
        for (i in 1 until candidates.size) {
            val dd = nearestPrior(candidates[i])
            if (dd > geoD) {
                geoD = dd
                geoIdx = i
            }
        }
        /**
         * Confidence still wins when it leads the geometry pick by at least the margin.
         */
        if (confIdx == geoIdx || candidates[confIdx].conf - candidates[geoIdx].conf >= ASSOC_CONF_MARGIN) return Pair(confIdx, "conf")
        return Pair(geoIdx, "geometry")
    }

    class OwnCand(val distPx: Double, val claimed: Boolean, val perpPx: Double?)

    /**
     * True when another claimed candidate is nearer than the chosen one and,
     * where both have a perpendicular distance, also nearer the axis.
     */
    fun isClusterTheft(cands: List<OwnCand>, chosenIdx: Int): Boolean {
        val me = cands.getOrNull(chosenIdx) ?: return false
        for (i in cands.indices) {
            if (i == chosenIdx) continue
            val o = cands[i]
            if (!o.claimed) continue
            // Written as a negation, so a NaN distance never counts as nearer.
            if (!(o.distPx < me.distPx)) continue
            // When either perpendicular distance is null, distance alone decides.
            if (o.perpPx != null && me.perpPx != null && !(abs(o.perpPx) < abs(me.perpPx))) continue
            return true
        }
        return false
    }

    /** Rounded perpendicular pixel distance of a tip from the arrival axis line. */
    fun axisPerpPx(axis: LabArrivalAxis, tipXPx: Double, tipYPx: Double, frameW: Double, frameH: Double): Double {
        val th = axis.angleDeg * PI / 180
        // The offset is projected onto the axis normal (-sin, cos). The axis centre is normalized,
        // so it is scaled to pixels first.
        return labRound(abs((tipXPx - axis.cxNorm * frameW) * -sin(th) + (tipYPx - axis.cyNorm * frameH) * cos(th)))
    }

    class MissProbe(
        val minMm: Double,
        val maxMm: Double,
        /** Uniform-grid bound on the sampled minimum. */
        val allowanceMm: Double,
        val boundMm: Double,
        /** minMm − allowanceMm, without the margin. */
        val boundBareMm: Double,
        /** Board-mm position of the sample realising minMm. */
        val nearestX: Double,
        val nearestY: Double,
        /** true when boundMm exceeds BOARD_PLAY_R_MM. */
        val fires: Boolean,
    )

    /**
     * Samples a gridN×gridN grid over the normalized box [x0,y0,x1,y1] and
     * bounds its distance from the board centre; null for a null box,
     * non-finite input, an empty frame or an inverted box.
     */
    fun offFieldMissProbe(boxNorm: DoubleArray?, frameW: Double, frameH: Double, calib: LabCalib, gridN: Int = MISS_GRID_N, marginMm: Double = MISS_MARGIN_MM): MissProbe? {
        val box = boxNorm ?: return null
        val (x0, y0, x1, y1) = box
        if (listOf(x0, y0, x1, y1, frameW, frameH).any { it.isInfinite() || it.isNaN() } || frameW <= 0 || frameH <= 0 || x1 < x0 || y1 < y0) return null
        /**
         * At least two samples per side, so the N - 1 divisor below is never zero and the grid
         * spans both box edges.
         */
        val N = max(2, gridN)
        val qx0 = x0 * frameW
        val qx1 = x1 * frameW
        val qy0 = y0 * frameH
        val qy1 = y1 * frameH
        val dg = DoubleArray(N * N)
        var minD = Double.POSITIVE_INFINITY
        var maxD = Double.NEGATIVE_INFINITY
        var minX = 0.0
        var minY = 0.0
        for (iy in 0 until N) {
            val py = qy0 + (qy1 - qy0) * iy / (N - 1)
            for (ix in 0 until N) {
                val px0 = qx0 + (qx1 - qx0) * ix / (N - 1)
                val pb = scoreTip(px0, py, calib.h, calib.phi, calib.k2, calib.aff)
                val d = labHypot(pb.boardMmX, pb.boardMmY)
                // One non-finite sample abandons the whole probe rather than bounding from a
                // partial grid.
                if (d.isInfinite() || d.isNaN()) return null
                dg[iy * N + ix] = d
                if (d < minD) {
                    minD = d
                    minX = pb.boardMmX
                    minY = pb.boardMmY
                }
                if (d > maxD) maxD = d
            }
        }
        /**
         * lip is the largest change in distance between any two neighbouring samples, taken along
         * rows and columns.
         */
        var lip = 0.0
        for (iy in 0 until N) for (ix in 0 until N) {
            val v = dg[iy * N + ix]
            if (ix + 1 < N) lip = max(lip, abs(v - dg[iy * N + ix + 1]))
            if (iy + 1 < N) lip = max(lip, abs(v - dg[(iy + 1) * N + ix]))
        }
        /**
         * Any point of the box lies within half a cell diagonal of a sample, so the true minimum
         * can sit up to this far below minD. With lip = 4 mm, the allowance is about 2.83 mm.
         */
        val allowance = 0.5 * sqrt(2.0) * lip
        val lo = minD - allowance
        /**
         * The margin lowers the bound further. With minD = 200, an allowance of 2.83 and a margin
         * of 10, the ceiling is 187.17, which is above 170, so the probe fires.
         */
        val ceiling = lo - marginMm
        return MissProbe(minMm = minD, maxMm = maxD, allowanceMm = allowance, boundMm = ceiling, boundBareMm = lo, nearestX = minX, nearestY = minY, fires = ceiling > BOARD_PLAY_R_MM)
    }

    /**
     * Pixels per board mm: the mean projected distance of probeMm-radius points
     * at `azimuths` angles from the projected centre (taken without distortion
     * terms), divided by probeMm. Null on a non-finite projection or a
     * degenerate scale.
     */
    fun boardScalePxPerMm(calib: LabCalib, probeMm: Double = SCALE_PROBE_MM, azimuths: Int = SCALE_PROBE_AZIMUTHS): Double? {
        // The centre is projected without the k2 and aff terms, while the probe points below use
        // them.
        val center = projectBoardMmToPx(0.0, 0.0, calib.h, calib.phi, null, null)
        if (center[0].isInfinite() || center[0].isNaN() || center[1].isInfinite() || center[1].isNaN()) return null
        var sum = 0.0
        for (a in 0 until azimuths) {
            val th = 2 * PI * a / azimuths
            val p = projectBoardMmToPx(probeMm * cos(th), probeMm * sin(th), calib.h, calib.phi, calib.k2, calib.aff)
            if (p[0].isInfinite() || p[0].isNaN() || p[1].isInfinite() || p[1].isNaN()) return null
            sum += labHypot(p[0] - center[0], p[1] - center[1])
        }
        val mean = sum / azimuths
        // The negated test also rejects NaN, which is what azimuths = 0 produces. A mean of 350 px
        // at 100 mm gives 3.5 px per mm.
        if (!(mean > 1e-6)) return null
        return mean / probeMm
    }

    /** Mean absolute difference between two grayscale frames over their common length. */
    fun meanAbsDiff(a: LabGray, b: LabGray): Double {
        val n = min(a.data.size, b.data.size)
        // Empty data returns 0 instead of dividing by zero. Frames of different length are
        // compared only over the shorter one.
        if (n == 0) return 0.0
        var sum = 0.0
        for (i in 0 until n) sum += abs(a.data[i] - b.data[i])
        return sum / n
    }

    /** The upper median of v. */
    fun upperMedian(v: List<Double>): Double {
        val s = v.sorted()
        // An empty list throws. For an even count the higher middle is taken, so [1, 2, 3, 4]
        // gives 3.
        return s[s.size shr 1]
    }

    private fun unusedFloor(x: Double) = floor(x)

    /**
     * The own-claim radius in pixels: 4 px per 540 px of frame width when
     * scaled, else CLAIM_RADIUS_PX.
     */
    fun claimRadiusPx(frameW: Double, scaled: Boolean): Double = if (scaled) frameW / 540 * 4.0 else CLAIM_RADIUS_PX
}
