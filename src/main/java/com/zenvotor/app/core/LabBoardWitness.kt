package com.zenvotor.app.core

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Oracolo board-truth a scansione pixel («witness»). Normalizza la luce,
 * registra con phase-correlation, porta il riferimento EMPTY sulla scena
 * corrente con un modello AFFINE per tile e ne ricava la maschera residua.
 * Verdetto: OCCUPIED se un blob dart-like TOCCA il disco (`dartLikeBlobs`),
 * altrimenti SCENE_CHANGED se la frazione d'area residua eccede un plafond
 * adattivo, altrimenti EMPTY.
 */
object LabBoardWitness {

    // Costanti canoniche (WITNESS_*).
    const val WITNESS_DISC_MM = 250.0
    const val WITNESS_SCENE_FRAC = 0.03
    const val WITNESS_DIFF_THRESH = 12
    const val WITNESS_TILE_PX = 32
    const val WITNESS_GAIN_MIN = 0.60
    const val WITNESS_GAIN_MAX = 1.6
    const val WITNESS_FIT_OUTLIER = 12
    const val WITNESS_MIN_SHIFT_PX = 0.3
    const val WITNESS_MAX_SHIFT_PX = 4.0
    const val WITNESS_BLOB_AREA_320 = 150
    const val WITNESS_BLOB_MAX_AREA_320 = 12000
    const val WITNESS_BLOB_MAJOR_320 = 20
    const val WITNESS_BLOB_MAX_ELONG = 5.0
    const val WITNESS_BLOB_MIN_AMP = 20.0

    /**
     * Disco del bersaglio: centro dall'omografia (board mm 0,0), raggio via
     * la scala px/mm (×[discMm]), scalato nel frame di analisi w×h. null se
     * la scala manca o non è positiva, o se il centro non è finito.
     */
    fun discFromCalib(calib: LabCalib, w: Int, h: Int, discMm: Double = WITNESS_DISC_MM): LabDisc? {
        // No calibration scale means no disc can be placed, so the whole witness has nothing to
        // test against.
        val sx = LabV.boardScalePxPerMm(calib) ?: return null
        // Written as a negation so that NaN is rejected together with zero and negative scales.
        if (!(sx > 0)) return null
        val b = projectBoardMmToPx(0.0, 0.0, calib.h, calib.phi, null, null)
        if (!b[0].isFinite() || !b[1].isFinite()) return null
        // Maps the calibration frame to the analysis frame; the radius below uses only the
        // horizontal factor sxa.
        val sxa = w / calib.whW
        val sya = h / calib.whH
        return LabDisc(b[0] * sxa, b[1] * sya, sx * discMm * sxa)
    }

