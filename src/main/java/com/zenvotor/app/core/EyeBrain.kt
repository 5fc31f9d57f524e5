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
        for (i in 1..CALIB_FRAMES) {
            if (!host.alive(g)) return false
            host.emit(EngineEvent.CalibratingFrame(i, CALIB_FRAMES))
            if (!frames.grab()) continue
            val w = frames.frameW
            val h = frames.frameH
            if (w <= 0 || h <= 0) continue
            seen++
            val lb = inf.nodeLetterbox(w, h)
            val px = frames.letterbox(lb, inf.nodePad())
            when (val v = buildCalibration(inf.landmarks(px, lb))) {
                is CalibVerdict.Accepted -> {
                    verdict = v
                    calibW = w
                    calibH = h
                    host.emit(EngineEvent.Calibrated(v.rmsPx, v.nNodes))
                    labCalibration()?.let { eye?.adoptCalibration(it) }
                    return true
                }
                is CalibVerdict.Refused -> last = v
            }
        }
        val reason = when {
            seen == 0 -> frames.noFrameWhy ?: "no camera frame arrived"
            last != null -> calibRefuseSay(last.reason, last.rmsPx, null, last.nodes)
            else -> "no board in the frame"
        }
        host.emit(EngineEvent.Failed("calibration", reason, inf.lastRunError))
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
    }
}
