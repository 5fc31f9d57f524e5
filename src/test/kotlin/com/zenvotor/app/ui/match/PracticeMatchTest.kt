package com.zenvotor.app.ui.match

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PracticeMatchTest {
    @Test fun aPracticeStartsItsMatchOnTheBoardWithTheChosenFormat() {
        val host = Robolectric.buildActivity(ScreenHost::class.java).setup().get()
        host.openPractice("local_sparring", 301, 3, false)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = texts(host.stack.last().rootView())
        assertTrue(shown.toString(), shown.any { it.startsWith("LEG 1 · 301 · FIRST TO 3") })
        assertTrue(shown.containsAll(listOf("You", "Guest")))
        assertEquals(2, shown.count { it == "301" })
        // Without a camera the board says so instead of reading darts.
        assertTrue(shown.contains("Camera permission is required for autoscoring"))
    }
}
