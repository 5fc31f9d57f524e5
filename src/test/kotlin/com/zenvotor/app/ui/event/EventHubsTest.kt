package com.zenvotor.app.ui.event

import android.widget.EditText
import com.zenvotor.app.net.Api
import com.zenvotor.app.ui.CreateEventScreen
import com.zenvotor.app.ui.CreateTournamentScreen
import com.zenvotor.app.ui.CyclesScreen
import com.zenvotor.app.ui.DrawScreen
import com.zenvotor.app.ui.LeagueScreen
import com.zenvotor.app.ui.LeagueSettingsScreen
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
import org.robolectric.shadows.ShadowDialog

/** The tournaments, leagues and organise jobs, through their screens as the shell shows them. */
@RunWith(RobolectricTestRunner::class)
class EventHubsTest : EventHost() {
    @Test fun anOnlineTournamentIsCreatedListedAndJoined() {
        signIn("Olga")
        // Set inside the create callback, so it is read only after the idle() calls that follow.
        var id = ""
        Api.createTournament(activity, JSONObject().put("name", "Sunday online").put("mode", "online")
            .put("scheduledStartAt", java.time.Instant.now().plus(java.time.Duration.ofDays(2)).toString())) { r -> id = (r as Api.Res.Ok).json!!.getString("id") }
        // Three days ahead, minus the seconds the test takes, counts down as "Starts in 2d 23:…",
        // which the countdown assertion below expects; Sunday's two days would read 1d 23.
        Api.createTournament(activity, JSONObject().put("name", "Monday online").put("mode", "online")
            .put("scheduledStartAt", java.time.Instant.now().plus(java.time.Duration.ofDays(3)).toString())) {}
        idle()
        // Ann replaces Olga's session, so the registration below is made by a player other than
        // the creator.
        val me = signIn("Ann")
        val list = OnlineTournamentsScreen(activity, nav)
        nav.push(list); idle()
        // Its entry fee chip and the countdown to its start.
        assertTrue(texts(list.rootView()).toString(), texts(list.rootView()).containsAll(listOf("Sunday online", "FREE")) &&
            texts(list.rootView()).any { it.startsWith("Starts in 2d 23:") })
        // tap finds the shown text, climbs to its nearest clickable ancestor, clicks and idles;
        // opening the row makes EventScreen current, or the cast below throws.
        tap(list.rootView(), "Sunday online")
        val event = shell.current() as EventScreen
        tap(event.rootView(), "Register")
        // single() throws on zero or several rows, so this also proves exactly one registration
        // for this tournament.
        assertEquals(me, backend.table("participants").single { it.optString("tournamentId") == id }.getString("userId"))
        // The roster tells when each player joined.
        tap(event.rootView(), "Players (1)")
        // "Joined —" is excluded, so a real join time must be shown.
        assertTrue(texts(event.rootView()).toString(), texts(event.rootView()).any { it.startsWith("Joined ") && it != "Joined —" })
    }

    @Test fun theLeaguesHubListsYourEventsAndTheWaysToPlay() {
        val me = signIn("Ann")
        // Inserted directly, bypassing the API; the participants row linking Ann is what makes
        // "Club night" appear in her hub.
        val t = backend.insert("tournaments", JSONObject().put("name", "Club night").put("mode", "offline").put("status", "registration"))
        backend.insert("participants", JSONObject().put("tournamentId", t.getString("id")).put("userId", me).put("participantName", "Ann"))
        val hub = TournamentsHubScreen(activity, nav)
        nav.push(hub); idle()
        val shown = texts(hub.rootView())
        assertTrue(shown.toString(), shown.containsAll(listOf("Club night", "Online tournaments", "Post a challenge")))
        tap(hub.rootView(), "Online tournaments")
        assertTrue(shell.current() is OnlineTournamentsScreen)
    }

