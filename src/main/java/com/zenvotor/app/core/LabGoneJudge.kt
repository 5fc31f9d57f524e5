/*
 * Judges whether the dart at one slot is gone, standing or unknown by comparing a current gray
 * plane with a background plane and an empty-board plane. prepareSlotMasks builds this slot's
 * masks from every slot's core mask, and judgeDartGoneSilhouette consumes them with all planes
 * sized like `empty`. Judging fits `now` to `empty` in tone over pixels outside ringExcl, keeps a
 * small shift if it clearly helps, and rejects windows whose band or ring pixels look foreign.
 * Each remaining mask pixel votes on whether it lies nearer `empty` than `bg`, and thresholds on
 * the gone fraction pick the verdict.
 */
package com.zenvotor.app.core

import kotlin.math.abs

// Judges whether the dart silhouette at a slot is gone, by comparing the current gray
// plane against the background and the empty-board reference after an affine tone fit
// and a small shift search.
object LabGoneJudge {

    /**
     * Compares only width and height; callers use it before indexing several planes with the same
     * y*w+x.
     */
    private fun same(a: LabGray, b: LabGray) = a.w == b.w && a.h == b.h

    /** Pixelwise OR of two masks. */
    private fun maskUnion(a: LabGray, b: LabGray): LabGray {
        // The output takes a's size and dimensions while b is read at the same indices, so callers
        // pass same-sized masks; any nonzero pixel becomes 255.
        val d = IntArray(a.data.size) { i -> if (a.data[i] == 0 && b.data[i] == 0) 0 else 255 }
        return LabGray(d, a.w, a.h)
    }

    /**
     * Returns null when slotIndex is out of range or any core differs in size from this slot's
     * core or fails LabPx.isReadablePlane.
     */
    fun prepareSlotMasks(
        cores: List<LabGray>,
        slotIndex: Int,
        haloMasks: List<LabGray>? = null,
    ): LabSlotMasks? {
        val core = cores.getOrNull(slotIndex) ?: return null
        if (!LabPx.isReadablePlane(core) || cores.any { !same(it, core) || !LabPx.isReadablePlane(it) }) return null
        // band: ring around the core; both band and core lose the dilated neighbour cores
        var band = LabGone.maskMinus(LabPx.dilate(core, 11), core)
        // excl starts as this core and loses every other slot's dilated core, leaving pixels owned
        // by this slot alone.
        var excl = core
        cores.forEachIndexed { i, c ->
            if (i != slotIndex) {
                // Neighbour cores are dilated with 5, less than the 11 used to form the band.
                val dil = LabPx.dilate(c, 5)
                excl = LabGone.maskMinus(excl, dil)
                band = LabGone.maskMinus(band, dil)
            }
        }
        // Union of the supplied halo masks when they all match; otherwise union of the dilated cores.
        var exclude: LabGray? = null
        if (haloMasks != null && haloMasks.size == cores.size &&
            haloMasks.all { same(it, core) }) {
            // The first mask is taken as is and each later one is ORed into it.
            haloMasks.forEach { h -> exclude = exclude?.let { maskUnion(it, h) } ?: h }
        } else {
            // For example, a halo of 3 gives a dilation argument of 7.
            val d = 2 * LabPx.silhouetteHalo(core.w) + 1
            cores.forEach { c -> val disc = LabPx.dilate(c, d); exclude = exclude?.let { maskUnion(it, disc) } ?: disc }
        }
        // exclude is non-null here because getOrNull succeeded, so cores, and in the halo branch
        // haloMasks too, have at least one element.
        return LabSlotMasks(core, excl, band, exclude!!)
    }

