// Stand-in for the camera capture of the WebRTC Android SDK (org.webrtc), which no registry
// serves. The enumerator lists the device's cameras through Android's CameraManager; capturing
// needs the camera device itself, which is not rebuilt: a capturer here reports to its observer
// that capture did not start, so the source stays without frames. The texture helper is a named
// handle on the shared EGL context.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

class Camera2Enumerator(private val context: Context) {
    private val manager get() = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager

    val deviceNames: Array<String>
        get() = try { manager?.cameraIdList ?: emptyArray() } catch (_: Exception) { emptyArray() }

    fun isBackFacing(name: String): Boolean = try {
        manager?.getCameraCharacteristics(name)?.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
    } catch (_: Exception) { false }

    fun createCapturer(name: String, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? =
        if (name in deviceNames) CameraVideoCapturer(name, events) else null
}

class CameraVideoCapturer internal constructor(val cameraName: String, private val events: CameraEventsHandler?) {
    interface CameraEventsHandler {
        fun onCameraError(error: String)
    }

    private var observer: CapturerObserver? = null

    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {
        this.observer = observer
    }

    fun startCapture(width: Int, height: Int, fps: Int) {
        val why = "camera capture is not available in this build ($cameraName, ${width}x$height@$fps)"
        events?.onCameraError(why)
        observer?.onCapturerStarted(false)
    }

    fun stopCapture() { observer?.onCapturerStopped() }

    fun dispose() { observer = null }
}

class SurfaceTextureHelper private constructor(val name: String, val eglContext: EglBase.Context?) {
    fun dispose() {}

    companion object {
        fun create(name: String, eglContext: EglBase.Context?) = SurfaceTextureHelper(name, eglContext)
    }
}
