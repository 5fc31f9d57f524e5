/*
 * Builds deterministic synthetic dart-board frames, runs check 129 on
 * LabGoneJudge.judgeDartGoneSilhouette against them, then replays reference rows on decoded real
 * pixel planes. gBoard paints the target. gScene stacks three darts with gDrawDart and gNoisy and
 * cuts each dart's core and halo silhouette through LabPx. gJudgeAll composes a background from
 * the present slots' layers and judges every slot against a "now" frame, which gPhotometric,
 * gShiftInt, gShadowLocal or gHand may reshape first. All noise comes from seeded generators or
 * pixel positions, so repeated runs give identical pixels and verdicts. The real-pixel part
 * decodes planes with gBase64 and core masks with gRle, caching composed backgrounds and perturbed
 * frames per chain.
 */
package com.zenvotor.app.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

// ─── детерминированный рендер синтетических сцен ───
private const val TK_W = 320
/**
 * Frame size used by every synthetic scene; gNorm divides tip coordinates by these same values.
 */
private const val TK_H = 569

/**
 * Rounds with labRoundI and clamps into 0..255, so every pixel these helpers write is a valid
 * 8-bit level and a valid index for gApplyLut.
 */
private fun tkClamp(v: Double) = labRoundI(v).coerceIn(0, 255)
/**
 * Without d a zeroed w*h buffer is allocated; a passed d becomes the plane itself, which is why
 * callers pass copyOf() when the source must stay unchanged.
 */
private fun tkGray(w: Int, h: Int, d: IntArray? = null) =
    LabGray(d ?: IntArray(w * h), w, h)

/** Синтетическая мишень: чередующиеся секторы, кольца, волна яркости и детерминированный шум. */
private fun gBoard(): LabGray {
    // Frame centre, 20 angular sectors, and a dark ring every 40 px of radius.
    val CX = TK_W / 2.0; val CY = TK_H / 2.0; val SEC = 20.0; val PER = 40.0
    val g = tkGray(TK_W, TK_H)
    for (y in 0 until TK_H) for (x in 0 until TK_W) {
        val dx = x - CX; val dy = y - CY
        val r = labHypot(dx, dy)
        // atan2 plus π, scaled by SEC/2π, numbers the sectors from the direction left of centre;
        // alternate sectors get the bright or dark base.
        val a = floor((Math.atan2(dy, dx) + PI) / (2 * PI) * SEC).toInt()
        val base = if (a % 2 == 0) 150 else 95
        val wave = Math.sin(r / 7.0) * 18
        // Darkens a ring about 2.4 px wide wherever r mod 40 is within 1.2 of 20, i.e. near radii
        // 20, 60, 100 and so on.
        val per = if (abs(r % PER - PER / 2) < 1.2) -60 else 0
        // Pattern noise depends only on position and lies in -8..8, so the board is identical on
        // every call.
        val noise = ((x * 7919 + y * 104729) % 17) - 8
        // Example: bright sector 150, wave 0, off-ring, noise +3 gives 153.
        g.data[y * TK_W + x] = tkClamp(base + wave + per + noise)
    }
    return g
}

/** Дротик от острия вдоль (ux, uy): древко шириной 3 px, затем оперение шириной 9 px. */
private fun gDrawDart(
    g: LabGray, tx: Int, ty: Int, ux: Double, uy: Double,
    color: Int = 40,
): LabGray {
    // Draws on a copy, so the input frame, often an earlier scene frame, stays unchanged.
    val out = tkGray(g.w, g.h, g.data.copyOf())
    // (nx, ny) is (ux, uy) turned by 90°, so o steps across the shaft while t runs along it from
    // the tip.
    val Lp = 59.0; val Wd = 3.0; val nx = -uy; val ny = ux
    var t = 0.0
    // Half-pixel steps both ways leave no gaps after rounding; t covers 0..58.5.
    while (t < Lp) {
        // The first 45 px from the tip are 3 px wide; the rest widens to 9 px (half width 4.5).
        val half = if (t < 45.0) Wd / 2 else Wd * 1.5
        var o = -half
        while (o <= half) {
            val px = labRoundI(tx + ux * t + nx * o)
            val py = labRoundI(ty + uy * t + ny * o)
            // Pixels outside the frame are skipped, so a dart near the edge is simply cut off.
            if (px in 0 until g.w && py in 0 until g.h) out.data[py * g.w + px] = color
            o += 0.5
        }
        t += 0.5
    }
    return out
}

