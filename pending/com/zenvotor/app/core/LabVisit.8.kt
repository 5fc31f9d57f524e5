/*
 * Tracks the darts of a visit frame by frame and keeps one slot per landing. `process` reads each
 * frame's pipeline events, turns a lone fresh "unseen:" reservation into a WAIT slot when a hand
 * motion arrives, keeps the delta events at or after the earliest motion start, and then steps the
 * state machine IDLE → DART_EPOCH → FINALIZED → DART_EPOCH. `materialiseHypothesis` turns a
 * hypothesis and an inference result into a slot. It does this by treating it as a re-read,
 * refilling a WAIT slot whose background layer was dropped, rejecting it at the throw cap, or
 * appending a new RESERVED slot. Appending can drop the background layers of gone slots, and that
 * makes those slots eligible for a later refill. Slots, background layers and the mask lists are
 * mutable state shared by these paths.
 */
package com.zenvotor.app.core

/** Control parameters for [LabVisit]. */
data class LabVisitConfig(
    val holdMs: Double = 700.0,
    val maxThrows: Int = 3,
    val minBlobPx: Int = 20,
    val maskShrinkPx: Double = 0.0,
    val stabilityDiffThr: Double = 18.0,
    val stabilityFrac: Double = 0.012,
    val handBlockStrongScale: Double = 4.0,
    val assoc: Boolean? = null,
    val assocRadiusPx720: Double? = null,
    val handcheckEnabled: Boolean? = null,
    val planeRefitGateEnabled: Boolean? = null,
    val lazyReadForeground: Boolean? = null,
    val silhouetteGone: Boolean? = null,
    val noDropHintWhilePlaying: Boolean? = null,
    val effectiveCapScaling: Boolean? = null,
    val assocBeforeReserve: Boolean? = null,
    val cropConfirmRadiusPx540: Double,
)

/**
 * Visit state machine: throw association and reservation, plus tracking of darts that
 * leave the board and the refilling of their slots.
 */
