package com.zenvotor.app.core

/**
 * The analysis steps over an [EyeNet]: it owns no model session of its own, so it
 * can be built around a fake net. Sampled pixels come in; letterbox and composition
 * happen here, verdicts happen in the parsers.
 */
class EyeInfer(
    private val net: EyeNet,
    /** Monotonic clock for the timing split; injectable for tests. */
    private val nanoTime: () -> Long,
) {
    /**
     * Composition scratches for the tip model, reused across runs instead of
     * reallocated.
     */
    private var tipChw: FloatArray? = null
    /**
     * Handed back to grayRefFor on every paired run and replaced by whatever it returns, so a
     * reference built for one before frame can be reused on the next.
     */
    private var tipRefGray: GrayRef? = null
    private val manifest: Manifest get() = net.manifest
    val padValue: Int get() = manifest.tip.padValue
    /**
     * Only the "diff1" encoding pairs frames; any other encoding runs on the after frame alone.
     */
    val needsBefore: Boolean get() = manifest.tip.encoding == "diff1"
    val hasNodeModel: Boolean get() = net.hasNodeModel

    /** The engine's recorded run failure, if any. */
    val lastRunError: String? get() = net.lastRunError

    /** See [EyeNet.lastRunFoundNothing]. */
    val lastRunFoundNothing: Boolean get() = net.lastRunFoundNothing

    /** Clear the recorded run failure before a guarded run, so its capture is this run's alone. */
    fun clearRunError() {
        net.lastRunError = null
        net.lastRunFoundNothing = false
    }
    fun tipConfThresh(): Float = manifest.tip.confThresh

    /**
     * The tip model's *declared* input edge, if the runtime can read it; null
     * otherwise.
     */
    fun declaredTipInputSize(): Int? = net.declaredTipInputSize()

    /** Letterbox parameters for the tip model, from a full-resolution source frame. */
    fun tipLetterbox(w: Int, h: Int): Letterbox =
        letterboxParams(w, h, manifest.tip.inputSize)

    /**
     * Letterbox parameters for the fine (board) model from the source frame's size;
     * `fit` scales the resize (1.0 analyses the whole frame).
     */
    fun nodeLetterbox(w: Int, h: Int, fit: Double = 1.0): Letterbox =
        letterboxParamsFitted(w, h, manifest.node?.inputSize ?: 640, fit)

    /**
     * Falls back to 114 when the manifest has no node section, just as the edge falls back to 640.
     */
    fun nodePad(): Int = manifest.node?.padValue ?: 114

    /**
     * Detect tips. [beforePx] null means a single-frame net; a paired net without a
     * before frame returns null, as does a run that gave no output.
     */
    fun tips(
        afterPx: IntArray,
        beforePx: IntArray?,
        lb: Letterbox,
        conf: Float = 0.03f,
        kptRadiusPx: Double? = null,
    ): TipResult? {
        val t0 = nanoTime()
        val input = if (needsBefore) {
            // A paired net with no before frame stops here, before any timing or model run.
            if (beforePx == null) return null
            val n = lb.size * lb.size
            // The scratch is reused only while the letterbox edge is unchanged; at edge 960 it
            // holds 3 * 921,600 = 2,764,800 floats, and a new edge reallocates it.
            val chw = tipChw?.takeIf { it.size == 3 * n } ?: FloatArray(3 * n).also { tipChw = it }
            val ref = grayRefFor(beforePx, n, tipRefGray).also { tipRefGray = it }
            composeDiffChw(afterPx, beforePx, lb, manifest.tip.padValue, chw, ref)
        } else {
            rgbChw(afterPx, lb.size)
        }
        val t1 = nanoTime()
        val raw = net.runTip(input, lb.size) ?: return null
        val t2 = nanoTime()
        // Without a reported shape the output is taken as channels-first, 8 values per candidate;
        // 80,000 floats read as [1, 8, 10000], and any remainder is dropped.
        val dims = raw.dims ?: intArrayOf(1, 8, raw.data.size / 8)
        val parsed = parseRingfit(raw.data, dims, lb, conf, kptRadiusPx)
        val t3 = nanoTime()
        // Stage times are truncated to whole milliseconds, so 2,999,999 ns reads as 2.
        val ms = 1_000_000L
        // Tips kept by the parser but below the manifest's own threshold.
        val belowThresh = parsed.tips.count { it.conf < manifest.tip.confThresh }
        return TipResult(
            parsed.tips,
            (t1 - t0) / ms,
            (t2 - t1) / ms,
            (t3 - t2) / ms,
            parsed.probe.dropped,
            belowThresh,
            parsed.probe.raw,
            parsed.far?.farConf ?: 0f,
        )
    }

    /**
     * The fine model path: letterbox over the whole frame, landmarks back in source
     * pixels. Null means either "no board found" or a failed run; [lastRunFoundNothing]
     * says which.
     */
    fun landmarks(framePx: IntArray, lb: Letterbox): List<Landmark>? =
        landmarksProbed(framePx, lb).first

    /**
     * [landmarks] plus the sanity check's observables (see [probePoseLandmarks]).
     * A run that found nothing still reports its negative probe.
     */
    fun landmarksProbed(framePx: IntArray, lb: Letterbox): Pair<List<Landmark>?, NodeProbe?> {
        // A failed run yields no probe; a run that found nothing yields a ZERO_DETECTIONS probe,
        // so callers can tell the two apart.
        val raw = net.runNode(rgbChw(framePx, lb.size), lb.size)
            ?: return null to if (net.lastRunFoundNothing)
                NodeProbe(NodeRefuse.ZERO_DETECTIONS, Float.NaN, 0, 48, manifest.node?.boxConfThresh ?: 0.1f)
            else null
        // Unlike the tip output, the fallback here is row-major: one 48-value row per candidate.
        val dims = raw.dims ?: intArrayOf(1, raw.data.size / 48, 48)
        val sanityConf = manifest.node?.boxConfThresh ?: 0.1f
        val probe = probePoseLandmarks(raw.data, dims, sanityConf)
        return parsePoseLandmarks(raw.data, dims, lb, sanityConf) to probe
    }

    /** Fine-model input edge. */
    private val nodeSize: Int get() = manifest.node?.inputSize ?: 640

    /**
     * Self-test of the board model over a stored reference frame. [px] is ARGB at
     * [nodeSize] squared; another size is reported, not run.
     *
     * The net's error slots are restored around the run, so the probe neither leaves
     * its own failure behind nor erases one recorded by an earlier call.
     */
    fun probeReference(px: IntArray): ReferenceProbe {
        if (!hasNodeModel) return ReferenceProbe(null, "the board model session is not up", false)
        val size = nodeSize
        // Saved before the size check, so the finally block restores the slots on every return
        // path, the early one included.
        val savedError = net.lastRunError
        val savedFound = net.lastRunFoundNothing
        try {
            if (px.size != size * size) {
                return ReferenceProbe(null,
                    "the built-in frame is ${px.size} px, not ${size * size}", false)
            }
            // Start clean so the slots read after the run are this run's alone.
            net.lastRunError = null
            net.lastRunFoundNothing = false
            val raw = net.runNode(rgbChw(px, size), size)
                ?: return ReferenceProbe(null,
                    // A run that found nothing reports no error.
                    if (net.lastRunFoundNothing) null else net.lastRunError,
                    net.lastRunFoundNothing)
            val dims = raw.dims ?: intArrayOf(1, raw.data.size / 48, 48)
            return ReferenceProbe(
                probePoseLandmarks(raw.data, dims, manifest.node?.boxConfThresh ?: 0.1f), null, false)
        } finally {
            net.lastRunError = savedError
            net.lastRunFoundNothing = savedFound
        }
    }

    /**
     * Self-test of the tip model over a stored diff1 frame pair, reporting its most
     * confident tip. The net's error slots are restored around the run, and any
     * throw is reported instead of propagated.
     */
    fun probeTipReference(afterPx: IntArray, beforePx: IntArray): TipSelfTest {
        val savedError = net.lastRunError
        val savedFound = net.lastRunFoundNothing
        try {
            // The fixture is fixed at 960, so a manifest with another edge is reported without
            // running.
            if (manifest.tip.inputSize != 960) {
                return TipSelfTest(null, null, null, 0,
                    "the tip model wants ${manifest.tip.inputSize}, the fixture is 960")
            }
            if (manifest.tip.encoding != "diff1") {
                return TipSelfTest(null, null, null, 0,
                    "the fixture is a diff1 pair, the manifest asks for \"${manifest.tip.encoding}\"")
            }
            // The fixture frames are 1440 by 2560.
            val lb = letterboxParams(1440, 2560, 960)
            net.lastRunError = null
            net.lastRunFoundNothing = false
            // Uses the manifest's own threshold, not the 0.03 default, so the self-test sees what
            // a live run would keep.
            val result = tips(afterPx, beforePx, lb, manifest.tip.confThresh)
                ?: return TipSelfTest(null, null, null, 0,
                    net.lastRunError ?: "the tip run gave no answer")
            // No tips and no error reports all nulls, which tipSelfTestIsRight counts as a miss.
            val best = result.tips.maxByOrNull { it.conf }
                ?: return TipSelfTest(null, null, null, 0, null)
            return TipSelfTest(best.x, best.y, best.conf.toDouble(), result.tips.size, null)
        } catch (e: Throwable) {
            // Catches Errors as well as Exceptions; the finally block still restores the slots
            // afterwards.
            return TipSelfTest(null, null, null, 0, "${e::class.simpleName ?: ""}: ${e.message}")
        } finally {
            net.lastRunError = savedError
            net.lastRunFoundNothing = savedFound
        }
    }

}
