package com.zenvotor.app.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.zenvotor.app.Config
import com.zenvotor.app.MainActivity
import com.zenvotor.stub.StandInBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val backend = StandInBackend().start()
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * A getter, so each use asks for the shadow of the current notification manager.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @After fun stop() = backend.shutdown()

    /**
     * The user is created on the backend directly; the API base and session are set afterwards so
     * the app talks to that same backend.
     */
    private fun signIn(): String {
        val u = backend.register("pat@darts.test", "password1", "pat")!!
        Config.setApiBase(ctx, backend.baseUrl)
        Config.signIn(ctx, backend.session(u.getString("id")), u.getString("id"), "pat")
        return u.getString("id")
    }

    /**
     * Throws "timed out" after ten seconds instead of returning, so every wait below is also an
     * assertion.
     */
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
        // The stored token must be the one Firebase Messaging reports for this device.
        assertEquals(FirebaseMessaging.getInstance().token.result, row.getString("token"))
        assertEquals(me, row.getString("userId"))
        assertEquals("android", row.getString("platform"))
    }

    /**
     * Builds the service through Robolectric and calls onMessageReceived directly with a data-only
     * message.
     */
    private fun receive(data: Map<String, String>) =
        Robolectric.setupService(PushService::class.java).onMessageReceived(RemoteMessage(data))

    /** A lucky-loser push, and a tap on its [button] (0 join, 1 decline). */
    private fun tapLuckyLoser(tournamentId: String, button: Int) {
        // The decline action has no title, yet its button must read "No thanks"; the tag is ll:
        // plus the tournament id.
        receive(mapOf("title" to "Lucky loser", "body" to "A place is free", "tournamentId" to tournamentId,
            "tag" to "ll:$tournamentId", "actions" to """[{"action":"ll_join","title":"Join"},{"action":"ll_decline"}]"""))
        val n = nm.allNotifications.single()
        assertEquals(listOf("Join", "No thanks"), n.actions.map { it.title.toString() })
        // Fires the chosen button's pending intent as a tap would.
        n.actions[button].actionIntent.send()
    }

    @Test fun aMessagePostsANotificationThatOpensItsUrl() {
        receive(mapOf("title" to "Your match is on", "body" to "Board 3", "url" to "/matches/42", "notificationId" to "n7"))
        val n = nm.allNotifications.single()
        assertEquals("Your match is on", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Board 3", n.extras.getString(Notification.EXTRA_TEXT))
        // The saved intent behind the content tap, read without launching it.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("/matches/42", open.getStringExtra(PushService.EXTRA_URL))
        assertEquals("n7", open.getStringExtra(PushService.EXTRA_NOTIFICATION_ID))
    }

    @Test fun joiningFromTheNotificationSignsUpAndClearsIt() {
        val me = signIn()
        val t = backend.insert("tournaments", JSONObject().put("name", "Friday cup")).getString("id")
        // "No thanks" before ever signing up is done, and clears the notification too.
        tapLuckyLoser(t, 1)
        until { nm.allNotifications.isEmpty() }
        tapLuckyLoser(t, 0)
        // Both must hold: the sign-up row exists and the notification is gone.
        until { backend.table("luckyLosers").isNotEmpty() && nm.allNotifications.isEmpty() }
        assertEquals(me, backend.table("luckyLosers").single().getString("userId"))
    }

    @Test fun aRefusedJoinReplacesTheNotificationWithTheReason() {
        signIn()
        // A tournament whose lucky-loser entry is marked generated, so the join is refused.
        val t = backend.insert("tournaments", JSONObject().put("luckyLoser", JSONObject().put("generated", true))).getString("id")
        tapLuckyLoser(t, 0)
        // The same tag and id: the tapped notification is replaced, not joined by another.
        until { nm.getNotification("ll:$t", LuckyLoserPushReceiver.NOTIFICATION_ID)
            ?.extras?.getString(Notification.EXTRA_TEXT) == "Sign-up has closed — the bracket has started." }
        assertEquals(1, nm.allNotifications.size)
        // The join was refused, so no sign-up row is written.
        assertEquals(0, backend.table("luckyLosers").size)
    }
}