class LabVisit(
    private val cfg: LabVisitConfig,
    private val clock: () -> Double = { System.currentTimeMillis().toDouble() },
) {
    // Leaves IDLE only through enterDartEpoch, once the pipeline reports SETTLED.
    private var state = LabVisitState.IDLE
    // A new slot takes index slots.size when it is appended, and a refill reuses a slot in place,
    // so indices stay stable.
    private var slots = ArrayList<Slot>()
    private val hyp = ArrayList<Hypothesis>()
    private var bgLayers: MutableList<LabBgLayer> = ArrayList()
    private var bgRefPresent = false
    private var unattached = ArrayList<LabBgLayer>()
    // Counts FINALIZED ticks that did not transition, and resets to 0 whenever DART_EPOCH is
    // entered.
    private var finalizedAtState = 0
    // Counts only appended slots; refills are counted in waitRefilled instead.
    private var landingsCommitted = 0
    private var slotsGone = 0
    private var waitRefilled = 0
    private var topVeto = 0
    private var reReadPasses = 0
    private var confirmerRejected = 0
    private var dltCount = 0
    private var vetos = 0
    private var vetoesOverturned = 0
    // Starts at -1e9 ms, far before any clock reading.
    private var lastCollapseAt = -1e9
    private var tipEventsThisEpoch = 0
    private var eventsLive = 0
    // Is cleared by every hand-motion event, then set to that frame's timestamp if the event
    // demotes an "unseen:" reservation.
    private var unresolvedRate: Double? = null
    private var unresolvedNext = 0
    private var compareTelemetry = LabCompareTelemetry()
    private var consumedMasks = ArrayList<Consumed>()
    private var goneMasks = ArrayList<GoneMask>()
    // Keyed by landingId; an entry is removed when its slot is refilled by a new landing.
    private var droppedLayers = HashMap<String, LabBgLayer>()

    /** WAIT reasons under which a gone slot may be refilled by a new landing. */
    private val UNRESOLVED_WAIT: Set<String> = setOf(LabWaitKind.UNRESOLVED_AFTER_RATE.toString())

    /** The un-overridden trust-mode cap. */
    private var baseEffectiveCap = cfg.maxThrows

    private var lastVisitCharge: LabVisitCharge? = null
    private val lastScoreObserved = HashMap<String, LabSeriesType>()
    private var asyncReadingsConsumed = 0

    // Computed once at construction, for example maxThrows 3 with scaling on gives 5, and with
    // scaling off or null it stays 3.
    private val effectiveMaxThrows: Int = run {
        val v = cfg.maxThrows
        val enabled = cfg.effectiveCapScaling
        if (enabled == true) {
            // Never fewer than five darts.
            if (v < 5) 5 else v
        } else {
            v
        }
    }

    private var lastConsistencyAt = Double.NEGATIVE_INFINITY

    // Both are vals initialised to false, so they stay false for the life of the instance.
    val derivedBusted: Boolean = false
    val autoEndedTurn: Boolean = false

    // A mask recorded under a landingId with its time; entries for a slot are purged when that
    // slot is refilled.
    private class Consumed(val key: String, val mask: LabGray, val atMs: Double)

    // Holds a gone slot's background mask, saved at the moment its layer is dropped.
    private class GoneMask(val key: String, val mask: LabGray)

    // Event bookkeeping runs on every frame before the state dispatch, so the demotion and the
    // delta filter apply in every state, HUMAN_CORRECTING included.
    fun process(frame: LabFrame): List<LabEffect> {
        val out = mutableListOf<LabEffect>()
        eventsLive += frame.pipeline.events.size
        for (ev in frame.pipeline.events) {
            if (ev is LabEvent.Motion && ev.hand) {
                unresolvedRate = null
                // For example, a slot reserved at 10000 is caught by a frame at 11500 (difference
                // 1500) but not by one at 12500.
                val expiring = slots.filter {
                    it.status == LabSlotStatus.RESERVED && !it.humanLocked &&
                        (frame.tsMs - it.reservedAtMs) <= 2000.0
                }
                // With zero or several candidates nothing is demoted and unresolvedRate stays
                // cleared.
                if (expiring.size == 1) {
                    val slot = expiring[0]
                    val id = slot.landingId
                    if (id.startsWith("unseen:")) {
                        unresolvedRate = frame.tsMs
                        unresolvedNext = 1
                        // The filter already guarantees RESERVED and unlocked, so every matching
                        // "unseen:" slot is demoted here.
                        if (slot.status != LabSlotStatus.FILLED && !slot.humanLocked) {
                            slot.status = LabSlotStatus.WAIT
                            slot.reason = LabWaitKind.UNRESOLVED_AFTER_RATE
                            slot.lastVerdict = null
                            slot.finalizedAtMs = frame.tsMs
                        }
                    }
                }
            }
        }
        val deltaEvents = frame.pipeline.events.filterIsInstance<LabEvent.Delta>()
        /**
         * Missing debug keys fall back to the frame time; for example, motion starts of 900 and
         * 1000 give 900, so a delta stamped 850 is dropped.
         */
        val causalFrom = deltaEvents.minOfOrNull { it.debug["motionStartTsMs"] ?: frame.tsMs }
        /**
         * With no delta events causalFrom is null and the empty list is kept.
         */
        pendingCausalDelta = if (causalFrom != null) {
            deltaEvents.filter { (it.debug["tsMs"] ?: it.atMs) >= causalFrom }
        } else {
            deltaEvents
        }
        tipEventsThisEpoch = pendingCausalDelta.size

        when (state) {
            LabVisitState.IDLE -> if (frame.pipeline.visitState == DartPipelineState.SETTLED) {
                enterDartEpoch(frame, out)
            }
            LabVisitState.DART_EPOCH -> tickDartEpoch(frame, out)
            LabVisitState.FINALIZED -> tickFinalized(frame, out)
            LabVisitState.HUMAN_CORRECTING -> { /* inert */ }
        }
        return out
    }

    private fun enterDartEpoch(frame: LabFrame, out: MutableList<LabEffect>) {
        state = LabVisitState.DART_EPOCH
        hyp.clear()
        finalizedAtState = 0
        out += LabEffect.StateChange("IDLE", "DART_EPOCH")
    }

    // Returns to DART_EPOCH only after finalizedAtState has reached 2 and the play state contains
    // "playing"; partitioning runs before the hypotheses and re-read count are reset.
    private fun tickFinalized(frame: LabFrame, out: MutableList<LabEffect>) {
        if (frame.play.contains("playing") && finalizedAtState >= 2) {
            runPartition(out)
            hyp.clear()
            reReadPasses = 0
            state = LabVisitState.DART_EPOCH
            finalizedAtState = 0
            out += LabEffect.StateChange("FINALIZED", "DART_EPOCH")
        } else {
            finalizedAtState++
        }
    }

    // Returns the reserved or refilled slot, or null when the hypothesis is absorbed as a re-read
    // or rejected at the cap; in every case the hypothesis is closed.
    private fun materialiseHypothesis(
        h: Hypothesis,
        e: LabEvent.InferenceResult,
        out: MutableList<LabEffect>,
    ): Slot? {
        val now = clock()

        // A detected tip that lands on an existing slot's tip means the hypothesis is a re-read, not a new dart.
        if (cfg.assocBeforeReserve == true) {
            // For example, a 1440 px frame with assoc on and no override gives 150 × 2 = 300 px.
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
                // Picks the nearest tip inside the radius; on equal distance the earlier tip is
                // kept.
                if (dist <= radius && dist < bestDist) {
                    bestDist = dist
                    best = candidate
                }
            }
            val tip = best
            if (tip != null) {
                // Two pixels per 540 of width, for example 4 px on a 1080 px frame, so only a
                // near-identical tip counts as the same dart.
                val sameTipRadius = e.frameW / 540 * 2.0
                val existing = slots.firstOrNull { slot ->
                    val tipNorm = slot.tipNorm
                    tipNorm != null && !slot.humanLocked &&
                        labHypot(tip.x - tipNorm[0] * e.frameW, tip.y - tipNorm[1] * e.frameH) <= sameTipRadius
                }
                // No slot is added; the hypothesis closes with the same true flag used for cap
                // rejection.
                if (existing != null) {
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
            for (candidate in slots) {
                // Only unlocked WAIT slots whose layer was dropped, whose landing is not "unseen:"
                // and whose reason is UNRESOLVED_AFTER_RATE qualify.
                if (candidate.status == LabSlotStatus.WAIT && !candidate.humanLocked &&
                    candidate.bgLayerDropped == true &&
                    !candidate.landingId.startsWith("unseen:") &&
                    UNRESOLVED_WAIT.contains(candidate.reason.toString())
                ) {
                    val box = candidate.arrivalBoxNorm
                    // The box is read as [minX, minY, maxX, maxY] in normalised coordinates with
                    // inclusive edges.
                    val inBox = box != null &&
                        h.tipAnchorNorm[0] >= box[0] && h.tipAnchorNorm[0] <= box[2] &&
                        h.tipAnchorNorm[1] >= box[1] && h.tipAnchorNorm[1] <= box[3]
                    val dist = labHypot(
                        ax - candidate.tipAnchorNorm[0] * e.frameW,
                        ay - candidate.tipAnchorNorm[1] * e.frameH,
                    )
                    // A hit inside the box qualifies even beyond the radius; among qualifiers the
                    // nearest anchor wins.
                    if ((inBox || dist <= radius) && dist < bestDist) {
                        bestDist = dist
                        best = candidate
                    }
                }
            }
            val slot = best
            if (slot != null) {
                // Refills bypass the throw-cap check below and do not increment landingsCommitted.
                waitRefilled++
                droppedLayers.remove(slot.landingId)
                // Masks keyed by the old landing are purged before the slot is rebound to the new
                // id.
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
                // Falls back to adoptBg when putBgLayer reports false; the new slot path does the
                // same.
                if (!putBgLayer(h.id, h.frame, h.openedAtMs, out, h.frameRef, h.mask, h.core)) {
                    adoptBg(h.frame, h.openedAtMs, out, h.frameRef)
                }
                return slot
            }
        }

        // For example, with effectiveMaxThrows 5 a sixth committed landing is rejected here.
        if (effectiveCommitted() >= effectiveMaxThrows) {
            closeHypothesis(h.id, true, now)
            return null
        }

        // The arguments are positional, and the index is slots.size, so it equals the slot's
        // position in the list.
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
        // A null silhouetteGone counts as enabled, as in the refill branch.
        if ((cfg.silhouetteGone ?: true) && core != null) {
            for (other in slots) {
                if (other.bgLayerDropped != true && other.lastVerdict == LabSlotVerdict.GONE) {
                    val layer = bgLayers.firstOrNull { it.key == other.landingId } ?: continue
                    val layerCore = layer.core ?: continue
                    // The two cores are compared pixel by pixel by flat index, so slots whose core
                    // sizes differ are skipped.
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
                    // For example, 20 of 40 layer pixels covered gives 0.5 and drops the layer,
                    // while 19 does not; an empty layer core is skipped, which avoids dividing by
                    // zero.
                    if (layerPx > 0 && overlapPx.toDouble() / layerPx >= 0.5) {
                        goneMasks.add(GoneMask(other.landingId, layer.mask))
                        droppedLayers[other.landingId] = layer
                        dropBgLayer(other.landingId, now)
                        other.bgLayerDropped = true
                        // recentHand decides whether the loss is labelled a takeout or a
                        // bounce-out.
                        val goneKind = if (recentHand(now)) "takeout" else "bounce-out"
                        other.goneKind = goneKind
                        slotsGone++
                        out.add(LabEffect.SlotGone(other.index, goneKind, other.lastGoneFrac, 0, now))
                    }
                }
            }
        }
        // The new slot's background layer is added only after the gone checks, so it never takes
        // part in its own overlap test.
        if (!putBgLayer(h.id, h.frame, h.openedAtMs, out, h.frameRef, h.mask, h.core)) {
            adoptBg(h.frame, h.openedAtMs, out, h.frameRef)
        }
        return slot
    }
}
