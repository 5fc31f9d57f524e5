package com.zenvotor.app.core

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
