package com.zenvotor.app.ui.club

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.zenvotor.app.Config
import com.zenvotor.app.ui.ClubFixtureScreen
import com.zenvotor.app.ui.ClubRoomScreen
import com.zenvotor.app.ui.ClubScreen
import com.zenvotor.app.ui.CreateBrandScreen
import com.zenvotor.app.ui.CreateClubCupScreen
import com.zenvotor.app.ui.CreateClubScreen
import com.zenvotor.app.ui.MapScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RoboConfig

/** One test a club, brand and map job, through the screens as the app opens them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(sdk = [35])
class ClubJobsTest {
    private lateinit var app: ClubApp

    @After fun stop() = app.shutdown()

    @Test fun offlineListsTheClubs() {
        app = ClubApp()
        app.club("Thursday Arrows")
        app.start()
        app.activity.go("offline")
        assertTrue(app.texts().toString(), app.waitFor("Thursday Arrows"))
    }

    @Test fun anInviteLinkOpensJoinClub() {
        app = ClubApp("Ben")
        val clubId = app.club("Thursday Arrows", captain = null)
        app.backend.insert("clubLinks", JSONObject().put("clubId", clubId).put("token", "tok123456").put("usesCount", 0))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(Config.siteBase(app.ctx).trimEnd('/') + "/clubs/join/tok123456"))
        app.start(link)
        assertTrue(app.texts().toString(), app.waitFor("You're invited to join Thursday Arrows"))
        app.tap("Join Thursday Arrows")
        assertTrue(app.backend.table("clubMembers").any { it.getString("clubId") == clubId && it.getString("userId") == app.userId })
    }

    @Test fun anInviteLinkSeenSignedOutOpensJoinClubAfterSignIn() {
        app = ClubApp(null)
        val clubId = app.club("Thursday Arrows", captain = null)
        app.backend.insert("clubLinks", JSONObject().put("clubId", clubId).put("token", "tok123456").put("usesCount", 0))
        app.backend.register("ben@example.com", "password123", "Ben")
        app.start(Intent(Intent.ACTION_VIEW, Uri.parse(Config.siteBase(app.ctx).trimEnd('/') + "/clubs/join/tok123456")))
        val (email, pw) = app.views().filterIsInstance<EditText>().filter { it.isShown }
        email.setText("ben@example.com"); pw.setText("password123")
        app.tap("Sign in")
        assertTrue(app.texts().toString(), app.waitFor("You're invited to join Thursday Arrows"))
    }

    @Test fun clubChatSendsAMessage() {
        app = ClubApp().start()
        val clubId = app.club("Thursday Arrows")
        app.activity.push(ClubRoomScreen(app.activity, app.activity, clubId, "Thursday Arrows", 1, null))
        app.settle()
        app.type("Message your club", "Board two is free")
        app.tap("Send")
        assertTrue(app.backend.table("clubMessages").any { it.getString("text") == "Board two is free" })
        assertTrue(app.waitFor("Board two is free"))
    }

    @Test fun aBrandIsCreatedAndPostedAs() {
        app = ClubApp().start()
        app.activity.push(CreateBrandScreen(app.activity, app.activity))
        app.settle()
        app.type("Venue or operator name", "Oche House")
        app.tap("Create brand")
        val brand = app.backend.table("orgs").single()
        assertEquals("Oche House", brand.getString("name"))
        assertTrue(app.waitFor("Publish as Oche House"))
        app.tap("Publish as Oche House")
        assertTrue(app.texts().toString(), app.waitFor("Publishing as Oche House"))
    }

    @Test fun theMapShowsVenues() {
        app = ClubApp().start()
        app.club("Thursday Arrows", venue = "The Oche Bar")
        app.activity.push(MapScreen(app.activity, app.activity))
        assertTrue(app.texts().toString(), app.waitFor("The Oche Bar"))
    }

    @Test fun aClubIsCreatedOpenedAndItsSettingsChanged() {
        app = ClubApp().start()
        app.activity.push(CreateClubScreen(app.activity, app.activity))
        app.settle()
        app.type("e.g. Thursday Arrows", "Bulls Club")
        app.type("Start typing a city", "Berlin")
        app.tap("Add “Berlin”")
        app.tap("Create club")
        val club = app.backend.table("clubs").single()
        assertEquals("Bulls Club", club.getString("name"))
        assertEquals("Berlin", club.getString("city"))
        assertTrue(app.waitFor("CAPTAIN"))   // the new club's page, opened in place of the form
        app.tap("Settings")                  // its header gear
        assertTrue(app.waitFor("Club settings"))
        app.tap("Profile", first = true)  // the settings row, not the tab bar's Profile
        app.type("e.g. Thursday Arrows", "Bulls Darts Club")
        app.tap("Save")
        assertEquals("Bulls Darts Club", club.getString("name"))
    }

    @Test fun anOfficersSettingsGearLeadsToInvitingOnly() {
        app = ClubApp().start()
        val clubId = app.club("Thursday Arrows", captain = null)
        app.backend.insert("clubMembers", JSONObject().put("clubId", clubId).put("userId", app.userId).put("role", "officer"))
        app.activity.push(ClubScreen(app.activity, app.activity, clubId, "Thursday Arrows"))
        assertTrue(app.waitFor("OFFICER"))
        app.tap("Settings")
        assertTrue(app.texts().toString(), app.waitFor("Find a player by name, or send a link."))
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
        app.backend.insert("cupClubs", JSONObject().put("cupId", cup.getString("id")).put("clubId", away).put("joinStatus", "accepted"))
        val fixture = app.backend.insert("fixtures", JSONObject().put("cupId", cup.getString("id")).put("roundNumber", 1)
            .put("homeClubId", home).put("awayClubId", away).put("status", "scheduled"))
        app.activity.push(ClubFixtureScreen(app.activity, app.activity, fixture.getString("id")))
        app.tap("Bulls Club didn't come")
        app.tap("Set result")
        assertEquals("forfeit", fixture.getString("status"))
        assertEquals(home, fixture.getJSONObject("result").getString("winnerClubId"))
    }

    @Test fun profileOpensThePlayersProfile() {
        app = ClubApp("Anna").start()
        app.activity.go("profile")
        assertTrue(app.texts().toString(), app.waitFor("Anna"))
        assertTrue(app.texts().toString(), app.waitFor("No matches yet"))   // her offline tab has answered
    }
}
