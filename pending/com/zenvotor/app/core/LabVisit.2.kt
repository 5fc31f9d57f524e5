package com.zenvotor.app.core

// Members used here but declared in other parts of the class:
//   private fun visitConfirmedComplete(): Boolean
//   private fun filledCount(): Int
//   private fun resetVisit()
//   private class Slot
class LabVisit(private val cfg: LabVisitConfig, private val clock: () -> Double) {
    private var calib: LabCalib? = null
    private var bgBase: LabGray? = null
    private var bgSmall: LabGray? = null
    private var bgLayers: List<LabBgLayer> = emptyList()
    private var slots = mutableListOf<Slot>()
    private var visitIdx = 0
    private var busted = false
    private var emptyRef: LabGray? = null
    private var preOcclusionFrac: Double? = null
    private var emptyFracByDarts = mutableListOf<Double?>()
    private var preOcclusionDarts = 0
    private var lastHandSeenMs: Double? = null
    private var visitCompleteSinceMs: Double? = null
    private var holdDeferredSaid = false
    private var holdDeferrals = 0
    private var advancedThisVisit = false
    private var slotMasksCache: MutableMap<String, LabSlotMasks?> = mutableMapOf()
    private var lastWitnessDetail: LabWitnessResult? = null
    private var lastDisc: DiscCache? = null

    private class DiscCache(val calib: LabCalib, val w: Int, val h: Int, val disc: LabDisc?)

    private fun noteVisitCompletion() {
        /**
         * Keeps the first time the visit was seen full; later calls leave it unchanged.
         */
        if (!cfg.holdVisitCloseUntilClear || visitCompleteSinceMs != null) return
        val filled = slots.count { it.status == LabSlotStatus.FILLED }
        if (filled >= cfg.maxThrows) visitCompleteSinceMs = clock()
    }

    private fun closeWaitsAsMiss(out: MutableList<LabEffect>) {
        if (busted) return
        for (s in slots) {
            if (s.status != LabSlotStatus.WAIT || s.humanLocked) continue
            if (s.reason == "over-capacity" || s.reason == "duplicate-suspect") continue
            // filledCount() is re-read on every pass, so waits turn into misses only until
            // maxThrows slots are filled.
            if (filledCount() >= cfg.maxThrows) continue
            s.status = LabSlotStatus.FILLED
            s.source = "camera"; s.reason = null
            s.value = LabDartValue(0, 0, 0.0, 0.0)
            s.coordKnown = false; s.geometryOnly = true; s.reReadPending = false
            // Keyed by visit and slot, so each slot is submitted at most once per visit.
            val submitKey = "$visitIdx:${s.index}"
            if (s.submittedKey != submitKey) {
                s.submittedKey = submitKey
                out.add(LabEffect.SubmitThrow(s.index, 0, 0, 0.0, 0.0, "camera", submitKey))
            }
        }
    }

    private fun standingByStatistic(now: Double): Int =
        if (cfg.silhouetteGone == false) 0 else slots.count {
            it.bgLayerDropped != true && it.lastVerdict == LabSlotVerdict.STANDING &&
                it.lastVerdictTsMs != null && now - it.lastVerdictTsMs!! <= 2000.0
        }

    private fun checkHoldEscape(now: Double, out: MutableList<LabEffect>) {
        val since = visitCompleteSinceMs ?: return
        // advancedThisVisit makes the escape fire at most once per visit.
        if (now - since < cfg.visitCloseEscapeMs || advancedThisVisit) return
        val held = standingByStatistic(now)
        val hard = now - since >= cfg.visitCloseHardEscapeMs
        // Slots seen standing in the last 2 s delay the soft escape; the hard escape ignores them.
        // HoldDeferred is emitted only while holdDeferredSaid is false.
        if (held > 0 && !hard) {
            if (!holdDeferredSaid) { holdDeferredSaid = true; holdDeferrals += 1
                out.add(LabEffect.HoldDeferred(held, now)) }
            return
        }
        advancedThisVisit = true
        // Misses are submitted before VisitAdvanced and before resetVisit clears the slots.
        closeWaitsAsMiss(out)
        out.add(LabEffect.VisitAdvanced(visitConfirmedComplete()))
        resetVisit()
    }

