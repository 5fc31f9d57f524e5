/*
 * Rotates camera frames into display orientation, scores capture sizes, and steps the small state
 * machines that decide when aiming is steady, when tip detection reruns and when the board counts
 * as clear. Every rotation helper first snaps its angle through normalizeRotation, so they agree
 * for any input, and rotatedRowStart plus x times rotatedRowStep always equals rotatedIndexCw.
 * Steady and ClearWatch values are threaded by the caller: each step takes the previous value and
 * returns a fresh one. The grid diff functions feed steadyStep and shouldRunTips, and return a
 * negative value when there is no comparable previous grid.
 */
package com.zenvotor.app.core

import kotlin.math.abs

fun rotatedWidth(w: Int, h: Int, rotationCw: Int): Int {
    // Quarter turns swap the sides, so w=1920, h=1080 at 90 gives 1080.
    return if (normalizeRotation(rotationCw) % 180 == 90) h else w
}

fun rotatedHeight(w: Int, h: Int, rotationCw: Int): Int {
    return if (normalizeRotation(rotationCw) % 180 == 90) w else h
}

fun normalizeRotation(deg: Int): Int {
    // The double modulo keeps negative input in 0..359, so -90 becomes 270.
    val d = ((deg % 360) + 360) % 360
    return when {
        // Snaps to the nearest quarter turn: 44 gives 0, 45 gives 90, and 314 gives 270.
        d < 45 || d >= 315 -> 0
        d < 135 -> 90
        d < 225 -> 180
        else -> 270
    }
}

fun rotatedIndexCw(x: Int, y: Int, w: Int, h: Int, rotationCw: Int): Int {
    val rw = rotatedWidth(w, h, rotationCw)
    return when (normalizeRotation(rotationCw)) {
        // A 90 turn sends source (x, y) to column h-1-y, row x of a buffer rw=h wide; with w=4,
        // h=3, pixel (0,0) lands at index 2.
        90 -> x * rw + (h - 1 - y)
        180 -> (h - 1 - y) * rw + (w - 1 - x)
        270 -> y + (w - 1 - x) * rw
        else -> y * rw + x
    }
}

fun rotatedRowStart(y: Int, w: Int, h: Int, rotationCw: Int): Int {
    val rw = rotatedWidth(w, h, rotationCw)
    return when (normalizeRotation(rotationCw)) {
        // Index of source pixel x=0 in row y; walking x adds rotatedRowStep each time.
        90 -> (h - 1 - y)
        180 -> (h - 1 - y) * rw + (w - 1)
        270 -> y + (w - 1) * rw
        else -> y * rw
    }
}

fun rotatedRowStep(w: Int, h: Int, rotationCw: Int): Int {
    val rw = rotatedWidth(w, h, rotationCw)
    return when (normalizeRotation(rotationCw)) {
        // One step in source x moves down a rotated row at 90, left at 180, and up a row at 270.
        90 -> rw
        180 -> -1
        270 -> -rw
        else -> 1
    }
}

/**
 * The analysis buffer is the sensor size turned by the back-camera rotation from sensor and
 * display angles.
 */
fun analysisFrameWidth(sensorW: Int, sensorH: Int, sensorOrientation: Int, displayRotationDeg: Int): Int =
    rotatedWidth(sensorW, sensorH, backCameraFrameRotation(sensorOrientation, displayRotationDeg))

fun analysisFrameHeight(sensorW: Int, sensorH: Int, sensorOrientation: Int, displayRotationDeg: Int): Int =
    rotatedHeight(sensorW, sensorH, backCameraFrameRotation(sensorOrientation, displayRotationDeg))

/** Rotation UI → analysis buffer. */
fun backCameraFrameRotation(sensorOrientation: Int, displayRotationDeg: Int): Int =
    normalizeRotation(sensorOrientation - displayRotationDeg)

const val WANT_SHORT_SIDE = 1440

