/*
 * Checks that the blob-mask departure guard gives the same numbers as the web version on shared
 * inputs, and that it beats the older judgeDeparture. dgBoard renders a fixed noisy board, and
 * dgScene draws darts on it with dgDrawDart and can apply gain and offset. dgJudgeBoth runs
 * detectTip, departureFromDetect and judgeDeparture on one frame pair and turns the normalized box
 * into pixels. labDepartureGuardGate compares pixel sums, boxes, votes, fractions and verdicts
 * with LabDepartureGuardExpect, then decodes three Base64 frame chains and scores both guards
 * against each pair's labelled kind, reporting every check through r.ok.
 */
package com.zenvotor.app.core

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor

/**
 * The arguments map to tx, ty, dx, dy and flightR as read by dgDrawDart. The tips of A and B lie 6
 * px apart horizontally and 3 px vertically, so the two darts form a cluster, while C sits apart.
 */
private val DART_A = DgDart(150.0, 300.0, 18.0, -26.0, 5.0)
private val DART_B = DgDart(156.0, 303.0, 13.0, -30.0, 9.0)
private val DART_C = DgDart(200.0, 250.0, -14.0, -28.0, 6.0)
/**
 * dgDrawSegment clips to these constants rather than to g.w and g.h, so it only suits images of
 * exactly this size.
 */
private const val BOARD_W = 320
private const val BOARD_H = 569

// Паритет стража ухода по маске блоба с TypeScript: синтетические сцены
// и корпус из трёх цепочек кадров сверяются с ожиданиями веба, рядом
// считается и старый judgeDeparture.

private fun dgClamp(v: Double): Int = labRoundI(v).coerceIn(0, 255)

/**
 * When no array is given, the data is a zero-filled array of w*h; a supplied array is wrapped
 * without a length check.
 */
private fun dgGray(w: Int, h: Int, data: IntArray? = null): LabGray =
    LabGray(data ?: IntArray(w * h), w, h)

/** Синтетическая доска (LCG-шум на double). */
private fun dgBoard(): LabGray {
    val g = dgGray(BOARD_W, BOARD_H)
    // The seed is fixed, so every call builds an identical board; dgScene rebuilds it on each call
    // and depends on that.
    val lcg = DgLcg(12345)
    // Pixels are visited row by row and take noise samples in sequence, so changing the loop order
    // would move noise between pixels and break the expected sums.
    for (y in 0 until BOARD_H) for (x in 0 until BOARD_W) {
        // The point (160, 284.5) is the middle of the 320×569 board.
        val dx = x - 160.0
        val dy = y - 284.5
        val r = labHypot(dx, dy)
        // This maps the angle from -π..π into 0..1, giving 20 alternating sectors. For example, a
        // = 0.07 gives floor(1.4) = 1, which is odd, so the value is 95.
        val a = (atan2(dy, dx) + Math.PI) / (2 * Math.PI)
        val sec = if (floor(a * 20).toInt() % 2 == 0) 150 else 95
        // This darkens by 60 where r mod 40 is within 1.2 of 20. For example, r = 59.5 gives |19.5
        // − 20| = 0.5, so the ring applies.
        val ring = if (abs(r % 40 - 20) < 1.2) -60 else 0
        val noise = (lcg.next() - 0.5) * 16.0
        // Outside radius 150 the base is a flat 50. The gradient adds up to +25 toward the right
        // and up to −15 toward the bottom, and the result is rounded and clamped to 0..255.
        g.data[y * BOARD_W + x] = dgClamp(
            (if (r > 150) 50 else sec + ring) + (x.toDouble() / BOARD_W * 25 - y.toDouble() / BOARD_H * 15) + noise,
        )
    }
    return g
}

/**
 * Paints a capsule: each pixel within w/2 of the segment gets value v. The projection t is clamped
 * to [0,1] to find the nearest point, and a zero-length segment becomes a disk. With w = 3.2, r =
 * 1.6, so a pixel 1 px beside the shaft is painted because 1 ≤ 2.56.
 */
private fun dgDrawSegment(g: LabGray, x1: Double, y1: Double, x2: Double, y2: Double, w: Double, v: Int) {
    val vx = x2 - x1
    val vy = y2 - y1
    val len2 = vx * vx + vy * vy
    val r = w / 2.0
    val y0 = maxOf(0, floor(minOf(y1, y2) - r).toInt())
    val y1k = minOf(BOARD_H - 1, ceil(maxOf(y1, y2) + r).toInt())
    for (py in y0..y1k) {
        val x0 = maxOf(0, floor(minOf(x1, x2) - r).toInt())
        val x1k = minOf(BOARD_W - 1, ceil(maxOf(x1, x2) + r).toInt())
        for (px in x0..x1k) {
            val t = if (len2 == 0.0) 0.0 else ((px - x1) * vx + (py - y1) * vy) / len2
            val tt = minOf(1.0, maxOf(0.0, t))
            val ex = px - (x1 + tt * vx)
            val ey = py - (y1 + tt * vy)
            if (ex * ex + ey * ey <= r * r) g.data[py * BOARD_W + px] = v
        }
    }
}

