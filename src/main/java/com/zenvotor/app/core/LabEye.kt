/*
 * Drives the camera side of visit tracking: each loop turn grabs a frame, drops frames that look
 * like an exposure jump, and feeds the rest to a LabVisit state machine as events. The machine
 * answers with effects that LabEye carries out, such as keeping copies of past frames, running tip
 * inference, emitting scores and logging. Frame copies sit in a ring keyed by timestamp, and after
 * each dispatch any frame the machine no longer lists as live is pruned into a small buffer pool.
 * The machine is rebuilt whenever the inference's need for a "before" frame changes, and that
 * rebuild clears the ring and the last gray frame.
 */
package com.zenvotor.app.core

/**
 * The camera module wired together: [LabVisit] + [EyeBrain] + inference + shape channel
 * + dual-branch policy + the "before" frame ring with self-heal retention.
 */
internal class LabEye(
    private val host: EyeHost,
    private val frames: EyeFrames,
    private val tier: LabTier = LabTier(),
    private val holdVisitCloseUntilClear: Boolean = false,
) {
    val brain = EyeBrain(host, frames)
    /**
     * Delegates to the brain's property, so setting infer here also sets it on the brain.
     */
    var infer: EyeInfer? by brain::infer
    private var machine: LabVisit? = null
    /**
     * Records which needsBefore mode the current machine was built for; ensureMachine compares
     * against it to decide on a rebuild.
     */
    private var machineDiff1 = true
    private var calib: LabCalib? = null
    private var calibratedOnce = false
    /**
     * Latches after the first CalibrationLost so the user-facing failure fires once;
     * adoptCalibration clears it.
     */
    private var calibLostSaid = false

    // "before" frame ring (self-heal retention): ts -> packed-int frame
    private class Held(val px: IntArray, val w: Int, val h: Int)

    /**
     * Keys are frame timestamps in ms, and insertion order follows retain calls. Entries stay only
     * while the machine still lists their timestamp as live.
     */
    private val held = LinkedHashMap<Double, Held>()
    /**
     * Spare frame buffers, capped at POOL_MAX; retain reuses one only when its length matches the
     * current frame size exactly.
     */
    private val pool = ArrayList<IntArray>()
    private var heldPeak = 0
    /**
     * Non-null only while an event is being sent, so the machine's clock reads the frame's
     * timestamp instead of wall time.
     */
    private var frameClockMs: Double? = null
    private var lastFrameTsMs: Double? = null
    private var lastGray: LabGray? = null
    /**
     * Set when an inference effect starts and cleared only at the end of dispatch, so nested
     * effect runs inside need or prefetch cannot start a second inference.
     */
    private var busy = false
    /**
     * -1 means no tick yet, so the first tick always goes through.
     */
    private var lastTickMs = -1.0
    private fun nowMs() = host.nanoTime() / 1_000_000.0

    // counters + last-frame diag
    private var nFrames = 0
    private var nAe = 0
    private var nInfer = 0
    private var nPrefetch = 0
    private var nDual = 0
    private var nShape = 0
    private var nBeforeMiss = 0
    private var nHealRetain = 0
    private var nSkippedBusy = 0
    private var nScored = 0
    private var lastGrayMs = -1L
    private var lastMachineMs = -1L
    private var lastRunMs = -1L
    private var lastShapeMs = -1L
    private var lastBest = -1.0

    /** Optional per-effect trace hook. */
    internal var trace: ((String) -> Unit)? = null

    private fun ensureMachine(inf: EyeInfer): LabVisit {
        val diff1 = inf.needsBefore
        // Reuses the machine only when it was built for the same needsBefore mode; otherwise
        // frames held for the old mode would not match the new one.
        machine?.let { if (machineDiff1 == diff1) return it }
        val m =
            LabVisit(
                clock = { frameClockMs ?: nowMs() },
                config = LabVisitConfig.production(diff1, holdVisitCloseUntilClear),
                calibration = calib,
            )
        machine = m
        machineDiff1 = diff1
        // Held frames and the last gray belong to the old machine and are dropped; their buffers
        // are not returned to the pool.
        held.clear()
        lastGray = null
        return m
    }

    fun hasCalibration() = calib != null

    fun resetCalibration() {
        brain.resetCalibration()
        calib = null
        if (machine != null) dispatch(LabEvent.CalibrationChanged(null), null)
    }

    /**
     * Ensures a machine exists first so the calibration events sent from adoptCalibration have a
     * machine to reach; returns false if the brain fails or yields no calibration.
     */
    fun calibrate(g: Int): Boolean {
        infer?.let { ensureMachine(it) }
        if (!brain.calibrate(g)) return false
        val c = brain.labCalibration() ?: return false
        adoptCalibration(c)
        return true
    }

    fun adoptCalibration(c: LabCalib) {
        calib = c
        calibLostSaid = false
        val inf = infer ?: return
        ensureMachine(inf)
        // The first calibration also seeds an empty-board reference; later ones change the
        // calibration with reseed off.
        if (!calibratedOnce) {
            dispatch(LabEvent.CalibrationChanged(c), null)
            dispatch(LabEvent.CalibrationEmptyRef, null)
        } else dispatch(LabEvent.CalibrationChanged(c, reseed = false), null)
        // Not reached when infer is null, so the first-time path repeats once inference is set.
        calibratedOnce = true
    }

    fun visitClosed() {
        if (machine != null) dispatch(LabEvent.VisitBusted, null)
    }

    fun boardConfirmedClear() {
        if (machine != null) {
            // The visit is reset before the empty reference is reseeded.
            dispatch(LabEvent.ResetVisit, null)
            dispatch(LabEvent.ForceEmptyRefReseed, null)
        }
    }

    fun correction(slotIndex: Int, segment: Int, multiplier: Int, mmX: Double, mmY: Double) {
        if (machine != null) {
            dispatch(LabEvent.PlayerCorrection(slotIndex, LabDartValue(segment, multiplier, mmX, mmY)), null)
        }
    }

    fun cameraLost() {
        if (machine != null) dispatch(LabEvent.CameraLost, null)
    }

    fun cameraResumed() {
        if (machine != null) dispatch(LabEvent.CameraResumed, null)
    }

    internal fun machineForGate() = machine

    /**
     * "none" until a machine has been built.
     */
    fun boardReadiness(): String = machine?.boardReadiness() ?: "none"

    /**
     * One loop iteration: grab, exposure guard, feed the machine, drain effects.
     * Returns false when the generation is no longer alive or no inference is set.
     */
    fun readTurn(g: Int): Boolean {
        if (!host.alive(g)) return false
        val inf = infer ?: return false
        val m = ensureMachine(inf)
        // A turn without a new frame still ticks so that time-based machine logic keeps running.
        if (!frames.grab()) { tick(m); return true }
        val ts = nowMs()
        val w = frames.frameW
        val h = frames.frameH
        // A frame with no size is skipped entirely, without a tick.
        if (w <= 0 || h <= 0) return true
        val argb = frames.argb()
        val t0 = host.nanoTime()
        val cur = LabHostPx.smallGray(argb, w, h)
        lastGrayMs = (host.nanoTime() - t0) / 1_000_000
        val lg = lastGray
        // Exposure jumps are judged only against a previous gray of the same size.
        val suspect = lg != null && lg.w == cur.w && lg.h == cur.h && LabHostPx.aeSuspect(lg, cur)
        // A suspect frame is not stored as lastGray, so the next frame is still compared with the
        // last accepted one.
        if (suspect) { nAe++; tick(m); return true }
        lastGray = cur
        nFrames++
        dispatch(LabEvent.Frame(cur, null, ts), ts)
        tick(m)
        return true
    }

    private fun tick(m: LabVisit) {
        val ts = nowMs()
        // Throttles ticks to one per 200 ms: with ticks at 0, 150 and 210 ms, the one at 150 is
        // dropped. The time is recorded even when the machine check below fails.
        if (lastTickMs >= 0 && ts - lastTickMs < 200) return
        lastTickMs = ts
        if (m === machine) dispatch(LabEvent.Tick, null)
    }

    private fun dispatch(e: LabEvent, frameTs: Double?) {
        val m = machine ?: return
        // The clock override lasts only for the send and the effect run, and is cleared
        // afterwards.
        frameClockMs = frameTs
        val t0 = host.nanoTime()
        val effs = m.send(e)
        if (e is LabEvent.Frame) lastMachineMs = (host.nanoTime() - t0) / 1_000_000
        run(effs)
        frameClockMs = null
        busy = false
        if (e is LabEvent.Frame && frameTs != null) lastFrameTsMs = frameTs
        // self-heal retain of machine-live frames that are not held yet
        if (machineDiff1 && lastFrameTsMs != null) {
            for (ts in m.liveFrameTsMs()) {
                if (ts >= lastFrameTsMs!! && !held.containsKey(ts)) {
                    retain(ts); nHealRetain++
                }
            }
        }
        // Prunes every held frame the machine no longer lists as live; up to POOL_MAX buffers are
        // kept for reuse and the rest are left to the garbage collector.
        if (held.isNotEmpty()) {
            val live = m.liveFrameTsMs().toHashSet()
            val it = held.iterator()
            while (it.hasNext()) {
                val entry = it.next()
                if (!live.contains(entry.key)) {
                    if (pool.size < POOL_MAX) pool.add(entry.value.px)
                    it.remove()
                }
            }
        }
    }

    private fun run(effs: List<LabEffect>) {
        for (ef in effs) {
            // The trace line is the current ms time with no decimals, a colon, then the labFx form
            // of the effect.
            trace?.let { it("${fmtFixed(nowMs(), 0)}:${labFx(ef)}") }
            when (ef) {
                is LabEffect.RetainFrame -> retain(ef.tsMs)
                is LabEffect.NeedInference -> {
                    // Inference requests that arrive while one is already running in this dispatch
                    // are counted and skipped, not queued.
                    if (busy) { nSkippedBusy++; continue }
                    busy = true
                    need(ef)
                }
                is LabEffect.PrefetchInference -> {
                    if (busy) { nSkippedBusy++; continue }
                    busy = true
                    prefetch(ef)
                }
                is LabEffect.SubmitThrow -> if (ef.source == "camera") {
                    nScored++
                    val (score, label) = dartLabel(ef.segment, ef.multiplier)
                    host.emit(EngineEvent.DartScored(score, label, ef.boardMmX, ef.boardMmY))
                }
                is LabEffect.VisitAdvanced -> host.emit(EngineEvent.BoardClear)
                is LabEffect.Hint -> host.log("lab: подсказка по слоту ${ef.slotIndex}")
                is LabEffect.ArrivalRefused ->
                    host.log("lab: прилёт не принят (${ef.blocker ?: "unsettled"}), ${ef.waitMs.toLong()} мс")
                is LabEffect.CalibDrift -> host.log("lab: калибровка уехала на ${fmtFixed(ef.mm, 2)} мм (${ef.level})")
                is LabEffect.CalibMaintenanceDue -> host.log("lab: пора поправить калибровку (${fmtFixed(ef.mm, 2)} мм)")
                is LabEffect.CalibrationLost -> {
                    host.log("lab: калибровка потеряна (${fmtFixed(ef.mm, 2)} мм)")
                    // The failure event is raised once per calibration, though every loss is still
                    // logged.
                    if (!calibLostSaid) {
                        calibLostSaid = true
                        host.emit(EngineEvent.Failed("calibration",
                            "The camera moved by about ${fmtFixed(ef.mm, 1)} mm, so the calibration no longer fits the board. Keep the phone still and press Calibrate."))
                    }
                }
                is LabEffect.ShiftSuspected -> host.log("lab: подозрение на сдвиг камеры (${ef.source})")
                is LabEffect.ArrivalMissed -> host.log("lab: прилёт пропущен (${ef.reason})")
                is LabEffect.BackgroundWrong -> host.log("lab: фон не сходится ${(ef.sinceMs / 1000).toLong()} с")
                is LabEffect.SlotGone -> host.log(
                    "lab: дротик ${ef.slotIndex} ушёл (${ef.kind}), стоят ещё ${ef.standing}")
                is LabEffect.HoldDeferred -> host.log(
                    "lab: передача хода отложена — стоит дротиков: ${ef.standing}")
                is LabEffect.SlotRevived ->
                    host.log("lab: дротик ${ef.slotIndex} снова на месте")
                is LabEffect.BaseRepaired -> host.log("lab: база отремонтирована (${ef.areaPx} px)")
                else -> {}
            }
        }
    }

    /**
     * Bull is checked before the miss case, so segment 25 with multiplier 0 still scores 25 as
     * BULL. Examples: (20,3) gives 60 "T20", (25,2) gives 50 "DBULL", (0,1) gives 0 "MISS", (7,1)
     * gives 7 "S7".
     */
    private fun dartLabel(seg: Int, mult: Int): Pair<Int, String> = when {
        seg == 25 && mult == 2 -> 50 to "DBULL"
        seg == 25 -> 25 to "BULL"
        seg == 0 || mult == 0 -> 0 to "MISS"
        mult == 3 -> seg * 3 to "T$seg"
        mult == 2 -> seg * 2 to "D$seg"
        else -> seg to "S$seg"
    }

    private fun retain(tsMs: Double) {
        // A timestamp already in the ring is never overwritten.
        if (held.containsKey(tsMs)) return
        val w = frames.frameW
        val h = frames.frameH
        val n = w * h
        if (n <= 0) return
        val src = frames.argb()
        // Takes the first pooled buffer of exactly w*h ints out of the pool, or allocates a new
        // one when none fits.
        var buf = pool.indexOfFirst { it.size == n }.takeIf { it >= 0 }?.let { pool.removeAt(it) }
        if (buf == null) buf = IntArray(n)
        src.copyInto(buf, 0, 0, n)
        held[tsMs] = Held(buf, w, h)
        if (held.size > heldPeak) {
            heldPeak = held.size
        }
    }

    /**
     * Returns null when no timestamp is given, no frame is held for it, or the held frame's size
     * differs from the current frame.
     */
    private fun beforeFor(ts: Double?, w: Int, h: Int): IntArray? {
        if (ts == null) return null
        val f = held[ts] ?: return null
        return if (f.w == w && f.h == h) f.px else null
    }

    // Dual-branch gate: explicit tier override, else the measured timing.
    private fun dualAllowed(): Boolean {
        tier.dualBranch?.let { return it }
        // lastRunMs starts at -1, so without an explicit override no dual pass happens until a
        // first base run has been timed.
        return lastRunMs in 0..tier.dualMaxRunMs
    }

    // base pass plus the optional dual band pass; null when the base inference yields nothing
    private fun branches(inf: EyeInfer, cur: IntArray, before: IntArray?, w: Int, h: Int): List<LabTip>? {
        val lb = inf.tipLetterbox(w, h)
        val bg = inf.padValue
        val lc = LabHostPx.letterbox(cur, w, 0, 0, w, h, lb, bg)
        val lbBefore = before?.let { LabHostPx.letterbox(it, w, 0, 0, w, h, lb, bg) }
        // The first pass letterboxes the whole frame, and the before frame the same way, with a
        // confidence threshold of 0.03.
        val first = inf.tips(lc, lbBefore, lb, 0.03f, null) ?: return null
        lastRunMs = first.runMs
        nInfer++
        lastBest = maxOf(0.0, first.tips.maxOfOrNull { it.conf }?.toDouble() ?: 0.0)
        var merged = first.tips
        // The band pass needs a before frame whenever the inference requires one.
        if (lastBest < 0.5 && dualAllowed() && (before != null || !inf.needsBefore)) {
            val band = LabHostPx.boardBand(h)
            // band[0] is the band's top row and band[1] its height; a zero height skips the pass.
            if (band[1] > 0) {
                val lb2 = inf.tipLetterbox(w, band[1])
                val second =
                    inf.tips(
                        LabHostPx.letterbox(cur, w, 0, band[0], w, band[1], lb2, bg),
                        before?.let { LabHostPx.letterbox(it, w, 0, band[0], w, band[1], lb2, bg) },
                        lb2,
                        0.03f,
                        null,
                    )
                if (second != null) {
                    nDual++
                    if (second.tips.isNotEmpty()) {
                        // Band tips are shifted back into frame rows: with band[0]=120, a tip at
                        // y=30 lands at y=150.
                        val lifted = second.tips.map { it.copy(y = it.y + band[0]) }
                        merged =
                            suppressByNeedle((merged + lifted).sortedByDescending { it.conf }, w.toDouble()).tips
                    }
                }
            }
        }
        return merged.map { LabTip(it.x, it.y, it.conf.toDouble()) }
    }

    // Speculative inference requested by the machine
    private fun prefetch(e: LabEffect.PrefetchInference) {
        val inf = infer ?: return
        val m = machine ?: return
        val w = frames.frameW
        val h = frames.frameH
        val before =
            if (inf.needsBefore) {
                // When the inference needs a before frame and none is held at a matching size, the
                // prefetch is counted as a miss and dropped without telling the machine.
                beforeFor(e.beforeFrameTsMs, w, h) ?: run {
                    nBeforeMiss++
                    return
                }
            } else null
        val cur = frames.argb()
        val tips = branches(inf, cur, before, w, h) ?: return
        nPrefetch++
        frameClockMs = null
        run(m.send(LabEvent.PrefetchResult(e.pendingKey, tips, w.toDouble(), h.toDouble())))
    }

    private fun need(e: LabEffect.NeedInference) {
        val inf = infer ?: return
        val m = machine ?: return
        val w = frames.frameW
        val h = frames.frameH
        val cur = frames.argb()
        val before =
            if (inf.needsBefore) {
                beforeFor(e.beforeFrameTsMs, w, h) ?: run {
                    nBeforeMiss++
                    return
                }
            } else null
        // Prefetched tips skip inference, and the Timing event then reports runMs as 0.
        val tips =
            e.prefetchedTips
                ?: (branches(inf, cur, before, w, h) ?: return)
        var shape: LabShapePlane? = null
        // Shape analysis runs only when the tier enables it and a before frame exists, so it never
        // runs in modes that do not use one.
        if (tier.shapeChannel && before != null) {
            val t0 = host.nanoTime()
            // The window is centred on the machine's normalized tip anchor; a width of 0 means
            // nothing is cut out.
            val win = LabHostPx.shapeWindow(e.tipAnchorNorm[0], e.tipAnchorNorm[1], w, h)
            val (x0, y0, sw, sh) = win
            if (sw > 0) {
                val c = LabHostPx.windowRgba(cur, w, x0, y0, sw, sh)
                val b = LabHostPx.windowRgba(before, w, x0, y0, sw, sh)
                val sc = sh.toDouble() / sw
                shape = LabPx.shapePlaneFromRGBA(c, b, sh, sh, x0.toDouble(), y0.toDouble(), sc)
                nShape++
            }
            lastShapeMs = (host.nanoTime() - t0) / 1_000_000
        }
        // Tip positions are scaled from frame pixels to mask pixels: on a 1280-wide frame with a
        // 320-wide mask, x=640 becomes 160. The distance is sought with a limit of 40.0, and each
        // distance is null when there is no mask.
        val mr = e.maskProvider?.invoke()?.maskRaw
        val dists =
            tips.map { t ->
                if (mr == null) null else {
                    val mx = t.x * (mr.w.toDouble() / w)
                    val my = t.y * (mr.h.toDouble() / h)
                    LabPx.nearestMaskDistPx(mr, mx, my, 40.0)
                }
            }
        frameClockMs = null
        // The result goes back under the machine's landing id, and the resulting effects run
        // straight away, nested inside this effect run.
        run(m.send(LabEvent.InferenceResult(e.landingId, tips, w.toDouble(), h.toDouble(), dists, shape)))
        // Fields this path does not measure are reported as -1.
        host.emit(
            EngineEvent.Timing(
                tensorMs = -1,
                runMs = if (e.prefetchedTips != null) 0 else lastRunMs,
                parseMs = -1,
                gapMs = -1,
                firstMs = -1,
                fixtureMs = -1,
                grabMs = lastGrayMs,
                idleTurns = 0,
            )
        )
    }

    /**
     * A snapshot of the counters plus the current and peak size of the held-frame ring.
     */
    fun counts() =
        mapOf(
            "frames" to nFrames,
            "ae" to nAe,
            "infer" to nInfer,
            "prefetch" to nPrefetch,
            "dual" to nDual,
            "shape" to nShape,
            "beforeMiss" to nBeforeMiss,
            "heal" to nHealRetain,
            "busy" to nSkippedBusy,
            "scored" to nScored,
            "held" to held.size,
            "heldPeak" to heldPeak,
        )

    fun diagLine(): String {
        val m = machine
        // Missing values print as a dash.
        val opt = { d: Double? -> d?.let { fmtFixed(it, 2) } ?: "—" }
        // A one-line Russian diagnostic; a lastBest of -1, meaning no inference yet, prints as a
        // dash.
        return "lab: кадров $nFrames, экспозиция $nAe, прогонов $nInfer (заранее $nPrefetch, вторая ветка $nDual), форма $nShape, без «до» $nBeforeMiss (досняты $nHealRetain), занято $nSkippedBusy, засчитано $nScored" +
            " · серый ${lastGrayMs} мс, машина ${lastMachineMs} мс, модель ${lastRunMs} мс, форма ${lastShapeMs} мс" +
            " · лучшая ${opt(lastBest.takeIf { it >= 0 })}" +
            " · кадров «до» ${held.size} (пик $heldPeak)" +
            " · доска ${m?.boardReadiness() ?: "—"}, подход ${m?.visitIndex() ?: 0}, фаза ${m?.boardPhase() ?: "—"}" +
            ", до пустой ${m?.lastEmptyFrac()?.let { fmtFixed(it, 5) } ?: "—"}, движение ${m?.lastMotion()?.let { fmtFixed(it, 4) } ?: "—"}" +
            " (потолок ${m?.let { fmtFixed(it.stillCeilingNow(), 4) } ?: "—"})"
    }

    companion object {
        const val TICK_MS = 200.0
        /**
         * Caps the recycled-buffer pool used when held frames are pruned.
         */
        const val POOL_MAX = 6
        const val LOOP_DELAY_MS = 0L
    }
}