    /**
     * Modello affine per tile (scala+offset per tile, interpolato bilineare)
     * che porta [ref] sulla luminosità di [now]. Fit in 2 iterazioni, la
     * seconda scarta i residui > WITNESS_FIT_OUTLIER; con meno di 16 pixel il
     * fit si ferma. Scala limitata a [WITNESS_GAIN_MIN, WITNESS_GAIN_MAX].
     */
    fun tileAffine(now: LabGray, ref: LabGray, tilePx: Int = WITNESS_TILE_PX): LabGray {
        val W = now.w
        val H = now.h
        val cn = now.data
        val er = ref.data
        // Ceiling division, so a trailing partial tile still gets its own fit.
        val tw = (W + tilePx - 1) / tilePx
        val th = (H + tilePx - 1) / tilePx
        val nt = tw * th
        val sc = DoubleArray(nt)
        val of = DoubleArray(nt)
        for (ty in 0 until th) for (tx in 0 until tw) {
            val x0 = tx * tilePx
            val y0 = ty * tilePx
            val x1 = min(W, x0 + tilePx)
            val y1 = min(H, y0 + tilePx)
            var s = 1.0
            var o = 0.0
            for (iter in 0 until 2) {
                var n = 0; var cs = 0.0; var ccs = 0.0; var css = 0.0; var ces = 0.0
                for (py in y0 until y1) for (px in x0 until x1) {
                    val i = py * W + px
                    val x = er[i].toDouble(); val y = cn[i].toDouble()
                    // The second pass drops pixels more than 12 levels off the first-pass line, so
                    // a dart inside the tile does not bend its gain.
                    if (iter == 1 && Math.abs(y - (s * x + o)) > WITNESS_FIT_OUTLIER) continue
                    n++; cs += x; ccs += y; css += x * x; ces += x * y
                }
                // Too few pixels: on pass one the tile stays identity (s=1, o=0); on pass two it
                // keeps the pass-one fit.
                if (n < 16) break
                val mx = cs / n; val my = ccs / n
                val vx = css / n - mx * mx; val cv = ces / n - mx * my
                // Variance under 4 (std under 2 levels) makes the slope unstable, so a flat tile
                // keeps gain 1 and fits only the offset.
                s = if (vx < 4) 1.0 else min(WITNESS_GAIN_MAX, max(WITNESS_GAIN_MIN, cv / vx))
                o = my - s * mx
            }
            sc[ty * tw + tx] = s; of[ty * tw + tx] = o
        }
        val res = IntArray(W * H)
        // tabelle colonna/riga (bilinear): riferimento al tile e frazione.
        val gx0 = IntArray(W); val gx1 = IntArray(W); val fx = DoubleArray(W)
        for (x in 0 until W) {
            // Tile centres sit at (t+0.5)·tilePx. With tilePx 32, x=48 gives 0.516: 48% tile 0,
            // 52% tile 1. Pixels before the first centre clamp to tile 0 with weight 0.
            val txf = (x + 0.5) / tilePx - 0.5
            gx0[x] = min(tw - 1, max(0, floor(txf).toInt()))
            // On the last tile both neighbours coincide, so edge pixels take that tile's values
            // without blending.
            gx1[x] = min(tw - 1, gx0[x] + 1)
            fx[x] = min(1.0, max(0.0, txf - gx0[x]))
        }
        for (y in 0 until H) {
            val tyf = (y + 0.5) / tilePx - 0.5
            val gy0 = min(th - 1, max(0, floor(tyf).toInt()))
            val gy1 = min(th - 1, gy0 + 1)
            val fy = min(1.0, max(0.0, tyf - gy0))
            val r0 = gy0 * tw; val r1 = gy1 * tw
            val row = y * W
            for (x in 0 until W) {
                val f = fx[x]; val a = gx0[x]; val b = gx1[x]
                val w00 = (1 - f) * (1 - fy); val w10 = f * (1 - fy)
                val w01 = (1 - f) * fy; val w11 = f * fy
                val s = sc[r0 + a] * w00 + sc[r0 + b] * w10 + sc[r1 + a] * w01 + sc[r1 + b] * w11
                val o = of[r0 + a] * w00 + of[r0 + b] * w10 + of[r1 + a] * w01 + of[r1 + b] * w11
                val v = labRoundI(s * er[row + x] + o)
                res[row + x] = if (v < 0) 0 else if (v > 255) 255 else v
            }
        }
        return LabGray(res, W, H)
    }

    /**
     * Traslazione sottopixel bilineare di [g] di (dx, dy), bordi clampati.
     */
    fun shiftGraySub(g: LabGray, dx: Double, dy: Double): LabGray {
        val W = g.w
        val H = g.h
        val p = g.data
        val res = IntArray(W * H)
        for (y in 0 until H) for (x in 0 until W) {
            // Inverse mapping: output samples the source at (x−dx, y−dy), so content moves by +dx,
            // +dy; samples outside the image repeat the border pixel.
            val sx = x - dx
            val sy = y - dy
            val x0 = floor(sx).toInt()
            val y0 = floor(sy).toInt()
            val fx = sx - x0
            val fy = sy - y0
            fun g(xx: Int, yy: Int): Double {
                val cx = min(W - 1, max(0, xx))
                val cy = min(H - 1, max(0, yy))
                return p[cy * W + cx].toDouble()
            }
            val v = g(x0, y0) * (1 - fx) * (1 - fy) + g(x0 + 1, y0) * fx * (1 - fy) +
                g(x0, y0 + 1) * (1 - fx) * fy + g(x0 + 1, y0 + 1) * fx * fy
            val iv = labRoundI(v)
            res[y * W + x] = if (iv < 0) 0 else if (iv > 255) 255 else iv
        }
        return LabGray(res, W, H)
    }

