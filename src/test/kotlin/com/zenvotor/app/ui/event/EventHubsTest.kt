package com.zenvotor.app.ui.event

import com.zenvotor.app.net.Api
import com.zenvotor.app.ui.EventScreen
import com.zenvotor.app.ui.OnlineTournamentsScreen
import com.zenvotor.app.ui.OrganizerScreen
import com.zenvotor.app.ui.TournamentsHubScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tournaments, leagues and organise jobs, through their screens as the shell shows them. */
@RunWith(RobolectricTestRunner::class)
class EventHubsTest : EventHost() {
    @Test fun anOnlineTournamentIsCreatedListedAndJoined() {
        signIn("Olga")
        var id = ""
        Api.createTournament(activity, JSONObject().put("name", "Sunday online").put("mode", "online")) { r -> id = (r as Api.Res.Ok).json!!.getString("id") }
        idle()
        val me = signIn("Ann")
        val list = OnlineTournamentsScreen(activity, nav)
        nav.push(list); idle()
        assertTrue(texts(list.rootView()).toString(), texts(list.rootView()).contains("Sunday online"))
        tap(list.rootView(), "Sunday online")
        val event = shell.current() as EventScreen
        tap(event.rootView(), "Register")
        assertEquals(me, backend.table("participants").single { it.optString("tournamentId") == id }.getString("userId"))
        // The roster tells when each player joined.
        tap(event.rootView(), "Players (1)")
        assertTrue(texts(event.rootView()).toString(), texts(event.rootView()).any { it.startsWith("Joined ") && it != "Joined —" })
    }

    @Test fun theLeaguesHubListsYourEventsAndTheWaysToPlay() {
        val me = signIn("Ann")
        val t = backend.insert("tournaments", JSONObject().put("name", "Club night").put("mode", "offline").put("status", "registration"))
        backend.insert("participants", JSONObject().put("tournamentId", t.getString("id")).put("userId", me).put("participantName", "Ann"))
        val hub = TournamentsHubScreen(activity, nav)
        nav.push(hub); idle()
        val shown = texts(hub.rootView())
        assertTrue(shown.toString(), shown.containsAll(listOf("Club night", "Online tournaments", "Post a challenge")))
        tap(hub.rootView(), "Online tournaments")
        assertTrue(shell.current() is OnlineTournamentsScreen)
    }

    @Test fun theOrganiserHubShowsTheEventsRunAndOpensOne() {
        signIn("Olga")
        var id = ""
        Api.createTournament(activity, JSONObject().put("name", "Friday night").put("mode", "offline")) { r -> id = (r as Api.Res.Ok).json!!.getString("id") }
        idle()
        val hub = OrganizerScreen(activity, nav)
        nav.push(hub); idle()
        val shown = texts(hub.rootView())
        assertTrue(shown.toString(), shown.containsAll(listOf("Friday night", "New quick tournament")))
        tap(hub.rootView(), "Friday night")
        assertTrue(shell.current()!!.javaClass.simpleName, shell.current()!!.javaClass.simpleName == "OfflineEventScreen")
        assertTrue(id.isNotEmpty())
    }
}
