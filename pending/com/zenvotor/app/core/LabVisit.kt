package com.zenvotor.app.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.truncate

class LabVisit(
  private val clock: () -> Double,
  config: LabVisitConfig = LabVisitConfig(),
  calib0: LabCalib? = null,
) {
  val cfg: LabVisitConfig = config

  private var calib: LabCalib? = calib0
  private var slots: ArrayList<Slot> = ArrayList()
  private var bgLayers: List<LabBgLayer> = listOf()
  private var hypotheses: List<Hypothesis> = listOf()
  private class Consumed(val key: String, val mask: LabGray, val atMs: Double)
  private var consumedMasks: ArrayList<Consumed> = ArrayList()
  private var boardReadiness: String = "starting"

  private val PREFETCH_MAX_PER_REGION = 3
  private var handQuietSince: Double? = null
  private var stillSince: Double? = null
  private var blobStableSince: Double? = null
  private var pending: Pending? = null
  private var pendingSeq: Int = 0
  private var prevSmall: LabGray? = null
  private val MOTION_FLOOR_WINDOW = 90
  private val MOTION_FLOOR_MIN_SAMPLES = 30
  private val FORCED_RESEED_MIN_WAIT_MS: Double = 1200.0
  private val FORCED_RESEED_QUIET_MS: Double = 1000.0
  private val MOTION_STILL_FLOOR_K = 2.0
  private val BLOB_JITTER_WINDOW = 24
  private val BLOB_JITTER_MIN_SAMPLES = 8
  private val BLOB_RADIUS_K = 2.5
  private val BLOB_DRIFT_MAX = 0.35
  private val BLOB_PATIENCE_MS: Double = 2500.0
  private val BLOB_RADIUS_CAP_FRAC = 0.8

  private val blobJitterBuf: ArrayList<Double> = ArrayList()
  private val blobPosBuf: ArrayList<DoubleArray> = ArrayList()
  private val motionFloorBuf: ArrayList<Double> = ArrayList()

  private var emptyFracByDarts: ArrayList<Double> = ArrayList()
  private var boardPhase: String = "empty"
  private class GoneMask(val key: String, val mask: LabGray)
  private var goneMasks: ArrayList<GoneMask> = ArrayList()
  private var slotMasksCache: HashMap<String, LabSlotMasks?> = HashMap()

  private var droppedLayers: HashMap<String, LabBgLayer?> = HashMap()

  private val frozenTs = DoubleArray(600)
  private val frozenFrac = DoubleArray(600)
  private var indepSaidMs: Double = Double.NEGATIVE_INFINITY

  private class DiscCache(val calib: LabCalib, val w: Int, val h: Int, val disc: LabDisc?)

  private class Prefetch(val key: String, val tips: List<LabTip>, val blobStableSince: Double?)

  private var advancedThisVisit: Boolean = false
  private var baseRepairs: Int = 0
  private var bgArmReseed: Boolean = false
  private var bgBase: LabGray? = null
  private var bgBaseTsMs: Double? = null
  private var bgQuietSince: Double? = null
  private var bgSmall: LabGray? = null
  private var bgSmallTsMs: Double = 0.0
  private var bgWrongSaid: Boolean = false
  private var bgWrongSince: Double? = null
  private var blobJitterAt: Int = 0
  private var bounceOuts: Int = 0
  private var busted: Boolean = false
  private var calibAnchor: LabGray? = null
  private var calibAnchorPending: Boolean = false
  private var calibAnchorPxPerMm: Double? = null
  private var calibAnchorTsMs: Double? = null
  private var calibEmptyRefArmed: Boolean = false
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
  private var emptyRef: LabGray? = null
  private var emptyRefProven: Boolean = false
  private var emptyRefQuietSince: Double? = null
  private var emptyRefRefusedBySlots: Int = 0
  private var emptyRefReseedPending: Boolean = false
  private var emptyRefTsMs: Double = 0.0
  private var forcedReseedArmedAt: Double? = null
  private var forcedReseedQuietSince: Double? = null
  private var frozen: Boolean = false
  private var frozenCount: Int = 0
  private var frozenHead: Int = 0
  private var frozenHealSince: Double? = null
  private var frozenObservingSince: Double? = null
  private var goneRevived: Int = 0
  private var healFrozenSpread: Double? = null
  private var holdDeferrals: Int = 0
  private var holdDeferredSaid: Boolean = false
  private var indepAtMs: Double? = null
  private var indepHits: Int = 0
  private var indepLandingsThen: Int = 0
  private var indepLastMs: Double = 0.0
  private var indepMissed: Int = 0
  private var indepRef: LabGray? = null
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
  private var paused: Boolean = false
  private var pausedSinceMs: Double? = null
  private var pointerArmedUntilMs: Double? = null
  private var preOcclusionDarts: Int = 0
  private var preOcclusionFrac: Double? = null
  private var prefetch: Prefetch? = null
  private var prefetchCount: Int = 0
  private var prefetchRequestedFor: String? = null
  private var removalObserved: Int = 0
  private var removalQuietFrames: Int = 0
  private var removalRefused: Int = 0
  private var reseedPending: Boolean = false
  private var reviveRefused: Int = 0
  private var shiftEmitted: Boolean = false
  private var slotsGone: Int = 0
  private var suspect: Boolean = false
  private var suspectQuietFrames: Int = 0
  private var suspectSinceMs: Double? = null
  private var viewDisturbed: Boolean = false
  private var visitCompleteSinceMs: Double? = null
  private var visitIdx: Int = 0
  private var waitRefilled: Int = 0
  private var witnessAsks: Int = 0
  private var witnessEmptyStreak: Int = 0
  private var witnessRefusals: Int = 0

  companion object {
    // Formats a number like JavaScript does: integral values print without a fraction.
    fun jsNum(d: Double): String {
      if (d.isNaN()) return "NaN"
      if (d == Double.POSITIVE_INFINITY) return "Infinity"
      if (d == Double.NEGATIVE_INFINITY) return "-Infinity"
      // Integral values below 1e21 print as whole numbers, so 3.0 gives "3" and -0.0 gives "0";
      // values with a fraction, such as 2.5, fall through to toString.
      if (d == truncate(d) && abs(d) < 1e21) return d.toLong().toString()
      return d.toString()
    }
  }

  private class Pending(
    var centroid: DoubleArray,
    val stableSince: Double,
    var committed: Boolean,
    val key: String,
  )

  private fun detect(ref: LabGray, cur: LabGray, role: String): LabDetect {
    /**
     * The motion role needs only the mean absolute difference, so tip, centroid and axis stay
     * null.
     */
    if (role == "motion") {
      return LabDetect(LabV.meanAbsDiff(ref, cur), null, null, null, null)
    }
    /**
     * Light matching applies only to the "empty" role, and is on unless lightMatch is explicitly
     * false, so null counts as on.
     */
    val mirrored = cfg.lightMatch != false && role == "empty"
    val frame = if (mirrored) LabPx.lightMatch(cur, ref) else cur
    val o = LabPx.detectTip(ref, frame, cfg.diffThresh ?: 30)
    return LabDetect(o.areaFrac, o.tipNorm, o.centroidNorm, null, o.axis)
  }

  private fun dist(a: DoubleArray, b: DoubleArray): Double = labHypot(a[0] - b[0], a[1] - b[1])

  // Ring buffer of the last BLOB_JITTER_WINDOW blob steps and positions.
  private fun noteBlobStep(stepNorm: Double, c: DoubleArray) {
    // Both buffers share blobJitterAt, so index i in each holds the step and position of the same
    // frame. Once full, blobJitterAt points at the oldest entry.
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
   * Returns positions oldest to newest. When full with blobJitterAt 5, that is entries 5..23
   * followed by 0..4. Before the buffer fills, insertion order already is chronological.
   */
  private fun blobWindowOrdered(): List<DoubleArray> =
    if (blobPosBuf.size < BLOB_JITTER_WINDOW) blobPosBuf
    else blobPosBuf.subList(blobJitterAt, blobPosBuf.size) + blobPosBuf.subList(0, blobJitterAt)

  /**
   * Upper median of the recent step lengths, or null until BLOB_JITTER_MIN_SAMPLES steps exist.
   */
  private fun blobJitter(): Double? {
    if (blobJitterBuf.size < BLOB_JITTER_MIN_SAMPLES) return null
    return LabV.upperMedian(blobJitterBuf)
  }

  // Net displacement over the summed step length; small values mean the blob jitters in place.
  private fun blobDrift(): Double? {
    if (blobJitterBuf.size < BLOB_JITTER_MIN_SAMPLES) return null
    val travel = blobJitterBuf.fold(0.0) { a, b -> a + b }
    // Zero total travel means the blob never moved, so it counts as fully in place. This also
    // keeps the division below from dividing by zero.
    if (travel <= 0) return 0.0
    val pts = blobWindowOrdered()
    // Net displacement over path length: 24 steps of 0.01 that end 0.03 from the start give 0.03 /
    // 0.24 = 0.125.
    return dist(pts.first(), pts.last()) / travel
  }

  private fun blobRadius(): Double {
    val j = blobJitter()
    val d = blobDrift()
    // A drift above BLOB_DRIFT_MAX means the blob is really travelling rather than jittering, so
    // the fixed radius applies. Too few samples also falls back to it.
    if (j == null || d == null || d > BLOB_DRIFT_MAX) return cfg.stabilityRadiusNorm
    // The jitter-scaled radius never drops below the configured one and stays capped under the
    // region-move distance. With stabilityRadiusNorm 0.02, jitter 0.012 and regionMoveNorm 0.1,
    // that is min(max(0.02, 0.03), 0.08) = 0.03.
    return min(
      max(cfg.stabilityRadiusNorm, j * BLOB_RADIUS_K),
      cfg.regionMoveNorm * BLOB_RADIUS_CAP_FRAC,
    )
  }

  private var motionFloorAt: Int = 0

  private fun noteQuietMotion(m: Double) {
    // Non-finite readings are dropped so the floor minimum always stays finite.
    if (m.isInfinite() || m.isNaN()) return
    if (motionFloorBuf.size < MOTION_FLOOR_WINDOW) {
      motionFloorBuf.add(m)
    } else {
      motionFloorBuf[motionFloorAt] = m
      motionFloorAt = (motionFloorAt + 1) % MOTION_FLOOR_WINDOW
    }
  }

  /**
   * The floor is the quietest reading among the last MOTION_FLOOR_WINDOW samples. It stays null
   * until MOTION_FLOOR_MIN_SAMPLES have been seen.
   */
  private fun motionFloor(): Double? {
    if (motionFloorBuf.size < MOTION_FLOOR_MIN_SAMPLES) return null
    var min = Double.POSITIVE_INFINITY
    for (v in motionFloorBuf) {
      if (v < min) min = v
    }
    return if (min.isInfinite() || min.isNaN()) null else min
  }

  /**
   * The still threshold rises with the observed noise floor but never falls below motionStill.
   * With motionStill 1.5 and a floor of 1.2, it becomes 2.4.
   */
  private fun stillCeiling(): Double {
    val f = motionFloor() ?: return cfg.motionStill
    return max(cfg.motionStill, f * MOTION_STILL_FLOOR_K)
  }

  private fun checkPointerLapse(now: Double, out: MutableList<LabEffect>) {
    val u = pointerArmedUntilMs
    if (u != null && now > u) {
      // Clearing the deadline makes the lapse effect fire once per arming.
      pointerArmedUntilMs = null
      out.add(LabEffect.PointerSuspicionLapsed(now))
    }
  }

  private fun resetStreaks() {
    stillSince = null
    blobStableSince = null
    lastBlobCentroid = null
  }

  private var lastBlobCentroid: DoubleArray? = null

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
   * A visit with no slots is never complete.
   */
  private fun visitConfirmedComplete(): Boolean =
    slots.isNotEmpty() && slots.all { it.status == LabSlotStatus.FILLED }

  private val UNRESOLVED_WAIT: Set<String> = setOf(
    "occluded", "needle-not-confirmed", "needle-unresolved-capped", "no-tip",
    "duplicate-suspect", "cluster-claimed-nearer", "rejected", "flight-shaped",
  )

  // Every slot counts except those still waiting on an unresolved reason without a human lock.
  private fun effectiveCommitted(): Int =
    slots.count { s ->
      !(s.status == LabSlotStatus.WAIT && !s.humanLocked && UNRESOLVED_WAIT.contains(s.reason.toString()))
    }

  private fun filledCount(): Int = slots.count { it.status == LabSlotStatus.FILLED }

  private fun checkHints(now: Double, out: MutableList<LabEffect>) {
    for (s in slots) {
      if (s.status != LabSlotStatus.WAIT || s.hintEmitted) continue
      // Setting hintEmitted first means each waiting slot yields at most one hint, sent once
      // waitHintMs has elapsed since reservation.
      if (now - s.reservedAtMs >= cfg.waitHintMs) {
        s.hintEmitted = true
        out.add(LabEffect.Hint(s.index))
      }
    }
  }

}