    /**
     * Analisi a blob della maschera: solo i blob a contatto col disco.
     * Feature in pixel a 320-ref (scala area s²). Dart-like ⟺ area≥150(320-ref),
     * ≤12000, major≥20px, elong≤5, meanAbsDiff≥20. Ordinati per area
     * decrescente.
     */
    fun dartLikeBlobs(
        mask: LabGray,
        diff: LabGray,
        discCx: Double,
        discCy: Double,
        discRadiusPx: Double,
    ): List<LabWitnessBlob> {
        val disc = LabDisc(discCx, discCy, discRadiusPx)
        // Thresholds are stated for a 320 px width; e.g. width 640 gives s=2, area 600..48000,
        // major at least 40.
        val s = mask.w / 320.0
        val areaMin = WITNESS_BLOB_AREA_320 * s * s
        val areaMax = WITNESS_BLOB_MAX_AREA_320 * s * s
        val majMin = WITNESS_BLOB_MAJOR_320 * s
        val out = ArrayList<LabWitnessBlob>()
        for (comp in LabPx.connectedComponents(mask, 0)) {
            if (!blobTouchesDisc(comp, disc)) continue
            val bx = comp.bbox[0]
            val by = comp.bbox[1]
            var s2 = 0.0
            var cnt = 0
            // The mean covers every nonzero mask pixel inside the bbox, not only this component's
            // pixels.
            for (yy in by until (by + comp.bbox[3])) for (xx in bx until (bx + comp.bbox[2])) {
                val i = yy * mask.w + xx
                if (mask.data[i] != 0) {
                    cnt++
                    s2 += diff.data[i]
                }
            }
            val mean = if (cnt == 0) 0.0 else s2 / cnt
            // Minor is floored at 1 so a one-pixel-thin blob cannot divide by zero.
            val elong = comp.major / max(1.0, comp.minor)
            val db = comp.area >= areaMin && comp.area <= areaMax &&
                comp.major >= majMin && elong <= WITNESS_BLOB_MAX_ELONG &&
                mean >= WITNESS_BLOB_MIN_AMP
            out.add(
                LabWitnessBlob(
                    comp.area, comp.major, comp.minor, elong, mean,
                    comp.cx, comp.cy, comp.bbox, db,
                ),
            )
        }
        // Largest blob first; blobs that are not dart-like stay in the list for the detail output.
        if (out.size > 1) out.sortByDescending { it.area }
        return out
    }

    /** Un bbox TOCCA il disco iff il suo punto più vicino al centro dista ≤ r. */
    fun blobTouchesDisc(b: com.zenvotor.app.core.LabBlob, disc: LabDisc): Boolean {
        val x0 = b.bbox[0].toDouble()
        val y0 = b.bbox[1].toDouble()
        // bbox is [x, y, w, h]; x1 and y1 are the inclusive last pixels.
        val x1 = (b.bbox[0] + b.bbox[2] - 1).toDouble()
        val y1 = (b.bbox[1] + b.bbox[3] - 1).toDouble()
        // Clamping the centre into the bbox yields its nearest point; a centre inside the bbox
        // gives distance 0.
        val nx = min(max(disc.cx, x0), x1)
        val ny = min(max(disc.cy, y0), y1)
        return labHypot(nx - disc.cx, ny - disc.cy) <= disc.r
    }

