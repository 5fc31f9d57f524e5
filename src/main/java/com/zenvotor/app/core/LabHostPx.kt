package com.zenvotor.app.core

import kotlin.math.floor
import kotlin.math.min
import kotlin.math.truncate

/**
 * Host-resolution pixel helpers: separable-bilinear resample (`resampleInto`),
 * BT.601 small-gray, letterbox, RGBA window, board band, shape window, and the AE
 * uniform-shift gate.
 *
 * Every image is row-major Int ARGB.
 */
object LabHostPx {

    // ---------------- module constants ----------------

    const val CROP_Y0_FRAC = 0.12888107791446984
    const val CROP_Y1_FRAC = 0.9490333919156415
    const val SHAPE_WIN_PX = 384
    const val MASK_SEARCH_PX = 40.0
    const val DUAL_RESCUE_CONF = 0.5
    const val AE_UNIFORM_BAND = 12
    const val AE_UNIFORM_FRAC = 0.98
    const val AE_LUMA_SHIFT_GRAY = 16

    // ---------------- tap tables ----------------

    private class Taps(val i0: IntArray, val i1: IntArray, val f: DoubleArray)

    // Per-axis bilinear taps. Tap positions do not depend on the other axis,
    // so one 1-D table per axis.
    private fun taps(src: Int, dst: Int): Taps {
        val scale = src.toDouble() / dst
        val lo = IntArray(dst)
        val hi = IntArray(dst)
        val fr = DoubleArray(dst)
        for (i in 0 until dst) {
            // Half-pixel centre mapping: with src=4 and dst=2 the scale is 2, so i=0 samples at
            // 0.5 and i=1 at 2.5.
            var p = (i + 0.5) * scale - 0.5
            // When upscaling, the first outputs map below zero; with src=2 and dst=4, i=0 gives
            // -0.25, which is clamped to the first pixel.
            if (p < 0) p = 0.0
            val f = floor(p)
            val l0 = f.toInt()
            fr[i] = p - f
            val last = src - 1
            // Both taps are clamped to the last index so reads never leave the sub-rect; at the
            // right edge lo and hi are the same pixel.
            val l = if (l0 > last) last else l0
            val h = if (l + 1 <= last) l + 1 else last
            lo[i] = l
            hi[i] = h
        }
        return Taps(lo, hi, fr)
    }

    // Rounds with labRound and clamps to 0..255.
    private fun clamp8(v: Double): Int {
        val r = labRound(v)
        return if (r <= 0) 0 else if (r >= 255) 255 else r.toInt()
    }

    // ---------------- low-level resampler ----------------