/** Равномерный шум кадра из линейного конгруэнтного генератора. */
private fun gNoisy(g: LabGray, seed: Int, sigma: Double = 2.0): LabGray {
    var s = seed.toUInt()
    val out = tkGray(g.w, g.h, g.data.copyOf())
    for (i in out.data.indices) {
        // One LCG step per pixel in scan order, so a given seed always yields the same noise
        // field; UInt arithmetic wraps modulo 2^32.
        s = s * 1664525u + 1013904223u
        // u takes the values 0.000..0.999, taken from bits above the lowest eight.
        val u = ((s shr 8) % 1000u).toDouble() / 1000
        // The offset spans about ±sigma*1.73; with the default sigma 2 that is about ±3.5 gray
        // levels before clamping.
        out.data[i] = tkClamp(out.data[i] + (u - 0.5) * sigma * 3.46)
    }
    return out
}

/** Фотометрия кадра: гейн/смещение/гамма. */
private fun gPhotometric(g: LabGray, gain: Double, offset: Double, gamma: Double = 1.0): LabGray {
    // Each level maps to clamp(level^gamma*255*gain+offset) on a 0..1 scale; with gain 1.25, 200
    // becomes 250 and 220 becomes 275, clamped to 255.
    val lut = IntArray(256) { i -> tkClamp((i / 255.0).pow(gamma) * 255 * gain + offset) }
    return gApplyLut(g, lut)
}

private fun gApplyLut(g: LabGray, lut: IntArray): LabGray {
    // Each pixel indexes lut, so input values must lie in 0..255 and lut needs at least 256
    // entries.
    val out = IntArray(g.data.size) { i -> lut[g.data[i]] }
    return tkGray(g.w, g.h, out)
}

/** Целочисленный сдвиг кадра с повтором краёв (dx>0 — контент сдвигается вправо). */
private fun gShiftInt(g: LabGray, dx: Int, dy: Int): LabGray {
    val out = tkGray(g.w, g.h)
    for (y in 0 until g.h) {
        // The source row y-dy is clamped to the frame, so rows that would come from outside repeat
        // the edge row.
        val sy = (y - dy).coerceIn(0, g.h - 1)
        // Columns are clamped the same way: with dx=2, output columns 0..2 all copy source column
        // 0.
        for (x in 0 until g.w) out.data[y * g.w + x] =
            g.data[sy * g.w + (x - dx).coerceIn(0, g.w - 1)]
    }
    return out
}

/** Тень ступенью: плавное затемнение по вертикали на полосе шириной sigma вокруг cy. */
private fun gShadowLocal(g: LabGray, cx: Int, cy: Int, depth: Double, sigma: Int): LabGray {
    val out = tkGray(g.w, g.h)
    for (y in 0 until g.h) for (x in 0 until g.w) {
        // t ramps from 0 at y = cy − sigma/2 to 1 at y = cy + sigma/2 and stays constant outside
        // that band.
        val t = ((y - cy).toDouble() / sigma + 0.5).coerceIn(0.0, 1.0)
        val smooth = t * t * (3 - 2 * t) // smoothstep
        // Above the band pixels keep their value; below it they are scaled by 1−depth. At y = cy
        // with depth 0.3, smooth is 0.5 and the factor is 0.85.
        out.data[y * g.w + x] = tkClamp(g.data[y * g.w + x] * (1 - smooth * depth))
    }
    return out
}

/** Рука: непрозрачный диск с зашумлённой яркостью вокруг тона. */
private fun gHand(g: LabGray, cx: Int, cy: Int, radius: Int, tone: Int): LabGray {
    val out = tkGray(g.w, g.h, g.data.copyOf())
    // The seed is fixed, so every call with the same arguments draws the same disk texture.
    var s = 7u
    // Loop bounds are clipped to the frame, so a disk near an edge is drawn only in part.
    for (y in max(0, cy - radius)..min(g.h - 1, cy + radius))
        for (x in max(0, cx - radius)..min(g.w - 1, cx + radius)) {
            if ((x - cx) * (x - cx) + (y - cy) * (y - cy) > radius * radius) continue
            s = s * 1664525u + 1013904223u
            // Values fall in tone−12..tone+12 before clamping; tone 60 gives 48..72.
            out.data[y * g.w + x] = tkClamp((((s shr 16) % 25u).toInt() + tone - 12).toDouble())
        }
    return out
}