    /**
     * Verdetto witness. Luce normalizzata → phase-correlation (shift oltre
     * WITNESS_MAX_SHIFT_PX → SCENE_CHANGED) → riferimento traslato → modello
     * tile-affine → maschera detectTip → blob. Un blob dart-like TOCCA il
     * disco → OCCUPIED; poi areaFrac > max(WITNESS_SCENE_FRAC, 2·footprint3)
     * → SCENE_CHANGED; altrimenti EMPTY.
     *
     * residualFracGlobal null → detectTip(empty, now normalizzato).areaFrac.
     */
    fun boardWitnessW(
        now: LabGray,
        empty: LabGray,
        disc: LabDisc,
        opts: LabWitnessOptions = LabWitnessOptions(),
    ): LabWitnessResult {
        val tilePx = opts.tilePx
        val diffThresh = opts.diffThresh

        // (1) Normalizza la scena (matching di luminosità).
        val curN = LabPx.lightMatch(now, empty)
        // Measured on the unregistered scene; it is only reported in the detail and never decides
        // the verdict.
        val residualFrac =
            opts.residualFracGlobal ?: LabPx.detectTip(empty, curN, diffThresh).areaFrac

        // (2) Registrazione phase-correlation di curN su empty; uno shift
        //     troppo grande è un cambio scena.
        val pc = LabPx.phaseCorrelate(curN, empty)
        // A failed correlation skips registration, and the reference is compared unshifted.
        val shift = if (pc == null) null
            else LabWitnessShift(pc.dx, pc.dy, pc.response)
        // Magnitude, not per axis: (3, 3) is 4.24 px and ends here with no mask or blobs.
        if (shift != null && labHypot(shift.dx, shift.dy) > WITNESS_MAX_SHIFT_PX) {
            return finish(shift, residualFrac, disc, LabWitnessVerdict.SCENE_CHANGED, residualFrac, emptyList(), shiftApplied = false)
        }

        // (3) Riferimento traslato (solo se lo shift supera WITNESS_MIN_SHIFT_PX)
        //     + modello scena-piana tile-affine.
        val shiftApplied = shift != null && (abs(shift.dx) >= WITNESS_MIN_SHIFT_PX ||
                abs(shift.dy) >= WITNESS_MIN_SHIFT_PX)
        val emptyA = if (shiftApplied) shiftGraySub(empty, shift!!.dx, shift.dy) else empty
        // Fitted against raw now; the per-tile gain and offset absorb lighting, so curN is not
        // used here.
        val model = tileAffine(now, emptyA, tilePx)

        // (4) Maschera residua sul modello e blob a contatto col disco.
        val det = LabPx.detectTip(model, now, diffThresh, 0.0, true)
        // Passing true requests the morphological mask; !! throws if it is absent.
        val maskMorph = det.maskMorph!!
        val blobs = dartLikeBlobs(
            maskMorph, LabPx.absDiff(now, model), disc.cx, disc.cy, disc.r,
        )

        // (5) Verdetto: un blob dart-like TOCCA il disco → OCCUPIED.
        for (b in blobs) if (b.dartLike) return finish(shift, residualFrac, disc, LabWitnessVerdict.OCCUPIED, det.areaFrac, blobs, shiftApplied)
        // Plafond adattivo: 2·footprint3, mai sotto WITNESS_SCENE_FRAC.
        val ceil = max(WITNESS_SCENE_FRAC, 2.0 * (opts.footprint3 ?: 0.0))
        if (det.areaFrac > ceil) return finish(shift, residualFrac, disc, LabWitnessVerdict.SCENE_CHANGED, det.areaFrac, blobs, shiftApplied)
        return finish(shift, residualFrac, disc, LabWitnessVerdict.EMPTY, det.areaFrac, blobs, shiftApplied)
    }

    private fun finish(
        shift: LabWitnessShift?, residualFrac: Double, disc: LabDisc,
        verdict: LabWitnessVerdict, areaFrac: Double,
        blobs: List<com.zenvotor.app.core.LabWitnessBlob>, shiftApplied: Boolean,
    ): LabWitnessResult = LabWitnessResult(
        verdict,
        LabWitnessDetail(shift, shiftApplied, areaFrac, residualFrac, blobs, disc),
    )
}
