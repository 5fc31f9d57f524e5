// Waits here: these three club jobs do not pass yet (see README, pending/).
package com.zenvotor.app.ui.club

import android.content.Intent
import android.net.Uri
import com.zenvotor.app.Config
import com.zenvotor.app.ui.ClubFixtureScreen
import com.zenvotor.app.ui.ClubRoomScreen
import com.zenvotor.app.ui.ClubSettingsScreen
import com.zenvotor.app.ui.CreateBrandScreen
import com.zenvotor.app.ui.CreateClubCupScreen
import com.zenvotor.app.ui.CreateClubScreen
import com.zenvotor.app.ui.MapScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RoboConfig

/** One test a club, brand and map job, through the screens as the app opens them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(sdk = [35])
class ClubJobsPendingTest {
    private lateinit var app: ClubApp

    @After fun stop() = app.shutdown()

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
        assertTrue(app.waitFor("Bulls Club"))

        app.activity.push(ClubSettingsScreen(app.activity, app.activity, club.getString("id"), "Bulls Club"))
        app.tap("Profile")
        app.type("e.g. Thursday Arrows", "Bulls Darts Club")
        app.tap("Save")
        assertEquals("Bulls Darts Club", club.getString("name"))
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
    }
}
