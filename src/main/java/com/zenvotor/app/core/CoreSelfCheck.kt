package com.zenvotor.app.core

import kotlin.math.abs

/**
 * Checks the numeric core on this device: the engine's gates in their section order (pixels, the
 * visit machine, the host, the autoscore tally, the gone judge, the board witness, the departure
 * guard, the event socket), then the homography inverse, board scoring and its inverse, and each
 * test asset the app ships (a missing asset adds no line).
 */
fun runCoreSelfCheck(rawHead: String?, calibCorpus: String?, golden: FloatArray?, ringCorpus: String?): CheckReport {
    val r = CheckReport()
    labPixelsGate(r); labVisitGate(r); labHostGate(r); autoscoreTallyGate(r)
    labGoneJudgeGate(r); labBoardWitnessGate(r); labDepartureGuardGate(r); liveSocketGate(r)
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
