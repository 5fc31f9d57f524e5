package com.zenvotor.app.core

import kotlin.math.sqrt

/**
 * On-device ringfit postprocess: confidence filter, letterbox undo and
 * dart-needle suppression of the raw head output.
 */
const val MODEL_CONF_THRESH = 0.03f
const val NMS_KPT_MM = 4.0
private const val NMS_REF_W = 1440.0
private const val NMS_PXMM_AT_1440 = 3.32

/**
 * Receipt line for the needle radius; also names the fixed needle length
 * when it differs from [NMS_KPT_MM] by 0.2mm or more.
 */
fun needleRadiusNote(radiusPx: Double?, fixedWorthMm: Double?): String {
    if (radiusPx == null || !radiusPx.isFinite() || radiusPx <= 0) {
        return "needle ${f1(NMS_KPT_MM)}mm assumed (no scale yet)"
    }
    val base = "needle ${f1(NMS_KPT_MM)}mm = ${f1(radiusPx)}px"
    if (fixedWorthMm == null || !fixedWorthMm.isFinite() || fixedWorthMm <= 0) return base
    val diff = fixedWorthMm - NMS_KPT_MM
    // Exclusive ±0.2 band: 4.1 mm shows only the base, 4.3 mm names the fixed length.
    return if (diff > -0.2 && diff < 0.2) base
    else "$base (fixed was ${f1(fixedWorthMm)}mm)"
}

private fun f1(v: Double): String = coreFormat("%.1f", v)

/**
 * Radius is 3.32 px/mm × 4 mm = 13.28 px at a 1440 px frame; a 720 px frame gives 6.64 px.
 */
fun suppressByNeedle(
    tips: List<Tip>, frameW: Double,
    kptMm: Double = NMS_KPT_MM, radiusPxOverride: Double? = null,
): Suppression {
    // Needle radius scales with the frame width from the 1440px reference;
    // a finite, positive radiusPxOverride replaces it.
    val radiusPx = radiusPxOverride?.takeIf { it.isFinite() && it > 0 }
        ?: (NMS_PXMM_AT_1440 * kptMm / NMS_REF_W * frameW)
    // With fewer than two tips there is nothing to suppress.
    if (!frameW.isFinite() || frameW <= 0 || tips.size < 2) {
        return Suppression(tips, NmsProbe(tips.size, 0, null, radiusPx))
    }
    val r2 = radiusPx * radiusPx
    val kept = mutableListOf<Tip>() // survivors keep the input order
    var minGap: Double? = null
    // Greedy: an earlier tip always wins, so callers sort by confidence first to keep the
    // strongest tip of each cluster.
    for (c in tips) {
        var duplicate = false
        for (k in kept) {
            val dx = c.x - k.x; val dy = c.y - k.y
            val d2 = dx * dx + dy * dy
            if (d2 <= r2) {
                val d = sqrt(d2)
                // Holds the largest distance at which any tip was suppressed, measured to the
                // first kept tip inside the radius.
                if (minGap == null || d > minGap) minGap = d
                duplicate = true
                break
            }
        }
        if (!duplicate) kept.add(c)
    }
    return Suppression(kept, NmsProbe(tips.size, tips.size - kept.size, minGap, radiusPx))
}

/**
 * Tip selection off the raw head output: confidence filter, unpad to
 * original-photo pixels, needle suppression. [out] is either the (1, 8, N)
 * channel-major output or rows of 9 values per candidate; any other shape
 * yields no tips.
 */
fun parseRingfit(
    out: FloatArray, dims: IntArray, lb: Letterbox,
    conf: Float = MODEL_CONF_THRESH, kptRadiusPx: Double? = null,
): Suppression {
    val vdim = if (dims.size > 1) dims[1] else 0
    val adim = if (dims.size > 2) dims[2] else 0
    val tips = ArrayList<Tip>()
    // adim > 9 keeps this channel-major layout apart from the 9-value row layout.
    if (dims.size == 3 && vdim == 8 && adim > 9) {
        for (a in 0 until adim) {
            // Channel i of candidate a sits at out[i * adim + a].
            val c = out[4 * adim + a]                        // box.conf
            if (c < conf) continue
            tips.add(Tip(
                (out[5 * adim + a] - lb.padx) / lb.scale,    // kpt.x → original-photo px
                (out[6 * adim + a] - lb.pady) / lb.scale,
                c, out[7 * adim + a],
            ))
        }
        if (tips.size > 1) tips.sortByDescending { it.conf }
        // nw / scale is the frame width in original-photo pixels, the same space as the tip
        // coordinates.
        val kept = suppressByNeedle(tips, lb.nw / lb.scale, NMS_KPT_MM, kptRadiusPx)
        // Strongest raw candidate and the strongest one outside its needle
        // radius, re-read off the same buffer.
        return kept.copy(far = farCandidate(out, adim, lb, kept.probe.radiusPx))
    }
    // Rows of 9 values per candidate; only class 0 rows are read.
    if (adim == 9) {
        for (a in 0 until vdim) {
            val n = a * 9
            val c = out[n + 4]
            if (c < conf || out[n + 5].jround() != 0) continue
            tips.add(Tip((out[n + 6] - lb.padx) / lb.scale, (out[n + 7] - lb.pady) / lb.scale,
                c, out[n + 8]))
        }
    }
    if (tips.size > 1) tips.sortByDescending { it.conf }
    // Rows skip needle suppression, and the probe reports a radius of 0.
    return Suppression(tips, NmsProbe(tips.size, 0, null, 0.0))
}

/**
 * The strongest raw candidate, plus the strongest one lying outside [radiusPx]
 * of it and their distance; null when [out] is too short for [adim] candidates.
 */
fun farCandidate(out: FloatArray, adim: Int, lb: Letterbox, radiusPx: Double): FarCandidate? {
    // Channels up to 6 are read, so 7 × adim values are enough.
    if (adim <= 0 || out.size < adim * 7) return null
    var bestA = -1
    var bestC = -1f
    for (a in 0 until adim) if (out[4 * adim + a] > bestC) { bestA = a; bestC = out[4 * adim + a] }
    if (bestA < 0) return null
    val bx = (out[5 * adim + bestA] - lb.padx) / lb.scale
    val by = (out[6 * adim + bestA] - lb.pady) / lb.scale
    val r2 = radiusPx * radiusPx
    var keptConf = 0f
    var mapGap = 0.0
    for (a in 0 until adim) {
        val c = out[4 * adim + a]
        // The best candidate itself lies at distance 0 and is skipped; with nothing outside the
        // radius, both keptConf and mapGap stay 0.
        if (c <= keptConf) continue
        val dx = (out[5 * adim + a] - lb.padx) / lb.scale - bx
        val dy = (out[6 * adim + a] - lb.pady) / lb.scale - by
        if (dx * dx + dy * dy <= r2) continue // within radius => same candidate family
        keptConf = c
        mapGap = sqrt(dx * dx + dy * dy)
    }
    return FarCandidate(bestC, keptConf, mapGap)
}