    @Test fun aLeagueEventIsCreatedThroughTheWizardAndListedInItsLeague() {
        val me = signIn("Olga")
        val org = backend.insert("orgs", JSONObject().put("name", "Darts Co")).getString("id")
        // Olga is made the org's creator admin; the wizard receives the org and league ids, which
        // is why both steps show as done.
        backend.insert("orgAdmins", JSONObject().put("orgId", org).put("userId", me).put("role", "creator"))
        val league = backend.insert("leagues", JSONObject().put("orgId", org).put("name", "Spring league").put("isActive", true)).getString("id")
        backend.insert("seasons", JSONObject().put("leagueId", league).put("name", "Season one").put("status", "ENROLLMENT"))
        val wizard = CreateEventScreen(activity, nav, org, league, "Spring league")
        nav.push(wizard); idle()
        // The host and the league were picked before the form opened.
        assertTrue(texts(wizard.rootView()).toString(), texts(wizard.rootView()).contains("Host ✓ · League ✓ · When & where · Play · Entry · Points · Review"))
        // Matches the first shown field by exact hint; first throws when none matches.
        fun field(hint: String) = all(wizard.rootView()).filterIsInstance<EditText>().first { it.isShown && it.hint?.toString() == hint }
        // The first shown field has no hint to match on, so it is taken by position.
        all(wizard.rootView()).filterIsInstance<EditText>().first { it.isShown }.setText("League night"); idle()
        field("City").setText("Leeds"); idle()
        tap(wizard.rootView(), "Next · Play")
        tap(wizard.rootView(), "Groups + playoff")
        // The hints "4" and "2" are the group fields' placeholders; the 1 typed here reappears in
        // the draw as "Top 1 of each group".
        field("4").setText("3"); idle(); field("2").setText("1"); idle()
        // Each tap idles, so the next step's button is laid out before it is searched for.
        listOf("Next · Entry", "Next · Points", "Next · Review", "Create event").forEach { tap(wizard.rootView(), it) }
        val t = backend.table("tournaments").single()
        assertTrue(t.toString(), t.has("scheduledStartAt") && t.optString("city") == "Leeds")
        // The draw states the group terms the wizard set.
        val draw = DrawScreen(activity, nav, t.getString("id"), "League night", onStarted = {})
        nav.push(draw); idle()
        assertTrue(texts(draw.rootView()).toString(), texts(draw.rootView()).contains("Top 1 of each group play the knockout."))
        val page = LeagueScreen(activity, nav, org, league, "Spring league")
        nav.push(page); idle()
        // "Produced by Darts Co" comes from the org row inserted earlier.
        assertTrue(texts(page.rootView()).toString(), texts(page.rootView()).containsAll(listOf("League night", "Produced by Darts Co", "Season one")))
        // The league's cycles: one is started from its screen.
        tap(page.rootView(), "Cycles  ›")
        val cycles = shell.current() as CyclesScreen
        // Same hint lookup as field(), but over the cycles screen.
        fun type(hint: String, text: String) = all(cycles.rootView()).filterIsInstance<EditText>().first { it.isShown && it.hint?.toString() == hint }.setText(text)
        type("Cycle name", "Year one")
        tap(cycles.rootView(), "divisions"); tap(cycles.rootView(), "Create cycle")
        assertEquals("Year one", backend.table("cycles").single().getString("name"))
        // Its events: a season of the league joins, and a division is added.
        tap(cycles.rootView(), "Show the table"); tap(cycles.rootView(), "Add Season one")
        type("Division name", "Premier"); tap(cycles.rootView(), "Add division")
        assertTrue(texts(cycles.rootView()).toString(), texts(cycles.rootView()).containsAll(listOf("Season one", "Premier")))
        // A player of its season is seated in the division.
        val ann = backend.register("ann@example.org", "password1", "Ann")!!.getString("id")
        // The season player is inserted behind the screen's back, so reload() must refetch before
        // the actions menu offers the seat.
        backend.insert("season_participants", JSONObject().put("seasonId", backend.table("seasons").single().getString("id")).put("userId", ann))
        cycles.reload(); idle()
        // The action menu opens as a dialog in its own window, so the next tap searches the
        // dialog's decor view instead of the screen root.
        all(cycles.rootView()).first { it.isShown && it.contentDescription == "More actions" }.performClick(); idle()
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Seat in Premier")
        assertEquals(ann, backend.table("cycle_members").single().getString("userId"))
        // A second cycle open beside it: each closes from its own card, under the name typed there.
        type("Cycle name", "Year two"); tap(cycles.rootView(), "Create cycle")
        // With two open cycles, each card has its own next-name field; exactly two proves one per
        // card.
        val next = all(cycles.rootView()).filterIsInstance<EditText>().filter { it.isShown && it.hint?.toString() == "Name of the next cycle" }
        assertEquals(2, next.size)
        next[0].setText("Year three"); idle()
        // tap picks the first shown button, the first card's, so Year one completes under the name
        // typed in next[0] while Year two stays active.
        tap(cycles.rootView(), "Close and start the next")
        // Rows are compared in table order: the two created cycles, then the one started on
        // closing.
        assertEquals(listOf("Year one" to "completed", "Year two" to "active", "Year three" to "active"), backend.table("cycles").map { it.getString("name") to it.getString("status") })
        nav.pop(); idle()
        val settings = LeagueSettingsScreen(activity, nav, org, league, "Spring league")
        nav.push(settings); idle()
        // The name field is found by its current value, not by hint.
        all(settings.rootView()).filterIsInstance<EditText>().first { it.isShown && it.text.toString() == "Spring league" }.setText("Summer league"); idle()
        tap(settings.rootView(), "Save")
        assertEquals("Summer league", backend.find("leagues", league)!!.getString("name"))
    }

