package com.zenvotor.app.core

/**
 * Per-visit lifecycle. [send] returns the [LabEffect]s to perform; [slots]
 * and the other accessors are read-only views of the current state.
 */
internal class LabVisit(
    var calib: LabCalib?,
    private val cfg: LabVisitConfig,
    private val clock: () -> Double,
    private val plane: LabShapePlane? = cfg.shapePlane,
) {

    // ── Inputs / frame ring ───────────────────────────────────────
    private val starMask: LabGray? = null
    private var calibAnchorPending: Boolean = true
    private var calibAnchor: LabGray? = null
    private val recalRef: LabGray? = null
    private var emptyRef: LabGray? = null
    private var emptyRefTsMs: Double = 0.0
    private var reseedPending: Boolean = true
    private var bgSmall: LabGray? = null
    private var bgSmallTsMs: Double = 0.0
    private var bgLayers = mutableListOf<LabBgLayer>()

    // ── Freeze ────────────────────────────────────────────────────
    private var frozen = false

    // ── Slots + FSM state ────────────────────────────────────────
    private var slots = ArrayList<Slot>()
    private var pending: Pending? = null
    private var clearCount = 0
    private var suspect = false
    private var suspectSinceMs: Double? = null
    private var bgBase: LabGray? = null
    private var bgBaseTsMs: Double? = null
    private var calibLostMm: Double? = null
    private var visitCompleteSinceMs: Double? = null
    private var visitIdx = 0
    private var busted = false
    private var lastArrivalFrac: Double? = null
    private var lastBestConf: Double? = null
    private var lastAssocPick: String? = null
    private var lastCommitSmall: LabGray? = null
    private var lastCommitTsMs: Double? = null
    private var lastEmptyFrac: Double? = null
    private var lastEmptyFracTsMs: Double? = null
    private var boardReadiness: String? = null
    private var boardPhase: String? = null
    private var lastMotion: Double? = null
    private var waitRefilled = 0
    private var lastRecalReadyMs: Double? = null

    private var recalRefOverwrittenMidVisit = false

    // ── Silhouette-gate diagnostics (observability only) ──────────
    private var slotsGone = 0
    private var bounceOuts = 0
    private var goneRevived = 0
    private var holdDeferrals = 0
    private var departureMaskBlocks = 0
    private var emptyRefRefusedBySlots = 0
    private var lastRemovalDartsKnown = 0
    private var lastRemovalDartsGone = 0
    private var baseRepairs = 0
    private var reviveRefused = 0
    private var removalObserved = 0
    private var removalRefused = 0

    // ── Maintenance / witness ─────────────────────────────────────
    private var hypotheses = mutableListOf<Hypothesis>()
    private var pointerArmedUntilMs: Double? = null
    private var shiftEmitted = false

    // ── Suspect dwell ────────────────────────────────────────────
    private var suspectQuietFrames = 0

    // ── Witness / diag ───────────────────────────────────────────
    private var lastWitness: LabWitnessAnswer? = null
    private var lastWitnessDetail: LabWitnessResult? = null
    private var witnessAsks = 0
    private var witnessRefusals = 0

    // ── Board-truth diagnostics ──────────────────────────────────
    private var driftMm: Double? = null
    private var driftMaxMm: Double? = null
    private var driftAlarmHits = 0
    private var maintenanceHits = 0
    private var driftLastLevel: String? = null
    private var driftLastSaidMs: Double? = null

    // ── event handlers ───────────────────────────────────────────
    private fun onVisitBusted(): List<LabEffect> {
        // Busting is idempotent. A repeat bust returns nothing and leaves the first completion
        // time unchanged.
        if (busted) return emptyList()
        busted = true
        for (s in slots) s.reReadPending = false
        pending = null
        resetSettleProbe()
        // An earlier completion mark is kept, so the board-clear wait is not restarted.
        if (visitCompleteSinceMs == null) visitCompleteSinceMs = clock()
        return emptyList()
    }

    private fun onPlayerCorrection(e: LabEvent.PlayerCorrection): List<LabEffect> {
        val out = ArrayList<LabEffect>()
        // An index outside 0 until maxThrows produces no effects and changes no state.
        if (e.slotIndex < 0 || e.slotIndex >= cfg.maxThrows) return out
        // Pad with placeholder slots up to the corrected index.
        while (slots.size <= e.slotIndex) {
            // Padding fills every missing index up to the corrected one. Correcting index 2 on an
            // empty list adds slots 0, 1 and 2, each WAIT, centred at (0.5, 0.5), with no tip and
            // landingId "unseen:<visitIdx>:<index>".
            slots.add(
                Slot(
                    slots.size, LabSlotStatus.WAIT, false, "unseen:$visitIdx:${slots.size}",
                    doubleArrayOf(0.5, 0.5), doubleArrayOf(0.5, 0.5), null, null, clock(),
                    false, false, null, null, null, "unseen",
                )
            )
        }
        val slot = slots[e.slotIndex]
        // A human-locked slot is never rolled back by onRollbackSlot.
        slot.humanLocked = true
        slot.reReadPending = false
        slot.status = LabSlotStatus.FILLED
        slot.source = "human"
        slot.reason = null
        // A padded placeholder has no tip, so it takes the else branch: the player's value is kept
        // as given and coordKnown is false.
        val tip = slot.tipNorm
        val calib = calib
        if (tip != null && calib != null) {
            // Keep the player's value but place it at the tip's board position.
            val score = scoreTip(tip[0] * calib.whW, tip[1] * calib.whH, calib.h, calib.phi, calib.k2, calib.aff)
            slot.value = LabDartValue(e.value.segment, e.value.multiplier, score.boardMmX, score.boardMmY)
            slot.coordKnown = true
        } else {
            slot.value = e.value
            slot.coordKnown = false
        }
        // This key ("3:1" for visit 3, slot 1) is what a later RollbackSlot must match to undo
        // this submission.
        val key = "$visitIdx:${slot.index}"
        slot.submittedKey = key
        // Both branches above assign value, so this cannot be null.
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
        if (e.slotIndex < 0 || e.slotIndex >= slots.size) return emptyList()
        val slot = slots[e.slotIndex]
        // Human-locked slots and slots that are not FILLED cannot be rolled back.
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
        // The slot is marked so its dart is read again.
        slot.reReadPending = true
        dropBgLayer(slot.landingId, clock())
        // The completion mark is dropped only if the visit no longer counts as complete.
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
            calibAnchor = null; driftMm = null; driftMaxMm = null; driftAlarmHits = 0
            maintenanceHits = 0; driftLastLevel = null; driftLastSaidMs = null
            calibLostMm = null
            // Without reseed, suspect, pointer and shift state survive the calibration change.
            // Only calib and drift state are cleared.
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
            // The pointer grace window lasts 1500 ms from this event.
            pointerArmedUntilMs = now + 1500.0
            listOf(LabEffect.ShiftSuspected("pointer", null, null, now))
        }
        is LabEvent.Tick -> {
            val out = mutableListOf<LabEffect>()
            val now = clock()
            checkPointerLapse(now, out)
            // Each check reads clock() on its own, so later checks may see a slightly later time
            // than checkPointerLapse.
            checkHoldEscape(clock(), out)
            // Hint checks are skipped while the camera is lost.
            if (!frozen) checkHints(clock(), out)
            out
        }
    }

    /** Display rows, one per slot. */
    fun slots(): List<LabSlotView> = slots.map {
        LabSlotView(
            index = it.index,
            status = it.status,
            value = it.value,
            source = it.source,
            reason = it.reason,
            humanLocked = it.humanLocked,
            geometryOnly = it.geometryOnly,
            dupNearMm = if (it.dupNearSet) it.dupNearMm else null,
            bgLayerGone = it.bgLayerDropped == true,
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

    fun boardDiag(): BoardDiag {
        val dets = lastWitnessDetail
        return BoardDiag(
            slotJudges = slots.map {
                // A dropped background layer reports "gone" whatever the last verdict was.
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
                // Shift magnitude is rounded to two decimals. dx 1, dy 1 gives 1.41, and dx 3, dy
                // 4 gives 5.0.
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
     * Null unless both the timestamp and the image are set.
     */
    fun lastCommit(): Pair<Double, LabGray>? =
        lastCommitTsMs?.let { t -> lastCommitSmall?.let { g -> Pair(t, g) } }

    /** Timestamps of all frames still referenced, each once, in first-seen order. */
    fun liveFrameTsMs(): List<Double> {
        val out = ArrayList<Double>()
        // The linear membership check keeps each timestamp once, in the order first added.
        fun add(v: Double) { if (v !in out) out += v }
        if (bgSmall != null) add(bgSmallTsMs)
        if (emptyRef != null) add(emptyRefTsMs)
        // An unset silhouetteGone counts as on. Only then are the base and layer frames kept live.
        if (cfg.silhouetteGone ?: true) {
            // The base timestamp counts only while the base image itself is held.
            for (h in bgBaseTsMs?.let { if (bgBase != null) listOf(it) else emptyList() } ?: emptyList()) add(h)
            for (l in bgLayers) l.tsMs?.let { add(it) }
        }
        // A slot's pre-commit timestamp counts only while its image is held.
        for (s in slots) if (s.preCommitBg != null) s.preCommitBgTsMs?.let { add(it) }
        for (h in hypotheses) {
            // A hypothesis's opening frame is always listed, even without a pre-commit image.
            add(h.openedAtMs)
            if (h.preCommitBg != null) h.preCommitBgTsMs?.let { add(it) }
        }
        return out
    }
    fun debugBg(): LabGray? = bgSmall
    internal fun debugEmptyRef(): LabGray? = emptyRef

    private data class Slot(
        var index: Int,
        var status: LabSlotStatus,
        var humanLocked: Boolean,
        var landingId: String,
        var tipNorm: DoubleArray?,
        var apexNorm: DoubleArray,
        var value: LabDartValue?,
        var source: String?,
        val landedAtMs: Double,
        var boardBound: Boolean,
        var coordKnown: Boolean,
        var reason: String?,
        var submittedKey: String?,
        var geometryOnly: String?,
        var origin: String,
    ) {
        /**
         * Properties declared in the body are not part of the data class's equals, hashCode or
         * copy. Two slots differing only here compare equal, and copy() resets them to these
         * defaults.
         */
        var reReadPending: Boolean = false
        var dupNearSet: Boolean = false
        var dupNearMm: Double = 0.0
        var preCommitBg: LabGray? = null
        var preCommitBgTsMs: Double? = null
        var bgLayerDropped: Boolean? = null
        // Silhouette judgment: last verdict, the position of its evidence,
        // the trailing gone-evidence fraction and the verdict's reason.
        var lastVerdict: LabSlotVerdict? = null
        var lastEvidence: Pair<Double, Double>? = null
        var lastGoneFrac: Double? = null
        var lastVerdictReason: String? = null
    }

    private data class Hypothesis(
        val id: String,
        var value: LabDartValue,
        var source: String,
        var coordKnown: Boolean,
        var landedAtMs: Double,
        var openedAtMs: Double,
        var confidence: Double,
        var score: Double,
        var tipNorm: Pair<Double, Double>,
        var apexNorm: Pair<Double, Double>,
        var preCommitBg: LabGray?,
        var preCommitBgTsMs: Double?,
        var preCommitEmptyFrac: Double,
        var preCommitEmptyFracTsMs: Double?,
        var submittedKey: String?,
        var dupNearSet: Boolean,
        var dupNearMm: Double,
        var boardBound: Boolean,
        var leftAtMs: Double? = null,
        var diag: HypothesisDiag? = null,
    )
}
