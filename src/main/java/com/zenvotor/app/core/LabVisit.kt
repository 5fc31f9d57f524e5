/*
 * Tracks one throwing visit from camera frames to submitted throws; every event passed to send
 * changes shared state and returns effects to perform. Each frame is diffed against a background
 * built from a base frame plus one silhouette layer per landing, and a blob that stays still
 * becomes a hypothesis or a reserved slot with a NeedInference effect. The InferenceResult then
 * picks and scores a tip and either fills the slot with a SubmitThrow or parks it in WAIT for
 * re-reading. Removal is judged per slot against its layer and an empty-board reference, and a
 * board witness confirms it before resetVisit starts the next visit.
 */
package com.zenvotor.app.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.truncate

/**
 * Per-visit lifecycle. [send] returns the [LabEffect]s to perform; [slots]
 * and the other accessors are read-only views of the current state.
 */
class LabVisit(
    private val clock: () -> Double,
    config: LabVisitConfig = LabVisitConfig(),
    calibration: LabCalib? = null,
) {
    /**
     * The config is fixed for the life of the instance. Only the calibration can be swapped later,
     * through a CalibrationChanged event.
     */
    val cfg: LabVisitConfig = config
    /**
     * Replaced by CalibrationChanged. While it is null, inference results park their slot in WAIT
     * with reason no-calibration, the drift watcher drops its anchor, and onboard and
     * board-position scoring are skipped.
     */
    private var calib: LabCalib? = calibration
    /**
     * A slot's index always equals its list position. Entries are only appended (landing,
     * materialised hypothesis, player padding) or removed from the end, and resetVisit replaces
     * the whole list.
     */
    private var slots: ArrayList<Slot> = ArrayList()
    /**
     * Ordered silhouette patches laid over bgBase to form bgSmall. putBgLayer first removes any
     * layer with the same key, so each landing id has at most one layer.
     */
    private var bgLayers: List<LabBgLayer> = listOf()
    /**
     * Two-phase landings that have not yet become slots. materialiseHypothesis turns them into
     * slots when their inference result arrives, and sweepSuppressions drops them after 15 s.
     */
    private var hypotheses: List<Hypothesis> = listOf()

    /** A landing mask consumed by a retraction, kept under its landing key. */
    private class Consumed(val key: String, val mask: LabGray, val atMs: Double)

    /**
     * Masks of retracted or closed landings, capped at 6 and swept after 90 s. Together with open
     * hypotheses they form heldMasks, which keeps an already handled blob from starting a new
     * pending landing.
     */
    private var consumedMasks: ArrayList<Consumed> = ArrayList()
    /**
     * Recomputed on every temporal frame as starting, clearing, ready or verifying, and reported
     * inside ArrivalRefused.
     */
    private var boardReadiness: String = "starting"
    /**
     * Limits early inference requests per pending landing. The counter goes back to zero whenever
     * a blob opens a new region.
     */
    private val PREFETCH_MAX_PER_REGION = 3
    /**
     * Start of the still period inside an occlusion pause. handClearMs after it, the pause may
     * end.
     */
    private var handQuietSince: Double? = null
    private var stillSince: Double? = null
    private var blobStableSince: Double? = null
    /**
     * The single blob currently being watched for settling. It is null when there is no candidate,
     * and it is cleared by occlusion, departure, off-board vetoes and reseeds.
     */
    private var pending: Pending? = null
    /**
     * Source of unique pending keys p1, p2, and so on. A prefetch result is accepted only when it
     * carries the current key.
     */
    private var pendingSeq: Int = 0
    /**
     * The previous frame. It is the motion reference and also the frame adopted by calibration
     * empty-ref capture and by reviveEvidence when no frame is given.
     */
    private var prevSmall: LabGray? = null
    /**
     * Quiet-motion samples are kept in a ring of 90, and at least 30 must be collected before a
     * floor is trusted.
     */
    private val MOTION_FLOOR_WINDOW = 90
    private val MOTION_FLOOR_MIN_SAMPLES = 30
    /**
     * Operator-forced reseed waits at least 1200 ms after arming, then needs a further 1000 ms of
     * continuous quiet.
     */
    private val FORCED_RESEED_MIN_WAIT_MS: Double = 1200.0
    private val FORCED_RESEED_QUIET_MS: Double = 1000.0
    /**
     * The still ceiling is at least this multiple of the lowest quiet motion seen.
     */
    private val MOTION_STILL_FLOOR_K = 2.0
    /**
     * Blob step history holds 24 entries, and jitter and drift need at least 8 of them.
     */
    private val BLOB_JITTER_WINDOW = 24
    private val BLOB_JITTER_MIN_SAMPLES = 8
    /**
     * Blob stability radius settings: 2.5 times the jitter, capped at 0.8 of regionMoveNorm. It
     * applies only while drift stays at or below 0.35, and patient settling also requires 2.5 s
     * since the pending began.
     */
    private val BLOB_RADIUS_K = 2.5
    private val BLOB_DRIFT_MAX = 0.35
    private val BLOB_PATIENCE_MS: Double = 2500.0
    private val BLOB_RADIUS_CAP_FRAC = 0.8
    /**
     * blobJitterBuf (step lengths) and blobPosBuf (positions) are written in lockstep at the same
     * index by noteBlobStep.
     */
    private val blobJitterBuf: ArrayList<Double> = ArrayList()
    private val blobPosBuf: ArrayList<DoubleArray> = ArrayList()
    private val motionFloorBuf: ArrayList<Double> = ArrayList()
    /**
     * Index n holds the lowest empty-reference difference seen on a quiet frame with n darts
     * standing. Gaps are null. removalFootprint and removalBound read it.
     */
    private var emptyFracByDarts: ArrayList<Double?> = ArrayList()
    /**
     * Takes the values empty, removing, or 1 to 3, where the dart count is capped at 3.
     */
    private var boardPhase: String = "empty"

    private class GoneMask(val key: String, val mask: LabGray)

    /**
     * Masks of layers whose slots were judged gone this visit. The board witness receives them,
     * and the base-repair step checks them to see whether a blob is already explained.
     */
    private var goneMasks: ArrayList<GoneMask> = ArrayList()
    /**
     * Memo of prepareSlotMasks per landing key, including null results. It is emptied whenever the
     * layer set changes.
     */
    private var slotMasksCache: MutableMap<String, LabSlotMasks?> = HashMap()
    /**
     * Layers removed from slots judged gone. They are kept so reviveEvidence can re-judge and
     * reviveInPlace can restore them.
     */
    private var droppedLayers: HashMap<String, LabBgLayer?> = HashMap()
    /**
     * A ring of up to 600 (timestamp, empty-difference) samples, indexed from frozenHead with
     * frozenCount entries. onFrame keeps only the last 5 s of samples to measure how steady the
     * difference is.
     */
    private val frozenTs = DoubleArray(600)
    private val frozenFrac = DoubleArray(600)
    /**
     * Starts at negative infinity so the first ArrivalMissed can be reported. After that, reports
     * are at least 20 s apart.
     */
    private var indepSaidMs: Double = Double.NEGATIVE_INFINITY

    // Disc cache keyed by (calib, w, h).
    private class DiscCache(val calib: LabCalib, val w: Int, val h: Int, val disc: LabDisc?)

    /**
     * Early inference tips for one pending landing. They are reused at commit only when both the
     * key and the stable-blob episode start match.
     */
    private class Prefetch(
        val key: String,
        val tips: List<LabTip>,
        val blobStableSince: Double?
    )

    /**
     * Set once the visit has been advanced. From then on removal and clear checks are off until
     * resetVisit clears it.
     */
    private var advancedThisVisit: Boolean = false
    private var baseRepairs: Int = 0
    /**
     * Armed by each commit. After bgSettleMs of quiet with no blob and no pending,
     * refreshBgKeepLayers rebuilds the base from the current frame.
     */
    private var bgArmReseed: Boolean = false
    /**
     * The background without any per-landing layers. bgSmall is this base with bgLayers composed
     * on top.
     */
    private var bgBase: LabGray? = null
    private var bgBaseTsMs: Double? = null
    private var bgQuietSince: Double? = null
    /**
     * The background that arrivals are detected against.
     */
    private var bgSmall: LabGray? = null
    private var bgSmallTsMs: Double = 0.0
    private var bgWrongSaid: Boolean = false
    private var bgWrongSince: Double? = null
    private var blobJitterAt: Int = 0
    private var bounceOuts: Int = 0
    /**
     * Set by VisitBusted. While it is set, inference results are ignored and closeWaitsAsMiss
     * leaves WAIT slots alone.
     */
    private var busted: Boolean = false
    /**
     * Drift anchor frame and the board scale captured with it. calibAnchorPending forces a new
     * anchor on the next settled frame.
     */
    private var calibAnchor: LabGray? = null
    private var calibAnchorPending: Boolean = false
    private var calibAnchorPxPerMm: Double? = null
    private var calibAnchorTsMs: Double? = null
    private var calibEmptyRefArmed: Boolean = false
    /**
     * Set on the first measurement above 2.5 mm and cleared only by CalibrationChanged, so
     * CalibrationLost is reported once per calibration.
     */
    private var calibLostMm: Double? = null
    private var clearCount: Int = 0
    private var clearSince: Double? = null
    private var departureMaskBlocks: Int = 0
    private var driftAlarmHits: Int = 0
    private var driftLastAtMs: Double? = null
    private var driftLastLevel: String? = null
    private var driftLastSaidMs: Double? = null
    private var driftMaxMm: Double? = null
    private var driftMm: Double? = null
    private var driftResponse: Double? = null
    private var driftStillFrames: Int = 0
    private var emptyProofQuietSince: Double? = null
    /**
     * Frame taken to show the board with no darts. emptyRefProven is true only when the site was
     * clear-refresh, operator-forced, calibration-frame or takeout-observed.
     */
    private var emptyRef: LabGray? = null
    private var emptyRefProven: Boolean = false
    private var emptyRefQuietSince: Double? = null
    private var emptyRefRefusedBySlots: Int = 0
    /**
     * Set after a camera-resume reseed in temporal mode. The next quiet frame that matches the
     * reference, or that shows a camera shift, for bgSettleMs is then adopted as the empty
     * reference.
     */
    private var emptyRefReseedPending: Boolean = false
    private var emptyRefTsMs: Double = 0.0
    /**
     * When an operator-forced reseed was armed. tickForcedReseed adopts a frame only after the
     * minimum wait and a quiet window.
     */
    private var forcedReseedArmedAt: Double? = null
    private var forcedReseedQuietSince: Double? = null
    /**
     * Set by CameraLost and cleared by CameraResumed. While it is set, frames stop after the
     * pointer and independent-arrival checks, and inference results are ignored.
     */
    private var frozen: Boolean = false
    private var frozenCount: Int = 0
    private var frozenHead: Int = 0
    /**
     * Start of the quiet, long-stale, steady condition that leads to a heal-frozen adoption.
     */
    private var frozenHealSince: Double? = null
    private var frozenObservingSince: Double? = null
    private var goneRevived: Int = 0
    private var healFrozenSpread: Double? = null
    private var holdDeferrals: Int = 0
    private var holdDeferredSaid: Boolean = false
    /**
     * Independent arrival watcher: when an arrival was noticed, the landing count at that moment,
     * the throttle time, and the consecutive hit count against indepRef.
     */
    private var indepAtMs: Double? = null
    private var indepHits: Int = 0
    private var indepLandingsThen: Int = 0
    private var indepLastMs: Double = 0.0
    private var indepMissed: Int = 0
    private var indepRef: LabGray? = null
    /**
     * Counts slots created from landings, either directly or by materialising a hypothesis. A rise
     * tells the independent watcher that the pipeline picked the arrival up.
     */
    private var landingsCommitted: Int = 0
    private var lastArrivalFrac: Double? = null
    private var lastAssocPick: String? = null
    private var lastBestConf: Double? = null
    private var lastCommitSmall: LabGray? = null
    private var lastCommitTsMs: Double? = null
    private var lastDisc: DiscCache? = null
    private var lastEmptyFrac: Double? = null
    private var lastEmptyFracTsMs: Double? = null
    private var lastFrameProvider: Any? = null
    private var lastHandSeenMs: Double? = null
    private var lastMotion: Double? = null
    private var lastQuietDarts: Int = 0
    private var lastQuietEmptyFrac: Double? = null
    private var lastRecalReadyMs: Double? = null
    private var lastRemovalBound: Double? = null
    private var lastRemovalDartsGone: Int = 0
    private var lastRemovalDartsKnown: Int = 0
    private var lastRemovalResidual: Double? = null
    private var lastWitness: LabWitnessAnswer? = null
    private var lastWitnessDetail: LabWitnessResult? = null
    private var lightRelit: Int = 0
    private var lightStepHits: Int = 0
    private var maintenanceHits: Int = 0
    private var maintenanceLastMs: Double? = null
    /**
     * Occlusion pause. While it is set, frames only look for removal and no arrival is processed.
     */
    private var paused: Boolean = false
    private var pausedSinceMs: Double? = null
    /**
     * End of the 1500 ms window opened by RecalSuspect. Inside it, a weaker image test can confirm
     * a camera shift.
     */
    private var pointerArmedUntilMs: Double? = null
    /**
     * Dart count and empty difference captured when the pause starts. removalBound uses them when
     * no slot can be judged.
     */
    private var preOcclusionDarts: Int = 0
    private var preOcclusionFrac: Double? = null
    private var prefetch: Prefetch? = null
    private var prefetchCount: Int = 0
    private var prefetchRequestedFor: String? = null
    private var removalObserved: Int = 0
    private var removalQuietFrames: Int = 0
    private var removalRefused: Int = 0
    /**
     * Set by camera resume or a reseeding calibration change. The next frame re-adopts the
     * background and restarts settling.
     */
    private var reseedPending: Boolean = false
    private var reviveRefused: Int = 0
    /**
     * Limits image-based ShiftSuspected to one report per continuous camera-shift episode.
     */
    private var shiftEmitted: Boolean = false
    private var slotsGone: Int = 0
    private var suspect: Boolean = false
    private var suspectQuietFrames: Int = 0
    private var suspectSinceMs: Double? = null
    private var viewDisturbed: Boolean = false
    /**
     * When the visit first counted as complete or busted. It drives the hold-escape timer and the
     * clearing readiness state.
     */
    private var visitCompleteSinceMs: Double? = null
    /**
     * Incremented by resetVisit. It is part of every landing id and submit key, so ids from
     * different visits never collide.
     */
    private var visitIdx: Int = 0
    private var waitRefilled: Int = 0
    private var witnessAsks: Int = 0
    private var witnessEmptyStreak: Int = 0
    private var witnessRefusals: Int = 0

    companion object {
        // Formats a number like JavaScript does: integral values print without a fraction.
        fun jsNum(d: Double): String {
            // Example: 1234.0 gives "1234", 1.5 gives "1.5", and NaN gives "NaN". Landing ids and
            // prefetch keys built from millisecond timestamps therefore carry integer text.
            if (d.isNaN()) return "NaN"
            if (d == Double.POSITIVE_INFINITY) return "Infinity"
            if (d == Double.NEGATIVE_INFINITY) return "-Infinity"
            if (d == truncate(d) && abs(d) < 1e21) return d.toLong().toString()
            return d.toString()
        }
    }

    /** Centroid of a landing that is still settling; it blocks nearer tips until committed. */
    private class Pending(var centroid: DoubleArray, val stableSince: Double, var committed: Boolean, val key: String)

    /**
     * Motion compares whole frames by mean absolute difference only. The empty role first
     * light-matches the frame to the reference unless lightMatch is false. Every other role runs
     * tip detection directly with threshold diffThresh, defaulting to 30.
     */
    private fun detect(ref: LabGray, cur: LabGray, role: String): LabDetect {
        if (role == "motion") {
            return LabDetect(LabV.meanAbsDiff(ref, cur), null, null, null, null)
        }
        val mirrored = cfg.lightMatch != false && role == "empty"
        val frame = if (mirrored) LabPx.lightMatch(cur, ref) else cur
        val o = LabPx.detectTip(ref, frame, cfg.diffThresh ?: 30)
        return LabDetect(o.areaFrac, o.tipNorm, o.centroidNorm, null, o.axis)
    }

    /**
     * Euclidean distance between two normalised points.
     */
    private fun dist(a: DoubleArray, b: DoubleArray): Double = labHypot(a[0] - b[0], a[1] - b[1])

    // Ring buffer of the last BLOB_JITTER_WINDOW blob steps and positions.
    private fun noteBlobStep(stepNorm: Double, c: DoubleArray) {
        // Appends until the window holds 24 entries, then overwrites the oldest slot at
        // blobJitterAt and advances it modulo the window.
        if (blobJitterBuf.size < BLOB_JITTER_WINDOW) {
            blobJitterBuf.add(stepNorm)
            blobPosBuf.add(c)
        } else {
            blobJitterBuf[blobJitterAt] = stepNorm
            blobPosBuf[blobJitterAt] = c
            blobJitterAt = (blobJitterAt + 1) % BLOB_JITTER_WINDOW
        }
    }

    /**
     * Returns positions oldest first. Once the ring is full the oldest entry sits at blobJitterAt:
     * with the write index at 5, the order is entries 5 to 23 and then 0 to 4.
     */
    private fun blobWindowOrdered(): List<DoubleArray> =
        if (blobPosBuf.size < BLOB_JITTER_WINDOW) blobPosBuf
        else blobPosBuf.subList(blobJitterAt, blobPosBuf.size) + blobPosBuf.subList(0, blobJitterAt)

    private fun blobJitter(): Double? {
        // The jitter is the upper median step length, and it is null until 8 steps exist.
        if (blobJitterBuf.size < BLOB_JITTER_MIN_SAMPLES) return null
        return LabV.upperMedian(blobJitterBuf)
    }

    // Net displacement over the summed step length; small values mean the blob jitters in place.
    private fun blobDrift(): Double? {
        // Example: steps summing to 0.10 with the first and last positions 0.02 apart give 0.2,
        // which is at most 0.35 and so counts as jitter in place. A window with no travel counts
        // as perfectly still.
        if (blobJitterBuf.size < BLOB_JITTER_MIN_SAMPLES) return null
        val travel = blobJitterBuf.fold(0.0) { a, b -> a + b }
        if (travel <= 0) return 0.0
        val pts = blobWindowOrdered()
        return dist(pts.first(), pts.last()) / travel
    }

    /**
     * A blob that jitters in place gets a wider radius. With stabilityRadiusNorm 0.01 and jitter
     * 0.006 the radius is 0.015, capped at 0.8 × regionMoveNorm. With drift above 0.35 or too few
     * samples the base radius is kept, so directed movement still restarts stability.
     */
    private fun blobRadius(): Double {
        val j = blobJitter()
        val d = blobDrift()
        if (j == null || d == null || d > BLOB_DRIFT_MAX) return cfg.stabilityRadiusNorm
        return min(
            max(cfg.stabilityRadiusNorm, j * BLOB_RADIUS_K),
            cfg.regionMoveNorm * BLOB_RADIUS_CAP_FRAC,
        )
    }

    private var motionFloorAt: Int = 0

    /**
     * Quiet motion samples feed a ring of 90 entries. Non-finite values are skipped so they cannot
     * set the floor.
     */
    private fun noteQuietMotion(m: Double) {
        if (m.isInfinite() || m.isNaN()) return
        if (motionFloorBuf.size < MOTION_FLOOR_WINDOW) {
            motionFloorBuf.add(m)
        } else {
            motionFloorBuf[motionFloorAt] = m
            motionFloorAt = (motionFloorAt + 1) % MOTION_FLOOR_WINDOW
        }
    }

    private fun motionFloor(): Double? {
        // The floor is the smallest sample in the window, and it is null until 30 samples exist.
        if (motionFloorBuf.size < MOTION_FLOOR_MIN_SAMPLES) return null
        var min = Double.POSITIVE_INFINITY
        for (v in motionFloorBuf) {
            if (v < min) min = v
        }
        return if (min.isInfinite() || min.isNaN()) null else min
    }

    /**
     * Example: motionStill 0.005 and a floor of 0.004 give a ceiling of 0.008, so sensor noise
     * above the configured value still counts as still.
     */
    private fun stillCeiling(): Double {
        val f = motionFloor() ?: return cfg.motionStill
        return max(cfg.motionStill, f * MOTION_STILL_FLOOR_K)
    }

    /**
     * Reports once that the pointer window ran out without an image confirming the shift, and
     * clears the window.
     */
    private fun checkPointerLapse(now: Double, out: MutableList<LabEffect>) {
        val u = pointerArmedUntilMs
        if (u != null && now > u) {
            pointerArmedUntilMs = null
            out.add(LabEffect.PointerSuspicionLapsed(now))
        }
    }

    /**
     * Clearing these restarts both still and blob-stability timing, so a pending landing must
     * settle again from scratch.
     */
    private fun resetStreaks() {
        stillSince = null
        blobStableSince = null
        lastBlobCentroid = null
    }

    private var lastBlobCentroid: DoubleArray? = null
    /**
     * Settle probe counters for the ArrivalRefused diagnostic. They are reset for each new pending
     * landing, departure, off-board veto and reseed.
     */
    private var arrivalRefusedEmitted: Boolean = false
    private var settleFrames: Int = 0
    private var settleStillBreaks: Int = 0
    private var settleBlobBreaks: Int = 0
    private var settleLastBlocker: String? = null
    private var settleWaitMs: Double? = null

    private fun resetSettleProbe() {
        arrivalRefusedEmitted = false
        settleFrames = 0
        settleStillBreaks = 0
        settleBlobBreaks = 0
        settleLastBlocker = null
        settleWaitMs = null
    }

    /**
     * An empty slot list never counts as complete.
     */
    private fun visitConfirmedComplete(): Boolean =
        slots.isNotEmpty() && slots.all { it.status == LabSlotStatus.FILLED }

    /**
     * WAIT reasons that still expect a read. Slots waiting for one of these reasons, unless human
     * locked, are not counted as committed and can be refilled by a new landing. Reasons such as
     * over-capacity or off-board-impossible are not in the set.
     */
    private val UNRESOLVED_WAIT: Set<String> = setOf(
        "occluded", "needle-not-confirmed", "needle-unresolved-capped", "no-tip",
        "duplicate-suspect", "cluster-claimed-nearer", "rejected", "flight-shaped",
    )

    // Every slot counts except those still waiting on an unresolved reason without a human lock.
    private fun effectiveCommitted(): Int =
        slots.count { s ->
            !(s.status == LabSlotStatus.WAIT && !s.humanLocked && UNRESOLVED_WAIT.contains(s.reason.toString()))
        }

    /**
     * Counts only FILLED slots, whatever their source.
     */
    private fun filledCount(): Int = slots.count { it.status == LabSlotStatus.FILLED }

    /**
     * Each WAIT slot gets one Hint once waitHintMs has passed since it was reserved. A refill
     * resets hintEmitted and reservedAtMs.
     */
    private fun checkHints(now: Double, out: MutableList<LabEffect>) {
        for (s in slots) {
            if (s.status != LabSlotStatus.WAIT || s.hintEmitted) continue
            if (now - s.reservedAtMs >= cfg.waitHintMs) {
                s.hintEmitted = true
                out.add(LabEffect.Hint(s.index))
            }
        }
    }

    private fun noteVisitCompletion() {
        // Active only with holdVisitCloseUntilClear. It records the first time the filled count
        // reaches maxThrows, which starts the hold-escape timer.
        if (!cfg.holdVisitCloseUntilClear || visitCompleteSinceMs != null) return
        val filled = slots.count { it.status == LabSlotStatus.FILLED }
        if (filled >= cfg.maxThrows) visitCompleteSinceMs = clock()
    }

    /**
     * Turns leftover WAIT slots into zero-value camera misses without coordinates. Human-locked,
     * over-capacity and duplicate-suspect slots are skipped, and so is any slot once maxThrows are
     * filled. A throw already submitted under the same visit:index key is not submitted again.
     */
    private fun closeWaitsAsMiss(out: MutableList<LabEffect>) {
        if (busted) return
        for (s in slots) {
            if (s.status != LabSlotStatus.WAIT || s.humanLocked) continue
            if (s.reason == "over-capacity" || s.reason == "duplicate-suspect") continue
            if (filledCount() >= cfg.maxThrows) continue
            s.status = LabSlotStatus.FILLED
            s.source = "camera"; s.reason = null
            s.value = LabDartValue(0, 0, 0.0, 0.0)
            s.coordKnown = false; s.geometryOnly = true; s.reReadPending = false
            val submitKey = "$visitIdx:${s.index}"
            if (s.submittedKey != submitKey) {
                s.submittedKey = submitKey
                out.add(LabEffect.SubmitThrow(s.index, 0, 0, 0.0, 0.0, "camera", submitKey))
            }
        }
    }

    /**
     * Counts slots whose layer is still in place and whose STANDING verdict is at most 2 s old.
     * With silhouetteGone false the count is always 0.
     */
    private fun standingByStatistic(now: Double): Int =
        if (cfg.silhouetteGone == false) 0 else slots.count {
            it.bgLayerDropped != true && it.lastVerdict == LabSlotVerdict.STANDING &&
                it.lastVerdictTsMs != null && now - it.lastVerdictTsMs!! <= 2000.0
        }

    /**
     * Example with escape 3000 ms and hard escape 8000 ms: at 5000 ms with one standing dart it
     * emits one HoldDeferred and waits; at 8000 ms it advances anyway. Every advance closes waits
     * as misses and resets the visit.
     */
    private fun checkHoldEscape(now: Double, out: MutableList<LabEffect>) {
        val since = visitCompleteSinceMs ?: return
        if (now - since < cfg.visitCloseEscapeMs || advancedThisVisit) return
        val held = standingByStatistic(now)
        val hard = now - since >= cfg.visitCloseHardEscapeMs
        if (held > 0 && !hard) {
            if (!holdDeferredSaid) { holdDeferredSaid = true; holdDeferrals += 1
                out.add(LabEffect.HoldDeferred(held, now)) }
            return
        }
        advancedThisVisit = true
        closeWaitsAsMiss(out)
        out.add(LabEffect.VisitAdvanced(visitConfirmedComplete()))
        resetVisit()
    }

    /**
     * Smallest rise above 0.0002 between consecutive dart counts. Example: [0.001, 0.004, 0.0065]
     * has steps 0.003 and 0.0025, so the footprint is 0.0025. It is null while no adjacent pair is
     * known.
     */
    private fun removalFootprint(): Double? {
        var out: Double? = null
        for (i in 1 until emptyFracByDarts.size) {
            val d = (emptyFracByDarts[i] ?: continue) - (emptyFracByDarts[i - 1] ?: continue)
            if (d > 0.0002 && (out == null || d < out)) out = d
        }
        return out
    }

    /**
     * Example: pre 0.0065 with 2 darts, step 0.0025 and e0 0.001. The sanity cap 0.001 + 4 ×
     * 0.0025 = 0.011 is not exceeded, so the bound is min(0.0065 − 1.5 × 0.0025, 0.75 × 0.0065) =
     * 0.00275.
     */
    private fun removalBound(): Double? {
        val pre = preOcclusionFrac ?: return null
        if (preOcclusionDarts < 1) return null
        val step = removalFootprint() ?: return null
        val e0 = emptyFracByDarts.getOrNull(0)
        if (e0 != null && pre > e0 + (preOcclusionDarts + 2) * step) return null
        return minOf(pre - (preOcclusionDarts - 0.5) * step, 0.75 * pre)
    }

    /**
     * Pads with nulls so index n exists before it is written.
     */
    private fun setFracByDarts(n: Int, v: Double) {
        while (emptyFracByDarts.size <= n) emptyFracByDarts.add(null)
        emptyFracByDarts[n] = v
    }

    /**
     * A hand seen within the last 3 s marks a gone dart as a takeout rather than a bounce-out.
     */
    private fun recentHand(now: Double) = lastHandSeenMs != null && now - lastHandSeenMs!! <= 3000.0

    /**
     * Requires bgSmall and emptyRef to exist, bgSmall to match the frame size, and all three
     * planes to pass the readability test.
     */
    private fun planesReadable(g: LabGray) =
        bgSmall != null && emptyRef != null && bgSmall!!.w == g.w && bgSmall!!.h == g.h &&
            LabPx.isReadablePlane(g) && LabPx.isReadablePlane(bgSmall!!) && LabPx.isReadablePlane(emptyRef!!)

    // Mask of the first layer with this key, minus the same-sized masks of the layers after it.
    private fun exclusiveMask(key: String): LabGray? {
        // Example: with layers A, B and C and key B, the result is B's mask minus C's, skipping
        // later masks of a different size. A key that is not present gives null.
        val idx = bgLayers.indexOfFirst { it.key == key }
        if (idx < 0) return null
        var mask = bgLayers[idx].mask
        for (j in idx + 1 until bgLayers.size) {
            val p = bgLayers[j]
            if (p.mask.w == mask.w && p.mask.h == mask.h) mask = LabGone.maskMinus(mask, p.mask)
        }
        return mask
    }

    private fun invalidateSlotMasks() { slotMasksCache = mutableMapOf() }

    /**
     * Null results are cached too, both for a missing key and when any layer lacks a core.
     * Otherwise every layer's core and mask go to prepareSlotMasks with this layer's index.
     */
    private fun slotMasksFor(key: String): LabSlotMasks? {
        if (slotMasksCache.containsKey(key)) return slotMasksCache[key]
        val idx = bgLayers.indexOfFirst { it.key == key }
        if (idx < 0) { slotMasksCache[key] = null; return null }
        if (bgLayers.any { it.core == null }) { slotMasksCache[key] = null; return null }
        val v = LabGoneJudge.prepareSlotMasks(bgLayers.map { it.core!! }, idx, bgLayers.map { it.mask })
        slotMasksCache[key] = v
        return v
    }

    /**
     * Recomputed only when the calibration object or the frame size changes. It is null without a
     * calibration.
     */
    private fun witnessDisc(w: Int, h: Int): LabDisc? {
        val c = calib ?: return null
        val c2 = lastDisc
        if (c2 == null || c2.calib !== c || c2.w != w || c2.h != h) {
            lastDisc = DiscCache(c, w, h, LabBoardWitness.discFromCalib(c, w, h))
        }
        return lastDisc!!.disc
    }

    /**
     * A custom witness in the config takes precedence, then the residual kind, then the disc-based
     * witness. Only the disc path stores lastWitnessDetail. Its SCENE_CHANGED verdict, like a
     * missing disc, is answered as UNKNOWN.
     */
    private fun askWitness(i: LabBoardWitnessInput): LabWitnessAnswer {
        cfg.boardWitness?.let { return it(i) }
        if (cfg.boardWitnessKind == "residual") {
            lastWitnessDetail = null
            return LabV.residualBoardWitness(i)
        }
        val disc = witnessDisc(i.now.w, i.now.h)
        if (disc == null) { lastWitnessDetail = null; return LabWitnessAnswer.UNKNOWN }
        val d = LabBoardWitness.boardWitnessW(i.now, i.empty, disc, LabWitnessOptions(
            footprint3 = i.footprint?.times(3),
            residualFracGlobal = i.residualFrac))
        lastWitnessDetail = d
        return when (d.verdict) {
            LabWitnessVerdict.EMPTY -> LabWitnessAnswer.EMPTY
            LabWitnessVerdict.OCCUPIED -> LabWitnessAnswer.OCCUPIED
            LabWitnessVerdict.SCENE_CHANGED -> LabWitnessAnswer.UNKNOWN
        }
    }

    /**
     * The background as it would look without this landing's layer. Re-reads use it so the dart
     * being read is not hidden inside its own background.
     */
    private fun bgWithout(key: String): LabGray? {
        val base = bgBase ?: return null
        return LabPx.composeBackground(base, bgLayers.filter { it.key != key })
    }

    private class BoardState(
        val dropped: Boolean,
        val advanced: Boolean,
    )

    /**
     * Judges every tracked slot against the layered background, drops the layers of slots
     * confirmed gone, and asks the board witness once nothing is standing or unknown. Two
     * consecutive EMPTY answers with no unconfirmed GONE read adopt the frame as the empty
     * reference and advance the visit. It falls back to checkObservedRemoval when silhouetteGone
     * is false or the planes are unreadable.
     */
    private fun checkBoardState(e: LabEvent.Frame, now: Double, out: MutableList<LabEffect>, trigger: String): BoardState {
        var state = BoardState(false, false)
        val emptyRef = this.emptyRef
        if (cfg.temporalFabric && emptyRef != null && slots.isNotEmpty() && !advancedThisVisit) {
            if (cfg.silhouetteGone == false) {
                return BoardState(false, checkObservedRemoval(e, now, out, trigger))
            }
            val bgSmall = this.bgSmall
            if (!(bgSmall != null && bgSmall.w == e.smallGray.w && bgSmall.h == e.smallGray.h &&
                    LabPx.isReadablePlane(e.smallGray) && LabPx.isReadablePlane(bgSmall) && LabPx.isReadablePlane(emptyRef))) {
                return BoardState(false, checkObservedRemoval(e, now, out, trigger))
            }
            val w = e.smallGray.w
            val judgeKind = cfg.slotJudgeKind ?: "silhouette"
            // The patch window is 42 px at width 540 and at least 4: width 270 gives 21, width 80
            // gives 4.
            val patchR = maxOf(4, truncate(w * 42.0 / 540).toInt()).toDouble()
            val silR = LabSil.silWindowRPx(w).toDouble()
            // Light matching applies only to the built-in patch judge. The silhouette judge
            // receives the raw frame.
            val lightMatch = judgeKind == "patch" && cfg.slotJudge == null && cfg.lightMatch != false
            val cur = if (lightMatch) LabPx.lightMatch(e.smallGray, emptyRef) else e.smallGray
            // Background the slots are judged against; refreshed whenever a layer is dropped.
            var bg: LabGray = if (lightMatch) LabPx.lightMatch(bgSmall, emptyRef) else bgSmall

            fun judgeOne(slot: Slot): LabGoneVerdict {
                val tip = slot.tipNorm ?: slot.centroidNorm
                val slotJudge = cfg.slotJudge
                if (slotJudge != null) {
                    return slotJudge(LabSlotJudgeInput(cur, bg, emptyRef, exclusiveMask(slot.landingId),
                            slotMasksFor(slot.landingId), slot.landingId, tip, if (judgeKind == "patch") patchR else silR))
                }
                if (judgeKind == "patch") {
                    return LabGone.judgeDartGone(cur, bg, emptyRef, exclusiveMask(slot.landingId), tip, patchR)
                }
                val sil = LabGoneJudge.judgeDartGoneSilhouette(e.smallGray, bg, emptyRef,
                        slotMasksFor(slot.landingId), tip, silR)
                slot.lastVerdictReason = sil.reason
                // Six consecutive foreign-band, foreign-ring or between reads trigger a narrower
                // needle window of 27 px at width 540, which replaces the verdict once it covers
                // enough pixels.
                if (sil.verdict == LabSlotVerdict.UNKNOWN &&
                        (sil.reason == "foreign-band" || sil.reason == "foreign-ring" || sil.reason == "between")) {
                    slot.foreignStreak = (slot.foreignStreak ?: 0) + 1
                    if ((slot.foreignStreak ?: 0) >= 6) {
                        // A persistent foreign read gets a second look through a narrower window.
                        val needleR = maxOf(4, truncate(w * 27.0 / 540).toInt()).toDouble()
                        val needle = LabGoneJudge.judgeDartGoneSilhouette(e.smallGray, bg, emptyRef,
                                slotMasksFor(slot.landingId), tip, needleR)
                        if (needle.n >= LabGone.goneMinPixels(w)) {
                            val v = when {
                                // The needle read turns its gone fraction into GONE at 0.9 or more
                                // and STANDING at 0.1 or less, and UNKNOWN otherwise.
                                needle.g >= 0.9 -> LabSlotVerdict.GONE
                                needle.g <= 0.1 -> LabSlotVerdict.STANDING
                                else -> LabSlotVerdict.UNKNOWN
                            }
                            slot.lastVerdictReason = sil.reason + "-persisted:needle-" + v.wire
                            return LabGoneVerdict(v, needle.goneFrac, needle.n)
                        }
                        slot.lastVerdictReason = sil.reason + "-persisted:" + needle.reason
                        return sil as LabGoneVerdict
                    }
                } else {
                    slot.foreignStreak = 0
                }
                return sil as LabGoneVerdict
            }

            var known = 0
            var gone = 0
            var standing = 0
            var unknown = 0
            var pendingGone = 0 // GONE reads whose streak has not yet confirmed the removal
            var dropped = false
            for (slot in slots) {
                // A slot whose layer was dropped is revived in place if its stored evidence still
                // shows it standing. Otherwise it counts as known and gone without being judged
                // again.
                if (slot.bgLayerDropped == true) {
                    val verdict = reviveEvidence(slot, e.smallGray)
                    if (verdict != null) {
                        reviveInPlace(slot, verdict, now, out)
                        standing++
                        dropped = true
                        continue
                    }
                    gone++
                    known++
                    continue
                }
                // Placeholder slots from player corrections have no layer, so they are skipped and
                // not counted as known.
                if (slot.landingId.startsWith("unseen:")) continue
                // Without slot masks the silhouette judge cannot work, so the slot is marked
                // no-layer and left out of the tally.
                if (judgeKind == "silhouette" && cfg.slotJudge == null && slotMasksFor(slot.landingId) == null) {
                    slot.lastVerdict = null
                    slot.lastVerdictReason = "no-layer"
                    continue
                }
                known++
                val verdict = judgeOne(slot)
                slot.lastVerdict = verdict.verdict
                slot.lastVerdictTsMs = now
                slot.lastGoneFrac = verdict.goneFrac
                if (verdict.verdict == LabSlotVerdict.GONE) {
                    // A GONE read must repeat on two consecutive judgements. The first one only
                    // counts as pending, which blocks the witness-based advance for this frame.
                    slot.goneStreak = (slot.goneStreak ?: 0) + 1
                    if ((slot.goneStreak ?: 0) < 2) {
                        pendingGone++
                        continue
                    }
                    // The layer is saved in goneMasks and droppedLayers before it is removed, so
                    // the witness can see it and a later revival can restore it.
                    val layer = bgLayers.firstOrNull { it.key == slot.landingId }
                    if (layer != null) {
                        goneMasks.add(GoneMask(slot.landingId, layer.mask))
                        droppedLayers[slot.landingId] = layer
                    }
                    dropBgLayer(slot.landingId, now)
                    slot.bgLayerDropped = true
                    gone++
                    slot.goneKind = if (recentHand(now)) "takeout" else "bounce-out"
                    slotsGone++
                    if (slot.goneKind == "bounce-out") {
                        bounceOuts++
                    }
                    out.add(LabEffect.SlotGone(slot.index, slot.goneKind!!, verdict.goneFrac, 0, now))
                    // A dart leaving may unblock reads that hit the re-read cap, so capped waits
                    // get another round.
                    rearmCappedWaits()
                    val pending = this.pending
                    // A pending blob lying under the dropped mask was the departing dart itself,
                    // so it is discarded.
                    if (pending != null && layer != null && LabGone.maskHitNear(layer.mask, pending.centroid, 1)) {
                        this.pending = null
                        resetSettleProbe()
                    }
                    val refreshed = this.bgSmall
                    // Later slots in this loop are judged against the background without the layer
                    // just dropped.
                    if (refreshed != null) {
                        bg = if (lightMatch) LabPx.lightMatch(refreshed, emptyRef) else refreshed
                    }
                    dropped = true
                    continue
                }
                slot.goneStreak = 0
                if (verdict.verdict == LabSlotVerdict.STANDING) {
                    standing++
                } else {
                    unknown++
                }
            }
            // SlotGone effects of this frame are created before the loop finishes, so their
            // standing count (standing, unknown and unconfirmed gone) is filled in here.
            for (effect in out) {
                if (effect is LabEffect.SlotGone && effect.tsMs == now) {
                    effect.standing = standing + unknown + pendingGone
                }
            }
            lastRemovalDartsKnown = known
            lastRemovalDartsGone = gone
            // The witness is consulted only when no judged slot still reads standing or unknown.
            if (standing <= 0 && unknown <= 0) {
                val detect = detect(emptyRef, e.smallGray, "empty")
                lastRemovalResidual = detect.areaFrac
                witnessAsks++
                lastWitness = askWitness(LabBoardWitnessInput(e.smallGray, emptyRef, detect.areaFrac, detect.centroidNorm,
                        goneMasks.map { it.mask }, cfg.emptyMatchFrac, cfg.witnessCeilFrac, removalFootprint()))
                // Any answer other than EMPTY breaks the streak. A refusal triggered by occlusion
                // is also counted as a refused removal.
                if (lastWitness != LabWitnessAnswer.EMPTY) {
                    witnessEmptyStreak = 0
                    witnessRefusals++
                    if (trigger == "occlusion") {
                        removalRefused++
                    }
                    return BoardState(dropped, false)
                }
                // Example: the first EMPTY answer sets the streak to 1 and waits; a second
                // consecutive EMPTY with no unconfirmed GONE read advances the visit.
                val streak = ++witnessEmptyStreak
                if (pendingGone <= 0 && streak >= 2) {
                    removalObserved++
                    adoptEmptyRef(e.smallGray, "takeout-observed", detect.areaFrac, now, out, e.fullFrameProvider)
                    emptyRefReseedPending = false
                    emptyRefQuietSince = null
                    frozenHealSince = null
                    if (suspect) {
                        suspect = false
                        suspectSinceMs = null
                        suspectQuietFrames = 0
                    }
                    advancedThisVisit = true
                    boardPhase = "empty"
                    closeWaitsAsMiss(out)
                    out.add(LabEffect.VisitAdvanced(visitConfirmedComplete()))
                    resetVisit()
                    return BoardState(dropped, true)
                }
                return BoardState(dropped, false)
            }
            // Something is still standing or unknown, so the empty streak starts over.
            witnessEmptyStreak = 0
            if (trigger == "occlusion") {
                removalRefused++
            }
            state = BoardState(dropped, false)
        }
        return state
    }

    /**
     * Per-slot removal test without silhouettes. It needs every known slot to be gone, or, with no
     * slot judgeable, an empty-reference residual within removalBound. When it succeeds the frame
     * becomes the empty reference and the visit advances.
     */
    private fun checkObservedRemoval(e: LabEvent.Frame, now: Double, out: MutableList<LabEffect>, trigger: String = "occlusion"): Boolean {
        val emptyRef = this.emptyRef
        if (!cfg.temporalFabric || emptyRef == null) return false
        if (slots.isEmpty() || advancedThisVisit) return false
        val residual = detect(emptyRef, e.smallGray, "empty").areaFrac
        lastRemovalResidual = residual
        val bgSmall = this.bgSmall
        var known = 0
        var gone = 0
        if (bgSmall != null && bgSmall.w == e.smallGray.w && bgSmall.h == e.smallGray.h &&
                LabPx.isReadablePlane(e.smallGray) && LabPx.isReadablePlane(bgSmall) && LabPx.isReadablePlane(emptyRef)) {
            // Tolerance is 30 px at width 540 and at least 4, so width 270 gives 15.
            val tol = maxOf(4, truncate(e.smallGray.w * 30.0 / 540).toInt()).toDouble()
            for (slot in slots) {
                val tip = slot.tipNorm ?: slot.centroidNorm
                known++
                if (slot.bgLayerDropped == true) {
                    gone++
                    continue
                }
                val removal = LabPx.judgeDartRemoved(e.smallGray, this.bgSmall!!, emptyRef, tip, tol)
                // removalRevertGate chooses which result of judgeDartRemoved counts as removed.
                if (if (cfg.removalRevertGate == true) removal.wouldRevertPass else removal.removed) {
                    gone++
                    if (dropBgLayer(slot.landingId, now)) {
                        slot.bgLayerDropped = true
                    }
                }
            }
        }
        lastRemovalDartsKnown = known
        lastRemovalDartsGone = gone
        // Any known slot that is not gone refuses the removal.
        if (known > 0) {
            lastRemovalBound = null
            if (gone < known) {
                if (trigger == "occlusion") {
                    removalRefused++
                }
                return false
            }
        } else {
            // With no tracked darts, only a residual within the removal bound counts as a takeout.
            if (trigger == "quiet") return false
            val bound = removalBound()
            lastRemovalBound = bound
            if (bound == null || !(residual <= bound)) {
                removalRefused++
                return false
            }
        }
        removalObserved++
        adoptEmptyRef(e.smallGray, "takeout-observed", residual, now, out, e.fullFrameProvider)
        emptyRefReseedPending = false
        emptyRefQuietSince = null
        frozenHealSince = null
        if (suspect) {
            suspect = false
            suspectSinceMs = null
            suspectQuietFrames = 0
        }
        advancedThisVisit = true
        boardPhase = "empty"
        closeWaitsAsMiss(out)
        out.add(LabEffect.VisitAdvanced(visitConfirmedComplete()))
        resetVisit()
        return true
    }

    /**
     * Arrival detector independent of the pipeline. A brightness shift of 3 gray levels or more,
     * or almost no change, moves the reference to the current frame. A change above 3 % of the
     * area resets the hits but keeps the reference. Three consecutive hits in between (0.0002 to
     * 0.03 of the area) count as an arrival and rebase the reference.
     */
    private fun indepArrivalTick(cur: LabGray): Boolean {
        val ref = indepRef
        if (ref == null || ref.w != cur.w || ref.h != cur.h) {
            indepRef = cur
            indepHits = 0
            return false
        }
        // a global brightness shift is lighting, not an arrival
        if (abs(LabPx.meanGray(cur) - LabPx.meanGray(ref)) >= 3.0) {
            indepHits = 0
            indepRef = cur
            return false
        }
        val areaFrac = LabPx.detectTip(ref, LabPx.lightMatch(cur, ref), cfg.diffThresh ?: 30).areaFrac
        if (areaFrac < 0.0002) {
            indepHits = 0
            indepRef = cur
            return false
        }
        if (areaFrac > 0.03) {
            indepHits = 0
            return false
        }
        if (++indepHits < 3) return false
        indepHits = 0
        indepRef = cur
        return true
    }

    private fun indepMissReason(): String {
        // Checks run in a fixed order and the first that applies names the reason, from missing
        // calibration down to an inference still in flight.
        if (calib == null) return "no-calibration"
        if (frozen) return "frozen"
        if (paused) return "occlusion-paused"
        if (suspect) return "calibration-suspect"
        if (emptyRef == null) return "no-empty-reference"
        val arrivalFrac = lastArrivalFrac
        if (arrivalFrac != null && arrivalFrac > cfg.maxAreaFrac) return "bg-does-not-describe-the-scene"
        if (effectiveCommitted() >= cfg.maxThrows) return "visit-full"
        if (slots.any { it.status == LabSlotStatus.RESERVED }) return "inference-in-flight"
        if (hypotheses.isEmpty()) {
            return if (pending != null) "settle-never-closed" else "unknown"
        }
        return "inference-in-flight"
    }

    private fun checkIndependentArrival(cur: LabGray, now: Double, out: MutableList<LabEffect>) {
        // Ticks at most every 100 ms. An arrival that the pipeline has not picked up within 8 s
        // counts as missed. indepMissed always increments, but ArrivalMissed is reported at most
        // once per 20 s.
        if (cfg.independentArrival == false) return
        if (now - indepLastMs < 100.0) return
        indepLastMs = now
        if (indepArrivalTick(cur) && indepAtMs == null) {
            indepAtMs = now
            indepLandingsThen = landingsCommitted
        }
        val at = indepAtMs ?: return
        // A full visit makes a noticed arrival irrelevant, so it is forgotten.
        if (filledCount() >= cfg.maxThrows) {
            indepAtMs = null
            return
        }
        if (landingsCommitted > indepLandingsThen || pending != null || hypotheses.isNotEmpty() ||
            slots.any { it.status == LabSlotStatus.RESERVED }
        ) {
            // the pipeline picked the arrival up
            indepAtMs = null
            return
        }
        val waited = now - at
        if (waited <= 8000.0) return
        indepAtMs = null
        indepMissed++
        val reason = indepMissReason()
        if (now - indepSaidMs < 20000.0) return
        indepSaidMs = now
        out.add(LabEffect.ArrivalMissed(reason, waited, indepMissed, now))
    }

    /**
     * Ends per-visit state and bumps visitIdx. Calibration, drift, the empty reference and the
     * diagnostic counters survive. When an empty reference exists, both the background base and
     * bgSmall restart from it, so the next visit begins against a board without darts.
     */
    private fun resetVisit() {
        removalQuietFrames = 0
        goneMasks = ArrayList()
        holdDeferredSaid = false
        witnessEmptyStreak = 0
        droppedLayers = HashMap()
        busted = false
        // Pre-commit backgrounds are released before the slot list is replaced.
        for (slot in slots) slot.preCommitBg = null
        slots = ArrayList()
        pending = null
        clearCount = 0
        advancedThisVisit = false
        visitCompleteSinceMs = null
        visitIdx++
        resetStreaks()
        paused = false
        pausedSinceMs = null
        handQuietSince = null
        bgArmReseed = false
        bgQuietSince = null
        clearSince = null
        emptyFracByDarts = ArrayList()
        lastQuietEmptyFrac = null
        lastQuietDarts = 0
        preOcclusionFrac = null
        preOcclusionDarts = 0
        boardPhase = "empty"
        hypotheses = emptyList()
        consumedMasks = ArrayList()
        bgLayers = emptyList()
        val empty = emptyRef
        if (empty != null) {
            bgBase = empty
            bgBaseTsMs = emptyRefTsMs
            bgSmall = empty
            bgSmallTsMs = emptyRefTsMs
        }
    }

    /**
     * Returns false only when a reseed, heal, calibration or provisional adoption is refused
     * because a slot still has a dart not judged gone. An operator-forced adoption first marks
     * every remaining slot as a takeout, so the judgements agree with the new empty board.
     * EmptyRefUpdated is reported only in temporal mode.
     */
    private fun adoptEmptyRef(
        frame: LabGray,
        site: String,
        guardFrac: Double?,
        now: Double,
        out: MutableList<LabEffect>,
        frameRef: Any?,
    ): Boolean {
        if ((cfg.silhouetteGone ?: true) && cfg.temporalFabric && planesReadable(frame) &&
            (site == "reseed-proven" || site == "heal-global" || site == "heal-frozen" ||
                site == "calibration-frame" || site == "provisional")
        ) {
            // a slot that still holds a dart forbids treating this frame as empty
            val dartStillThere = slots.any {
                it.bgLayerDropped != true && !it.landingId.startsWith("unseen:") &&
                    it.lastVerdict != LabSlotVerdict.GONE
            }
            if (dartStillThere) {
                emptyRefRefusedBySlots++
                return false
            }
        }
        if ((cfg.silhouetteGone ?: true) && site == "operator-forced") {
            for (slot in slots) {
                if (slot.bgLayerDropped != true) {
                    slot.bgLayerDropped = true
                    slot.goneKind = "takeout"
                    slot.lastVerdict = LabSlotVerdict.GONE
                    slot.lastVerdictTsMs = now
                }
            }
        }
        emptyRef = frame
        emptyRefProven = site == "clear-refresh" || site == "operator-forced" ||
            site == "calibration-frame" || site == "takeout-observed"
        emptyRefTsMs = now
        if (cfg.temporalFabric) {
            out.add(LabEffect.EmptyRefUpdated(site, guardFrac, now))
        }
        if (cfg.retainFrames == true) {
            out.add(LabEffect.RetainFrame("empty", now, frameRef))
        }
        return true
    }

    /**
     * Replaces the whole background and discards every layer, so slot masks are invalidated.
     */
    private fun adoptBg(frame: LabGray, now: Double, out: MutableList<LabEffect>, frameRef: Any?) {
        bgBase = frame
        bgBaseTsMs = now
        bgLayers = emptyList()
        invalidateSlotMasks()
        bgSmall = frame
        bgSmallTsMs = now
        if (cfg.retainFrames == true) {
            out.add(LabEffect.RetainFrame("bg", now, frameRef))
        }
    }

    /**
     * bgSmall becomes null if there is no base.
     */
    private fun recomposeBg(tsMs: Double) {
        bgSmall = bgBase?.let { LabPx.composeBackground(it, bgLayers) }
        bgSmallTsMs = tsMs
        invalidateSlotMasks()
    }

    /**
     * Without an explicit mask, the silhouette uses a halo and the core uses none, both taken
     * against bgSmall or the base. With a mask but no core, the core stays null. It returns false
     * when there is no base, layering is off, or the silhouette is missing or the wrong size, and
     * callers then fall back to adoptBg.
     */
    private fun putBgLayer(
        key: String,
        frame: LabGray,
        now: Double,
        out: MutableList<LabEffect>,
        frameRef: Any?,
        mask: LabGray? = null,
        core: LabGray? = null,
    ): Boolean {
        val base = bgBase ?: return false
        if (cfg.layeredBg == false) return false
        val silhouette = mask ?: LabPx.arrivalSilhouette(
            bgSmall ?: base, frame, LabPx.silhouetteHalo(frame.w).toDouble(), cfg.diffThresh ?: 30
        )
        if (silhouette == null || silhouette.w != base.w || silhouette.h != base.h) return false
        val layerCore = core
            ?: if (mask != null) null
            else LabPx.arrivalSilhouette(bgSmall ?: base, frame, 0.0, cfg.diffThresh ?: 30)
        // replaces any earlier layer under the same key
        bgLayers = bgLayers.filter { it.key != key } + LabBgLayer(key, silhouette, frame, now, layerCore)
        recomposeBg(now)
        if (cfg.retainFrames == true) {
            out.add(LabEffect.RetainFrame("bg", now, frameRef))
        }
        return true
    }

    /**
     * Returns whether a layer was removed. The recomposed background keeps the base timestamp
     * rather than the current time.
     */
    private fun dropBgLayer(key: String, now: Double): Boolean {
        val before = bgLayers.size
        bgLayers = bgLayers.filter { it.key != key }
        if (bgLayers.size == before) return false
        recomposeBg(bgBaseTsMs ?: now)
        return true
    }

    /**
     * Rebuilds the base from the current frame but keeps the old base wherever any layer mask
     * covers it. Each layer then takes the current frame as its pixels and keeps its mask, time
     * and core. Without layers, with a size mismatch or with silhouetteGone false, it simply
     * adopts the frame.
     */
    private fun refreshBgKeepLayers(frame: LabGray, now: Double, out: MutableList<LabEffect>, frameRef: Any?) {
        val base = bgBase
        if (base != null && bgLayers.isNotEmpty() && (cfg.silhouetteGone ?: true) &&
            base.w == frame.w && base.h == frame.h
        ) {
            // union of every layer mask that matches the frame size
            var union: LabGray? = null
            for (layer in bgLayers) {
                if (layer.mask.w != frame.w || layer.mask.h != frame.h) continue
                val acc = union
                if (acc == null) {
                    // The first mask is copied so that OR-ing later masks into the union never
                    // changes a layer's own mask.
                    union = LabGray(layer.mask.data.copyOf(), layer.mask.w, layer.mask.h)
                    continue
                }
                for (i in acc.data.indices) {
                    if (layer.mask.data[i] != 0) acc.data[i] = 255
                }
            }
            // the new base keeps the old base wherever a layer covers it
            bgBase = if (union == null) frame
            else LabPx.composeBackground(frame, listOf(LabBgLayer("base-under-layers", union, base)))
            bgLayers = bgLayers.map { LabBgLayer(it.key, it.mask, frame, now, it.core) }
            recomposeBg(now)
            if (cfg.retainFrames == true) {
                out.add(LabEffect.RetainFrame("bg", now, frameRef))
            }
            return
        }
        adoptBg(frame, now, out, frameRef)
    }

    // ── Per-visit derived data (see currentTuning docs) ──
    private var ingestCount = 0 // frames ingested this visit
    private var areaPxFull: Double? = null // full-scale normTopLeftMask area basis
    private val areaAuto = cfg.tuning?.areaPxAuto ?: true

    /**
     * Calibration-drift watcher. Compares the current frame against the
     * anchor frame by phase correlation, converts the shift to millimetres
     * via the anchor's board scale, and reports by level:
     *
     *   < 0.8 mm      noise — never reported
     *   0.8–1.0 mm    "maintenance"
     *   1.0–2.0 mm    "warn"
     *   2.0–2.5 mm    "alarm"
     *    > 2.5 mm     "lost"
     */
    private fun checkCalibDrift(cur: LabGray, now: Double, motion: Double, out: MutableList<LabEffect>) {
        if (cfg.calibDrift == false) return
        val c = calib
        if (c == null) {
            calibAnchor = null
            return
        }
        // Quiet board only: under motion (dart mid-flight), exposure flicker
        // and darts themselves would poison the comparison.
        if (motion >= stillCeiling() || frozen || paused) {
            driftStillFrames = 0
            return
        }
        driftStillFrames += 1
        if (driftStillFrames < 3) return // settled after 3 consecutive still frames

        val anchor = calibAnchor
        // The anchor is reset here, and so are the anchor scale and the alarm and maintenance
        // streaks.
        if (calibAnchorPending || anchor == null || anchor.w != cur.w || anchor.h != cur.h) {
            // No anchor yet, anchor pending, or frame size changed: anchor here.
            calibAnchor = cur
            calibAnchorTsMs = now
            calibAnchorPxPerMm = LabV.boardScalePxPerMm(c)
            calibAnchorPending = false
            driftMm = null
            driftAlarmHits = 0
            maintenanceHits = 0
            return
        }
        // At most one drift measurement per 3 s, counted from the last measurement.
        if (driftLastAtMs != null && now - driftLastAtMs!! < 3000) return
        driftLastAtMs = now

        val anchorPxPerMm = calibAnchorPxPerMm
        if (anchorPxPerMm == null || !(anchorPxPerMm > 0)) return

        val shift = LabPx.phaseCorrelate(cur, anchor) ?: return
        // Frame pixels scaled to the calibration raster width.
        val sx = c.whW / cur.w.toDouble()
        // Example: a phase shift of (3, 4) is 5 frame px; with frame width 270 and whW 1080, sx =
        // 4, giving 20 calibration px, and at 10 px/mm that is 2.0 mm, level alarm. The level uses
        // the unrounded value.
        val mm = labHypot(shift.dx, shift.dy) * sx / anchorPxPerMm
        val mm2 = labRound(mm * 100.0) / 100.0
        val response = labRound(shift.response * 1000.0) / 1000.0
        driftMm = mm2
        driftResponse = response
        if (driftMaxMm == null || mm > driftMaxMm!!) driftMaxMm = mm2

        val level = when {
            mm > 2.5 -> "lost"
            mm >= 2.0 -> "alarm"
            mm >= 1.0 -> "warn"
            mm >= 0.8 -> "maintenance"
            else -> "noise"
        }

        // Debounced: 3 consecutive ≥ 2 mm frames raise one shift suspicion.
        if (mm >= 2.0) driftAlarmHits += 1 else driftAlarmHits = 0
        // Example: three measurements of 2.1, 2.3 and 2.0 mm raise one ShiftSuspected and reset
        // the counter. A reading under 2 mm in between restarts the count.
        if (driftAlarmHits >= 3) {
            driftAlarmHits = 0
            out.add(LabEffect.ShiftSuspected(source = "drift", areaPx = null, majorPx = null, tsMs = now))
            // Opt-in: enter the suspected-shift state for recalibration.
            if (cfg.recal == true && !suspect) {
                suspect = true
                suspectSinceMs = now
                suspectQuietFrames = 0
            }
        }
        // Calibration loss is reported once.
        if (mm > 2.5) {
            if (calibLostMm == null) {
                calibLostMm = mm2
                out.add(LabEffect.CalibrationLost(mm = mm2, tsMs = now))
            }
        }
        // Maintenance threshold: 2 consecutive 0.8–2 mm frames (not while
        // suspect), nudge at most once per 30 s.
        if (mm >= 0.8 && mm < 2.0 && !suspect) maintenanceHits += 1 else maintenanceHits = 0
        // Two consecutive readings from 0.8 to under 2 mm, outside the suspect state, produce at
        // most one CalibMaintenanceDue per 30 s.
        if (maintenanceHits >= 2 && (maintenanceLastMs == null || now - maintenanceLastMs!! >= 30_000)) {
            maintenanceHits = 0
            maintenanceLastMs = now
            out.add(LabEffect.CalibMaintenanceDue(mm = mm2, tsMs = now))
        }

        // Level changes speak (plus once every 30 s while stuck in a level).
        if (level != "noise" && (level != driftLastLevel || driftLastSaidMs == null
                || now - driftLastSaidMs!! >= 30_000)
        ) {
            driftLastSaidMs = now
            out.add(
                LabEffect.CalibDrift(
                    mm = mm2, level = level, response = response,
                    sinceAnchorMs = if (calibAnchorTsMs == null) 0.0 else now - calibAnchorTsMs!!,
                    tsMs = now,
                )
            )
        }
        // Stored even for noise, so leaving noise for a level always counts as a change and is
        // reported.
        driftLastLevel = level
    }

    // Two-phase mode: enabled by config (default on) and needs a background frame.
    private fun twoPhaseOn(): Boolean = (cfg.twoPhase ?: true) && bgSmall != null

    /** The live hypothesis masks + the consumed specimens' masks. */
    private fun heldMasks(): List<LabGray> =
        hypotheses.map { it.mask } + consumedMasks.map { it.mask }

    /**
     * With consume, the mask is kept (at most 6) so its blob is not mistaken for a new arrival.
     * Without consume, the landing moved into a slot that has its own layer.
     */
    private fun closeHypothesis(id: String, consume: Boolean, now: Double) {
        val h = hypotheses.firstOrNull { it.id == id }
        hypotheses = hypotheses.filter { it.id != id }
        if (h != null && consume) {
            consumedMasks.add(Consumed(id, h.mask, now))
            while (consumedMasks.size > 6) consumedMasks.removeAt(0)
        }
    }

    /** 15 s auto-expire of hypotheses + 90 s consumed-memory sweep. */
    private fun sweepSuppressions(now: Double) {
        // Hypotheses older than 15 s vanish without leaving a consumed mask.
        if (hypotheses.isNotEmpty()) hypotheses = hypotheses.filter { now - it.openedAtMs <= 15_000 }
        if (consumedMasks.isNotEmpty()) consumedMasks = ArrayList(consumedMasks.filter { now - it.atMs <= 90_000 })
    }

    /** Tips of FILLED slots that still claim their neighbourhood: a slot
     *  whose background layer was dropped is skipped when silhouetteGone
     *  is on (default). */
    private fun claimedTipsNow(): List<DoubleArray> {
        // Tips given to inference as already claimed, so a new read is not assigned to them.
        return slots.filter { it.status == LabSlotStatus.FILLED && it.tipNorm != null }
            .filterNot { (cfg.silhouetteGone ?: true) && it.bgLayerDropped == true }
            .map { it.tipNorm!! }
    }

    private var settleBlobRadius: Double? = null

    /**
     * Runs the per-frame stages in a fixed order: housekeeping, reseed or first seed, lighting and
     * background checks, drift and shift, occlusion pause, quiet slot judging, blob settling and
     * commit, inference requests, background and empty-reference upkeep, and visit clearing.
     * Several branches return early, so later stages are skipped on those frames.
     */
    private fun onFrame(e: LabEvent.Frame): List<LabEffect> {
        val now = clock()
        val fx = ArrayList<LabEffect>()
        // These run before the frozen check, so pointer lapses and missed arrivals are still
        // reported while the camera is lost.
        checkPointerLapse(now, fx)
        sweepSuppressions(now)
        val requested = HashSet<String>()
        checkIndependentArrival(e.smallGray, now, fx)
        if (frozen) {
            return fx
        }
        // After a resume the frame becomes the new background. The empty reference is either
        // re-proved later (temporal mode) or, without temporal mode, taken at once when no slot
        // exists.
        if (reseedPending) {
            adoptBg(e.smallGray, now, fx, e.fullFrameProvider)
            if (cfg.temporalFabric) {
                emptyRefReseedPending = true
                emptyRefQuietSince = null
            } else if (slots.isEmpty()) {
                emptyRef = e.smallGray
            }
            reseedPending = false
            pending = null
            clearCount = 0
            prevSmall = e.smallGray
            lastFrameProvider = e.fullFrameProvider
            resetStreaks()
            paused = false
            pausedSinceMs = null
            handQuietSince = null
            bgQuietSince = null
            clearSince = null
            checkHints(now, fx)
            return fx
        }
        val bg = bgSmall
        // The very first frame only seeds the background, and in non-temporal mode also the empty
        // reference.
        if (bg == null) {
            adoptBg(e.smallGray, now, fx, e.fullFrameProvider)
            if (!cfg.temporalFabric) {
                adoptEmptyRef(e.smallGray, "first-seed", null, now, fx, e.fullFrameProvider)
            }
            prevSmall = e.smallGray
            lastFrameProvider = e.fullFrameProvider
            checkHints(now, fx)
            return fx
        }
        var arrival = detect(bg, e.smallGray, "arrival")
        var arrivalBgTsMs = bgSmallTsMs
        val small = e.smallGray
        val thresh = cfg.diffThresh ?: 30
        // Lazy arrival masks against a background that is resolved only when read.
        val masksFrom: (() -> LabGray) -> () -> LabMasks = { bgOf ->
            {
                val raw = LabPx.threshold(LabPx.absDiff(small, bgOf()), thresh)
                LabMasks(raw, LabPx.close(LabPx.open(raw, 3), 7))
            }
        }
        // Lazy arrival masks against a fixed background.
        val masksAgainst: (LabGray) -> () -> LabMasks = { bgx ->
            {
                val raw = LabPx.threshold(LabPx.absDiff(small, bgx), thresh)
                LabMasks(raw, LabPx.close(LabPx.open(raw, 3), 7))
            }
        }
        var arrivalMasks = masksAgainst(bg)
        lastArrivalFrac = arrival.areaFrac
        val prev = prevSmall
        // Without temporal mode motion is always 0, so every frame counts as still.
        val motion = if (cfg.temporalFabric && prev != null) {
            detect(prev, e.smallGray, "motion").areaFrac
        } else {
            0.0
        }
        lastMotion = motion

        // A large but still difference that vanishes after light matching is a lighting step, not a dart.
        val bgNow = bgSmall
        // A large still difference that almost disappears after light matching (residual under
        // 0.006) on two consecutive frames is treated as a lighting change. Base, layers and
        // hypotheses are relit together so they stay consistent. After 3 relights it stops until
        // the arrival area falls back under maxAreaFrac.
        if ((cfg.lightStep ?: true) && cfg.temporalFabric && bgNow != null &&
            arrival.areaFrac > cfg.maxAreaFrac &&
            motion < stillCeiling() && LabPx.isReadablePlane(e.smallGray)
        ) {
            val residual = LabPx.detectTip(bgNow, LabPx.lightMatch(e.smallGray, bgNow), thresh).areaFrac
            if (residual < 0.006) {
                if (++lightStepHits >= 2) {
                    lightStepHits = 0
                    if (lightRelit < 3) {
                        val base = bgBase
                        if (base != null) {
                            bgBase = LabPx.bgRelight(base, e.smallGray)
                            bgLayers = bgLayers.map { layer ->
                                LabBgLayer(
                                    layer.key,
                                    layer.mask,
                                    LabPx.bgRelight(layer.frame, e.smallGray),
                                    layer.tsMs,
                                    layer.core,
                                )
                            }
                            for (hypothesis in hypotheses) {
                                hypothesis.frame = LabPx.bgRelight(hypothesis.frame, e.smallGray)
                            }
                            recomposeBg(now)
                        } else {
                            bgSmall = LabPx.bgRelight(bgNow, e.smallGray)
                        }
                        // Rebased so the independent watcher does not count the relight as an
                        // arrival.
                        indepRef = e.smallGray
                        lightRelit++
                        bgWrongSince = null
                        fx.add(LabEffect.BackgroundRelit(arrival.areaFrac, residual, lightRelit, now))
                        if (cfg.temporalFabric) {
                            prevSmall = e.smallGray
                        }
                        lastFrameProvider = e.fullFrameProvider
                        checkHints(now, fx)
                        return fx
                    }
                }
            } else {
                lightStepHits = 0
            }
        } else {
            lightStepHits = 0
            if (arrival.areaFrac <= cfg.maxAreaFrac) {
                lightRelit = 0
            }
        }

        // A large, still arrival area that persists for more than 6 s is reported once as
        // BackgroundWrong. The flag tells whether relighting could still fix it.
        if (cfg.temporalFabric && arrival.areaFrac > cfg.maxAreaFrac && motion < stillCeiling()) {
            val wrongSince = bgWrongSince
            if (wrongSince == null) {
                bgWrongSince = now
                bgWrongSaid = false
            } else if (!bgWrongSaid && now - wrongSince > 6000.0) {
                bgWrongSaid = true
                fx.add(LabEffect.BackgroundWrong(arrival.areaFrac, now - wrongSince, lightRelit < 3, now))
            }
        } else {
            bgWrongSince = null
            bgWrongSaid = false
        }
        tickForcedReseed(now, e, motion, fx)
        checkCalibDrift(e.smallGray, now, motion, fx)

        val completing = visitCompleteSinceMs != null
        val cameraShift = LabV.isCameraShift(arrival.axis)
        // Shift checks are skipped while the visit is completing, because darts being pulled also
        // disturb the image.
        if (cameraShift && !completing && !shiftEmitted) {
            shiftEmitted = true
            fx.add(LabEffect.ShiftSuspected("image", arrival.axis?.areaPx, arrival.axis?.majorPx, now))
            if (cfg.recal == true && !suspect) {
                suspect = true
                suspectSinceMs = now
                suspectQuietFrames = 0
            }
        } else if (!cameraShift) {
            shiftEmitted = false
        }
        val armedUntil = pointerArmedUntilMs
        // Inside the pointer window a weaker armed test is enough to confirm the shift, and the
        // window is consumed.
        if (armedUntil != null && now <= armedUntil && !cameraShift && !completing &&
            LabV.isCameraShiftArmed(arrival.axis)
        ) {
            pointerArmedUntilMs = null
            fx.add(LabEffect.ShiftSuspected("image", arrival.axis?.areaPx, arrival.axis?.majorPx, now))
            if (cfg.recal == true && !suspect) {
                suspect = true
                suspectSinceMs = now
                suspectQuietFrames = 0
            }
        }
        if (cfg.recal == true && suspect) {
            // Five quiet frames in a row make recalibration ready, announced at most every 2 s.
            suspectQuietFrames = if (motion < cfg.motionStill) suspectQuietFrames + 1 else 0
            val lastReady = lastRecalReadyMs
            if (suspectQuietFrames >= 5 && (lastReady == null || now - lastReady >= 2000.0)) {
                lastRecalReadyMs = now
                val since = suspectSinceMs
                fx.add(LabEffect.RecalibrationReady(now, if (since == null) 0.0 else now - since))
            }
        }

        if (cfg.temporalFabric) {
            val handLike = arrival.areaFrac >= cfg.handAreaFrac
            // A hand-sized blob or hand-level motion starts the pause. It drops the pending
            // landing and snapshots the dart count and empty difference for removalBound.
            if (!paused && (handLike || motion >= cfg.handMotion)) {
                paused = true
                lastHandSeenMs = now
                removalQuietFrames = 0
                pausedSinceMs = now
                pending = null
                resetStreaks()
                handQuietSince = null
                preOcclusionDarts = slots.size
                preOcclusionFrac = emptyFracByDarts.getOrNull(preOcclusionDarts)
                boardPhase = "removing"
            }
            if (paused) {
                if (motion < stillCeiling()) {
                    if (handQuietSince == null) {
                        handQuietSince = now
                    }
                    removalQuietFrames++
                } else {
                    handQuietSince = null
                    removalQuietFrames = 0
                    lastHandSeenMs = now
                }
                val quietSince = handQuietSince
                // handClear needs handClearMs of quiet. silhouetteClear needs only one quiet
                // frame, but also readable planes, an arrival within maxAreaFrac and no camera
                // shift.
                val handClear = quietSince != null && now - quietSince >= cfg.handClearMs
                val silhouetteClear = (cfg.silhouetteGone ?: true) && removalQuietFrames >= 1 &&
                    planesReadable(e.smallGray) && arrival.areaFrac <= cfg.maxAreaFrac &&
                    !LabV.isCameraShift(arrival.axis)
                if ((handClear || silhouetteClear) && checkBoardState(e, now, fx, "occlusion").advanced) {
                    prevSmall = e.smallGray
                    lastFrameProvider = e.fullFrameProvider
                    checkHints(now, fx)
                    return fx
                }
                // A clear hand ends the pause even when the removal was not confirmed. The darts
                // simply stay on the board.
                if (handClear) {
                    paused = false
                    pausedSinceMs = null
                    handQuietSince = null
                    removalQuietFrames = 0
                }
                // A pause that never clears is released after two minutes.
                val pausedSince = pausedSinceMs
                // A pause that has lasted two minutes is released and reported with the current
                // motion and ceiling.
                if (paused && pausedSince != null && now - pausedSince >= 120000.0) {
                    val held = now - pausedSince
                    paused = false
                    pausedSinceMs = null
                    handQuietSince = null
                    fx.add(LabEffect.PauseReleased(held, motion, stillCeiling(), now))
                }
                prevSmall = e.smallGray
                lastFrameProvider = e.fullFrameProvider
                checkHints(now, fx)
                return fx
            }
            // Quiet-motion samples come only from frames with no pending landing and no
            // arrival-sized blob, so darts do not raise the floor.
            if (pending == null && arrival.areaFrac < cfg.minAreaFrac) {
                noteQuietMotion(motion)
            }
            if (motion < stillCeiling()) {
                if (stillSince == null) {
                    stillSince = now
                }
            } else {
                resetStreaks()
            }
        }

        var bgUsed: LabGray = bg
        // On a quiet frame, slots are judged outside any pause as well. If a layer was dropped,
        // the arrival is re-detected against the updated background for the rest of this frame.
        if ((cfg.silhouetteGone ?: true) && cfg.temporalFabric && emptyRef != null && slots.isNotEmpty() &&
            !advancedThisVisit && motion < stillCeiling() && arrival.areaFrac <= cfg.maxAreaFrac &&
            !LabV.isCameraShift(arrival.axis)
        ) {
            val state = checkBoardState(e, now, fx, "quiet")
            if (state.advanced) {
                prevSmall = e.smallGray
                lastFrameProvider = e.fullFrameProvider
                checkHints(now, fx)
                return fx
            }
            val bgAfter = bgSmall
            if (state.dropped && bgAfter != null) {
                bgUsed = bgAfter
                arrival = detect(bgAfter, e.smallGray, "arrival")
                arrivalBgTsMs = bgSmallTsMs
                arrivalMasks = masksAgainst(bgAfter)
                lastArrivalFrac = arrival.areaFrac
            }
        }

        val centroid = arrival.centroidNorm
        var minAreaFrac = cfg.minAreaFrac
        // Near an already filled tip a smaller blob still counts as an arrival.
        if (centroid != null && arrival.areaFrac >= cfg.neighborFloorFrac) {
            val nearFilled = slots.any { slot ->
                slot.status == LabSlotStatus.FILLED && slot.tipNorm != null &&
                    dist(centroid, slot.tipNorm!!) <= cfg.neighborRadiusNorm
            }
            if (nearFilled) {
                minAreaFrac = cfg.neighborFloorFrac
            }
        }
        val blobPresent = centroid != null && arrival.areaFrac >= minAreaFrac && arrival.areaFrac <= cfg.maxAreaFrac
        val current = pending
        // A blob is a new region when nothing is pending or its centroid moved more than
        // regionMoveNorm. With 0.05, a jump from (0.40, 0.40) to (0.44, 0.44), about 0.057 away,
        // opens a new pending.
        val newRegion = current == null ||
            (centroid != null && dist(centroid, current.centroid) > cfg.regionMoveNorm)
        val bgHeld = bgSmall
        // If at least 80 % of the blob lies inside open hypothesis or consumed masks, it is
        // treated as already handled and starts nothing.
        val heldByMask = blobPresent && newRegion && bgHeld != null &&
            (hypotheses.isNotEmpty() || consumedMasks.isNotEmpty()) &&
            LabPx.blobContainmentAt(bgHeld, e.smallGray, heldMasks(), centroid!!, thresh) >= 0.8

        // Open hypotheses count against capacity together with committed slots, so at most
        // maxThrows landings are in progress.
        if (blobPresent && !heldByMask && effectiveCommitted() + hypotheses.size < cfg.maxThrows) {
            val c = centroid!!
            if (newRegion) {
                // A new region gets a fresh key and resets prefetch, the settle probe and the
                // jitter history, so nothing from the old blob carries over.
                val key = "p" + ++pendingSeq
                pending = Pending(c, now, false, key)
                prefetch = null
                prefetchRequestedFor = null
                prefetchCount = 0
                resetSettleProbe()
                blobJitterBuf.clear()
                blobPosBuf.clear()
                blobJitterAt = 0
                settleBlobRadius = null
                if (cfg.temporalFabric) {
                    blobStableSince = now
                    lastBlobCentroid = c
                }
            } else {
                // Within the same region the pending landing follows the blob, while its start
                // time stays fixed.
                pending!!.centroid = c
            }
            if (cfg.temporalFabric) {
                val lastCentroid = lastBlobCentroid
                val step = if (lastCentroid == null) null else dist(c, lastCentroid)
                if (step != null) {
                    noteBlobStep(step, c)
                }
                val radius = blobRadius()
                settleBlobRadius = radius
                // A step longer than the current radius restarts blob stability, so a blob that is
                // still moving does not settle.
                if (step == null || step > radius) {
                    blobStableSince = now
                }
                lastBlobCentroid = c
            }
            val p = pending!!
            val drift = blobDrift()
            val still = stillSince
            // Patient settling: with motion still for stillMs, at least 2.5 s since the pending
            // began and drift at most 0.35, the jittering blob counts as stable. If stability had
            // been reset to null, it is back-dated by blobStableMs so it takes effect at once.
            val patient = cfg.temporalFabric && still != null && now - still >= cfg.stillMs &&
                now - p.stableSince >= BLOB_PATIENCE_MS && drift != null && drift <= BLOB_DRIFT_MAX
            if (patient && blobStableSince == null) {
                blobStableSince = now - cfg.blobStableMs
            }
            val blobSince = blobStableSince
            // Temporal mode needs motion still for stillMs and either patience or blobStableMs of
            // blob stability. Other modes only wait stabilityMs from the start of the pending
            // landing.
            val settled = if (cfg.temporalFabric) {
                still != null && now - still >= cfg.stillMs &&
                    (patient || blobSince != null && now - blobSince >= cfg.blobStableMs)
            } else {
                now - p.stableSince >= cfg.stabilityMs
            }
            if (!p.committed) {
                settleFrames++
                val waited = now - p.stableSince
                settleWaitMs = waited
                if (motion >= stillCeiling()) {
                    settleStillBreaks++
                }
                if (cfg.temporalFabric) {
                    val stillBlocks = still == null || now - still < cfg.stillMs
                    val blobBlocks = blobSince == null || now - blobSince < cfg.blobStableMs
                    if (blobBlocks && blobSince == now) {
                        settleBlobBreaks++
                    }
                    settleLastBlocker = if (stillBlocks && blobBlocks) "both"
                    else if (stillBlocks) "still"
                    else if (blobBlocks) "blob"
                    else null
                }
                // A landing still unsettled after 2.5 s reports its blockers once per pending
                // landing.
                if (!arrivalRefusedEmitted && waited >= 2500.0) {
                    arrivalRefusedEmitted = true
                    fx.add(
                        LabEffect.ArrivalRefused(
                            settleLastBlocker, waited, motion, stillCeiling(), arrival.areaFrac,
                            settleBlobBreaks, settleStillBreaks, emptyRef != null, boardReadiness, now,
                        )
                    )
                }
            }
            // One early inference per stable-blob episode, before the landing settles.
            val prefetchKey = if (blobSince == null) null else p.key + "@" + jsNum(blobSince)
            // One early inference per stable episode, sent halfway through blobStableMs and at
            // most 3 times per region. The key includes the episode start, so a restarted episode
            // may ask again.
            if ((cfg.prefetchInfer ?: true) && !p.committed && !settled && cfg.temporalFabric &&
                prefetchKey != null && prefetchRequestedFor != prefetchKey &&
                prefetchCount < PREFETCH_MAX_PER_REGION
            ) {
                if (now - blobSince!! >= cfg.blobStableMs / 2) {
                    prefetchRequestedFor = prefetchKey
                    prefetchCount++
                    fx.add(
                        LabEffect.PrefetchInference(
                            p.key,
                            e.fullFrameProvider,
                            arrival.tipNorm ?: p.centroid,
                            if (cfg.temporalFabric) now else null,
                            arrival.axis,
                            claimedTipsNow(),
                            arrivalMasks,
                            now - arrivalBgTsMs,
                            if (cfg.retainFrames == true) arrivalBgTsMs else null,
                        )
                    )
                }
            }
            val cal = calib
            var offBoard = false
            // A settled blob that scores more than 300 mm from the board centre is dropped instead
            // of committed.
            if (!p.committed && settled && cfg.onboardMax == true && cal != null) {
                val score = scoreTip(
                    p.centroid[0] * cal.whW, p.centroid[1] * cal.whH,
                    cal.h, cal.phi, cal.k2, cal.aff,
                )
                if (labHypot(score.boardMmX, score.boardMmY) > 300.0) {
                    pending = null
                    resetSettleProbe()
                    offBoard = true
                }
            }
            val settling = pending
            val ref = emptyRef
            val bgForDeparture = bgSmall
            var departed = false
            // Before committing, checks whether the settled change is a dart leaving rather than
            // arriving. The primary test is tried first and the mask-based test only when it says
            // no.
            if (settling != null && !settling.committed && settled && !offBoard) {
                if ((cfg.departureGuard ?: true) && slots.isNotEmpty() && ref != null && bgForDeparture != null) {
                    val departure = LabPx.judgeDeparture(e.smallGray, bgForDeparture, ref, settling.centroid)
                    val maskDeparture = if ((cfg.silhouetteGone ?: true) && !departure.isDeparture) {
                        departureFromDetect(
                            e.smallGray, bgForDeparture, ref,
                            arrivalMasks().maskMorph, settling.centroid,
                        )
                    } else {
                        null
                    }
                    if (maskDeparture != null && maskDeparture.isDeparture) {
                        departureMaskBlocks++
                    }
                    if (departure.isDeparture || maskDeparture != null && maskDeparture.isDeparture) {
                        // A blob left behind by a departure that no layer explains is repaired into the base.
                        val base = bgBase
                        // A departure blob not covered by any layer or gone mask is painted from
                        // the current frame into the base. The arrival is then re-detected against
                        // the repaired background.
                        if ((cfg.silhouetteGone ?: true) && base != null &&
                            base.w == e.smallGray.w && base.h == e.smallGray.h
                        ) {
                            val component = LabGone.componentMaskAt(arrivalMasks().maskMorph, settling.centroid)
                            if (component != null) {
                                val claimed = bgLayers.any { LabGone.masksIntersect(it.mask, component) } ||
                                    goneMasks.any { LabGone.masksIntersect(it.mask, component) }
                                if (!claimed) {
                                    bgBase = LabPx.composeBackground(
                                        base,
                                        listOf(LabBgLayer("base-repair", component, e.smallGray)),
                                    )
                                    recomposeBg(bgSmallTsMs)
                                    baseRepairs++
                                    var repairedPx = 0
                                    for (k in 0 until component.data.size) {
                                        if (component.data[k].toInt() != 0) {
                                            repairedPx++
                                        }
                                    }
                                    fx.add(LabEffect.BaseRepaired(repairedPx, now))
                                    val repaired = bgSmall!!
                                    bgUsed = repaired
                                    arrival = detect(repaired, e.smallGray, "arrival")
                                    arrivalBgTsMs = bgSmallTsMs
                                    arrivalMasks = masksAgainst(repaired)
                                    lastArrivalFrac = arrival.areaFrac
                                }
                            }
                        }
                        pending = null
                        resetSettleProbe()
                        departed = true
                    }
                }
            }
            val landing = pending
            if (landing != null && !landing.committed && settled && !offBoard && !departed) {
                // Example: the second landing of visit 2 at 15234 ms gets id "2:1:15234". Open
                // hypotheses count toward the middle number.
                val landingId = "$visitIdx:${slots.size + hypotheses.size}:${jsNum(now)}"
                val pf = prefetch
                // Prefetched tips are reused only for the same pending key and the same stable
                // episode. Otherwise the tips may describe a different blob.
                val prefetchedTips = if (pf != null && pf.key == landing.key &&
                    pf.blobStableSince == blobStableSince && blobStableSince != null
                ) pf.tips else null
                prefetch = null
                prefetchRequestedFor = null
                val tip = arrival.tipNorm ?: landing.centroid
                var asHypothesis = false
                // In two-phase mode the landing becomes a hypothesis holding its frame and masks.
                // A slot and its layer appear only when the inference result materialises it.
                if (twoPhaseOn()) {
                    val silhouette = LabPx.arrivalSilhouette(
                        bgSmall!!, e.smallGray,
                        LabPx.silhouetteHalo(e.smallGray.w).toDouble(), thresh,
                    )
                    if (silhouette != null) {
                        hypotheses = hypotheses + Hypothesis(
                            landingId,
                            landing.centroid,
                            tip,
                            arrival.boxNorm,
                            arrival.axis,
                            now,
                            e.smallGray,
                            silhouette,
                            LabPx.arrivalSilhouette(bgSmall!!, e.smallGray, 0.0, thresh),
                            e.fullFrameProvider,
                            bgUsed,
                            arrivalBgTsMs,
                        )
                        if (cfg.retainFrames == true) {
                            fx.add(LabEffect.RetainFrame("bg", now, e.fullFrameProvider))
                        }
                        asHypothesis = true
                    }
                }
                // Without two-phase mode, or with no silhouette, the landing takes a RESERVED slot
                // at once with re-read pending.
                if (!asHypothesis) {
                    slots.add(
                        Slot(
                            slots.size, LabSlotStatus.RESERVED, false, landingId, landing.centroid, tip,
                            arrival.boxNorm, arrival.axis, now, true, false, null, bgUsed, arrivalBgTsMs,
                        )
                    )
                }
                landing.committed = true
                if (!asHypothesis) {
                    landingsCommitted++
                }
                // If the landing's layer cannot be added, the whole frame becomes the background
                // so the dart does not read as a new arrival.
                if (!asHypothesis && !putBgLayer(landingId, e.smallGray, now, fx, e.fullFrameProvider)) {
                    adoptBg(e.smallGray, now, fx, e.fullFrameProvider)
                }
                // Commit arms the background refresh and restarts the streaks, so the same blob
                // has to settle again before anything else commits.
                if (cfg.temporalFabric) {
                    lastCommitTsMs = now
                    lastCommitSmall = e.smallGray
                    bgArmReseed = true
                    bgQuietSince = null
                    resetStreaks()
                }
                // Recording the id stops the hypothesis and re-read loops below from requesting it
                // again on this frame.
                requested.add(landingId)
                fx.add(
                    LabEffect.NeedInference(
                        landingId,
                        e.fullFrameProvider,
                        tip,
                        if (cfg.temporalFabric) now else null,
                        arrival.axis,
                        claimedTipsNow(),
                        arrivalMasks,
                        now - arrivalBgTsMs,
                        if (cfg.retainFrames == true) arrivalBgTsMs else null,
                        prefetchedTips,
                    )
                )
            }
        } else if (!blobPresent) {
            // When no blob is present the pending landing ends. A blob that is held or over
            // capacity keeps its pending landing.
            pending = null
        }

        // Each open hypothesis is asked again on every frame until a result materialises or closes
        // it, or it expires after 15 s.
        for (hypothesis in hypotheses) {
            if (!requested.contains(hypothesis.id)) {
                requested.add(hypothesis.id)
                val preBg = hypothesis.preCommitBg ?: bgUsed
                val preBgTs = hypothesis.preCommitBgTsMs ?: arrivalBgTsMs
                fx.add(
                    LabEffect.NeedInference(
                        hypothesis.id,
                        e.fullFrameProvider,
                        hypothesis.tipAnchorNorm,
                        null,
                        hypothesis.arrivalAxis,
                        claimedTipsNow(),
                        masksAgainst(preBg),
                        now - preBgTs,
                        if (cfg.retainFrames == true) preBgTs else null,
                    )
                )
            }
        }

        // Re-read unresolved landings, up to 40 attempts each.
        for (slot in slots) {
            // Skips slots judged gone, slots that are neither RESERVED nor WAIT, locked slots,
            // slots with no re-read pending, and ids already requested this frame.
            if ((cfg.silhouetteGone ?: true) && slot.bgLayerDropped == true ||
                slot.status != LabSlotStatus.RESERVED && slot.status != LabSlotStatus.WAIT ||
                !slot.reReadPending || slot.humanLocked || requested.contains(slot.landingId)
            ) {
                continue
            }
            val attempts = (slot.reReadAttempts ?: 0) + 1
            slot.reReadAttempts = attempts
            // The 41st attempt parks the slot as needle-unresolved-capped. Only a disturbance or a
            // gone slot can re-arm it later.
            if (attempts > 40) {
                slot.reReadPending = false
                slot.status = LabSlotStatus.WAIT
                slot.reason = "needle-unresolved-capped"
                continue
            }
            requested.add(slot.landingId)
            val preBg = slot.preCommitBg ?: bgUsed
            val preBgTs = slot.preCommitBgTsMs ?: arrivalBgTsMs
            val baseTs = bgBaseTsMs
            // Once some dart is gone, a slot with its own layer is re-read against a background
            // recomposed without that layer, and the composite describes the other layers by
            // timestamp.
            val recompose = (cfg.silhouetteGone ?: true) && goneMasks.isNotEmpty() && bgBase != null &&
                baseTs != null && bgLayers.any { it.key == slot.landingId }
            val composite = if (recompose) {
                LabBeforeComposite(
                    baseTs!!,
                    bgLayers
                        .filter { it.key != slot.landingId && it.tsMs != null }
                        .map { LabCompositeLayer(it.tsMs!!, it.mask) },
                )
            } else {
                null
            }
            val masks = if (recompose) {
                masksFrom { bgWithout(slot.landingId) ?: preBg }
            } else {
                masksAgainst(preBg)
            }
            fx.add(
                LabEffect.NeedInference(
                    slot.landingId,
                    e.fullFrameProvider,
                    slot.tipAnchorNorm,
                    null,
                    arrival.axis,
                    claimedTipsNow(),
                    masks,
                    now - preBgTs,
                    if (cfg.retainFrames == true) preBgTs else null,
                    null,
                    composite,
                )
            )
        }

        // After a commit, bgSettleMs of quiet with no blob and no pending landing refreshes the
        // base while the layers are kept.
        if (cfg.temporalFabric && bgArmReseed && pending == null) {
            if (motion < cfg.motionStill && !blobPresent) {
                if (bgQuietSince == null) {
                    bgQuietSince = now
                }
                if (now - bgQuietSince!! >= cfg.bgSettleMs) {
                    refreshBgKeepLayers(e.smallGray, now, fx, e.fullFrameProvider)
                    bgArmReseed = false
                    bgQuietSince = null
                }
            } else {
                bgQuietSince = null
            }
        }

        val emptyNow = emptyRef
        val empty = if (cfg.temporalFabric && emptyNow != null) {
            detect(emptyNow, e.smallGray, "empty")
        } else {
            null
        }
        if (empty != null) {
            lastEmptyFrac = empty.areaFrac
            lastEmptyFracTsMs = now
        }
        // On quiet frames the lowest empty difference per count of standing darts is kept.
        // Example: with 2 darts, readings of 0.0070 and then 0.0065 store 0.0065.
        if (empty != null && !paused && pending == null && motion < stillCeiling()) {
            lastQuietDarts = if (cfg.silhouetteGone ?: true) {
                slots.count { it.bgLayerDropped != true }
            } else {
                slots.size
            }
            lastQuietEmptyFrac = empty.areaFrac
            val best = emptyFracByDarts.getOrNull(lastQuietDarts)
            if (best == null || empty.areaFrac < best) {
                setFracByDarts(lastQuietDarts, empty.areaFrac)
            }
            boardPhase = if (lastQuietDarts == 0) "empty" else minOf(lastQuietDarts, 3).toString()
        }

        if (cfg.temporalFabric) {
            if (motion < stillCeiling()) {
                if (emptyProofQuietSince == null) {
                    emptyProofQuietSince = now
                }
            } else {
                emptyProofQuietSince = null
            }
            val proofSince = emptyProofQuietSince
            // Quiet counts as proven after 700 ms without motion above the still ceiling.
            val quietProven = proofSince != null && now - proofSince >= 700.0
            if (motion >= cfg.handMotion) {
                viewDisturbed = true
            }
            // After a disturbance settles, capped re-reads get another chance (at most 3 re-arms).
            if (viewDisturbed && quietProven) {
                viewDisturbed = false
                for (slot in slots) {
                    if (slot.status == LabSlotStatus.WAIT && !slot.reReadPending && !slot.humanLocked &&
                        slot.reason == "needle-unresolved-capped"
                    ) {
                        val rearms = (slot.reReadRearms ?: 0) + 1
                        if (rearms <= 3) {
                            slot.reReadRearms = rearms
                            slot.reReadAttempts = 0
                            slot.reReadPending = true
                        }
                    }
                }
            }
            if (calibEmptyRefArmed && motion < stillCeiling() && pending == null && !frozen) {
                adoptCalibEmptyRef(now, fx)
            }
            // Without any reference, the first proven-quiet frame with no pending landing becomes
            // a provisional one. It stays unproven until a later site proves it.
            if (emptyRef == null && quietProven && pending == null && !frozen) {
                adoptEmptyRef(e.smallGray, "provisional", null, now, fx, e.fullFrameProvider)
                emptyRefReseedPending = false
                emptyRefQuietSince = null
            }
            // The readiness order matters: missing reference first, then completion in progress,
            // then proven, then verifying.
            boardReadiness = if (emptyRef == null) "starting"
            else if (visitCompleteSinceMs != null) "clearing"
            else if (emptyRefProven) "ready"
            else "verifying"
        }

        val emptyMatch = empty != null && empty.areaFrac <= cfg.emptyMatchFrac
        val emptyShift = empty != null && LabV.isCameraShift(empty.axis)
        if (empty != null && pending == null) {
            val quiet = motion < cfg.motionStill && !blobPresent
            // A pending reseed adopts on a matching or shifted frame, and any camera shift alone
            // also triggers adoption. A shift that no longer matches is recorded as heal-global.
            val reseedDue = emptyRefReseedPending && (emptyMatch || emptyShift) || emptyShift
            if (quiet && reseedDue) {
                if (emptyRefQuietSince == null) {
                    emptyRefQuietSince = now
                }
                if (now - emptyRefQuietSince!! >= cfg.bgSettleMs) {
                    adoptEmptyRef(
                        e.smallGray,
                        if (emptyShift && !emptyMatch) "heal-global" else "reseed-proven",
                        empty.areaFrac, now, fx, e.fullFrameProvider,
                    )
                    emptyRefReseedPending = false
                    emptyRefQuietSince = null
                }
            } else {
                emptyRefQuietSince = null
            }
        }

        // Ring buffer of the last 5 s of empty-ref differences (at most 600 samples); a long-stale
        // reference with a small but steady difference is healed.
        if (empty != null) {
            // Time since the newer of the last empty-reference adoption and the last commit.
            val sinceRef = now - max(emptyRefTsMs, lastCommitTsMs ?: Double.NEGATIVE_INFINITY)
            if (frozenCount == 0) {
                frozenObservingSince = now
            }
            // Samples older than 5 s are evicted from the head. When the ring is empty,
            // observation restarts now.
            while (frozenCount > 0 && frozenTs[frozenHead] < now - 5000.0) {
                frozenHead = (frozenHead + 1) % 600
                frozenCount--
            }
            if (frozenCount == 0) {
                frozenObservingSince = now
            }
            // A full ring drops its oldest sample before the write, so at most 600 are kept.
            if (frozenCount == 600) {
                frozenHead = (frozenHead + 1) % 600
                frozenCount--
            }
            val at = (frozenHead + frozenCount) % 600
            frozenTs[at] = now
            frozenFrac[at] = empty.areaFrac
            frozenCount++
            val observing = frozenObservingSince
            // Spread is measured only after 5 s of continuous observation. Example: lo 0.0020, hi
            // 0.0024 and mean 0.0022 give 0.18, which is at most 0.25 and so steady.
            if (observing != null && now - observing >= 5000.0) {
                var lo = Double.POSITIVE_INFINITY
                var sum = 0.0
                var hi = Double.NEGATIVE_INFINITY
                for (k in 0 until frozenCount) {
                    val v = frozenFrac[(frozenHead + k) % 600]
                    if (v < lo) {
                        lo = v
                    }
                    if (v > hi) {
                        hi = v
                    }
                    sum += v
                }
                val mean = sum / frozenCount
                healFrozenSpread = if (mean > 0.0) (hi - lo) / mean else 0.0
            } else {
                healFrozenSpread = null
            }
            // Healing requires a reference older than 60 s, a quiet frame, a difference above
            // emptyMatchFrac but at most 0.004, and a steady spread, all held for bgSettleMs.
            val longStale = sinceRef >= 60000.0
            val quiet = motion < cfg.motionStill
            val notMatching = empty.areaFrac > cfg.emptyMatchFrac
            val nearlyEmpty = empty.areaFrac <= 0.004
            val spread = healFrozenSpread
            val steady = spread != null && spread <= 0.25
            if (longStale && quiet && notMatching && nearlyEmpty && steady) {
                if (frozenHealSince == null) {
                    frozenHealSince = now
                }
            } else {
                frozenHealSince = null
            }
            val healSince = frozenHealSince
            if (healSince != null && now - healSince >= cfg.bgSettleMs && cfg.healFrozen != false) {
                adoptEmptyRef(e.smallGray, "heal-frozen", empty.areaFrac, now, fx, e.fullFrameProvider)
                frozenHealSince = null
            }
        }

        // With silhouettes off, removal is tested on quiet frames too. Success returns early, as
        // the visit has already been reset.
        if (cfg.silhouetteGone == false && cfg.temporalFabric && emptyRef != null && slots.isNotEmpty() &&
            !advancedThisVisit && !paused && motion < stillCeiling() && pending == null &&
            checkObservedRemoval(e, now, fx, "quiet")
        ) {
            if (cfg.temporalFabric) {
                prevSmall = e.smallGray
            }
            lastFrameProvider = e.fullFrameProvider
            checkHints(now, fx)
            return fx
        }

        val refForClear = emptyRef
        if (refForClear != null && slots.isNotEmpty() && !advancedThisVisit) {
            val emptyCheck = empty ?: detect(refForClear, e.smallGray, "empty")
            if (empty == null) {
                lastEmptyFrac = emptyCheck.areaFrac
                lastEmptyFracTsMs = now
            }
            // The board is clear when the frame matches the empty reference for clearMs in
            // temporal mode, or for clearFrames consecutive frames otherwise.
            val matches = emptyCheck.areaFrac <= cfg.emptyMatchFrac
            val cleared: Boolean
            if (cfg.temporalFabric) {
                if (matches) {
                    if (clearSince == null) {
                        clearSince = now
                    }
                } else {
                    clearSince = null
                }
                val since = clearSince
                cleared = since != null && now - since >= cfg.clearMs
            } else {
                clearCount = if (matches) clearCount + 1 else 0
                cleared = clearCount >= cfg.clearFrames
            }
            if (cleared) {
                advancedThisVisit = true
                if (suspect) {
                    suspect = false
                    suspectSinceMs = null
                    suspectQuietFrames = 0
                }
                // In temporal mode the clearing frame also becomes the new proven empty reference.
                if (cfg.temporalFabric) {
                    adoptEmptyRef(e.smallGray, "clear-refresh", emptyCheck.areaFrac, now, fx, e.fullFrameProvider)
                    emptyRefReseedPending = false
                    emptyRefQuietSince = null
                }
                closeWaitsAsMiss(fx)
                fx.add(LabEffect.VisitAdvanced(visitConfirmedComplete()))
                resetVisit()
            }
        }
        // Runs on every frame that reaches the end, so held visits can still escape.
        checkHoldEscape(now, fx)
        if (cfg.temporalFabric) {
            prevSmall = e.smallGray
        }
        lastFrameProvider = e.fullFrameProvider
        checkHints(now, fx)
        return fx
    }


    private fun onPrefetchResult(e: LabEvent.PrefetchResult): List<LabEffect> {
        val p = pending
        // Tips are stored only for the uncommitted pending landing they were asked for. Late or
        // foreign results are dropped without an effect.
        if (p != null && !p.committed && p.key == e.pendingKey) {
            prefetch = Prefetch(e.pendingKey, e.tips, blobStableSince)
            return emptyList()
        }
        return emptyList()
    }

    /** 操作者強制重設空參考：此處只武裝，待畫面安靜後由 tickForcedReseed 採用。 */
    private fun onForceEmptyRefReseed(): List<LabEffect> {
        // Ignored until the first frame has arrived. Arming also cancels any pending reseed, heal
        // or landing, so only the forced path can adopt.
        if (prevSmall == null) return emptyList()
        forcedReseedArmedAt = clock()
        forcedReseedQuietSince = null
        emptyRefReseedPending = false
        emptyRefQuietSince = null
        frozenHealSince = null
        pending = null
        resetSettleProbe()
        resetStreaks()
        return emptyList()
    }

    /** 武裝後逐幀推進：過了最短等待並持續安靜滿窗後，以當前幀重設空參考與背景。
     *  凍結、有 pending 或動量達 stillCeiling 時重置安靜起測。 */
    private fun tickForcedReseed(now: Double, e: LabEvent.Frame, motion: Double, out: MutableList<LabEffect>) {
        val armedAt = forcedReseedArmedAt ?: return
        if (frozen || pending != null || motion >= stillCeiling()) {
            forcedReseedQuietSince = null
            return
        }
        // Example: armed at t, the first quiet frame after t + 1200 starts the window, so the
        // earliest adoption is about t + 2200 ms. Any motion or pending landing restarts the
        // window.
        if (now - armedAt < FORCED_RESEED_MIN_WAIT_MS) {
            forcedReseedQuietSince = null
            return
        }
        val since = forcedReseedQuietSince
        if (since == null) {
            forcedReseedQuietSince = now
            return
        }
        if (now - since < FORCED_RESEED_QUIET_MS) return
        // The operator-forced site is never refused by adoptEmptyRef, so the background is always
        // adopted with it.
        if (adoptEmptyRef(e.smallGray, "operator-forced", null, now, out, e.fullFrameProvider))
            adoptBg(e.smallGray, now, out, e.fullFrameProvider)
        forcedReseedArmedAt = null
        forcedReseedQuietSince = null
        emptyRefReseedPending = false
        emptyRefQuietSince = null
        frozenHealSince = null
        pending = null
        resetSettleProbe()
    }

    /** 校準時以最後一幀作空參考；尚無幀或最後動量達 stillCeiling 時先武裝，延後採用。 */
    private fun onCalibrationEmptyRef(): List<LabEffect> {
        val out = mutableListOf<LabEffect>()
        // Without a frame, or when the last motion was not still, capture is armed. onFrame
        // completes it on the next quiet frame with no pending landing.
        if (prevSmall == null) {
            calibEmptyRefArmed = true
            return out
        }
        val mot = lastMotion ?: 0.0
        if (mot >= stillCeiling()) {
            calibEmptyRefArmed = true
            return out
        }
        adoptCalibEmptyRef(clock(), out)
        return out
    }

    private fun adoptCalibEmptyRef(now: Double, out: MutableList<LabEffect>) {
        // Uses the previous frame and its provider. The armed flag is cleared whether or not the
        // frame was accepted.
        val frame = prevSmall ?: return
        if (adoptEmptyRef(frame, "calibration-frame", null, now, out, lastFrameProvider))
            adoptBg(frame, now, out, lastFrameProvider)
        calibEmptyRefArmed = false
        emptyRefReseedPending = false
        emptyRefQuietSince = null
        frozenHealSince = null
        pending = null
        resetSettleProbe()
    }

    /** 以已剔除的背景圖層做輪廓判定；飛鏢仍立著時回傳該判定，否則回傳 null。 */
    private fun reviveEvidence(ghost: Slot, frame: LabGray? = prevSmall): LabGoneVerdict? {
        // Re-judges a dropped slot against its own stored layer frame, core mask and the empty
        // reference. Anything other than STANDING, or missing data or mismatched sizes, gives
        // null.
        val layer = droppedLayers[ghost.landingId]
        var verdict: LabGoneVerdict? = null
        if (layer == null) return null
        val core = layer.core ?: return null
        val ref = emptyRef ?: return null
        if (frame == null) return null
        if (layer.frame.w == frame.w && layer.frame.h == frame.h &&
            ref.w == frame.w && ref.h == frame.h
        ) {
            val masks = LabGoneJudge.prepareSlotMasks(listOf(core), 0, listOf(layer.mask))
            val silhouette = LabGoneJudge.judgeDartGoneSilhouette(
                frame, layer.frame, ref, masks,
                ghost.tipNorm ?: ghost.centroidNorm,
                LabSil.silWindowRPx(frame.w).toDouble()
            )
            if (silhouette.verdict == LabSlotVerdict.STANDING) {
                verdict = silhouette as LabGoneVerdict
            }
        }
        return verdict
    }

    /** 原地復原被誤判為移除的槽，並在尺寸相符時把其背景圖層放回。 */
    private fun reviveInPlace(sl: Slot, v: LabGoneVerdict, now: Double, out: MutableList<LabEffect>) {
        // The layer goes back at the end of the list and its gone mask is removed, so the witness
        // and base repair treat the dart as present again.
        val layer = droppedLayers[sl.landingId]
        droppedLayers.remove(sl.landingId)
        goneMasks = ArrayList(goneMasks.filter { it.key != sl.landingId })
        sl.bgLayerDropped = false
        sl.goneKind = null
        sl.goneStreak = 0
        sl.foreignStreak = 0
        sl.lastVerdict = LabSlotVerdict.STANDING
        sl.lastVerdictTsMs = now
        sl.lastGoneFrac = v.goneFrac
        goneRevived++
        val base = bgBase
        if (layer != null && base != null && layer.mask.w == base.w && layer.mask.h == base.h) {
            bgLayers = bgLayers.filter { it.key != sl.landingId } + layer
            recomposeBg(layer.tsMs ?: now)
        }
        out.add(LabEffect.SlotRevived(sl.index, v.goneFrac, now))
    }

    /** 對因 needle-unresolved-capped 停在 WAIT 的槽重新武裝重讀，每槽最多 3 次。 */
    private fun rearmCappedWaits() {
        // Each capped WAIT slot whose layer is still in place gets its attempt counter reset. The
        // third re-arm is the last one.
        for (sl in slots) {
            if (sl.status != LabSlotStatus.WAIT || sl.reReadPending || sl.humanLocked)
                continue
            if (sl.bgLayerDropped == true || sl.reason != "needle-unresolved-capped")
                continue
            val r = (sl.reReadRearms ?: 0) + 1
            if (r > 3)
                continue
            sl.reReadRearms = r
            sl.reReadAttempts = 0
            sl.reReadPending = true
        }
    }

    /** 復原殘影槽：把重複槽 s 的背景圖層改掛到 ghost，並移除或擱置 s。 */
    private fun reviveGhost(ghost: Slot, s: Slot, tipPx: DoubleArray?, e: LabEvent.InferenceResult) {
        // The new read landed on a dart that was wrongly judged gone. The duplicate's layer is
        // moved under the ghost's key and the ghost becomes standing again. A trailing duplicate
        // other than the first slot is removed; otherwise it waits as duplicate-suspect at the new
        // tip.
        val now = clock()
        ghost.bgLayerDropped = false
        ghost.goneStreak = 0
        ghost.goneKind = null
        ghost.lastVerdict = LabSlotVerdict.STANDING
        ghost.lastVerdictTsMs = now
        ghost.foreignStreak = 0
        goneRevived++
        droppedLayers.remove(ghost.landingId)
        goneMasks = ArrayList(goneMasks.filter { it.key != ghost.landingId })
        val layer = bgLayers.firstOrNull { it.key == s.landingId }
        if (layer != null) {
            bgLayers = bgLayers.filter { it.key != s.landingId } +
                LabBgLayer(ghost.landingId, layer.mask, layer.frame, layer.tsMs, layer.core)
            recomposeBg(layer.tsMs ?: now)
        } else {
            dropBgLayer(s.landingId, now)
        }
        if (s.index == slots.size - 1 && s.index > 0) {
            slots.removeAt(slots.size - 1)
        } else {
            s.status = LabSlotStatus.WAIT
            s.reason = "duplicate-suspect"
            if (tipPx != null) {
                s.tipNorm = doubleArrayOf(tipPx[0] / e.frameW, tipPx[1] / e.frameH)
            }
            s.reReadPending = false
        }
        lastBestConf = null
    }

    // ── inference-result handling ──

    private fun onInferenceResult(e: LabEvent.InferenceResult): List<LabEffect> {
        // Results are ignored while frozen or busted, and results for unknown landings are ignored
        // too. A result for an open hypothesis first creates or reuses its slot.
        val fx = mutableListOf<LabEffect>()
        if (frozen) return fx
        if (busted) return fx
        // A matching in-frame hypothesis is materialised first; without a resulting slot nothing is read.
        val materialising0 = hypotheses.firstOrNull { it.id == e.landingId }
        if (materialising0 != null &&
            materialiseHypothesis(materialising0, e, fx) == null
        ) {
            return fx
        }
        val slotObj = slots.firstOrNull { it.landingId == e.landingId }
        val slot = slotObj ?: return fx
        // Human-locked and already filled slots keep their values, so a late result cannot
        // overwrite them.
        if (slot.humanLocked || slot.status == LabSlotStatus.FILLED) return fx
        val c = calib ?: run {
            slot.status = LabSlotStatus.WAIT; slot.reason = "no-calibration"; slot.reReadPending = true; return fx
        }
        if (cfg.recal == true && suspect) {
            slot.status = LabSlotStatus.WAIT; slot.reason = "calibration-suspect"; slot.reReadPending = true; return fx
        }
        // Example: without association and a crop radius of 60 px at 540, a 1080-wide frame
        // confirms within 120 px. With association the default 150 px at 720 gives 300 px at width
        // 1440.
        val confirmPx = (if (cfg.assoc == true) cfg.assocRadiusPx720 ?: 150.0 else cfg.cropConfirmRadiusPx540) * (e.frameW / if (cfg.assoc == true) 720.0 else 540.0)
        // Pixel positions of the other filled, still-standing slots, projected from their board
        // coordinates. It is empty when association is off.
        val filled = (if (cfg.assoc == true) slots.filter {
            it !== slot && it.status == LabSlotStatus.FILLED && it.tipNorm != null && it.value != null &&
                !(cfg.silhouetteGone ?: true && it.bgLayerDropped == true)
        } else emptyList()).map {
            projectBoardMmToPx(it.value!!.boardMmX, it.value!!.boardMmY, c.h, c.phi, c.k2, c.aff)
        }
        // Tips closer to another unresolved anchor, the uncommitted pending centroid or another
        // hypothesis than to this slot's anchor are left for those owners.
        val blockers = ArrayList<DoubleArray>()
        for (other in slots) {
            if (other === slot) continue
            if (other.status != LabSlotStatus.RESERVED && other.status != LabSlotStatus.WAIT) continue
            if (other.humanLocked) continue
            if (cfg.silhouetteGone ?: true && other.bgLayerDropped == true) continue
            blockers.add(doubleArrayOf(other.tipAnchorNorm[0] * e.frameW, other.tipAnchorNorm[1] * e.frameH))
        }
        val pb = pending
        if (pb != null && !pb.committed) blockers.add(doubleArrayOf(pb.centroid[0] * e.frameW, pb.centroid[1] * e.frameH))
        for (h in hypotheses) if (h.id != e.landingId) blockers.add(doubleArrayOf(h.tipAnchorNorm[0] * e.frameW, h.tipAnchorNorm[1] * e.frameH))
        val claim = LabV.claimRadiusPx(e.frameW, cfg.scaleClaimRadius ?: false)
        val ch = e.shape?.let { s -> if (cfg.shapeChannel ?: true) LabPx.shapeContext(s) else null }
        val shP = if (e.shape != null) e.shape!!.scale * (e.frameW / 540.0) else 1.0
        val shGrayP = ch?.thick
        val shAxisP = ch?.let { s -> LabPx.bodyAxis(s.axisMask, s.sat) }
        val pool = ArrayList<Pair<LabTip, Double>>()
        val freshMaskDist = e.freshMaskDistPx
        var flightShaped = 0
        // Candidate tips pass, in order, the cluster-claim check, the confirm radius, the
        // nearer-owner check and the flight-thickness check before entering the pool.
        for ((iTip, tp) in e.tips.withIndex()) {
            if (cfg.assoc == true) {
                val clusterClaim = filled.any { off -> labHypot(tp.x - off[0], tp.y - off[1]) <= claim }
                // A tip within the claim radius of a filled dart is skipped unless it sits on
                // fresh change.
                if (clusterClaim && !((cfg.freshMaskChannel ?: true) && onFreshChange(freshMaskDist, iTip))) continue
            }
            val d = labHypot(tp.x - slot.tipAnchorNorm[0] * e.frameW, tp.y - slot.tipAnchorNorm[1] * e.frameH)
            if (d > confirmPx) continue
            val nearer = blockers.any { off -> labHypot(tp.x - off[0], tp.y - off[1]) < d }
            if (nearer) continue
            if (e.shape != null && shGrayP != null) {
                val sp = toShape(e.shape!!, tp.x, tp.y)
                // Example: with shape scale 2, thickness is sampled with window 18 and limit 32,
                // and a tip thicker than 28 px is counted as flight-shaped.
                val dt = LabPx.localThicknessPx(shGrayP, sp[0], sp[1], 9 * shP, 14 * shP + 4)
                if (dt > 14 * shP) {
                    // Too thick at the tip: flight-shaped, not a needle.
                    flightShaped++
                    continue
                }
            }
            pool.add(tp to d)
        }
        val assocVerdict = LabV.pickAssociatedCandidate(
            pool.map { (tp, d) ->
                LabV.Cand(tp.conf, d, tp.x, tp.y)
            },
            filled,
            cfg.assocConfGuard ?: true
        )
        var picked: LabTip? = if (assocVerdict.first >= 0) pool[assocVerdict.first].first else null
        if (assocVerdict.first >= 0) lastAssocPick = assocVerdict.second
        // The veto parks the slot when the picked tip is judged to belong to a clustered
        // neighbour.
        if (cfg.ownershipVeto == true && picked != null) {
            val ownerAx = slot.arrivalAxis
            val cands = e.tips.map { tp ->
                val d = labHypot(tp.x - slot.tipAnchorNorm[0] * e.frameW, tp.y - slot.tipAnchorNorm[1] * e.frameH)
                val clusterClaim = cfg.assoc == true && filled.any { off -> labHypot(tp.x - off[0], tp.y - off[1]) <= claim }
                LabV.OwnCand(
                    d,
                    clusterClaim,
                    ownerAx?.let { ca -> LabV.axisPerpPx(ca, tp.x, tp.y, e.frameW, e.frameH) }
                )
            }
            val takenIdx = e.tips.indexOfFirst({ it === picked })
            if (LabV.isClusterTheft(cands, takenIdx)) {
                slot.status = LabSlotStatus.WAIT; slot.reason = "cluster-claimed-nearer"; slot.reReadPending = true
                lastBestConf = null
                return fx
            }
        }
        // When the pick lies off the needle half of the body axis, the pooled tip closest to the
        // needle point on that half replaces it.
        if (shAxisP != null && e.shape != null && shAxisP.ok && picked != null && cfg.dirPrior == true) {
            val cur = picked!!
            val pc = toShape(e.shape!!, cur.x, cur.y)
            if (!LabPx.onNeedleHalf(shAxisP, pc[0], pc[1])) {
                val tgt = shAxisP.needlePt!!
                var best: LabTip? = null; var bd = Double.POSITIVE_INFINITY
                for ((tp, _) in pool) {
                    val sp = toShape(e.shape!!, tp.x, tp.y)
                    if (!LabPx.onNeedleHalf(shAxisP, sp[0], sp[1])) continue
                    val d = labHypot(sp[0] - tgt[0], sp[1] - tgt[1])
                    if (d < bd) { bd = d; best = tp }
                }
                if (best != null) picked = best
            }
        }
        // No candidate: consult the off-field miss probe around the arrival box before waiting.
        if (picked == null) {
            // The probe may turn the slot into a zero-value miss at the nearest off-field
            // position, if capacity allows. Otherwise the slot waits, as flight-shaped only if
            // thickness removed every candidate.
            val probe = LabV.offFieldMissProbe(slot.arrivalBoxNorm, e.frameW, e.frameH, c)
            if ((cfg.offFieldMiss ?: true) && probe != null && probe.fires && filledCount() < cfg.maxThrows) {
                val mx = probe.nearestX; val my = probe.nearestY
                slot.status = LabSlotStatus.FILLED; slot.source = "camera"; slot.reason = null
                slot.value = LabDartValue(0, 0, mx, my)
                slot.coordKnown = false; slot.tipNorm = null; slot.geometryOnly = true
                slot.reReadPending = false
                lastBestConf = null
                val key = "$visitIdx:${slot.index}"
                slot.submittedKey = key
                fx.add(LabEffect.SubmitThrow(slot.index, 0, 0, mx, my, "camera", key))
                noteVisitCompletion()
                return fx
            }
            slot.status = LabSlotStatus.WAIT
            slot.reason = if (flightShaped > 0 && pool.isEmpty()) "flight-shaped" else "needle-not-confirmed"
            slot.reReadPending = true
            lastBestConf = null
            return fx
        }
        val vp = picked!!
        // Scoring converts the pixel tip through the calibration into board millimetres and a
        // label.
        val scored = scoreTip(vp.x, vp.y, c.h, c.phi, c.k2, c.aff)
        // Off-board veto: a winner more than 300 mm from the board centre is impossible.
        if (cfg.onboardMax == true && labHypot(scored.boardMmX, scored.boardMmY) > 300.0) {
            slot.status = LabSlotStatus.WAIT; slot.reason = "off-board-impossible"
            slot.tipNorm = doubleArrayOf(vp.x / e.frameW, vp.y / e.frameH); slot.geometryOnly = false
            slot.reReadPending = true
            lastBestConf = null
            return fx
        }
        // A slot whose background layer was dropped at the same board spot is revived
        // when its stored evidence still backs it.
        if (cfg.silhouetteGone ?: true) {
            val ghost = slots.firstOrNull { it !== slot && it.bgLayerDropped == true && it.value != null && it.coordKnown != false &&
                    labHypot(it.value!!.boardMmX - scored.boardMmX, it.value!!.boardMmY - scored.boardMmY) <= 2.5 }
            if (ghost != null) {
                if (reviveEvidence(ghost) != null) {
                    reviveGhost(ghost, slot, doubleArrayOf(vp.x, vp.y), e)
                    return fx
                }
                reviveRefused += 1
            }
        }
        // Nearest filled peer on the board, for the duplicate guard.
        val onBoard = labHypot(scored.boardMmX, scored.boardMmY)
        var nearestD: Double? = null; var nearestValDist = 0.0
        for (other in slots) {
            val vo = other.value
            if (other.index == slot.index || other.status != LabSlotStatus.FILLED ||
                vo == null || other.coordKnown == false
            ) continue
            val d = labHypot(vo.boardMmX - scored.boardMmX, vo.boardMmY - scored.boardMmY)
            // Slots judged gone are ignored as duplicate peers unless they lie within 2.5 mm.
            if ((cfg.silhouetteGone ?: true) && other.bgLayerDropped == true &&
                d >= 2.5
            ) continue
            if ((nearestD == null || d < nearestD)) {
                nearestD = d; nearestValDist = labHypot(vo.boardMmX, vo.boardMmY)
            }
        }
        slot.dupNearMm = nearestD; slot.dupNearSet = true
        // Duplicate guard: a deep twin or a near twin with fresh change is accepted; otherwise a
        // sub-millimetre twin in the last slot is retracted and a near twin waits.
        if (cfg.dupEntry == true && nearestD != null) {
            // Example: a tip 180 mm from centre with a twin 8 mm away is accepted as deep. A 2 mm
            // twin on fresh change is accepted by rescue, a 0.5 mm twin in the last slot is
            // retracted, and a 2 mm twin without fresh change waits.
            val deep = onBoard > 176.0 || nearestValDist > 176.0
            val pickIdx = e.tips.indexOfFirst({ it === vp })
            val freshPick = pickIdx >= 0 && onFreshChange(freshMaskDist, pickIdx)
            val freshR = (cfg.dupFreshRescue ?: true) && (cfg.freshMaskChannel ?: true) && freshPick && nearestD >= 1.0
            if (!(deep && nearestD < 12.0) &&
                !(nearestD < 2.5 && freshR)
            ) {
                // Retract the trailing slot as a twin of an earlier dart.
                if (nearestD < 1.0 && slot.index == slots.size - 1 && slot.index > 0) {
                    slots.removeAt(slots.size - 1)
                    val nowE = clock()
                    val layer = bgLayers.find { it.key == slot.landingId }
                    if (layer != null) {
                        consumedMasks.add(Consumed(slot.landingId, layer.mask, nowE))
                        while (consumedMasks.size > 6) consumedMasks.removeAt(0)
                        dropBgLayer(slot.landingId, nowE)
                    }
                    lastBestConf = null
                    return fx
                }
                if (nearestD < 2.5) {
                    slot.status = LabSlotStatus.WAIT; slot.reason = "duplicate-suspect"
                    slot.tipNorm = doubleArrayOf(vp.x / e.frameW, vp.y / e.frameH); slot.geometryOnly = false
                    slot.reReadPending = true
                    lastBestConf = null
                    return fx
                }
            }
        }
        // Capacity is checked last, so a valid read beyond maxThrows stays visible as
        // over-capacity with no re-read.
        val occupied = filledCount()
        if (occupied >= cfg.maxThrows) {
            slot.status = LabSlotStatus.WAIT; slot.reason = "over-capacity"
            slot.tipNorm = doubleArrayOf(vp.x / e.frameW, vp.y / e.frameH); slot.geometryOnly = false
            slot.reReadPending = false
            lastBestConf = null
            return fx
        }
        // The two values take the positions SubmitThrow uses for segment and multiplier.
        val sv = LabV.scoreToDart(scored.label)
        val s1 = sv[0]
        val s2 = sv[1]
        slot.status = LabSlotStatus.FILLED; slot.source = "camera"; slot.reason = null
        slot.value = LabDartValue(s1, s2, scored.boardMmX, scored.boardMmY)
        slot.coordKnown = true; slot.tipNorm = doubleArrayOf(vp.x / e.frameW, vp.y / e.frameH)
        slot.geometryOnly = false
        lastBestConf = vp.conf; slot.reReadPending = false
        val key = "$visitIdx:${slot.index}"
        slot.submittedKey = key
        fx.add(LabEffect.SubmitThrow(slot.index, s1, s2, scored.boardMmX, scored.boardMmY, "camera", key))
        noteVisitCompletion()
        return fx
    }

    // ── Inputs / frame ring ───────────────────────────────────────
    private val starMask: LabGray? = null
    private val recalRef: LabGray? = null
    private var recalRefOverwrittenMidVisit = false

    // ── event handlers ───────────────────────────────────────────
    private fun onVisitBusted(): List<LabEffect> {
        // Repeated busts change nothing. Re-reads stop, and the hold timer starts so hold escape
        // can close the visit.
        if (busted) return emptyList()
        busted = true
        for (s in slots) s.reReadPending = false
        pending = null
        resetSettleProbe()
        if (visitCompleteSinceMs == null) visitCompleteSinceMs = clock()
        return emptyList()
    }

    private fun onPlayerCorrection(e: LabEvent.PlayerCorrection): List<LabEffect> {
        val out = ArrayList<LabEffect>()
        // Indexes beyond maxThrows are ignored. Lower unseen indexes are padded with centred
        // placeholder slots in WAIT.
        if (e.slotIndex < 0 || e.slotIndex >= cfg.maxThrows) return out
        // Pad with placeholder slots up to the corrected index.
        while (slots.size <= e.slotIndex) {
            slots.add(
                Slot(
                    slots.size, LabSlotStatus.WAIT, false, "unseen:$visitIdx:${slots.size}",
                    doubleArrayOf(0.5, 0.5), doubleArrayOf(0.5, 0.5), null, null, clock(),
                    false, false, null, null, null, "unseen",
                )
            )
        }
        val slot = slots[e.slotIndex]
        slot.humanLocked = true
        slot.reReadPending = false
        slot.status = LabSlotStatus.FILLED
        slot.source = "human"
        slot.reason = null
        val tip = slot.tipNorm
        val calib = calib
        // With a known tip and a calibration, the player's segment and multiplier are kept and the
        // board position comes from the tip. Otherwise the value is taken unchanged and its
        // coordinates are not trusted.
        if (tip != null && calib != null) {
            // Keep the player's value but place it at the tip's board position.
            val score = scoreTip(tip[0] * calib.whW, tip[1] * calib.whH, calib.h, calib.phi, calib.k2, calib.aff)
            slot.value = LabDartValue(e.value.segment, e.value.multiplier, score.boardMmX, score.boardMmY)
            slot.coordKnown = true
        } else {
            slot.value = e.value
            slot.coordKnown = false
        }
        val key = "$visitIdx:${slot.index}"
        slot.submittedKey = key
        val value = slot.value!!
        out.add(
            LabEffect.SubmitThrow(
                slot.index, e.value.segment, e.value.multiplier, value.boardMmX, value.boardMmY, "human", key,
            )
        )
        noteVisitCompletion()
        return out
    }

    private fun onRollbackSlot(e: LabEvent.RollbackSlot): List<LabEffect> {
        // Only filled camera reads can be rolled back. A key from an older submission is ignored,
        // and a completed visit is reopened if it is no longer complete.
        if (e.slotIndex < 0 || e.slotIndex >= slots.size) return emptyList()
        val slot = slots[e.slotIndex]
        if (slot.status != LabSlotStatus.FILLED || slot.humanLocked) return emptyList()
        // A stale rollback for an earlier submission is ignored.
        if (e.key != null && slot.submittedKey != e.key) return emptyList()
        slot.status = LabSlotStatus.WAIT
        slot.reason = "rejected"
        slot.value = null
        slot.source = null
        slot.tipNorm = null
        slot.geometryOnly = null
        slot.submittedKey = null
        slot.reReadPending = true
        dropBgLayer(slot.landingId, clock())
        if (visitCompleteSinceMs != null && !visitConfirmedComplete()) visitCompleteSinceMs = null
        return emptyList()
    }

    // ── public sends ─────────────────────────────────────────────
    fun send(e: LabEvent): List<LabEffect> = when (e) {
        is LabEvent.Frame -> onFrame(e)
        is LabEvent.PrefetchResult -> onPrefetchResult(e)
        is LabEvent.InferenceResult -> onInferenceResult(e)
        is LabEvent.PlayerCorrection -> onPlayerCorrection(e)
        is LabEvent.VisitBusted -> onVisitBusted()
        is LabEvent.RollbackSlot -> onRollbackSlot(e)
        is LabEvent.ForceEmptyRefReseed -> onForceEmptyRefReseed()
        is LabEvent.CalibrationEmptyRef -> onCalibrationEmptyRef()
        is LabEvent.ResetVisit -> { resetVisit(); emptyList() }
        is LabEvent.CameraLost -> { frozen = true; emptyList() }
        is LabEvent.CameraResumed -> {
            // Resume re-baselines the reference on the next frame.
            frozen = false; reseedPending = true; pending = null; clearCount = 0
            emptyList()
        }
        is LabEvent.CalibrationChanged -> {
            // A new calibration invalidates all calib and drift state.
            calib = e.calib; calibAnchorPending = true
            // All drift state is cleared and the next settled frame becomes the new anchor.
            calibAnchor = null; driftMm = null; driftMaxMm = null; driftAlarmHits = 0
            maintenanceHits = 0; driftLastLevel = null; driftLastSaidMs = null
            calibLostMm = null
            // A reseeding change also clears the recalibration and shift state and rebases the
            // background on the next frame.
            if (e.reseed) {
                reseedPending = true; suspect = false; suspectSinceMs = null
                suspectQuietFrames = 0; lastRecalReadyMs = null
                shiftEmitted = false; pointerArmedUntilMs = null
            }
            emptyList()
        }
        is LabEvent.RecalSuspect -> {
            // Arms the pointer grace window and reports the suspected shift.
            val now = clock()
            // Opens a 1500 ms window in which an image-based shift can confirm the pointer report.
            pointerArmedUntilMs = now + 1500.0
            listOf(LabEffect.ShiftSuspected("pointer", null, null, now))
        }
        is LabEvent.Tick -> {
            val out = mutableListOf<LabEffect>()
            val now = clock()
            checkPointerLapse(now, out)
            // Ticks let the hold escape and hints advance even when no frames arrive. Hints are
            // skipped while frozen.
            checkHoldEscape(clock(), out)
            if (!frozen) checkHints(clock(), out)
            out
        }
    }

    /** Display rows, one per slot. */
    fun slots(): List<LabSlotView> = slots.map {
        // dupNearMm is shown only after the duplicate check has run for the slot, so null means
        // either never checked or no peer found.
        LabSlotView(
            index = it.index,
            status = it.status,
            value = it.value,
            source = it.source,
            reason = it.reason,
            humanLocked = it.humanLocked,
            geometryOnly = it.geometryOnly,
            dupNearMm = if (it.dupNearSet) it.dupNearMm else null,
            gone = it.bgLayerDropped == true,
        )
    }

    // ── read-only observability seams (UI/diag readers) ──────────
    val isFrozen: Boolean get() = frozen

    fun visitIndex(): Int = visitIdx

    val isSuspect: Boolean get() = suspect

    fun boardClearPending(): Boolean = visitCompleteSinceMs != null

    fun boardReadiness(): String? = boardReadiness

    fun lastEmptyFrac(): Double? = lastEmptyFrac

    fun lastEmptyFracTsMs(): Double? = lastEmptyFracTsMs

    fun lastMotion(): Double? = lastMotion

    fun lastArrivalFrac(): Double? = lastArrivalFrac

    fun lastBestConf(): Double? = lastBestConf

    fun lastAssocPick(): String? = lastAssocPick

    fun boardPhase(): String? = boardPhase

    fun stillCeilingNow(): Double = stillCeiling()

    fun driftMm(): Double? = driftMm

    /**
     * Returns the observed and refused removal counts, in that order.
     */
    fun removalCounts(): IntArray = intArrayOf(removalObserved, removalRefused)

    fun bgLayerCount(): Int = bgLayers.size

    fun hypothesisCount(): Int = hypotheses.size

    // ── Diagnostics snapshot ─────────────────────────────────────
    data class BoardDiag(
        val slotJudges: List<String>,          // "gone", the last verdict's wire, or "none"
        val slotGoneFrac: List<Double?>,       // lastGoneFrac or null
        val slotVerdictReasons: List<String?>, // lastVerdictReason or null
        val slotJudgeKind: String,             // "custom", else cfg.slotJudgeKind ?: "silhouette"
        val witnessVerdict: String?,           // last answer wire, null if none
        val witnessKind: String,               // "custom", else cfg.boardWitnessKind ?: "W"
        val witnessAsks: Int,
        val witnessRefusals: Int,
        val witnessShiftHyp: Double?,          // from last detail, two decimals
        val witnessResidualPct: Double?,       // from last detail
        val witnessDarts: Int?,                // blobs count dartLike
        val slotsGoneResolved: Int,
        val bounceOutsSeen: Int,
        val goneRevived: Int,
        val holdDeferred: Int,
        val emptyRefRefusedBySlots: Int,
        val departureMaskBlocks: Int,
        val removalDartsKnown: Int,
        val removalDartsGone: Int,
        val baseRepairsThisVisit: Int,
        val waitRefilledSlots: Int,
        val reviveRefusedCollision: Int,
    )

    /**
     * Per-slot judge columns line up with slot indexes. The witness figures come from the last
     * disc-based detail and are null after custom or residual answers.
     */
    fun boardDiag(): BoardDiag {
        val dets = lastWitnessDetail
        return BoardDiag(
            slotJudges = slots.map {
                if (it.bgLayerDropped == true) "gone" else (it.lastVerdict?.wire ?: "none")
            },
            slotGoneFrac = slots.map { it.lastGoneFrac },
            slotVerdictReasons = slots.map { it.lastVerdictReason },
            slotJudgeKind = if (cfg.slotJudge != null) "custom" else (cfg.slotJudgeKind ?: "silhouette"),
            witnessVerdict = lastWitness?.wire,
            witnessKind = if (cfg.boardWitness != null) "custom" else (cfg.boardWitnessKind ?: "W"),
            witnessAsks = witnessAsks,
            witnessRefusals = witnessRefusals,
            witnessShiftHyp = dets?.detail?.shift?.let {
                labRound(labHypot(it.dx, it.dy) * 100.0) / 100.0
            },
            witnessResidualPct = dets?.detail?.residualFrac?.let { labRound(it * 1e6) / 1e6 },
            witnessDarts = dets?.detail?.blobs?.count { b -> b.dartLike },
            slotsGoneResolved = slotsGone,
            bounceOutsSeen = bounceOuts,
            goneRevived = goneRevived,
            holdDeferred = holdDeferrals,
            emptyRefRefusedBySlots = emptyRefRefusedBySlots,
            departureMaskBlocks = departureMaskBlocks,
            removalDartsKnown = lastRemovalDartsKnown,
            removalDartsGone = lastRemovalDartsGone,
            baseRepairsThisVisit = baseRepairs,
            waitRefilledSlots = waitRefilled,
            reviveRefusedCollision = reviveRefused,
        )
    }

    /**
     * Null until the first commit in temporal mode.
     */
    fun lastCommit(): Pair<Double, LabGray>? =
        lastCommitTsMs?.let { t -> lastCommitSmall?.let { g -> Pair(t, g) } }

    /** Timestamps of all frames still referenced, each once, in first-seen order. */
    fun liveFrameTsMs(): List<Double> {
        // Each timestamp appears once, in order: background, empty reference, base and layers
        // (with silhouettes), pre-commit backgrounds, then hypotheses.
        val out = ArrayList<Double>()
        fun add(v: Double) { if (v !in out) out += v }
        if (bgSmall != null) add(bgSmallTsMs)
        if (emptyRef != null) add(emptyRefTsMs)
        if (cfg.silhouetteGone ?: true) {
            for (h in bgBaseTsMs?.let { if (bgBase != null) listOf(it) else emptyList() } ?: emptyList()) add(h)
            for (l in bgLayers) l.tsMs?.let { add(it) }
        }
        for (s in slots) if (s.preCommitBg != null) s.preCommitBgTsMs?.let { add(it) }
        for (h in hypotheses) {
            add(h.openedAtMs)
            if (h.preCommitBg != null) h.preCommitBgTsMs?.let { add(it) }
        }
        return out
    }

    fun debugBg(): LabGray? = bgSmall

    internal fun debugEmptyRef(): LabGray? = emptyRef

    /**
     * One dart position in the visit. status moves from RESERVED to FILLED or WAIT, and a WAIT
     * slot can return to RESERVED by refill. tipAnchorNorm is where the read is centred and
     * tipNorm is the confirmed tip.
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
        /**
         * Separates a duplicate distance never computed from one computed as null.
         */
        var dupNearSet: Boolean = false
        var coordKnown: Boolean? = null
        /**
         * True once the slot's layer has been dropped as gone. Revival and refill set it back to
         * false.
         */
        var bgLayerDropped: Boolean? = null
        /**
         * Consecutive GONE reads, reset by any other verdict. Two are needed to drop the layer.
         */
        var goneStreak: Int? = null
        var foreignStreak: Int? = null
    }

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

    /**
     * Returns null when the result shows a re-read of an existing slot's tip or the visit is at
     * capacity, and closes the hypothesis as consumed in both cases. Otherwise it either refills
     * an unresolved gone WAIT slot or appends a new RESERVED slot, and gives that slot the
     * hypothesis's layer.
     */
    private fun materialiseHypothesis(
        h: Hypothesis,
        e: LabEvent.InferenceResult,
        out: MutableList<LabEffect>,
    ): Slot? {
        val now = clock()

        // A detected tip that lands on an existing slot's tip means the hypothesis is a re-read, not a new dart.
        if (cfg.assocBeforeReserve == true) {
            val radius = if (cfg.assoc == true) {
                (cfg.assocRadiusPx720 ?: 150.0) * (e.frameW / 720)
            } else {
                e.frameW / 540 * cfg.cropConfirmRadiusPx540
            }
            val ax = h.tipAnchorNorm[0] * e.frameW
            val ay = h.tipAnchorNorm[1] * e.frameH
            var best: LabTip? = null
            var bestDist = Double.POSITIVE_INFINITY
            for (candidate in e.tips) {
                val dist = labHypot(candidate.x - ax, candidate.y - ay)
                if (dist <= radius && dist < bestDist) {
                    bestDist = dist
                    best = candidate
                }
            }
            val tip = best
            if (tip != null) {
                // Example: at width 1080 the same-tip radius is 4 px.
                val sameTipRadius = e.frameW / 540 * 2.0
                val existing = slots.firstOrNull { slot ->
                    val tipNorm = slot.tipNorm
                    tipNorm != null && !slot.humanLocked &&
                        labHypot(tip.x - tipNorm[0] * e.frameW, tip.y - tipNorm[1] * e.frameH) <= sameTipRadius
                }
                if (existing != null) {
                    // An unfinished slot at that tip is re-read instead. The hypothesis mask is
                    // consumed so the blob does not return.
                    if (existing.status != LabSlotStatus.FILLED && !existing.humanLocked) {
                        existing.reReadPending = true
                    }
                    closeHypothesis(h.id, true, now)
                    return null
                }
            }
        }

        // Refill an unresolved WAIT slot whose dart has left the board.
        if (cfg.silhouetteGone ?: true) {
            val radius = if (cfg.assoc == true) {
                (cfg.assocRadiusPx720 ?: 150.0) * (e.frameW / 720)
            } else {
                cfg.cropConfirmRadiusPx540 * (e.frameW / 540)
            }
            val ax = h.tipAnchorNorm[0] * e.frameW
            val ay = h.tipAnchorNorm[1] * e.frameH
            var best: Slot? = null
            var bestDist = Double.POSITIVE_INFINITY
            // Refill candidates are unlocked, real slots that are gone but still waiting on an
            // unresolved reason. The nearest one whose arrival box holds the anchor or lies within
            // the radius wins.
            for (candidate in slots) {
                if (candidate.status == LabSlotStatus.WAIT && !candidate.humanLocked &&
                    candidate.bgLayerDropped == true &&
                    !candidate.landingId.startsWith("unseen:") &&
                    UNRESOLVED_WAIT.contains(candidate.reason.toString())
                ) {
                    val box = candidate.arrivalBoxNorm
                    val inBox = box != null &&
                        h.tipAnchorNorm[0] >= box[0] && h.tipAnchorNorm[0] <= box[2] &&
                        h.tipAnchorNorm[1] >= box[1] && h.tipAnchorNorm[1] <= box[3]
                    val dist = labHypot(
                        ax - candidate.tipAnchorNorm[0] * e.frameW,
                        ay - candidate.tipAnchorNorm[1] * e.frameH,
                    )
                    if ((inBox || dist <= radius) && dist < bestDist) {
                        bestDist = dist
                        best = candidate
                    }
                }
            }
            val slot = best
            if (slot != null) {
                waitRefilled++
                droppedLayers.remove(slot.landingId)
                goneMasks = ArrayList(goneMasks.filter { it.key != slot.landingId })
                consumedMasks = ArrayList(consumedMasks.filter { it.key != slot.landingId })
                slot.landingId = h.id
                slot.status = LabSlotStatus.RESERVED
                slot.reason = null
                slot.centroidNorm = h.centroidNorm
                slot.tipAnchorNorm = h.tipAnchorNorm
                slot.arrivalBoxNorm = h.arrivalBoxNorm
                slot.arrivalAxis = h.arrivalAxis
                slot.reservedAtMs = now
                slot.reReadPending = true
                slot.reReadAttempts = 0
                slot.hintEmitted = false
                slot.preCommitBg = h.preCommitBg
                slot.preCommitBgTsMs = h.preCommitBgTsMs
                slot.bgLayerDropped = false
                slot.goneKind = null
                slot.goneStreak = 0
                slot.foreignStreak = 0
                slot.lastVerdict = null
                slot.lastVerdictReason = null
                closeHypothesis(h.id, false, now)
                // The layer keeps the hypothesis's frame and open time, so it reflects the board
                // when the dart landed.
                if (!putBgLayer(h.id, h.frame, h.openedAtMs, out, h.frameRef, h.mask, h.core)) {
                    adoptBg(h.frame, h.openedAtMs, out, h.frameRef)
                }
                return slot
            }
        }

        /**
         * A landing over capacity is consumed without creating a slot.
         */
        if (effectiveCommitted() >= cfg.maxThrows) {
            closeHypothesis(h.id, true, now)
            return null
        }

        val slot = Slot(
            slots.size,
            LabSlotStatus.RESERVED,
            false,
            h.id,
            h.centroidNorm,
            h.tipAnchorNorm,
            h.arrivalBoxNorm,
            h.arrivalAxis,
            now,
            true,
            false,
            null,
            h.preCommitBg,
            h.preCommitBgTsMs,
        )
        slots.add(slot)
        landingsCommitted++
        closeHypothesis(h.id, false, now)

        // A new silhouette covering at least half of a gone slot's core drops that slot's background layer.
        val core = h.core
        if ((cfg.silhouetteGone ?: true) && core != null) {
            for (other in slots) {
                if (other.bgLayerDropped != true && other.lastVerdict == LabSlotVerdict.GONE) {
                    val layer = bgLayers.firstOrNull { it.key == other.landingId } ?: continue
                    val layerCore = layer.core ?: continue
                    if (layerCore.w != core.w || layerCore.h != core.h) continue
                    var layerPx = 0
                    var overlapPx = 0
                    for (i in layerCore.data.indices) {
                        if (layerCore.data[i].toInt() != 0) {
                            layerPx++
                            if (core.data[i].toInt() != 0) {
                                overlapPx++
                            }
                        }
                    }
                    // Example: a gone slot's core of 40 px with 22 px under the new core gives
                    // 0.55, which is at least 0.5, so the old layer is dropped and a SlotGone is
                    // reported.
                    if (layerPx > 0 && overlapPx.toDouble() / layerPx >= 0.5) {
                        goneMasks.add(GoneMask(other.landingId, layer.mask))
                        droppedLayers[other.landingId] = layer
                        dropBgLayer(other.landingId, now)
                        other.bgLayerDropped = true
                        val goneKind = if (recentHand(now)) "takeout" else "bounce-out"
                        other.goneKind = goneKind
                        slotsGone++
                        if (goneKind == "bounce-out") {
                            bounceOuts++
                        }
                        out.add(LabEffect.SlotGone(other.index, goneKind, other.lastGoneFrac, 0, now))
                    }
                }
            }
        }
        if (!putBgLayer(h.id, h.frame, h.openedAtMs, out, h.frameRef, h.mask, h.core)) {
            adoptBg(h.frame, h.openedAtMs, out, h.frameRef)
        }
        return slot
    }

    /** A frame point ([x], [y]) in the shape plane's pixels. */
    private fun toShape(plane: LabShapePlane, x: Double, y: Double): DoubleArray = LabPx.toShapePx(plane, x, y)

    /**
     * Whether the tip at [index] sits on fresh change: its distance to the fresh-change mask is
     * zero, i.e. the tip's own pixel is set. A missing distance counts as no fresh change.
     */
    private fun onFreshChange(distPx: List<Double?>?, index: Int): Boolean {
        // A missing list, a missing entry or a null distance all count as no fresh change.
        val d = distPx?.getOrNull(index) ?: return false
        return d <= 0.0
    }
}
