package com.zenvotor.app.core

import kotlin.math.floor
import kotlin.math.roundToInt

private const val ASCII_RAMP = " .:oO@"

/** The model's fixed square input edge, in pixels. */
const val MODEL_INPUT_SIZE_DEFAULT = 960

/** Gray (0–255) used to fill the letterbox bars around the resized frame. */
const val MODEL_PAD_DEFAULT = 114

const val EVIDENCE_HALF = 6

/** Fit factors for [letterboxParamsFitted], tried in order; 1.0 is the default fit. */
val NODE_FIT_STEPS = doubleArrayOf(1.0, 1.45, 0.7, 2.0, 0.5, 0.36)

/**
 * Lookup of i/255 for i in 0..255, so the hot per-pixel write is an array load
 * instead of a division. Bit-identical to dividing.
 */
private val SCALE_255 = FloatArray(256) { it / 255f }

/** [v]/255 from the lookup table. */
fun scale255(v: Int): Float = SCALE_255[v]

/**
 * Scales a [w]×[h] frame to fit inside a [size] square, keeping its aspect ratio,
 * and centres it with padding on the short side.
 */
fun letterboxParams(w: Int, h: Int, size: Int = MODEL_INPUT_SIZE_DEFAULT): Letterbox {
    // For example 1920×1080 into 960 gives scale 0.5, content 960×540, padx 0 and pady 210.
    val scale = minOf(size / w.toDouble(), size / h.toDouble())
    val nw = (w * scale).roundToInt()
    val nh = (h * scale).roundToInt()
    // shr 1 halves the spare pixels; an odd spare pixel goes to the right or bottom bar.
    return Letterbox(scale, (size - nw) shr 1, (size - nh) shr 1, nw, nh, size)
}

/**
 * The default letterbox scaled by [fit]: >1 enlarges the frame past the square,
 * <1 is a looser fit. A non-positive or non-finite [fit] falls back to the
 * default transform.
 */
fun letterboxParamsFitted(w: Int, h: Int, size: Int, fit: Double): Letterbox {
    if (fit <= 0.0 || fit.isInfinite() || fit.isNaN()) return letterboxParams(w, h, size)
    val scale = minOf(size / w.toDouble(), size / h.toDouble()) * fit
    // Never less than one pixel, even for the smallest fits.
    val nw = (w * scale).roundToInt().coerceAtLeast(1)
    val nh = (h * scale).roundToInt().coerceAtLeast(1)
    // With fit > 1 the content is wider than the square, so size - nw is negative; shr 1 floors
    // it, for example -3 gives -2, and composeDiffChw clamps these pads to the frame.
    return Letterbox(scale, (size - nw) shr 1, (size - nh) shr 1, nw, nh, size)
}

/**
 * Gray bytes for the first [count] pixels of [px], reusing [prev] when it was
 * built from the same array with the same count. Invalid counts give an empty ref.
 */
fun grayRefFor(px: IntArray, count: Int, prev: GrayRef?): GrayRef {
    // Reuse is keyed on array identity and count only, so pixels rewritten in place in the same
    // array keep the earlier gray bytes; pass a new array when the contents change.
    if (prev != null && prev.src === px && prev.gray.size == count) return prev
    // The empty ref has zero gray bytes, so composeDiffChw's size check rejects it for any
    // non-empty frame.
    if (px.size < count || count < 0) return GrayRef(IntArray(0), ByteArray(0))
    val gray = ByteArray(count)
    for (i in 0 until count) {
        val p = px[i]
        // The byte holds 0..255 as a signed value; readers mask it back with 0xFF.
        gray[i] = rgbToGray8((p shr 16) and 0xFF, (p shr 8) and 0xFF, p and 0xFF).toByte()
    }
    return GrayRef(px, gray)
}

/**
 * Largest luma difference between [after] and [before] within [half] pixels of
 * ([cx], [cy]), clipped to the [size]×[size] frame; -1 if the inputs or the
 * window are invalid.
 */
fun diffAround(after: IntArray, before: IntArray, size: Int, cx: Int, cy: Int, half: Int): Int {
    if (size <= 0 || half < 0) return -1
    val area = size * size
    if (after.size < area || before.size < area) return -1
    val y0 = (cy - half).coerceAtLeast(0)
    val y1 = (cy + half).coerceAtMost(size - 1)
    val x0 = (cx - half).coerceAtLeast(0)
    val x1 = (cx + half).coerceAtMost(size - 1)
    // A window entirely off the frame ends up reversed, for example cx = -10 with half 6 gives x0
    // 0 and x1 -4.
    if (x0 > x1 || y0 > y1) return -1
    var best = 0
    for (y in y0..y1) {
        val row = y * size
        for (x in x0..x1) {
            val idx = row + x
            val p = after[idx]
            val q = before[idx]
            val av = rgbToGray8((p shr 16) and 0xFF, (p shr 8) and 0xFF, p and 0xFF)
            val bv = rgbToGray8((q shr 16) and 0xFF, (q shr 8) and 0xFF, q and 0xFF)
            val d = if (av > bv) av - bv else bv - av
            if (d > best) best = d
        }
    }
    return best
}

