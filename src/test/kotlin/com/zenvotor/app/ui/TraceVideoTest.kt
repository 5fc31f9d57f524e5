/*
 * Checks that openTraceVideo shows a dialog holding a media3 PlayerView that plays the given
 * address in a loop and starts at once, and that destroying the activity closes the dialog.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TraceVideoTest {
    @Test fun aTraceVideoPlaysLoopingInAFullScreenPlayer() {
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = host.get()
        activity.openTraceVideo("http://127.0.0.1/traces/7/video.mp4")
        // The dialog is shown from posted work, so the looper is idled before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog's content frame holds one layout whose first child is the PlayerView.
        val root = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val view = root.getChildAt(0) as PlayerView
        val player = view.player!!
        assertEquals("http://127.0.0.1/traces/7/video.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // REPEAT_MODE_ONE replays the single media item without end.
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        assertTrue(player.playWhenReady)
        // The activity going away closes the player with it.
        host.pause().stop().destroy(); shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }
}