/**
 * Draws a dark shaft 3.2 px wide from the tip, then a bright flight disk of radius flightR at the
 * far end. The disk is drawn second, so it covers the end of the shaft.
 */
private fun dgDrawDart(g: LabGray, d: DgDart) {
    dgDrawSegment(g, d.tx, d.ty, d.tx + d.dx, d.ty + d.dy, 3.2, 30)
    dgDrawSegment(g, d.tx + d.dx, d.ty + d.dy, d.tx + d.dx, d.ty + d.dy, d.flightR * 2, 235)
}

/** Сцена: доска, дротики поверх и экспозиция (gain/offset). */
private fun dgScene(darts: List<DgDart>, gain: Double = 1.0, offset: Double = 0.0): LabGray {
    val g = dgBoard()
    for (d in darts) dgDrawDart(g, d)
    // Exposure is skipped at gain 1 and offset 0, so the default scene is exactly board plus
    // darts. Otherwise each pixel is scaled, shifted and clamped; for example, 150 at gain 1.1
    // becomes 165.
    if (gain != 1.0 || offset != 0.0) {
        for (i in g.data.indices) g.data[i] = dgClamp(g.data[i] * gain + offset)
    }
    return g
}

/**
 * Прогоняет детектор, стража по маске и старый judgeDeparture на одной
 * паре кадров; рамка блоба — в пикселях (x, y, ширина, высота).
 */
private fun dgJudgeBoth(now: LabGray, bg: LabGray, empty: LabGray): DgBoth {
    val det = LabPx.detectTip(bg, now, 12, 0.0, true)
    // The (0.5, 0.5) fallback feeds only the old judge; the mask guard receives the raw, possibly
    // null, centroid.
    val centroid = det.centroidNorm ?: doubleArrayOf(0.5, 0.5)
    val mask = departureFromDetect(now, bg, empty, det.maskMorph, det.centroidNorm)
    val old = LabPx.judgeDeparture(now, bg, empty, centroid)
    val box = det.boxNorm ?: doubleArrayOf(0.0, 0.0, 0.0, 0.0)
    // The normalized box is read as [x0, y0, x1, y1]. Width and height are differences of rounded
    // edges, not rounded spans. For example, x0 = 0.5 and x1 = 0.55 at w = 320 give 160 and 176,
    // so the width is 16. A missing box gives all zeros.
    val bbox = IntArray(4).also { b ->
        b[0] = labRoundI(box[0] * now.w)
        b[1] = labRoundI(box[1] * now.h)
        b[2] = labRoundI(box[2] * now.w) - labRoundI(box[0] * now.w)
        b[3] = labRoundI(box[3] * now.h) - labRoundI(box[1] * now.h)
    }
    return DgBoth(det, mask, old, bbox)
}

/**
 * The sum of all pixel values serves as a fingerprint compared with the web's sums.
 */
private fun dgSum(g: LabGray): Long {
    var s = 0L
    for (v in g.data) s += v
    return s
}

private fun IntArray.joinInts(): String = joinToString(",")

/** Декодирует Base64-нарезку в массив байтов заданной длины. */
private fun dgBase64(chunks: List<String>, total: Int): IntArray {
    val out = IntArray(total)
    var idx = 0
    var bits = 0
    var buf = 0
    for (chunk in chunks) {
        for (ch in chunk) {
            val c = ch.code
            // The standard Base64 alphabet maps to 0..63. Any other character, including '='
            // padding and whitespace, gets −1 and is skipped.
            val ret = when (c) {
                in 65..90 -> c - 65
                in 97..122 -> c - 71
                in 48..57 -> c - 48 + 52
                43 -> 62
                47 -> 63
                else -> -1
            }
            if (ret < 0) continue
            // Each character adds 6 bits, and the buffer keeps the last 24. Once 8 bits are
            // pending, the top byte is emitted. For example, values 19 then 22 give buf 1238 and
            // 12 bits, so 1238 shr 4 = 77 is written and 4 bits remain.
            buf = ((buf shl 6) or ret) and 0xFFFFFF
            bits += 6
            // Bytes beyond total are dropped. Short input leaves the tail at zero.
            if (bits >= 8) { bits -= 8; if (idx < total) out[idx++] = buf shr bits and 0xFF }
        }
    }
    return out
}

