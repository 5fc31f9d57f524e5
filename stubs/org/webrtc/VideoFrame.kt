// Stand-in for the video frame types of the WebRTC Android SDK (org.webrtc), which no registry
// serves: an I420 frame in direct buffers, the frame that carries it, the sink that takes frames,
// the observer a capturer feeds, and libyuv's RGBA -> I420 conversion, done here in Kotlin.
package org.webrtc

import java.nio.ByteBuffer

/** One frame: an I420 buffer, its rotation and its capture time. Reference counted. */
class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        val width: Int
        val height: Int
        fun retain()
        fun release()
    }

    fun retain() = buffer.retain()
    fun release() = buffer.release()
}

/** Y, U and V planes in direct buffers; the chroma planes are half size in both directions. */
class JavaI420Buffer private constructor(
    override val width: Int,
    override val height: Int,
    val dataY: ByteBuffer, val strideY: Int,
    val dataU: ByteBuffer, val strideU: Int,
    val dataV: ByteBuffer, val strideV: Int,
) : VideoFrame.Buffer {
    private var refs = 1

    @Synchronized override fun retain() { refs++ }
    @Synchronized override fun release() { if (refs > 0) refs-- }

    companion object {
        fun allocate(width: Int, height: Int): JavaI420Buffer {
            val cw = (width + 1) / 2
            val ch = (height + 1) / 2
            return JavaI420Buffer(width, height,
                ByteBuffer.allocateDirect(width * height), width,
                ByteBuffer.allocateDirect(cw * ch), cw,
                ByteBuffer.allocateDirect(cw * ch), cw)
        }
    }
}

/** Takes frames: a renderer, or a track handing them on. */
fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

/** What a capturer reports to the source it feeds. */
interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

object YuvHelper {
    /**
     * libyuv's "ABGR" is the byte order R, G, B, A in memory (Android's ARGB_8888 bitmap copied
     * to a buffer). BT.601 studio range; each chroma sample averages a 2x2 block.
     */
    fun ABGRToI420(
        src: ByteBuffer, srcStride: Int,
        dstY: ByteBuffer, dstStrideY: Int,
        dstU: ByteBuffer, dstStrideU: Int,
        dstV: ByteBuffer, dstStrideV: Int,
        width: Int, height: Int,
    ) {
        fun px(x: Int, y: Int, c: Int) = src.get(y * srcStride + x * 4 + c).toInt() and 0xff
        for (y in 0 until height) for (x in 0 until width) {
            val r = px(x, y, 0); val g = px(x, y, 1); val b = px(x, y, 2)
            dstY.put(y * dstStrideY + x, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
        }
        for (y in 0 until height / 2) for (x in 0 until width / 2) {
            var r = 0; var g = 0; var b = 0
            for (dy in 0..1) for (dx in 0..1) {
                r += px(2 * x + dx, 2 * y + dy, 0); g += px(2 * x + dx, 2 * y + dy, 1); b += px(2 * x + dx, 2 * y + dy, 2)
            }
            r /= 4; g /= 4; b /= 4
            dstU.put(y * dstStrideU + x, (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte())
            dstV.put(y * dstStrideV + x, (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte())
        }
    }
}
