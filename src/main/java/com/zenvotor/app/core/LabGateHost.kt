/*
 * Checks that the host's pixel code matches the lab reference, then plays a scripted sequence of
 * frames through LabEye and compares the darts it scores with the labels the canvas geometry
 * gives. pixelsPart feeds the same random ARGB frames to LabHostPx and, after argbToBgr, to the
 * LabPx BGR path, and counts mismatches. hRender draws each HSpec from hScript onto a noisy board
 * background. hPlay wires HWorld, HHost, HFrames and HNet around one LabEye, steps it frame by
 * frame and collects the events. labHostGate runs hPlay with different confidences and tiers.
 */
package com.zenvotor.app.core

/**
 * Хостовая обвязка гейта 127: пиксельная геометрия хоста сверяется с
 * лабораторной, затем сценарий кадров прогоняется через [LabEye], и
 * засчитанные дротики сравниваются с очками геометрии.
 */

// ═══════════════════════════════════════════════════════════════════════
// Ч.A — пиксельная геометрия: RGBA/ARGB → BGR → cv2-геометрия.
// ═══════════════════════════════════════════════════════════════════════

/** [n] случайных непрозрачных ARGB-пикселей. */
private fun hRand(r: LabRng, n: Int): IntArray =
    IntArray(n) { Math.floor(r.next() * 16777216).toInt() or 0xff000000.toInt() }

/** Вырезает из ARGB-кадра шириной [w] окно [cw]×[ch] с углом ([x0], [y0]) как BGR-байты. */
private fun argbToBgr(a: IntArray, w: Int, x0: Int, y0: Int, cw: Int, ch: Int): IntArray {
    // Output is packed BGR, three ints per pixel in row order; the low byte of an ARGB pixel is
    // blue, so it goes first.
    val out = IntArray(cw * ch * 3)
    var o = 0
    for (y in 0 until ch) for (x in 0 until cw) {
        val p = a[(y0 + y) * w + x0 + x]
        out[o] = p and 0xff
        out[o + 1] = (p shr 8) and 0xff
        out[o + 2] = (p shr 16) and 0xff
        o += 3
    }
    return out
}

/**
 * ARGB-пиксели хоста против BGR-пути [LabPx]: малый серый, квадрат модели,
 * окно формы, полоса доски и сторож экспозиции.
 */