/**
 * floor rather than truncation, so negative results round down too; v 100 at scale 0.5 with pad
 * 210 gives 260.
 */
fun toLetterbox(v: Double, pad: Int, scale: Double): Int = floor(v * scale + pad).toInt()

/** Fills [from] until [to] with [v] at each of the three CHW channel bases. */
private fun padSpan(data: FloatArray, area: Int, from: Int, to: Int, v: Float) {
    if (to <= from) return
    data.fill(v, from, to)
    data.fill(v, area + from, area + to)
    data.fill(v, 2 * area + from, 2 * area + to)
}

/**
 * Writes square [after] and [before] frames into [into] as a CHW float buffer:
 * channel 0 is the luma difference |after-before|, channel 1 the luma of
 * [before], channel 2 the luma of [after]. Pixels outside the letterbox area of
 * [lb] are filled with [padValue] (0..255).
 *
 * [beforeGray] supplies precomputed gray bytes of [before]; it is used only when
 * it was built from that same array with one byte per pixel.
 */
fun composeDiffChw(
    after: IntArray,
    before: IntArray,
    lb: Letterbox,
    padValue: Int = MODEL_PAD_DEFAULT,
    into: FloatArray? = null,
    beforeGray: GrayRef? = null,
): FloatArray {
    val size = lb.size
    val area = size * size
    // The buffer is reused only when it has exactly 3·area floats; otherwise a new one is
    // allocated, so callers must use the returned array.
    val chw = if (into == null || into.size != 3 * area) FloatArray(3 * area) else into
    val pad = padValue / 255f
    // Pads can be negative when fit > 1, and the content can run past the edge; clamping keeps
    // every span inside the row, and each end is kept at or after its start so a span is empty
    // rather than reversed.
    val xStart = lb.padx.coerceIn(0, size)
    val xEnd = (lb.padx + lb.nw).coerceIn(xStart, size)
    val yStart = lb.pady.coerceIn(0, size)
    val yEnd = (lb.pady + lb.nh).coerceIn(yStart, size)
    // The cached luma only stands in for the gray(...) it provably is.
    val cached = beforeGray?.takeIf { it.src === before && it.gray.size == area }?.gray
    for (y in 0 until size) {
        val rowBase = y * size
        if (y < yStart || y >= yEnd) {
            // Full pad row: one bulk fill per channel, not `size` scattered writes.
            padSpan(chw, area, rowBase, rowBase + size, pad)
            continue
        }
        // Left and right pad strips of a content row.
        padSpan(chw, area, rowBase, rowBase + xStart, pad)
        padSpan(chw, area, rowBase + xEnd, rowBase + size, pad)
        if (cached != null) {
            for (idx in rowBase + xStart until rowBase + xEnd) {
                val p = after[idx]
                val av = rgbToGray8((p shr 16) and 0xFF, (p shr 8) and 0xFF, p and 0xFF)
                val bv = cached[idx].toInt() and 0xFF
                val d = if (av > bv) av - bv else bv - av
                chw[idx] = SCALE_255[d]
                chw[area + idx] = SCALE_255[bv]
                chw[2 * area + idx] = SCALE_255[av]
            }
        } else {
            for (idx in rowBase + xStart until rowBase + xEnd) {
                val p = after[idx]
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val b = p and 0xFF
                val q = before[idx]
                val av = rgbToGray8(r, g, b)
                val bv = rgbToGray8((q shr 16) and 0xFF, (q shr 8) and 0xFF, q and 0xFF)
                val d = if (av > bv) av - bv else bv - av
                chw[idx] = SCALE_255[d]
                chw[area + idx] = SCALE_255[bv]
                chw[2 * area + idx] = SCALE_255[av]
            }
        }
    }
    return chw
}

/** Mean luma of the frame's ARGB pixels, 0..255. */
fun meanLuma(px: IntArray): Int {
    if (px.isEmpty()) return 0
    var sum = 0L
    for (p in px) sum += rgbToGray8((p shr 16) and 0xFF, (p shr 8) and 0xFF, p and 0xFF)
    // The sum is kept as a Long so large frames cannot overflow; the mean is truncated.
    return (sum / px.size).toInt()
}