    @Test fun aQuickTournamentWhosePlayerCannotBeSeatedIsNotReportedMade() {
        // Ben exists only as a backend user; Olga stays signed in.
        val ben = backend.register("ben@example.org", "password1", "Ben")!!.getString("id")
        signIn("Olga")
        val screen = CreateTournamentScreen(activity, nav)
        nav.push(screen); idle()
        tap(screen.rootView(), "Add"); tap(screen.rootView(), "Add")
        // Ben's account is gone before the tournament is made: the server seats only Olga and refuses the draw.
        backend.table("users").removeAll { it.getString("id") == ben }
        tap(screen.rootView(), "Create tournament")
        // Identity check: the form is still on top and still offers its button, so success was not
        // reported.
        assertTrue(shell.current() === screen && texts(screen.rootView()).contains("Create tournament"))
        // The tournament row exists but stays in registration because the draw was refused.
        assertEquals("registration", backend.table("tournaments").single().getString("status"))
    }

    @Test fun aQuickTournamentWhoseRegistrationCannotBeOpenedIsNotReportedMade() {
        backend.register("ben@example.org", "password1", "Ben")
        signIn("Olga")
        val screen = CreateTournamentScreen(activity, nav)
        nav.push(screen); idle()
        tap(screen.rootView(), "Add"); tap(screen.rootView(), "Add")
        // The server fails to open the new tournament's registration: nothing is seated or started.
        backend.route("PATCH", "/tournaments/{id}/registration-settings") { backend.err(500, "internal", "Try again") }
        tap(screen.rootView(), "Create tournament")
        // The whole window is read so messages shown outside the screen's root are included.
        val shown = texts(activity.window.decorView)
        assertTrue(shown.toString(), shell.current() === screen && "Try again" in shown && "Tournament created." !in shown && "Create tournament" in shown)
        assertTrue(backend.seen.none { it.path.endsWith("/offline-league/start") })
    }

    @Test fun theOrganiserHubTellsHowTonightsEveningStandsAndWhatWaits() {
        val players = listOf("Ann", "Bob").map { backend.register("${it.lowercase()}@example.org", "password1", it)!!.getString("id") }
        signIn("Olga")
        var id = ""
        // boardCount 2 yields "2 of 2 boards free" and two idle boards in the hub.
        Api.createTournament(activity, JSONObject().put("name", "Friday night").put("mode", "offline").put("boardCount", 2)) { r -> id = (r as Api.Res.Ok).json!!.getString("id") }
        idle()
        players.forEach { Api.eventAddParticipant(activity, id, it) {} }
        idle()
        Api.eventStartOfflineLeague(activity, id, "ordered") {}
        idle()
        val hub = OrganizerScreen(activity, nav)
        nav.push(hub); idle()
        // Two players give one pairing, hence "0 of 1 played" before any match starts.
        assertTrue(texts(hub.rootView()).toString(), texts(hub.rootView()).containsAll(listOf("0 of 1 played · 0 live · 2 of 2 boards free", "Board 1 idle · Board 2 idle")))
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
        // The class is compared by simple name because it is not imported here.
        assertTrue(shell.current()!!.javaClass.simpleName, shell.current()!!.javaClass.simpleName == "OfflineEventScreen")
        // Confirms the create callback ran, so the listed event is the one created.
        assertTrue(id.isNotEmpty())
    }
}