private fun pixelsPart(r: CheckReport) {
    // Fixed seed, so every run sees the same pixels; all draws below share this one stream, so
    // reordering them changes the data each check sees.
    val rng = LabRng(0x7f)
    // Малый серый — побайтное равенство с лабораторным.
    for ((sw, sh) in arrayOf(97 to 173, 360 to 640, 450 to 800)) {
        val px = hRand(rng, sw * sh)
        val mine = LabHostPx.smallGray(px, sw, sh)
        val theirs = LabPx.toSmallGray(argbToBgr(px, sw, 0, 0, sw, sh), sw, sh)
        r.ok(
            "малый серый ${sw}×$sh равен лабораторному",
            mine.w == theirs.w && mine.h == theirs.h && mine.data.contentEquals(theirs.data),
            "${mine.w}×${mine.h} против ${theirs.w}×${theirs.h}",
        )
    }
    // Квадрат модели из полосы кадра — побайтно равен cv2-выборке из той же
    // полосы.
    val band = hRand(rng, 300 * 500)
    // Frame rows 40 to 419 of the 300-wide band are squeezed into a lb.size square; argbToBgr on
    // the line after uses the same window so both paths read the same pixels.
    val lb = letterboxParams(300, 380, 128)
    val ours = LabHostPx.letterbox(band, 300, 0, 40, 300, 380, lb, 114)
    val bgr = argbToBgr(band, 300, 0, 40, 300, 380)
    val sub = LabPx.resizeBilinearBGR(bgr, 300, 380, lb.nw, lb.nh)
    var mismatch = 0
    for (yy in 0 until lb.size) for (xx in 0 until lb.size) {
        val got = ours[yy * lb.size + xx]
        // Inside the content rectangle offset by padx and pady, the expected pixel is the resized
        // BGR sample repacked as opaque ARGB. Outside it, the expected pixel is the pad value 114
        // passed above, which is 0x72 in each channel.
        val want = if (
            xx in lb.padx until lb.padx + lb.nw &&
            yy in lb.pady until lb.pady + lb.nh
        ) {
            val i = ((yy - lb.pady) * lb.nw + (xx - lb.padx)) * 3
            (0xff shl 24) or (sub[i + 2] shl 16) or (sub[i + 1] shl 8) or sub[i]
        } else {
            0xff727272.toInt()
        }
        if (got != want) mismatch++
    }
    r.ok(
        "квадрат модели из полосы кадра равен cv2-выборке той же полосы",
        mismatch == 0,
        "расхождений $mismatch из ${lb.size * lb.size}",
    )
    // Окно формы та же дорога, только с выходной прозрачностью: квадрат 220×220
    // кадра → 83×83.
    val sh = hRand(rng, 400 * 300)
    // Frame square 220×220 at (150, 60) scaled to 83×83; the result is RGBA bytes, four per pixel.
    val got = LabHostPx.windowRgba(sh, 400, 150, 60, 220, 83)
    val sub2 = LabPx.resizeBilinearBGR(
        argbToBgr(sh, 400, 150, 60, 220, 220), 220, 220, 83, 83,
    )
    var shMismatch = 0
    for (i in 0 until 83 * 83) {
        // Channel 0 of the RGBA output must equal the last BGR byte (red), and alpha must be 255.
        if (got[i * 4] != sub2[i * 3 + 2] || got[i * 4 + 1] != sub2[i * 3 + 1] ||
            got[i * 4 + 2] != sub2[i * 3] || got[i * 4 + 3] != 255
        ) shMismatch++
    }
    r.ok(
        "окно формы RGBA равно cv2-выборке того же квадрата",
        shMismatch == 0,
        "расхождений $shMismatch",
    )
    // Полоса доски и окно формы в координатах кадра.
    val band2 = LabHostPx.boardBand(2560)
    // The message gives the range end as 2430, and 330 + 2100 = 2430, so the second element is
    // checked as a length.
    r.ok(
        "полоса доски 1440×2560 — 330…2430, как у веба",
        band2[0] == 330 && band2[1] == 2100, "${band2[0]} + ${band2[1]}",
    )
    // With the centre at 0.5, the centre is 720, 1280; minus half of 1024 gives the corner 208,
    // 768.
    val win = LabHostPx.shapeWindow(0.5, 0.5, 1440, 2560)
    r.ok(
        "окно формы 1440×2560 — 1024 px кадра в 384 px плоскости",
        win[2] == 1024 && win[3] == 384 && win[0] == 208 && win[1] == 768,
        win.joinToString(","),
    )
    // Here 0.01 × 1440 − 512 is below zero, so x becomes 0. Also 0.99 × 2560 − 512 = 2022 would
    // overrun the frame, so y becomes 2560 − 1024 = 1536.
    val edgeWin = LabHostPx.shapeWindow(0.01, 0.99, 1440, 2560)
    r.ok(
        "у края окно прижато к кадру",
        edgeWin[0] == 0 && edgeWin[1] == 1536, edgeWin.joinToString(","),
    )
    // Сторож экспозиции: ровный сдвиг против местного пятна.
    val base = LabGray(IntArray(400) { 60 + it % 13 }, 20, 20)
    val shift = LabGray(IntArray(400) { base.data[it] + 20 }, 20, 20)
    val spot = LabGray(IntArray(400) { if (it < 120) base.data[it] + 70 else base.data[it] }, 20, 20)
    r.ok("сторож экспозиции: ровный сдвиг на 20 — экспозиция", LabHostPx.aeSuspect(base, shift))
    r.ok("сторож экспозиции: местное пятно — не экспозиция", !LabHostPx.aeSuspect(base, spot))
}

