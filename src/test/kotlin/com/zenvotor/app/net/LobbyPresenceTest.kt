package com.zenvotor.app.net

import com.zenvotor.app.Config
import com.zenvotor.stub.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LobbyPresenceTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun holdingTheLobbyKeepsThePlayerPresentUntilReleased() {
        val backend = StandInBackend().start()
        Config.setApiBase(ctx, backend.baseUrl)
        val u = backend.register("flo@example.org", "password5", "flo")!!
        Config.signIn(ctx, backend.session(u.getString("id")), u.getString("id"), "flo")
        // Read while synchronized on the backend object, and evaluated again on each pass of the
        // wait loops below.
        val present = { synchronized(backend) { backend.table("lobby_presence").size } }
        try {
            // An app that earlier tests paused stays in the background for this object; this one is in front.
            LobbyPresence.setBackground(false)
            LobbyPresence.hold(ctx)
            runMainUntil { present() == 1 }
            assertEquals(1, present())
            // After release the row must go away; waiting for zero rather than sleeping keeps the
            // test from racing the request.
            LobbyPresence.release()
            runMainUntil { present() == 0 }
            assertEquals(0, present())
        } finally {
            backend.shutdown()
        }
    }
}
