/*
 * Builds deterministic test inputs from seeded LabRng streams and runs LabPx pixel routines on
 * them. Inputs include gray planes, BGR and BGRA buffers, and synthetic dart scenes drawn with
 * drawSeg. Each value depends on the exact order of next() calls. Results are reduced to strings
 * through describeGray, planeHash, quantArray and labQ, so a whole image compares as its size plus
 * a hash. labPixelCases collects the named results in a fixed order. labPixelsGate then compares
 * them by index with LabGateExpect.pixels, matching both the case name and the serialized value.
 */
package com.zenvotor.app.core

import kotlin.math.max
import kotlin.math.min

/**
 * Лаборатория (W29-LAB1): кейсы разбора пикселей ядра сверяются с
 * контрольными значениями лаборатории TypeScript.
 *
 * Генераторы сцен строятся только через floor, quantCos/quantSin и
 * labRound. LabRng.next нельзя переставлять: каждый вызов потребляет
 * следующее значение потока, иначе поплывут все входы.
 */

/** Псевдослучайное целое из [0, n): floor() от одного next(). */
private fun randomInt(r: LabRng, n: Int): Int =
    kotlin.math.floor(r.next() * n).toInt()

/**
 * Rounding cos·1e9 through labRound keeps nine decimal places, so tiny floating differences in cos
 * cannot shift the derived endpoints; quantSin below does the same for sin.
 */
private fun quantCos(a: Double): Double = labRound(kotlin.math.cos(a) * 1e9) / 1e9
private fun quantSin(a: Double): Double = labRound(kotlin.math.sin(a) * 1e9) / 1e9

/** Серый фон сцены:
 *  clampB(base + floor(r()*spread) + ((x*3+y)%17)) */
private fun randPlane(r: LabRng, w: Int, h: Int, base: Int, spread: Int): LabGray {
    // Planes are row-major: pixel (x, y) sits at index y*w + x.
    val data = IntArray(w * h)
    for (y in 0 until h) for (x in 0 until w) {
        // Each pixel consumes exactly one next() in row order. For base 100, spread 25 at x=5,
        // y=2, the pattern term is (15+2)%17 = 0, so v falls in 100..124. Elsewhere the pattern
        // adds 0..16 before clamping.
        val v = base + randomInt(r, spread) + ((x * 3 + y) % 17)
        data[y * w + x] = clampB(v)
    }
    return LabGray(data, w, h)
}

/**
 * The data array is copied, so drawing or noise applied to the copy leaves the source plane
 * untouched.
 */
private fun copyG(g: LabGray) = LabGray(g.data.copyOf(), g.w, g.h)

/** Отрезок толщины rad: пиксели в пределах rad от отрезка получают value. */
private fun drawSeg(g: LabGray, x0: Double, y0: Double, x1: Double, y1: Double,
                    rad: Double, value: Int) {
    val dx = x1 - x0
    val dy = y1 - y0
    val len2 = dx * dx + dy * dy
    // The scan covers only the segment's bounding box grown by rad and clipped to the image, so
    // endpoints outside the frame are handled.
    var x = max(0, kotlin.math.floor(minOf(x0, x1) - rad).toInt())
    val xb = minOf(g.w - 1, kotlin.math.ceil(maxOf(x0, x1) + rad).toInt())
    var y = max(0, kotlin.math.floor(minOf(y0, y1) - rad).toInt())
    val yb = minOf(g.h - 1, kotlin.math.ceil(maxOf(y0, y1) + rad).toInt())
    for (yy in y..yb) for (xx in x..xb) {
        // t is the pixel's projection onto the segment, normalized by the squared length. A
        // zero-length segment collapses to the point (x0, y0) and avoids dividing by zero.
        var t = if (len2 == 0.0) 0.0
        else ((xx - x0) * dx + (yy - y0) * dy) / len2
        // Clamping t to [0, 1] measures distance to the nearest point of the segment rather than
        // the infinite line, which gives rounded caps at both ends.
        if (t < 0.0) t = 0.0
        if (t > 1.0) t = 1.0
        val px = xx - (x0 + t * dx)
        val py = yy - (y0 + t * dy)
        // Squared distances are compared, so no square root is taken; pixel centres are the
        // integer coordinates.
        if (px * px + py * py <= rad * rad) g.data[yy * g.w + xx] = value
    }
}