    private fun removalFootprint(): Double? {
        var out: Double? = null
        // Smallest rise between neighbouring dart counts, skipping gaps and rises of 0.0002 or
        // less. Example: [0.10, 0.13, 0.15] gives 0.02.
        for (i in 1 until emptyFracByDarts.size) {
            val d = (emptyFracByDarts[i] ?: continue) - (emptyFracByDarts[i - 1] ?: continue)
            if (d > 0.0002 && (out == null || d < out)) out = d
        }
        return out
    }

    private fun removalBound(): Double? {
        val pre = preOcclusionFrac ?: return null
        if (preOcclusionDarts < 1) return null
        val step = removalFootprint() ?: return null
        val e0 = emptyFracByDarts.getOrNull(0)
        // If the pre-occlusion fraction is more than (darts + 2) steps above the no-dart baseline,
        // no bound is given.
        if (e0 != null && pre > e0 + (preOcclusionDarts + 2) * step) return null
        // Example: pre 0.16, two darts, step 0.02 gives min(0.16 - 1.5*0.02, 0.75*0.16) =
        // min(0.13, 0.12) = 0.12.
        return minOf(pre - (preOcclusionDarts - 0.5) * step, 0.75 * pre)
    }

    private fun setFracByDarts(n: Int, v: Double) {
        // Pads with nulls so the list index always equals the dart count.
        while (emptyFracByDarts.size <= n) emptyFracByDarts.add(null)
        emptyFracByDarts[n] = v
    }

    private fun recentHand(now: Double) = lastHandSeenMs != null && now - lastHandSeenMs!! <= 3000.0

    private fun planesReadable(g: LabGray) =
        bgSmall != null && emptyRef != null && bgSmall!!.w == g.w && bgSmall!!.h == g.h &&
            LabPx.isReadablePlane(g) && LabPx.isReadablePlane(bgSmall!!) && LabPx.isReadablePlane(emptyRef!!)

    // Mask of the first layer with this key, minus the same-sized masks of the layers after it.
    private fun exclusiveMask(key: String): LabGray? {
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

    private fun slotMasksFor(key: String): LabSlotMasks? {
        // Null results are cached too; invalidateSlotMasks must run whenever bgLayers changes.
        if (slotMasksCache.containsKey(key)) return slotMasksCache[key]
        val idx = bgLayers.indexOfFirst { it.key == key }
        if (idx < 0) { slotMasksCache[key] = null; return null }
        // Every layer needs a core, otherwise no masks are built.
        if (bgLayers.any { it.core == null }) { slotMasksCache[key] = null; return null }
        val v = LabGoneJudge.prepareSlotMasks(bgLayers.map { it.core!! }, idx, bgLayers.map { it.mask })
        slotMasksCache[key] = v
        return v
    }

    private fun witnessDisc(w: Int, h: Int): LabDisc? {
        val c = calib ?: return null
        val c2 = lastDisc
        // Compared by identity, so a new calib object or frame size rebuilds the disc; a null disc
        // is cached as well.
        if (c2 == null || c2.calib !== c || c2.w != w || c2.h != h) {
            lastDisc = DiscCache(c, w, h, LabBoardWitness.discFromCalib(c, w, h))
        }
        return lastDisc!!.disc
    }

    private fun askWitness(i: LabBoardWitnessInput): LabWitnessAnswer {
        // A configured witness takes precedence and leaves lastWitnessDetail unchanged.
        cfg.boardWitness?.let { return it(i) }
        if (cfg.boardWitnessKind == "residual") {
            lastWitnessDetail = null
            return LabV.residualBoardWitness(i)
        }
        val disc = witnessDisc(i.now.w, i.now.h)
        if (disc == null) { lastWitnessDetail = null; return LabWitnessAnswer.UNKNOWN }
        val d = LabBoardWitness.boardWitnessW(i.now, i.empty, disc, LabWitnessOptions(
            footprint = i.footprint?.times(3),
            residualFrac = i.residualFrac))
        lastWitnessDetail = d
        return when (d.verdict) {
            LabWitnessVerdict.EMPTY -> LabWitnessAnswer.EMPTY
            LabWitnessVerdict.OCCUPIED -> LabWitnessAnswer.OCCUPIED
            // A changed scene cannot confirm either state.
            LabWitnessVerdict.SCENE_CHANGED -> LabWitnessAnswer.UNKNOWN
        }
    }

    private fun bgWithout(key: String): LabGray? {
        val base = bgBase ?: return null
        return LabPx.composeBackground(base, bgLayers.filter { it.key != key })
    }

}
