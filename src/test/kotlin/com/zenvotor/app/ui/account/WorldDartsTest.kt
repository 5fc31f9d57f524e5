/*
 * Tests the world darts screens against a SofascoreSource started for each test and shut down in
 * @After. Each test sets SofascoreDirect.base and the backend's world darts routes to that same
 * source, then seeds a tournament, a match and its legs before a screen loads. Navigation is
 * driven by taps on shown names and tabs, and the stats are read back from the shown texts.
 */
package com.zenvotor.app.ui.account

import com.zenvotor.app.net.SofascoreDirect
import com.zenvotor.app.topScreen
import com.zenvotor.app.ui.WdPlayerScreen
import com.zenvotor.app.ui.WdTableScreen
import com.zenvotor.app.ui.WorldDartsScreen
import com.zenvotor.stub.SofascoreStandIn
import com.zenvotor.stub.serveWorldDartsFrom
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorldDartsTest {
    private var host: ScreenHost? = null
    private val source = SofascoreStandIn().start()
    @After fun end() { host?.shutdown(); source.shutdown() }

    @Test fun tournamentsListThenAMatchWithItsStatsAndLegs() {
        val h = ScreenHost("wes").also { host = it }
        // The app reads direct data from the source, and serveWorldDartsFrom makes the backend
        // answer its world darts calls from the same seeded data.
        SofascoreDirect.base = source.baseUrl
        h.backend.serveWorldDartsFrom(source)
        // The source takes times in epoch seconds; the tournament runs from one day (86 400 s)
        // before now to one day after, and the match started an hour ago.
        val now = System.currentTimeMillis() / 1000
        val open = source.tournament("Winter Open", now - 86_400, now + 86_400)
        val m = source.match(open, source.player("Ann Arrow", "GB"), source.player("Ben Bull", "NL"), now - 3600, 3, "Final")
        source.leg(m, 180, 60, 180, 60, 141)
        source.leg(m, 180, 100, 180, 100, 141)

        h.show(WorldDartsScreen(h.activity, h, "tournaments"))
        h.tap("Winter Open")
        assertTrue(h.waitFor("Ben Bull"))
        h.tap("Ben Bull")
        assertTrue(h.texts().toString(), h.waitFor("3-DART AVERAGE"))
        assertTrue(h.texts().toString(), h.waitFor("167.00"))
        assertTrue(h.shows("S1 L2"))
    }

    @Test fun thePlayersTabFindsAProWhoseStatsAndTablesOpen() {
        // Not started yet, so the source and routing are in place before the app makes its first
        // load.
        val a = AppUnderTest("wes")
        try {
            SofascoreDirect.base = source.baseUrl
            a.backend.serveWorldDartsFrom(source)
            val now = System.currentTimeMillis() / 1000
            val m = source.match(source.tournament("Winter Open", now - 86_400, now + 86_400),
                source.player("Ann Arrow", "GB"), source.player("Ben Bull", "NL"), now - 3600, 3, "Final")
            source.leg(m, 180, 60, 180, 60, 141)
            source.leg(m, 180, 100, 180, 100, 141)
            a.start()
            a.go("worlddarts")
            a.tap("Players")
            a.type("Search players", "arrow")
            a.tap("Ann Arrow")
            // The tap opens the player page asynchronously, so the test waits for WdPlayerScreen
            // to become the top screen.
            assertTrue(a.texts().toString(), a.settle { a.activity.topScreen() is WdPlayerScreen })
            a.tap("Stats")
            assertTrue(a.texts().toString(), a.waitFor("100.0%") && a.shows("167.00"))
            a.tap("Tables")
            a.tap("1st")
            assertTrue(a.texts().toString(), a.settle { a.activity.topScreen() is WdTableScreen } && a.waitFor("Ben Bull"))
            // Back on the player page, the backend is stopped, so the "This season" load that
            // follows has nothing to answer it and must show the error text.
            a.activity.onBackPressed(); a.backend.shutdown()
            a.tap("Stats")
            a.tap("This season")
            assertTrue(a.texts().toString(), a.waitFor("Couldn't load this"))
        } finally { a.shutdown() }
    }
}
