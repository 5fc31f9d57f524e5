package com.zenvotor.app.core

// This excerpt is one part of the LabVisit class. It holds the inference-result handling:
// it matches a landing to its hypothesis or slot, checks association and ownership of the
// tips, and either records a thrown dart or holds the slot back for re-reading.
// Members used here but declared in other parts of the class:
//   private fun filledCount(): Int
//   private fun noteVisitCompletion()
//   private fun dropBgLayer(key: String, now: Double): Boolean
//   private fun reviveEvidence(slot: Slot, gray: LabGray? = null): LabGoneVerdict?
//   private fun reviveGhost(ghost: Slot, s: Slot, tipPx: DoubleArray, e: LabEvent.InferenceResult)
//   private fun materialiseHypothesis(h: Hypothesis, e: LabEvent.InferenceResult, out: MutableList<LabEffect>): Slot?
//   private fun toShape(plane: LabShapePlane, x: Double, y: Double): DoubleArray
//   private fun onFreshChange(distPx: List<Double>, index: Int): Boolean
//   private class Hypothesis
//   private class Slot
class LabVisit(private val clock: () -> Double, private val cfg: LabVisitConfig) {
    private var frozen = false

    private var lastBestConf: Double? = null
    /** Association-verdict reason of the tip the last read selected. */
    private var lastAssocPick: String? = null
    /** Centroid of a landing that is still settling; it blocks nearer tips until committed. */
    private class Pending(var centroid: DoubleArray, val stableSince: Double, var committed: Boolean, val key: String)

    private var pending: Pending? = null
    private var bgLayers: List<LabBgLayer> = emptyList()
    private var slots = ArrayList<Slot>()
    private var hypotheses: List<Hypothesis> = emptyList()

    private var calib: LabCalib? = null
    private var suspect = false
    private var busted = false
    /** Ghost revives refused for lack of stored evidence. */
    private var reviveRefused = 0
    private var visitIdx = 0

    /** A landing mask consumed by a retraction, kept under its landing key. */
    private class Consumed(val key: String, val mask: LabGray, val atMs: Double)

    private var consumedMasks = ArrayList<Consumed>()

    // ── inference-result handling ──

