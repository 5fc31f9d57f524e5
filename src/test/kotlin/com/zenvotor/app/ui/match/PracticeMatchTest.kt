/*
 * Drives the practice menu inside the test activity ScreenHost under Robolectric. It taps buttons
 * by their shown text and drains the main looper after each step that moves to a new screen.
 * ScreenHost records every openPractice call as mode, start score, legs to win and solo, then
 * pushes a MatchHost. So the test checks both the recorded arguments and what the board shows.
 */
package com.zenvotor.app.ui.match

import android.os.Looper
import com.zenvotor.app.ui.MatchHost
import com.zenvotor.app.ui.PracticePlayScreen
import com.zenvotor.app.ui.PracticeScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PracticeMatchTest {
    /**
     * Runs every task queued on the main looper; a screen pushed by a tap is only checked after
     * this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun eachPracticeModeStartsItsGame() {
        val host = Robolectric.buildActivity(ScreenHost::class.java).setup().get()
        host.push(PracticeScreen(host, host))
        // Sparring: 301, race to 2, against a guest, on the board.
        tap(host.stack.last().rootView(), "Sparring"); idle()
        val sparring = host.stack.last().rootView()
        tap(sparring, "301"); tap(sparring, "Race to 2"); tap(sparring, "Start game"); idle()
        // A non-solo start records solo as false, so ScreenHost adds a guest beside "You".
        assertEquals(listOf("local_sparring", 301, 2, false), host.practices.last())
        val board = texts(host.stack.last().rootView())
        assertTrue(host.stack.last() is MatchHost)
        assertTrue(board.toString(), board.any { it.startsWith("LEG 1 · 301 · FIRST TO 2") })
        // Exactly two texts equal "301"; the header does not count, since it only starts with it.
        assertTrue(board.containsAll(listOf("You", "Guest")) && board.count { it == "301" } == 2)
        // The checkout starts on the board too; the clock is played on the phone.
        host.push(PracticeScreen(host, host, "checkout")); tap(host.stack.last().rootView(), "Start practice"); idle()
        // Checkout is recorded as solo, from 170, one leg to win, with no choices tapped.
        assertEquals(listOf("checkout", 170, 1, true), host.practices.last())
        host.push(PracticeScreen(host, host, "clock")); tap(host.stack.last().rootView(), "Start game"); idle()
        val clock = host.stack.last()
        assertTrue(clock is PracticePlayScreen)
        // One miss, then one single on target 1.
        tap(clock.rootView(), "MISS"); tap(clock.rootView(), "S")
        // One hit in two darts gives 50%; the target moves on to 2, and the third dart is next.
        assertTrue(texts(clock.rootView()).toString(), texts(clock.rootView()).any { it.startsWith("Target 2 · dart 3 of 3 · 50%") })
    }
}
