// Stand-in for the peer connection of the WebRTC Android SDK (org.webrtc), which no registry
// serves. It keeps the offer/answer state for real: offers and answers are SDP texts written from
// the connection's transceivers, a remote description is read back into transceivers (a video
// section the far side sends becomes a remote track, reported through onTrack), and ICE gathering
// ends at once, as this stand-in has no network transport. No media leaves the process, so a
// remote track gets no frames. Callbacks run on the calling thread.
package org.webrtc

import java.util.concurrent.atomic.AtomicLong

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(reason: String?)
    fun onSetFailure(reason: String?)
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(
    internal val sender: MediaStreamTrack?,
    internal var direction: RtpTransceiverDirection,
    internal val streamIds: List<String>,
    val receiver: RtpReceiver,
) {
    enum class RtpTransceiverDirection(internal val sdp: String) {
        SEND_RECV("sendrecv"), SEND_ONLY("sendonly"), RECV_ONLY("recvonly"), INACTIVE("inactive")
    }

    class RtpTransceiverInit(val direction: RtpTransceiverDirection, val streamIds: List<String>)

    /** Set once a description naming this transceiver is applied. */
    var mid: String? = null
        internal set
}

class PeerConnection internal constructor(
    private val config: RTCConfiguration,
    private val observer: Observer,
) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onTrack(transceiver: RtpTransceiver?)
        fun onConnectionChange(state: PeerConnectionState?)
    }

    class IceServer private constructor(val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) {
            fun createIceServer() = IceServer(urls)
        }
        companion object {
            fun builder(url: String) = Builder(listOf(url))
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    private val transceivers = mutableListOf<RtpTransceiver>()
    private var signaling = SignalingState.STABLE
    private var gathering = IceGatheringState.NEW
    private var remote: SessionDescription? = null
    private var closed = false

    var localDescription: SessionDescription? = null
        private set

    fun iceGatheringState(): IceGatheringState = gathering

    fun addTransceiver(track: MediaStreamTrack, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        RtpTransceiver(track, init.direction, init.streamIds, RtpReceiver(null)).also {
            transceivers += it
            observer.onRenegotiationNeeded()
        }

    fun createOffer(sdp: SdpObserver, constraints: MediaConstraints) {
        if (closed) return sdp.onCreateFailure("The connection is closed")
        if (transceivers.isEmpty()) return sdp.onCreateFailure("Nothing to offer: no transceiver")
        sdp.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, write(transceivers.withIndex()
            .map { (i, t) -> Section(t.mid ?: i.toString(), t.direction.sdp, t.sender?.id(), t.streamIds.firstOrNull()) })))
    }

    fun createAnswer(sdp: SdpObserver, constraints: MediaConstraints) {
        val offer = remote
        if (closed || offer == null || offer.type != SessionDescription.Type.OFFER)
            return sdp.onCreateFailure("No remote offer to answer")
        sdp.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, write(read(offer.description)
            .map { s -> Section(s.mid, answerTo(s.direction), null, null) })))
    }

    fun setLocalDescription(sdp: SdpObserver, description: SessionDescription) {
        if (closed) return sdp.onSetFailure("The connection is closed")
        val sections = read(description.description)
        if (sections.isEmpty()) return sdp.onSetFailure("The description has no media section")
        // Offers name this side's transceivers in order; an answer names the remote ones.
        if (description.type == SessionDescription.Type.OFFER)
            sections.zip(transceivers).forEach { (s, t) -> t.mid = s.mid }
        localDescription = description
        signal(if (description.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE)
        sdp.onSetSuccess()
        // No network transport: gathering finds no candidate and ends at once.
        gathering = IceGatheringState.GATHERING; observer.onIceGatheringChange(gathering)
        gathering = IceGatheringState.COMPLETE; observer.onIceGatheringChange(gathering)
        connectWhenBoth()
    }

    fun setRemoteDescription(sdp: SdpObserver, description: SessionDescription) {
        if (closed) return sdp.onSetFailure("The connection is closed")
        val sections = read(description.description)
        if (sections.isEmpty()) return sdp.onSetFailure("The description has no media section")
        remote = description
        val added = mutableListOf<RtpTransceiver>()
        if (description.type == SessionDescription.Type.OFFER) {
            for (s in sections) {
                // What the far side sends becomes a remote track on a receiving transceiver.
                val sends = s.direction == "sendonly" || s.direction == "sendrecv"
                val track = if (sends) VideoTrack(s.track ?: "remote-${s.mid}", null) else null
                transceivers += RtpTransceiver(null, RtpTransceiver.RtpTransceiverDirection.entries
                    .first { it.sdp == answerTo(s.direction) }, emptyList(), RtpReceiver(track))
                    .also { it.mid = s.mid; if (track != null) added += it }
            }
            signal(SignalingState.HAVE_REMOTE_OFFER)
        } else {
            signal(SignalingState.STABLE)
        }
        sdp.onSetSuccess()
        added.forEach { observer.onTrack(it) }
        connectWhenBoth()
    }

    fun close() {
        if (closed) return
        closed = true
        signal(SignalingState.CLOSED)
        observer.onConnectionChange(PeerConnectionState.CLOSED)
    }

    fun dispose() {
        close()
        transceivers.forEach { it.receiver.track()?.dispose() }
        transceivers.clear()
    }

    private fun signal(s: SignalingState) { if (s != signaling) { signaling = s; observer.onSignalingChange(s) } }

    private fun connectWhenBoth() {
        if (localDescription == null || remote == null || signaling != SignalingState.STABLE) return
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    // ── SDP: one video section per transceiver ─────────────────────────────

    private class Section(val mid: String, val direction: String, val track: String?, val stream: String?)

    private fun answerTo(direction: String) = when (direction) {
        "sendonly" -> "recvonly"
        "recvonly" -> "sendonly"
        else -> direction
    }

    private fun write(sections: List<Section>): String = buildString {
        append("v=0\r\no=- ${sessions.incrementAndGet()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        append("a=group:BUNDLE ${sections.joinToString(" ") { it.mid }}\r\n")
        for (s in sections) {
            append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\n")
            append("a=mid:${s.mid}\r\na=${s.direction}\r\n")
            if (s.track != null) append("a=msid:${s.stream ?: "-"} ${s.track}\r\n")
            append("a=rtpmap:96 VP8/90000\r\na=end-of-candidates\r\n")
        }
    }

    private fun read(sdp: String): List<Section> {
        val out = mutableListOf<Section>()
        for (block in sdp.split("m=").drop(1)) {
            val lines = block.lines().map { it.trim() }
            if (!lines[0].startsWith("video")) continue
            val mid = lines.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") ?: continue
            val dir = lines.firstOrNull { it in setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive") }
                ?.removePrefix("a=") ?: "sendrecv"
            val msid = lines.firstOrNull { it.startsWith("a=msid:") }?.removePrefix("a=msid:")?.split(" ")
            out += Section(mid, dir, msid?.getOrNull(1), msid?.getOrNull(0))
        }
        return out
    }

    private companion object { val sessions = AtomicLong(System.currentTimeMillis()) }
}
