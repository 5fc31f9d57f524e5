// Stand-in for the media objects of the WebRTC Android SDK (org.webrtc), which no registry
// serves: a video source that hands captured frames to the tracks made from it, and a video track
// that hands them to its sinks. Streams, data channels, ICE candidates and constraints are plain
// holders, as the project only names them.
package org.webrtc

import java.util.concurrent.CopyOnWriteArrayList

open class MediaStreamTrack(private val trackId: String) {
    @Volatile private var disposed = false
    fun id(): String = trackId
    open fun dispose() { disposed = true }
    fun isDisposed() = disposed
}

/** A video track: every frame its source captures goes to each sink added here. */
class VideoTrack internal constructor(id: String, source: VideoSource?) : MediaStreamTrack(id) {
    private val sinks = CopyOnWriteArrayList<VideoSink>()
    private val source = source?.also { it.tracks += this }

    fun addSink(sink: VideoSink) { if (sink !in sinks) sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }

    internal fun deliver(frame: VideoFrame) { if (!isDisposed()) for (s in sinks) s.onFrame(frame) }

    override fun dispose() { source?.tracks?.remove(this); sinks.clear(); super.dispose() }
}

/** A video source: frames reach its tracks only between a successful start and the stop. */
class VideoSource internal constructor() {
    internal val tracks = CopyOnWriteArrayList<VideoTrack>()
    @Volatile private var started = false

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) { started = success }
        override fun onCapturerStopped() { started = false }
        override fun onFrameCaptured(frame: VideoFrame) {
            if (!started) return
            frame.retain()
            try { for (t in tracks) t.deliver(frame) } finally { frame.release() }
        }
    }

    fun dispose() { started = false; tracks.clear() }
}

class MediaStream(val id: String)

class DataChannel(val label: String)

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

class MediaConstraints
