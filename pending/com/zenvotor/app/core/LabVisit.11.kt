package com.zenvotor.app.core

import kotlin.math.abs
import kotlin.math.truncate

class LabVisit {

    /**
     * Read-only diagnostics snapshot. Its counter fields share names with the private counters of
     * this class. The witness measurements are nullable, so an absent reading stays distinct from
     * zero.
     */
    class BoardDiag(
        val slotVerdicts: List<String>,
        val slotGoneFrac: List<Double>,
        val slotReasons: List<String>,
        val slotJudgeKind: String,
        val witness: String?,
        val witnessKind: String,
        val witnessAsks: Int,
        val witnessRefusals: Int,
        val witnessShiftPx: Double?,
        val witnessResidualFrac: Double?,
        val witnessDartLikeBlobs: Int?,
        val slotsGone: Int,
        val bounceOuts: Int,
        val goneRevived: Int,
        val holdDeferrals: Int,
        val emptyRefRefusedBySlots: Int,
        val departureMaskBlocks: Int,
        val removalDartsKnown: Int,
        val removalDartsGone: Int,
        val baseRepairs: Int,
        val waitRefilled: Int,
        val reviveRefused: Int
    )

    private class BoardState(val dropped: Boolean, val advanced: Boolean)

    private class Consumed(val key: String, val mask: LabGray, val atMs: Double)

    // Disc cache keyed by (calib, w, h).
    private class DiscCache(val calib: LabCalib, val w: Int, val h: Int, val disc: LabDisc?)

    private class GoneMask(val key: String, val mask: LabGray)

    private class Hypothesis(
        val id: String,
        val centroidNorm: DoubleArray,
        val tipAnchorNorm: DoubleArray,
        val arrivalBoxNorm: DoubleArray?,
        val arrivalAxis: LabArrivalAxis?,
        val openedAtMs: Double,
        var frame: LabGray,
        val mask: LabGray,
        val core: LabGray?,
        val frameRef: Any?,
        val preCommitBg: LabGray?,
        val preCommitBgTsMs: Double?
    )

    private class Pending(
        var centroid: DoubleArray,
        val stableSince: Double,
        var committed: Boolean,
        val key: String
    )

    private class Prefetch(
        val key: String,
        val tips: List<LabTip>,
        val blobStableSince: Double?
    )

    /**
     * Index, status and geometry are all mutable, so one Slot instance can be updated in place.
     */
    private class Slot(
        var index: Int,
        var status: LabSlotStatus,
        var humanLocked: Boolean,
        var landingId: String,
        var centroidNorm: DoubleArray,
        var tipAnchorNorm: DoubleArray,
        var arrivalBoxNorm: DoubleArray?,
        var arrivalAxis: LabArrivalAxis?,
        var reservedAtMs: Double,
        var reReadPending: Boolean,
        var hintEmitted: Boolean,
        var submittedKey: String?,
        var preCommitBg: LabGray?,
        var preCommitBgTsMs: Double?,
        var reason: String? = null,
    ) {
        // These fields start null rather than zero or false, so an unset value stays
        // distinguishable from a real 0 or false.
        var value: LabDartValue? = null
        var source: String? = null
        var goneKind: String? = null
        var tipNorm: DoubleArray? = null
        var lastVerdict: LabSlotVerdict? = null
        var lastVerdictReason: String? = null
        var lastGoneFrac: Double? = null
        var lastVerdictTsMs: Double? = null
        var geometryOnly: Boolean? = null
        var reReadAttempts: Int? = null
        var reReadRearms: Int? = null
        var dupNearMm: Double? = null
        // This plain flag is kept beside the nullable dupNearMm field.
        var dupNearSet: Boolean = false
        var coordKnown: Boolean? = null
        var bgLayerDropped: Boolean? = null
        var goneStreak: Int? = null
        var foreignStreak: Int? = null
    }

    private var holdDeferrals: Int = 0
    private var bounceOuts: Int = 0
    private var goneRevived: Int = 0
    private var reviveRefused: Int = 0
    private var baseRepairs: Int = 0
    private var emptyRefRefusedBySlots: Int = 0
    private var blobStableSince: Double? = null
    private var departureMaskBlocks: Int = 0
    private var slotsGone: Int = 0
    private var waitRefilled: Int = 0
    private var witnessAsks: Int = 0
    private var witnessRefusals: Int = 0
    private var calib: LabCalib? = null

    companion object {
        // Formats a number like JavaScript's Number#toString: integral values without a fraction.
        fun jsNum(d: Double): String {
            // Non-finite values return the JavaScript spellings before the integral test runs.
            if (d.isNaN()) {
                return "NaN"
            }
            if (d == Double.POSITIVE_INFINITY) {
                return "Infinity"
            }
            if (d == Double.NEGATIVE_INFINITY) {
                return "-Infinity"
            }
            // Integral values within JavaScript's plain-notation range print without a fraction.
            // For example, 3.0 gives "3", and -0.0 gives "0" as in JavaScript.
            if (d == truncate(d) && abs(d) < 1e21) {
                return d.toLong().toString()
            }
            // Fractional and very large values fall through to Kotlin's Double.toString. For
            // example, 2.5 gives "2.5".
            return d.toString()
        }
    }
}
