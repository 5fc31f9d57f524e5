package com.zenvotor.app.ui.match

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PracticeMatchTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Enters a dart on tile [n] (1..3) through the correction pad. */
    private fun dart(root: View, n: Int, mult: String, sector: String) {
        tap(root, "DART $n"); idle()
        tap(root, mult); tap(root, sector); idle()
    }

    @Test fun visitsScoreABustIsRefusedAndACheckoutWinsTheMatch() {
        val host = Robolectric.buildActivity(ScreenHost::class.java).setup().get()
        host.openPractice("local_sparring", 301, 1, false)
        idle()
        val root = host.stack.last().rootView()
        // You: 180, then the guest: 180.
        repeat(3) { dart(root, it + 1, "TREBLE", "20") }
        tap(root, "⇄  Switch player"); idle()
        repeat(3) { dart(root, it + 1, "TREBLE", "20") }
        tap(root, "⇄  Switch player"); idle()
        assertEquals(2, texts(root).count { it == "121" })
        // You: T20, T20 leaves 1: a bust, and 121 stands.
        dart(root, 1, "TREBLE", "20"); dart(root, 2, "TREBLE", "20")
        tap(root, "⇄  Switch player"); idle()
        assertEquals(2, texts(root).count { it == "121" })
        // The guest: T20, T11 and D14 check out 121 and win the match.
        dart(root, 1, "TREBLE", "20"); dart(root, 2, "TREBLE", "11"); dart(root, 3, "DOUBLE", "14")
        assertTrue(texts(root).toString(), texts(root).contains("Match won"))
    }
}
