/*
 * Runs club, brand, cup and map flows end to end through MainActivity and its screens, against the
 * StandInBackend held by ClubApp. Each test seeds the backend's tables, starts or pushes a screen,
 * taps and types by shown text, then checks the rows the app wrote or the texts it shows. Several
 * assertions read rows fetched before the app acted, so they rely on backend tables handing back
 * the stored JSONObjects themselves. The brand and finishedNight helpers build the seed data for
 * the ranking, finance and map tests.
 */
package com.zenvotor.app.ui.club

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.zenvotor.app.Config
import com.zenvotor.app.ui.BrandScreen
import com.zenvotor.app.ui.ClubCupScreen
import com.zenvotor.app.ui.ClubFixtureScreen
import com.zenvotor.app.ui.ClubRoomScreen
import com.zenvotor.app.ui.ClubScreen
import com.zenvotor.app.ui.ClubShowcaseScreen
import com.zenvotor.app.ui.ClubsScreen
import com.zenvotor.app.ui.CreateClubCupScreen
import com.zenvotor.app.ui.CreateClubScreen
import com.zenvotor.app.ui.MapScreen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig

/** One test a club, brand and map job, through the screens as the app opens them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(sdk = [35])
class ClubJobsTest {
    /**
     * Assigned by every test before anything else, so stop() can shut down that test's app and
     * backend.
     */
    private lateinit var app: ClubApp

    @After fun stop() = app.shutdown()

    @Test fun offlineListsTheClubs() {
        app = ClubApp()
        app.club("Thursday Arrows")
        app.start()
        // go switches MainActivity to the offline section, which should list the clubs the player
        // belongs to.
        app.activity.go("offline")
        assertTrue(app.texts().toString(), app.waitFor("Thursday Arrows"))
    }

    @Test fun aDirectorySearchSentBeforeItsFirstAnswerIsShown() {
        // The second club has no captain, so the signed-in player is not its member and it can
        // only be found through the directory.
        app = ClubApp().apply { club("Thursday Arrows"); club("Bulls Club", captain = null) }.start()
        app.activity.push(ClubsScreen(app.activity, app.activity, "dir"))
        // Searched at once, from the loading page, while the directory's first load is still out.
        val search = app.views().filterIsInstance<EditText>().first { it.hint?.contains("Search clubs") == true }
        // Setting the text alone does not search; the editor action sends the query the way the
        // keyboard's search key does.
        search.setText("Bulls"); search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(app.texts().toString(), app.waitFor("Bulls Club"))
    }

    @Test fun anInviteLinkOpensJoinClub() {
        app = ClubApp("Ben")
        val clubId = app.club("Thursday Arrows", captain = null)
        // The token matches the last segment of the link below, and usesCount starts at 0.
        app.backend.insert("clubLinks", JSONObject().put("clubId", clubId).put("token", "tok123456").put("usesCount", 0))
        // trimEnd removes a trailing slash from siteBase, so the path joins with a single slash.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(Config.siteBase(app.ctx).trimEnd('/') + "/clubs/join/tok123456"))
        // Passing the VIEW intent to start makes MainActivity handle the link at launch.
        app.start(link)
        assertTrue(app.texts().toString(), app.waitFor("You're invited to join Thursday Arrows"))
        app.tap("Join Thursday Arrows")
        assertTrue(app.backend.table("clubMembers").any { it.getString("clubId") == clubId && it.getString("userId") == app.userId })
    }

    @Test fun anInviteLinkSeenSignedOutOpensJoinClubAfterSignIn() {
        // No name is given, so nobody is signed in; Ben is registered but still has to sign in
        // through the form.
        app = ClubApp(null)
        val clubId = app.club("Thursday Arrows", captain = null)
        app.backend.insert("clubLinks", JSONObject().put("clubId", clubId).put("token", "tok123456").put("usesCount", 0))
        app.backend.register("ben@example.com", "password123", "Ben")
        app.start(Intent(Intent.ACTION_VIEW, Uri.parse(Config.siteBase(app.ctx).trimEnd('/') + "/clubs/join/tok123456")))
        // Destructures the first two shown fields as email and password; this throws if fewer than
        // two are shown.
        val (email, pw) = app.views().filterIsInstance<EditText>().filter { it.isShown }
        email.setText("ben@example.com"); pw.setText("password123")
        app.tap("Sign in")
        assertTrue(app.texts().toString(), app.waitFor("You're invited to join Thursday Arrows"))
    }

    @Test fun clubChatSendsAMessage() {
        app = ClubApp().start()
        val clubId = app.club("Thursday Arrows")
        // The screen is pushed directly with the club's id, so the chat opens without going
        // through the club list.
        app.activity.push(ClubRoomScreen(app.activity, app.activity, clubId, "Thursday Arrows", 1, null))
        app.settle()
        app.type("Message your club", "Board two is free")
        app.tap("Send")
        assertTrue(app.backend.table("clubMessages").any { it.getString("text") == "Board two is free" })
        assertTrue(app.waitFor("Board two is free"))
    }

    @Test fun aBrandIsCreatedFromTheOrganiserHubAndPostedAs() {
        app = ClubApp().apply { club("Thursday Arrows") }.start()   // the hub's rows are for a player who runs something
        app.activity.go("organize")
        app.tap("New brand")
        app.type("Venue or operator name", "Oche House")
        app.tap("Create brand")
        val brand = app.backend.table("orgs").single()
        assertEquals("Oche House", brand.getString("name"))
        assertTrue(app.waitFor("Publish as Oche House"))
        assertTrue(app.texts().toString(), app.texts().any { it.contains("0 of 1 event this month") })   // the brand's plan usage
        app.tap("Publish as Oche House")
        assertTrue(app.texts().toString(), app.waitFor("Publishing as Oche House"))
        // A photo is picked and published as the brand; the brand's publications then hold it.
        val photo = Uri.parse("content://photos/1")
        // Encodes an 8×8 bitmap as PNG bytes, which stand for the picked photo's contents.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The resolver hands out a new stream over those bytes each time the app opens the content
        // Uri.
        shadowOf(app.ctx.contentResolver).registerInputStreamSupplier(photo) { java.io.ByteArrayInputStream(png) }
        app.tap("Publish a photo", first = true)
        // The picker request that the tap started for a result.
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        // Answers that request with RESULT_OK and the photo's Uri, as if the user had picked it.
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertTrue(app.texts().toString(), app.waitFor("Photo · Oche House"))   // the publish sheet
        app.tap("Publish")
        // Exactly one trace must exist, and it must be published under the brand's id, not the
        // player's.
        assertEquals(brand.getString("id"), app.backend.table("traces").single().getString("publishingContextId"))
        assertTrue(app.texts().toString(), app.settle { app.texts().none { it == "Nothing published yet" } })   // the grid holds it
    }

    @Test fun theOrganiserHubsQuickTournamentRowSaysWhatItOpens() {
        app = ClubApp().apply { club("Thursday Arrows") }.start()
        app.activity.go("organize")
        app.tap("New quick tournament")
        assertTrue(app.texts().toString(), app.waitFor("Free · up to 16 players · private"))
    }

    /** A brand run by the signed-in player, with Ben as an admin; its id. */
    private fun brand(name: String): String {
        // The signed-in player is the creator, and Ben, registered here with username ben180, is
        // added as an admin.
        val id = app.backend.insert("orgs", JSONObject().put("name", name)).getString("id")
        app.backend.insert("orgAdmins", JSONObject().put("orgId", id).put("userId", app.userId).put("role", "creator"))
        val ben = app.backend.register("ben@example.com", "password123", "Ben")!!.put("username", "ben180")
        app.backend.insert("orgAdmins", JSONObject().put("orgId", id).put("userId", ben.getString("id")).put("role", "admin"))
        return id
    }

    /** A finished ranked night for [club] (or the brand [org]) where [winner] beat [loser] 3-1; the rules give 3 to each player and 60 to the winner. */
    private fun finishedNight(winner: String, loser: String, club: String? = null, org: String? = null, fee: Int = 0) {
        // createdAt is now, so the night falls in the current month and season; entryFeeMinor is
        // in minor units, so 500 shows as 5.00.
        val t = app.backend.insert("tournaments", JSONObject().put("name", "Night").put("status", "completed").put("ranked", true)
            .put("createdAt", java.time.Instant.now().toString()).put("entryFeeMinor", fee)
            .put("pointsRules", JSONArray().put(JSONObject().put("ruleType", "group_participation").put("points", 3))
                .put(JSONObject().put("ruleType", "tournament_winner").put("points", 60)))
            .apply { club?.let { put("clubId", it) }; org?.let { put("organizationId", it) } }).getString("id")
        // Only the winner's participant row is marked paid; w and l are participant ids, not user
        // ids.
        val (w, l) = listOf(winner, loser).map { u -> app.backend.insert("participants", JSONObject().put("tournamentId", t).put("userId", u)
            .put("participantName", u).put("paid", u == winner)).getString("id") }
        // The legs end 3-1, and winnerId names the winner's participant row.
        app.backend.insert("matches", JSONObject().put("tournamentId", t).put("status", "completed").put("player1Id", w).put("player2Id", l)
            .put("legs", JSONObject().put("player1", 3).put("player2", 1)).put("winnerId", w))
    }

    @Test fun aBrandsSettingsNameWhoRunsIt() {
        app = ClubApp().start()
        val id = brand("Oche House")
        app.activity.push(BrandScreen(app.activity, app.activity, id, "Oche House"))
        assertTrue(app.texts().toString(), app.waitFor("Brand settings") && app.texts().any { it.equals("Creator", true) })   // her part in it
        app.tap("Brand settings")
        assertTrue(app.texts().toString(), app.waitFor("ben180"))
        assertTrue(app.texts().toString(), app.texts().contains("Anna"))   // the creator
        // She invites Dan by his username with full rights, limits him to helping, then removes him.
        val dan = app.backend.register("dan@example.com", "password123", "Dan")!!.put("username", "dan_d").getString("id")
        // A local function, so each call reads the current orgAdmins table and sees Dan's row
        // appear, change and disappear.
        fun dans() = app.backend.table("orgAdmins").filter { it.optString("userId") == dan }
        app.type("@username", "@dan_d")
        // first = true taps the first matching view among those showing "Full rights".
        app.tap("Full rights", first = true)
        app.tap("Invite")
        assertTrue(app.texts().toString(), app.waitFor("dan_d has full rights on this brand."))
        assertTrue(dans().toString(), dans().single().getBoolean("fullBrandRights"))
        app.tap("More actions")
        app.tap("Limit to helping")
        assertTrue(app.texts().toString(), app.waitFor("dan_d can help, without full rights."))
        assertFalse(dans().single().getBoolean("fullBrandRights"))
        app.tap("More actions")
        app.tap("Remove from the brand")
        // Removing asks for confirmation; this taps the confirming button.
        app.tap("Remove")
        assertTrue(app.texts().toString(), app.waitFor("dan_d no longer runs this brand.") && dans().isEmpty())
        // She renames the brand; deleting it then asks for the new name.
        app.type("Venue or operator name", "Oche Hall")
        app.tap("Save")
        app.tap("Delete the brand")
        // The prompt names the new name, which shows the rename was saved before the delete was
        // asked for.
        assertTrue(app.texts().toString(), app.waitFor("Type “Oche Hall” to confirm."))
    }

    @Test fun aBrandsFinanceAndRankingComeFromItsEvents() {
        app = ClubApp().start()
        val id = brand("Oche House")
        // brand() registered Ben, so his id is looked up by name in users.
        val ben = app.backend.table("users").first { it.getString("name") == "Ben" }.getString("id")
        // Ben wins and has paid; Anna loses and owes the 5.00 fee.
        finishedNight(ben, app.userId!!, org = id, fee = 500)
        app.activity.push(BrandScreen(app.activity, app.activity, id, "Oche House"))
        app.tap("Player ranking")
        assertTrue(app.texts().toString(), app.waitFor("1 match · 1 event"))
        // The back press returns to the brand page; settle lets it redraw before Finance is
        // tapped.
        app.activity.onBackPressed(); app.settle()
        app.tap("Finance")
        assertTrue(app.texts().toString(), app.waitFor("1 night · 1 paid"))   // Ben paid his 5.00, Anna still owes hers
        assertTrue(app.texts().toString(), app.texts().contains("1 people") && app.texts().contains("Anna"))
        // The one night was the busiest, both came for the first time (none returning), and it took 5.00.
        assertTrue(app.texts().toString(), app.texts().joinToString(" | ").contains("Busiest night | Night | 2 | New players | 2 | Returning visits | 0 % | Avg per night | 5"))
        // The period picked is the one marked and captioned, and the season can be picked back.
        app.tap("Month"); assertTrue(app.waitFor("1 night · 1 paid") && app.texts().none { it.contains("from 1 August") })
        app.tap("Season"); assertTrue(app.texts().toString(), app.waitFor("from 1 August"))
        // A second night, in the brand's league: Anna owes for both in one row, both came back, and each league has its line.
        val league = app.backend.insert("leagues", JSONObject().put("orgId", id).put("name", "Spring League")).getString("id")
        finishedNight(ben, app.userId!!, org = id, fee = 500)
        // Puts the second night into the league by changing the stored row directly, after it was
        // inserted.
        app.backend.table("tournaments").last().put("leagueId", league)
        // Each night has one paid entry, Ben's, so two nights give "2 nights · 2 paid".
        app.tap("Month"); assertTrue(app.texts().toString(), app.waitFor("2 nights · 2 paid"))
        val shown = app.texts().joinToString(" | ")
        val today = java.time.LocalDate.now(java.time.ZoneOffset.UTC)
        // Anna's two unpaid 5.00 fees are expected in one row totalling 10, headed by the night's
        // UTC date as day.month. For example, 5 March shows as "05.03".
        assertTrue(shown, shown.contains("1 people") && app.texts().count { it == "Anna" } == 1 && shown.contains("Anna | ${"%02d.%02d".format(today.dayOfMonth, today.monthValue)} · Night | 10"))
        // Two nights of two players give 4 visits; only the 2 second-night visits return, so 2 of
        // 4 is 50 %. Both nights fall today, so today's full English weekday name shows with 2.0.
        assertTrue(shown, shown.contains("Returning visits | 50 %") && shown.contains("Busiest weekday | " +
            today.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH) + " · 2.0"))
        // Each league line has 1 night averaging 2.0 players, and Ben's single 5.00 fee.
        assertTrue(shown, shown.contains("No league | 1 night · avg 2.0 players | 5 | Spring League | 1 night · avg 2.0 players | 5"))
    }

    @Test fun theMapShowsVenues() {
        app = ClubApp().start()
        val club = app.club("Thursday Arrows", venue = "The Oche Bar")
        val ben = app.backend.register("ben@example.com", "password123", "Ben")!!.getString("id")
        // Two finished nights at the club, so the venue should show 2 events; Anna and Ben make 2
        // players.
        repeat(2) { finishedNight(ben, app.userId!!, club = club) }
        app.activity.push(MapScreen(app.activity, app.activity))
        assertTrue(app.texts().toString(), app.waitFor("The Oche Bar") && app.texts().containsAll(listOf("2 events", "2 players")))
    }

    @Test fun aClubIsCreatedOpenedAndItsSettingsChanged() {
        app = ClubApp().start()
        app.activity.push(CreateClubScreen(app.activity, app.activity))
        app.settle()
        app.type("e.g. Thursday Arrows", "Bulls Club")
        app.type("Start typing a city", "Berlin")
        // The city field offers to add the typed city; tapping it sets Berlin on the new club.
        app.tap("Add “Berlin”")
        app.tap("Closed")   // the visibility segment
        app.tap("Create club")
        val club = app.backend.table("clubs").single()
        assertEquals("Bulls Club", club.getString("name"))
        assertEquals("Berlin", club.getString("city"))
        assertEquals("closed", club.getString("visibility"))
        assertTrue(app.waitFor("CAPTAIN"))   // the new club's page, opened in place of the form
        app.tap("Settings")                  // its header gear
        assertTrue(app.waitFor("Club settings"))
        app.tap("Profile", first = true)  // the settings row, not the tab bar's Profile
        app.type("e.g. Thursday Arrows", "Bulls Darts Club")
        app.tap("Save")
        // club is the row read before the edit; the new name is expected in that same stored
        // object.
        assertEquals("Bulls Darts Club", club.getString("name"))
    }

    @Test fun aCaptainClosesTheClubInItsPrivacySettings() {
        app = ClubApp().start()
        val clubId = app.club("Thursday Arrows")
        // A pending application for the club, from a user id that has no account row.
        val knock = app.backend.insert("clubApplications", JSONObject().put("clubId", clubId).put("userId", "99").put("status", "pending"))
        app.activity.push(ClubScreen(app.activity, app.activity, clubId, "Thursday Arrows"))
        app.tap("Settings")
        app.tap("Privacy")
        app.tap("Closed")
        app.tap("Close the club")
        assertEquals("closed", app.backend.find("clubs", clubId)!!.getString("visibility"))
        assertEquals("rejected", knock.getString("status"))   // the waiting application is declined
    }

    @Test fun anOfficersSettingsGearLeadsToInvitingOnly() {
        app = ClubApp().start()
        val clubId = app.club("Thursday Arrows", captain = null)
        // The player is an officer, not captain, so the gear should lead only to inviting.
        app.backend.insert("clubMembers", JSONObject().put("clubId", clubId).put("userId", app.userId).put("role", "officer"))
        app.activity.push(ClubScreen(app.activity, app.activity, clubId, "Thursday Arrows"))
        assertTrue(app.waitFor("OFFICER"))
        app.tap("Settings")
        assertTrue(app.texts().toString(), app.waitFor("Find a player by name, or send a link."))
        // Club settings must not appear for an officer.
        assertFalse(app.texts().toString(), app.texts().any { it == "Club settings" })
    }

    @Test fun aClubCupIsCreatedAndAFixtureResultEntered() {
        app = ClubApp().start()
        val home = app.club("Thursday Arrows")
        app.activity.push(CreateClubCupScreen(app.activity, app.activity))
        app.settle()
        app.type("e.g. City Club League", "Spring Cup")
        app.tap("Create competition")
        val cup = app.backend.table("cups").single()
        assertEquals("Spring Cup", cup.getString("name"))

        // A second club joins and the schedule is made; the first fixture is then played as a no-show.
        val away = app.club("Bulls Club", captain = null)
        // The away club is accepted into the cup, and a scheduled round-1 fixture is seeded
        // between the two clubs.
        app.backend.insert("cupClubs", JSONObject().put("cupId", cup.getString("id")).put("clubId", away).put("joinStatus", "accepted"))
        val fixture = app.backend.insert("fixtures", JSONObject().put("cupId", cup.getString("id")).put("roundNumber", 1)
            .put("homeClubId", home).put("awayClubId", away).put("status", "scheduled"))
        app.activity.push(ClubFixtureScreen(app.activity, app.activity, fixture.getString("id")))
        // Marks the away club as absent, so the result is a forfeit won by the home club.
        app.tap("Bulls Club didn't come")
        app.tap("Set result")
        assertEquals("forfeit", fixture.getString("status"))
        // The winner is recorded in the fixture's result object as the home club's id.
        assertEquals(home, fixture.getJSONObject("result").getString("winnerClubId"))
    }

    @Test fun profileOpensThePlayersProfile() {
        app = ClubApp("Anna").start()
        app.activity.go("profile")
        assertTrue(app.texts().toString(), app.waitFor("Anna"))
        assertTrue(app.texts().toString(), app.waitFor("No matches yet"))   // her offline tab has answered
    }

    @Test fun aCupsClubOpensItsRosterAndAddsAMember() {
        app = ClubApp().start()
        val clubId = app.club("Thursday Arrows")
        val ben = app.backend.register("ben@example.com", "password123", "Ben")!!.getString("id")
        app.backend.insert("clubMembers", JSONObject().put("clubId", clubId).put("userId", ben).put("role", "member"))
        // The host club is in the cup as accepted, and Ben is a member who can be added to its
        // roster.
        val cup = app.backend.insert("cups", JSONObject().put("name", "Spring Cup").put("status", "open").put("hostClubId", clubId)).getString("id")
        app.backend.insert("cupClubs", JSONObject().put("cupId", cup).put("clubId", clubId).put("joinStatus", "accepted"))
        app.activity.push(ClubCupScreen(app.activity, app.activity, cup, "Spring Cup"))
        assertTrue(app.texts().toString(), app.waitFor("YOUR CLUB"))
        app.tap("Roster 0 of 6")
        app.tap("Add a player")
        assertTrue(app.texts().toString(), app.waitFor("Ben"))
    }

    @Test fun aPlayerAppliesToAClubAndItsCaptainAcceptsHim() {
        app = ClubApp("Ben").start()
        // The app is signed in as Ben, so Anna is registered separately to be the club's captain.
        val anna = app.backend.register("anna@example.com", "password123", "Anna")!!.getString("id")
        val clubId = app.club("Thursday Arrows", captain = anna)
        app.activity.push(ClubShowcaseScreen(app.activity, app.activity, clubId, "Thursday Arrows"))
        assertTrue(app.waitFor("Send application"))
        app.type("A few words to the club", "I throw on Thursdays.")
        app.tap("Send application")
        assertTrue(app.texts().toString(), app.waitFor("WAITING"))
        // Switches the session to Anna in the running app, so the ClubScreen pushed next is seen
        // by the captain.
        Config.signIn(app.ctx, app.backend.session(anna), anna, "Anna")
        app.activity.push(ClubScreen(app.activity, app.activity, clubId, "Thursday Arrows"))
        assertTrue(app.texts().toString(), app.waitFor("I throw on Thursdays."))
        app.tap("Accept")
        // app.userId still holds Ben's id, because signing Anna in through Config does not change
        // it.
        assertTrue(app.backend.table("clubMembers").any { it.getString("clubId") == clubId && it.getString("userId") == app.userId })
    }

    @Test fun aClubsRankingAndNightsComeFromItsFinishedNights() {
        app = ClubApp().start()
        val clubId = app.club("Thursday Arrows")
        val ben = app.backend.register("ben@example.com", "password123", "Ben")!!.getString("id")
        app.backend.insert("clubMembers", JSONObject().put("clubId", clubId).put("userId", ben).put("role", "member"))
        finishedNight(ben, app.userId!!, club = clubId)
        app.activity.push(ClubScreen(app.activity, app.activity, clubId, "Thursday Arrows"))
        // Ben's single match in the single ranked night gives "1 match · 1 event".
        assertTrue(app.texts().toString(), app.waitFor("1 match · 1 event"))   // best by average, from the players' ranking
        assertTrue(app.texts().toString(), app.texts().any { it.contains("1 of 1 night this month") })   // the plan's usage
        app.tap("Ranking", first = true)
        assertTrue(app.texts().toString(), app.waitFor("2 players · from 1 ranked night"))
        // Ben's 63 points are 3 for playing and 60 for winning, under the rules finishedNight
        // sets.
        assertTrue(app.texts().toString(), app.texts().contains("63"))   // Ben: 3 for playing, 60 for winning
    }

    @Test fun aClubIsFollowedAndUnfollowed() {
        app = ClubApp().start()
        val clubId = app.club("Thursday Arrows", captain = null)
        app.activity.push(ClubShowcaseScreen(app.activity, app.activity, clubId, "Thursday Arrows"))
        app.tap("Follow club")
        assertTrue(app.texts().toString(), app.waitFor("1 follower"))
        app.activity.go("following")
        // club() gives the club the city Berlin and country code DE, which shows as "Berlin,
        // Germany".
        assertTrue(app.texts().toString(), app.waitFor("Berlin, Germany \u00b7 1 follower"))
        app.tap("Unfollow")
        // Unfollowing must delete the follow row, leaving clubFollows empty.
        assertTrue(app.backend.table("clubFollows").isEmpty())
    }
}
