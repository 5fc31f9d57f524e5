package com.zenvotor.app.core

class LabVisit {
    private var bgBase: LabGray? = null
    private var blobStableSince: Double? = null
    private var calibEmptyRefArmed: Boolean = false
    private var emptyRef: LabGray? = null
    private var emptyRefQuietSince: Double? = null
    private var emptyRefReseedPending: Boolean = false
    private var forcedReseedArmedAt: Double? = null
    private var forcedReseedQuietSince: Double? = null
    private var frozen: Boolean = false
    private var frozenHealSince: Double? = null
    private var goneRevived: Int = 0
    private var lastBestConf: Double? = null
    private var lastFrameProvider: Any? = null
    private var lastMotion: Double? = null
    private var pending: Pending? = null
    private var prefetch: Prefetch? = null
    private var prevSmall: LabGray? = null
    private val clock: () -> Double
    private var slots: ArrayList<Slot> = ArrayList()
    private var bgLayers: List<LabBgLayer> = emptyList()
    private val FORCED_RESEED_MIN_WAIT_MS: Double
    private val FORCED_RESEED_QUIET_MS: Double
    private var goneMasks: ArrayList<GoneMask> = ArrayList()
    private var droppedLayers: HashMap<String, LabBgLayer> = HashMap()

    private class GoneMask(val key: String, val mask: LabGray)

    private class Pending(var centroid: DoubleArray, val stableSince: Double, var committed: Boolean, val key: String)

    private class Prefetch(val key: String, val tips: List<LabTip>, val blobStableSince: Double?)

    private fun onPrefetchResult(e: LabEvent.PrefetchResult): List<LabEffect> {
        val p = pending
        // Only a result for the current, still uncommitted pending is kept; stale or already
        // committed keys are dropped. blobStableSince is captured as it stands when the result
        // arrives.
        if (p != null && !p.committed && p.key == e.pendingKey) {
            prefetch = Prefetch(e.pendingKey, e.tips, blobStableSince)
            return emptyList()
        }
        return emptyList()
    }

    /** 操作者強制重設空參考：此處只武裝，待畫面安靜後由 tickForcedReseed 採用。 */
    private fun onForceEmptyRefReseed(): List<LabEffect> {
        // With no frame seen yet the request is ignored, not armed, unlike calibration, which
        // arms.
        if (prevSmall == null) return emptyList()
        forcedReseedArmedAt = clock()
        forcedReseedQuietSince = null
        emptyRefReseedPending = false
        emptyRefQuietSince = null
        frozenHealSince = null
        pending = null
        resetSettleProbe()
        resetStreaks()
        return emptyList()
    }

    /** 武裝後逐幀推進：過了最短等待並持續安靜滿窗後，以當前幀重設空參考與背景。
     *  凍結、有 pending 或動量達 stillCeiling 時重置安靜起測。 */
    private fun tickForcedReseed(now: Double, e: LabEvent.Frame, motion: Double, out: MutableList<LabEffect>) {
        val armedAt = forcedReseedArmedAt ?: return
        // Any freeze, pending landing or motion restarts the quiet window, so adoption needs
        // uninterrupted stillness.
        if (frozen || pending != null || motion >= stillCeiling()) {
            forcedReseedQuietSince = null
            return
        }
        // Quiet timing starts only after the minimum wait. With a 1000 ms wait and a 500 ms
        // window, adoption comes no earlier than 1500 ms after arming.
        if (now - armedAt < FORCED_RESEED_MIN_WAIT_MS) {
            forcedReseedQuietSince = null
            return
        }
        val since = forcedReseedQuietSince
        // The first qualifying frame only starts the timer and adopts nothing.
        if (since == null) {
            forcedReseedQuietSince = now
            return
        }
        if (now - since < FORCED_RESEED_QUIET_MS) return
        // The background follows only if the empty reference is accepted.
        if (adoptEmptyRef(e.smallGray, "operator-forced", null, now, out, e.fullFrameProvider))
            adoptBg(e.smallGray, now, out, e.fullFrameProvider)
        // Disarmed even when adoption was refused, so a rejected reseed is not retried.
        forcedReseedArmedAt = null
        forcedReseedQuietSince = null
        emptyRefReseedPending = false
        emptyRefQuietSince = null
        frozenHealSince = null
        pending = null
        resetSettleProbe()
    }

    /** 校準時以最後一幀作空參考；尚無幀或最後動量達 stillCeiling 時先武裝，延後採用。 */
    private fun onCalibrationEmptyRef(): List<LabEffect> {
        val out = mutableListOf<LabEffect>()
        if (prevSmall == null) {
            calibEmptyRefArmed = true
            return out
        }
        // No recorded motion counts as still.
        val mot = lastMotion ?: 0.0
        if (mot >= stillCeiling()) {
            calibEmptyRefArmed = true
            return out
        }
        adoptCalibEmptyRef(clock(), out)
        return out
    }

    private fun adoptCalibEmptyRef(now: Double, out: MutableList<LabEffect>) {
        val frame = prevSmall ?: return
        if (adoptEmptyRef(frame, "calibration-frame", null, now, out, lastFrameProvider))
            adoptBg(frame, now, out, lastFrameProvider)
        calibEmptyRefArmed = false
        emptyRefReseedPending = false
        emptyRefQuietSince = null
        frozenHealSince = null
        pending = null
        resetSettleProbe()
    }

