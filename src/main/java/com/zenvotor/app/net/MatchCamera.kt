package com.zenvotor.app.net

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.zenvotor.app.core.cameraFailureText
import com.zenvotor.app.core.cameraTrackName
import org.json.JSONArray
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.JavaI420Buffer
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.YuvHelper
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap

/**
 * The camera for one match. The phone captures the rear camera (or takes
 * frames pushed in via [pushFrame]) and publishes it; it subscribes to the
 * opponent's board feed and draws it.
 *
 * Threading: peer-connection observers fire on the WebRTC signalling thread, so
 * they hop to the main looper before touching [onChange] or the peer-connection
 * fields. The offer/answer must carry every ICE candidate before it is posted,
 * so each direction waits for `onIceGatheringChange(COMPLETE)`.
 */
class MatchCamera(
    private val ctx: Context,
    private val matchId: String,
    /** Publish frames pushed in via [pushFrame] instead of capturing the rear camera. */
    private val externalFrames: Boolean = false,
    /** Called on the main looper on every state change. */
    private val onChange: () -> Unit,
) {

    /** Connection phase of the local (published) feed. */
    enum class Phase { IDLE, STARTING, LIVE, ERROR }

    // ── Outward-facing state ───────────────────────────────────────────────────
    @Volatile var mine: Phase = Phase.IDLE
        private set
    @Volatile var mineError: String? = null
        private set
    /** Set when the opponent's video track arrives; cleared when the
     *  subscription has to be retried. */
    @Volatile var opponentLive: Boolean = false
        private set

    private val main = Handler(Looper.getMainLooper())

    /** Render targets for the local preview and the opponent's feed. Any
     *  previously attached sinks are detached first. */
    private var localSink: VideoSink? = null
    private var remoteSink: VideoSink? = null
    fun attach(local: VideoSink?, remote: VideoSink?) {
        // Failures from removing old sinks are ignored.
        localSink?.let { s -> runCatching { localTrack?.removeSink(s) } }
        remoteSink?.let { s -> runCatching { remoteTrack?.removeSink(s) } }
        localSink = local; remoteSink = remote
        local?.let { s -> localTrack?.addSink(s) }
        remote?.let { s -> remoteTrack?.addSink(s) }
    }

    // ── Peer / media state ─────────────────────────────────────────────────────
    private var pubPc: PeerConnection? = null
    private var subPc: PeerConnection? = null
    private var localTrack: VideoTrack? = null
    private var remoteTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    private var source: VideoSource? = null
    private var running = false
    /** Reused direct buffer for [pushFrame] (avoids a per-frame allocation). */
    private var frameBuf: ByteBuffer? = null

    /** Monotonic generation — bumped on start and stop, so a stale session's
     *  late callbacks never land on a connection that has since been replaced. */
    private var gen = 0

    // ── Gathering barrier (main-thread only) ──────────────────────────────────
    private val gatherWaiters = HashMap<Int, () -> Unit>()
    /**
     * 1 = publisher, 2 = subscriber; the key into gatherWaiters.
     */
    private fun roleOf(publisher: Boolean): Int = if (publisher) 1 else 2

    /** PeerConnections that have already been released — a weak set so it
     *  holds no strong refs. */
    private val released =
        Collections.newSetFromMap(WeakHashMap<PeerConnection, Boolean>())

    /** Close + dispose a PeerConnection exactly once: close now, dispose later
     *  on the main looper after [DISPOSE_DELAY_MS]. A connection already
     *  released is skipped. */
    private fun release(pc: PeerConnection?) {
        // add() returns false for a connection already in the set, so a second release is a no-op.
        if (pc == null || !released.add(pc)) return
        runCatching { pc.close() }
        disposer.postDelayed({ runCatching { pc.dispose() } }, DISPOSE_DELAY_MS)
    }
    /**
     * A separate handler from [main], so stop()'s removeCallbacksAndMessages on [main] does not
     * cancel pending disposals.
     */
    private val disposer = Handler(Looper.getMainLooper())

    /** The shared EGL context, for renderers and the capture helper. */
    val eglContext: EglBase.Context
        get() = egl().eglBaseContext

    /** Begin publishing the local feed and viewing the opponent's. Idempotent. */
    fun start() {
        if (running) return
        running = true
        val g = ++gen
        publish(g, republished = false)
        subscribe(g)
    }

    /** Full teardown: subscription, peer connections and capture. */
    fun stop() {
        if (!running) return
        running = false
        gen++
        main.removeCallbacksAndMessages(null)
        // Detaches the render sinks before the tracks they hang on are disposed.
        attach(null, null)

        // The capturer stops before the helper it draws into is disposed.
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        capturer = null
        runCatching { helper?.dispose() }
        helper = null
        release(pubPc); release(subPc)
        pubPc = null; subPc = null
        // Stop the injected feed.
        runCatching { if (externalFrames) source?.capturerObserver?.onCapturerStopped() }
        // The local track is disposed before the source that feeds it.
        runCatching { localTrack?.dispose() }
        localTrack = null
        runCatching { source?.dispose() }
        source = null
        // Only dropped, not disposed.
        remoteTrack = null

        mine = Phase.IDLE
        opponentLive = false
        notifyUi()
        // The close result is ignored.
        Api.cameraClose(ctx, matchId, reason = "app-leave") {}
    }

    /** @param republished true on the second attempt after a prior session
     *  vanished — a second 404 surfaces as an error instead of looping. */
    private fun publish(g: Int, republished: Boolean) {
        mine = Phase.STARTING; mineError = null; notifyUi()
        Api.cameraPublishStart(ctx, matchId) { res ->
            if (g != gen) return@cameraPublishStart
            if (res !is Api.Res.Ok) { fail(res as Api.Res.Err); return@cameraPublishStart }

            val ice = iceOf(res.json?.optJSONArray("iceServers"))
            val pc = factory().createPeerConnection(config(ice), observer(g, publisher = true))
            if (pc == null) { failText("The camera connection could not be created."); return@cameraPublishStart }
            pubPc = pc

            // On a republish the existing track is reused, so the camera is not reopened.
            val track = localTrack
                ?: (if (externalFrames) openExternal() else openCamera())
            if (track == null) { failText("No camera facing the board was found."); return@cameraPublishStart }
            val tx = pc.addTransceiver(
                track,
                RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("board")
                )
            )

            pc.createOffer(sdp(onCreate = { offer ->
                pc.setLocalDescription(sdp(onSet = {
                    whenGathered(pc, publisher = true) {
                        // A stop or restart while gathering makes this session stale.
                        if (g != gen) return@whenGathered
                        val local = pc.localDescription?.description
                        val mid = tx.mid
                        if (local == null || mid == null) {
                            failText("The camera offer was not ready."); return@whenGathered
                        }
                        sendTrack(g, pc, local, mid, republished)
                    }
                }, onError = failIn(g)), offer)
            }, onError = failIn(g)), MediaConstraints())
        }
    }

    private fun sendTrack(g: Int, pc: PeerConnection, offerSdp: String, mid: String, republished: Boolean) {
        Api.cameraPublishTrack(ctx, matchId, offerSdp, mid, cameraTrackName(System.currentTimeMillis())) { res ->
            if (g != gen) return@cameraPublishTrack
            // A vanished session (404) is recovered exactly once with a fresh start+publish.
            if (res is Api.Res.Err && res.code == 404 && !republished) {
                release(pc); pubPc = null
                publish(g, republished = true)
                return@cameraPublishTrack
            }
            val answer = (res as? Api.Res.Ok)?.json?.let { str(it, "answerSdp") }
            if (answer == null) {
                // An Ok without an answerSdp gets the generic text; an Err gets the server-derived
                // text.
                if (res is Api.Res.Err) fail(res) else failText("The camera answer did not arrive.")
                return@cameraPublishTrack
            }
            pc.setRemoteDescription(sdp(onSet = {
                main.post {
                    if (g != gen) return@post
                    mine = Phase.LIVE
                    notifyUi()
                }
            }, onError = failIn(g)), SessionDescription(SessionDescription.Type.ANSWER, answer))
        }
    }

    // ── External frames: build the outgoing feed from pushed frames ───────────

    /** Build a frame-fed source + track and attach the local preview. There is
     *  no Camera2 capturer; the source is marked started and fed by
     *  [pushFrame]. The track is published by the shared [publish]. */
    private fun openExternal(): VideoTrack {
        val src = factory().createVideoSource(false)
        // true marks the capture as started successfully, so the source accepts frames from
        // [pushFrame].
        src.capturerObserver.onCapturerStarted(true)
        source = src
        val track = factory().createVideoTrack("board", src)
        localTrack = track
        localSink?.let { s -> track.addSink(s) }
        return track
    }

    /**
     * Hand one frame (as a Bitmap) to the outgoing feed. The pixels are
     * copied into a reused direct buffer and libyuv's `ABGRToI420` does the
     * colour convert + I420 plane copy natively.
     * No-op unless running and LIVE with a video source.
     */
    fun pushFrame(bmp: Bitmap) {
        val src = source ?: return
        if (!running || mine != Phase.LIVE) return
        val w = bmp.width and 1.inv()   // I420 needs even dimensions
        // Odd sizes are rounded down to even, e.g. 1281×721 becomes 1280×720; the dropped last
        // column and row are never read.
        val h = bmp.height and 1.inv()
        // Frames smaller than 16×16 after rounding are dropped.
        if (w < 16 || h < 16) return
        // The copy takes the whole bitmap, so this uses the full height and row stride, not the
        // rounded size.
        val size = bmp.rowBytes * bmp.height
        var buf = frameBuf
        // The buffer only grows. A smaller later frame reuses the larger one.
        if (buf == null || buf.capacity() < size) {
            buf = ByteBuffer.allocateDirect(size).also { frameBuf = it }
        }
        // clear() resets position to 0 so the copy fills from the start. rewind() below sets it
        // back to 0 for the native read.
        buf.clear()
        bmp.copyPixelsToBuffer(buf)
        buf.rewind()
        val i420 = JavaI420Buffer.allocate(w, h)
        YuvHelper.ABGRToI420(
            buf, bmp.rowBytes,
            i420.dataY, i420.strideY, i420.dataU, i420.strideU, i420.dataV, i420.strideV,
            w, h,
        )
        val frame = VideoFrame(i420, 0, System.nanoTime())
        src.capturerObserver.onFrameCaptured(frame)
        // Drops this side's reference once the observer has taken the frame.
        frame.release()
    }

    // ── Capture ───────────────────────────────────────────────────────────────

    private fun openCamera(): VideoTrack? {
        val enumerator = Camera2Enumerator(ctx)
        // Prefers a back-facing camera, then any camera. Returns null when the device has none.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isBackFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: return null
        val cap = enumerator.createCapturer(name, null) ?: return null
        // The helper shares the EGL context used by the renderers and codecs.
        val h = SurfaceTextureHelper.create("zenvotor-camera", eglContext)
        val src = factory().createVideoSource(false)
        cap.initialize(h, ctx, src.capturerObserver)
        cap.startCapture(1280, 720, 30)
        capturer = cap; helper = h; source = src
        val track = factory().createVideoTrack("board", src)
        localTrack = track
        localSink?.let { s -> track.addSink(s) }
        return track
    }

    // ── Viewing ───────────────────────────────────────────────────────────────

    private fun subscribe(g: Int) {
        Api.cameraSubscribe(ctx, matchId) { res ->
            if (g != gen) return@cameraSubscribe
            val json = (res as? Api.Res.Ok)?.json
            val offer = json?.let { str(it, "offerSdp") }
            val session = json?.let { str(it, "viewerSessionId") }
            // A failed call, or a reply missing either field, is retried rather than reported.
            if (offer == null || session == null) { scheduleRetry(g); return@cameraSubscribe }

            // Re-subscribe replaces the remote track cleanly.
            remoteSink?.let { s -> runCatching { remoteTrack?.removeSink(s) } }
            remoteTrack = null
            // The previous subscriber connection is released before a new one replaces it.
            release(subPc); subPc = null

            val pc = factory().createPeerConnection(config(iceOf(json?.optJSONArray("iceServers"))), observer(g, false))
            if (pc == null) { scheduleRetry(g); return@cameraSubscribe }
            subPc = pc
            pc.setRemoteDescription(sdp(onSet = {
                pc.createAnswer(sdp(onCreate = { answer ->
                    pc.setLocalDescription(sdp(onSet = {
                        whenGathered(pc, publisher = false) {
                            if (g != gen) return@whenGathered
                            val local = pc.localDescription?.description
                            if (local == null) { scheduleRetry(g); return@whenGathered }
                            Api.cameraRenegotiate(ctx, matchId, session, local) { reneg ->
                                if (g != gen) return@cameraRenegotiate
                                // Only an error reply retries; success leaves it to onTrack to set
                                // opponentLive.
                                if (reneg is Api.Res.Err) scheduleRetry(g)
                            }
                        }
                    }, onError = { scheduleRetry(g) }), answer)
                }, onError = { scheduleRetry(g) }), MediaConstraints())
            }, onError = { scheduleRetry(g) }), SessionDescription(SessionDescription.Type.OFFER, offer))
        }
    }

    /** Failed subscriptions retry every 4 s for as long as the camera runs. */
    private fun scheduleRetry(g: Int) {
        main.post {
            // Skipped after stop() or a restart, and re-checked again when the delayed subscribe
            // fires.
            if (g != gen || !running) return@post
            // Clears the live flag so the UI shows the feed as lost until a new track arrives.
            if (opponentLive) { opponentLive = false; notifyUi() }
            main.postDelayed({ if (g == gen && running) subscribe(g) }, 4_000L)
        }
    }

    // ── Plumbing ──────────────────────────────────────────────────────────────

    private fun observer(g: Int, publisher: Boolean) = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceCandidate(candidate: IceCandidate?) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(channel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
            if (state != PeerConnection.IceGatheringState.COMPLETE) return
            // Posted to main because gatherWaiters is touched only on the main looper.
            main.post { gatherWaiters.remove(roleOf(publisher))?.invoke() }
        }

        override fun onTrack(transceiver: RtpTransceiver?) {
            // Only the subscriber connection receives the opponent's track.
            if (publisher) return
            // Non-video tracks are ignored.
            val track = transceiver?.receiver?.track() as? VideoTrack ?: return
            main.post {
                if (g != gen) return@post
                remoteTrack = track
                remoteSink?.let { s -> track.addSink(s) }
                opponentLive = true
                notifyUi()
            }
        }

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
            if (state != PeerConnection.PeerConnectionState.FAILED &&
                state != PeerConnection.PeerConnectionState.DISCONNECTED
            ) return
            if (publisher) {
                // Our camera outlives the PC — republish on a fresh connection.
                main.post {
                    if (g != gen || !running) return@post
                    mine = Phase.ERROR
                    mineError = "The camera connection dropped — reconnecting…"
                    notifyUi()
                    release(pubPc); pubPc = null
                    // Republishes with republished=false, so the new attempt again gets one 404
                    // recovery.
                    main.postDelayed({ if (g == gen && running) publish(g, republished = false) }, 2_000L)
                }
            } else {
                // A failed or disconnected subscription is torn down and retried by the next
                // subscribe().
                scheduleRetry(g)
            }
        }
    }

    /** Run [then] once ICE gathering is COMPLETE (the offer/answer must carry
     *  every candidate), with a 3 s cap so a stuck gathering can't hang the flow. */
    private fun whenGathered(pc: PeerConnection, publisher: Boolean, then: () -> Unit) {
        main.post {
            val role = roleOf(publisher)
            // Gathering already finished, so the flow continues at once.
            if (pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) { then(); return@post }
            var done = false
            // The done flag makes [then] run once, even when both the COMPLETE callback and the 3
            // s timeout fire. On timeout the description carries only the candidates gathered so
            // far.
            val waiter = { if (!done) { done = true; gatherWaiters.remove(role); then() } }
            // One pending waiter per role; a newer wait for the same role replaces the older one.
            gatherWaiters[role] = waiter
            main.postDelayed({ waiter() }, 3_000L)
        }
    }

    private fun sdp(
        onCreate: (SessionDescription) -> Unit = {},
        onSet: () -> Unit = {},
        onError: (String) -> Unit
    ) = object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription?) { description?.let(onCreate) }
        override fun onSetSuccess() = onSet()
        override fun onCreateFailure(reason: String?) = onError(reason ?: "SDP failure")
        override fun onSetFailure(reason: String?) = onError(reason ?: "SDP failure")
    }

    private fun config(ice: List<PeerConnection.IceServer>) =
        PeerConnection.RTCConfiguration(ice).apply { sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN }

    private fun iceOf(arr: JSONArray?): List<PeerConnection.IceServer> {
        val list = mutableListOf<PeerConnection.IceServer>()
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries that are not objects, or have no string "urls", are skipped. A null or empty
            // array yields no ICE servers.
            str(o, "urls")?.let { list += PeerConnection.IceServer.builder(it).createIceServer() }
        }
        return list
    }

    private fun fail(e: Api.Res.Err) {
        // A cfStatus that is missing or not positive becomes null.
        val cf = e.body?.optInt("cfStatus", 0)?.takeIf { it > 0 }
        failText(cameraFailureText(e.code, cf, e.message))
    }

    private fun failText(text: String) {
        main.post {
            mine = Phase.ERROR; mineError = text; notifyUi()
        }
    }

    /** An SDP error handler that only reports while session [g] is still current. */
    private fun failIn(g: Int): (String) -> Unit = { text -> main.post { if (g == gen) failText(text) } }

    private fun notifyUi() {
        main.post { onChange() }
    }

    private fun factory(): PeerConnectionFactory = factoryFor(ctx)

    companion object {
        /** Delay before disposing a closed peer connection. */
        private const val DISPOSE_DELAY_MS = 10_000L

        @Volatile
        private var pcFactory: PeerConnectionFactory? = null
        @Volatile
        private var eglBase: EglBase? = null

        // Synchronized so concurrent first calls create only one EglBase.
        @Synchronized
        fun egl(): EglBase = eglBase ?: EglBase.create().also { eglBase = it }

        @Synchronized
        private fun factoryFor(ctx: Context): PeerConnectionFactory {
            // initialize() runs once per process, on the first call only.
            pcFactory?.let { return it }
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                    .createInitializationOptions()
            )
            val eglContext = egl().eglBaseContext
            val f = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
                .createPeerConnectionFactory()
            pcFactory = f
            return f
        }
    }
}
