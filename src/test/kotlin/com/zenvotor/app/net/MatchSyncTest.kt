package com.zenvotor.app.net

import com.zenvotor.app.Config
import com.zenvotor.app.core.DartOutcome
import com.zenvotor.app.core.ServerDart
import com.zenvotor.stub.StandInBackend
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MatchSyncTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun appliesTheServersSnapshot() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Answers by exact path, so any unexpected request gets an empty object.
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setBody(
                when (request.path) {
                    "/training/match" -> """{"matchId":"m9"}"""
                    "/matches/m9/scoring-state" -> """{"rev":7,"status":"in_progress",
                        "players":[{"participantId":"p1","side":1},{"participantId":"p2","side":2}],
                        "score":{"legs":{"player1":1,"player2":0}},
                        "currentLeg":{"legNumber":2,"remaining":[{"participantId":"p1","remaining":321},
                        {"participantId":"p2","remaining":440}]}}"""
                    "/matches/m9/rev" -> """{"rev":7}"""
                    else -> "{}"
                })
        }
        server.start()
        // The base is stored without the trailing slash that server.url leaves on it.
        Config.setApiBase(ctx, server.url("/").toString().trimEnd('/'))
        Config.signIn(ctx, "t9", "p1", "ann")
        var states = listOf<SyncState>()
        var applied: ScoringState? = null
        // Every reported state is appended, so the last entry is the current one.
        val sync = MatchSync(ctx, 501, 3) { states = states + it }
        sync.onServerState = { s, _ -> applied = s }
        try {
            sync.begin()
            runMainUntil { states.lastOrNull() is SyncState.Live }
            // The snapshot is awaited only after the sync is live and set to the foreground.
            sync.setForeground(true)
            runMainUntil { applied != null }
        } finally {
            sync.stop()
            server.shutdown()
        }
        assertEquals(7L, applied?.rev)
        assertEquals(1, applied?.legsP1)
        // remaining is keyed by participant id, taken from the currentLeg list.
        assertEquals(mapOf("p1" to 321, "p2" to 440), applied?.remaining)
        assertEquals(1, applied?.sideOf("p2"))
    }

    @Test fun aFailedStateReadIsReadAgain() {
        // Counters let the dispatcher answer the first rev and state reads differently from later
        // ones.
        var revs = 0
        var reads = 0
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/training/match" -> MockResponse().setBody("""{"matchId":"m8"}""")
                // The second rev answer tells of a change; the first read of it fails.
                "/matches/m8/rev" -> MockResponse().setBody("""{"rev":${if (++revs == 1) 7 else 8}}""")
                "/matches/m8/scoring-state" -> if (++reads == 1) MockResponse().setResponseCode(500)
                    else MockResponse().setBody("""{"rev":8,"status":"in_progress"}""")
                else -> MockResponse().setBody("{}")
            }
        }
        server.start()
        Config.setApiBase(ctx, server.url("/").toString().trimEnd('/'))
        Config.signIn(ctx, "t8", "p1", "ann")
        var applied: ScoringState? = null
        val sync = MatchSync(ctx, 501, 1) {}
        sync.onServerState = { s, _ -> applied = s }
        try {
            sync.begin()
            // The applied state must come from the second state read, since the first gets a 500
            // and is never applied.
            runMainUntil { applied != null }
        } finally {
            sync.stop()
            server.shutdown()
        }
        assertEquals(8L, applied?.rev)
    }

    @Test fun correctingADartOfTheOpenVisitReplacesIt() {
        val backend = StandInBackend().start()
        Config.setApiBase(ctx, backend.baseUrl)
        val u = backend.register("ed@example.org", "password4", "ed")!!
        Config.signIn(ctx, backend.session(u.getString("id")), u.getString("id"), null)
        var states = listOf<SyncState>()
        val sync = MatchSync(ctx, 501, 1) { states = states + it }
        // Counts every throw-at request the backend has seen, including those made before the
        // edit.
        val throws = { backend.seen.count { it.path.endsWith("/throw-at") } }
        try {
            sync.begin()
            runMainUntil { states.lastOrNull() is SyncState.Live }
            // Two scored darts with NaN coordinates, at indexes 0 and 1 of the visit.
            sync.dart(0, "S20", Double.NaN, Double.NaN, DartOutcome.SCORED)
            sync.dart(1, "S5", Double.NaN, Double.NaN, DartOutcome.SCORED)
            runMainUntil { throws() == 2 }
            // The second dart was a 1, not a 5: same number of darts, one differs.
            sync.edit(VisitEdit(listOf(ServerDart(20, 1), ServerDart(5, 1)), listOf(ServerDart(20, 1), ServerDart(1, 1)), false))
            // The edit adds exactly one more throw-at request, and the final open darts show the
            // correction took.
            runMainUntil { throws() == 3 }
        } finally {
            sync.stop()
        }
        // Read under the backend's monitor and before shutdown; openDarts may be absent.
        val open = synchronized(backend) { backend.find("matches", sync.serverMatchId!!)?.optJSONArray("openDarts") }
        backend.shutdown()
        // A missing array counts as length zero, so the check fails by comparison instead of
        // throwing.
        assertEquals(listOf(20, 1), (0 until (open?.length() ?: 0)).map { open!!.getJSONObject(it).getInt("segment") })
    }
}
