package com.zenvotor.app.ui.match

import android.os.Looper
import com.zenvotor.app.Config
import com.zenvotor.app.ui.ProtocolScreen
import com.zenvotor.stub.StandInBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    /**
     * JUnit makes a new instance per test, so each test starts with its own empty backend.
     */
    private val backend = StandInBackend().start()
    @After fun stop() = backend.shutdown()

    @Test fun theProtocolShowsAFinishedEventsTableAndMatches() {
        val host = Robolectric.buildActivity(ScreenHost::class.java).setup().get()
        Config.setApiBase(host, backend.baseUrl)
        val t = backend.insert("tournaments", JSONObject().put("name", "Friday cup"))
        val (ann, bob) = listOf("Ann", "Bob").map { backend.insert("participants", JSONObject().put("tournamentId", t.getString("id")).put("participantName", it)) }
        backend.insert("matches", JSONObject().put("tournamentId", t.getString("id")).put("status", "completed")
            .put("player1Id", ann.getString("id")).put("player2Id", bob.getString("id"))
            .put("legs", JSONObject().put("player1", 3).put("player2", 1)))
        host.push(ProtocolScreen(host, host, t.getString("id"), "Friday cup"))
        val root = host.stack.last().rootView()
        // Up to about one second: 20 rounds of draining posted work, each followed by a 50 ms
        // wait.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val shown = texts(root)
        // The expected texts come from the seeded rows: the tournament name, a player, "1–0" and
        // the 3:1 legs. On failure the message lists everything shown.
        assertTrue(shown.toString(), shown.contains("Friday cup") && shown.contains("Ann") && shown.contains("1–0") && shown.contains("legs 3:1"))
    }
}
