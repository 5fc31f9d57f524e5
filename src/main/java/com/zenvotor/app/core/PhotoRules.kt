/*
 * Picks a downsample factor for decoding photos to a square avatar or feed size, and maps an EXIF
 * orientation code to the rotation and mirroring needed for display.
 */
package com.zenvotor.app.core

/** Side of a square avatar, in pixels. */
const val AVATAR_SIDE = 512

/** Side of a square feed photo, in pixels. */
const val FEED_PHOTO_SIDE = 1080

/** Pixel budget the image should stay within after the power-of-two downsample. */
const val AVATAR_MAX_PIXELS = 3_000_000L

fun avatarSampleSize(srcW: Int, srcH: Int): Int =
    photoSampleSize(srcW, srcH, AVATAR_SIDE)

/** Largest power-of-two downsample that still covers [side], raised further to stay within the pixel budget. */
fun photoSampleSize(srcW: Int, srcH: Int, side: Int): Int {
    if (srcW <= 0 || srcH <= 0) return 1
    var sample = 1
    val shortEdge = minOf(srcW, srcH)
    // Doubles while the short edge after one more halving still reaches side: a 4000×3000 source
    // with side 512 stops at 4, since 3000/8 = 375.
    while (shortEdge / (sample * 2) >= side) sample *= 2
    // The product is computed in Long so that width times height cannot overflow Int; at sample 4
    // the 4000×3000 source gives 750,000 pixels, within budget.
    while (srcW.toLong() * srcH / (sample.toLong() * sample) > AVATAR_MAX_PIXELS) sample *= 2
    return sample
}

/** EXIF orientation flags → display turn. */
fun photoTurnFor(exifOrientation: Int): PhotoTurn = when (exifOrientation) {
    2 -> PhotoTurn(0, mirror = true)
    3 -> PhotoTurn(180, mirror = false)
    4 -> PhotoTurn(180, mirror = true)
    5 -> PhotoTurn(270, mirror = true)
    6 -> PhotoTurn(90, mirror = false)
    7 -> PhotoTurn(90, mirror = true)
    8 -> PhotoTurn(270, mirror = false)
    else -> PhotoTurn(0, mirror = false) // 1 normal; unset/unknown — leave as is
}
