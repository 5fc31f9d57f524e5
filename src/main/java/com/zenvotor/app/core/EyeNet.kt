package com.zenvotor.app.core

import kotlin.math.abs
import kotlin.math.hypot

/**
 * A live two-model inference session. Implementations hold the model sessions;
 * [EyeInfer] owns every rule above them.
 */
interface EyeNet {
    /**
     * EyeInfer reads thresholds, edges, pad values and encoding from here on every access, so a
     * changed manifest applies from the next call.
     */
    val manifest: Manifest

    /**
     * The declared input edge of the tip model's own graph, when the runtime can read
     * it; null when unreadable.
     */
    fun declaredTipInputSize(): Int?

    fun runTip(chw: FloatArray, size: Int): EyeRaw?
    fun runNode(chw: FloatArray, size: Int): EyeRaw?

    /** Whether the board model session is up at all. */
    val hasNodeModel: Boolean

    /**
     * Why the last [runTip]/[runNode] that returned null failed, else null. Keeps
     * "nothing to report" apart from "a run failed".
     */
    var lastRunError: String?

    /**
     * Whether the *last* [runTip]/[runNode] returned null because the model found
     * nothing, as opposed to a failed run ([lastRunError] non-null).
     */
    var lastRunFoundNothing: Boolean
}

/**
 * Whether the tip self-test found the reference tip: within 1 px of
 * (287.451, 911.378) and within 0.01 of confidence 0.903, with no error.
 */
fun tipSelfTestIsRight(r: TipSelfTest): Boolean =
    r.error == null &&
        r.x != null && r.y != null && r.conf != null &&
        hypot(r.x - 287.451, r.y - 911.378) <= 1.0 &&
        abs(r.conf - 0.903) <= 0.01

/** RGB in [0,1], CHW-planar. */
fun rgbChw(px: IntArray, size: Int): FloatArray {
    val plane = size * size
    val buf = FloatArray(3 * plane)
    for (i in 0 until plane) {
        val c = px[i]
        // Packed ARGB: red in bits 16-23, green in 8-15, blue in 0-7, and alpha is ignored. Red
        // 0x80 gives 128/255 ≈ 0.502. px needs at least size * size entries.
        buf[i] = scale255((c shr 16) and 0xff)
        buf[plane + i] = scale255((c shr 8) and 0xff)
        buf[2 * plane + i] = scale255(c and 0xff)
    }
    return buf
}