    /**
     * Separable-bilinear resample of the source sub-rect ([x0],[y0],[cw],[ch]) into an
     * ([dw]×[dh]) destination, written into [out] at offset ([ox],[oy]) with stride
     * [ostride]. Sampling clamps to the edge of the sub-rect.
     *
     * @param rgba true → emit RGBA (4 entries per pixel, opaque); false → emit ARGB-32 (A forced 0xff).
     */
    private fun resampleInto(
        src: IntArray, sw: Int, x0: Int, y0: Int, cw: Int, ch: Int,
        dw: Int, dh: Int, out: IntArray, ostride: Int, ox: Int, oy: Int, rgba: Boolean,
    ) {
        val tx = taps(cw, dw)
        val ty = taps(ch, dh)
        for (dy in 0 until dh) {
            val wy1 = ty.f[dy]
            val wy0 = 1.0 - wy1
            val sy0 = y0 + ty.i0[dy]
            val sy1 = y0 + ty.i1[dy]
            // Row bases include x0, so tap indices stay relative to the sub-rect.
            val rowA = sy0 * sw + x0
            val rowB = sy1 * sw + x0
            val ob = (oy + dy) * ostride + ox
            for (dx in 0 until dw) {
                val wx1 = tx.f[dx]
                val wx0 = 1.0 - wx1
                val ix0 = tx.i0[dx]
                val ix1 = tx.i1[dx]
                val w00 = wx0 * wy0
                val w10 = wx1 * wy0
                val w01 = wx0 * wy1
                val w11 = wx1 * wy1

                val p00 = src[rowA + ix0]; val p10 = src[rowA + ix1]
                val p01 = src[rowB + ix0]; val p11 = src[rowB + ix1]

                // The low byte is blue; source alpha is never read.
                val b = clamp8((p00 and 0xff) * w00 + (p10 and 0xff) * w10 + (p01 and 0xff) * w01 + (p11 and 0xff) * w11)
                val g = clamp8(((p00 shr 8) and 0xff) * w00 + ((p10 shr 8) and 0xff) * w10
                    + ((p01 shr 8) and 0xff) * w01 + ((p11 shr 8) and 0xff) * w11)
                val r = clamp8(((p00 shr 16) and 0xff) * w00 + ((p10 shr 16) and 0xff) * w10
                    + ((p01 shr 16) and 0xff) * w01 + ((p11 shr 16) and 0xff) * w11)

                if (rgba) {
                    // In RGBA mode each pixel takes four slots, so out must hold 4 × ostride ×
                    // rows entries.
                    val q = (ob + dx) * 4
                    out[q] = r; out[q + 1] = g; out[q + 2] = b; out[q + 3] = 255
                } else {
                    out[ob + dx] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
        }
    }

    // ---------------- BT.601 small-gray ----------------

    /**
     * `small_gray`: the ROI is [w]×[h]; `smallH = trunc(h*(smallW/w))`, at least 1. Bilinear-fill a
     * [smallW]×smallH canvas from the whole image, then fixed-point BT.601 luma (14-bit weights),
     * then a 5-tap Gaussian blur.
     */
    fun smallGray(argb: IntArray, w: Int, h: Int, smallW: Int = 320): LabGray {
        val ratio = smallW.toDouble() / w
        // With w=640, h=480 and smallW=320, smallH is 240; the floor of 1 keeps very wide images
        // from getting zero rows.
        val smallH = Math.max(1, truncate(h * ratio).toInt())
        val n = smallW * smallH
        val tmp = IntArray(n)
        // fill small RGB from the whole src (sub-rect W,H at 0,0, no crop)
        resampleInto(argb, w, 0, 0, w, h, smallW, smallH, tmp, smallW, 0, 0, rgba = false)
        val lum = IntArray(n)
        for (i in 0 until n) {
            val p = tmp[i]
            val r = (p shr 16) and 0xff
            val g = (p shr 8) and 0xff
            val b = p and 0xff
            // Rounded fixed-point BT.601 luma.
            lum[i] = (b * 1868 + g * 9617 + r * 4899 + 8192) shr 14
        }
        return LabPx.gaussian5(LabGray(lum, smallW, smallH))
    }

    // ---------------- letterbox ----------------

    /**
     * Letterbox the ROI `(x0,y0,cw,ch)` into a [lb.size]² canvas. Background RGB is
     * `(pad,pad,pad)` (alpha 255), then the bilinear `(nw,nh)` region is placed at (padx,pady).
     */
    fun letterbox(
        src: IntArray, sw: Int, x0: Int, y0: Int, cw: Int, ch: Int,
        lb: Letterbox, pad: Int,
    ): IntArray {
        val S = lb.size
        val out = IntArray(S * S)
        // pad must be within 0..255, or it spills into the neighbouring channels.
        val bg = (0xff shl 24) or (pad shl 16) or (pad shl 8) or pad
        // The fill must come first because the resample writes only the nw×nh region.
        out.fill(bg) // fill the whole canvas with the background
        // bilinear region placed at (padx,pady) — edge clamping stays inside nw×nh
        resampleInto(
            src, sw, x0, y0, cw, ch, lb.nw, lb.nh,
            out, S, lb.padx, lb.pady, rgba = false,
        )
        return out
    }

    // ---------------- RGBA window at [dest]² ----------------

    /**
     * Crop the [side]² pixel window at ([x0],[y0]) from the source and bilinear-fill a
     * [dest]² RGBA canvas (entries R,G,B,255).
     */
    fun windowRgba(src: IntArray, sw: Int, x0: Int, y0: Int, side: Int, dest: Int): IntArray {
        val out = IntArray(dest * dest * 4)
        // The resample reads only inside the window, so x0+side and y0+side must lie within the
        // source.
        resampleInto(src, sw, x0, y0, side, side, dest, dest, out, dest, 0, 0, rgba = true)
        return out
    }

    // ---------------- board band + shape window ----------------

    /** Vertical board band as `[y0, height]`; horizontally the full width. */
    fun boardBand(h: Int): IntArray {
        // With h=1000 the fractions give about 128.9 and 949.0, so the band covers roughly rows
        // 129 to 949.
        val y0 = Math.max(0, labRoundI(CROP_Y0_FRAC * h))
        val y1 = Math.min(h, labRoundI(CROP_Y1_FRAC * h))
        return intArrayOf(y0, y1 - y0)
    }

    /**
     * `[x0, y0, side, rPx]`: a square window of [SHAPE_WIN_PX] at 540-px width, scaled to the
     * frame, limited to the frame size and centered on the anchor, clamped into the frame.
     */
    fun shapeWindow(anchorNormX: Double, anchorNormY: Double, w: Int, h: Int): IntArray {
        // With w=1080 the scale is 0.5 and the window is 768 px; a frame shorter than that shrinks
        // it to h.
        val scale = 540.0 / w
        var cropPx = labRoundI(SHAPE_WIN_PX / scale)
        if (cropPx > w) cropPx = w
        if (cropPx > h) cropPx = h
        // rPx converts the window back to 540-px units, so w=1080 with a full window gives 384; it
        // is never below 16.
        val rPx = Math.max(16, labRoundI(cropPx * scale))
        val half = cropPx / 2.0
        val rcx = anchorNormX * w
        val rcy = anchorNormY * h
        // min runs before max, so a window as wide as the frame always starts at 0.
        val x0 = Math.max(0, Math.min(w - cropPx, labRoundI(rcx - half)))
        val y0 = Math.max(0, Math.min(h - cropPx, labRoundI(rcy - half)))
        return intArrayOf(x0, y0, cropPx, rPx)
    }

    // ---------------- AE uniform-shift gate ----------------

    /**
     * True iff the change from [prev] to [cur] looks like auto-exposure rather than motion:
     * the mean gray shifts by at least [AE_LUMA_SHIFT_GRAY] and at least [AE_UNIFORM_FRAC] of
     * the pixels change by that shift to within [AE_UNIFORM_BAND].
     */
    fun aeSuspect(prev: LabGray, cur: LabGray): Boolean {
        val bd = prev.data
        val cd = cur.data
        // Frames of different sizes compare only their common prefix.
        val n = min(bd.size, cd.size)
        if (n == 0) return false
        var bSum = 0.0
        var cSum = 0.0
        for (i in 0 until n) { bSum += bd[i]; cSum += cd[i] }
        // The sign is kept, so both brightening and darkening can trigger the gate.
        val shift = cSum / n - bSum / n
        if (kotlin.math.abs(shift) < AE_LUMA_SHIFT_GRAY) return false
        var inBand = 0
        for (i in 0 until n) {
            val p = cd[i].toDouble() - bd[i].toDouble()
            // Each pixel's change is measured against the mean shift; with a shift of 20, a change
            // of 30 deviates by 10 and counts.
            val dev = kotlin.math.abs(p - shift)
            if (dev <= AE_UNIFORM_BAND) inBand++
        }
        return (inBand.toDouble() / n) >= AE_UNIFORM_FRAC
    }
}
