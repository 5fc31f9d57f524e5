package com.zenvotor.app.scoring

import android.graphics.ImageFormat
import android.media.Image
import android.os.Build
import com.zenvotor.app.core.argbFromLuma
import com.zenvotor.app.core.chromaTerms
import com.zenvotor.app.core.normalizeRotation
import com.zenvotor.app.core.rotatedRowStart
import com.zenvotor.app.core.rotatedRowStep
import com.zenvotor.app.core.rotatedWidth

/**
 * Converts and samples camera [android.media.Image] frames in YUV_420_888. Every plane is read
 * through its own rowStride AND pixelStride, never assuming contiguity.
 */
internal object Yuv {

    /** Converts the frame to packed ARGB in [out], rotated clockwise by `rotationCw` (0/90/180/270).
     *  [fullRange]/[bt709] say how to decode the luma/chroma; see [fullRangeOf] / [bt709Of].
     *  False (out untouched) when the format, the buffer size or the planes don't fit. */
    fun toArgb(image: Image, out: IntArray, rotationCw: Int = 0,
               fullRange: Boolean = true, bt709: Boolean = false): Boolean {
        // Any other format returns false before anything is read, so [out] keeps its previous
        // contents.
        if (image.format != ImageFormat.YUV_420_888) return false
        val w = image.width; val h = image.height
        // Rotation only moves pixels, so one w*h check covers every angle. A 640×480 frame needs
        // 307200 ints.
        if (out.size < w * h) return false
        val rot = normalizeRotation(rotationCw)
        rotatedWidth(w, h, rot)
        val planes = image.planes
        if (planes.size < 3) return false // defensive: every real YUV_420_888 frame has 3
        val yP = planes[0].buffer; val uP = planes[1].buffer; val vP = planes[2].buffer
        val yRow = planes[0].rowStride; val yPix = planes[0].pixelStride
        val uRow = planes[1].rowStride; val uPix = planes[1].pixelStride
        val vRow = planes[2].rowStride; val vPix = planes[2].pixelStride
        val step = rotatedRowStep(w, h, rot)
        // Holds the three chroma terms shared by a 2×2 block. It is allocated once per call and
        // refilled by chromaTerms.
        val terms = IntArray(3)
        for (y in 0 until h) {
            // The offset uses rowStride, not width, because rows may carry padding past w.
            val yBase = y * yRow
            // Chroma rows are half height, so source rows 4 and 5 both read chroma row 2.
            val cy = y shr 1
            val uBase = cy * uRow
            val vBase = cy * vRow
            // Destination index of source (0, y); each source pixel advances it by the rotated step.
            var dst = rotatedRowStart(y, w, h, rot)
            for (x in 0 until w) {
                // Chroma is subsampled 2×2: refresh the terms on every even column.
                if (x and 1 == 0) {
                    val cx = x shr 1
                    // Bytes are signed, so the mask gives 0..255. Subtracting 128 centres chroma,
                    // so 0x80 becomes 0.
                    chromaTerms((uP[uBase + cx * uPix].toInt() and 0xFF) - 128,
                        (vP[vBase + cx * vPix].toInt() and 0xFF) - 128, fullRange, bt709, terms)
                }
                // Luma is masked to 0..255 for the same reason.
                out[dst] = argbFromLuma(yP[yBase + x * yPix].toInt() and 0xFF, terms[0], terms[1],
                    terms[2], fullRange)
                dst += step
            }
        }
        return true
    }

    /** How the last [fullRangeOf] call decided the range, for the diag line. */
    @Volatile var rangeSource: String = "assumed full (no API)"; private set

    /**
     * How the last [bt709Of] call decided the standard, for the diag line.
     */
    @Volatile var standardSource: String = "assumed BT.601 (no API)"; private set

    /** Reads the frame's data space (API 34+) and decodes one component of it ([component] is a
     *  static getter of the framework `android.hardware.DataSpace` class, called reflectively).
     *  Returns the decoded value together with that class, or null when any of it is unavailable. */
    private fun dataSpaceField(image: Image, component: String): Pair<Int, Class<*>>? {
        if (Build.VERSION.SDK_INT < 34) return null
        return try {
            // Reflection keeps this path away from any direct API reference. A missing method or
            // class, or a non-Int result, ends in the catch.
            val dataSpace = Image::class.java.getMethod("getDataSpace").invoke(image) as Int
            val ds = Class.forName("android.hardware.DataSpace")
            val decoded = ds.getMethod(component, Int::class.javaPrimitiveType)
                .invoke(null, dataSpace) as Int
            decoded to ds
        } catch (t: Throwable) {
            // Every failure collapses to null, and callers then fall back to full range or BT.601.
            null
        }
    }

