/*
 * Decides whether an object has left a region by pixel voting. departureFromDetect picks one
 * connected blob of the morphological mask and passes its bbox, with the whole mask, to
 * judgeDepartureMask. For each masked pixel in that box, it compares how far the current frame and
 * the background frame each differ from the empty reference. Rejected inputs and cases with no
 * votes all return the shared sentinel.
 */
package com.zenvotor.app.core

import kotlin.math.abs
import kotlin.math.max

/** 离开判定的默认差值阈。 */
const val DEPARTURE_MASK_MARGIN = 6

/**
 * One shared instance is returned for every rejected or voteless case.
 */
private val DEPARTURE_MASK_NONE = LabDepartureMask(false, 0.0, 0.0, 0)

/**
 * 在 bbox 内、blobMask 非零的像素上，比较 now 与 bg 各自相对空盘 empty 的差：
 * 两差之差超过 [margin] 才投票；now 更接近空盘的票过半 → 判为离开。
 * 尺寸不一致、平面不可读、bbox 不足 4 项或区域为空、无票 → NONE。
 */
fun judgeDepartureMask(
    now: LabGray,
    bg: LabGray,
    empty: LabGray,
    blobMask: LabGray,
    bbox: IntArray,
    margin: Int = DEPARTURE_MASK_MARGIN,
): LabDepartureMask {
    if (now.w != empty.w || now.h != empty.h || bg.w != empty.w || bg.h != empty.h ||
        blobMask.w != empty.w || blobMask.h != empty.h
    ) {
        return DEPARTURE_MASK_NONE
    }
    if (!LabPx.isReadablePlane(now) || !LabPx.isReadablePlane(bg) ||
        !LabPx.isReadablePlane(empty) || !LabPx.isReadablePlane(blobMask)
    ) {
        return DEPARTURE_MASK_NONE
    }
    if (bbox.size < 4) return DEPARTURE_MASK_NONE
    val w = empty.w
    val h = empty.h
    val boxX = bbox[0]
    val boxY = bbox[1]
    // bbox holds x, y, width and height and is clamped to the image. For example, w=100 and
    // bbox=[90,5,20,10] gives x 90..100 and y 5..15. A box lying fully off-image ends up with
    // x1==x0 and returns NONE.
    val x0 = max(0, (boxX + 0.0).toInt())
    val x1 = max(x0, minOf(w, (boxX + bbox[2]).toInt()))
    val y0 = max(0, (boxY + 0.0).toInt())
    val y1 = max(y0, minOf(h, (boxY + bbox[3]).toInt()))
    if (x1 <= x0 || y1 <= y0) return DEPARTURE_MASK_NONE

    val nowData = now.data
    val bgData = bg.data
    val eData = empty.data
    val mData = blobMask.data
    var nearBg = 0
    var nearEmpty = 0
    var y = y0
    while (y < y1) {
        val rowBase = y * w
        var x = x0
        while (x < x1) {
            val idx = rowBase + x
            // The full mask is passed in, so pixels of other blobs that fall inside this bbox also
            // vote.
            if (mData[idx] != 0) {
                val dn = abs(nowData[idx] - eData[idx])
                val db = abs(bgData[idx] - eData[idx])
                // Differences within margin abstain. With margin 6, dn=10 and db=15 cast no vote,
                // while dn=3 and db=20 add to nearBg.
                if (abs(dn - db) > margin) {
                    if (dn < db) nearBg++ else nearEmpty++
                }
            }
            x++
        }
        y++
    }
    val votes = nearBg + nearEmpty
    // This also keeps the fractions below from dividing by zero.
    if (votes == 0) return DEPARTURE_MASK_NONE
    val vD = votes.toDouble()
    return LabDepartureMask(
        isDeparture = nearBg > nearEmpty,
        fracNowCloser = nearBg / vD,
        fracBgCloser = nearEmpty / vD,
        votes = votes,
    )
}

/**
 * 从检测掩膜的连通块中选一块（见 [pickDepartureBlob]），取其 bbox 做离开判定；
 * 掩膜缺失、不可读或无连通块 → NONE。
 */
fun departureFromDetect(
    now: LabGray,
    bg: LabGray,
    empty: LabGray,
    maskMorph: LabGray?,
    centroidNorm: DoubleArray?,
    margin: Int = DEPARTURE_MASK_MARGIN,
): LabDepartureMask {
    if (maskMorph == null) return DEPARTURE_MASK_NONE
    if (!LabPx.isReadablePlane(maskMorph)) return DEPARTURE_MASK_NONE
    val blobs = LabPx.connectedComponents(maskMorph, 0)
    if (blobs.isEmpty()) return DEPARTURE_MASK_NONE
    // blobs is non-empty here, which pickDepartureBlob needs because it starts from blobs[0].
    val top = pickDepartureBlob(blobs, centroidNorm, maskMorph.w, maskMorph.h)
    return judgeDepartureMask(now, bg, empty, maskMorph, top.bbox, margin)
}

/** 有质心时选质心最近的块，否则选面积最大的块。 */
private fun pickDepartureBlob(
    blobs: List<LabBlob>,
    centroidNorm: DoubleArray?,
    w: Int,
    h: Int,
): LabBlob {
    if (centroidNorm == null || centroidNorm.size < 2) {
        // On equal areas the earlier blob is kept.
        var best = blobs[0]
        for (blob in blobs) if (blob.area > best.area) best = blob
        return best
    }
    // The normalized centroid is scaled by the mask size. The first blob with the strictly
    // smallest distance wins.
    val cx = centroidNorm[0] * w
    val cy = centroidNorm[1] * h
    var best = blobs[0]
    var bestDist = Double.POSITIVE_INFINITY
    for (blob in blobs) {
        val d = labHypot(blob.cx - cx, blob.cy - cy)
        if (d < bestDist) {
            bestDist = d
            best = blob
        }
    }
    return best
}
