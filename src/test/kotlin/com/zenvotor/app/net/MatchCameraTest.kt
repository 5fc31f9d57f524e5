package com.zenvotor.app.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.zenvotor.app.Config
import com.zenvotor.stub.StandInBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MatchCameraTest {
    private val backend = StandInBackend().start()
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @After fun stop() = backend.shutdown()

    /**
     * Fails with "timed out" after ten seconds; idle() runs only tasks already due, and the sleep
     * gives the backend's threads time to answer.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
    }

    @Test fun theCameraPublishesFramesWatchesTheOpponentAndStops() {
        val me = backend.register("me@darts.test", "password1", "me")!!.getString("id")
        val them = backend.register("them@darts.test", "password1", "them")!!.getString("id")
        // The opponent's camera is already live in match m1.
        backend.insert("cameraSessions", JSONObject().put("matchId", "m1").put("userId", them).put("trackName", "board-them"))
        Config.setApiBase(ctx, backend.baseUrl)
        Config.signIn(ctx, backend.session(me), me, "me")

        val seen = mutableListOf<VideoFrame>()
        val remote = VideoSink { }
        // With externalFrames set, the test feeds frames itself through pushFrame.
        val camera = MatchCamera(ctx, "m1", externalFrames = true) {}
        camera.attach(VideoSink { seen += it }, remote)
        camera.start()
        until { camera.mine == MatchCamera.Phase.LIVE && camera.opponentLive }
        // single() also proves exactly one session row belongs to this player.
        val mine = backend.table("cameraSessions").single { it.getString("userId") == me }
        assertTrue(mine.has("trackName"))
        // Exactly one viewer row exists, and it is marked answered.
        assertTrue(backend.table("cameraViewers").single().getBoolean("answered"))

        camera.pushFrame(Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        // One pushed bitmap yields exactly one frame at the local sink, with an I420 buffer as
        // wide as the 32-pixel bitmap.
        val frame = seen.single().buffer as JavaI420Buffer
        assertEquals(32, frame.width)
        assertEquals(235, frame.dataY.get(0).toInt() and 0xff)   // white in studio-range luma

        camera.stop()
        until { backend.table("cameraSessions").none { it.getString("userId") == me } }
        assertEquals(MatchCamera.Phase.IDLE, camera.mine)
    }
}
