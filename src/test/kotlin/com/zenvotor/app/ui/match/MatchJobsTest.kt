package com.zenvotor.app.ui.match

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zenvotor.app.ui.club.ClubApp
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig

/** The match jobs through MainActivity, signed in, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(sdk = [35])
class MatchJobsTest {
    private val app = ClubApp("Anna")
    @After fun stop() = app.shutdown()

    private fun shown() = app.texts()
    /** Taps the last shown view whose text is exactly [text] (overlays come last), or its tappable parent. */
    private fun press(text: String) {
        var v: View? = app.views().lastOrNull { it.isShown && (it as? TextView)?.text?.toString() == text } ?: error("No \"$text\" in ${shown()}")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
    }
    /** Enters [darts] ("T20", "S5", "D16", "BULL 50", "MISS") as the next darts of the visit. */
    private fun visit(vararg darts: String) = darts.forEachIndexed { i, d ->
        press("DART ${i + 1}")
        if (d == "MISS" || d.startsWith("BULL")) press(d)
        else { press(mapOf('S' to "SINGLE", 'D' to "DOUBLE", 'T' to "TREBLE").getValue(d[0])); press(d.drop(1)) }
    }

    @Test fun aBoardMatchTakesVisitsRefusesABustUndoesAndIsWonByTheCheckout() {
        app.start()
        shadowOf(app.ctx).grantPermissions(Manifest.permission.CAMERA)
        app.activity.go("practice.sparring")
        app.tap("301"); app.tap("Start game")
        assertTrue(shown().toString(), shown().any { it.startsWith("LEG 1 · 301 · FIRST TO 1") })
        // No camera here: Anna passes her first turn, and the cleared board is read by hand from then on.
        press("⇄  Switch player"); if (shown().contains("Pass anyway")) press("Pass anyway"); press("⇄  Switch player")
        visit("T20", "T20", "T20"); press("⇄  Switch player")
        assertTrue(shown().toString(), shown().contains("121"))
        // Anna's first dart is taken back: tap it, remove it.
        visit("S1"); assertTrue(shown().contains("300"))
        press("S1"); press("Remove dart"); assertFalse(shown().contains("300"))
        visit("MISS", "MISS", "MISS"); press("⇄  Switch player")
        // 121 - 60 - 60 leaves 1, which no double finishes: the visit is returned.
        visit("T20", "T20"); assertTrue(shown().toString(), shown().contains("121") && !shown().contains("1"))
        press("⇄  Switch player"); visit("MISS", "MISS", "MISS"); press("⇄  Switch player")
        visit("T20", "S11", "BULL 50"); press("⇄  Switch player")
        assertTrue(shown().toString(), shown().contains("Match won") && shown().any { it.startsWith("Guest takes it 1–0.") })
    }

    @Test fun boardOpensTheMatchBoardOnceTheCameraIsAllowed() {
        app.start()
        app.activity.go("board")
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        shadowOf(app.ctx).grantPermissions(Manifest.permission.CAMERA)
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.settle()
        assertTrue(shown().toString(), shown().containsAll(listOf("Anna", "Guest", "⇄  Switch player")))
    }
}
