// Stand-in for the WebRTC Android SDK's PeerConnectionFactory, EglBase and codec factories
// (org.webrtc), which no registry serves. The factory makes the stand-in peer connections, video
// sources and tracks beside this file; EGL and the codecs are the device's and are not rebuilt:
// an EglBase here is a plain context handle that renderers and helpers share.
package org.webrtc

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

class PeerConnectionFactory private constructor(
    val encoderFactory: DefaultVideoEncoderFactory?,
    val decoderFactory: DefaultVideoDecoderFactory?,
) {
    class InitializationOptions private constructor(val context: Context) {
        class Builder internal constructor(private val context: Context) {
            fun createInitializationOptions() = InitializationOptions(context)
        }
        companion object {
            fun builder(context: Context) = Builder(context)
        }
    }

    class Builder internal constructor() {
        private var encoder: DefaultVideoEncoderFactory? = null
        private var decoder: DefaultVideoDecoderFactory? = null
        fun setVideoEncoderFactory(f: DefaultVideoEncoderFactory) = apply { encoder = f }
        fun setVideoDecoderFactory(f: DefaultVideoDecoderFactory) = apply { decoder = f }
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized != null) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory(encoder, decoder)
        }
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)

    /** [isScreencast] only tunes the real encoder; frames flow the same either way. */
    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id, source)

    companion object {
        @Volatile private var initialized: InitializationOptions? = null

        fun initialize(options: InitializationOptions) { initialized = options }
        fun builder() = Builder()
    }
}

class DefaultVideoEncoderFactory(val eglContext: EglBase.Context?, val enableIntelVp8: Boolean, val enableH264HighProfile: Boolean)

class DefaultVideoDecoderFactory(val eglContext: EglBase.Context?)

class EglBase private constructor(val eglBaseContext: Context) {
    /** A shared context handle; [id] tells contexts apart. */
    class Context internal constructor(val id: Int)

    fun release() {}

    companion object {
        private val ids = AtomicInteger()
        fun create(): EglBase = EglBase(Context(ids.incrementAndGet()))
    }
}
