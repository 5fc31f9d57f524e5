package com.zenvotor.app.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.truncate

class LabVisit(
    private val clock: () -> Double,
    cfg: LabVisitConfig? = null,
) {
    private val cfg: LabVisitConfig = cfg ?: LabVisitConfig()

    private var slots: ArrayList<Slot> = ArrayList()

    private var visitIdx: Int = 0

    private var frozen: Boolean = false

    private var calib: LabCalib? = null

    private class BoardState(
        val dropped: Boolean,
        val advanced: Boolean,
    )

    private class GoneMask(val key: String, val mask: LabGray)

    private var pending: Pending? = null
    private var pendingSeq: Int = 0
    private var prefetch: Prefetch? = null
    private var prefetchRequestedFor: String? = null
    private var prefetchCount: Int = 0
    private val PREFETCH_MAX_PER_REGION: Int

    private var emptyRef: LabGray? = null
    private var emptyRefTsMs: Double = 0.0

    private var clearSince: Double? = null
    private var stillSince: Double? = null

    private var lastFrameProvider: Any? = null

    private var reseedPending: Boolean = false
    private var emptyRefReseedPending: Boolean = false
    private var emptyRefQuietSince: Double? = null
    private var advancedThisVisit: Boolean = false

    private var bgBase: LabGray? = null
    private var bgSmall: LabGray? = null
    private var bgSmallTsMs: Double = 0.0
    private var goneMasks: ArrayList<GoneMask> = ArrayList()
    private var emptyProofQuietSince: Double? = null
    private var viewDisturbed: Boolean = false
    private var lastCommitTsMs: Double? = null
    private var lastCommitSmall: LabGray? = null
    private var pointerArmedUntilMs: Double? = null
    private var lastHandSeenMs: Double? = null
    private var handQuietSince: Double? = null

    private var visitCompleteSinceMs: Double? = null

    private var calibEmptyRefArmed: Boolean = false
    private var emptyRefProven: Boolean = false
    private var boardReadiness: String = "starting"

    private var settleFrames: Int = 0
    private var settleWaitMs: Double? = null
    private var settleBlobRadius: Double? = null
    private var settleBlobBreaks: Int = 0
    private var settleStillBreaks: Int = 0
    private var settleLastBlocker: String? = null
    private var arrivalRefusedEmitted: Boolean = false

    private var suspect: Boolean = false
    private var shiftEmitted: Boolean = false
    private var suspectSinceMs: Double? = null
    private var suspectQuietFrames: Int = 0

    private var lastRecalReadyMs: Double? = null

    private var clearCount: Int = 0

    private var lastArrivalFrac: Double? = null
    private var lastMotion: Double? = null
    private var lastEmptyFrac: Double? = null
    private var lastEmptyFracTsMs: Double? = null

    private var lastQuietEmptyFrac: Double? = null

    private var bgBaseTsMs: Double? = null

    private var bgLayers: List<LabBgLayer> = emptyList()
    private var lastBlobCentroid: DoubleArray? = null
    private var blobStableSince: Double? = null
    private val blobJitterBuf: ArrayList<Double> = ArrayList()
    private val blobPosBuf: ArrayList<DoubleArray> = ArrayList()
    private var blobJitterAt: Int = 0
    private var bgArmReseed: Boolean = false
    private var bgQuietSince: Double? = null

    private var hypotheses: List<Hypothesis> = emptyList()

    private var consumedMasks: ArrayList<Consumed> = ArrayList()

    private val BLOB_PATIENCE_MS: Double

    private val BLOB_DRIFT_MAX: Double

    private var lastQuietDarts: Int = 0

    private var preOcclusionDarts: Int = 0

    private var preOcclusionFrac: Double? = null

    private var departureMaskBlocks: Int = 0
    private var boardPhase: String? = null

    private var emptyFracByDarts = ArrayList<Double>()

    private var prevSmall: LabGray? = null
    private var lightStepHits: Int = 0

    private var lightRelit: Int = 0

    private var bgWrongSince: Double? = null
    private var bgWrongSaid: Boolean = false

    private var baseRepairs: Int = 0
    private var indepRef: LabGray? = null
    private var healFrozenSpread: Double? = null
    /**
     * These fixed 600-entry arrays form a ring of empty-ref samples, indexed from frozenHead.
     */
    private val frozenTs = DoubleArray(600)
    private val frozenFrac = DoubleArray(600)
    private var frozenHead: Int = 0
    private var frozenCount: Int = 0
    private var frozenObservingSince: Double? = null
    private var frozenHealSince: Double? = null

    private var paused: Boolean = false
    private var pausedSinceMs: Double? = null
    private var removalQuietFrames: Int = 0
    private var landingsCommitted: Int = 0

    private fun onFrame(e: LabEvent.Frame): List<LabEffect> {
        val now = clock()
        val fx = ArrayList<LabEffect>()
        checkPointerLapse(now, fx)
        sweepSuppressions(now)
        val requested = HashSet<String>()
        checkIndependentArrival(e.smallGray, now, fx)
        if (frozen) {
            return fx
        }
        // A pending reseed adopts the background and ends the frame. With temporalFabric the empty
        // ref waits for a quiet match. Without it, the empty ref is replaced only when no darts
        // are held.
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
        // The first frame seeds the background. Without temporalFabric it also becomes the empty
        // ref at once.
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
        // An unset diffThresh falls back to 30.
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
        // Without temporalFabric, motion is always 0, so every stillness gate passes.
        val motion = if (cfg.temporalFabric && prev != null) {
            detect(prev, e.smallGray, "motion").areaFrac
        } else {
            0.0
        }
        lastMotion = motion

        // A large but still difference that vanishes after light matching is a lighting step, not a dart.
        val bgNow = bgSmall
        if ((cfg.lightStep ?: true) && cfg.temporalFabric && bgNow != null &&
            arrival.areaFrac > cfg.maxAreaFrac &&
            motion < stillCeiling() && LabPx.isReadablePlane(e.smallGray)
        ) {
            val residual = LabPx.detectTip(bgNow, LabPx.lightMatch(e.smallGray, bgNow), thresh).areaFrac
            // The residual is what stays different after light matching. Two consecutive frames
            // below 0.006 are needed before a relight.
            if (residual < 0.006) {
                if (++lightStepHits >= 2) {
                    lightStepHits = 0
                    // At most 3 relights happen per episode. The count resets only when the
                    // arrival difference falls back to maxAreaFrac or below.
                    if (lightRelit < 3) {
                        val base = bgBase
                        if (base != null) {
                            bgBase = LabPx.bgRelight(base, e.smallGray)
                            // The base, every layer and every hypothesis frame are relit together,
                            // so the recomposed background stays consistent with the new lighting.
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
                            // Without a base there is nothing to recompose, so only the working
                            // background is relit.
                            bgSmall = LabPx.bgRelight(bgNow, e.smallGray)
                        }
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
        // shiftEmitted latches, so ShiftSuspected fires once per shift episode. The latch clears
        // on the first frame that no longer looks like a shift. No report is made while the visit
        // is completing.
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
        // Inside the pointer-armed window a weaker shift test applies. Clearing the deadline
        // limits this path to a single report.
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
            suspectQuietFrames = if (motion < cfg.motionStill) suspectQuietFrames + 1 else 0
            val lastReady = lastRecalReadyMs
            // RecalibrationReady needs 5 consecutive quiet frames. It is then repeated at most
            // every 2000 ms for as long as the suspicion stands.
            if (suspectQuietFrames >= 5 && (lastReady == null || now - lastReady >= 2000.0)) {
                lastRecalReadyMs = now
                val since = suspectSinceMs
                fx.add(LabEffect.RecalibrationReady(now, if (since == null) 0.0 else now - since))
            }
        }

        if (cfg.temporalFabric) {
            val handLike = arrival.areaFrac >= cfg.handAreaFrac
            // Entering a pause drops the pending landing and records the dart count and best empty
            // fraction from before the hand arrived.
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
                val handClear = quietSince != null && now - quietSince >= cfg.handClearMs
                val silhouetteClear = (cfg.silhouetteGone ?: true) && removalQuietFrames >= 1 &&
                    planesReadable(e.smallGray) && arrival.areaFrac <= cfg.maxAreaFrac &&
                    !LabV.isCameraShift(arrival.axis)
                // During a pause the board is checked only once the hand looks gone. If that
                // advances the visit, the frame ends here.
                if ((handClear || silhouetteClear) && checkBoardState(e, now, fx, "occlusion").advanced) {
                    prevSmall = e.smallGray
                    lastFrameProvider = e.fullFrameProvider
                    checkHints(now, fx)
                    return fx
                }
                // Only the timed hand-clear ends the pause. A silhouette clear alone leaves the
                // pause in place.
                if (handClear) {
                    paused = false
                    pausedSinceMs = null
                    handQuietSince = null
                    removalQuietFrames = 0
                }
                // A pause that never clears is released after two minutes.
                val pausedSince = pausedSinceMs
                // A pause is force-released after 120000 ms, whether or not motion settled.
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
            // Quiet motion is sampled only when nothing is pending and no arrival blob is present.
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
        // A quiet board check may drop a landing's layer. In that case the arrival is re-detected
        // against the new background so the dropped dart is not seen again.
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
        val newRegion = current == null ||
            (centroid != null && dist(centroid, current.centroid) > cfg.regionMoveNorm)
        val bgHeld = bgSmall
        // A blob at least 80% covered by existing hypothesis or consumed masks is treated as an
        // already-held dart, not a new arrival. blobPresent guarantees a non-null centroid here.
        val heldByMask = blobPresent && newRegion && bgHeld != null &&
            (hypotheses.isNotEmpty() || consumedMasks.isNotEmpty()) &&
            LabPx.blobContainmentAt(bgHeld, e.smallGray, heldMasks(), centroid!!, thresh) >= 0.8

        // Committed darts and open hypotheses together must stay below maxThrows.
        if (blobPresent && !heldByMask && effectiveCommitted() + hypotheses.size < cfg.maxThrows) {
            val c = centroid!!
            if (newRegion) {
                // A new region gets a new key and resets prefetch, settle probe and jitter
                // tracking, so no state carries over from the previous blob.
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
                // A centroid step larger than the jitter-derived radius restarts the blob-stable
                // timer.
                if (step == null || step > radius) {
                    blobStableSince = now
                }
                lastBlobCentroid = c
            }
            val p = pending!!
            val drift = blobDrift()
            val still = stillSince
            val patient = cfg.temporalFabric && still != null && now - still >= cfg.stillMs &&
                now - p.stableSince >= BLOB_PATIENCE_MS && drift != null && drift <= BLOB_DRIFT_MAX
            if (patient && blobStableSince == null) {
                // A patient blob with no stable start is backdated by blobStableMs, so the blob
                // check passes on this frame.
                blobStableSince = now - cfg.blobStableMs
            }
            val blobSince = blobStableSince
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
                    // blobSince equal to now means the blob timer restarted on this very frame,
                    // which counts as a blob break.
                    if (blobBlocks && blobSince == now) {
                        settleBlobBreaks++
                    }
                    settleLastBlocker = if (stillBlocks && blobBlocks) "both"
                    else if (stillBlocks) "still"
                    else if (blobBlocks) "blob"
                    else null
                }
                // ArrivalRefused is emitted once, when an uncommitted blob has waited 2500 ms. It
                // carries the current blocker and break counts.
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
            if ((cfg.prefetchInfer ?: true) && !p.committed && !settled && cfg.temporalFabric &&
                prefetchKey != null && prefetchRequestedFor != prefetchKey &&
                prefetchCount < PREFETCH_MAX_PER_REGION
            ) {
                // The prefetch fires halfway through the blob-stable window. With blobStableMs =
                // 400 it fires once the blob has held for 200 ms.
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
            if (!p.committed && settled && cfg.onboardMax == true && cal != null) {
                val score = scoreTip(
                    p.centroid[0] * cal.whW, p.centroid[1] * cal.whH,
                    cal.h, cal.phi, cal.k2, cal.aff,
                )
                // A settled blob more than 300 from the board origin, in the calibrated board-mm
                // frame, is discarded as off-board.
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
            if (settling != null && !settling.committed && settled && !offBoard) {
                // The settled blob may be the spot a dart just left. The pixel test runs first,
                // and the mask-based test runs only when silhouetteGone is on and the pixel test
                // said no.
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
                        // The repair composes the current frame into the base, so both must have
                        // the same size.
                        if ((cfg.silhouetteGone ?: true) && base != null &&
                            base.w == e.smallGray.w && base.h == e.smallGray.h
                        ) {
                            val component = LabGone.componentMaskAt(arrivalMasks().maskMorph, settling.centroid)
                            if (component != null) {
                                // Only a component that no layer or gone mask already covers is
                                // repaired. Otherwise the layers explain it.
                                val claimed = bgLayers.any { LabGone.masksIntersect(it.mask, component) } ||
                                    goneMasks.any { LabGone.masksIntersect(it.mask, component) }
                                if (!claimed) {
                                    bgBase = LabPx.composeBackground(
                                        base,
                                        listOf(LabBgLayer("base-repair", component, e.smallGray)),
                                    )
                                    // Recomposing with the existing background time keeps the
                                    // background's age unchanged by the repair.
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
                        // The pending landing is dropped on any departure, whether or not a repair
                        // happened.
                        pending = null
                        resetSettleProbe()
                        departed = true
                    }
                }
            }
            val landing = pending
            if (landing != null && !landing.committed && settled && !offBoard && !departed) {
                // The landing id is visit index, then slot count plus hypothesis count, then time,
                // for example "2:1:15230". Counting hypotheses keeps two landings in one visit
                // distinct when the first became a hypothesis and not a slot.
                val landingId = "$visitIdx:${slots.size + hypotheses.size}:${jsNum(now)}"
                val pf = prefetch
                // Prefetched tips are reused only when they belong to the same pending key and the
                // same stable episode. A blob that moved after the prefetch therefore gets a fresh
                // inference.
                val prefetchedTips = if (pf != null && pf.key == landing.key &&
                    pf.blobStableSince == blobStableSince && blobStableSince != null
                ) pf.tips else null
                prefetch = null
                prefetchRequestedFor = null
                val tip = arrival.tipNorm ?: landing.centroid
                var asHypothesis = false
                // With two-phase on, a landing that yields a silhouette becomes a hypothesis, not
                // a slot. A haloed and an unhaloed silhouette are both kept.
                if (twoPhaseOn()) {
                    val silhouette = LabPx.arrivalSilhouette(
                        bgSmall!!, e.smallGray,
                        LabPx.silhouetteHalo(e.smallGray.w), thresh,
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
                // When no layer can be added for the landing, the whole background is readopted.
                if (!asHypothesis && !putBgLayer(landingId, e.smallGray, now, fx, e.fullFrameProvider)) {
                    adoptBg(e.smallGray, now, fx, e.fullFrameProvider)
                }
                if (cfg.temporalFabric) {
                    lastCommitTsMs = now
                    lastCommitSmall = e.smallGray
                    // After a commit, a background refresh is armed. It runs once the view has
                    // stayed quiet for bgSettleMs.
                    bgArmReseed = true
                    bgQuietSince = null
                    resetStreaks()
                }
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
            pending = null
        }

        // requested is rebuilt each frame, so every open hypothesis asks for inference on every
        // frame unless it was committed on this one. Each request uses the hypothesis's own
        // pre-commit background.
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
            // && binds tighter than ||, so a dropped layer skips the slot only when silhouetteGone
            // is on.
            if ((cfg.silhouetteGone ?: true) && slot.bgLayerDropped == true ||
                slot.status != LabSlotStatus.RESERVED && slot.status != LabSlotStatus.WAIT ||
                !slot.reReadPending || slot.humanLocked || requested.contains(slot.landingId)
            ) {
                continue
            }
            val attempts = (slot.reReadAttempts ?: 0) + 1
            slot.reReadAttempts = attempts
            // After 40 attempts the slot parks in WAIT with the capped reason. The re-arm below
            // allows at most 3 more rounds, so 160 attempts in all.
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
            // When gone masks exist, the masks are built against the background recomposed without
            // this slot's own layer. The lazy masksFrom computes that background only if the masks
            // are read, and falls back to preBg when it is null.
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

        // The armed refresh keeps landing layers. A blob or any motion at or above motionStill
        // restarts the quiet timer.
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
        if (empty != null && !paused && pending == null && motion < stillCeiling()) {
            // Slots whose layer was dropped are not counted as darts still on the board.
            // emptyFracByDarts keeps the smallest fraction seen per count.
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
            // The phase names counts above 3 as "3".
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
            // Quiet proof needs 700 ms of motion below the still ceiling.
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
            if (emptyRef == null && quietProven && pending == null && !frozen) {
                adoptEmptyRef(e.smallGray, "provisional", null, now, fx, e.fullFrameProvider)
                emptyRefReseedPending = false
                emptyRefQuietSince = null
            }
            // Readiness runs from starting (no empty ref), to clearing (visit complete), to ready
            // (proven), and otherwise verifying.
            boardReadiness = if (emptyRef == null) "starting"
            else if (visitCompleteSinceMs != null) "clearing"
            else if (emptyRefProven) "ready"
            else "verifying"
        }

        val emptyMatch = empty != null && empty.areaFrac <= cfg.emptyMatchFrac
        val emptyShift = empty != null && LabV.isCameraShift(empty.axis)
        if (empty != null && pending == null) {
            val quiet = motion < cfg.motionStill && !blobPresent
            // A camera shift alone forces a reseed. Otherwise a reseed needs the pending flag and
            // either a match or a shift. A shift without a match is labelled "heal-global".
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
            // Staleness counts from the later of the empty-ref adoption and the last commit. With
            // no commit yet, only emptyRefTsMs counts.
            val sinceRef = now - max(emptyRefTsMs, lastCommitTsMs ?: Double.NEGATIVE_INFINITY)
            if (frozenCount == 0) {
                frozenObservingSince = now
            }
            // Samples older than 5000 ms are dropped from the head of the ring before the new one
            // is written.
            while (frozenCount > 0 && frozenTs[frozenHead] < now - 5000.0) {
                frozenHead = (frozenHead + 1) % 600
                frozenCount--
            }
            // The observation start restarts whenever the ring empties, so a spread is computed
            // only after 5 s of unbroken samples.
            if (frozenCount == 0) {
                frozenObservingSince = now
            }
            // When all 600 entries are used, the oldest is overwritten. The write index wraps:
            // with head 598 and count 5 the next sample goes to index 3.
            if (frozenCount == 600) {
                frozenHead = (frozenHead + 1) % 600
                frozenCount--
            }
            val at = (frozenHead + frozenCount) % 600
            frozenTs[at] = now
            frozenFrac[at] = empty.areaFrac
            frozenCount++
            val observing = frozenObservingSince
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
                // Spread is the relative range of the empty-ref difference. With lo 0.0020, hi
                // 0.0024 and mean 0.0022 it is about 0.18, which counts as steady (≤ 0.25). A zero
                // mean yields 0.
                healFrozenSpread = if (mean > 0.0) (hi - lo) / mean else 0.0
            } else {
                healFrozenSpread = null
            }
            val longStale = sinceRef >= 60000.0
            val quiet = motion < cfg.motionStill
            val notMatching = empty.areaFrac > cfg.emptyMatchFrac
            val nearlyEmpty = empty.areaFrac <= 0.004
            val spread = healFrozenSpread
            val steady = spread != null && spread <= 0.25
            // A heal needs all of these: a reference at least 60 s old, a quiet frame, a
            // difference above the match threshold but at most 0.004, and a steady spread. The
            // condition must then hold for bgSettleMs. A null healFrozen leaves healing enabled.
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
                // With temporalFabric the board must match the empty ref for clearMs. Without it,
                // clearFrames consecutive matching frames are needed.
                cleared = since != null && now - since >= cfg.clearMs
            } else {
                clearCount = if (matches) clearCount + 1 else 0
                cleared = clearCount >= cfg.clearFrames
            }
            if (cleared) {
                // The flag is set before the refresh and the advance effect, so later checks on
                // this frame treat the visit as advanced.
                advancedThisVisit = true
                if (suspect) {
                    suspect = false
                    suspectSinceMs = null
                    suspectQuietFrames = 0
                }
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
        checkHoldEscape(now, fx)
        if (cfg.temporalFabric) {
            prevSmall = e.smallGray
        }
        lastFrameProvider = e.fullFrameProvider
        checkHints(now, fx)
        return fx
    }

    companion object {
        // Formats a number the way JavaScript's String(number) does.
        fun jsNum(d: Double): String {
            if (d.isNaN()) return "NaN"
            if (d == Double.POSITIVE_INFINITY) return "Infinity"
            if (d == Double.NEGATIVE_INFINITY) return "-Infinity"
            // Whole finite values below 1e21 print with no fraction, so 1500.0 gives "1500" rather
            // than Kotlin's "1500.0", and -0.0 gives "0". A fractional value such as 12.5 falls
            // through to Double.toString and prints "12.5". Keys built with this stay identical to
            // their JavaScript-formatted counterparts.
            if (d == truncate(d) && abs(d) < 1e21) return d.toLong().toString()
            return d.toString()
        }
    }
}
