package com.zenvotor.app.core

import kotlin.math.abs

class LabVisit(private val cfg: LabVisitConfig) {

    // Current board phase; a new visit starts "empty".
    internal var boardPhase = "empty"

    private var calib: LabCalib? = null
    private var frozen = false
    private var paused = false
    private var pausedSinceMs: Double? = null
    private var suspect = false
    private var visitIdx = 0

    private var emptyRef: LabGray? = null
    private var emptyRefProven = false
    private var emptyRefTsMs = 0.0
    private var bgSmall: LabGray? = null
    private var bgSmallTsMs = 0.0
    private var emptyRefRefusedBySlots = 0 // empty-reference adoptions refused on slot evidence
    private var bgBase: LabGray? = null
    private var bgBaseTsMs: Double? = null
    private var bgQuietSince: Double? = null
    private var bgArmReseed = false

    private var slots = ArrayList<Slot>()
    private var pending: Pending? = null
    private var hypotheses: List<Hypothesis> = emptyList()
    private var consumedMasks = ArrayList<Consumed>()
    private var goneMasks = ArrayList<GoneMask>()
    private var landingsCommitted = 0
    private var busted = false
    private var bgLayers = emptyList<LabBgLayer>() // composed bg = bgBase + these
    private var droppedLayers = HashMap<String, LabBgLayer>()

    private var clearCount = 0
    private var clearSince: Double? = null
    internal var advancedThisVisit = false
    private var witnessEmptyStreak = 0
    private var removalQuietFrames = 0
    private var holdDeferredSaid = false
    private var handQuietSince: Double? = null
    private var emptyFracByDarts = ArrayList<Double>()
    private var lastQuietEmptyFrac: Double? = null
    private var lastQuietDarts = 0

    private var visitCompleteSinceMs: Double? = null
    private var lastArrivalFrac: Double? = null
    private var preOcclusionFrac: Double? = null
    private var preOcclusionDarts = 0

    // Independent-arrival check: a steady scene change while nothing is in
    // flight is reported as a missed landing.
    private var indepHits = 0                 // consecutive arrival-shaped frames
    private var indepRef: LabGray? = null     // frame the current one is compared against
    private var indepLastMs = 0.0
    private var indepAtMs: Double? = null     // when the current unclaimed arrival was seen
    private var indepLandingsThen = 0         // landingsCommitted when that arrival was seen — a later landing claims it
    private var indepMissed = 0               // missed-arrival count
    private var indepSaidMs = 0.0             // debounce for ArrivalMissed reports

    /**
     * Returns true once per steady arrival. Each call is at least 100 ms after the last, so three
     * consecutive hits span roughly 300 ms.
     */
    private fun indepArrivalTick(cur: LabGray): Boolean {
        val ref = indepRef
        // A missing reference or a size change restarts the comparison from this frame.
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
        // Matches lighting to the reference before diffing. Without a configured threshold the
        // diff uses 30.
        val areaFrac = LabPx.detectTip(ref, LabPx.lightMatch(cur, ref), cfg.diffThresh ?: 30).areaFrac
        // Below 0.02% of the frame nothing changed, so the reference follows the scene.
        if (areaFrac < 0.0002) {
            indepHits = 0
            indepRef = cur
            return false
        }
        // Above 3% the change is treated as too large for a dart. The reference is kept so the
        // scene is compared with the old frame once the change leaves.
        if (areaFrac > 0.03) {
            indepHits = 0
            return false
        }
        if (++indepHits < 3) return false
        indepHits = 0
        // Moving the reference onto the arrived frame stops the same dart from firing again.
        indepRef = cur
        return true
    }

    /**
     * The first matching condition is reported, so this order sets which reason wins when several
     * hold.
     */
    private fun indepMissReason(): String {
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
        if (cfg.independentArrival == false) return
        if (now - indepLastMs < 100.0) return
        indepLastMs = now
        // Only the first unclaimed arrival is timed. Later ones wait until it is claimed, expires
        // or reported.
        if (indepArrivalTick(cur) && indepAtMs == null) {
            indepAtMs = now
            indepLandingsThen = landingsCommitted
        }
        val at = indepAtMs ?: return
        if (filledCount() >= cfg.maxThrows) {
            indepAtMs = null
            return
        }
        // Any landing committed since the arrival, or any work in progress, counts as the pipeline
        // having seen it.
        if (landingsCommitted > indepLandingsThen || pending != null || hypotheses.isNotEmpty() ||
            slots.any { it.status == LabSlotStatus.RESERVED }
        ) {
            // the pipeline picked the arrival up
            indepAtMs = null
            return
        }
        val waited = now - at
        // An arrival becomes a miss only after more than 8 s unclaimed.
        if (waited <= 8000.0) return
        indepAtMs = null
        // Every miss is counted, even one whose report is suppressed, so a report carries the
        // running total.
        indepMissed++
        val reason = indepMissReason()
        // At most one report per 20 s.
        if (now - indepSaidMs < 20000.0) return
        indepSaidMs = now
        out.add(LabEffect.ArrivalMissed(reason, waited, indepMissed, now))
    }

