package com.zenvotor.app.core

/**
 * The board brain: finds the board with the node model and keeps its calibration, and reads the
 * turns through the camera module ([LabEye]) once a calibration stands. Every platform call goes
 * through [host]; frames come from [frames].
 */
class EyeBrain(private val host: EyeHost, private val frames: EyeFrames) {

    /** The inference session; null until the models are loaded. */
    @set:JvmName("assignInfer")
    var infer: EyeInfer? = null

    /** The runtime line of the loaded models, for diagnostics. */
    var runtimeReport: String = ""

    private var verdict: CalibVerdict.Accepted? = null
    private var calibW = 0
    private var calibH = 0

    // The reading module is built on first use, so a brain that only calibrates never makes one.
    private var eye: LabEye? = null

    fun setInfer(inf: EyeInfer?) {
        infer = inf
        eye?.infer = inf
    }

    fun hasCalibration(): Boolean = verdict != null

    fun resetCalibration() {
        verdict = null
        eye?.resetCalibration()
    }

    /** The board calibration in the module's terms: board mm to frame pixels, and the frame size. */
    fun labCalibration(): LabCalib? {
        val v = verdict ?: return null
        return LabCalib(v.h, v.phi, calibW.toDouble(), calibH.toDouble())
    }

    /**
     * Up to [CALIB_FRAMES] frames through the node model until one gives an accepted
     * calibration. Emits CalibratingFrame per frame, then Calibrated, or Failed with the reason
     * of the last refusal. False when the generation ends, no model is loaded or every frame
     * was refused.
     */
    fun calibrate(g: Int): Boolean {
        val inf = infer
        if (inf == null || !inf.hasNodeModel) {
            host.emit(EngineEvent.Failed("calibration", "The board model is not loaded."))
            return false
        }
        var last: CalibVerdict.Refused? = null
        var seen = 0
        // What the last frame that reached the model gave, for the failure report.
        var attempts = emptyList<FitAttempt>()
        var confs = emptyList<Pair<Double, Double>>()
        var first: Pair<IntArray, Letterbox>? = null
        for (i in 1..CALIB_FRAMES) {
            if (!host.alive(g)) return false
            host.emit(EngineEvent.CalibratingFrame(i, CALIB_FRAMES))
            if (!frames.grab()) continue
            val w = frames.frameW
            val h = frames.frameH
            if (w <= 0 || h <= 0) continue
            seen++
            val tried = ArrayList<FitAttempt>()
            val scores = ArrayList<Pair<Double, Double>>()
            // The fit steps in order, until one of them finds the board.
            for (fit in NODE_FIT_STEPS) {
                val lb = inf.nodeLetterbox(w, h, fit)
                val px = frames.letterbox(lb, inf.nodePad())
                if (tried.isEmpty()) first = px to lb
                val (marks, probe) = inf.landmarksProbed(px, lb)
                val v = marks?.let { buildCalibration(it) }
                tried += FitAttempt(fit, lb, when (v) {
                    is CalibVerdict.Accepted -> coreFormat("accepted, rms %.2f px", v.rmsPx)
                    is CalibVerdict.Refused -> calibRefuseSay(v.reason, v.rmsPx, null, v.nodes)
                    null -> probe?.say() ?: inf.lastRunError ?: "the run did not happen"
                })
                scores += fit to (probe?.bestConf?.toDouble() ?: 0.0)
                when (v) {
                    is CalibVerdict.Accepted -> {
                        verdict = v
                        calibW = w
                        calibH = h
                        host.emit(EngineEvent.Calibrated(v.rmsPx, v.nNodes))
                        // The needle radius at this board's scale, and what the reading's fixed
                        // frame-width radius is worth in millimetres.
                        val pxMm = pxPerBoardMm(v.h, v.phi)
                        val fixedPx = suppressByNeedle(emptyList(), w.toDouble()).probe.radiusPx
                        host.emit(EngineEvent.Needle(needleRadiusNote(pxMm?.times(NMS_KPT_MM), pxMm?.let { fixedPx / it })))
                        labCalibration()?.let { eye?.adoptCalibration(it) }
                        return true
                    }
                    is CalibVerdict.Refused -> last = v
                    null -> {}
                }
            }
            attempts = tried
            confs = scores
        }
        val reason = when {
            seen == 0 -> frames.noFrameWhy ?: "no camera frame arrived"
            last != null -> calibRefuseSay(last.reason, last.rmsPx, null, last.nodes)
            else -> "no board in the frame"
        }
        val ctx = host.failContext()
        val shot = first
        val grey = shot?.let { greyStatOf(it.first, it.second) }
        // The tip model on the built-in pair tells a wrong runtime apart from a bad view.
        val after = host.assetPixels("tip_after_960.png")
        val before = host.assetPixels("tip_before_960.png")
        val selfTest = tipSelfTestLine(if (after != null && before != null) inf.probeTipReference(after, before) else null)
        val detail = calibFailDetail(ctx.device, frames.frameW, frames.frameH, ctx.rotationDeg, frames.lastHalvings,
            inf.nodePad(), grey, ctx.greyRange, attempts, inf.lastRunError, reason, seen, CALIB_FRAMES,
            shot?.let { asciiThumb(it.first, it.second.size) } ?: emptyList(), selfTest + ctx.selfTestExtra)
        val facts = grey?.let {
            frameFactsLine(frames.frameW, frames.frameH, ctx.rotationDeg, ctx.previewW, ctx.previewH, it.min, it.max) +
                "\n" + fitAttemptsLine(confs)
        }
        host.emit(EngineEvent.Failed("calibration", reason, detail, facts,
            shot?.let { thumbPixels(it.first, it.second.size, SHOT_SIZE) }, if (shot != null) SHOT_SIZE else 0))
        return false
    }

    /** One read step; false when the generation ended, nothing is calibrated or no model is set. */
    fun readTurn(g: Int): Boolean {
        if (!host.alive(g)) return false
        val c = labCalibration() ?: return false
        val e = eye ?: LabEye(host, frames).also {
            it.infer = infer
            it.adoptCalibration(c)
            eye = it
        }
        return e.readTurn(g)
    }

    /** The visit was closed by the scorer: the module stops waiting on it. */
    fun visitClosed() {
        eye?.visitClosed()
    }

    /** The player confirmed the board is empty. */
    fun boardConfirmedClear() {
        eye?.boardConfirmedClear()
    }

    private companion object {
        const val CALIB_FRAMES = 5
        // The edge of the failure report's picture of what the board model saw.
        const val SHOT_SIZE = 96
    }
}