const val HARD_MIN_SHORT_SIDE = 1000

fun sizeScore(s: SizeChoice, maxAreaMp: Double): Double {
    // A 4:3 size costs about 44.4 here, which outweighs the other terms, so 16:9 sizes nearly
    // always win.
    val aspectPenalty = abs(s.aspect - 16.0 / 9.0) * 100.0
    // Below 1440 each missing 100 pixels costs 1, so a 1080 short side adds 3.6.
    val resPenalty = if (s.shortSide >= WANT_SHORT_SIDE) {
        0.0
    } else {
        (WANT_SHORT_SIDE - s.shortSide) / 100.0
    }
    // 1920x1080 is about 2.07 MP, adding about 1.04; going over maxAreaMp adds 1000, so such a
    // size wins only when nothing smaller remains.
    val mp = (s.width.toDouble() * s.height) / 1_000_000.0
    val megaPenalty = mp * 0.5
    val powerCap = if (mp > maxAreaMp) 1_000.0 else 0.0
    return aspectPenalty + resPenalty + megaPenalty + powerCap
}

/**
 * Sizes under 1000 on the short side are never picked; an empty or fully filtered list yields
 * null, and ties go to the earliest size.
 */
fun pickAnalysisSize(sizes: List<SizeChoice>, maxAreaMp: Double = 8.0): SizeChoice? =
    sizes
        .filter { it.shortSide >= HARD_MIN_SHORT_SIDE }
        .minByOrNull { sizeScore(it, maxAreaMp) }

fun previewFit(viewW: Int, viewH: Int, bufW: Int, bufH: Int, displayRotationDeg: Int): PreviewFit? {
    // Any non-positive view or buffer side gives null.
    if (viewW <= 0 || viewH <= 0 || bufW <= 0 || bufH <= 0) return null
    val longSide = maxOf(bufW, bufH).toDouble()
    val shortSide = minOf(bufW, bufH).toDouble()
    val vw = viewW.toDouble()
    val vh = viewH.toDouble()
    return when (normalizeRotation(displayRotationDeg)) {
        // The scale is the larger ratio, so the buffer covers the view; view 2400x1080 with buffer
        // 1920x1080 at 90 gives max(1.25, 1.0) = 1.25.
        90 -> PreviewFit(shortSide, longSide, maxOf(vw / longSide, vh / shortSide), -90.0)
        270 -> PreviewFit(shortSide, longSide, maxOf(vw / longSide, vh / shortSide), 90.0)
        180 -> PreviewFit(shortSide, longSide, maxOf(vw / shortSide, vh / longSide), 180.0)
        else -> PreviewFit(shortSide, longSide, maxOf(vw / shortSide, vh / longSide), 0.0)
    }
}

const val CORPUS_ASPECT = 16.0 / 9.0

const val CLOSEST_REAL_PAIR_MM = 3.97

const val DUP_ENTRY_MM = 2.5

const val ONE_DART_DRIFT_P90_MM = 3.82

const val AUTO_START_HITS = 20

const val AIM_STEP_MS = 150L

const val AIM_TARGET_FRACTION = 0.4f

const val STILL_HITS_NEEDED = 6

const val STILL_DIFF_GATE = 3.0

/**
 * A null Steady counts as zero hits.
 */
fun autoStartReady(s: Steady?): Boolean = (s?.hits ?: 0) >= AUTO_START_HITS

fun aimingSay(hits: Int, modelsReady: Boolean = true): String =
    when {
        !modelsReady -> "Getting ready — aim now, it starts by itself"
        hits >= AUTO_START_HITS -> "Starting…"
        // Remaining seconds round up: at 6 hits, 14 steps of 150 ms is 2100 ms, shown as 3s.
        hits >= STILL_HITS_NEEDED -> "Hands off — starting in ${((AUTO_START_HITS - hits) * AIM_STEP_MS + 999L) / 1000}s"
        else -> "Set the angle and hold still…"
    }