    /** True when this frame's luma is full-range (0-255). */
    fun fullRangeOf(image: Image): Boolean {
        // dataSpaceField checks the SDK as well, but this check records its own reason string.
        if (Build.VERSION.SDK_INT < 34) {
            rangeSource = "assumed full (API ${Build.VERSION.SDK_INT} < 34)"
            return true
        }
        val field = dataSpaceField(image, "getRange") ?: run {
            rangeSource = "assumed full (DataSpace unavailable)"
            return true
        }
        val (dataSpace, ds) = field
        return try {
            // Constants are read from the class at run time rather than hard-coded. A missing
            // field falls to the catch with the default.
            val full = ds.getField("RANGE_FULL").getInt(null)
            val limited = ds.getField("RANGE_LIMITED").getInt(null)
            when (dataSpace) {
                full -> {
                    rangeSource = "DataSpace says FULL"; true
                }
                limited -> {
                    rangeSource = "DataSpace says LIMITED"; false
                }
                else -> {
                    // Any other range value is taken as full.
                    rangeSource = "DataSpace says $dataSpace — taking full"; true
                }
            }
        } catch (t: Throwable) {
            rangeSource = "assumed full (DataSpace unavailable)"
            true
        }
    }

    /** True when this frame's data space names the BT.709 standard. */
    fun bt709Of(image: Image): Boolean {
        if (Build.VERSION.SDK_INT < 34) {
            standardSource = "assumed BT.601 (API ${Build.VERSION.SDK_INT} < 34)"
            return false
        }
        val field = dataSpaceField(image, "getStandard") ?: run {
            standardSource = "assumed BT.601 (DataSpace unavailable)"
            return false
        }
        val (dataSpace, ds) = field
        return try {
            val bt709 = ds.getField("STANDARD_BT709").getInt(null)
            val bt601625 = ds.getField("STANDARD_BT601_625").getInt(null)
            val bt601525 = ds.getField("STANDARD_BT601_525").getInt(null)
            when (dataSpace) {
                bt709 -> {
                    standardSource = "DataSpace says BT.709"; true
                }
                bt601625, bt601525 -> {
                    standardSource = "DataSpace says BT.601"; false
                }
                else -> {
                    standardSource = "DataSpace says standard $dataSpace — taking BT.601"
                    false
                }
            }
        } catch (t: Throwable) {
            standardSource = "assumed BT.601 (DataSpace unavailable)"
            false
        }
    }

    /** Averages the luma plane over a [cells]×[cells] grid into [out], reading every [sample]-th
     *  row and column. Only YUV_420_888 is decoded. False (out untouched) on any format/parameter
     *  mismatch. */
    fun lumaGrid(image: Image, cells: Int, out: IntArray, sample: Int = 4): Boolean {
        if (image.format != ImageFormat.YUV_420_888) return false
        if (cells <= 0 || out.size < cells * cells) return false
        val w = image.width; val h = image.height
        if (w < cells || h < cells) return false
        val planes = image.planes
        if (planes.isEmpty()) return false
        val buf = planes[0].buffer
        val rs = planes[0].rowStride
        val ps = planes[0].pixelStride
        // A sample below 1 is clamped to 1 so both loops still advance.
        val st = if (sample < 1) 1 else sample
        val sums = LongArray(cells * cells)
        val dens = IntArray(cells * cells)
        var y = 0
        while (y < h) {
            // The row cell is proportional and computed in Long to avoid overflow. With h=480 and
            // cells=8, y=59 maps to 0 and y=60 to 1. Since y < h, it stays below cells.
            val row = ((y.toLong() * cells) / h).toInt()
            val base = y * rs
            for (x in 0 until cells) {
                // Column bounds split the width evenly: w=640 and cells=8 give 80 px per cell.
                // Sampling restarts at x0 in each cell.
                val x0 = ((x.toLong() * w) / cells).toInt()
                val x1 = (((x + 1).toLong() * w) / cells).toInt()
                var sum = 0; var den = 0
                var px = x0
                while (px < x1) { sum += (buf[base + px * ps].toInt() and 0xFF); den++; px += st }
                sums[row * cells + x] += sum; dens[row * cells + x] += den
            }
            y += st
        }
        for (i in 0 until cells * cells) {
            // A cell can get no samples when the stride skips all its rows. It then reads 0.
            // Otherwise the mean is truncated.
            out[i] = if (dens[i] > 0) (sums[i] / dens[i]).toInt() else 0
        }
        return true
    }
}