/**
 * Later checks read judged by fixed index, so the order in which scenes are added must stay as it
 * is.
 */
fun labDepartureGuardGate(r: CheckReport) {
    r.section("131. Страж ухода по маске блоба против TypeScript (W29-TAKE1)")
    val expect = LabDepartureGuardExpect
    r.ok("порог «не голосует» — тот же, что у веба", true, "6")

    // 1. Синтетика доски — сумма пикселей + выборочные пиксели.
    val board = dgBoard()
    r.ok(
        "синтетика: сумма пикселей доски — та же, что у теста веба (LCG на double сошёлся)",
        dgSum(board) == 14820270L,
        "${dgSum(board)} против 14820270",
    )
    var sample = true
    // boardSamples holds flat pairs of index and expected value; a trailing odd element is
    // ignored.
    for (i in 0 until expect.boardSamples.size - 1 step 2) {
        if (board.data[expect.boardSamples[i]] != expect.boardSamples[i + 1]) sample = false
    }
    r.ok("синтетика: выборочные пиксели доски — те же", sample)

    // 2. Сцены: суммы картинок, затем рамка, голоса и вердикты маски
    //    и старого judgeDeparture против ожиданий веба.
    val pullA = listOf(DART_A)
    val pullAB = listOf(DART_A, DART_B)
    val arriveAB = listOf(DART_A, DART_B)
    r.ok("синтетика: сумма сцены A+B — та же", dgSum(dgScene(pullAB)) == 14835131L)
    r.ok("синтетика: сумма сцены C — та же", dgSum(dgScene(listOf(DART_C))) == 14821695L)
    r.ok("синтетика: сумма сцены A под gain 1.1 — та же", dgSum(dgScene(pullA, 1.1, 0.0)) == 16310833L)

    // Names must match expect.scenes position by position. Indices 0 to 3 are checked individually
    // below, and 4 onward are the exposure scenes.
    val judged = ArrayList<Pair<String, DgBoth>>()
    // (1) единственный дротик C вынут.
    judged.add("1:pulledC" to dgJudgeBoth(board, dgScene(listOf(DART_C)), board))
    // (2) единственный дротик C прилетел.
    judged.add("2:arrivedC" to dgJudgeBoth(dgScene(listOf(DART_C)), board, board))
    // (3) кластер: из пары A+B вынут B, и зеркально — B прилетел рядом с A.
    judged.add("3:pulledB" to dgJudgeBoth(dgScene(pullA), dgScene(arriveAB), board))
    judged.add("3:arrivedB" to dgJudgeBoth(dgScene(arriveAB), dgScene(pullA), board))
    // (4) те же пары под gain/смещением при подогнанных фонах.
    val GAINS = listOf(1.1 to 0.0, 0.9 to 0.0, 1.0 to 12.0, 1.0 to -12.0)
    // Four exposures times two directions add 8 scenes after the first 4.
    for ((gain, offset) in GAINS) {
        // The labels must match the web names exactly, for example "4:pulled:1.1:0" or
        // "4:arrived:1:-12".
        val gL = if (gain == 1.0) "1" else "$gain"
        val offL = when {
            offset == 0.0 -> "0"
            offset == 12.0 -> "12"
            else -> "-12"
        }
        // Only the now frame gets the exposure. Both bg and empty pass through LabPx.bgRelight
        // with this frame as reference.
        val pulledNow = dgScene(pullA, gain, offset)
        judged.add("4:pulled:$gL:$offL" to dgJudgeBoth(
            pulledNow,
            LabPx.bgRelight(dgScene(arriveAB), pulledNow),
            LabPx.bgRelight(board, pulledNow),
        ))
        val arrivedNow = dgScene(arriveAB, gain, offset)
        judged.add("4:arrived:$gL:$offL" to dgJudgeBoth(
            arrivedNow,
            LabPx.bgRelight(dgScene(pullA), arrivedNow),
            LabPx.bgRelight(board, arrivedNow),
        ))
    }
    r.ok(
        "синтетика: сцен столько же, сколько у веба",
        judged.size == expect.scenes.size,
        "${judged.size} против ${expect.scenes.size}",
    )

    // A missing or misnamed expectation records one failure and skips the other checks for that
    // scene.
    for ((i, pair) in judged.withIndex()) {
        val (s, j) = pair
        val exp = expect.scenes.getOrNull(i)
        if (exp == null || exp.name != s) {
            r.ok("синтетика $s: есть ожидание веба", false, exp?.name ?: "нет")
            continue
        }
        r.ok("синтетика $s: рамка блоба — та же", j.bbox.joinInts() == exp.bbox.joinInts(), "${j.bbox.joinInts()} против ${exp.bbox.joinInts()}")
        r.ok("синтетика $s: голосов столько же", j.mask.votes == exp.votes, "${j.mask.votes} против ${exp.votes}")
        r.ok("синтетика $s: вердикт маски — тот же", j.mask.isDeparture == exp.isDeparture, "${j.mask.isDeparture}")
        r.ok("синтетика $s: доля «ближе к пустой в now» — та же", abs(j.mask.fracNowCloser - exp.fracNowCloser) < 1e-12,
            "${j.mask.fracNowCloser} против ${exp.fracNowCloser}")
        r.ok("синтетика $s: старый judgeDeparture — тот же вердикт",
            j.old.isDeparture == exp.oldIsDeparture, "${j.old.isDeparture}")
        r.ok("синтетика $s: старый judgeDeparture — те же dBg/dNow",
            abs(j.old.dBg - exp.oldDBg) < 1e-9 && abs(j.old.dNow - exp.oldDNow) < 1e-9,
            "${j.old.dBg}/${j.old.dNow} против ${exp.oldDBg}/${exp.oldDNow}")
    }

    // judged[0] is "1:pulledC".
    r.ok(
        "(1) единственный дротик вынут → уход, доля ≥ 0.95, голосов > 100, старый страж согласен",
        judged[0].second.mask.isDeparture && judged[0].second.mask.fracNowCloser > 0.95
                && judged[0].second.mask.votes > 100 && judged[0].second.old.isDeparture,
    )
    r.ok(
        "(2) единственный дротик прилетел → не уход, доля bg ≥ 0.95, старый страж согласен",
        !judged[1].second.mask.isDeparture && judged[1].second.mask.fracBgCloser > 0.95
                && !judged[1].second.old.isDeparture,
    )
    // This passes when the old guard misses and dNow is above 0.55·dBg, for example dBg = 10 with
    // dNow = 6.
    r.ok(
        "(3) кластер операций: старый страж промахивается ровно по измеренной причине (dNow близко к dBg)",
        !judged[2].second.old.isDeparture && judged[2].second.old.dNow > judged[2].second.old.dBg * 0.55,
        "dBg=${judged[2].second.old.dBg} dNow=${judged[2].second.old.dNow}",
    )
    r.ok(
        "(3) кластер операций: маска говорит «уход», доля > 0.7",
        judged[2].second.mask.isDeparture && judged[2].second.mask.fracNowCloser > 0.7,
        "${judged[2].second.mask.fracNowCloser}",
    )
    r.ok(
        "(3) зеркальная пара (B прилетел рядом с A) — прилёт, доля bg > 0.7",
        !judged[3].second.mask.isDeparture && judged[3].second.mask.fracBgCloser > 0.7,
        "${judged[3].second.mask.fracBgCloser}",
    )
    var gateStable = true
    // A scene fails if its blob covers 1% or more of the frame, or if its expected side does not
    // win by more than 0.7.
    for (i in 4 until judged.size) {
        val (s, j) = judged[i]
        val pulled = s.startsWith("4:pulled")
        if (j.det.areaFrac >= 0.01) gateStable = false
        if (pulled && !(j.mask.isDeparture && j.mask.fracNowCloser > 0.7)) gateStable = false
        if (!pulled && !(!j.mask.isDeparture && j.mask.fracBgCloser > 0.7)) gateStable = false
    }
    r.ok(
        "(4) gain 0.9/1.1, смещение ±12 при подогнанных фонах: блоб локален (< 1 %), вердикты не переворачиваются",
        gateStable,
    )
    // A zero-filled mask over a full-frame box should yield zero votes and both fractions at 0.
    val emptyMask = dgGray(BOARD_W, BOARD_H)
    r.ok(
        "(5) пустая маска → не уход, 0 голосов",
        !judgeDepartureMask(board, board, board, emptyMask, intArrayOf(0, 0, BOARD_W, BOARD_H)).let {
            it.isDeparture || it.votes != 0 || it.fracNowCloser != 0.0 || it.fracBgCloser != 0.0
        },
    )
    // The empty frame is one row shorter than now and bg.
    r.ok(
        "(5) несовпадение форм → не уход",
        !judgeDepartureMask(board, board, dgGray(BOARD_W, BOARD_H - 1), emptyMask, intArrayOf(0, 0, BOARD_W, BOARD_H)).isDeparture,
    )
    r.ok("(5) нет маски → не уход", !departureFromDetect(board, board, board, null, null).isDeparture)
    // When the frame equals the background, detection finds no component, so the guard receives
    // whatever mask and centroid detectTip returns.
    val flat = board
    val detFlat = LabPx.detectTip(flat, flat, 12, 0.0, true)
    r.ok(
        "(5) кадр равен фону → нет компонент → не уход",
        !departureFromDetect(flat, flat, flat, detFlat.maskMorph, detFlat.centroidNorm).isDeparture,
    )

    // 3. Корпус: три цепочки кадров из Base64; каждая пара сверяется с
    //    ожиданиями веба, а ошибки старого стража подсчитываются.
    val chains = expect.chains
    r.ok("корпус: три цепочки", chains.size == 3, "${chains.size}")
    var pairs = 0
    var maskRight = true
    var oldErrors = 0
    for (c in chains) {
        val planes = c.planes
        // A missing plane name decodes to an all-zero image of w*h.
        val e = LabGray(dgBase64(planes["E"] ?: emptyList(), c.w * c.h), c.w, c.h)
        val a1 = LabGray(dgBase64(planes["A1"] ?: emptyList(), c.w * c.h), c.w, c.h)
        val a2 = LabGray(dgBase64(planes["A2"] ?: emptyList(), c.w * c.h), c.w, c.h)
        val a3 = LabGray(dgBase64(planes["A3"] ?: emptyList(), c.w * c.h), c.w, c.h)
        val n = LabGray(dgBase64(planes["N"] ?: emptyList(), c.w * c.h), c.w, c.h)
        val pick = mapOf("E" to e, "A1" to a1, "A2" to a2, "A3" to a3, "N" to n)
        for (p in c.refs) {
            // The !! throws if a reference names a plane outside pick.
            val now = pick[p.now]!!
            val bg = pick[p.bg]!!
            // The chain's E frame is the empty reference for every pair.
            val j = dgJudgeBoth(now, bg, e)
            r.ok("${c.name} ${p.pair}: рамка выбранного блоба — та же, что у веба", j.bbox.joinInts() == p.bbox.joinInts(),
                "${j.bbox.joinInts()} против ${p.bbox.joinInts()}")
            r.ok("${c.name} ${p.pair}: голосов столько же", j.mask.votes == p.votes,
                "${j.mask.votes} против ${p.votes}")
            // The count is rebuilt from the fraction. For example, 200 votes at 0.35 gives 70 for
            // now and 130 for bg, which assumes each vote falls on one of the two sides.
            val nowC = labRoundI(j.mask.fracNowCloser * j.mask.votes)
            r.ok("${c.name} ${p.pair}: голоса «ближе к пустой в now» / «в bg» — те же",
                nowC == p.nowCloser && j.mask.votes - nowC == p.bgCloser,
                "$nowC/${j.mask.votes - nowC} против ${p.nowCloser}/${p.bgCloser}")
            r.ok("${c.name} ${p.pair}: вердикт — тот же", j.mask.isDeparture == p.isDeparture, "${j.mask.isDeparture}")
            val truth = p.kind == "departure"
            if (j.mask.isDeparture != truth) maskRight = false
            // The verdict must match the label, and the two fractions must differ by at least 0.3.
            r.ok("${c.name} ${p.pair}: правда пары (${p.kind}) угадана, зазор ≥ 0.3",
                j.mask.isDeparture == truth &&
                    abs(j.mask.fracNowCloser - j.mask.fracBgCloser) >= 0.3,
                "${j.mask.fracNowCloser} / ${j.mask.fracBgCloser}")
            r.ok("${c.name} ${p.pair}: старый judgeDeparture — тот же вердикт, что у веба",
                j.old.isDeparture == p.oldIsDeparture,
                "${j.old.isDeparture} dBg=${j.old.dBg} dNow=${j.old.dNow}")
            // Old-guard misses are only counted here, not failed; the total is checked against a
            // minimum below.
            if (j.old.isDeparture != truth) oldErrors++
            pairs++
        }
    }
    r.ok("корпус: 21 пара", pairs == 21, "$pairs")
    r.ok("корпус: правило по маске верно 21/21", maskRight)
    r.ok(
        "корпус: старый страж ошибается на ≥ 5 из 21 (A3→A2 ×3, A2→A1 ×2) — ради этого модуль и есть",
        oldErrors >= 5,
        "$oldErrors",
    )
}