// ═══════════════════════════════════════════════════════════════════════
// Ч.B — дубль камеры: сцена → кадр.
// ═══════════════════════════════════════════════════════════════════════

private const val GCX = 360.0 // центр доски на холсте
private const val GCY = 630.0
private const val GPPM = 1.5 // пикселей холста на мм
private const val GW = 720
private const val GH = 1260 // холст как кадр
private const val FLIGHT = -166 // цвет оперения

/**
 * Built once, GW×GH values. Points beyond 170 mm from the centre get a dim striped background.
 * Inside, a checkerboard of 20 mm squares alternates 72 and 188. A fixed pattern term adds −14 to
 * +14 on top.
 */
private val HBG: IntArray by lazy { // фон доски с шумом
    IntArray(GW * GH) { i ->
        val x = i % GW
        val y = i / GW
        val mx = (x - GCX) / GPPM
        val my = -(y - GCY) / GPPM
        val base = if (mx * mx + my * my > 170.0 * 170.0) {
            45 + (y * 2 + x) % 7
        } else {
            if (((Math.floor(mx / 20.0).toInt() + Math.floor(my / 20.0).toInt()) and 1) == 0) 72 else 188
        }
        base + (x * 3 + y * 2) % 29 - 14
    }
}

private val HA = HDart(300.0, 560.0, 36.0, 63.0)
private val HB = HDart(445.0, 705.0, -40.0, 60.0)
private val HC = HDart(372.0, 475.0, 30.0, 62.0)

/**
 * Paints a capsule: every pixel within rad of the segment gets color. Each pixel is projected onto
 * the segment with t clamped to 0..1, so the ends are round. A zero-length segment becomes a disc.
 * The scanned box is clamped to the canvas.
 */
private fun hSeg(
    pixels: IntArray, x0: Double, y0: Double, x1: Double, y1: Double,
    rad: Double, color: Int,
) {
    val dx = x1 - x0
    val dy = y1 - y0
    val len2 = dx * dx + dy * dy
    val xa = maxOf(0, Math.floor(minOf(x0, x1) - rad).toInt())
    val xb = minOf(GW - 1, Math.ceil(maxOf(x0, x1) + rad).toInt())
    val ya = maxOf(0, Math.floor(minOf(y0, y1) - rad).toInt())
    val yb = minOf(GH - 1, Math.ceil(maxOf(y0, y1) + rad).toInt())
    for (y in ya..yb) for (x in xa..xb) {
        var t = if (len2 == 0.0) 0.0 else ((x - x0) * dx + (y - y0) * dy) / len2
        t = maxOf(0.0, minOf(1.0, t))
        val px = x0 + t * dx
        val py = y0 + t * dy
        if ((x - px) * (x - px) + (y - py) * (y - py) <= rad * rad) pixels[y * GW + x] = color
    }
}

/** Кадр [n] сцены [spec] на холсте GW×GH, записанный в [out]. */
fun hRender(spec: HSpec, n: Int, out: IntArray) {
    for (i in 0 until GW * GH) {
        // The hash of pixel index and frame number adds −2 to +1 of per-frame noise, so
        // consecutive frames of a still scene are not byte-identical.
        out[i] = grey(HBG[i] + (((i * 73856093) xor (n * 19349663)) ushr 7 and 3) - 2)
    }
    for ((i, d) in spec.darts.withIndex()) {
        // Only the most recently added dart wobbles, and only its tail x moves; the tip stays
        // fixed.
        val last = i == spec.darts.size - 1
        val wob = if (last) spec.wob else 0.0
        val px = d.tx + d.dx + wob
        val py = d.ty + d.dy
        hSeg(out, d.tx, d.ty, px, py, 5.0, grey(0x1e)) // стержень
        // The flight starts at the tail and extends 0.4 of the shaft vector beyond it, with radius
        // 15.
        hSeg(out, px, py, px + d.dx * 0.4, py + d.dy * 0.4, 15.0, FLIGHT) // оперение
    }
    spec.flying?.let { f ->
        hSeg(out, f[0], f[1], f[0] + 27, f[1] + 40, 18.0, FLIGHT) // летящий дротик
    }
    if (spec.hand > 0) {
        // The hand is a textured block over columns 90 to 629, growing down from row 640 by 4 rows
        // per unit. For example, hand 40 covers rows 640 to 799, and the height is capped at GH.
        val top = minOf(GH, 640 + spec.hand * 4)
        for (y in 640 until top) for (x in 90 until 630) {
            out[y * GW + x] = grey(140 + (x * 7 + y * 3) % 21)
        }
    }
}

