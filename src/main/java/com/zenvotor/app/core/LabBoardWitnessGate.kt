/*
 * Builds synthetic 320×569 grayscale frames of an empty board and perturbed copies (gradient,
 * gain, integer shift, drawn dart, replaced half). Each copy goes with a reference frame and
 * BW_DISC into LabBoardWitness.boardWitnessW, and CheckReport.ok records the expected verdict. The
 * same file also calls tileAffine, dartLikeBlobs and discFromCalib directly. Last, it decodes the
 * Rice-coded planes of each LabBoardWitnessExpect chain and compares verdict, shift, residuals and
 * first-blob stats against the stored values within fixed tolerances. Every image helper writes
 * into a new array and leaves its input untouched.
 */
package com.zenvotor.app.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/** Алфавит base64 для закодированных плоскостей (стандартный, с '+/'). */
private const val BW_B64 =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

private const val BW_W = 320
private const val BW_H = 569
/**
 * Centre is (160, 284.5). The radius 182.5 exceeds the half-width, so the disc runs past the left
 * and right frame edges.
 */
private val BW_DISC = LabDisc(BW_W / 2.0, BW_H / 2.0, 182.5)

/** Округление и кламп в [0..255]. */
private fun bwClamp(v: Double): Int = labRoundI(v).coerceIn(0, 255)

/**
 * With no array passed, the plane starts zero-filled.
 */
private fun bwGray(w: Int, h: Int, data: IntArray = IntArray(w * h)): LabGray =
    LabGray(data, w, h)

/** Синтетический кадр пустой доски: секторы, кольца и шум LCG с зерном seed. */
private fun bwBoard(seed: Int = 1): LabGray {
    val d = IntArray(BW_W * BW_H)
    var s = seed
    fun rnd(): Double {
        // The product is taken in Double so Int multiplication cannot overflow. toLong().toInt()
        // keeps the low 32 bits and the mask keeps the result non-negative. For seed 1 this gives
        // 1103527590, and rnd returns about 0.0139.
        s = (s * 1103515245.0 + 12345).toLong().toInt() and 0x7fffffff
        return s / 2147483647.0 - 0.5
    }
    val N = 20
    for (y in 0 until BW_H) {
        for (x in 0 until BW_W) {
            val dx = x - BW_W / 2.0
            val dy = y - BW_H / 2.0
            val r = labHypot(dx, dy)
            // Maps the angle to [0, 1], so floor(a * N) is a sector index from 0 to 19,
            // alternating light and dark.
            val a = (atan2(dy, dx) + PI) / (2 * PI)
            val sector = floor(a * N).toInt() % 2 == 0
            // Values: outside r 175 the frame is 70, the 160–175 ring is 215, and inside that
            // sectors are 150 or 95.
            var v = when {
                r > 175.0 -> 70
                r > 160.0 -> 215
                sector -> 150
                else -> 95
            }
            val wrp = r % 40
            if (r > 175.0) {
                // вне цифрового кольца: v = 70
            } else if (abs(wrp - N) < 1.2) {
                v -= 60
            }
            // rnd() * 3 adds noise of about ±1.5 before rounding, so seeds 1 and 2 differ only in
            // that noise.
            d[y * BW_W + x] = bwClamp(v + rnd() * 3)
        }
    }
    return bwGray(BW_W, BW_H, d)
}

