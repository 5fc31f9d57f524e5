/*
 * Runs MainActivity end to end against StandInBackend through AppUnderTest, covering sign-up,
 * sign-in and sign-out, the Google callback, devices, account deletion, the organiser hub,
 * verification requests and plan limits. Each test builds its own AppUnderTest, signed in or not,
 * and seeds backend rows before start when the first screens must read them. It then drives the UI
 * by visible text and checks both what shows and what the backend stored. end shuts the app and
 * backend down after every test.
 */
package com.zenvotor.app.ui.account

import android.content.Intent
import android.net.Uri
import com.zenvotor.app.Config
import com.zenvotor.app.MainActivity
import com.zenvotor.app.net.Api
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private var app: AppUnderTest? = null
    /**
     * app stays null if a test throws before assigning it, hence the safe call.
     */
    @After fun end() { app?.shutdown() }

    @Test fun firstStartWalksTheIntroFromWelcomeToTheDoor() {
        // introSeen = false leaves the intro flag unset, so launch starts on the welcome step; the
        // flag must be saved by the time the last step shows.
        val a = AppUnderTest(introSeen = false).start().also { app = it }
        assertTrue(a.waitFor("Get started"))
        a.tap("Get started")
        assertTrue(a.waitFor("What brings you"))
        a.tap("Continue")
        assertTrue(a.waitFor("Ready for"))
        assertTrue(Config.introSeen(a.ctx))
    }

    @Test fun signUpThenSignOutThenLogInWithEmailAndPassword() {
        val a = AppUnderTest().start().also { app = it }
        a.tap("Create one")
        // fields() lists shown edit texts in tree order, so this destructuring relies on the form
        // showing email, username and password in that order.
        val (email, user, pw) = a.fields()
        email.setText("ann@example.com"); user.setText("ann_darts"); pw.setText("password123")
        a.tap("Create account")
        assertTrue(a.settle { Config.signedIn(a.ctx) })
        // go is called on the activity directly, so settle is needed to let the sign-out complete.
        a.activity.go("signout")
        a.settle()
        assertFalse(Config.signedIn(a.ctx))
        // After sign-out the login form shows two fields, email then password.
        val (e2, p2) = a.fields()
        e2.setText("ann@example.com"); p2.setText("password123")
        a.tap("Sign in")
        assertTrue(a.settle { Config.signedIn(a.ctx) })
        // The stored id must be that of the only user row, so the log-in reused the account made
        // at sign-up.
        assertEquals(a.backend.table("users").single().getString("id"), Config.userId(a.ctx))
    }

    @Test fun aWrongPasswordShowsTheServersRefusalAndAnEmptyFieldIsCaught() {
        val a = AppUnderTest().start().also { app = it }
        a.backend.register("bo@example.com", "password123", "bo")
        val (email, pw) = a.fields()
        // Both fields are empty here, and the form answers with a prompt for the email.
        a.tap("Sign in")
        assertTrue(a.shows("Enter your email."))
        email.setText("bo@example.com"); pw.setText("not-the-password")
        a.tap("Sign in")
        assertTrue(a.waitFor("Wrong email or password"))
        assertFalse(Config.signedIn(a.ctx))
    }

    @Test fun googleCallbackSignsInOnlyWithTheStateItWasStartedWith() {
        val a = AppUnderTest().start().also { app = it }
        // This first state never reaches a callback; the callback below carries a different state
        // and must leave the app signed out.
        a.activity.newOauthState()
        fun callback(state: String) = Intent(Intent.ACTION_VIEW,
            Uri.parse("zenvotor://auth/google/callback?code=abc123&state=$state"))
        a.controller.newIntent(callback("and1.not-ours"))
        a.settle()
        assertFalse(Config.signedIn(a.ctx))
        // A callback echoing the state just issued signs in, and the backend then holds a user
        // whose email is built from the code abc123.
        val state = a.activity.newOauthState()
        a.controller.newIntent(callback(state))
        assertTrue(a.settle { Config.signedIn(a.ctx) })
        assertNotNull(a.backend.table("users").singleOrNull { it.getString("email") == "google-abc123@example.com" })
    }

    @Test fun theMenuShowsTheBalanceOfTheAccountReadAfterSignIn() {
        val a = AppUnderTest("una").also { app = it }
        // The balance is written before start, so the menu shows 1250 from the first account load.
        a.backend.find("users", a.userId!!)!!.put("balance", 1250)
        a.start()
        a.views().first { it.contentDescription == "Menu" && it.isShown }.performClick()
        assertTrue(a.texts().toString(), a.waitFor("1250 RUD"))
    }

    @Test fun aRestartAfterTheSessionEndedGoesToLogin() {
        val a = AppUnderTest("una").also { app = it }
        // The token saved at sign-in is ended on the backend before launch, so start has to find
        // the session gone and show the login.
        a.backend.endSession(Config.token(a.ctx)!!)
        a.start()
        assertTrue(a.settle { !Config.signedIn(a.ctx) })
        assertTrue(a.texts().toString(), a.waitFor("Create one"))
    }

    @Test fun devicesListTheSessionsAndSignOutOneThenAllOthers() {
        val a = AppUnderTest("una").also { app = it }
        // Each call opens another session for the same user and makes one request with its own
        // User-Agent, which gives the devices list a label for it.
        fun phone(label: String) = a.backend.session(a.userId!!).also { t -> OkHttpClient().newCall(Request.Builder()
            .url(a.backend.baseUrl + "/me/profile").header("Authorization", "Bearer $t").header("User-Agent", label).build()).execute().close() }
        phone("Tablet"); phone("Browser")
        a.start()
        a.go("settings")
        a.tap("Devices")
        a.tap("Tablet")
        a.tap("Sign out", last = true)
        assertTrue(a.texts().toString(), a.waitFor("Signed out of Tablet."))
        // Three sessions existed (this phone, Tablet and Browser); signing Tablet out leaves two.
        assertEquals(2, a.backend.sessionsOf(a.userId!!).size)
        a.tap("Sign out of all other devices")
        a.tap("Sign out", last = true)
        // After "all other devices", the only session left is the token this app holds, and it
        // stays signed in.
        assertTrue(a.settle { a.backend.sessionsOf(a.userId!!) == listOf(Config.token(a.ctx)) })
        assertTrue(Config.signedIn(a.ctx))
    }

    @Test fun deletingTheAccountErasesThePlayerAndTheirSessions() {
        val a = AppUnderTest("una").start().also { app = it }
        a.go("settings")
        a.tap("Delete account")
        // The count is one device because this user has only the session made at sign-in.
        assertTrue(a.texts().toString(), a.waitFor("You are signed out on 1 device."))
        a.type("DELETE", "DELETE")
        a.tap("Delete account", last = true)
        assertTrue(a.settle { !Config.signedIn(a.ctx) })
        assertTrue(a.backend.table("users").isEmpty() && a.backend.sessionsOf(a.userId!!).isEmpty())
    }

    @Test fun theOrganiserHubIsEmptyUntilThePlayerRunsAClub() {
        val a = AppUnderTest("una").start().also { app = it }
        a.go("organize")
        assertTrue(a.texts().toString(), a.waitFor("Events you run for a club or a brand show up here."))
        Api.clubCreate(a.activity, "Oak Club", null, null, null) {}
        // Leaving and coming back reloads the hub, so it picks up the club created through the
        // API.
        a.go("home"); a.go("organize")
        assertTrue(a.texts().toString(), a.waitFor("New event for Oak Club"))
    }

    @Test fun aVerificationRequestOpensFromItsNotificationAndIsApprovedRevokedAndReopened() {
        val a = AppUnderTest("una").also { app = it }
        val org = a.backend.insert("orgs", JSONObject().put("name", "Oak Darts")).getString("id")
        a.backend.insert("orgAdmins", JSONObject().put("orgId", org).put("userId", a.userId).put("role", "creator"))
        // v is the object insert returned, and the later checks read its status from that object
        // without a fresh lookup.
        val v = a.backend.insert("verifications", JSONObject().put("orgId", org).put("userId", a.player("Bo Bristow")).put("status", "pending"))
        val n = a.backend.insert("notifications", JSONObject().put("id", "n-verification-1").put("userId", a.userId).put("eventType", "verification_requested")
            .put("payload", JSONObject().put("organizationId", org).put("organizationName", "Oak Darts")).put("readAt", JSONObject.NULL))
        // The push_url extra names the notification by id, and opening it leads to the request's
        // Approve button.
        a.start(Intent(a.ctx, MainActivity::class.java).putExtra("push_url", "/notifications?id=" + n.getString("id")))
        a.tap("Approve")
        assertTrue(a.texts().toString(), a.waitFor("Answered") && a.shows("Revoke"))
        a.tap("Revoke")
        assertTrue(a.settle { v.optString("status") == "revoked" })
        a.tap("Reopen")
        assertTrue(a.texts().toString(), a.waitFor("Waiting") && a.shows("Approve"))
        // Reopen puts the same stored verification back to pending.
        assertEquals("pending", v.getString("status"))
    }

    @Test fun thePlanFromSettingsIsFreeForAnUnpaidPlayer() {
        val a = AppUnderTest("una").start().also { app = it }
        a.go("settings")
        a.tap("Plan")
        assertTrue(a.texts().toString(), a.waitFor("Your plan"))
        val t = a.texts()
        assertEquals(1, t.count { it == "Your plan" })
        // The plan names must come in the order Free, Your plan, Premium, and Your plan must
        // appear once.
        assertTrue(t.toString(), t.indexOf("Free") < t.indexOf("Your plan") && t.indexOf("Your plan") < t.indexOf("Premium"))
    }

    @Test fun aFreeEventsSeventeenthPlayerIsRefusedWithThePlanSheet() {
        val a = AppUnderTest("una").start().also { app = it }
        val t = a.backend.insert("tournaments", JSONObject().put("name", "Club night").put("status", "registration").put("organizerId", a.userId))
        val seats = { a.backend.table("participants").count { it.optString("tournamentId") == t.getString("id") } }
        // Sixteen participants are inserted straight into the table. The seventeenth, added as a
        // guest through the API, is refused, so the count stays at 16.
        repeat(16) { a.backend.insert("participants", JSONObject().put("tournamentId", t.getString("id")).put("participantName", "P$it")) }
        Api.eventAddGuest(a.activity, t.getString("id"), "Seventeen", "", false) {}
        assertTrue(a.texts().toString(), a.waitFor("Player limit reached"))
        assertTrue(a.shows("A free event seats up to 16 players."))
        assertEquals(16, seats())
    }
}