    /** Fits now ≈ gain·e + offset over the window outside [ringExcl]; returns [gain, offset, inliers]. */
    private fun fitAffine(
        now: LabGray, e: LabGray, ringExcl: LabGray,
        cx: Int, cy: Int, rF: Int, dx: Int, dy: Int,
    ): DoubleArray {
        // Two least-squares passes over the inclusive window [c-rF, c+rF], reading `now` at (x+dx,
        // y+dy) clamped to the plane edges.
        val w = e.w
        val h = e.h
        val x0 = maxOf(0, cx - rF)
        val x1 = minOf(w, cx + rF + 1)
        val y0 = maxOf(0, cy - rF)
        val y1 = minOf(h, cy + rF + 1)
        var n = 0
        var gain = 1.0
        var offset = 0.0
        for (pass in 0 until 2) {
            n = 0
            var sumE = 0.0
            var sumNow = 0.0
            var sumEE = 0.0
            var sumENow = 0.0
            for (y in y0 until y1) {
                val ny = minOf(h - 1, maxOf(0, y + dy))
                for (x in x0 until x1) {
                    val i = y * w + x
                    if (ringExcl.data[i] != 0) continue
                    val nx = minOf(w - 1, maxOf(0, x + dx))
                    val ev = e.data[i].toDouble()
                    val nv = now.data[ny * w + nx].toDouble()
                    // second pass drops outliers of the first fit
                    if (pass == 1 && abs(nv - (gain * ev + offset)) > 15.0) continue
                    sumE += ev
                    sumNow += nv
                    sumEE += ev * ev
                    sumENow += ev * nv
                    n++
                }
            }
            // With fewer than 30 samples in either pass the identity fit is returned, even when
            // pass 0 had succeeded.
            if (n < 30) return doubleArrayOf(1.0, 0.0, n.toDouble())
            val cnt = n.toDouble()
            val meanE = sumE / cnt
            val meanNow = sumNow / cnt
            val varE = sumEE / cnt - meanE * meanE
            // A variance below 25 means tones in `e` are too flat for a slope, so only the mean
            // difference is fitted.
            if (varE < 25.0) {
                offset = meanNow - meanE
                gain = 1.0
            } else {
                // Slope is covariance over variance, clamped to [0.5, 2]: meanE 100, meanNow 120,
                // varE 400 and covariance 440 give gain 1.1 and offset 10.
                gain = minOf(2.0, maxOf(0.5, (sumENow / cnt - meanE * meanNow) / varE))
                offset = meanNow - meanE * gain
            }
        }
        return doubleArrayOf(gain, offset, n.toDouble())
    }

    /**
     * No votes, goneFrac -1, band and ring fractions 1.0 and an identity tone fit.
     */
    private fun none(reason: String) =
        LabSilhouetteVerdict(LabSlotVerdict.UNKNOWN, null, 0, -1.0, 1.0, 1.0, 0, 0, false, 1.0, 0.0, reason)

