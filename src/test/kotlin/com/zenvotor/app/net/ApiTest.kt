/*
 * Exercises the Api client against StandInBackend or a MockWebServer, pointing Config's api base
 * at whichever server the test starts. Calls answer through callbacks, so each test waits with
 * runMainUntil until a flag or counter set in the callback shows the answer arrived, then checks
 * the requests the server recorded. The tests cover the bearer token, error reasons, the shared
 * answer of a memoized read, the plan-refusal hook, writes ordered before reads, ETag revalidation
 * and PATCH.
 */
package com.zenvotor.app.net

import com.zenvotor.app.Config
import com.zenvotor.stub.StandInBackend
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var backend: StandInBackend

    /**
     * Each test gets a new backend; the MockWebServer tests re-point the api base to their own
     * server.
     */
    @Before fun start() {
        backend = StandInBackend().start()
        Config.setApiBase(ctx, backend.baseUrl)
    }

    @After fun stop() = backend.shutdown()

    /**
     * Registering through Api stores the session in Config, which is why the later signed calls
     * carry Config.token.
     */
    private fun signUp(email: String) {
        var done = false
        Api.register(ctx, email, "ann", "password1", null) { ok, _, _ -> assertTrue(ok); done = true }
        runMainUntil { done }
    }

    @Test fun aSignedRequestCarriesTheSessionToken() {
        signUp("ann@example.org")
        var me: JSONObject? = null
        var answered = false
        Api.me(ctx) { me = it; answered = true }
        runMainUntil { answered }
        assertEquals(true, me?.optBoolean("authenticated"))
        val last = backend.seen.last { it.path == "/auth/me" }
        // The last /auth/me request must carry exactly "Bearer " plus the stored token.
        assertEquals("Bearer " + Config.token(ctx), last.headers["Authorization"])
    }

    @Test fun aRefusalBecomesAnErrWithItsReason() {
        signUp("bob@example.org")
        var reason: String? = null
        var answered = false
        // A second registration with the same email answers not ok, with the reason email_taken.
        Api.register(ctx, "bob@example.org", "bob", "password2", null) { ok, r, _ -> assertTrue(!ok); reason = r; answered = true }
        runMainUntil { answered }
        assertEquals("email_taken", reason)
    }

    @Test fun aMemoizedReadAnswersOnceForTwoCallers() {
        val u = backend.register("cy@example.org", "password3", "cy")!!
        // The session comes from the backend directly, so /auth/me is the only request this test
        // counts.
        Config.signIn(ctx, backend.session(u.getString("id")), u.getString("id"), null)
        var answers = 0
        // Two overlapping calls must share one request, and the third, made after both answered,
        // still must not reach the server: the count of /auth/me stays at 1.
        Api.me(ctx) { answers++ }
        Api.me(ctx) { answers++ }
        runMainUntil { answers == 2 }
        Api.me(ctx) { answers++ }
        runMainUntil { answers == 3 }
        assertEquals(3, answers)
        assertEquals(1, backend.seen.count { it.path == "/auth/me" })
    }

    @Test fun aPlanRefusalReachesPlanRefused() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(403)
            .setBody("""{"code":"plan_limit_events_month","message":"This month's events are used up"}"""))
        server.start()
        Config.setApiBase(ctx, server.url("/").toString().trimEnd('/'))
        Config.signIn(ctx, "t1", "u1", "dee")
        var refused: Api.Res.Err? = null
        var answered = false
        // Api.planRefused is shared state, so the finally block clears it and stops the server
        // even when the call fails.
        Api.planRefused = { _, e -> refused = e }
        try {
            Api.createTournament(ctx, JSONObject().put("name", "Friday")) { answered = true }
            runMainUntil { answered }
        } finally {
            Api.planRefused = null
            server.shutdown()
        }
        assertNotNull(refused)
        assertEquals("plan_limit_events_month", refused!!.reason)
        assertEquals("This month's events are used up", refused!!.message)
    }

    private fun mockServer(vararg replies: MockResponse): MockWebServer {
        val server = MockWebServer()
        replies.forEach { server.enqueue(it) }
        server.start()
        Config.setApiBase(ctx, server.url("/").toString().trimEnd('/'))
        return server
    }

    @Test fun aReadWaitsForTheWritesMadeBeforeIt() {
        // The dispatcher runs on the server's threads, so the order list is synchronized.
        val order = java.util.Collections.synchronizedList(mutableListOf<String>())
        val server = MockWebServer()
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest): MockResponse {
                order += "${request.method} in"
                // The POST is held for 300 ms; GET arriving only after "POST out" shows the read
                // waited for the earlier undo.
                if (request.method == "POST") Thread.sleep(300)
                order += "${request.method} out"
                return MockResponse().setBody("{}")
            }
        }
        server.start()
        Config.setApiBase(ctx, server.url("/").toString().trimEnd('/'))
        var answers = 0
        Api.matchUndo(ctx, "m1") { answers++ }
        Api.matchRead(ctx, "m1") { answers++ }
        runMainUntil { answers == 2 }
        server.shutdown()
        assertEquals(listOf("POST in", "POST out", "GET in", "GET out"), order.toList())
    }

    @Test fun anUnchangedReadAnswersFromItsEtag() {
        val server = mockServer(MockResponse().setHeader("ETag", "\"v1\"").setBody("""{"rev":4}"""),
            MockResponse().setResponseCode(304))
        var second: Api.Res? = null
        var first = false
        Api.matchRead(ctx, "m2") { first = true }
        runMainUntil { first }
        Api.matchRead(ctx, "m2") { second = it }
        runMainUntil { second != null }
        // The first recorded request is discarded; the second must revalidate with the ETag from
        // the first answer.
        server.takeRequest()
        assertEquals("\"v1\"", server.takeRequest().getHeader("If-None-Match"))
        val ok = second as Api.Res.Ok
        // The 304 answer becomes an Ok marked notModified that carries the first body, so rev
        // still reads 4.
        assertTrue(ok.notModified)
        assertEquals(4, ok.json?.optInt("rev"))
        server.shutdown()
    }

    @Test fun aPatchReachesTheServer() {
        val server = mockServer(MockResponse().setBody("{}"))
        var res: Api.Res? = null
        Api.markJunior(ctx, "e1", "u1", true) { res = it }
        runMainUntil { res != null }
        server.shutdown()
        // The result's text is the failure message, so an Err shows its reason.
        assertTrue(res.toString(), res is Api.Res.Ok)
        assertEquals("PATCH", server.takeRequest().method)
    }
}
