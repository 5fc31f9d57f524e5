/*
 * Enqueues three visits in one outbox against a server whose first answer is a 502. It checks that
 * the failed visit is sent again with the same key before the later ones, and that each visit is
 * confirmed once, in order.
 */
package com.zenvotor.app.net

import com.zenvotor.app.Config
import com.zenvotor.app.core.OutboxVisit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VisitOutboxTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun keepsVisitsInOrderAndRetriesAfterAFailure() {
        // Synchronized because the dispatcher appends from the server's thread while the test
        // reads it.
        val sent = java.util.Collections.synchronizedList(mutableListOf<String>())
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // remaining falls by 60 per accepted request: the second request gets 441, the fourth
            // 321.
            override fun dispatch(request: RecordedRequest): MockResponse {
                sent += request.getHeader("Idempotency-Key")!!
                // The first delivery meets a failing gateway; the rest are taken.
                return if (sent.size == 1) MockResponse().setResponseCode(502)
                else MockResponse().setBody("""{"result":"ok","remaining":${501 - 60 * (sent.size - 1)}}""")
            }
        }
        server.start()
        Config.setApiBase(ctx, server.url("/").toString().trimEnd('/'))
        val confirmed = mutableListOf<String>()
        val outbox = VisitOutbox.of(ctx, "m1")
        outbox.listener = object : VisitOutbox.Listener {
            override fun outboxChanged() {}
            override fun outboxRolledBack(first: OutboxVisit, dropped: List<OutboxVisit>, message: String, allowedDarts: List<Int>?) {}
            override fun outboxConfirmed(e: OutboxVisit, json: JSONObject?) { confirmed += e.id }
            override fun outboxStopped(err: Api.Res.Err, dropped: List<OutboxVisit>) {}
        }
        // Three visits with ids v0 to v2, all with the same body of 60.
        for (i in 0..2) outbox.enqueue(OutboxVisit("v$i", "m1", "e1", 1, "p1", 60, null, "s0-0/l0-0", i, false,
            i.toLong(), body = """{"total":60,"source":"manual_per_visit"}"""))
        try {
            runMainUntil { confirmed.size == 3 }
        } finally {
            server.shutdown()
        }
        // The key header equals the visit id. v0 appears twice because its retry keeps the key,
        // and v1 is sent only after v0 succeeds.
        assertEquals(listOf("v0", "v0", "v1", "v2"), sent.toList())
        assertEquals(listOf("v0", "v1", "v2"), confirmed)
    }
}