/** Сцена из трёх дротиков: пустой фон, кадры после каждого прилёта и их силуэты (ядро и ореол). */
private fun gScene(
    tips: List<IntArray> = listOf(intArrayOf(120, 300), intArrayOf(168, 296), intArrayOf(173, 299)),
    colors: IntArray = intArrayOf(40, 40, 40),
): TakeGateScene {
    // Every dart lands on the same board, and each frame builds on the previous one, so frame i
    // holds darts 0..i.
    val board = gBoard()
    val rings = mutableListOf<LabGray>()
    val cores = mutableListOf<LabGray>()
    val halos = mutableListOf<LabGray>()
    val HALO = LabPx.silhouetteHalo(TK_W)
    var cur = board
    for (i in 0 until 3) {
        val (tx, ty) = tips[i]
        // All three darts point the same way, up and to the right.
        val up = gDrawDart(cur, tx, ty, 0.6, -0.8, colors[i])
        // Seeds 11, 12 and 13 give each frame its own noise.
        val ring = gNoisy(up, 11 + i)
        // Layers exist only for darts already recorded, so dart i's background covers the board
        // plus darts 0..i−1 and the new dart appears as the arrival.
        val better = cores.indices.map { k ->
            LabBgLayer(k.toString(), halos[k], rings[k])
        }
        val A = LabPx.composeBackground(board, better)
        // Halo 0 gives the tight core, and the same call with HALO gives the wider halo; the !!
        // turns a null silhouette into an exception that stops the whole gate.
        cores.add(LabPx.arrivalSilhouette(A, ring, 0.0, 12)!!)
        halos.add(LabPx.arrivalSilhouette(A, ring, HALO.toDouble(), 12)!!)
        // Appended only after both silhouettes exist, so the current frame never enters its own
        // background.
        rings.add(ring)
        cur = ring
    }
    // tips and colors must each hold at least three entries.
    return TakeGateScene(board, rings, cores, halos, tips)
}

/**
 * Converts a pixel tip to frame-relative coordinates with a quarter-pixel offset: (120, 300)
 * becomes (120.25/320, 300.25/569) ≈ (0.376, 0.528).
 */
private fun gNorm(tip: IntArray) = doubleArrayOf((tip[0] + 0.25) / TK_W, (tip[1] + 0.25) / TK_H)

/** Судит все присутствующие слоты против фона, собранного из их слоёв. */
private fun gJudgeAll(sc: TakeGateScene, now: LabGray, present: List<Int>): List<LabSilhouetteVerdict> {
    // The background holds sc.e plus one layer per present slot, so dropping a slot from present
    // also drops its layer.
    val A = LabPx.composeBackground(
        sc.e, present.map { k -> LabBgLayer(k.toString(), sc.halos[k], sc.a[k]) },
    )
    val cores = present.map { sc.cores[it] }
    val halos = present.map { sc.halos[it] }
    // idx is the slot's position inside present and selects its masks, while `and` is the slot
    // number and selects its tip; they differ when present skips a slot.
    return present.mapIndexed { idx, and ->
        val masks = LabGoneJudge.prepareSlotMasks(cores, idx, halos)
        LabGoneJudge.judgeDartGoneSilhouette(
            now, A, sc.e, masks, gNorm(sc.tips[and]), LabSil.silWindowRPx(TK_W).toDouble(),
        )
    }
}

private fun vs(l: List<LabSilhouetteVerdict>) = l.joinToString(",") { it.verdict.wire }
private fun gs(l: List<LabSilhouetteVerdict>) = l.joinToString(",") { labFmt3(it.g) }

/** Число с тремя знаками после точки. */
private fun labFmt3(v: Double): String {
    // Works in thousandths: −1.2344 becomes −1234 and then "-1.234", while 0.05 becomes 50 and
    // then "0.050".
    val n = labRoundI(v * 1000)
    val a = abs(n)
    val sign = if (n < 0) "-" else ""
    // Adding 1000 and dropping the first digit pads the fraction to three digits.
    return sign + (a / 1000) + "." + (a % 1000 + 1000).toString().substring(1)
}