fun aimProgress(hits: Int, modelsReady: Boolean): Float =
    if (!modelsReady || hits <= 0) 0f else (hits.toFloat() / AUTO_START_HITS).coerceAtMost(1f)

fun steadyStep(prev: Steady?, diff: Double): Steady {
    // A negative diff means no comparable grid, which resets the count.
    if (diff < 0) return Steady(0, false, diff)
    // Hits count consecutive frames at or under the gate; any larger diff drops back to zero, and
    // 6 in a row marks still.
    val hits = if (diff <= STILL_DIFF_GATE) (prev?.hits ?: 0) + 1 else 0
    return Steady(hits, hits >= STILL_HITS_NEEDED, diff)
}

const val STILL_GRID = 32

fun gridDiff(prev: IntArray?, cur: IntArray): Double {
    // Returns -1 for a missing, differently sized or empty grid.
    if (prev == null || prev.size != cur.size || cur.isEmpty()) return -1.0
    var sum = 0L
    for (i in cur.indices) {
        val p = prev[i]
        // Channels are taken from the low 24 bits; bits above them are ignored.
        val a = rgbToGray8(p shr 16 and 0xff, p shr 8 and 0xff, p and 0xff)
        val q = cur[i]
        val b = rgbToGray8(q shr 16 and 0xff, q shr 8 and 0xff, q and 0xff)
        sum += if (a > b) (a - b) else (b - a)
    }
    // Result is the mean absolute gray difference per cell.
    return sum.toDouble() / cur.size
}

fun gridMaxDiff(prev: IntArray?, cur: IntArray): Int {
    if (prev == null || prev.size != cur.size || cur.isEmpty()) return -1
    var mx = 0
    for (i in cur.indices) {
        val p = prev[i]
        val a = rgbToGray8(p shr 16 and 0xff, p shr 8 and 0xff, p and 0xff)
        val q = cur[i]
        val b = rgbToGray8(q shr 16 and 0xff, q shr 8 and 0xff, q and 0xff)
        val d = if (a > b) (a - b) else (b - a)
        if (d > mx) mx = d
    }
    return mx
}

const val READ_HEARTBEAT_MS = 5_000L

const val READ_WAKE_DIFF = 12

fun shouldRunTips(maxDiff: Int, msSinceLastRun: Long, pending: Boolean = false): Boolean {
    // Checked in order: a pending run, no comparison (negative maxDiff), 5 s since the last run,
    // then a max diff of at least 12.
    if (pending) return true
    if (maxDiff < 0) return true
    if (msSinceLastRun >= READ_HEARTBEAT_MS) return true
    if (maxDiff >= READ_WAKE_DIFF) return true
    return false
}

fun clearStep(prev: ClearWatch, modelRan: Boolean, modelTips: Int, looksEmpty: Boolean): ClearWatch {
    // Anything that looks occupied, or a model run that found tips, resets the watch.
    if (!looksEmpty) return ClearWatch(false, 0)
    if (modelRan && modelTips > 0) return ClearWatch(false, 0)
    // modelSawNothing latches once the model has run during the empty streak; quiet counts
    // consecutive empty polls.
    return ClearWatch(modelSawNothing = prev.modelSawNothing || modelRan, quiet = prev.quiet + 1)
}

const val CLEAR_QUIET_POLLS = 3

fun boardIsFree(w: ClearWatch): Boolean = w.modelSawNothing && w.quiet >= CLEAR_QUIET_POLLS

fun needModelForClear(w: ClearWatch, looksEmpty: Boolean, visitClosed: Boolean): Boolean =
    !visitClosed || (looksEmpty && !w.modelSawNothing)

fun mayStartCalibration(s: Steady?, modelsReady: Boolean): Boolean =
    modelsReady && autoStartReady(s)