/** Сценарий кадров: пустая доска, три падения, рука над доской, рука ушла. */
fun hScript(): List<HSpec> {
    val s = mutableListOf<HSpec>()
    fun push(n: Int, f: (Int) -> HSpec) = repeat(n) { s.add(f(it)) }
    // Each landing is 3 frames of the dart in flight, 5 wobble frames, then 36 still frames. The
    // flying position starts 135 right of and 180 above the tail, then closes in by 45 and 54 per
    // frame.
    fun land(stuck: List<HDart>, d: HDart) {
        push(3) { i ->
            HSpec(stuck, 0.0, doubleArrayOf(d.tx + d.dx + (3 - i) * 45.0, d.ty + d.dy - 180 + i * 54.0), 0)
        }
        val wobs = doubleArrayOf(9.0, -9.0, 4.5, -4.5, 0.0)
        push(5) { i -> HSpec(stuck + d, wobs[i], null, 0) }
        push(36) { HSpec(stuck + d, 0.0, null, 0) }
    }
    push(40) { HSpec(emptyList(), 0.0, null, 0) } // пустая доска
    land(emptyList(), HA)
    land(listOf(HA), HB)
    land(listOf(HA, HB), HC)
    push(10) { HSpec(listOf(HA, HB, HC), 0.0, null, 0) } // доска полна
    push(10) { i -> HSpec(listOf(HA, HB, HC), 0.0, null, 40 + i * 8) } // рука над доской
    // Dart lists are empty while the hand value drops from 110 to 20, so the darts vanish while
    // the board is still covered.
    push(6) { i -> HSpec(emptyList(), 0.0, null, 110 - i * 18) } // рука уходит
    push(60) { HSpec(emptyList(), 0.0, null, 0) }
    return s
}

// ═══════════════════════════════════════════════════════════════════════
// Ч.C — прогон: кадры → глаз → события.
// ═══════════════════════════════════════════════════════════════════════

private fun grey(v: Int): Int {
    // Clamped to 0..255 and replicated into opaque R, G and B.
    val g = v.coerceIn(0, 255)
    return 0xff000000.toInt() or (g shl 16) or (g shl 8) or g
}

private fun hPlay(needleConf: Float, tier: LabTier, flightConf: Float = 0.32f): HRun {
    val world = HWorld(hScript())
    val host = HHost(world)
    val eye = LabEye(host, HFrames(world), tier)
    val net = HNet(world, needleConf, flightConf)
    eye.infer = EyeInfer(net, { host.nanoTime() })
    // Калибровка — та же матрица, по которой нарисован холст.
    eye.adoptCalibration(
        LabCalib(doubleArrayOf(GPPM, 0.0, GCX, 0.0, -GPPM, GCY, 0.0, 0.0, 1.0), 0.0, 720.0, 1260.0),
    )
    // The script holds 258 frames, so the bound is never reached. Once world.n + 1 hits the script
    // end, the remaining iterations just skip readTurn.
    repeat(10_000) {
        if (world.n + 1 >= world.script.size) return@repeat
        eye.readTurn(0)
    }
    // Only DartScored labels, in event order, are compared; BoardClear events are counted
    // separately.
    val scored = world.events.filterIsInstance<EngineEvent.DartScored>().map { it.label }
    var boardClear = 0
    for (ev in world.events) if (ev is EngineEvent.BoardClear) boardClear++
    return HRun(scored, boardClear, eye.counts(), net.calls)
}