/** Кадр с нарисованным дротиком: тело со сдвигом gain и светлый конец на последних 14 px. */
private fun bwWithDart(
    base: LabGray,
    tx: Double,
    ty: Double,
    angDeg: Double = 35.0,
    lenPx: Int = 46,
    coreWPx: Double = 9.0,
    gain: Double = -45.0,
): LabGray {
    val out = base.data.copyOf()
    // g wraps out itself, so the writes below show up in the returned frame.
    val g = bwGray(BW_W, BW_H, out)
    val ang = PI * angDeg / 180
    val ca = cos(ang); val sa = sin(ang)
    val half = lenPx.toDouble()
    // With lenPx 46 the steps run i = 0..45 and coreStart is 32. Steps 33..45 (13 steps) form the
    // ±8 px wide tip brightened by 60. The rest is the ±4.5 px body shifted by gain.
    val coreStart = half - 14.0
    var i = 0.0
    while (i < half) {
        val wd = if (i > coreStart) 8.0 else coreWPx / 2
        var am = -wd
        while (am <= wd) {
            // Rotates (along-axis i, across-axis am) by the angle around (tx, ty). The 0.5 px step
            // across makes the rounded positions overlap, which leaves no holes.
            val x = labRoundI(tx + i * ca - am * sa)
            val y = labRoundI(ty + i * sa + am * ca)
            // Points that fall outside the frame are dropped.
            if (x in 0 until BW_W && y in 0 until BW_H) {
                val k = y * BW_W + x
                val gn = if (i > coreStart) 60.0 else gain
                // The value is read from base.data, not out, so a pixel hit several times still
                // ends with the same value.
                out[k] = bwClamp(base.data[k] + gn)
            }
            am += 0.5
        }
        i += 1.0
    }
    return g
}

/** Горизонтальный/вертикальный градиент ±span. */
private fun bwGradient(base: LabGray, span: Double, horizontal: Boolean): LabGray {
    val out = IntArray(BW_W * BW_H)
    for (y in 0 until BW_H) for (x in 0 until BW_W) {
        // t runs from 0 to 1, so the offset goes from -span to +span. With span 25, x = 0 gets -25
        // and x = 319 gets +25.
        val t = if (horizontal) x.toDouble() / (BW_W - 1) else y.toDouble() / (BW_H - 1)
        out[y * BW_W + x] = bwClamp(base.data[y * BW_W + x] + (-span + 2 * span * t))
    }
    return bwGray(BW_W, BW_H, out)
}

/** Глобальный gain k + смещение. */
private fun bwGain(base: LabGray, k: Double, off: Double = 0.0): LabGray {
    // Example: 200 * 1.25 = 250, while 220 * 1.25 = 275 clamps to 255.
    val out = IntArray(base.data.size) { bwClamp(base.data[it] * k + off) }
    return bwGray(BW_W, BW_H, out)
}

/** Целочисленный сдвиг на dx,dy с клампом границ. */
private fun bwShiftInt(base: LabGray, dx: Int, dy: Int): LabGray {
    val out = IntArray(BW_W * BW_H)
    for (y in 0 until BW_H) for (x in 0 until BW_W) {
        // Reading from x - dx moves the content right by dx. The left columns repeat the edge
        // pixel.
        val sx = minOf(BW_W - 1, maxOf(0, x - dx))
        val sy = minOf(BW_H - 1, maxOf(0, y - dy))
        out[y * BW_W + x] = base.data[sy * BW_W + sx]
    }
    return bwGray(BW_W, BW_H, out)
}

/** Декодер base64 (алфавит BW_B64, '=' завершает фрагмент, прочие символы пропускаются). */
private fun bwBase64(chunks: List<String>): IntArray {
    val out = ArrayList<Int>()
    var acc = 0; var bits = 0
    for (ch in chunks) {
        for (c in ch) {
            // '=' ends only the current chunk; decoding resumes with the next one.
            if (c == '=') break
            val v = BW_B64.indexOf(c)
            if (v < 0) continue
            acc = (acc shl 6) or v; bits += 6
            // A byte is emitted once 8 bits have built up. For "QQ" (value 16 twice), acc becomes
            // 1040 with 12 bits, leaving 4 bits, and 1040 shr 4 gives 65.
            if (bits >= 8) { bits -= 8; out.add((acc shr bits) and 0xff) }
        }
    }
    return out.toIntArray()
}

/** Декодер плоскости: код Райса (k = 2) со знаковым зигзагом + медианный
 * предиктор LOCO-I. */
