package com.zenvotor.app.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.stub.StandInBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val backend = StandInBackend().start()
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @After fun stop() = backend.shutdown()

    private fun signIn(): String {
        val u = backend.register("pat@darts.test", "password1", "pat")!!
        Config.setApiBase(ctx, backend.baseUrl)
        Config.signIn(ctx, backend.session(u.getString("id")), u.getString("id"), "pat")
        return u.getString("id")
    }

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
    }

    @Test fun signInRegistersTheDeviceToken() {
        val me = signIn()
        Push.register(ctx)
        until { backend.table("pushTokens").isNotEmpty() }
        val row = backend.table("pushTokens").single()
        assertEquals(FirebaseMessaging.getInstance().token.result, row.getString("token"))
        assertEquals(me, row.getString("userId"))
        assertEquals("android", row.getString("platform"))
    }

    /** A lucky-loser notification as a push posts it, and the broadcast its [action] button sends. */
    private fun tapLuckyLoser(tournamentId: String, action: String) {
        val tag = "ll:$tournamentId"
        Push.ensureChannel(ctx)
        ctx.getSystemService(NotificationManager::class.java)!!.notify(tag, LuckyLoserPushReceiver.NOTIFICATION_ID,
            Notification.Builder(ctx, Push.CHANNEL_ID).setSmallIcon(R.drawable.ic_bell).setContentTitle("Lucky loser").build())
        ctx.sendBroadcast(Intent(ctx, LuckyLoserPushReceiver::class.java).setAction(action)
            .putExtra(LuckyLoserPushReceiver.EXTRA_TOURNAMENT_ID, tournamentId)
            .putExtra(LuckyLoserPushReceiver.EXTRA_TAG, tag))
    }

    @Test fun joiningFromTheNotificationSignsUpAndClearsIt() {
        val me = signIn()
        val t = backend.insert("tournaments", JSONObject().put("name", "Friday cup")).getString("id")
        tapLuckyLoser(t, LuckyLoserPushReceiver.ACTION_JOIN)
        until { backend.table("luckyLosers").isNotEmpty() && nm.allNotifications.isEmpty() }
        assertEquals(me, backend.table("luckyLosers").single().getString("userId"))
    }

    @Test fun aRefusedJoinReplacesTheNotificationWithTheReason() {
        signIn()
        val t = backend.insert("tournaments", JSONObject().put("luckyLoser", JSONObject().put("generated", true))).getString("id")
        tapLuckyLoser(t, LuckyLoserPushReceiver.ACTION_JOIN)
        // The same tag and id: the tapped notification is replaced, not joined by another.
        until { nm.getNotification("ll:$t", LuckyLoserPushReceiver.NOTIFICATION_ID)
            ?.extras?.getString(Notification.EXTRA_TEXT) == "Sign-up has closed — the bracket has started." }
        assertEquals(1, nm.allNotifications.size)
        assertEquals(0, backend.table("luckyLosers").size)
    }
}
