/*
 * Runs the live socket's own sample-message gate, then checks that the JSON parser accepts only
 * whole documents and which action a parsed score message leads to.
 */
package com.zenvotor.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LiveSocketTest {
    @Test fun theSocketsOwnSampleMessagesAllCheckOut() {
        val r = CheckReport()
        liveSocketGate(r)
        assertEquals(r.render(), 0, r.failed)
    }

    @Test fun jsonParsesWholeTextOnly() {
        assertEquals(mapOf("a" to listOf(1L, 2.5, true, null), "s" to "é\n"), liveJsonParse("""{"a":[1,2.5,true,null],"s":"\u00e9\n"}"""))
        assertNull(liveJsonParse("""{"a":1} x"""))
        assertNull(liveJsonParse("""{"a":"""))
        assertNull(liveJsonParse("[1,]"))
    }

    @Test fun aScoreMessageWithASummaryReplacesTheRowAndAReopenedLegReloads() {
        val row = parseLiveSocketMessage("""{"type":"visit_scored","matchId":"m1","payload":{"summary":{"matchId":"m1","rev":3}}}""")!!
        // A message carrying a summary replaces its row, but reopenedLeg set to true calls for a
        // full reload even when a summary comes along.
        assertEquals(LiveAction.REPLACE_ROW, liveSocketAction(row))
        val reopened = parseLiveSocketMessage("""{"type":"undo_applied","matchId":"m1","payload":{"reopenedLeg":true,"summary":{"matchId":"m1"}}}""")!!
        assertEquals(LiveAction.RELOAD_MATCH, liveSocketAction(reopened))
    }
}
