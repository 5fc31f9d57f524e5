package com.zenvotor.app.core

import kotlin.math.abs

/**
 * Mask helpers and the patch judge for darts that leave the board. Masks are gray planes where
 * any nonzero pixel is set; positions come in normalised frame coordinates.
 */
object LabGone {

    /** Pixels set in [a] and not in [b]; [b] must be at least [a]'s size. */
    fun maskMinus(a: LabGray, b: LabGray): LabGray =
        LabGray(IntArray(a.data.size) { i -> if (a.data[i] != 0 && b.data[i] == 0) 255 else 0 }, a.w, a.h)

    /** Whether two same-sized masks share a set pixel; masks of different sizes never do. */
    fun masksIntersect(a: LabGray, b: LabGray): Boolean {
        if (a.w != b.w || a.h != b.h) return false
        for (i in a.data.indices) if (a.data[i] != 0 && b.data[i] != 0) return true
        return false
    }

    /** Whether [mask] has a set pixel within [rPx] pixels (square window) of the point [norm]. */
    fun maskHitNear(mask: LabGray, norm: DoubleArray, rPx: Int): Boolean {
        val cx = labRoundI(norm[0] * mask.w)
        val cy = labRoundI(norm[1] * mask.h)
        for (y in maxOf(0, cy - rPx)..minOf(mask.h - 1, cy + rPx)) {
            for (x in maxOf(0, cx - rPx)..minOf(mask.w - 1, cx + rPx)) {
                if (mask.data[y * mask.w + x] != 0) return true
            }
        }
        return false
    }

    /**
     * The 8-connected component of [mask] holding the point [norm] (or a set pixel within two
     * pixels of it); null when the mask is missing or nothing is set there.
     */
    fun componentMaskAt(mask: LabGray?, norm: DoubleArray): LabGray? {
        mask ?: return null
        val w = mask.w
        val h = mask.h
        val cx = labRoundI(norm[0] * w)
        val cy = labRoundI(norm[1] * h)
        var seed = -1
        search@ for (r in 0..2) {
            for (y in maxOf(0, cy - r)..minOf(h - 1, cy + r)) {
                for (x in maxOf(0, cx - r)..minOf(w - 1, cx + r)) {
                    if (mask.data[y * w + x] != 0) { seed = y * w + x; break@search }
                }
            }
        }
        if (seed < 0) return null
        val out = IntArray(w * h)
        val stack = ArrayList<Int>()
        stack.add(seed)
        out[seed] = 255
        while (stack.isNotEmpty()) {
            val i = stack.removeAt(stack.size - 1)
            val x = i % w
            val y = i / w
            for (dy in -1..1) for (dx in -1..1) {
                val nx = x + dx
                val ny = y + dy
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                val j = ny * w + nx
                if (out[j] == 0 && mask.data[j] != 0) { out[j] = 255; stack.add(j) }
            }
        }
        return LabGray(out, w, h)
    }

    /** Fewest votes a gone verdict needs: 12 at a 320-px frame, growing with the frame's area. */
    fun goneMinPixels(w: Int): Int {
        val s = w / 320.0
        return maxOf(6, labRoundI(12.0 * s * s))
    }

    /**
     * Patch judge: inside a window of [rPx] around the tip, every pixel of the dart's [mask]
     * (or, without one, every pixel where the background differs from the empty board) votes
     * gone when the frame is closer to the empty board than to the background. At least 60 %
     * gone votes is GONE, at most 30 % STANDING, and too few votes stay UNKNOWN.
     */
    fun judgeDartGone(
        now: LabGray, bg: LabGray, empty: LabGray,
        mask: LabGray?, tipNorm: DoubleArray, rPx: Double,
        marginGray: Int = 6,
    ): LabGoneVerdict {
        val w = now.w
        val h = now.h
        if (bg.w != w || bg.h != h || empty.w != w || empty.h != h) return LabGoneVerdict(LabSlotVerdict.UNKNOWN, null, 0)
        val useMask = mask != null && mask.w == w && mask.h == h
        val r = maxOf(2, labRoundI(rPx))
        val cx = labRoundI(tipNorm[0] * w)
        val cy = labRoundI(tipNorm[1] * h)
        var votes = 0
        var gone = 0
        for (y in maxOf(0, cy - r) until minOf(h, cy + r)) {
            for (x in maxOf(0, cx - r) until minOf(w, cx + r)) {
                val i = y * w + x
                val dBgEmpty = abs(bg.data[i] - empty.data[i])
                if (useMask) { if (mask!!.data[i] == 0) continue } else if (dBgEmpty <= marginGray) continue
                val toEmpty = abs(now.data[i] - empty.data[i])
                val toBg = abs(now.data[i] - bg.data[i])
                // Pixels that read the same against both planes say nothing.
                if (abs(toEmpty - toBg) <= marginGray) continue
                votes++
                if (toEmpty < toBg) gone++
            }
        }
        if (votes < goneMinPixels(w)) return LabGoneVerdict(LabSlotVerdict.UNKNOWN, if (votes == 0) null else gone.toDouble() / votes, votes)
        val frac = gone.toDouble() / votes
        val verdict = when {
            frac >= 0.6 -> LabSlotVerdict.GONE
            frac <= 0.3 -> LabSlotVerdict.STANDING
            else -> LabSlotVerdict.UNKNOWN
        }
        return LabGoneVerdict(verdict, frac, votes)
    }
}
