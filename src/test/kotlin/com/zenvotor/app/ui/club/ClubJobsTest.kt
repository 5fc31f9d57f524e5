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

}