private fun bwDecodePlane(chunks: List<String>, w: Int, h: Int): LabGray {
    val bytes = bwBase64(chunks)
    var pos = 0
    fun bit(): Int {
        // Reads bits MSB-first from the byte at pos / 8.
        val b = (bytes[pos shr 3] shr (7 - (pos and 7))) and 1
        pos++; return b
    }
    val data = IntArray(w * h)
    for (i in 0 until w * h) {
        var k = 0
        // The unary prefix counts 1-bits up to the terminating 0.
        while (bit() == 1) k++
        var po = (k shl 2) or (bit() shl 1) or bit()
        // Zigzag: even po gives po/2 (4 → 2), odd po gives -(po+1)/2 (7 → -4).
        val az = if (po and 1 == 0) po shr 1 else -((po + 1) shr 1)
        val x = i % w; val y = i / w
        // The first pixel is predicted as 0, the first row from the left neighbour, and the first
        // column from the pixel above. Every other pixel uses the median-edge rule of left a, up b
        // and diagonal c.
        val pred = when {
            x == 0 && y == 0 -> 0
            y == 0 -> data[i - 1]
            x == 0 -> data[i - w]
            else -> {
                val a = data[i - 1]; val b = data[i - w]; val c = data[i - w - 1]
                val mx = maxOf(a, b); val mn = minOf(a, b)
                when {
                    c >= mx -> mn
                    c <= mn -> mx
                    else -> a + b - c
                }
            }
        }
        // The residual is added without clamping, so the decoded values follow the encoder
        // exactly.
        data[i] = pred + az
    }
    return bwGray(w, h, data)
}