    /**
     * anchorNorm holds x and y as fractions of w and h; rPx is the half-size of the window in
     * pixels; marginGray is the vote dead zone.
     */
    fun judgeDartGoneSilhouette(
        now: LabGray, bg: LabGray, empty: LabGray,
        masks: LabSlotMasks?, anchorNorm: DoubleArray, rPx: Double,
        marginGray: Int = 6,
    ): LabSilhouetteVerdict {
        if (masks == null) return none("planes")
        if (!(same(now, empty) && same(bg, empty) && same(masks.core, empty))) return none("planes")
        if (!(LabPx.isReadablePlane(now) && LabPx.isReadablePlane(bg) && LabPx.isReadablePlane(empty))) {
            return none("planes")
        }
        if (!(LabPx.isReadablePlane(masks.core) && LabPx.isReadablePlane(masks.excl) &&
                LabPx.isReadablePlane(masks.band) && LabPx.isReadablePlane(masks.ringExcl))
        ) {
            return none("planes")
        }
        val w = now.w
        val h = now.h
        val r = maxOf(2, labRoundI(rPx))
        val cx = labRoundI(anchorNorm[0] * w)
        val cy = labRoundI(anchorNorm[1] * h)
        // The vote window is half-open and omits column cx+r and row cy+r, whereas the search
        // window from sx0 includes them, matching fitAffine.
        val x0 = maxOf(0, cx - r)
        val x1 = minOf(w, cx + r)
        val y0 = maxOf(0, cy - r)
        val y1 = minOf(h, cy + r)
        // With cx 0 and r 3 the clipped width is 3, so the slot is rejected as "window".
        if (x1 - x0 < 4 || y1 - y0 < 4) return none("window")

        val ringExcl = masks.ringExcl
        val fit = fitAffine(now, empty, ringExcl, cx, cy, r, 0, 0)
        var gain = fit[0]
        var offset = fit[1]
        var shiftX = 0
        var shiftY = 0
        val sx0 = maxOf(0, cx - r)
        val sx1 = minOf(w, cx + r + 1)
        val sy0 = maxOf(0, cy - r)
        val sy1 = minOf(h, cy + r + 1)

        // Shift search over ±3 px: mean |now − fitted empty| outside the ring exclude.
        var best = Double.MAX_VALUE
        // The gain and offset used throughout the search come from the unshifted fit.
        var base = 0.0
        for (dy in -3..3) {
            for (dx in -3..3) {
                var sum = 0.0
                var cnt = 0
                for (y in sy0 until sy1) {
                    val ny = y + dy
                    // Unlike fitAffine, shifted pixels falling off the plane are skipped rather
                    // than clamped.
                    if (ny < 0 || ny >= h) continue
                    for (x in sx0 until sx1) {
                        val i = y * w + x
                        if (ringExcl.data[i] != 0) continue
                        val nx = x + dx
                        if (nx >= 0 && nx < w) {
                            sum += abs(now.data[ny * w + nx] - (gain * empty.data[i] + offset))
                            cnt++
                        }
                    }
                }
                if (cnt != 0) {
                    val mean = sum / cnt
                    if (dx == 0 && dy == 0) base = mean
                    if (mean < best) {
                        shiftX = dx
                        shiftY = dy
                        best = mean
                    }
                }
            }
        }
        // keep a shift only when it improves clearly on no shift
        if (best > base * 0.95) {
            shiftX = 0
            shiftY = 0
        }
        if (shiftX != 0 || shiftY != 0) {
            // The refit at the chosen shift replaces the tone fit used by every later comparison.
            val refit = fitAffine(now, empty, ringExcl, cx, cy, r, shiftX, shiftY)
            gain = refit[0]
            offset = refit[1]
        }

        // `now` shifted and mapped back into the tone of `empty`
        fun nowAt(x: Int, y: Int): Double {
            val nx = minOf(w - 1, maxOf(0, x + shiftX))
            val ny = minOf(h - 1, maxOf(0, y + shiftY))
            // Inverts now ≈ gain·empty + offset; gain is always 1.0 or within [0.5, 2], so the
            // division is never by zero.
            return (now.data[ny * w + nx] - offset) / gain
        }

        // Band pixels differing from `empty` by more than 15 after tone mapping count as foreign.
        var bandForeign = 0
        var bandN = 0
        for (y in y0 until y1) {
            for (x in x0 until x1) {
                val i = y * w + x
                if (masks.band.data[i] != 0) {
                    bandN++
                    if (abs(nowAt(x, y) - empty.data[i]) > 15.0) bandForeign++
                }
            }
        }
        // Counts pixels outside ringExcl over the same inclusive window used for fitting and
        // searching.
        var ringN = 0
        var ringForeign = 0
        for (y in sy0 until sy1) {
            for (x in sx0 until sx1) {
                val i = y * w + x
                if (ringExcl.data[i] == 0) {
                    ringN++
                    if (abs(nowAt(x, y) - empty.data[i]) > 15.0) ringForeign++
                }
            }
        }
        // An empty band or ring counts as fully foreign, so it is rejected below.
        val bandFrac = if (bandN == 0) 1.0 else bandForeign.toDouble() / bandN
        val ringFrac = if (ringN == 0) 1.0 else ringForeign.toDouble() / ringN

        var exclN = 0
        var coreN = 0
        for (y in y0 until y1) {
            for (x in x0 until x1) {
                val i = y * w + x
                if (masks.excl.data[i] != 0) exclN++
                if (masks.core.data[i] != 0) coreN++
            }
        }
        // minExcl is 40 at width 320 and 160 at width 640.
        val scale = w / 320.0
        val minExcl = labRoundI(40 * scale * scale)
        // fall back to the core mask when too little of the exclusive mask is in the window
        val useCore = exclN < maxOf(minExcl, labRoundI(coreN * 0.3))
        val voteMask = if (useCore) masks.core else masks.excl

        var votes = 0
        var goneVotes = 0
        for (y in y0 until y1) {
            for (x in x0 until x1) {
                val i = y * w + x
                if (voteMask.data[i] == 0) continue
                val v = nowAt(x, y)
                // Positive diff means v is nearer `empty` than `bg`: v 100, bg 60, empty 95 give
                // 40 − 5 = 35, a gone vote.
                val diff = abs(v - bg.data[i]) - abs(v - empty.data[i])
                // Pixels within marginGray of a tie abstain.
                if (!(abs(diff) <= marginGray)) {
                    votes++
                    if (diff > 0.0) goneVotes++
                }
            }
        }
        // -1 marks no votes in the plain field; the nullable field carries null instead.
        val goneFrac = if (votes == 0) -1.0 else goneVotes.toDouble() / votes
        val goneFracOrNull: Double? = if (votes == 0) null else goneFrac

        fun unknown(reason: String) = LabSilhouetteVerdict(
            LabSlotVerdict.UNKNOWN, goneFracOrNull, votes, goneFrac, bandFrac, ringFrac,
            shiftX, shiftY, useCore, gain, offset, reason,
        )

        // Checks run in order, so the first failing one names the reason.
        if (bandFrac >= 0.3) return unknown("foreign-band")
        if (ringFrac >= 0.15) return unknown("foreign-ring")
        if (votes < LabGone.goneMinPixels(w)) return unknown("few-votes")

        // The core mask needs a stronger majority: a goneFrac of 0.7 is GONE with excl but UNKNOWN
        // with core.
        val goneAt = if (useCore) 0.9 else 0.6
        val standAt = if (useCore) 0.1 else 0.3
        val verdict = when {
            goneFrac >= goneAt -> LabSlotVerdict.GONE
            goneFrac <= standAt -> LabSlotVerdict.STANDING
            else -> LabSlotVerdict.UNKNOWN
        }
        // The reason is "between" when goneFrac falls between the two thresholds, otherwise
        // "none".
        return LabSilhouetteVerdict(
            verdict, goneFracOrNull, votes, goneFrac, bandFrac, ringFrac,
            shiftX, shiftY, useCore, gain, offset,
            if (verdict == LabSlotVerdict.UNKNOWN) "between" else "none",
        )
    }
}