/** Плоскость из base64: по байту на пиксель. */
private fun gBase64(parts: List<String>, size: Int): IntArray {
    val table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    val out = IntArray(size)
    var idx = 0; var acc = 0; var bits = 0
    for (s in parts) for (i in s.indices) {
        // Characters outside the table, such as padding or line breaks, are skipped.
        val v = table.indexOf(s[i]); if (v < 0) continue
        acc = (acc shl 6) or v; bits += 6
        // Each character adds 6 bits, and once 8 are available the top byte is emitted; bytes past
        // size are dropped, and short input leaves trailing zeros.
        if (bits >= 8) { bits -= 8; if (idx < size) { out[idx++] = (acc shr bits) and 0xFF } }
    }
    return out
}

/** Маска из длин чередующихся серий 0/255 через запятую, начиная с 0. */
private fun gRle(s: String, size: Int): IntArray {
    val out = IntArray(size)
    var v = 0; var i = 0
    for (run in s.split(",")) {
        // "3,2,4" gives three 0s, two 255s, then four 0s; the rest of the plane stays 0. Run
        // lengths must not sum past size.
        val len = run.toInt()
        if (v != 0) for (j in 0 until len) out[i + j] = 255
        // The value flips after every run, so runs at odd positions are mask pixels.
        i += len; v = if (v == 0) 255 else 0
    }
    return out
}

/**
 * Гейт 129: судья выемки по силуэту (`LabGoneJudge.judgeDartGoneSilhouette`).
 *
 * Структурные сценарии на синтетической мишени (все вынуты, никто не вынут, пара в 2 px,
 * частичная выемка, фотометрия, сдвиг кадра, рука и тень на стоящем дротике) и сверка
 * с эталонными вердиктами TypeScript на настоящих пикселях из `LabGoneJudgeExpect`.
 */
