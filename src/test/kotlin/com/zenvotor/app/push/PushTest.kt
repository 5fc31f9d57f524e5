package com.zenvotor.app.push

import android.content.Context
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.zenvotor.app.Config
import com.zenvotor.stub.StandInBackend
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
}