/** ASCII-art preview of a square frame: [rows] lines of [cols] characters of mean luma. */
fun asciiThumb(px: IntArray, size: Int, cols: Int = 40, rows: Int = 20): List<String> {
    if (size <= 0 || px.size < size * size || cols <= 0 || rows <= 0) return emptyList()
    val out = ArrayList<String>(rows)
    for (ty in 0 until rows) {
        // coerceAtLeast keeps every tile at least one pixel tall when size < rows; y0 is always
        // below size, so y1 never passes the frame.
        val y0 = ty * size / rows
        val y1 = ((ty + 1) * size / rows).coerceAtLeast(y0 + 1)
        val sb = StringBuilder(cols)
        for (tx in 0 until cols) {
            val x0 = tx * size / cols
            val x1 = ((tx + 1) * size / cols).coerceAtLeast(x0 + 1)
            var sum = 0L
            var n = 0
            for (y in y0 until y1) {
                val row = y * size
                for (x in x0 until x1) {
                    val p = px[row + x]
                    sum += rgbToGray8((p shr 16) and 0xFF, (p shr 8) and 0xFF, p and 0xFF)
                    n++
                }
            }
            val v = if (n == 0) 0 else (sum / n).toInt()
            // 0 maps to the blank and 255 to the last character; for example v 128 gives 128·5/255
            // = 2.
            val idx = (v * (ASCII_RAMP.length - 1) / 255).coerceIn(0, ASCII_RAMP.length - 1)
            sb.append(ASCII_RAMP[idx])
        }
        out.add(sb.toString())
    }
    return out
}

/** BT.601 variant of [yuvPixelToArgb]. */
fun yuvPixelToArgb(y: Int, u: Int, v: Int, fullRange: Boolean): Int =
    yuvPixelToArgb(y, u, v, fullRange, false)

/**
 * YUV→ARGB for one pixel, integer only, in 10-bit fixed point: BT.601 unless
 * [bt709], full range or video range. [u] and [v] are centred chroma values.
 */
