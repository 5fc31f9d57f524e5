/*
 * Plays a two-player practice cricket match on a ScreenHost by tapping its key labels, then reads
 * the screen's texts to check the marks-per-round figures and who wins the leg.
 */
package com.zenvotor.app.ui.match

import android.os.Looper
import com.zenvotor.app.ui.CricketMatchScreen
import com.zenvotor.app.ui.CricketSpec
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CricketMatchTest {
    @Test fun marksCloseEveryNumberAndWinTheLeg() {
        val host = Robolectric.buildActivity(ScreenHost::class.java).setup().get()
        host.push(CricketMatchScreen(host, host, CricketSpec("", CricketSpec.Kind.PRACTICE, listOf("Ann", "Bob"))))
        val root = host.stack.last().rootView()
        // Ann closes a number with each visit's first treble; Bob misses his visits.
        for (t in listOf("20", "19", "18", "17", "16", "15")) {
            // T then the number makes a treble, three marks, which closes it; Ann's other two
            // darts miss, then Bob throws his three misses.
            tap(root, "T"); tap(root, t); tap(root, "MISS"); tap(root, "MISS")
            repeat(3) { tap(root, "MISS") }
        }
        assertTrue(texts(root).none { it.contains("wins the leg") })
        // Ann has laid 18 marks with 18 darts, Bob none.
        assertTrue(texts(root).toString(), texts(root).containsAll(listOf("MPR 3.00", "MPR 0.00")))
        // A double bull and a single bull add three marks on the bull, the target still open after
        // 20 down to 15.
        tap(root, "D"); tap(root, "BULL"); tap(root, "S"); tap(root, "BULL")
        // Runs the main looper's pending work so the leg's end shows before the texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(root).toString(), texts(root).contains("Ann wins the leg"))
    }
}