    /** 以已剔除的背景圖層做輪廓判定；飛鏢仍立著時回傳該判定，否則回傳 null。 */
    private fun reviveEvidence(ghost: Slot, frame: LabGray? = prevSmall): LabGoneVerdict? {
        val layer = droppedLayers[ghost.landingId]
        var verdict: LabGoneVerdict? = null
        if (layer == null) return null
        val core = layer.core ?: return null
        val ref = emptyRef ?: return null
        if (frame == null) return null
        // The layer, reference and frame must all share one size, or no verdict is given.
        if (layer.frame.w == frame.w && layer.frame.h == frame.h &&
            ref.w == frame.w && ref.h == frame.h
        ) {
            val masks = LabGoneJudge.prepareSlotMasks(listOf(core), 0, listOf(layer.mask))
            val silhouette = LabGoneJudge.judgeDartGoneSilhouette(
                frame, layer.frame, ref, masks,
                ghost.tipNorm ?: ghost.centroidNorm,
                LabSil.silWindowRPx(frame.w)
            )
            if (silhouette.verdict == LabSlotVerdict.STANDING) {
                verdict = silhouette as LabGoneVerdict
            }
        }
        return verdict
    }

    /** 原地復原被誤判為移除的槽，並在尺寸相符時把其背景圖層放回。 */
    private fun reviveInPlace(sl: Slot, v: LabGoneVerdict, now: Double, out: MutableList<LabEffect>) {
        val layer = droppedLayers[sl.landingId]
        droppedLayers.remove(sl.landingId)
        goneMasks = ArrayList(goneMasks.filter { it.key != sl.landingId })
        sl.bgLayerDropped = false
        sl.goneKind = null
        sl.goneStreak = 0
        sl.foreignStreak = 0
        sl.lastVerdict = LabSlotVerdict.STANDING
        sl.lastVerdictTsMs = now
        sl.lastGoneFrac = v.goneFrac
        goneRevived++
        val base = bgBase
        // On a size mismatch with bgBase the slot is still revived, but the background is left
        // unchanged.
        if (layer != null && base != null && layer.mask.w == base.w && layer.mask.h == base.h) {
            // The old entry for this key is removed first so the key appears only once.
            bgLayers = bgLayers.filter { it.key != sl.landingId } + layer
            recomposeBg(layer.tsMs ?: now)
        }
        out.add(LabEffect.SlotRevived(sl.index, v.goneFrac, now))
    }

    /** 對因 needle-unresolved-capped 停在 WAIT 的槽重新武裝重讀，每槽最多 3 次。 */
    private fun rearmCappedWaits() {
        for (sl in slots) {
            if (sl.status != LabSlotStatus.WAIT || sl.reReadPending || sl.humanLocked)
                continue
            // The bgLayerDropped check uses == true, so a null value does not block the rearm.
            if (sl.bgLayerDropped == true || sl.reason != "needle-unresolved-capped")
                continue
            // A null count is read as 0. The increment is stored only within the cap, so a fourth
            // rearm leaves the slot in WAIT.
            val r = (sl.reReadRearms ?: 0) + 1
            if (r > 3)
                continue
            sl.reReadRearms = r
            sl.reReadAttempts = 0
            sl.reReadPending = true
        }
    }

    /** 復原殘影槽：把重複槽 s 的背景圖層改掛到 ghost，並移除或擱置 s。 */
    private fun reviveGhost(ghost: Slot, s: Slot, tipPx: DoubleArray?, e: LabEvent.InferenceResult) {
        val now = clock()
        ghost.bgLayerDropped = false
        ghost.goneStreak = 0
        ghost.goneKind = null
        ghost.lastVerdict = LabSlotVerdict.STANDING
        ghost.lastVerdictTsMs = now
        ghost.foreignStreak = 0
        goneRevived++
        droppedLayers.remove(ghost.landingId)
        goneMasks = ArrayList(goneMasks.filter { it.key != ghost.landingId })
        val layer = bgLayers.firstOrNull { it.key == s.landingId }
        if (layer != null) {
            // The layer moves to the ghost's key and keeps its mask, frame, timestamp and core.
            bgLayers = bgLayers.filter { it.key != s.landingId } +
                LabBgLayer(ghost.landingId, layer.mask, layer.frame, layer.tsMs, layer.core)
            recomposeBg(layer.tsMs ?: now)
        } else {
            dropBgLayer(s.landingId, now)
        }
        // s is removed only when it is the last slot and not the only one. Otherwise it stays as a
        // WAIT duplicate suspect.
        if (s.index == slots.size - 1 && s.index > 0) {
            slots.removeAt(slots.size - 1)
        } else {
            s.status = LabSlotStatus.WAIT
            s.reason = "duplicate-suspect"
            if (tipPx != null) {
                // Pixels are normalized by frame size. For example, 320 px in a 640 px frame gives
                // 0.5.
                s.tipNorm = doubleArrayOf(tipPx[0] / e.frameW, tipPx[1] / e.frameH)
            }
            s.reReadPending = false
        }
        lastBestConf = null
    }
}