fun yuvPixelToArgb(y: Int, u: Int, v: Int, fullRange: Boolean, bt709: Boolean): Int {
    val r: Int
    val g: Int
    val b: Int
    if (fullRange) {
        val vr: Int
        val ug: Int
        val vg: Int
        val ub: Int
        if (bt709) {
            // BT.709 full range, 10-bit fixed point.
            vr = 1613
            ug = 192
            vg = 479
            ub = 1900
        } else {
            // BT.601 full range, 10-bit fixed point.
            vr = 1436
            ug = 352
            vg = 731
            ub = 1815
        }
        // Chroma is centred, and shr on a negative product rounds toward negative infinity; for
        // example y 128, v 100 gives 128 + 140 = 268, clamped to 255.
        r = y + ((v * vr) shr 10)
        g = y - ((u * ug + v * vg) shr 10)
        b = y + ((u * ub) shr 10)
    } else {
        // Luma below the video-range floor of 16 is treated as black.
        val c = (y - 16).coerceAtLeast(0) * 1192 // 1.164 · 1024
        if (bt709) {
            // BT.709 video range. Coefficients carry the 1.164 luma scale.
            r = (c + v * 1836) shr 10
            g = (c - u * 218 - v * 546) shr 10
            b = (c + u * 2165) shr 10
        } else {
            // BT.601 video range, 10-bit fixed point.
            r = (c + v * 1634) shr 10
            g = (c - u * 400 - v * 833) shr 10
            b = (c + u * 2066) shr 10
        }
    }
    // Each channel is clamped before shifting so an overflow never spills into a neighbouring
    // byte; alpha is always opaque.
    return (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or
        b.coerceIn(0, 255)
}

/**
 * The chroma terms of [yuvPixelToArgb], in `out[0..2]` (r, g, b); already
 * shifted for full range, unshifted for video range.
 */
fun chromaTerms(u: Int, v: Int, fullRange: Boolean, bt709: Boolean, out: IntArray) {
    // Video-range terms stay unshifted because argbFromLuma adds them to the scaled luma before
    // the single shr 10, and full-range terms are shifted here as yuvPixelToArgb shifts them, so
    // both paths give bit-identical pixels to yuvPixelToArgb.
    if (!fullRange) {
        if (bt709) {
            out[0] = (v * 1836)
            out[1] = (-u * 218 - v * 546)
            out[2] = (u * 2165)
        } else {
            out[0] = (v * 1634)
            out[1] = (-u * 400 - v * 833)
            out[2] = (u * 2066)
        }
        return
    }
    if (bt709) {
        out[0] = (v * 1613) shr 10
        out[1] = -((u * 192 + v * 479) shr 10)
        out[2] = (u * 1900) shr 10
    } else {
        out[0] = (v * 1436) shr 10
        out[1] = -((u * 352 + v * 731) shr 10)
        out[2] = (u * 1815) shr 10
    }
}

/** Assembles an ARGB pixel from a luma and precomputed [chromaTerms]. */
fun argbFromLuma(y: Int, dr: Int, dg: Int, db: Int, fullRange: Boolean): Int {
    val r: Int
    val g: Int
    val b: Int
    if (fullRange) {
        r = y + dr
        g = y + dg
        b = y + db
    } else {
        val c = (y - 16).coerceAtLeast(0) * 1192
        r = (c + dr) shr 10
        g = (c + dg) shr 10
        b = (c + db) shr 10
    }
    return (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or
        b.coerceIn(0, 255)
}

/** Mean RGB thumbnail of a frame's pixels, box-averaged down to [out]×[out]. */
fun thumbPixels(px: IntArray, size: Int, out: Int): IntArray? {
    if (size <= 0 || out <= 0 || px.size < size * size) return null
    val thumb = IntArray(out * out)
    for (ty in 0 until out) {
        val y0 = ty * size / out
        val y1 = ((ty + 1) * size / out).coerceAtLeast(y0 + 1)
        for (tx in 0 until out) {
            val x0 = tx * size / out
            val x1 = ((tx + 1) * size / out).coerceAtLeast(x0 + 1)
            var sr = 0L
            var sg = 0L
            var sb = 0L
            var n = 0
            for (y in y0 until y1) {
                val row = y * size
                for (x in x0 until x1) {
                    val p = px[row + x]
                    sr += (p shr 16) and 0xFF
                    sg += (p shr 8) and 0xFF
                    sb += p and 0xFF
                    n++
                }
            }
            thumb[ty * out + tx] = (0xFF shl 24) or
                ((if (n == 0) 0 else (sr / n).toInt()) shl 16) or
                ((if (n == 0) 0 else (sg / n).toInt()) shl 8) or
                (if (n == 0) 0 else (sb / n).toInt())
        }
    }
    return thumb
}

/** Debug line with the frame and preview sizes, flagging aspect ratios that
 * differ by more than 2%, and the grey range. */
fun frameFactsLine(frameW: Int, frameH: Int, rotationDeg: Int, previewW: Int, previewH: Int, greyMin: Int, greyMax: Int): String {
    // Long side over short side, so a rotated frame and an unrotated preview of the same shape are
    // not flagged; a non-positive side gives 0 and skips the comparison.
    fun aspect(a: Int, b: Int): Double = if (minOf(a, b) > 0) maxOf(a, b).toDouble() / minOf(a, b) else 0.0
    val fa = aspect(frameW, frameH)
    val pa = aspect(previewW, previewH)
    val shapes = if (fa > 0.0 && pa > 0.0 && kotlin.math.abs(fa - pa) > fa * 0.02) "  \u26a0 shapes differ" else ""
    return "frame ${frameW}\u00d7${frameH} rot ${rotationDeg}\u00b0  \u00b7  preview ${previewW}\u00d7${previewH}$shapes\ngrey ${greyMin}\u2026${greyMax}"
}

/** Each tried fit with its score, or a dash where the score isn't positive.
 * Empty when there are no steps. */
fun fitAttemptsLine(steps: List<Pair<Double, Double>>): String =
    if (steps.isEmpty()) "" else "fit  " + steps.joinToString("  ") { (fit, conf) ->
        val word = coreFormat("%.2f", fit)
        // A NaN score also gets the dash, since NaN > 0 is false.
        if (conf > 0.0) coreFormat(word + ":%.2f", conf) else "$word:\u2014"
    }

/**
 * How many 2× halvings to take before the letterbox resize: halve while the
 * source stays more than twice the target in both dimensions, at most 6 times.
 */
fun halvingsBeforeLetterbox(srcW: Int, srcH: Int, dstW: Int, dstH: Int): Int {
    if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0) return 0
    var w = srcW
    var h = srcH
    var steps = 0
    // For example 4000×3000 to 960×960 halves once to 2000×1500, then stops because 1500 is not
    // above 1920.
    while (steps < 6 && w > dstW * 2 && h > dstH * 2 && w >= 2 && h >= 2) {
        w = w shr 1
        h = h shr 1
        steps++
    }
    return steps
}

/**
 * Integer luma of an RGB pixel in 14-bit fixed point (weights ≈ 0.299, 0.587,
 * 0.114), rounded.
 */
fun rgbToGray8(r: Int, g: Int, b: Int): Int =
    (r * 4899 + g * 9617 + b * 1868 + 8192) shr 14