fun labBoardWitnessGate(r: CheckReport) {
    r.section("130. Лаборатория в ядре: свидетель пустой доски W против TypeScript (W29-TAKE1)")
    val witness = LabBoardWitness

    // Синтетические кадры: ref — эталон пустой доски, c0 — та же доска с другим шумом.
    val ref = bwBoard(1)
    val c0 = bwBoard(2)
    // Число с четырьмя знаками после запятой для подробностей отчёта.
    val fmt = { v: Double -> (labRound(v * 10000.0) / 10000.0).toString() }
    // Each variant of the noise-only frame c0 must come out EMPTY with an aligned residual
    // fraction under 0.01.
    listOf(
        "plain" to c0,
        "gradient +-25 horizontal" to bwGradient(c0, 25.0, true),
        "gradient +-25 vertical" to bwGradient(c0, 25.0, false),
        "gain 1.25" to bwGain(c0, 1.25),
        "gain 0.8 + offset -20" to bwGain(c0, 0.8, -20.0),
        "shift 2 px" to bwShiftInt(c0, 2, 0),
        "shift 2+2 px" to bwShiftInt(c0, 2, 2),
        "gain 1.25 + gradient + shift 2 px" to bwShiftInt(bwGradient(bwGain(c0, 1.25), 25.0, true), 2, 0),
    ).forEach { (tag, img) ->
        val r0 = witness.boardWitnessW(img, ref, BW_DISC)
        r.ok("W: пустая доска, $tag — EMPTY",
            r0.verdict == LabWitnessVerdict.EMPTY && r0.detail.residualFrac < .01,
            "verdict=${r0.verdict} resid=${fmt(r0.detail.residualFrac)} blobs=${r0.detail.blobs.size}")
    }
    run {
        val sw = witness.boardWitnessW(bwShiftInt(c0, 2, 0), ref, BW_DISC)
        // c0 moved 2 px right must report dx within 0.15 of 2 and dy within 0.15 of 0.
        val s = sw.detail.shift
        r.ok("W: сдвиг 2 px измерен",
            s != null && abs(s.dx - 2) < .15 && abs(s.dy) < .15,
            "shift=${s?.dx},${s?.dy}")
    }
    listOf(
        "gradient" to bwGradient(c0, 25.0, true),
        "gain 1.25" to bwGain(c0, 1.25),
        "shift 2 px" to bwShiftInt(c0, 2, 0),
    ).forEach { (tag, img) ->
        val global = witness.boardWitnessW(img, ref, BW_DISC).detail.residualFracGlobal
        // The same variants must push residualFracGlobal above 0.0006 while still passing as EMPTY
        // above.
        r.ok("глобальный остаток > 0.0006 на пустой доске, $tag",
            global > 0.0006,
            "global=${fmt(global)}")
    }

    // Dart at (120, 240) with the defaults: 35°, 46 px, body -45, tip +60.
    val occ = bwWithDart(c0, 120.0, 240.0)
    run {
        val o0 = witness.boardWitnessW(occ, ref, BW_DISC)
        val big = o0.detail.blobs.firstOrNull()
        // The first blob must be dart-like, cover at least 256 px and have amp at least 25.
        r.ok("W: один дротик — OCCUPIED, блоб ≥ 256 px, контраст ≥ 25",
            o0.verdict == LabWitnessVerdict.OCCUPIED && big != null && big.dartLike &&
                big.area >= 256 && big.amp >= 25,
            "verdict=${o0.verdict} area=${big?.area} major=${fmt(big?.major ?: 0.0)} " +
                "elong=${fmt(big?.elong ?: 0.0)} amp=${fmt(big?.amp ?: 0.0)}")
    }
    listOf(
        "gradient" to bwGradient(occ, 25.0, true),
        "gain 1.25" to bwGain(occ, 1.25),
        "shift 2 px" to bwShiftInt(occ, 2, 0),
        "gain 0.8" to bwGain(occ, 0.8),
    ).forEach { (tag, img) ->
        val w1 = witness.boardWitnessW(img, ref, BW_DISC)
        r.ok("W: дротик под $tag — OCCUPIED",
            w1.verdict == LabWitnessVerdict.OCCUPIED,
            "verdict=${w1.verdict} " +
                "area=${w1.detail.blobs.firstOrNull()?.area}")
    }
    run {
        // The start point lies 150 px right of centre, inside radius 182.5. At 200° the dart is
        // drawn back toward the centre.
        val edge = bwWithDart(c0, 310.0, 284.5, 200.0) // дротик у кольца цифр
        r.ok("W: дротик у кольца цифр касается диска — OCCUPIED",
            witness.boardWitnessW(edge, ref, BW_DISC).verdict == LabWitnessVerdict.OCCUPIED)
    }
    // From (10, 20) pointing down to y ≈ 65, the nearest point is still about 266 px from the
    // centre, outside the disc.
    r.ok("W: дротик далеко вне диска — не дело доски, EMPTY",
        witness.boardWitnessW(bwWithDart(c0, 10.0, 20.0, 90.0), ref, BW_DISC).verdict == LabWitnessVerdict.EMPTY)
    // A 2 px shift passes as EMPTY, but a 6 px shift must be reported as a scene change.
    r.ok("W: сдвиг 6 px — SCENE_CHANGED",
        witness.boardWitnessW(bwShiftInt(c0, 6, 0), ref, BW_DISC).verdict == LabWitnessVerdict.SCENE_CHANGED)
    run {
        // Works on a copy so that c0 stays intact for the later checks.
        val sc = bwGray(BW_W, BW_H, c0.data.copyOf())
        // верхняя половина кадра заменяется посторонним узором
        for (y in 0 until BW_H / 2) for (x in 0 until BW_W) {
            // The pattern values lie in 60..156.
            sc.data[y * BW_W + x] = bwClamp((60 + (x * 7 + y * 13) % 97).toDouble())
        }
        val scw = witness.boardWitnessW(sc, ref, BW_DISC)
        r.ok("W: подменённая половина кадра — SCENE_CHANGED",
            scw.verdict == LabWitnessVerdict.SCENE_CHANGED,
            "verdict=${scw.verdict} resid=${fmt(scw.detail.residualFrac)} area=${scw.detail.blobs.firstOrNull()?.area}")
    }
    // tileAffine: кадр с gain и градиентом выравнивается по тайлам до остатка < 0.002.
    run {
        // Gain 1.2 plus a ±20 horizontal gradient, with no dart.
        val c0b = bwGradient(bwGain(c0, 1.2), 20.0, true)
        val d = LabPx.detectTip(witness.tileAffine(c0b, ref, 32), c0b, 12, 0.0, true)
        r.ok("tileAffine: остаток после градиента+gain < 0.002",
            d.areaFrac < 0.002, "resid=${fmt(d.areaFrac)}")
        // The dart is drawn after the perturbation. Tile alignment must not absorb it, although
        // the area and amp thresholds here (150, 20) are lower.
        val occdart = bwWithDart(c0b, 120.0, 240.0)
        val aligned = witness.tileAffine(occdart, ref, 32)
        val dd = LabPx.detectTip(aligned, occdart, 12, 0.0, true)
        val dartaq = LabPx.absDiff(occdart, aligned)
        // maskMorph!! throws if detectTip returned no mask.
        val blob = witness.dartLikeBlobs(dd.maskMorph!!, dartaq, BW_DISC.cx, BW_DISC.cy, BW_DISC.r).firstOrNull()
        r.ok("tileAffine: дротик остаётся блобом-дротиком",
            blob != null && blob.dartLike && blob.area >= 150 && blob.amp >= 20,
            "area=${blob?.area} amp=${fmt(blob?.amp ?: 0.0)}")
    }
    run {
        // Scale 2.6 with translation (720, 1280) on a 1440×2560 frame. The expected radius
        // 144.444… equals 650 / 4.5, where 1440 / 320 = 4.5.
        val disc = witness.discFromCalib(
            LabCalib(doubleArrayOf(2.6, 0.0, 720.0, 0.0, 2.6, 1280.0, 0.0, 0.0, 1.0), 0.0, 1440.0, 2560.0),
            BW_W, BW_H,
        )
        r.ok("discFromCalib: центр и радиус на малой плоскости",
            disc != null && abs(disc.cx - BW_W / 2) < 0.01 && abs(disc.cy - BW_H / 2.0) < 0.01 &&
                abs(disc.r - 144.44444444444443) < 0.5,
            "disc=${disc?.cx},${disc?.cy},${disc?.r}")
    }

    // Паритет с эталонными значениями TypeScript на закодированных плоскостях.
    for (chain in LabBoardWitnessExpect.chains) {
        // Each plane name maps to its decoded chain.w × chain.h plane.
        val planes = chain.planes.mapValues { (_, toks) -> bwDecodePlane(toks, chain.w, chain.h) }
        // "E/none" is the reference plane; !! throws if the chain lacks it.
        val ref2 = planes["E/none"]!!
        val disc = LabDisc(chain.discCx, chain.discCy, chain.discR)
        for (c in chain.cases) {
            val w = witness.boardWitnessW(planes[c.plane]!!, ref2, disc)
            // Any truth string other than "EMPTY" is treated as OCCUPIED.
            val truth = if (c.truth == "EMPTY") LabWitnessVerdict.EMPTY else LabWitnessVerdict.OCCUPIED
            val a = w.detail.blobs.firstOrNull()
            // A missing blob or shift becomes 0, matching expected cases that have no blob or
            // shift.
            val area = a?.area ?: 0
            val major = a?.major ?: 0.0
            val amp = a?.amp ?: 0.0
            val shx = w.detail.shift?.dx ?: 0.0
            val shy = w.detail.shift?.dy ?: 0.0
            // The area tolerance is max(6, 3 %); for an expected 400 that is 12. amp is checked
            // only when a blob is expected.
            val ok = w.verdict == truth &&
                abs(w.detail.residualFracGlobal - c.c0Resid) < 5e-4 &&
                    abs(shx - c.pcDx) < 0.05 && abs(shy - c.pcDy) < 0.05 &&
                abs(w.detail.residualFrac - c.aqResid) < 5e-4 &&
                abs(area - c.aqArea) <= maxOf(6.0, c.aqArea * 0.03) &&
                abs(major - c.aqMajor) <= 1.5 &&
                (c.aqArea == 0 || abs(amp - c.aqAmp) <= 1.0)
            r.ok("паритет ${chain.name} ${c.plane}: вердикт $truth, сдвиг, остаток, блоб", ok,
                "verdict=${w.verdict} C0=${fmt(w.detail.residualFracGlobal)}/${c.c0Resid} " +
                    "shift=${fmt(shx)},${fmt(shy)}/${c.pcDx},${c.pcDy} " +
                    "resid=${fmt(w.detail.residualFrac)}/${c.aqResid} " +
                    "area=$area/${c.aqArea} major=${fmt(major)}/${c.aqMajor} amp=${fmt(amp)}/${c.aqAmp}")
        }
    }
}
