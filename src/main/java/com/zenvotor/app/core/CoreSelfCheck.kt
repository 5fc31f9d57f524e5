package com.zenvotor.app.core

import kotlin.math.abs

/** The outcome of [runCoreSelfCheck]: one line per check and the tallies. */
class CoreSelfCheckReport {
    val lines = mutableListOf<String>()
    var passed = 0; private set
    var failed = 0; private set
    var skipped = 0; private set

    internal fun check(name: String, body: () -> Boolean) {
        val ok = try { body() } catch (e: Exception) { lines += "FAIL  $name: ${e.message}"; failed++; return }
        if (ok) { passed++; lines += "ok    $name" } else { failed++; lines += "FAIL  $name" }
    }

    internal fun skip(name: String, why: String) { skipped++; lines += "skip  $name ($why)" }

    fun render(): String = (lines + "" + "$passed passed · $failed failed · $skipped skipped").joinToString("\n")
}

/**
 * Checks the numeric core on this device: the homography inverse, board scoring and its inverse,
 * and each test asset the app ships (a missing asset is skipped, not failed).
 */
fun runCoreSelfCheck(rawHead: String?, calibCorpus: String?, golden: FloatArray?, ringCorpus: String?): CoreSelfCheckReport {
    val r = CoreSelfCheckReport()
    // A tilted, shifted camera: any non-degenerate homography does.
    val h = doubleArrayOf(2.1, 0.3, 640.0, -0.2, 1.9, 360.0, 0.0004, 0.0002, 1.0)
    r.check("homography inverse") {
        val inv = invert3x3(h)
        (0 until 3).all { i -> (0 until 3).all { j ->
            val v = (0 until 3).sumOf { k -> h[i * 3 + k] * inv[k * 3 + j] }
            abs(v - if (i == j) 1.0 else 0.0) < 1e-9
        } }
    }
    r.check("board centre scores the bull") { scoreTip(h[2], h[5], h, 0.0).points == 50 }
    r.check("board mm -> px -> mm round trip") {
        listOf(0.0 to 100.0, 57.0 to -120.0, -160.0 to 20.0).all { (x, y) ->
            val px = projectBoardMmToPx(x, y, h, 12.0)
            val back = scoreTip(px[0], px[1], h, 12.0)
            abs(back.boardMmX - x) < 1e-6 && abs(back.boardMmY - y) < 1e-6
        }
    }
    fun text(name: String, t: String?) =
        if (t == null) r.skip(name, "asset missing") else r.check(name) { t.lines().any { it.isNotBlank() } }
    text("raw head fixture", rawHead)
    text("calibration corpus", calibCorpus)
    text("ring fit corpus", ringCorpus)
    if (golden == null) r.skip("golden model output", "asset missing")
    else r.check("golden model output") { golden.isNotEmpty() && golden.all { it.isFinite() } }
    return r
}
