package com.zenvotor.app.core

internal class LabVisit(
    board: VisionBoard? = null, calib: LabCalib? = null, areaPx: Double? = null,
    config: LabVisitConfig? = null,
) {
    private val cfg: LabVisitConfig = config ?: LabVisitConfig()

    private var calib: LabCalib? = calib

    private var paused = false
    private var frozen = false

    private var slots: ArrayList<Slot> = ArrayList()
    private var hypotheses: List<Hypothesis> = emptyList()
    private var consumedMasks: ArrayList<Consumed> = ArrayList()
    private var bgSmall: LabGray? = null

    // ── Calibration-drift state ──
    private var calibAnchor: LabGray? = null
    private var calibAnchorPending = false
    private var calibAnchorPxPerMm: Double? = null
    private var calibAnchorTsMs: Double? = null
    private var calibLostMm: Double? = null
    private var driftAlarmHits = 0
    private var driftLastAtMs: Double? = null
    private var driftLastLevel: String? = null
    private var driftLastSaidMs: Double? = null
    private var driftMaxMm: Double? = null
    private var driftMm: Double? = null
    private var driftResponse: Double? = null
    private var driftStillFrames = 0
    private var maintenanceHits = 0
    private var maintenanceLastMs: Double? = null

    // ── Suspected-shift state ──
    private var suspect = false
    private var suspectQuietFrames = 0
    private var suspectSinceMs: Double? = null

    // ── Per-visit derived data (see currentTuning docs) ──
    private var ingestCount = 0 // frames ingested this visit
    private var areaPxFull: Double? = null // full-scale normTopLeftMask area basis
    private val areaAuto = cfg.tuning?.areaPxAuto ?: true

    /** A consumed hypothesis mask, remembered for suppression. */
    private class Consumed(val key: String, val mask: LabGray, val atMs: Double)

    // ── Proposer + shortlist ──
    private fun stillCeiling(): Double = 0.9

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
            // Any busy, frozen or paused frame restarts the three-frame settle count.
            driftStillFrames = 0
            return
        }
        driftStillFrames += 1
        if (driftStillFrames < 3) return // settled after 3 consecutive still frames

        val anchor = calibAnchor
        // Re-anchoring clears the current reading and both hit counters, so no debounce carries
        // over to a new anchor.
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
        // Measurements are at least 3 s apart. The slot is taken before the scale check and
        // correlation, so a failed correlation still waits 3 s.
        if (driftLastAtMs != null && now - driftLastAtMs!! < 3000) return
        driftLastAtMs = now

        val anchorPxPerMm = calibAnchorPxPerMm
        // The negated comparison also rejects NaN, not just zero or negative scales.
        if (anchorPxPerMm == null || !(anchorPxPerMm > 0)) return

        val shift = LabPx.phaseCorrelate(cur, anchor) ?: return
        // Frame pixels scaled to the calibration raster width.
        val sx = c.whW / cur.w.toDouble()
        // Shift is scaled from frame pixels to calibration pixels, then to mm. For example, whW
        // 1000 on a 250 px frame gives sx 4, so a (3, 4) shift is 5 px, or 20 calibration px; at
        // 10 px/mm that is 2.0 mm, which is an "alarm".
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
        // The counter restarts after firing, so another suspicion needs three more ≥ 2 mm
        // measurements, at least 9 s given the 3 s spacing.
        if (driftAlarmHits >= 3) {
            driftAlarmHits = 0
            out.add(LabEffect.ShiftSuspected(cls = "drift", now = now))
            // Opt-in: enter the suspected-shift state for recalibration.
            if (cfg.recal == true && !suspect) {
                suspect = true
                suspectSinceMs = now
                suspectQuietFrames = 0
            }
        }
        // Calibration loss is reported once.
        if (mm > 2.5) {
            // Once set, later readings above 2.5 mm add no further effect.
            if (calibLostMm == null) {
                calibLostMm = mm2
                out.add(LabEffect.CalibrationLost(mm = mm2, now = now))
            }
        }
        // Maintenance threshold: 2 consecutive 0.8–2 mm frames (not while
        // suspect), nudge at most once per 30 s.
        if (mm >= 0.8 && mm < 2.0 && !suspect) maintenanceHits += 1 else maintenanceHits = 0
        if (maintenanceHits >= 2 && (maintenanceLastMs == null || now - maintenanceLastMs!! >= 30_000)) {
            maintenanceHits = 0
            maintenanceLastMs = now
            out.add(LabEffect.CalibMaintenanceDue(mm = mm2, now = now))
        }

        // Level changes speak (plus once every 30 s while stuck in a level).
        if (level != "noise" && (level != driftLastLevel || driftLastSaidMs == null
                || now - driftLastSaidMs!! >= 30_000)
        ) {
            driftLastSaidMs = now
            out.add(
                LabEffect.CalibDrift(
                    mm = mm2, level = level, response = response,
                    anchorAgeMs = if (calibAnchorTsMs == null) 0.0 else now - calibAnchorTsMs!!,
                    now = now,
                )
            )
        }
        // This is updated even for "noise", so leaving noise back into the same level speaks again
        // at once.
        driftLastLevel = level
    }

    // Two-phase mode: enabled by config (default on) and needs a background frame.
    private fun twoPhaseOn(): Boolean = (cfg.twoPhase ?: true) && bgSmall != null

    /** The live hypothesis masks + the consumed specimens' masks. */
    private fun heldMasks(): List<LabGray> =
        hypotheses.map { it.mask } + consumedMasks.map { it.mask }

    private fun closeHypothesis(id: String, consume: Boolean, now: Double) {
        val h = hypotheses.firstOrNull { it.id == id }
        // An unknown id leaves the list as it is and records nothing.
        hypotheses = hypotheses.filter { it.id != id }
        if (h != null && consume) {
            consumedMasks.add(Consumed(id, h.mask, now))
            // At most 6 consumed masks are kept, and the oldest are dropped first.
            while (consumedMasks.size > 6) consumedMasks.removeAt(0)
        }
    }

    /** 15 s auto-expire of hypotheses + 90 s consumed-memory sweep. */
    private fun sweepSuppressions(now: Double) {
        // The age limits are inclusive: a hypothesis exactly 15 000 ms old survives.
        if (hypotheses.isNotEmpty()) hypotheses = hypotheses.filter { now - it.openedAtMs <= 15_000 }
        if (consumedMasks.isNotEmpty()) consumedMasks = ArrayList(consumedMasks.filter { now - it.atMs <= 90_000 })
    }

    /** Tips of FILLED slots that still claim their neighbourhood: a slot
     *  whose background layer was dropped is skipped when silhouetteGone
     *  is on (default). */
    private fun claimedTipsNow(): List<DoubleArray> {
        return slots.filter { it.status == LabSlotStatus.FILLED && it.tipNorm != null }
            .filterNot { (cfg.silhouetteGone ?: true) && it.bgLayerDropped == true }
            .map { it.tipNorm!! }
    }
}
