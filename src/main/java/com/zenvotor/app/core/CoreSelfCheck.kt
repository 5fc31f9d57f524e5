package com.zenvotor.app.core

import kotlin.math.abs

/**
 * Checks the numeric core on this device: the engine's gates in their section order (pixels, the
 * visit machine, the host, the autoscore tally, the gone judge, the board witness, the departure
 * guard, the event socket), the board brain's calibration on its fakes, then the homography inverse, board scoring and its inverse, and each
 * test asset the app ships (a missing asset adds no line).
 */
fun runCoreSelfCheck(rawHead: String?, calibCorpus: String?, golden: FloatArray?, ringCorpus: String?): CheckReport {
    val r = CheckReport()
    labPixelsGate(r); labVisitGate(r); labHostGate(r); autoscoreTallyGate(r)
    labGoneJudgeGate(r); labBoardWitnessGate(r); labDepartureGuardGate(r); liveSocketGate(r)
    eyeBrainGate(r)
    r.section("Numeric core")
    fun check(name: String, body: () -> Boolean) =
        r.ok(name, try { body() } catch (e: Exception) { false }, "")
    // A tilted, shifted camera: any non-degenerate homography does.
    val h = doubleArrayOf(2.1, 0.3, 640.0, -0.2, 1.9, 360.0, 0.0004, 0.0002, 1.0)
    check("homography inverse") {
        val inv = invert3x3(h)
        (0 until 3).all { i -> (0 until 3).all { j ->
            val v = (0 until 3).sumOf { k -> h[i * 3 + k] * inv[k * 3 + j] }
            abs(v - if (i == j) 1.0 else 0.0) < 1e-9
        } }
    }
    check("board centre scores the bull") { scoreTip(h[2], h[5], h, 0.0).points == 50 }
    check("board mm -> px -> mm round trip") {
        listOf(0.0 to 100.0, 57.0 to -120.0, -160.0 to 20.0).all { (x, y) ->
            val px = projectBoardMmToPx(x, y, h, 12.0)
            val back = scoreTip(px[0], px[1], h, 12.0)
            abs(back.boardMmX - x) < 1e-6 && abs(back.boardMmY - y) < 1e-6
        }
    }
    fun text(name: String, t: String?) =
        t?.let { check(name) { it.lines().any { l -> l.isNotBlank() } } }
    text("raw head fixture", rawHead)
    text("calibration corpus", calibCorpus)
    text("ring fit corpus", ringCorpus)
    golden?.let { check("golden model output") { it.isNotEmpty() && it.all { v -> v.isFinite() } } }
    return r
}

/**
 * The board brain's calibration on the engine's fakes: with no frames it fails with the grab's
 * reason; on a blank grey board it fails with its report, one line per fit step tried; a board the
 * model finds is calibrated, and the needle note reads its scale.
 */
fun eyeBrainGate(r: CheckReport) {
    r.section("Board brain")
    val manifest = Manifest(TipModel("self-check", "", "", 960, 0.25f, 114, "diff1"), null)
    // A board drawn 1 px per mm around the middle of the fakes' 360×640 frame, its 14 nodes as the
    // board model reports them in the default fit's letterbox (scale 1, pad 140 left and right).
    val board = EyeRaw(FloatArray(48).also { o ->
        o[4] = 0.9f
        for (k in 0 until 14) {
            o[6 + k * 3] = (320 + CANON_LM[k][0] * 1000).toFloat()
            o[7 + k * 3] = (320 - CANON_LM[k][1] * 1000).toFloat()
            o[8 + k * 3] = 0.9f
        }
    }, intArrayOf(1, 1, 48))
    for ((give, node) in listOf(false to null, true to null, true to board)) {
        val host = EyeFakeHost()
        val frames = EyeFakeFrames(give)
        val net = EyeFakeNet(manifest) { node }
        val brain = EyeBrain(host, frames).apply { setInfer(EyeInfer(net) { host.nanoTime() }) }
        val calibrated = brain.calibrate(0)
        val failed = host.events.filterIsInstance<EngineEvent.Failed>().singleOrNull()
        if (!give) r.ok("calibration without frames fails with the grab's reason",
            !calibrated && failed?.reason == "no frame in 4000 ms (waited 4000)" && failed.shot == null &&
                frames.grabs == 5 && net.tipRuns == 0, failed?.reason ?: "")
        else if (node == null) r.ok("calibration on a blank board fails with what the model saw",
            !calibrated && failed?.reason == "no board in the frame" &&
                failed.detail.orEmpty().contains("5 of 5 reached the model") &&
                failed.detail.orEmpty().lines().count { it.startsWith("fit ") } == NODE_FIT_STEPS.size &&
                failed.facts.orEmpty().contains("grey 128\u2026128") && failed.shotSize > 0,
            failed?.facts.orEmpty().lines().firstOrNull().orEmpty())
        else {
            val needle = host.events.filterIsInstance<EngineEvent.Needle>().singleOrNull()?.text
            r.ok("a board the model finds is calibrated at its scale",
                calibrated && brain.hasCalibration() && needle == "needle 4.0mm = 4.0px (fixed was 3.3mm)",
                needle ?: failed?.reason.orEmpty())
        }
    }
}
