/*
 * Tests the settings, help, diagnostics, notification and compare screens against the
 * StandInBackend. Most tests build a ScreenHost, which the @After hook shuts down. Tests that need
 * the whole app use AppUnderTest and shut it down in their own finally block. Assertions read
 * either the shown texts or the rows and requests the backend recorded.
 */
package com.zenvotor.app.ui.account

import android.os.Build
import com.zenvotor.app.BuildConfig
import com.zenvotor.app.Config
import com.zenvotor.app.ui.AdvancedSettingsScreen
import com.zenvotor.app.ui.ComparePlayersScreen
import com.zenvotor.app.ui.DiagnosticsScreen
import com.zenvotor.app.ui.HelpScreen
import com.zenvotor.app.ui.NotificationSettingsScreen
import com.zenvotor.app.ui.UiSwitch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAndHelpTest {
    /**
     * Set only by tests that use ScreenHost; the AppUnderTest tests leave it null and close their
     * app themselves.
     */
    private var host: ScreenHost? = null
    @After fun end() { host?.shutdown() }

    @Test fun advancedSettingsChangeTheBackendAddress() {
        val h = ScreenHost().also { host = it }
        var changed = false
        // The callback only flips changed, so the test can see that saving reported the change
        // back to the caller.
        h.show(AdvancedSettingsScreen(h.activity, h) { changed = true })
        // The first shown EditText is taken to be the API address field.
        val api = h.fields().first()
        api.setText("http://127.0.0.1:9/api")
        h.tap("Save")
        assertEquals("http://127.0.0.1:9/api", Config.apiBase(h.activity))
        assertTrue(changed)
    }

    @Test fun settingsOpenAdvancedWhoseCheckAsksTheServersHealth() {
        val a = AppUnderTest("ada").start()
        try {
            // Points the manifest check at the same backend, so the check asks this backend about
            // both addresses.
            Config.setManifestUrl(a.ctx, a.backend.baseUrl + "/models/manifest.json")
            a.go("settings")
            a.tap("Advanced")
            a.tap("Check these addresses")
            // The API line is waited for; the manifest line is then only checked as already shown.
            assertTrue(a.texts().toString(), a.waitFor("API ok — ok"))
            assertTrue(a.texts().toString(), a.shows("Manifest ok"))
        } finally { a.shutdown() }
    }

    @Test fun helpSendsTheQuestionAndShowsTheAnswer() {
        val h = ScreenHost("hana").also { host = it }
        h.show(HelpScreen(h.activity, h))
        // Picks the first shown text ending in "?" as the question; tapping it should store
        // exactly that text as the single helpQuestions row.
        val question = h.texts().first { it.endsWith("?") }
        h.tap(question)
        assertTrue(h.waitFor("We got your question"))
        assertEquals(question, h.backend.table("helpQuestions").single().getString("question"))
    }

    @Test fun diagnosticsRunsTheCoreSelfCheck() {
        val h = ScreenHost().also { host = it }
        h.show(DiagnosticsScreen(h.activity))
        h.tap("Run self-check")
        // The engine's gates take most of a minute on the JVM.
        assertTrue((1..24).any { h.waitFor("ИТОГ") })
        assertTrue(h.shows("126. Лаборатория в ядре"))
        assertTrue(h.shows("ok   board centre scores the bull"))
        assertTrue(h.shows("ok   calibration on a blank board fails with what the model saw"))
    }

    @Test fun diagnosticsSaysWhyTheCameraFailed() {
        val h = ScreenHost().also { host = it }
        // With the camera permission granted, the screen goes on to open a camera rather than
        // stopping at the permission.
        shadowOf(h.activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        h.show(DiagnosticsScreen(h.activity))
        // The section's description names the button too; the button is the one that takes taps.
        h.views().filterIsInstance<android.widget.TextView>().first { it.text.toString() == "Take one frame" }.performClick()
        // The test's device has no back camera.
        assertTrue(h.waitFor("camera failed: No back camera found"))
    }

    @Test fun diagnosticsLeftDuringTheFeedProbeRunsAgainOnReturn() {
        val a = AppUnderTest("dora").start()
        try {
            a.go("diagnostics")
            // A lambda, so each call finds the button in the current view tree instead of keeping
            // a view found before navigating away.
            val probe = { a.views().filterIsInstance<android.widget.TextView>().first { it.text.toString() == "Probe the feed" } }
            // The stand-in holds the feed's answer until the player has gone on to help.
            synchronized(a.backend) { a.tap("Probe the feed"); a.go("help") }
            a.activity.onBackPressed()
            // Back from help, the probe button has to become enabled again before it can be tapped
            // a second time.
            assertTrue(a.texts().toString(), a.settle { probe().isEnabled })
            a.tap("Probe the feed")
            assertTrue(a.texts().toString(), a.waitFor("the feed is empty"))
        } finally { a.shutdown() }
    }

    @Test fun theBackendIsToldWhichAppAndDeviceCall() {
        val app = AppUnderTest("devi").start()
        try {
            // Reads the client header from the first recorded request that carried an
            // Authorization header.
            val client = app.backend.seen.first { it.headers["Authorization"] != null }.headers["X-Zenvotor-Client"]
            // Only the start (app version, then "android") and the end (the device model) are
            // checked; the part in between is not.
            assertTrue("$client", client!!.startsWith("app/${BuildConfig.VERSION_NAME}; android; ") &&
                client.endsWith(Build.MODEL))
        } finally { app.shutdown() }
    }

    @Test fun notificationSettingsSaveASwitch() {
        val h = ScreenHost("nia").also { host = it }
        h.show(NotificationSettingsScreen(h.activity, h))
        assertTrue(h.waitFor("Comment received"))
        // The test expects the first switch to be the comment_received one and to be on before the
        // click, since the single saved row must show it disabled.
        h.views().filterIsInstance<UiSwitch>().first().performClick()
        // Waits for the save to reach the backend before reading the row, because the click only
        // starts the request.
        assertTrue(h.settle { h.backend.table("notificationPrefs").isNotEmpty() })
        val row = h.backend.table("notificationPrefs").single()
        assertEquals("comment_received", row.getString("eventType"))
        assertFalse(row.getBoolean("isEnabled"))
    }

    @Test fun comparePlayersShowsThePlanCardToAnUnpaidPlayer() {
        val h = ScreenHost("cleo").also { host = it }
        h.show(ComparePlayersScreen(h.activity, h))
        assertTrue(h.waitFor("Get Premium"))
        // The plan card comes after the screen asked the backend for /me/plan.
        assertTrue(h.backend.seen.any { it.path == "/me/plan" })
    }
}