    private fun resetVisit() {
        removalQuietFrames = 0
        goneMasks = ArrayList()
        holdDeferredSaid = false
        witnessEmptyStreak = 0
        droppedLayers = HashMap()
        busted = false
        // Clears each old slot's pre-commit background before the list is replaced.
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
        // The background restarts from the empty reference. With no empty reference, the previous
        // background stays.
        val empty = emptyRef
        if (empty != null) {
            bgBase = empty
            bgBaseTsMs = emptyRefTsMs
            bgSmall = empty
            bgSmallTsMs = emptyRefTsMs
        }
    }

    private fun adoptEmptyRef(
        frame: LabGray,
        site: String,
        guardFrac: Double?,
        now: Double,
        out: MutableList<LabEffect>,
        frameRef: Any?,
    ): Boolean {
        // Only these sites are refused on slot evidence. Others, including operator-forced, always
        // adopt.
        if ((cfg.silhouetteGone ?: true) && cfg.temporalFabric && planesReadable(frame) &&
            (site == "reseed-proven" || site == "heal-global" || site == "heal-frozen" ||
                site == "calibration-frame" || site == "provisional")
        ) {
            // a slot that still holds a dart forbids treating this frame as empty
            val dartStillThere = slots.any {
                // A slot counts as a dart unless its layer was dropped, its landing id starts with
                // "unseen:", or its last verdict is GONE.
                it.bgLayerDropped != true && !it.landingId.startsWith("unseen:") &&
                    it.lastVerdict != LabSlotVerdict.GONE
            }
            if (dartStillThere) {
                emptyRefRefusedBySlots++
                return false
            }
        }
        if ((cfg.silhouetteGone ?: true) && site == "operator-forced") {
            // Marks every remaining slot as a takeout, so slot evidence agrees with the forced
            // empty frame.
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
        // Only these four sites mark the reference as proven. Every other site leaves it unproven.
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

    private fun adoptBg(frame: LabGray, now: Double, out: MutableList<LabEffect>, frameRef: Any?) {
        bgBase = frame
        bgBaseTsMs = now
        // The new base already contains whatever the layers described.
        bgLayers = emptyList()
        invalidateSlotMasks()
        bgSmall = frame
        bgSmallTsMs = now
        if (cfg.retainFrames == true) {
            out.add(LabEffect.RetainFrame("bg", now, frameRef))
        }
    }

    private fun recomposeBg(tsMs: Double) {
        // With no base this becomes null.
        bgSmall = bgBase?.let { LabPx.composeBackground(it, bgLayers) }
        bgSmallTsMs = tsMs
        invalidateSlotMasks()
    }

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
        // Diffed against the composed background, so darts already layered are not picked up
        // again.
        val silhouette = mask ?: LabPx.arrivalSilhouette(
            bgSmall ?: base, frame, LabPx.silhouetteHalo(frame.w), cfg.diffThresh ?: 30
        )
        // A silhouette whose size differs from the base is rejected and nothing changes.
        if (silhouette == null || silhouette.w != base.w || silhouette.h != base.h) return false
        // The core is the silhouette without halo. A caller-supplied mask with no core leaves it
        // null.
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

    private fun dropBgLayer(key: String, now: Double): Boolean {
        val before = bgLayers.size
        bgLayers = bgLayers.filter { it.key != key }
        if (bgLayers.size == before) return false
        // Stamps the composition with the base's time, not now.
        recomposeBg(bgBaseTsMs ?: now)
        return true
    }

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
                    // Starts from a copy, so OR-ing below never writes into a layer's own mask.
                    union = LabGray(layer.mask.data.copyOf(), layer.mask.w, layer.mask.h)
                    continue
                }
                for (i in acc.data.indices) {
                    // Any nonzero pixel in a later mask marks the union at 255.
                    if (layer.mask.data[i] != 0) acc.data[i] = 255
                }
            }
            // the new base keeps the old base wherever a layer covers it
            bgBase = if (union == null) frame
            else LabPx.composeBackground(frame, listOf(LabBgLayer("base-under-layers", union, base)))
            // Layers keep their masks and cores but now point at the new frame.
            bgLayers = bgLayers.map { LabBgLayer(it.key, it.mask, frame, now, it.core) }
            recomposeBg(now)
            if (cfg.retainFrames == true) {
                out.add(LabEffect.RetainFrame("bg", now, frameRef))
            }
            return
        }
        // Without usable layers, the frame replaces the base outright and all layers are dropped.
        adoptBg(frame, now, out, frameRef)
    }
}