fun labGoneJudgeGate(r: CheckReport) {
    r.section("129. Судья выемки по силуэту (W29-TAKE1)")

    // ─── Судья выемки: вердикты по структурным сценариям ───
    val sc = gScene()
    // Noise over the empty board only: every dart has been pulled.
    val noisy = gNoisy(sc.e, 99)
    // Slot numbers judged in every full-scene scenario.
    val allThree = listOf(0, 1, 2)

    // все вынуты → gone, g ≥ 0.95
    val l0 = gJudgeAll(sc, noisy, allThree)
    // Besides the verdict, g must be at least 0.95 for each slot.
    r.ok("все вынуты → gone ×3, g ≥ 0.95", vs(l0) == "gone,gone,gone" && l0.all { it.g >= 0.95 },
        "${vs(l0)} g=${gs(l0)}")

    // никто не вынут → standing g≤0.05
    val l1 = gJudgeAll(sc, gNoisy(sc.a[2], 77), allThree)
    // sc.a[2] with a fresh seed 77 is the nothing-pulled frame; g must stay at or below 0.05, and
    // n is printed on failure.
    r.ok("никто не вынут → standing ×3, g ≤ 0.05", vs(l1) == "standing,standing,standing" && l1.all { it.g <= 0.05 },
        "${vs(l1)} g=${gs(l1)} n=${l1.joinToString(","){it.n.toString()}}")

    // «Робин Гуд»: третий дротик в 2 px от второго
    val scRG = gScene(
        listOf(intArrayOf(120, 300), intArrayOf(168, 296), intArrayOf(170, 297)),
        intArrayOf(40, 40, 75),
    )
    // The third tip at (170, 297) is about 2.2 px from (168, 296) and drawn with 75 instead of 40;
    // its empty-board frame must still give gone for all three slots.
    val rgAll = gJudgeAll(scRG, gNoisy(scRG.e, 99), allThree)
    val rgV1v2 = gJudgeAll(scRG, gNoisy(scRG.a[2], 77), allThree)
    // In the nothing-pulled case, the fallback flag must also be set on slot 1 or slot 2.
    r.ok("пара «Робин Гуд» (2 px): вынуты → gone ×3, стоят → standing ×3, откат на своё ядро включился",
        vs(rgAll) == "gone,gone,gone" && vs(rgV1v2) == "standing,standing,standing" &&
            (rgV1v2[1].fallback || rgV1v2[2].fallback),
        "${vs(rgAll)} / ${vs(rgV1v2)} fallback=${rgV1v2.joinToString(",") { it.fallback.toString() }}")

    // стоят два ранних, поздний вынут
    val rgTip0 = scRG.tips[0]; val rgTip1 = scRG.tips[1]
    // Frame rebuilt from scRG.e with only the first two darts in the default colour 40, so the
    // third dart is absent.
    val early2 = gDrawDart(
        gDrawDart(scRG.e, rgTip0[0], rgTip0[1], 0.6, -0.8), rgTip1[0], rgTip1[1], 0.6, -0.8,
    )
    val l2b = gJudgeAll(scRG, gNoisy(early2, 3), allThree)
    // Only the pulled slot must be non-standing; the middle slot may be unknown but not gone.
    r.ok("пара: вынут только поздний — ранний не gone, поздний не standing",
        l2b[0].verdict == LabSlotVerdict.STANDING && l2b[1].verdict != LabSlotVerdict.GONE &&
            l2b[2].verdict != LabSlotVerdict.STANDING,
        "${vs(l2b)} g=${gs(l2b)}")
    // sc.a[1] with fresh noise is judged with all three slots present, against the same pattern as
    // l2b.
    val l2c = gJudgeAll(sc, gNoisy(sc.a[1], 5), allThree)
    r.ok("частичная выемка (третий вынут): вынутый не standing, стоящие не gone",
        l2c[0].verdict == LabSlotVerdict.STANDING && l2c[1].verdict != LabSlotVerdict.GONE &&
            l2c[2].verdict != LabSlotVerdict.STANDING,
        "${vs(l2c)} g=${gs(l2c)}")

    // частичная выемка наизнанку: ПЕРВЫЙ вынут, стоят два → gone слот 0, стоящие не gone
    val tip1 = sc.tips[1]; val tip2 = sc.tips[2]
    // Darts 1 and 2 are drawn on sc.e without dart 0, so slot 0 is the missing one.
    val partial = gDrawDart(gDrawDart(sc.e, tip1[0], tip1[1], 0.6, -0.8), tip2[0], tip2[1], 0.6, -0.8)
    val l2d = gJudgeAll(sc, gNoisy(partial, 3), allThree)
    r.ok("частичная выемка (первый вынут): gone, стоящие не gone",
        l2d[0].verdict == LabSlotVerdict.GONE && l2d[1].verdict != LabSlotVerdict.GONE &&
            l2d[2].verdict != LabSlotVerdict.GONE,
        "${vs(l2d)} g=${gs(l2d)}")

    // после снятия слоя с третьего: два стоящих против двухслойного фона → standing ×2
    val l2e = gJudgeAll(sc, gNoisy(sc.a[1], 8), listOf(0, 1))
    // Only slots 0 and 1 are passed, so gJudgeAll composes a two-layer background and returns two
    // verdicts.
    r.ok("после снятия слоя: два стоящих против двуслойного фона → standing ×2",
        vs(l2e) == "standing,standing", vs(l2e))

    // ─── фотометрия кадра и сдвиг на 2 px ───
    val types = listOf(
        "gain 1.25" to { g: LabGray -> gPhotometric(g, 1.25, 0.0) },
        "смещение +20" to { g: LabGray -> gPhotometric(g, 1.0, 20.0) },
        "gain 0.8 −10 γ1.15" to { g: LabGray -> gPhotometric(g, 0.8, -10.0, 1.15) },
    )
    // Each transform is applied after noise to both the empty-board frame and the sc.a[2] frame,
    // while backgrounds and masks stay untouched; a and b of slot 0 are printed on failure.
    for ((lbl, fn) in types) {
        val bn = fn(gNoisy(sc.e, 99))
        val ns = fn(gNoisy(sc.a[2], 77))
        val l = gJudgeAll(sc, bn, allThree)
        val m = gJudgeAll(sc, ns, allThree)
        r.ok("$lbl: вынуты → gone ×3, стоят → standing ×3",
            vs(l) == "gone,gone,gone" && vs(m) == "standing,standing,standing",
            "${vs(l)} / ${vs(m)} a=${labFmt3(m[0].a)} b=${labFmt3(m[0].b)}")
    }
    // Content moves 2 px right; the judge must report dx=2, dy=0 and still give the same verdicts.
    val shB = gShiftInt(gNoisy(sc.e, 99), 2, 0)
    // The nothing-pulled frame is shifted by (2, 1) and must come back as dx=2, dy=1.
    val shN = gShiftInt(gNoisy(sc.a[2], 77), 2, 1)
    val lS = gJudgeAll(sc, shB, allThree); val mS = gJudgeAll(sc, shN, allThree)
    r.ok("сдвиг кадра 2 px найден (dx=2) и снят, вердикты прежние",
        vs(lS) == "gone,gone,gone" && lS.all { it.dx == 2 && it.dy == 0 } &&
            vs(mS) == "standing,standing,standing" && mS.all { it.dx == 2 && it.dy == 1 },
        "${vs(lS)} d=${lS.joinToString(",") { "${it.dx};${it.dy}" }} / ${vs(mS)} d=${mS.joinToString(",") { "${it.dx};${it.dy}" }}")

    // ─── рука поперёк У СТОЯЩЕГО дротика → unknown, не «все вынулись» ───
    val buT = sc.tips[0]
    // A light and a dark hand are tried, and only slot 0's verdict is checked.
    for ((tone, lbl) in listOf(150 to "светлая", 60 to "тёмная")) {
        // A disk of radius 22, centred 14 px right of and 6 px above tip 0, covers part of the
        // standing dart.
        val hb = gHand(gNoisy(sc.a[2], 77), buT[0] + 14, buT[1] - 6, 22, tone)
        val m = gJudgeAll(sc, hb, allThree)[0]
        // A disk of radius 45 centred on the tip covers the dart completely.
        val hbFull = gHand(gNoisy(sc.a[2], 77), buT[0], buT[1], 45, tone)
        val mFull = gJudgeAll(sc, hbFull, allThree)[0]
        r.ok("рука $lbl на стоящем дротике (половина и целиком) → unknown, не gone",
            m.verdict == LabSlotVerdict.UNKNOWN && mFull.verdict == LabSlotVerdict.UNKNOWN,
            "${m.verdict.wire}(${m.reason} band=${labFmt3(m.foreignBand)} ring=${labFmt3(m.foreignRing)} g=${labFmt3(m.g)}) / ${mFull.verdict.wire}(${mFull.reason})")
    }

    // ─── тень ступенью поперёк стоящего дротика ───
    val buS = gJudgeAll(sc, gShadowLocal(gNoisy(sc.a[2], 77), buT[0], buT[1], 0.3, 40), allThree)[0]
    // Shadow band 40 px tall with depth 0.3, centred on tip 0; unknown or standing both pass, and
    // only gone fails.
    r.ok("тень ступенью через остриё → не gone",
        buS.verdict != LabSlotVerdict.GONE, "${buS.verdict.wire}(${buS.reason}) g=${labFmt3(buS.g)}")

    // ─── Сверка с эталоном на настоящих пикселях (`LabGoneJudgeExpect`) ───
    var firstFail: String? = null
    // Counters run over every reference row of every chain; firstFail keeps only the first row
    // whose verdict or g misses.
    var nRows = 0; var nVerdict = 0; var nG = 0; var nShift = 0; var nFb = 0
    var maxDg = 0.0
    for (chain in LabGoneJudgeExpect.chains) {
        // Plane size in pixels; gBase64 and gRle each fill exactly this many values.
        val S = chain.w * chain.h
        val plane = HashMap<String, LabGray>()
        for ((lbl, parts) in chain.planes) plane[lbl] = LabGray(gBase64(parts, S), chain.w, chain.h)
        val diskCore = chain.cores.map { s -> LabGray(gRle(s, S), chain.w, chain.h) }
        // Halos are each core dilated with a window of 2*silhouetteHalo(w)+1 for this chain's
        // width.
        val diskHalo = diskCore.map { LabPx.dilate(it, 2 * LabPx.silhouetteHalo(chain.w) + 1) }
        val E = plane["E"]!!
        // Stuck slot i uses pool[i] as its layer image.
        val pool = listOf(plane["A1"]!!, plane["A2"]!!, plane["A3"]!!)
        // Frame names a row may judge against; a name missing here throws through !!.
        val jPool = mapOf(
            "N" to plane["N"]!!, "B2" to plane["B2"]!!, "B3" to plane["B3"]!!,
            "A2" to pool[1], "A3" to pool[2],
        )
        // Both caches are rebuilt per chain: copies holds perturbed frames, and mixBg holds
        // composed backgrounds keyed by the stuck-slot string.
        val copies = HashMap<String, LabGray>(); val mixBg = HashMap<String, LabGray>()
        for (rs in LabGoneJudgeExpect.rows) {
            // Fields read: 0 chain, 1 perturbation label, 3 frame name, 4 stuck slots as 1-based
            // digits, 5 judged slot (1-based), 6 verdict, 7 g, 9–10 shift, 11 fallback flag.
            val p = rs.split("|")
            if (p[0] != chain.name) continue
            val lbl = p[1]; val bg = p[3]; val stuckStr = p[4]
            // "13" becomes slots [0, 2].
            val stuck = stuckStr.map { it - '1' }
            val k = p[5].toInt() - 1
            val expV = p[6]; val expG = p[7].toDouble()
            val dxE = p[9].toInt(); val dyE = p[10].toInt(); val fbE = p[11] == "1"
            val tip = intArrayOf(chain.tips[2 * k], chain.tips[2 * k + 1])
            val A = mixBg.getOrPut(stuckStr) {
                LabPx.composeBackground(
                    E, stuck.map { idx -> LabBgLayer(idx.toString(), diskHalo[idx], pool[idx]) },
                )
            }
            // The masks need the slot's position among the stuck slots, not its number: for stuck
            // [0, 2] and k = 2, pos is 1.
            val pos = stuck.indexOf(k)
            val masks = LabGoneJudge.prepareSlotMasks(stuck.map { diskCore[it] }, pos, stuck.map { diskHalo[it] })
            // локальная тень зависит от острия слота — кэш по слоту; прочие режимы общие
            val shiftIt = lbl.startsWith("shadowL")
            // Keys look like "B2|sh2|-1", while a shadow label gives one key per slot, such as
            // "N|shadowL.3w40|1".
            val ckey = bg + "|" + lbl + "|" + (if (shiftIt) k else -1)
            val Ck = copies.getOrPut(ckey) {
                // Labels other than the four named ones must be keys of LabGoneJudgeExpect.luts.
                when (lbl) {
                    "none" -> jPool[bg]!!
                    "shadowL.3w40" -> gShadowLocal(jPool[bg]!!, tip[0], tip[1], 0.3, 40)
                    "sh2" -> gShiftInt(jPool[bg]!!, 2, 0)
                    "sh2,2" -> gShiftInt(jPool[bg]!!, 2, 2)
                    else -> gApplyLut(jPool[bg]!!, LabGoneJudgeExpect.luts[lbl]!!)
                }
            }
            // Same call shape as gJudgeAll, but the tip is normalised by this chain's size instead
            // of TK_W/TK_H.
            val v = LabGoneJudge.judgeDartGoneSilhouette(
                Ck, A, E, masks, doubleArrayOf((tip[0] + 0.25) / chain.w, (tip[1] + 0.25) / chain.h),
                LabSil.silWindowRPx(chain.w).toDouble(),
            )
            nRows++
            val vOk = v.verdict.wire == expV
            // g must match the reference within 0.001; maxDg keeps the worst difference for the
            // report.
            val dg = abs(v.g - expG)
            if (vOk) nVerdict++
            if (dg <= 1e-3) nG++
            if (dg > maxDg) maxDg = dg
            // Shift and fallback mismatches are counted but do not set firstFail.
            if (v.dx == dxE && v.dy == dyE) nShift++
            if (v.fallback == fbE) nFb++
            if ((!vOk || dg > 1e-3) && firstFail == null)
                firstFail = "$rs → ${v.verdict.wire} g=${labFmt3(v.g)} n=${v.n} d=${v.dx};${v.dy} fb=${v.fallback}"
        }
    }
    // Also requires at least one row, so an empty reference set does not pass.
    r.ok("настоящие пиксели: вердикт = TypeScript", nVerdict == nRows && nRows > 0,
        "$nVerdict/$nRows" + (firstFail?.let { "  первое расхождение: $it" } ?: ""))
    r.ok("настоящие пиксели: |Δg| ≤ 0.001", nG == nRows && nRows > 0,
        "$nG/$nRows, худшее ${labFmt3(maxDg)}")
    // Shift and fallback agreement are checked over the same rows.
    r.ok("настоящие пиксели: сдвиг (dx,dy) и признак отката те же", nShift == nRows && nFb == nRows,
        "сдвиг $nShift/$nRows, откат $nFb/$nRows")
}
