/*
 * Checks that a 429 reply makes SofascoreDirect pause, so the next get also fails with 429 without
 * reaching the server.
 */
package com.zenvotor.app.net

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class SofascoreDirectTest {
    private val server = MockWebServer()

    @After fun stop() {
        server.shutdown()
        // The pause is process-wide; other tests start unpaused.
        SofascoreDirect::class.java.getDeclaredField("pausedUntil").apply { isAccessible = true }.setLong(SofascoreDirect, 0L)
    }

    @Test fun pausesAfterTooManyRequests() {
        server.enqueue(MockResponse().setResponseCode(429))
        // A good reply waits queued behind the 429, so a second request, had one been sent, would
        // have succeeded.
        server.enqueue(MockResponse().setBody("{}"))
        server.start()
        SofascoreDirect.base = server.url("/api/v1").toString()
        // get returns a Result; its failure is cast to HttpFail to read the code.
        val first = SofascoreDirect.get("/sport/darts/events/live").exceptionOrNull() as SofascoreDirect.HttpFail
        val second = SofascoreDirect.get("/sport/darts/events/live").exceptionOrNull() as SofascoreDirect.HttpFail
        assertEquals(429, first.code)
        assertEquals(429, second.code)
        // Only the first call reached the server.
        assertEquals(1, server.requestCount)
    }
}
