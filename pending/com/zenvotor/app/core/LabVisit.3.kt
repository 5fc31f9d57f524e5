package com.zenvotor.app.core

import kotlin.math.truncate

class LabVisit(private val cfg: LabVisitConfig) {
    private var advancedThisVisit = false
    private var bgSmall: LabGray? = null
    private var bounceOuts = 0
    private var emptyRef: LabGray? = null
    private var emptyRefQuietSince: Double? = null
    private var emptyRefReseedPending = false
    private var frozenHealSince: Double? = null
    private var lastRemovalBound: Double? = null
    private var lastRemovalDartsGone = 0
    private var lastRemovalDartsKnown = 0
    private var lastRemovalResidual: Double? = null
    private var lastWitness: LabWitnessAnswer? = null
    private var pending: Pending? = null
    private var removalObserved = 0
    private var removalRefused = 0
    private var slotsGone = 0
    private var suspect = false
    private var suspectQuietFrames = 0
    private var suspectSinceMs: Double? = null
    private var witnessAsks = 0
    private var witnessEmptyStreak = 0
    private var witnessRefusals = 0
    private var slots = ArrayList<Slot>()
    private var bgLayers: List<LabBgLayer> = emptyList()
    private var boardPhase = ""
    private var goneMasks = ArrayList<GoneMask>()
    private var droppedLayers = HashMap<String, LabBgLayer>()

    private class BoardState(val dropped: Boolean, val advanced: Boolean)

    private class GoneMask(val key: String, val mask: LabGray)

    private class Pending(var centroid: DoubleArray, val stableSince: Double, var committed: Boolean, val key: String)

    /**
     * Returns whether any slot's layer changed this frame and whether the visit advanced. If
     * silhouette judging is off, or the three planes cannot be compared, the decision goes to
     * checkObservedRemoval instead.
     */
    private fun checkBoardState(e: LabEvent.Frame, now: Double, out: MutableList<LabEffect>, trigger: String): BoardState {
        var state = BoardState(false, false)
        val emptyRef = this.emptyRef
        // Once advancedThisVisit is set, this check and checkObservedRemoval both return without
        // advancing again.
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
            // The patch radius scales with frame width and never drops below 4 px. For example,
            // w=540 gives 42, w=180 gives 14, and w=60 gives 4.
            val patchR = maxOf(4, truncate(w * 42.0 / 540).toInt()).toDouble()
            val silR = LabSil.silWindowRPx(w)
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
                if (sil.verdict == LabSlotVerdict.UNKNOWN &&
                        (sil.reason == "foreign-band" || sil.reason == "foreign-ring" || sil.reason == "between")) {
                    slot.foreignStreak = (slot.foreignStreak ?: 0) + 1
                    // Six foreign reads in a row are needed. Any read that is not foreign resets
                    // the streak below.
                    if ((slot.foreignStreak ?: 0) >= 6) {
                        // A persistent foreign read gets a second look through a narrower window.
                        val needleR = maxOf(4, truncate(w * 27.0 / 540).toInt()).toDouble()
                        val needle = LabGoneJudge.judgeDartGoneSilhouette(e.smallGray, bg, emptyRef,
                                slotMasksFor(slot.landingId), tip, needleR)
                        if (needle.n >= LabGone.goneMinPixels(w)) {
                            val v = when {
                                // Only a clear majority settles the needle read; fractions between
                                // 0.1 and 0.9 stay UNKNOWN.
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
                // A slot whose layer was already dropped is not judged again. It counts as gone
                // unless revive evidence puts it back as standing.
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
                // Unseen slots are left out of every count, including known.
                if (slot.landingId.startsWith("unseen:")) continue
                // Without a slot mask the silhouette judge has nothing to read. The slot is
                // skipped and not counted as known.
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
                    slot.goneStreak = (slot.goneStreak ?: 0) + 1
                    // A GONE read has to repeat on two judged frames in a row before the layer is
                    // dropped. The first read only counts as pendingGone, and any other verdict
                    // resets the streak.
                    if ((slot.goneStreak ?: 0) < 2) {
                        pendingGone++
                        continue
                    }
                    // The layer's mask is looked up before dropBgLayer is called, so the witness
                    // still sees the footprint of the removed dart.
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
                    rearmCappedWaits()
                    val pending = this.pending
                    // A pending landing whose centroid sits on the dropped mask belonged to this
                    // dart, so it is discarded.
                    if (pending != null && layer != null && LabGone.maskHitNear(layer.mask, pending.centroid, 1)) {
                        this.pending = null
                        resetSettleProbe()
                    }
                    // bgSmall is read again so that the remaining slots in this same loop are
                    // judged against the background without the dropped layer.
                    val refreshed = this.bgSmall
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
            // SlotGone effects are emitted with a placeholder count. Every one stamped with this
            // frame's time gets the final tally, which counts unknown and pending reads as still
            // on the board.
            for (effect in out) {
                if (effect is LabEffect.SlotGone && effect.tsMs == now) {
                    effect.standing = standing + unknown + pendingGone
                }
            }
            lastRemovalDartsKnown = known
            lastRemovalDartsGone = gone
            // This runs only when no judged slot reads standing or unknown, including the case
            // where every slot was skipped.
            if (standing <= 0 && unknown <= 0) {
                val detect = detect(emptyRef, e.smallGray, "empty")
                lastRemovalResidual = detect.areaFrac
                witnessAsks++
                lastWitness = askWitness(LabBoardWitnessInput(e.smallGray, emptyRef, detect.areaFrac, detect.centroidNorm,
                        goneMasks.map { it.mask }, cfg.emptyMatchFrac, cfg.witnessCeilFrac, removalFootprint()))
                // Any answer other than EMPTY breaks the streak of empty answers.
                if (lastWitness != LabWitnessAnswer.EMPTY) {
                    witnessEmptyStreak = 0
                    witnessRefusals++
                    if (trigger == "occlusion") {
                        removalRefused++
                    }
                    return BoardState(dropped, false)
                }
                val streak = ++witnessEmptyStreak
                // The visit advances only after two EMPTY answers in a row, and only when no GONE
                // read is still waiting for confirmation.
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
            // A standing or unknown slot means the board is not empty, so the witness streak
            // starts over.
            witnessEmptyStreak = 0
            if (trigger == "occlusion") {
                removalRefused++
            }
            state = BoardState(dropped, false)
        }
        return state
    }

    /**
     * The residual is computed and recorded even when the removal is refused.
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
        // If the planes cannot be compared, known stays 0 and the decision falls to the residual
        // bound, even when slots exist.
        if (bgSmall != null && bgSmall.w == e.smallGray.w && bgSmall.h == e.smallGray.h &&
                LabPx.isReadablePlane(e.smallGray) && LabPx.isReadablePlane(bgSmall) && LabPx.isReadablePlane(emptyRef)) {
            // The tip tolerance is w*30/540 with a floor of 4. For example, w=540 gives 30 and
            // w=180 gives 10.
            val tol = maxOf(4, truncate(e.smallGray.w * 30.0 / 540).toInt())
            for (slot in slots) {
                val tip = slot.tipNorm ?: slot.centroidNorm
                known++
                if (slot.bgLayerDropped == true) {
                    gone++
                    continue
                }
                val removal = LabPx.judgeDartRemoved(e.smallGray, this.bgSmall!!, emptyRef, tip, tol)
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
        if (known > 0) {
            lastRemovalBound = null
            // Every known dart must read removed. Refusals are counted only for the occlusion
            // trigger.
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
            // Written as a negated comparison so that a NaN residual is refused too.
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
}
