package com.zenvotor.app.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.truncate

/**
 * Pixel operations for the detection layer.
 *
 *  - Gaussian kernel is [1,4,6,4,1] per axis, with BORDER_REFLECT_101 borders
 *    (dcb|abcd|cba).
 *  - resizeBilinearBGR sums the 4 bilinear products in natural order
 *    (p00,p10,p01,p11) in double, then applies `labRound` and wraps to a byte.
 */
object LabPx {

    const val ANTI_FLIGHT_THICK_PX = 14.0
    const val ANTI_FLIGHT_WIN_PX = 9
    const val CONSUMED_CONTAIN_FRAC = 0.8
    const val CONSUMED_MARGIN_PX = 20
    const val DEPARTURE_MARGIN = 0.55
    const val DEPARTURE_MIN_D = 22.0
    const val DEPARTURE_R_PX = 7
    const val DIFF_THRESH = 30
    const val DIRPRIOR_AXIS_MIN_ELONG = 2.5
    const val DIRPRIOR_FLIGHT_SAT = 90
    const val DIRPRIOR_MIN_BLOB_PX = 60
    const val DIRPRIOR_MIN_FLIGHT_FRAC = 0.05
    const val PHASE_MAX_N = 256
    const val REMOVAL_BG_TOL_GRAY = 10.0
    const val REMOVAL_MIN_BG_EMPTY = 6.0
    const val REMOVAL_MIN_DART_GRAY = 18.0
    const val REMOVAL_PATCH_PX = 30.0
    const val REMOVAL_REVERT_FRAC = 0.5
    const val SHAPE_DIFF_THRESH = 25
    const val SHAPE_MAX_CHANGE_FRAC = 0.35
    const val SHAPE_PLANE_W = 540
    const val SMALL_W = 320

    // ── grayscale (cv2.cvtColor BGR2GRAY fixed-point) ─────────────────────
    // gray = (B*1868 + G*9617 + R*4899 + 8192) >> 14  (BT.601 coefficients
    // ×16384, rounding +8192, arithmetic shift). bgr is interleaved [b0,g0,r0,...].
    fun bgrToGray(bgr: IntArray, w: Int, h: Int): LabGray {
        val n = w * h; val out = IntArray(n); var i = 0
        // The weights sum to 16384, so white stays white: (255·16384 + 8192) >> 14 = 255. bgr must
        // hold at least 3·w·h values.
        for (p in 0 until n) { out[p] = (bgr[i] * 1868 + bgr[i + 1] * 9617 + bgr[i + 2] * 4899 + 8192) shr 14; i += 3 }
        return LabGray(out, w, h)
    }

    // ── bilinear resize of an interleaved BGR frame (byte arithmetic) ─────
    // Per output pixel: source f = (d+0.5)*(src/dst)−0.5, clamped at 0; the weights
    // come from floor(f); the base index is clamped to the last row/column and the
    // neighbour index to min(base+1, last).
    // The four bilinear products are summed in the NATURAL order
    //   p00*(1−ax)*(1−ay) + p10*ax*(1−ay) + p01*(1−ax)*ay + p11*ax*ay
    // in double, then rounded with labRound and wrapped to a byte (u8).
    fun resizeBilinearBGR(bgr: IntArray, w: Int, h: Int, dw: Int, dh: Int): IntArray {
        val out = IntArray(dw * dh * 3)
        val scaleX = w.toDouble() / dw
        val scaleY = h.toDouble() / dh
        for (oy in 0 until dh) {
            // With h = 720 and dh = 180 the scale is 4. Output row 0 samples 0.5·4 − 0.5 = 1.5,
            // blending rows 1 and 2 at 0.5 each.
            var fy = (oy + 0.5) * scaleY - 0.5
            if (fy < 0.0) fy = 0.0
            // ay comes from the unclamped floor, so the weights always sum to 1 even where the row
            // index is clamped.
            val fy0 = floor(fy).toInt(); val ay = fy - fy0
            val y0 = if (fy0 > h - 1) h - 1 else fy0
            val y1 = y0 + 1
            // On the last source row the neighbour repeats the base row, so the product still
            // reads in range.
            val y1c = if (y1 > h - 1) h - 1 else y1
            val nay = 1.0 - ay
            for (ox in 0 until dw) {
                var fx = (ox + 0.5) * scaleX - 0.5
                if (fx < 0.0) fx = 0.0
                val fx0 = floor(fx).toInt(); val ax = fx - fx0
                val x0 = if (fx0 > w - 1) w - 1 else fx0
                val x1 = x0 + 1
                val x1c = if (x1 > w - 1) w - 1 else x1
                val nax = 1.0 - ax
                // bilinear weights
                val w00 = nax * nay; val w10 = ax * nay; val w01 = nax * ay; val w11 = ax * ay
                val b00 = (y0 * w + x0) * 3; val b10 = (y0 * w + x1c) * 3
                val b01 = (y1c * w + x0) * 3; val b11 = (y1c * w + x1c) * 3
                val oi = (oy * dw + ox) * 3
                for (c in 0..2) {
                    val p00 = bgr[b00 + c]; val p10 = bgr[b10 + c]
                    val p01 = bgr[b01 + c]; val p11 = bgr[b11 + c]
                    val acc = p00 * w00 + p10 * w10 + p01 * w01 + p11 * w11
                    // labRound, then wrap to a byte (u8)
                    out[oi + c] = u8(labRound(acc))
                }
            }
        }
        return out
    }

    /** Truncate toward zero and wrap mod 256 into [0,256); NaN → 0. */
    private fun u8(v: Double): Int {
        if (v.isNaN()) return 0
        // Truncation goes toward zero before the wrap: 300.7 → 44, and −1.2 → −1 → 255.
        val d = truncate(v) % 256.0
        return (if (d < 0.0) d + 256.0 else d).toInt()
    }

