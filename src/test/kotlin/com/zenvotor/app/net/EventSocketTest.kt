package com.zenvotor.app.net

import com.zenvotor.app.Config
import com.zenvotor.stub.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventSocketTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun aSubscriptionOpensTheEventsLiveSocket() {
        val backend = StandInBackend().start()
        Config.setApiBase(ctx, backend.baseUrl)
        val u = backend.register("eve@example.org", "password4", "eve")!!
        Config.signIn(ctx, backend.session(u.getString("id")), u.getString("id"), "eve")
        var connected = false
        val sub = EventSocket.subscribe(ctx, "t7", { connected = it }) { }
        try {
            runMainUntil { connected }
            assertTrue(EventSocket.isConnected("t7"))
        } finally {
            sub.close()
            backend.shutdown()
        }
        // The order matters: the token request must come before the socket path, and the backend
        // must have seen no other request.
        assertEquals(listOf("/tournaments/t7/live-subscribe-token", "/ws/tournaments/t7/live"), backend.seen.map { it.path })
    }
}