/** Ожидаемая метка дротика по геометрии холста. */
private fun hWant(d: HDart): String = scoreTip(
    d.tx, d.ty, doubleArrayOf(1.5, 0.0, 360.0, 0.0, -1.5, 630.0, 0.0, 0.0, 1.0), 0.0, null, null,
).label

fun labHostGate(r: CheckReport) {
    r.section("127. Лаборатория в ядре: обвязка «кадр → модель → бросок» (W29-LAB3)")
    pixelsPart(r)

    // Labels are listed in landing order, A, B, C, matching the order in which hScript drops the
    // darts.
    val want = listOf(hWant(HA), hWant(HB), hWant(HC))

    val good = hPlay(needleConf = 0.85f, tier = LabTier(dualBranch = true))
    r.ok(
        "уверенная модель: засчитаны ровно три дротика с очками геометрии",
        good.scored == want, "${good.scored} против $want",
    )
    r.ok(
        "уверенная модель: после выемки ход отдан",
        good.boardClear >= 1, "переходов ${good.boardClear}",
    )
    // A missing "dual" key maps to −1, so the check fails unless the counter exists and is zero.
    r.ok(
        "уверенная модель: вторая ветка не гонялась",
        (good.counts["dual"] ?: -1) == 0, "${good.counts}",
    )
    r.ok(
        "плоскость формы строилась, кадры «до» были под рукой",
        (good.counts["shape"] ?: 0) >= 3
                && (good.counts["beforeMiss"] ?: 1) == 0, "${good.counts}",
    )
    // The missing-key fallback of 99 makes an absent counter fail both bounds.
    r.ok(
        "кадры «до» освобождаются: после выемки их держится не больше трёх",
        (good.counts["held"] ?: 99) <= 3
                && (good.counts["heldPeak"] ?: 99) <= 8, "${good.counts}",
    )

    // Неуверенная основная ветка: отвечает полоса доски, счёт тот же.
    val slow = hPlay(needleConf = 0.4f, tier = LabTier(dualBranch = true))
    r.ok(
        "неуверенная основная ветка: отвечает полоса доски, счёт тот же",
        slow.scored == want && (slow.counts["dual"] ?: 0) >= 3,
        "${slow.scored} · ${slow.counts}",
    )

    // Вторая ветка выключена: один прогон на вопрос.
    val via = hPlay(needleConf = 0.4f, tier = LabTier(dualBranch = false))
    // With dualBranch off, the net's own call count must equal the eye's "infer" count, meaning
    // one model call per query.
    r.ok(
        "вторая ветка выключена: прогонов ровно столько, сколько вопросов, счёт тот же",
        via.scored == want && (via.counts["dual"] ?: -1) == 0
                && via.calls == (via.counts["infer"] ?: -1),
        "${via.scored} · ${via.calls} вызовов · ${via.counts}",
    )

    // Оперение увереннее иглы: с плоскостью формы и без неё.
    val withShape = hPlay(needleConf = 0.45f, tier = LabTier(dualBranch = false), flightConf = 0.7f)
    r.ok(
        "оперение уверенней иглы: с плоскостью формы засчитаны иглы",
        withShape.scored == want, "${withShape.scored} против $want",
    )
    // This is the same run as withShape, with only shapeChannel turned off. The check passes only
    // when the scores differ from the geometry labels.
    val noShape = hPlay(needleConf = 0.45f, tier = LabTier(dualBranch = false, shapeChannel = false), flightConf = 0.7f)
    r.ok(
        "и без плоскости формы тот же прогон ошибается — канал не декорация",
        noShape.scored != want, "${noShape.scored}",
    )
}