fun threadCandidates(cores: Int): List<Int> =
    when {
        // Lists of thread counts to try, for example 6 cores gives [6, 2] and 12 gives [12, 6, 2].
        cores <= 1 -> listOf(1)
        cores in 2..3 -> listOf(cores, 1)
        cores < 8 -> listOf(cores, 2)
        else -> listOf(cores, cores / 2, 2)
    }

fun flagEmoji(code: String?): String {
    // Null, blank or non two-letter codes give an empty string.
    val c = code?.trim()?.uppercase() ?: return ""
    if (c.length != 2) return ""
    val sb = StringBuilder()
    for (ch in c) {
        if (ch !in 'A'..'Z') return ""
        // Regional indicator symbol for the letter, written as a surrogate pair
        val base = 0x1F1E6 + (ch - 'A')
        sb.append(Character.toChars(base))
    }
    return sb.toString()
}

/**
 * Every seen tip must fall in exactly one of six outcome buckets, ghosts must be weak, and all
 * counts must be non-negative.
 */
fun siftBalances(s: Sift): Boolean =
    s.seen == s.offBoard + s.duplicate + s.failed + s.taken + s.ghost + s.stale &&
        s.weak <= s.seen && s.ghost <= s.weak &&
        s.seen >= 0 && s.weak >= 0 && s.offBoard >= 0 && s.ghost >= 0 &&
        s.stale >= 0 && s.duplicate >= 0 && s.failed >= 0 && s.taken >= 0

fun siftLine(s: Sift): String {
    // Nothing is reported unless tips were seen or the frame is blind.
    if (s.seen == 0 && !s.blind) return ""
    val out = StringBuilder()
    if (s.blind) out.append("BLIND ")
    // Any excess of raw over seen is shown as the nms count.
    val nms = s.raw - s.seen
    if (nms > 0) out.append("nms $nms ")
    out.append("tips ${s.seen}")
    if (s.weak > 0) out.append(" weak ${s.weak}")
    if (s.offBoard > 0) out.append(" off ${s.offBoard}")
    if (s.duplicate > 0) out.append(" same ${s.duplicate}")
    if (s.failed > 0) out.append(" bad ${s.failed}")
    if (s.ghost > 0) out.append(" ghost ${s.ghost}")
    if (s.stale > 0) out.append(" stale ${s.stale}")
    out.append(" new ${s.taken}")
    if (s.evid.length > 0) out.append(" evid ${s.evid}")
    if (s.seen > 0) out.append(" far ${fmt3(s.farConf)}")
    // A trailing marker flags counts that fail the balance check.
    if (!siftBalances(s)) out.append(" ?!")
    return out.toString()
}

private fun fmt3(v: Float): String = coreFormat("%.3f", v)

const val STALE_EVIDENCE = 60

const val STALE_NEAR_MM = 12.0

/**
 * A ghost is a weak tip scoring zero points.
 */
fun ghostTip(points: Int, weak: Boolean): Boolean = weak && points == 0

fun bgAdopts(countedThisRun: Int, usedEmptyRef: Boolean): Boolean =
    countedThisRun > 0 && !usedEmptyRef

fun useEmptyRef(looksEmpty: Boolean): Boolean = looksEmpty

/**
 * Falls back to the closed visit's darts only while the current visit is empty.
 */
fun <T> slotDarts(visit: List<T>, closed: List<T>?): List<T> =
    if (visit.isEmpty() && closed != null) closed else visit

fun ringReadsGreen(readingOrLocked: Boolean, calibratedThisRun: Boolean): Boolean =
    readingOrLocked && calibratedThisRun

/**
 * Negative evidence or distance falls outside both ranges, so it is never stale; evidence 30 at 5
 * mm is stale.
 */
fun staleTip(evidence: Int, nearestCountedMm: Double): Boolean =
    evidence in 0 until STALE_EVIDENCE && nearestCountedMm in 0.0..STALE_NEAR_MM
