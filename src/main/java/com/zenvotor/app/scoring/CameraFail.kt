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
}