/** Шум сцены: clampB(v + floor(r()*(2amp+1)) - amp). */
private fun noisy(r: LabRng, g: LabGray, amp: Int): LabGray {
    val out = copyG(g)
    for (i in out.data.indices) {
        // randomInt yields 0..2amp, so subtracting amp gives a symmetric offset: for amp 2 it is
        // −2..2, before clamping.
        out.data[i] = clampB(out.data[i] + randomInt(r, 2 * amp + 1) - amp)
    }
    return out
}

/** Сцена: фон, шумный кадр и дарт из двух отрезков (тёмное тело и светлое оперение). */
private fun scene(seed: Int, w: Int, h: Int): LabScene {
    val r = LabRng(seed)
    // The order of draws is fixed: background, noise, tip position, angle, then length. Moving any
    // of them changes every later value.
    val bgG = randPlane(r, w, h, 100, 25)
    val curG = noisy(r, bgG, 2)
    val margin = 10
    // The margin keeps the start point at least 10 px inside each edge: for w = 120, tax lies in
    // 10..109.
    val tax = (margin + randomInt(r, w - 2 * margin)).toDouble()
    val tay = (margin + randomInt(r, h - 2 * margin)).toDouble()
    val ang = r.next() * 2 * kotlin.math.PI
    val axis = 18 + randomInt(r, 20)
    val tbx = tax + axis * quantCos(ang)
    val tby = tay + axis * quantSin(ang)
    val dlen = 8
    // The radius depends on seed parity: odd seeds give 1.2 + 1.3 = 2.5, even seeds give 1.2. The
    // dark value 35 is drawn only on curG, so bgG stays free of the dart.
    drawSeg(curG, tax, tay, tbx, tby, 1.2 + (seed % 2) * 1.3, 35)
    // The bright part continues 8 px past the dark segment's end in the same direction. Because it
    // is drawn second, it overwrites dark pixels near that end.
    drawSeg(curG, tbx, tby, tbx + quantCos(ang) * dlen, tby + quantSin(ang) * dlen,
        4.5, 215)
    // The third and fourth arguments carry the dark segment's start and end points, in scene
    // coordinates.
    return LabScene(bgG, curG, doubleArrayOf(tax, tay), doubleArrayOf(tbx, tby))
}

// ---- сериализация ---------------------------------------------------------

/** FNV-1a по двум младшим байтам каждого значения массива. */
private fun planeHash(d: IntArray): String {
    // h is an Int, so the multiplications wrap modulo 2^32, as the hash requires.
    var h = 0x811c9dc5.toInt()
    for (v in d) {
        h = h xor (v and 0xff)
        h = h * 0x01000193
        // ushr 8 isolates the second byte. Any bits above 16 are ignored, and for values in 0..255
        // this byte is zero.
        h = h xor (v ushr 8 and 0xff)
        h = h * 0x01000193
    }
    return hex8(h)
}

/**
 * A null array serializes as "null"; otherwise the quantized values are joined with ";".
 */
private fun quantArray(a: DoubleArray?): String = a?.joinToString(";") { labQ(it) } ?: "null"

/**
 * The float values are widened to Double for labQ, then the joined string is hashed with labFnv,
 * so a whole distance map becomes one digest.
 */
private fun quantFloats(a: FloatArray): String = labFnv(a.joinToString(",") { labQ(it.toDouble()) })

/**
 * The result is width, "x", height, a colon, then planeHash of the data, so planes of equal
 * content but different shape never match.
 */
private fun describeGray(p: LabGray?): String =
    if (p == null) "null" else "${p.w}x${p.h}:${planeHash(p.data)}"