    // ── Gaussian 5×5 with BORDER_REFLECT_101 ──────────────────────────────
    // Kernel [1,4,6,4,1] ⊗ [1,4,6,4,1] / 256, applied as two 1-D passes.
    // The horizontal pass stores sums in a float plane; the vertical pass
    // divides by 256 once, rounds with labRound and wraps to a byte.
    fun gaussian5(g: LabGray): LabGray {
        val d = g.data; val w = g.w; val h = g.h; val n = w * h
        // Pass 1: horizontal sums with reflect-101 columns; interior columns take the fast path.
        val tmp = FloatArray(n)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                val s: Double
                if (x >= 2 && x + 2 < w) {
                    val i = row + x
                    s = (d[i - 2].toDouble() * GAUSS5_KERNEL[0]) +
                        (d[i - 1].toDouble() * GAUSS5_KERNEL[1]) +
                        (d[i].toDouble() * GAUSS5_KERNEL[2]) +
                        (d[i + 1].toDouble() * GAUSS5_KERNEL[3]) +
                        (d[i + 2].toDouble() * GAUSS5_KERNEL[4])
                } else {
                    var acc = 0.0
                    for (k in -2..2) acc += d[row + reflect101(x + k, w)].toDouble() * GAUSS5_KERNEL[k + 2]
                    s = acc
                }
                // Horizontal sums are integers of at most 255·16 = 4080, so a float holds them
                // exactly. The vertical pass peaks at 4080·16 = 65280, and 65280 / 256 = 255.
                tmp[row + x] = s.toFloat()
            }
        }
        // Pass 2: vertical sums with reflect-101 rows over the float plane, ÷256 once at the end.
        // Interior rows take the fast path.
        val outd = IntArray(n)
        for (y in 0 until h) {
            val row = y * w
            if (y >= 2 && y + 2 < h) {
                val r2 = 2 * w; val rm2 = row - r2; val rm1 = row - w
                val rp1 = row + w; val rp2 = row + r2
                for (x in 0 until w) {
                    val s = (tmp[rm2 + x].toDouble() * GAUSS5_KERNEL[0]) +
                            (tmp[rm1 + x].toDouble() * GAUSS5_KERNEL[1]) +
                            (tmp[row + x].toDouble() * GAUSS5_KERNEL[2]) +
                            (tmp[rp1 + x].toDouble() * GAUSS5_KERNEL[3]) +
                            (tmp[rp2 + x].toDouble() * GAUSS5_KERNEL[4])
                    outd[row + x] = u8(labRound(s / 256))
                }
            } else {
                for (x in 0 until w) {
                    var acc = 0.0
                    for (k in -2..2) acc += tmp[reflect101(y + k, h) * w + x].toDouble() * GAUSS5_KERNEL[k + 2]
                    outd[row + x] = u8(labRound(acc / 256))
                }
            }
        }
        return LabGray(outd, w, h)
    }

    // Gaussian taps, sum 16
    private val GAUSS5_KERNEL = intArrayOf(1, 4, 6, 4, 1)

    // ── resize to width smallW + gray + gaussian5 ──
    // bgr is interleaved. Height follows the aspect ratio, truncated (min 1).
    fun toSmallGray(bgr: IntArray, w: Int, h: Int, smallW: Int = SMALL_W): LabGray {
        // A 1280×720 frame at smallW = 320 gives 720·0.25 = 180 rows.
        val smallH = max(1, truncate(h * (smallW.toDouble() / w)).toInt())
        val sm = resizeBilinearBGR(bgr, w, h, smallW, smallH)
        return gaussian5(bgrToGray(sm, smallW, smallH))
    }

    // ── interpolated piecewise-linear LUT remap from TWO normalized CDFs ──
    // Both CDFs are 256-bin cumulative counts divided by the pixel count.
    private fun interpLut(cdfSrc: DoubleArray, cdfDst: DoubleArray): IntArray {
        val lut = IntArray(256); var jj = 0
        for (v in 0..255) {
            val cs = cdfSrc[v]
            // jj stays in [0, 254] so that jj + 1 is a valid index. cdfSrc never decreases, so jj
            // mostly moves forward; the backward loop only corrects when cdfDst[jj] already lies
            // above cs.
            while (jj < 254 && cdfDst[jj + 1] < cs) jj++
            while (jj > 0 && cdfDst[jj] > cs) jj--
            val c0 = cdfDst[jj]; val c1 = cdfDst[jj + 1]
            // Inside a step of cdfDst, j interpolates between the two levels. For example, cs =
            // 0.5 with cdfDst[jj] = 0.4 and cdfDst[jj+1] = 0.6 gives j = jj + 0.5. A flat step
            // (equal CDFs) maps to jj.
            val j = when {
                cs <= cdfDst[0] -> 0.0
                cs >= cdfDst[255] -> 255.0
                c1 == c0 -> jj.toDouble()
                else -> jj + (cs - c0) / (c1 - c0)
            }
            // truncate, then clamp to [0,255] (NaN → 0)
            val t = truncate(j)
            lut[v] = if (t < 0.0) 0 else if (t > 255.0) 255 else t.toInt()
        }
        return lut
    }

    /** 256-bin normalized cumulative histogram (cumsum / pixel count).
     * Returns null when the plane is empty (no CDF can be formed). */
    private fun cdf256(g: LabGray): DoubleArray? {
        // Pixel values must lie in 0..255; they index the histogram directly.
        val n = g.data.size; if (n == 0) return null
        val hist = DoubleArray(256)
        for (i in 0 until n) hist[g.data[i]] += 1.0
        val cdf = DoubleArray(256); var a = 0.0
        for (v in 0..255) { a += hist[v]; cdf[v] = a / n }
        return cdf
    }

    // ── cdfMatch: full 256-bin normalized-CDF monotonic LUT ───────────────
    fun histogramMatch(src: LabGray, target: LabGray): LabGray {
        // On a size mismatch or an empty plane the same src instance is returned, not a copy.
        if (src.w != target.w || src.h != target.h) return src
        // An empty plane has no CDF; return src unchanged.
        val cdfSrc = cdf256(src) ?: return src
        val cdfDst = cdf256(target) ?: return src
        val lut = interpLut(cdfSrc, cdfDst)
        val out = IntArray(src.data.size)
        for (i in out.indices) out[i] = lut[src.data[i]]
        return LabGray(out, src.w, src.h)
    }

    /** lightMatch and bgRelight both delegate to histogramMatch. */
    fun lightMatch(img: LabGray, ref: LabGray): LabGray = histogramMatch(img, ref)
    fun bgRelight(bg: LabGray, cur: LabGray): LabGray = histogramMatch(bg, cur)

    // ── mean intensity of a gray plane: double sum / n (0 for an empty plane) ──
    fun meanGray(g: LabGray): Double {
        val n = g.data.size; if (n == 0) return 0.0; var s = 0.0
        for (i in 0 until n) s += g.data[i].toDouble(); return s / n
    }

    // ── layers paint their frame pixels onto the base where their mask is set ──
    fun composeBackground(
        base: LabGray,
        layers: List<LabBgLayer>,
    ): LabGray {
        if (layers.isEmpty()) return base
        val out = base.data.copyOf()
        for (L in layers) {
            if (L.mask.w != base.w || L.mask.h != base.h ||
                L.frame.w != base.w || L.frame.h != base.h
            ) continue
            val m = L.mask.data; val f = L.frame.data
            // Layers are applied in list order, so a later layer overwrites an earlier one where
            // masks overlap. Layers of another size are skipped, and base itself is left
            // untouched.
            for (i in out.indices) if (m[i] != 0) out[i] = f[i]
        }
        return LabGray(out, base.w, base.h)
    }

    // ── arrival silhouette mask ──
    // Changed pixels (absDiff, threshold, open 3, close 7), dilated by the halo.
    // Returns null when the planes differ in size or are unreadable.
    fun arrivalSilhouette(bg: LabGray, cur: LabGray, haloPx: Double, diffThresh: Int = DIFF_THRESH): LabGray? {
        if (bg.w != cur.w || bg.h != cur.h) return null
        if (!isReadablePlane(bg) || !isReadablePlane(cur)) return null
        var m = open(threshold(absDiff(bg, cur), diffThresh), 3)
        m = close(m, 7)
        val halo = max(0, labRoundI(haloPx))
        // A square of side 2·halo + 1 grows the mask by halo pixels on every side.
        return if (halo > 0) dilate(m, 2 * halo + 1) else m
    }

    // halo in small-plane pixels: 20 px on the 540-wide shape plane, scaled to smallW (min 1)
    fun silhouetteHalo(smallW: Int): Int = max(1, labRoundI((smallW * 20).toDouble() / SHAPE_PLANE_W))

    // ── blob containment at a normalized location ─────
    // Finds the changed-pixel blob at atNorm and returns the largest fraction of
    // its pixels covered by any of the masks (0 when there is no blob there).
    fun blobContainmentAt(
        bg: LabGray, cur: LabGray, masks: List<LabGray>,
        atNorm: DoubleArray, diffThresh: Int = DIFF_THRESH,
    ): Double {
        if (masks.isEmpty() || bg.w != cur.w || bg.h != cur.h) return 0.0
        if (!isReadablePlane(bg) || !isReadablePlane(cur)) return 0.0
        var m = open(threshold(absDiff(bg, cur), diffThresh), 3)
        m = close(m, 7)
        val w = m.w; val h = m.h
        val cx = min(w - 1, max(0, labRoundI(atNorm[0] * w)))
        val cy = min(h - 1, max(0, labRoundI(atNorm[1] * h)))
        var seedX = -1; var seedY = -1
        // nearest change pixel within radius 3 (Chebyshev rings, (0,0) first)
        search@ for (rad in 0..3) for (dy in -rad..rad) {
            val y = cy + dy; if (y !in 0 until h) continue
            for (dx in -rad..rad) {
                if (max(abs(dx), abs(dy)) != rad) continue
                val x = cx + dx; if (x !in 0 until w) continue
                if (m.data[y * w + x] != 0) { seedX = x; seedY = y; break@search }
            }
        }
        if (seedX < 0) return 0.0
        // 8-connected flood fill from the seed
        val vis = ByteArray(w * h); val stack = IntArray(w * h); var sp = 0
        // vis is set on push, so no pixel is stacked twice and the w*h stack is enough.
        stack[sp++] = seedY * w + seedX; vis[seedY * w + seedX] = 1
        val comp = ArrayList<Int>()
        while (sp > 0) {
            val idx = stack[--sp]; comp.add(idx)
            val y = idx / w; val x = idx - y * w
            for (dy in -1..1) { val ny = y + dy; if (ny !in 0 until h) continue; for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue; val nx = x + dx; if (nx !in 0 until w) continue
                val ni = ny * w + nx; if (vis[ni] == 0.toByte() && m.data[ni] != 0) { vis[ni] = 1; stack[sp++] = ni }
            }}
        }
        if (comp.isEmpty()) return 0.0
        var worst = 0.0
        // The result is the best coverage by any single mask, not coverage by their union.
        for (body in masks) {
            if (body.w != w || body.h != h || !isReadablePlane(body)) continue
            var inside = 0
            for (i in comp) if (body.data[i] != 0) inside++
            val contain = inside.toDouble() / comp.size
            if (contain > worst) worst = contain
        }
        return worst
    }

    fun isReadablePlane(g: LabGray): Boolean = g.w > 0 && g.h > 0 && g.data.size >= g.w * g.h

    // 95th-percentile of |a−b| over a clamped square patch.
    private fun p95AbsDiffPatch(a: LabGray, b: LabGray, x0: Int, y0: Int, x1: Int, y1: Int): Double {
        val n = (x1 - x0) * (y1 - y0); if (n <= 0) return 0.0
        val diffs = IntArray(n); var k = 0
        // Indices use a.w for both planes; callers must pass planes of equal size, with the box
        // already clipped to them.
        for (y in y0 until y1) { val row = y * a.w; for (x in x0 until x1) { val i = row + x; diffs[k++] = abs(a.data[i] - b.data[i]) } }
        diffs.sort()
        // For a 15×15 patch, n = 225 and pos = 224·0.95 = 212.8, so the result is 0.8 of the
        // sorted value at 213 plus 0.2 of the value at 212.
        val pos = (n - 1) * 0.95
        val lo = floor(pos).toInt(); val hi = ceil(pos).toInt()
        val fr = pos - lo
        return diffs[lo] * (1.0 - fr) + diffs[hi] * fr
    }

    /** Departure is confirmed when the bg patch differed from empty by p95 ≥ DEPARTURE_MIN_D
     *  and the current patch differs from empty by less than DEPARTURE_MARGIN of that. */
    fun judgeDeparture(cur: LabGray, bg: LabGray, empty: LabGray, anchorNorm: DoubleArray, r: Int = DEPARTURE_R_PX): LabDeparture {
        val neg = LabDeparture(false, 0.0, 0.0)
        if (!(cur.w == empty.w && cur.h == empty.h && bg.w == empty.w && bg.h == empty.h)) return neg
        if (!(isReadablePlane(cur) && isReadablePlane(bg) && isReadablePlane(empty))) return neg
        val w = empty.w; val h = empty.h
        val cx = labRoundI(anchorNorm[0] * w); val cy = labRoundI(anchorNorm[1] * h)
        // The patch is inclusive on both sides: 2r + 1 = 15 pixels per side with r = 7, clipped at
        // the borders.
        val x0 = max(0, cx - r); val x1 = min(w, cx + r + 1)
        val y0 = max(0, cy - r); val y1 = min(h, cy + r + 1)
        // A patch clipped to fewer than 3 rows or columns is rejected before any statistics are
        // taken.
        if (x1 - x0 < 3 || y1 - y0 < 3) return neg
        // Both planes are histogram-matched to empty first, so an overall lighting change does not
        // read as a difference in the patch.
        val curEq = histogramMatch(cur, empty); val bgEq = histogramMatch(bg, empty)
        val fromEmpty = p95AbsDiffPatch(curEq, empty, x0, y0, x1, y1)
        val fromBg = p95AbsDiffPatch(bgEq, empty, x0, y0, x1, y1)
        // For example, fromBg = 40 passes the 22 floor, and the dart counts as gone only if
        // fromEmpty < 0.55·40 = 22.
        val confirmed = fromBg >= DEPARTURE_MIN_D && fromEmpty < DEPARTURE_MARGIN * fromBg
        return LabDeparture(confirmed, fromBg, fromEmpty)
    }

    /** Mean absolute differences in a square patch around the anchor:
     *  now vs bg, now vs empty and bg vs empty. */
    fun judgeDartRemoved(now: LabGray, bg: LabGray, empty: LabGray, anchorNorm: DoubleArray, rPx: Double): LabRemoval {
        val neg = LabRemoval(false, 0.0, 0.0, 0.0, false)
        if (!(now.w == empty.w && now.h == empty.h && bg.w == empty.w && bg.h == empty.h)) return neg
        if (!(isReadablePlane(now) && isReadablePlane(bg) && isReadablePlane(empty))) return neg
        val w = now.w; val h = now.h; val r = max(2, labRoundI(rPx))
        var sumNE = 0.0
        var sumNB = 0.0
        var sumBE = 0.0
        var count = 0
        val cx = labRoundI(anchorNorm[0] * w); val cy = labRoundI(anchorNorm[1] * h)
        // The box spans [cx−r, cx+r), so it is 2r pixels wide; r = 3 gives 6 columns.
        val xa = max(0, cx - r); val xb = min(w, cx + r)
        val ya = max(0, cy - r); val yb = min(h, cy + r)
        if (xb - xa < 4 || yb - ya < 4) return neg
        for (y in ya until yb) { val row = y * w; for (x in xa until xb) {
            val i = row + x; val nv = now.data[i]; val bv = bg.data[i]; val ev = empty.data[i]
            // The sums accumulate now vs bg, now vs empty and bg vs empty, which become fromBg,
            // fromEmpty and bgEmpty below.
            sumNE += abs(nv - bv); sumBE += abs(nv - ev); sumNB += abs(bv - ev); count++
        }}
        val n = count.toDouble()
        val fromBg = sumNE / n; val fromEmpty = sumBE / n; val bgEmpty = sumNB / n
        val confirmed = fromBg >= REMOVAL_MIN_DART_GRAY && fromEmpty <= REMOVAL_BG_TOL_GRAY
        // consumed means the background patch held something (at least 6 grey levels from empty),
        // while the current frame is back near empty: within 10 and at most half of bgEmpty.
        val consumed = bgEmpty >= 6.0 && fromEmpty <= 10.0 && fromEmpty <= 0.5 * bgEmpty
        return LabRemoval(confirmed, fromBg, fromEmpty, bgEmpty, consumed)
    }

    // ── threshold / morph / contours / minAreaRect ───────
    // absDiff: |a−b| wrapped to a byte; pixels missing from either plane give 0.
    fun absDiff(a: LabGray, b: LabGray): LabGray {
        val n = a.w * a.h; val out = IntArray(n)
        // Pixels missing from either buffer read as NaN, and u8 turns NaN into 0. The output
        // always takes a's size.
        for (i in 0 until n) out[i] = u8(abs(getOr(a.data, i) - getOr(b.data, i)))
        return LabGray(out, a.w, a.h)
    }
    private fun getOr(arr: IntArray, i: Int): Double = if (i < arr.size) arr[i].toDouble() else Double.NaN

    // threshold greater-than value binary: (data>t) -> 255 else 0.
    fun threshold(g: LabGray, t: Int = DIFF_THRESH): LabGray {
        val n = g.w * g.h; val out = IntArray(n)
        // The comparison is strict: a difference equal to t stays 0.
        for (i in 0 until n) out[i] = if (i < g.data.size && g.data[i] > t) 255 else 0
        return LabGray(out, g.w, g.h)
    }

    // k×k rectangular erode/dilate, centered; pixels outside the plane don't affect the result.
    // Pure 0/255 planes use a sliding count per row/column, others a separable min/max.
    private fun morphBinaryInto(src: IntArray, out: IntArray, scratch: IntArray, w: Int, h: Int, k: Int, isErode: Boolean): Boolean {
        // Any value other than 0 or 255 makes the counting path invalid; returning false sends the
        // plane to the min/max path instead.
        val n = w * h; for (i in 0 until n) if (src[i] != 0 && src[i] != 255) return false
        val r = (k - 1) shr 1
        val matchV = if (isErode) 0 else 255; val replaceV = if (isErode) 0 else 255; val defaultV = if (isErode) 255 else 0
        // Pre-load the window for x = 0, which covers columns 0..r only; columns left of the plane
        // are never counted, so borders neither erode nor grow the mask.
        for (y in 0 until h) { val row = y * w; var count = 0; for (x in 0..r) if (x < w && src[row + x] == matchV) count++
            for (x in 0 until w) { scratch[row + x] = if (count > 0) replaceV else defaultV; val out0 = x - r; if (out0 >= 0 && src[row + out0] == matchV) count--; val in0 = x + 1 + r; if (in0 < w && src[row + in0] == matchV) count++ } }
        for (x in 0 until w) { var count = 0; for (y in 0..r) if (y < h && scratch[y * w + x] == matchV) count++
            for (y in 0 until h) { out[y * w + x] = if (count > 0) replaceV else defaultV; val out0 = y - r; if (out0 >= 0 && scratch[out0 * w + x] == matchV) count--; val in0 = y + 1 + r; if (in0 < h && scratch[in0 * w + x] == matchV) count++ } }
        return true
    }
    private fun morphSeparableInto(src: IntArray, out: IntArray, scratch: IntArray, w: Int, h: Int, k: Int, isErode: Boolean) {
        val r = (k - 1) shr 1
        val init = if (isErode) 255 else 0
        for (y in 0 until h) { val row = y * w
            for (x in 0 until w) { var m = init
                // Out-of-plane taps take init, the identity for the min or max, so they never
                // change the result.
                for (d in -r..r) { val xx = x + d; val v = if (xx in 0 until w) src[row + xx] else init
                    if (if (isErode) v < m else v > m) m = v }
                scratch[row + x] = m } }
        for (y in 0 until h) { val row = y * w
            for (x in 0 until w) { var m = init
                for (d in -r..r) { val yy = y + d; val v = if (yy in 0 until h) scratch[yy * w + x] else init
                    if (if (isErode) v < m else v > m) m = v }
                out[row + x] = m } }
    }
    private fun morphInto(src: IntArray, out: IntArray, scratch: IntArray, w: Int, h: Int, k: Int, isErode: Boolean) {
        if (!morphBinaryInto(src, out, scratch, w, h, k, isErode)) morphSeparableInto(src, out, scratch, w, h, k, isErode)
    }
    private fun morph(m: LabGray, k: Int, isErode: Boolean): LabGray {
        val n = m.w * m.h; val out = IntArray(n); val tmp = IntArray(n); morphInto(m.data, out, tmp, m.w, m.h, k, isErode); return LabGray(out, m.w, m.h)
    }
    fun erode(m: LabGray, k: Int): LabGray = morph(m, k, true)
    fun dilate(m: LabGray, k: Int): LabGray = morph(m, k, false)
    /**
     * Erode then dilate removes specks narrower than k; close below dilates first to bridge gaps
     * up to about k pixels, then erodes back.
     */
    fun open(m: LabGray, k: Int): LabGray = dilate(erode(m, k), k)
    fun close(m: LabGray, k: Int): LabGray = erode(dilate(m, k), k)

    fun areaFrac(m: LabGray): Double {
        var c = 0; for (v in m.data) if (v > 0) c++; return c.toDouble() / (m.w * m.h)
    }

    // Distance from (xSmall, ySmall) to the nearest set mask pixel within a square of
    // ±maxRadiusPx; 0 when the rounded point itself is set, null when none is found.
    fun nearestMaskDistPx(mask: LabGray, xSmall: Double, ySmall: Double, maxRadiusPx: Double): Double? {
        val d = mask.data; val w = mask.w; val h = mask.h
        val cx = labRoundI(xSmall); val cy = labRoundI(ySmall)
        if (cx >= 0 && cy >= 0 && cx < w && cy < h && d[cy * w + cx] > 0) return 0.0
        val r = max(0, labRoundI(maxRadiusPx))
        var best: Double? = null
        for (dy in -r..r) {
            val y = cy + dy; if (y !in 0 until h) continue
            for (dx in -r..r) {
                // The search box is square, so a hit at a corner can be up to r·√2 away. Distance
                // is measured from the unrounded point, not the rounded centre.
                val x = cx + dx
                if (x in 0 until w && d[y * w + x] > 0) {
                    val dd = labHypot(x - xSmall, y - ySmall)
                    if (best == null || dd < best) best = dd
                }
            }
        }
        return best
    }

    // ── connected components + per-blob shape metrics ─────────
    // 8-connectivity flood fill of the set pixels. Each blob carries its pixel area,
    // a contour area (area − boundary pixels/2 − 1, min 0), centroid, tip (the
    // boundary pixel nearest the frame center), bbox and minAreaRect
    // (long side, short side, angle).
    fun connectedComponents(m: LabGray, minAreaPx: Int = 0): List<LabBlob> {
        val d = m.data; val w = m.w; val h = m.h; val labels = IntArray(w * h)
        var nextLabel = 0; val comps = ArrayList<LabBlob>()
        val stack = IntArray(w * h); val stkx = IntArray(w * h)
        val cxImg = w / 2.0; val cyImg = h / 2.0
        for (sy in 0 until h) for (sx in 0 until w) {
            val si = sy * w + sx
            if (d[si] == 0 || labels[si] != 0) continue
            // A pixel is labelled when it is pushed, not when it is popped, so each pixel enters
            // the stack at most once and a stack of w*h entries cannot overflow.
            nextLabel++; var sp = 0; stack[sp++] = si; stkx[sp - 1] = sx
            labels[si] = nextLabel
            var minX = sx; var maxX = sx; var minY = sy; var maxY = sy
            var sumX = 0.0; var sumY = 0.0; var area = 0
            val pxsList = ArrayList<Int>(); val pysList = ArrayList<Int>()
            var tipD = Double.POSITIVE_INFINITY; var tipX = sx; var tipY = sy
            val hull = ArrayList<Int>()
            while (sp > 0) {
                // The x coordinate rides in stkx at the same slot as its index in stack, so after
                // the pre-decrement both arrays are read at the same sp and stay paired without
                // dividing idx by w.
                val idx = stack[--sp]; val x = stkx[sp] // NOTE: stkx parallel push
                area++; sumX += x; sumY += idx / w
                pxsList.add(x); pysList.add(idx / w)
                if (x < minX) minX = x; if (x > maxX) maxX = x; if (idx / w < minY) minY = idx / w; if (idx / w > maxY) maxY = idx / w
                // boundary membership = any 4-neighbour background or outside the plane
                val bx = x; val by = idx / w
                var onHull = (bx - 1 < 0) || (d[by * w + (bx - 1)] == 0) || (bx + 1 >= w) ||
                    (d[by * w + (bx + 1)] == 0) || (by - 1 < 0) || (d[(by - 1) * w + bx] == 0) ||
                    (by + 1 >= h) || (d[(by + 1) * w + bx] == 0)
                if (onHull) {
                    hull.add(idx)
                    // Squared distance is enough to rank candidates; the strict < keeps the first
                    // boundary pixel reached on ties, so the tip depends on the fill order.
                    val dd = (bx - cxImg) * (bx - cxImg) + (by - cyImg) * (by - cyImg)
                    if (dd < tipD) { tipD = dd; tipX = bx; tipY = by }
                }
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = bx + dx; val ny = by + dy
                    if (nx < 0 || nx >= w || ny < 0 || ny >= h) continue
                    val ni = ny * w + nx
                    if (d[ni] != 0 && labels[ni] == 0) { labels[ni] = nextLabel; stack[sp++] = ni; stkx[sp - 1] = nx }
                }
            }
            if (area < minAreaPx) continue
            val xsf = pxsList.toIntArray()
            val ysf = pysList.toIntArray()
            val mar = minAreaRect(xsf.toList(), ysf.toList())
            // contour area approximated from the pixel area minus half the boundary pixels
            val contourA = max(0.0, area.toDouble() - hull.size / 2.0 - 1.0)
            comps.add(LabBlob(area, contourA, sumX/area, sumY/area, tipX, tipY,
                intArrayOf(minX, minY, maxX - minX + 1, maxY - minY + 1),
                mar[0], mar[1], mar[2]))
        }
        return comps
    }

    // Minimum-area rectangle over the convex hull, trying each hull edge direction.
    // Returns [long side, short side, edge angle in degrees, center x, center y].
    fun minAreaRect(px: List<Int>, py: List<Int>): DoubleArray {
        val h = convexHull(px, py)
        // A single pixel is treated as 1×1. Two hull points give their distance plus one pixel:
        // (0,0) and (4,0) give length 5.
        if (h.size == 1) return doubleArrayOf(1.0, 1.0, 0.0, h[0][0].toDouble(), h[0][1].toDouble())
        if (h.size == 2) {
            val dx = (h[1][0] - h[0][0]).toDouble(); val dy = (h[1][1] - h[0][1]).toDouble()
            val len = labHypot(dx, dy) + 1; val ang = atan2(dy, dx) * 180.0 / PI
            return doubleArrayOf(len, 1.0, ang, (h[0][0] + h[1][0]) / 2.0, (h[0][1] + h[1][1]) / 2.0)
        }
        var bestArea = Double.POSITIVE_INFINITY
        var width = 0.0; var height = 0.0; var angle = 0.0; var cx = 0.0; var cy = 0.0
        val n = h.size
        for (i in 0 until n) {
            val p1 = h[i]; val p2 = h[(i + 1) % n]
            val edx = (p2[0] - p1[0]).toDouble(); val edy = (p2[1] - p1[1]).toDouble()
            val elen = labHypot(edx, edy)
            if (elen == 0.0) continue
            val ux = edx / elen; val uy = edy / elen
            val vx = -uy; val vy = ux
            var minu = Double.POSITIVE_INFINITY; var maxu = Double.NEGATIVE_INFINITY
            var minv = Double.POSITIVE_INFINITY; var maxv = Double.NEGATIVE_INFINITY
            // Every hull point is projected onto the edge direction u and its normal v. The
            // extents along u and v are the sides of the rectangle aligned with that edge.
            for (p in h) { val u = p[0] * ux + p[1] * uy; val v = p[0] * vx + p[1] * vy
                if (u < minu) minu = u; if (u > maxu) maxu = u; if (v < minv) minv = v; if (v > maxv) maxv = v }
            val ww = maxu - minu; val hh = maxv - minv; val a = ww * hh
            if (a < bestArea) {
                bestArea = a
                val cu = (minu + maxu) / 2.0; val cv = (minv + maxv) / 2.0
                cx = cu * ux + cv * vx; cy = cu * uy + cv * vy
                // width is always the longer side. angle is the direction of the winning edge, in
                // (−180, 180] degrees.
                width = max(ww, hh); height = min(ww, hh)
                angle = atan2(uy, ux) * 180.0 / PI
            }
        }
        return doubleArrayOf(width, height, angle, cx, cy)
    }

    // Monotone-chain convex hull; fewer than 3 points come back sorted.
    private fun convexHull(px: List<Int>, py: List<Int>): List<IntArray> {
        val pts = List(px.size) { intArrayOf(px[it], py[it]) }.sortedWith { a, b -> if (a[0] != b[0]) a[0] - b[0] else a[1] - b[1] }
        if (pts.size < 3) return pts
        fun cross(o: IntArray, a: IntArray, b: IntArray): Long {
            val dxx = a[0] - o[0]; val dyy = b[1] - o[1]; val dxy = a[1] - o[1]; val dyx = b[0] - o[0]
            return dxx.toLong() * dyy - dxy.toLong() * dyx
        }
        val lower = ArrayList<IntArray>()
        // Popping on cross ≤ 0 also drops collinear points, so the hull keeps only its corners.
        // Long arithmetic keeps the cross product from overflowing.
        for (p in pts) { while (lower.size >= 2 && cross(lower[lower.size - 2], lower[lower.size - 1], p) <= 0) lower.removeAt(lower.size - 1); lower.add(p) }
        val upper = ArrayList<IntArray>()
        for (i in pts.size - 1 downTo 0) { val p = pts[i]; while (upper.size >= 2 && cross(upper[upper.size - 2], upper[upper.size - 1], p) <= 0) upper.removeAt(upper.size - 1); upper.add(p) }
        // The last point of each chain is the first point of the other, so it is removed to avoid
        // listing it twice.
        lower.removeAt(lower.size - 1); upper.removeAt(upper.size - 1)
        return lower + upper
    }

    // ── per-frame detector ────────────────────────────────────────────────
    // diff -> threshold -> open/close cleanup -> blob metrics -> pixel-derived tip.
    // The tip is the chosen blob's boundary pixel nearest the frame center.
    fun detectTip(
        bgSmall: LabGray,
        curSmall: LabGray,
        diffThresh: Int = DIFF_THRESH,
        minContourArea: Double = 0.0,
        keepMask: Boolean = false,
    ): LabDetect {
        val mask = threshold(absDiff(curSmall, bgSmall), diffThresh)
        val m = close(open(mask, 3), 7)
        val areaFrac = areaFrac(m)
        val w = m.w; val h = m.h
        var blobs: List<LabBlob> = connectedComponents(m, 0).filter { it.contourArea >= minContourArea }
        if (blobs.isEmpty()) {
            // The raw threshold mask and the cleaned mask are returned only when keepMask is set.
            return LabDetect(areaFrac, null, null, null, null,
                if (keepMask) mask else null, if (keepMask) m else null)
        }
        // centroid-nearest of blobs whose contourArea is at least 0.5x of the largest;
        // ties -> first iteration index.
        val cxImg = w / 2.0; val cyImg = h / 2.0
        val maxA = blobs.maxOf { it.contourArea }
        // With contour areas 100, 60 and 40, only 100 and 60 stay candidates; the one whose
        // centroid is nearest the frame centre is kept, and the first wins ties.
        val big = blobs.filter { it.contourArea >= maxA * 0.5 }
        var bestBlob = big[0]; var bestDist = Double.POSITIVE_INFINITY
        for (b in big) { val dd = labHypot(b.cx - cxImg, b.cy - cyImg); if (dd < bestDist) { bestDist = dd; bestBlob = b } }
        val tip = doubleArrayOf(bestBlob.tipX / w.toDouble(), bestBlob.tipY / h.toDouble())
        val cen = doubleArrayOf(bestBlob.cx / w.toDouble(), bestBlob.cy / h.toDouble())
        val bb = bestBlob.bbox
        val bbox = doubleArrayOf(bb[0] / w.toDouble(), bb[1] / h.toDouble(), (bb[0] + bb[2]) / w.toDouble(), (bb[1] + bb[3]) / h.toDouble())
        val ax = LabArrivalAxis(bestBlob.cx / w.toDouble(), bestBlob.cy / h.toDouble(),
            bestBlob.angleDeg, bestBlob.major, bestBlob.minor, bestBlob.area.toDouble())
        return LabDetect(areaFrac, tip, cen, bbox, ax,
            if (keepMask) mask else null, if (keepMask) m else null)
    }

    // Euclidean distance transform (Felzenszwalb): squared 1-D EDT down each column,
    // then along each row, then sqrt. Set pixels start at 1e20, background at 0.
    fun distanceTransform(mask: LabGray): FloatArray {
        val w = mask.w; val h = mask.h; val d = mask.data
        val inf = 1e20
        val f = DoubleArray(max(w, h)); val g = DoubleArray(max(w, h))
        val idx = IntArray(max(w, h)); val z = DoubleArray(max(w, h) + 1)
        val outD = FloatArray(w * h)
        // 1e20 stands in for an infinite squared distance. A plane with no background pixel
        // therefore ends near 1e10 after the sqrt.
        for (p in 0 until w * h) outD[p] = if (d[p] == 0) 0f else 1e20f // squared dist
        // column pass
        for (x in 0 until w) {
            for (y in 0 until h) f[y] = outD[y * w + x].toDouble()
            edt1d(idx, z, inf, f, g, h)
            for (y in 0 until h) outD[y * w + x] = g[y].toFloat()
        }
        // row pass over the column results, then sqrt
        for (y in 0 until h) {
            for (x in 0 until w) f[x] = outD[y * w + x].toDouble()
            edt1d(idx, z, inf, f, g, w)
            for (x in 0 until w) outD[y * w + x] = sqrt(g[x]).toFloat()
        }
        return outD
    }
    // 1-D squared EDT (lower envelope of parabolas): v = parabola sites, z = envelope boundaries,
    // f = input, results in `out` (squared dist).
    private fun edt1d(v: IntArray, z: DoubleArray, inf: Double, f: DoubleArray, out: DoubleArray, n: Int) {
        var k = 0; v[0] = 0; z[0] = -inf; z[1] = inf
        fun sq(x: Int) = x.toDouble() * x.toDouble()
        for (q in 1 until n) {
            // s is where the parabola rooted at q crosses the one at v[k]. q > v[k], so the
            // denominator is positive.
            var s = ((f[q] + sq(q)) - (f[v[k]] + sq(v[k]))) / (2.0 * q - 2.0 * v[k])
            // Parabolas whose crossing falls at or before the previous boundary are hidden by the
            // new one and are popped.
            while (s <= z[k]) { k--; s = ((f[q] + sq(q)) - (f[v[k]] + sq(v[k]))) / (2.0 * q - 2.0 * v[k]) }
            k++; v[k] = q; z[k] = s; z[k + 1] = inf
        }
        k = 0
        for (q in 0 until n) {
            // z[k+1] is the right edge of parabola k's interval. Sweeping q left to right only
            // ever advances k.
            while (z[k + 1] < q) k++
            out[q] = sq(q - v[k]) + f[v[k]]
        }
    }

    // ── distance from a mask pixel to the nearest background pixel, searched in square
    // rings up to ceil(capPx); returns the cap when none is closer, 0 off-plane or on background.
    private fun distToBackground(m: LabGray, px: Int, py: Int, capPx: Double): Double {
        val w = m.w; val h = m.h; val d = m.data
        if (px < 0 || py < 0 || px >= w || py >= h) return 0.0
        if (d[py * w + px] == 0) return 0.0
        val lim = max(1, ceil(capPx).toInt())
        // When no background lies within the rings, the result is lim, the cap rounded up to a
        // whole pixel.
        var best = lim.toDouble()
        for (rad in 1..lim) {
            // Every pixel on ring rad is at least rad away, so once rad exceeds best no outer ring
            // can improve it.
            if (rad.toDouble() > best) break
            for (dy in -rad..rad) { val y = py + dy; if (y !in 0 until h) continue
                val edge = (abs(dy) == rad)
                for (dx in -rad..rad) {
                    if (!edge && dx != -rad && dx != rad) continue
                    val x = px + dx; if (x !in 0 until w) continue
                    if (d[y * w + x] == 0) { val dd = labHypot(dx.toDouble(), dy.toDouble()); if (dd < best) best = dd }
                }
            }
        }
        return best
    }

    // max dist-to-background over mask pixels in a ±winPx box at (x,y), doubled;
    // stops early once a pixel reaches the search cap. Returns pixels.
    fun localThicknessPx(m: LabGray, x: Double, y: Double, winPx: Double, capPx: Double): Double {
        if (!isReadablePlane(m)) return 0.0
        val cx = labRoundI(x); val cy = labRoundI(y); val wpx = max(0, labRoundI(winPx))
        // capPx is a thickness, so it is halved into a radius, plus one pixel of slack. With capPx
        // = 14 the search stops at 8.
        val cap = max(1.0, capPx / 2.0 + 1.0)
        var best = 0.0
        val y0 = max(0, cy - wpx); val y1 = min(m.h - 1, cy + wpx)
        val x0 = max(0, cx - wpx); val x1 = min(m.w - 1, cx + wpx)
        if (y1 < y0 || x1 < x0) return 0.0
        for (py in y0..y1) for (px in x0..x1) if (m.data[py * m.w + px] != 0) {
            val dd = distToBackground(m, px, py, cap)
            if (dd > best) {
                // A pixel at the cap already gives the largest possible answer, so the scan stops.
                if (dd >= cap) return dd * 2.0
                best = dd
            }
        }
        return 2.0 * best
    }

    // ── saturation plane ──
    // sat = round((max−min)*255/max) over B,G,R (0 when max is 0); bgr is interleaved.
    fun bgrToSat(bgr: IntArray, w: Int, h: Int): LabGray {
        val n = w * h; val out = IntArray(n); var i = 0
        for (p in 0 until n) {
            val b = bgr[i]; val g = bgr[i + 1]; val r = bgr[i + 2]
            val hi = max(b, max(g, r)); val lo = min(b, min(g, r))
            // OpenCV 8-bit HSV saturation: round((max-min)*255/max)
            out[p] = if (hi == 0) 0 else labRoundI(((hi - lo) * 255).toDouble() / hi)
            i += 3
        }
        return LabGray(out, w, h)
    }

    // PCA long axis of the mask (sampled every `stride` pixels); the end whose outer
    // quarter holds the larger fraction of saturated pixels is the flight, the other the needle.
    fun bodyAxis(mask: LabGray, sat: LabGray, stride: Int = 2): LabBodyAxis {
        if (!isReadablePlane(mask) || !isReadablePlane(sat)) return LabBodyAxis(false, "no-blob")
        if (mask.w != sat.w || mask.h != sat.h) return LabBodyAxis(false, "no-blob")
        val w = mask.w; val h = mask.h; val d = mask.data
        val step = max(1, stride); val xs = ArrayList<Int>(); val ys = ArrayList<Int>()
        var y = 0
        while (y < h) { var x = 0; val row = y * w
            while (x < w) { if (d[row + x] != 0) { xs.add(x); ys.add(y) }; x += step }; y += step }
        // Sampling every step pixels shrinks the count by step². With stride 2 the floor is max(8,
        // 60/4) = 15 samples.
        if (xs.size < max(8, labRoundI(DIRPRIOR_MIN_BLOB_PX.toDouble() / (step * step)))) return LabBodyAxis(false, "no-blob")
        // PCA major eigenvector
        var mx = 0.0; var my = 0.0
        for (i in xs.indices) { mx += xs[i]; my += ys[i] }
        mx /= xs.size; my /= xs.size
        var cxx = 0.0; var cyy = 0.0; var cxy = 0.0
        for (i in xs.indices) { val dx = xs[i] - mx; val dy = ys[i] - my; cxx += dx * dx; cxy += dx * dy; cyy += dy * dy }
        val tr = cxx + cyy
        // l1 and l2 are the eigenvalues of the 2×2 covariance; clamping at 0 keeps rounding from
        // taking the sqrt of a negative.
        val s = sqrt(max(0.0, tr * tr / 4.0 - (cxx * cyy - cxy * cxy)))
        val l1 = tr / 2.0 + s; val l2 = tr / 2.0 - s
        val elong = l1 / (l2 + 1e-9)
        if (!elong.isFinite() || elong < DIRPRIOR_AXIS_MIN_ELONG) return LabBodyAxis(false, "weak-axis", null, null, elong)
        // major eigenvector v1 = (l1-cyy, cxy), or the dominant axis when cxy≈0
        var vx: Double; var vy: Double
        // (l1 − cyy, cxy) satisfies the eigen-equation for l1. When cxy is almost 0 the axes are
        // already aligned, and the larger variance picks x or y.
        if (abs(cxy) > 1e-9) { vx = l1 - cyy; vy = cxy } else if (cxx >= cyy) { vx = 1.0; vy = 0.0 } else { vx = 0.0; vy = 1.0 }
        val nm = labHypot(vx, vy).let { if (it == 0.0 || it.isNaN()) 1.0 else it }; vx /= nm; vy /= nm
        // axis coordinate t = (p-mean).v1
        val tcoord = DoubleArray(xs.size); var minT = Double.POSITIVE_INFINITY; var maxT = Double.NEGATIVE_INFINITY
        for (i in xs.indices) { val t = (xs[i] - mx) * vx + (ys[i] - my) * vy; tcoord[i] = t
            if (t < minT) minT = t; if (t > maxT) maxT = t }
        val span = maxT - minT
        // The negated test also rejects a NaN span.
        if (!(span > 1e-3)) return LabBodyAxis(false, "weak-axis", null, null, elong)
        val margin = 0.25 * span
        val tMinHalf = minT + margin; val tMaxHalf = maxT - margin
        // saturated-pixel counts in each outer quarter of the axis
        var negN = 0; var negH = 0; var posN = 0; var posH = 0
        for (i in xs.indices) {
            val t = tcoord[i]; val hit = sat.data[ys[i] * w + xs[i]] >= DIRPRIOR_FLIGHT_SAT
            if (t <= tMinHalf) { negN++; if (hit) negH++ }
            if (t >= tMaxHalf) { posN++; if (hit) posH++ }
        }
        // An end with fewer than 5 samples counts as having no saturation, so a few pixels cannot
        // decide the direction.
        val fracNeg = if (negN < 5) 0.0 else negH.toDouble() / negN
        val fracPos = if (posN < 5) 0.0 else posH.toDouble() / posN
        val flight = max(fracNeg, fracPos)
        if (flight < DIRPRIOR_MIN_FLIGHT_FRAC) return LabBodyAxis(false, "no-flight", null, null, elong, flight, fracNeg, fracPos)
        // When both ends score the same, the positive end is taken as the flight.
        val flightT = if (fracPos >= fracNeg) maxT else minT
        val needleT = if (flightT == maxT) minT else maxT
        // The end points lie on the axis line through the mean, at its extreme projections, not on
        // a particular mask pixel.
        val flightPt = doubleArrayOf(mx + vx * flightT, my + vy * flightT)
        val needlePt = doubleArrayOf(mx + vx * needleT, my + vy * needleT)
        return LabBodyAxis(true, null, flightPt, needlePt, elong, flight, fracNeg, fracPos)
    }

    // ── strict on-needle side test vs axis tip ──────────────────
    // true iff strictly closer to the axis NEEDLE tip than the axis FLIGHT tip.
    // If the axis did NOT fire → fail open (true).
    fun onNeedleHalf(axis: LabBodyAxis, x: Double, y: Double): Boolean {
        val flight = axis.flightPt; val needle = axis.needlePt
        if (!axis.ok || flight == null || needle == null) return true
        val dN = labHypot(x - needle[0], y - needle[1])
        val dF = labHypot(x - flight[0], y - flight[1])
        // A point equally far from both tips gives false.
        return dN < dF
    }

    // Cleans the plane's mask (open 3, close 7); null when a plane is unreadable or the
    // cleaned mask covers more than SHAPE_MAX_CHANGE_FRAC of the plane.
    fun shapeContext(plane: LabShapePlane): LabShapeContext? {
        if (!isReadablePlane(plane.mask) || !isReadablePlane(plane.sat)) return null
        val opened = open(plane.mask, 3)
        val closed = close(opened, 7)
        if (areaFrac(closed) > SHAPE_MAX_CHANGE_FRAC) return null
        // Both the opened mask and the fully cleaned one are kept in the context.
        return LabShapeContext(closed, opened, plane.sat)
    }

    // ── RGBA variants: gray = BT.601 fixed-point, sat = round((max−min)*255/max);
    // rgba is interleaved [r,g,b,a,...].
    fun rgbaToGray(rgba: IntArray, w: Int, h: Int): LabGray {
        val n = w * h; val out = IntArray(n); var i = 0
        for (p in 0 until n) { val r = rgba[i]; val g = rgba[i + 1]; val b = rgba[i + 2]
            out[p] = (r * 4899 + g * 9617 + b * 1868 + 8192) shr 14; i += 4 }
        return LabGray(out, w, h)
    }
    fun rgbaToSat(rgba: IntArray, w: Int, h: Int): LabGray {
        val n = w * h; val out = IntArray(n); var i = 0
        for (p in 0 until n) { val r = rgba[i]; val g = rgba[i + 1]; val b = rgba[i + 2]
            val hi = max(r, max(g, b)); val lo = min(r, min(g, b))
            out[p] = if (hi == 0) 0 else labRoundI(((hi - lo) * 255).toDouble() / hi); i += 4 }
        return LabGray(out, w, h)
    }

    // maps (x,y) into shape-plane pixels using the plane's offset and scale.
    fun toShapePx(p: LabShapePlane, x: Double, y: Double): DoubleArray =
        doubleArrayOf((x - p.ox) * p.scale, (y - p.oy) * p.scale)

    // Shape plane from RGBA frames:
    // cur=gaussian5(gray(curRGBA)), cleanBG=gaussian5(gray(bgRGBA)),
    // mask=threshold(absDiff(cur,cleanBG), 25); sat(curRGBA).
    // Returns null when the size is not positive or a buffer is too short.
    fun shapePlaneFromRGBA(curRGBA: IntArray, bgRGBA: IntArray, w: Int, h: Int,
                           ox: Double = 0.0, oy: Double = 0.0, scale: Double = 1.0): LabShapePlane? {
        // Buffers must hold at least 4·w·h values, as RGBA has four channels.
        if (w <= 0 || h <= 0 || curRGBA.size < w * h * 4 || bgRGBA.size < w * h * 4) return null
        val curG = gaussian5(rgbaToGray(curRGBA, w, h))
        val bgG = gaussian5(rgbaToGray(bgRGBA, w, h))
        val mask = threshold(absDiff(curG, bgG), SHAPE_DIFF_THRESH)
        val sat = rgbaToSat(curRGBA, w, h)
        return LabShapePlane(mask, sat, ox, oy, scale)
    }

    // Hann window: w[i] = 0.5 − 0.5·cos(2πi/(n−1)); n == 1 gives [1].
    fun hann1d(n: Int): DoubleArray {
        val w = DoubleArray(n)
        if (n == 1) { w[0] = 1.0; return w }
        // n = 5 gives [0, 0.5, 1, 0.5, 0]. n = 0 returns an empty array.
        for (i in 0 until n) w[i] = 0.5 - 0.5 * cos(2.0 * PI * i / (n - 1))
        return w
    }

    // Cooley-Tukey radix-2 FFT (in-place, double). Only power-of-2 N used.
    private fun fft(re: DoubleArray, im: DoubleArray, n: Int, inverse: Boolean) {
        // bit-reverse permutation
        var j = 0
        // Bit-reversal reorder: with n = 8, index 1 swaps with 4 and 3 with 6. n must be a power
        // of two.
        for (i in 1 until n) {
            var bit = n shr 1
            while ((j and bit) != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            val ang = 2.0 * PI / len * (if (inverse) 1 else -1)
            val wLenC = cos(ang); val wLenS = sin(ang)
            var s = 0
            while (s < n) {
                var wC = 1.0; var wS = 0.0
                val half = len / 2
                for (k in 0 until half) {
                    val uR = re[s + k]; val uI = im[s + k]
                    val vR = re[s + k + half] * wC - im[s + k + half] * wS
                    val vI = re[s + k + half] * wS + im[s + k + half] * wC
                    re[s + k] = uR + vR; im[s + k] = uI + vI
                    re[s + k + half] = uR - vR; im[s + k + half] = uI - vI
                    // The twiddle factor is advanced by multiplying with e^(±i·2π/len), which
                    // avoids a cos/sin call per butterfly.
                    val nWC = wC * wLenC - wS * wLenS; wS = wC * wLenS + wS * wLenC
                    wC = nWC
                }
                s += len
            }
            len = len shl 1
        }
        if (inverse) {
            // Only the inverse divides by n, so a forward transform followed by an inverse
            // restores the input.
            for (k in 0 until n) { re[k] /= n; im[k] /= n }
        }
    }

    // 2-D in-place FFT on n×n complex re/im planes: rows, then columns.
    private fun fft2(re: DoubleArray, im: DoubleArray, n: Int, inverse: Boolean) {
        val rowR = DoubleArray(n); val rowI = DoubleArray(n)
        for (r in 0 until n) {
            val base = r * n
            for (c in 0 until n) { rowR[c] = re[base + c]; rowI[c] = im[base + c] }
            fft(rowR, rowI, n, inverse)
            for (c in 0 until n) { re[base + c] = rowR[c]; im[base + c] = rowI[c] }
        }
        val colR = DoubleArray(n); val colI = DoubleArray(n)
        for (c in 0 until n) {
            for (r in 0 until n) { colR[r] = re[r * n + c]; colI[r] = im[r * n + c] }
            // Each pass of an inverse divides by n, so a full 2-D inverse divides by N².
            fft(colR, colI, n, inverse)
            for (r in 0 until n) { re[r * n + c] = colR[r]; im[r * n + c] = colI[r] }
        }
    }

    // ── phase correlation ──
    // On the centered N×N patch (N = largest power of two ≤ min(w,h) and ≤ maxN, at least 8),
    // optionally Hann-windowed: normalized cross-power spectrum → inverse FFT → argmax.
    // The peak is refined by a 5×5 centroid of max(response, 0); the shift is wrapped
    // into (−N/2, N/2]. Returns null for unreadable or mismatched planes.
    fun phaseCorrelate(cur: LabGray, ref: LabGray, maxN: Int = PHASE_MAX_N, useHann: Boolean = true): LabPhaseShift? {
        if (!isReadablePlane(cur) || !isReadablePlane(ref) || cur.w != ref.w || cur.h != ref.h) return null
        val w = cur.w; val h = cur.h
        fun pow2Below(v: Int, cap: Int): Int { var p = 1; while (p * 2 <= v && p * 2 <= cap) p *= 2; return p }
        // A 320×180 plane gives N = 128, taken from the centre at x0 = 96, y0 = 26.
        val N = pow2Below(min(w, h), maxN)
        if (N < 8) return null
        val x0 = (w - N) shr 1; val y0 = (h - N) shr 1
        // The window tapers the patch edges so the cut borders do not dominate the spectrum.
        val hann = if (useHann) hann1d(N) else DoubleArray(N) { 1.0 }
        val Ar = DoubleArray(N * N); val Ai = DoubleArray(N * N)
        val Br = DoubleArray(N * N); val Bi = DoubleArray(N * N)
        for (rr in 0 until N) { val wr = hann[rr]; val base = (y0 + rr) * w + x0; val tgt = rr * N
            for (c in 0 until N) { val wgt = wr * hann[c]; Ar[tgt + c] = cur.data[base + c] * wgt; Br[tgt + c] = ref.data[base + c] * wgt } }
        fft2(Ar, Ai, N, false); fft2(Br, Bi, N, false)
        for (k in 0 until N * N) {
            // The product A·conj(B) is normalised to unit magnitude, so only phase remains and the
            // inverse is a peak at the offset that moves ref onto cur.
            val crossR = Ar[k] * Br[k] + Ai[k] * Bi[k]; val crossI = Ai[k] * Br[k] - Ar[k] * Bi[k]
            var norm = labHypot(crossR, crossI); if (norm == 0.0 || norm.isNaN()) norm = 1e-12
            Ar[k] = crossR / norm; Ai[k] = crossI / norm
        }
        fft2(Ar, Ai, N, true)
        var bv = Double.NEGATIVE_INFINITY; var br = 0; var bc = 0
        for (rr in 0 until N) for (cc in 0 until N) { val v = Ar[rr * N + cc]; if (v > bv) { bv = v; br = rr; bc = cc } }
        // 5x5 centroid refine
        var sw = 0.0; var swx = 0.0; var swy = 0.0
        for (j in -2..2) for (i in -2..2) {
            // The window wraps modulo N, since the correlation surface is periodic.
            val rr = (br + j + N) % N; val cc = (bc + i + N) % N
            val v = Ar[rr * N + cc]; val wgt = max(0.0, v)
            sw += wgt; swx += i * wgt; swy += j * wgt
        }
        val sxv = if (sw > 0.0) bc + swx / sw else bc.toDouble()
        val syv = if (sw > 0.0) br + swy / sw else br.toDouble()
        // Offsets past N/2 are negative shifts: with N = 128, a peak at 125 means −3.
        val sw_ = if (sxv > N / 2.0) sxv - N else sxv
        val sh_ = if (syv > N / 2.0) syv - N else syv
        return LabPhaseShift(sw_, sh_, bv, N)
    }

    // BORDER_REFLECT_101 index mapping (dcb|abcd|cba); a single-element axis maps to 0.
    private fun reflect101(i0: Int, n: Int): Int {
        // Without this guard a one-pixel axis never settles: 1 maps to (0)·2 − 1 = −1, which maps
        // back to 1.
        if (n == 1) return 0
        var i = i0
        // Repeated reflection handles offsets larger than the axis. With n = 5: −1→1, −2→2, 5→3,
        // 6→2.
        while (i < 0 || i >= n) {
            if (i < 0) i = -i
            if (i >= n) i = (n - 1) * 2 - i
        }
        return i
    }

}