    private fun onInferenceResult(e: LabEvent.InferenceResult): List<LabEffect> {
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
        if (slot.humanLocked || slot.status == LabSlotStatus.FILLED) return fx
        val c = calib ?: run {
            slot.status = LabSlotStatus.WAIT; slot.reason = "no-calibration"; slot.reReadPending = true; return fx
        }
        if (cfg.recal == true && suspect) {
            slot.status = LabSlotStatus.WAIT; slot.reason = "calibration-suspect"; slot.reReadPending = true; return fx
        }
        /**
         * Confirm radius is set at a reference width and scaled to the frame; with association on
         * and no configured radius, a 1440 px frame gives 150 × 1440/720 = 300 px.
         */
        val confirmPx = (if (cfg.assoc == true) cfg.assocRadiusPx720 ?: 150.0 else cfg.cropConfirmRadiusPx540) * (e.frameW / if (cfg.assoc == true) 720.0 else 540.0)
        /**
         * Filled peers are projected from their board position back to pixels, so a tip sitting on
         * an already scored dart can be skipped; peers whose background layer was dropped no
         * longer claim tips.
         */
        val filled = (if (cfg.assoc == true) slots.filter {
            it !== slot && it.status == LabSlotStatus.FILLED && it.tipNorm != null && it.value != null &&
                !(cfg.silhouetteGone ?: true && it.bgLayerDropped == true)
        } else emptyList()).map {
            projectBoardMmToPx(it.value!!.boardMmX, it.value!!.boardMmY, c.h, c.phi, c.k2, c.aff)
        }
        /**
         * Blockers are anchors of other unresolved slots, an uncommitted pending landing and every
         * other hypothesis. A tip strictly nearer any of them than to this slot's anchor is left
         * for that owner; a tie stays here.
         */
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
        for ((iTip, tp) in e.tips.withIndex()) {
            if (cfg.assoc == true) {
                val clusterClaim = filled.any { off -> labHypot(tp.x - off[0], tp.y - off[1]) <= claim }
                // A tip inside the claim radius of a filled dart is skipped unless the
                // fresh-change mask shows new change at that tip's index.
                if (clusterClaim && !((cfg.freshMaskChannel ?: true) && onFreshChange(freshMaskDist, iTip))) continue
            }
            val d = labHypot(tp.x - slot.tipAnchorNorm[0] * e.frameW, tp.y - slot.tipAnchorNorm[1] * e.frameH)
            if (d > confirmPx) continue
            val nearer = blockers.any { off -> labHypot(tp.x - off[0], tp.y - off[1]) < d }
            if (nearer) continue
            if (e.shape != null && shGrayP != null) {
                val sp = toShape(e.shape!!, tp.x, tp.y)
                // Thickness threshold scales with shP; at shape scale 1 and a 1080 px frame, shP
                // is 2, so tips thicker than 28 px count as flight-shaped.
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
        /**
         * A negative index means no candidate was chosen; lastAssocPick keeps its previous reason
         * in that case.
         */
        var picked: LabTip? = if (assocVerdict.first >= 0) pool[assocVerdict.first].first else null
        if (assocVerdict.first >= 0) lastAssocPick = assocVerdict.second
        if (cfg.ownershipVeto == true && picked != null) {
            val ownerAx = slot.arrivalAxis
            // Ownership is judged over all tips in the frame, not just the pool, so takenIdx
            // indexes e.tips and is found by identity.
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
        /**
         * When the pick lies off the needle half of the body axis, the pool tip on the needle half
         * nearest the needle point replaces it; with no such tip the pick stands.
         */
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
            val probe = LabV.offFieldMissProbe(slot.arrivalBoxNorm, e.frameW, e.frameH, c)
            // An off-field miss is recorded as a zero score with coordKnown false and no tip, and
            // only while fewer than maxThrows slots are filled.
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
            // "flight-shaped" is reported only when at least one tip was rejected as too thick and
            // none survived.
            slot.reason = if (flightShaped > 0 && pool.isEmpty()) "flight-shaped" else "needle-not-confirmed"
            slot.reReadPending = true
            lastBestConf = null
            return fx
        }
        val vp = picked!!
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
            // A dropped-layer slot within 2.5 mm of this landing is revived instead of scoring a
            // new dart; if its evidence is refused, the count rises and this read continues
            // normally.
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
            // Off-field misses (coordKnown false) never act as duplicate peers, and dropped-layer
            // peers count only within 2.5 mm.
            if (other.index == slot.index || other.status != LabSlotStatus.FILLED ||
                vo == null || other.coordKnown == false
            ) continue
            val d = labHypot(vo.boardMmX - scored.boardMmX, vo.boardMmY - scored.boardMmY)
            if ((cfg.silhouetteGone ?: true) && other.bgLayerDropped == true &&
                d >= 2.5
            ) continue
            if ((nearestD == null || d < nearestD)) {
                nearestD = d; nearestValDist = labHypot(vo.boardMmX, vo.boardMmY)
            }
        }
        /**
         * dupNearSet is raised even when no peer exists and dupNearMm is null.
         */
        slot.dupNearMm = nearestD; slot.dupNearSet = true
        // Duplicate guard: a deep twin or a near twin with fresh change is accepted; otherwise a
        // sub-millimetre twin in the last slot is retracted and a near twin waits.
        if (cfg.dupEntry == true && nearestD != null) {
            // Beyond 176 mm from centre, twins under 12 mm are accepted; elsewhere only a 1–2.5 mm
            // twin with fresh change at the picked tip is rescued.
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
                        // At most six consumed masks are kept; the oldest is dropped first.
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
        val occupied = filledCount()
        /**
         * Over capacity leaves reReadPending false, so this slot is not queued for another read.
         */
        if (occupied >= cfg.maxThrows) {
            slot.status = LabSlotStatus.WAIT; slot.reason = "over-capacity"
            slot.tipNorm = doubleArrayOf(vp.x / e.frameW, vp.y / e.frameH); slot.geometryOnly = false
            slot.reReadPending = false
            lastBestConf = null
            return fx
        }
        val sv = LabV.scoreToDart(scored.label)
        val s1 = sv[0]
        val s2 = sv[1]
        slot.status = LabSlotStatus.FILLED; slot.source = "camera"; slot.reason = null
        slot.value = LabDartValue(s1, s2, scored.boardMmX, scored.boardMmY)
        slot.coordKnown = true; slot.tipNorm = doubleArrayOf(vp.x / e.frameW, vp.y / e.frameH)
        slot.geometryOnly = false
        /**
         * lastBestConf holds the confidence of the last accepted tip; every waiting path clears
         * it.
         */
        lastBestConf = vp.conf; slot.reReadPending = false
        /**
         * The submit key pairs visit and slot index, e.g. "3:1", the same form the off-field miss
         * path uses.
         */
        val key = "$visitIdx:${slot.index}"
        slot.submittedKey = key
        fx.add(LabEffect.SubmitThrow(slot.index, s1, s2, scored.boardMmX, scored.boardMmY, "camera", key))
        noteVisitCompletion()
        return fx
    }
}