/** Кейсы разбора пикселей: имя кейса и сериализованный результат. */
fun labPixelCases(): List<Pair<String, String>> {
    // Case order matters because the gate pairs results with expectations by index.
    val cases = LabCases()
    val px = LabPx

    // 1. Досборка гаусса.
    for ((w, h, seed) in listOf(Triple(1, 1, 1), Triple(2, 3, 2), Triple(4, 4, 3),
        Triple(5, 7, 4), Triple(33, 21, 5))) {
        // Base 0 with spread 256 covers the full byte range; the pattern term can push values past
        // 255, and clampB folds those to 255. The 1x1 size checks the smallest plane.
        val g = randPlane(LabRng(seed), w, h, 0, 256)
        cases.add("gaussian5 ${w}x$h", listOf(describeGray(px.gaussian5(g))))
    }

    // 2. Ядра кадра.
    val r2 = LabRng(11)
    // The buffer consumes 97·61·3 draws from one stream. It feeds both a downscale (37x23) and an
    // upscale (150x90).
    val bgr = IntArray(97 * 61 * 3) { randomInt(r2, 256) }
    cases.add("bgrToGray", listOf(describeGray(px.bgrToGray(bgr, 97, 61))))
    cases.add("resizeBilinearBGR 37x23",
        listOf(planeHash(px.resizeBilinearBGR(bgr, 97, 61, 37, 23))))
    cases.add("resizeBilinearBGR 150x90",
        listOf(planeHash(px.resizeBilinearBGR(bgr, 97, 61, 150, 90))))
    cases.add("toSmallGray 40",
        listOf(describeGray(px.toSmallGray(bgr, 97, 61, 40))))
    cases.add("bgrToSat", listOf(describeGray(px.bgrToSat(bgr, 97, 61))))

    // 3. Освещение.
    val refG = randPlane(LabRng(21), 64, 48, 60, 120)
    val tgtG = copyG(refG)
    for (i in tgtG.data.indices) {
        // The target is the reference scaled by 1.3 and shifted by 10, then clamped. The matching
        // routines therefore face a known brightness change.
        tgtG.data[i] = clampB(labRoundI(refG.data[i] * 1.3 + 10))
    }
    cases.add("histogramMatch", listOf(
        describeGray(px.histogramMatch(refG, tgtG)),
        describeGray(px.lightMatch(tgtG, refG)),
        describeGray(px.bgRelight(refG, tgtG)),
        labQ(px.meanGray(refG)),
        labQ(px.meanGray(tgtG))))

    // 4. Маски и морфология.
    val gm = randPlane(LabRng(31), 40, 30, 0, 256)
    // thr is reused by the binary morphology cases and areaFrac.
    val thr = px.threshold(gm, 160)
    cases.add("threshold/absDiff", listOf(
        describeGray(thr),
        describeGray(px.absDiff(gm, randPlane(LabRng(32), 40, 30, 50, 100)))))
    cases.add("morph binary", listOf(
        describeGray(px.erode(thr, 3)), describeGray(px.dilate(thr, 3)),
        describeGray(px.open(thr, 3)), describeGray(px.close(thr, 7)),
        describeGray(px.dilate(thr, 7))))
    cases.add("morph gray", listOf(
        describeGray(px.erode(gm, 3)), describeGray(px.dilate(gm, 5)),
        describeGray(px.open(gm, 3)), describeGray(px.close(gm, 7))))
    cases.add("areaFrac", listOf(labQ(px.areaFrac(thr))))

    // 5. Сцены с дартом: маска, компоненты, силуэты, уход и снятие дарта.
    val flights = listOf(41, 42, 43, 44, 45, 46)
    for (seed in flights) {
        val s = scene(seed, 120, 200)
        val diff = px.absDiff(s.bg, s.cur)
        // Pipeline: absolute difference, threshold 12, opening with size 3, then closing with size
        // 7. The resulting mask also feeds the nearestMask, distance and thickness probes below.
        val opened = px.open(px.threshold(diff, 12), 3)
        val mask = px.close(opened, 7)
        val comps = px.connectedComponents(mask, 0)
        cases.add("components $seed", comps.map {
            listOf(it.area.toString(), labQ(it.contourArea), labQ(it.cx), labQ(it.cy),
                it.tipX.toString(), it.tipY.toString(), it.bbox.joinToString(";"),
                labQ(it.major), labQ(it.minor), labQ(it.angleDeg)).joinToString(",")
        })
        // Each scene is detected at two difference thresholds, 12 and 30.
        for (tTail in listOf(12, 30)) {
            val det = px.detectTip(s.bg, s.cur, diffThresh = tTail, minContourArea = 0.0, keepMask = true)
            cases.add("detectTip $seed $tTail", listOf(
                labQ(det.areaFrac),
                quantArray(det.tipNorm),
                quantArray(det.centroidNorm),
                quantArray(det.boxNorm),
                det.axis?.let {
                    listOf(labQ(it.cxNorm), labQ(it.cyNorm), labQ(it.angleDeg),
                        labQ(it.majorPx), labQ(it.minorPx), labQ(it.areaPx)).joinToString(";")
                } ?: "null",
                describeGray(det.maskRaw), describeGray(det.maskMorph)))
        }
        val sil = px.arrivalSilhouette(s.bg, s.cur, haloPx = 3.0, diffThresh = 12)
        // Seed + 100 yields a scene with a dart elsewhere, giving a silhouette that does not
        // belong to this frame.
        val negs = scene(seed + 100, 120, 200)
        val silNeg = px.arrivalSilhouette(negs.bg, negs.cur, haloPx = 2.0)
        // The anchor is normalized by the scene size: x by width 120, y by height 200.
        val thrustNorm = doubleArrayOf(s.tail[0] / 120, s.tail[1] / 200)
        cases.add("silhouette $seed", listOf(
            describeGray(sil), describeGray(silNeg),
            labQ(px.blobContainmentAt(s.bg, s.cur, listOfNotNull(sil), thrustNorm, 12)),
            // Тот же кадр против силуэта дарта из другой сцены.
            labQ(px.blobContainmentAt(s.bg, s.cur, listOfNotNull(silNeg), thrustNorm, 12)),
            // Без силуэтов.
            labQ(px.blobContainmentAt(s.bg, s.cur, emptyList(), thrustNorm))))
        val jd = px.judgeDeparture(s.bg, s.cur, s.bg, anchorNorm = thrustNorm)
        // je swaps the first two frames, giving the reversed situation.
        val je = px.judgeDeparture(s.cur, s.bg, s.bg, anchorNorm = thrustNorm)
        val jr = px.judgeDartRemoved(s.bg, s.cur, s.bg, thrustNorm, 9.0)
        // jre passes the current frame as both first arguments.
        val jre = px.judgeDartRemoved(s.cur, s.cur, s.bg, thrustNorm, 9.0)
        cases.add("departure $seed", listOf(
            jd.isDeparture.toString(), labQ(jd.dBg), labQ(jd.dNow),
            je.isDeparture.toString(), labQ(je.dBg), labQ(je.dNow),
            jr.removed.toString(), labQ(jr.dNowBg), labQ(jr.dNowEmpty),
            labQ(jr.dBgEmpty), jr.wouldRevertPass.toString(),
            jre.removed.toString(), labQ(jre.dNowBg), labQ(jre.dNowEmpty)))
        // Probes: the dark segment's start, a point offset (+7.3, −4.6) from its end, the end
        // itself, the corner (3, 3), and a fractional interior point.
        val probes = listOf(
            doubleArrayOf(s.tip[0], s.tip[1]), doubleArrayOf(s.tail[0] + 7.3, s.tail[1] - 4.6),
            doubleArrayOf(s.tail[0], s.tail[1]), doubleArrayOf(3.0, 3.0),
            doubleArrayOf(60.5, 100.25))
        cases.add("nearestMask $seed",
            probes.map { labQ(px.nearestMaskDistPx(mask, it[0], it[1], 12.0)) })

        // Дистанционное преобразование маски целиком и локальная толщина.
        cases.add("distanceTransform $seed", listOf(quantFloats(px.distanceTransform(mask))))
        val thickProbes = listOf(
            doubleArrayOf(s.tip[0], s.tip[1]), doubleArrayOf(s.tail[0], s.tail[1]),
            doubleArrayOf(s.tail[0] + 4, s.tail[1] + 4))
        cases.add("localThickness $seed",
            thickProbes.map { labQ(px.localThicknessPx(mask, it[0], it[1], 9.0, 30.0)) })
    }

    // 6. Цветные кадры: rgba, shapePlane, bodyAxis.
    for (seedRgba in listOf(51, 52, 53)) {
        val r = LabRng(seedRgba)
        val w = 90
        val h = 80
        val bgra = IntArray(w * h * 4)
        val img = IntArray(w * h * 4)
        for (y in 0 until h) for (x in 0 until w) {
            val o = (y * w + x) * 4
            // Each pixel draws its base first, then one jitter draw for img's first channel
            // (−1..1). img and bgra otherwise share the same base-derived channels.
            val base = 90 + randomInt(r, 30)
            bgra[o] = base; bgra[o + 1] = base + 5; bgra[o + 2] = base - 5; bgra[o + 3] = 255
            img[o] = clampB(base + randomInt(r, 3) - 1); img[o + 1] = base + 5
            img[o + 2] = base - 5; img[o + 3] = 255
        }
        val bx = (20 + randomInt(r, 20)).toDouble()
        val by = (20 + randomInt(r, 20)).toDouble()
        val ang = r.next() * kotlin.math.PI
        // The object is stamped at 40 steps along the angle, into img only. Steps 0..27 stamp a
        // 3x3 dark square each; steps 28..39 stamp a 9x9 bright square.
        for (t in 0 until 40) {
            val cx = labRoundI(bx + quantCos(ang) * t)
            val cy = labRoundI(by + quantSin(ang) * t)
            val woodR = if (t < 28) 1 else 4
            for (dy in -woodR..woodR) for (dx in -woodR..woodR) {
                val x = cx + dx
                val y = cy + dy
                // The bounds check is needed: with angle near π, cos ≈ −1, so bx = 39 at t = 39
                // gives cx = 0, and dx = −4 reaches x = −4.
                if (x < 0 || y < 0 || x >= w || y >= h) continue
                val o = (y * w + x) * 4
                if (t < 28) { img[o] = 40; img[o + 1] = 40; img[o + 2] = 45 }
                else { img[o] = 255; img[o + 1] = 200; img[o + 2] = 30 }
            }
        }
        cases.add("rgba $seedRgba", listOf(
            describeGray(px.rgbaToGray(img, w, h)),
            describeGray(px.rgbaToSat(img, w, h))))
        val plane = px.shapePlaneFromRGBA(img, bgra, w, h)
        val ctx = plane?.let { px.shapeContext(it) }
        cases.add("shapePlane $seedRgba", listOf(
            plane?.let { describeGray(it.mask) } ?: "null",
            plane?.let { describeGray(it.sat) } ?: "null",
            ctx?.let { describeGray(it.thick) } ?: "null",
            ctx?.let { describeGray(it.axisMask) } ?: "null",
            plane?.let { quantArray(px.toShapePx(it, 50.0, 60.0)) } ?: "null"))
        if (ctx != null) {
            val ax = px.bodyAxis(ctx.axisMask, ctx.sat)
            val axNoLen = px.bodyAxis(ctx.axisMask, ctx.sat)
            // The probes sit 36 and 34 steps out, inside the bright part, and 10 steps out, inside
            // the dark part.
            val farX = bx + quantCos(ang) * 36
            val farY = by + quantSin(ang) * 36
            val mX = bx + quantCos(ang) * 10
            val mY = by + quantSin(ang) * 10
            val thickX = bx + quantCos(ang) * 34
            val thickY = by + quantSin(ang) * 34
            cases.add("bodyAxis $seedRgba", listOf(
                ax.ok.toString(), ax.reason ?: "null", quantArray(ax.flightPt),
                quantArray(ax.needlePt), labQ(ax.elong), labQ(ax.flightFrac),
                labQ(ax.frLo), labQ(ax.frHi), axNoLen.ok.toString(),
                quantArray(axNoLen.needlePt),
                px.onNeedleHalf(ax, bx, by).toString(), px.onNeedleHalf(ax, farX, farY).toString(),
                labQ(px.localThicknessPx(ctx.thick, mX, mY, 9.0, 30.0)),
                labQ(px.localThicknessPx(ctx.thick, thickX, thickY, 9.0, 30.0))))
        }
    }

    // 7. Геометрические ядра: phase, minAreaRect (ok и вырожденные), halo, Hann, hypot, round.
    for ((seed, dx, dy) in listOf(Triple(61, 3, -2), Triple(62, -5, 4), Triple(63, 0, 0))) {
        val big = randPlane(LabRng(seed), 148, 120, 30, 200)
        val bigS = px.gaussian5(px.gaussian5(big))
        val w = 128
        val h = 100
        val a = LabGray.of(w, h); val b = LabGray.of(w, h)
        for (y in 0 until h) for (x in 0 until w) {
            // a is the plane cropped with a 10 px offset; b samples it shifted by (dx, dy). For dy
            // = 4, rows start at y + 6; for dx = −5, columns reach 127 + 15 = 142 < 148.
            a.data[y * w + x] = bigS.data[(y + 10) * 148 + x + 10]
            b.data[y * w + x] = bigS.data[(y + 10 - dy) * 148 + x + 10 - dx]
        }
        val res = px.phaseCorrelate(b, a)
        val res64 = px.phaseCorrelate(b, a, 64, false)
        cases.add("phase $seed", res?.let {
            listOf(labQ(it.dx), labQ(it.dy), labQ(it.response), it.n.toString(),
                res64?.let { s -> listOf(labQ(s.dx), labQ(s.dy), s.n.toString()).joinToString(";") }
                    ?: "null")
        } ?: listOf("null"))
    }
    run {
        val r = LabRng(71)
        val px_ = ArrayList<Int>()
        val py_ = ArrayList<Int>()
        for (i in 0 until 60) {
            px_.add(randomInt(r, 50))
            // y follows roughly 0.4·x plus 0..5 of noise, giving an elongated point cloud. The
            // one- and two-point calls test degenerate inputs.
            py_.add(kotlin.math.floor(px_[i] * 0.4).toInt() + randomInt(r, 6))
        }
        val rect = px.minAreaRect(px_, py_)
        val one = px.minAreaRect(listOf(5), listOf(7))
        val two = px.minAreaRect(listOf(1, 4), listOf(2, 6))
        cases.add("minAreaRect", listOf(labQ(rect[0]), labQ(rect[1]), labQ(rect[2]),
            labQ(rect[3]), labQ(rect[4])))
        cases.add("minAreaRect small", listOf(labQ(one[0]), labQ(one[3]), labQ(two[0]),
            labQ(two[2]), labQ(two[4])))
    }
    cases.add("halo", listOf(px.silhouetteHalo(320).toString(), px.silhouetteHalo(540).toString(),
        px.silhouetteHalo(100).toString()))
    cases.add("hann", listOf(quantArray(px.hann1d(1)), quantArray(px.hann1d(8))))
    cases.add("hypot", listOf(labQ(labHypot(3.0, 4.0)), labQ(labHypot(0.1, 0.2) * 1e6),
        labQ(labHypot(1e-3, 7.77) * 1e6), labQ(labHypot(-2.5, 0.0))))
    // Граничные значения labRound.
    cases.add("round", listOf(2.5, -2.5, 0.49999999999999994, -0.5, 1.5000000000000002).map {
        // Inputs include exact halves, the largest double below 0.5, and a value just above 1.5.
        // Results are printed as Long to avoid formatting differences.
        labRound(it).toLong().toString()
    })

    return cases.list
}

// ---- gate -----------------------------------------------------------------

fun labPixelsGate(r: CheckReport) {
    r.section("125. Лаборатория в ядре: разбор пикселей против TypeScript (W29-LAB1)")
    val mine = labPixelCases()
    val theirs = LabGateExpect.pixels
    // The count check is reported separately. The loop below compares only the common prefix, so
    // extra or missing cases do not throw.
    r.ok("случаев столько же, сколько у лаборатории",
        mine.size == theirs.size, "${mine.size} против ${theirs.size}")
    for (i in 0 until min(mine.size, theirs.size)) {
        val (name, a) = mine[i]
        val (expName, b) = theirs[i]
        // Длинный ответ кейса ядра сворачивается в хеш-дайджест.
        val sa = if (a.length > 400) "#${labFnv(a)}" else a
        val ok = name == expName && sa == b
        // On mismatch, both sides are cut to 160 chars each for the report.
        r.ok(name, ok, if (ok) "" else "ядро ${sa.take(160)} · лаборатория ${b.take(160)}")
    }
}

/**
 * Clamps to the byte range 0..255: for example, 270 becomes 255 and −3 becomes 0.
 */
private fun clampB(v: Int): Int = when {
    v < 0 -> 0
    v > 255 -> 255
    else -> v
}
