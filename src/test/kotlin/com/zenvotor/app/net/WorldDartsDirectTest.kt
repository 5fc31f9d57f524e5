package com.zenvotor.app.net

import com.zenvotor.stub.SofascoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorldDartsDirectTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun liveResultsComeFromTheSource() {
        val source = SofascoreStandIn().start()
        SofascoreDirect.base = source.baseUrl
        val now = System.currentTimeMillis() / 1000
        val open = source.tournament("Winter Open", now - 3600, now + 86_400)
        val m = source.match(open, source.player("Ann Arrow", "GB"), source.player("Ben Bull", "NL"), now - 600, 7, "Final")
        source.leg(m, 100, 60, 140)
        var res: Api.Res? = null
        try {
            WdApi.live(ctx) { res = it }
            runMainUntil { res != null }
        } finally {
            source.shutdown()
        }
        // The first event of the Ok result's events array; the cast fails the test on any other
        // result.
        val e = (res as Api.Res.Ok).json!!.getJSONArray("events").getJSONObject(0)
        assertEquals("Ann Arrow", e.getJSONObject("home").getString("name"))
        assertEquals(261, e.getJSONObject("home").getInt("point"))
        assertEquals("inprogress", e.getString("status"))
    }
}
