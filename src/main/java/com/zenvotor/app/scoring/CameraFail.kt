package com.zenvotor.app.scoring

import android.util.Size

sealed class CameraFail {
    object NoPermission : CameraFail()
    object NoCamera : CameraFail()

    /** Лучший найденный режим камеры меньше [MIN_SHORT_SIDE]. */
    data class TooSmall(val best: Size?) : CameraFail()
    /**
     * reason is free text, unlike the fixed cases above.
     */
    data class Error(val reason: String) : CameraFail()

    /** What the player reads, in the engine's and the diagnostics' failure lines. */
    final override fun toString(): String = when (this) {
        is NoPermission -> "Camera permission is required for autoscoring"
        is NoCamera -> "No back camera found"
        is TooSmall -> "This camera cannot deliver 1000px on the short side" +
            (best?.let { " (best is ${it.width}×${it.height})" } ?: "") +
            " — autoscoring needs it to measure millimetres correctly"
        is Error -> reason
    }
}
