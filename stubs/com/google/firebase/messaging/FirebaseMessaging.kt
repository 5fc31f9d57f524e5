// Stand-in for Firebase Cloud Messaging's FirebaseMessaging. The real package is served, but
// its token comes from Google's servers, which cannot be reached here. This one hands out a
// random device token, kept until deleteToken(); PushService receives messages that a test or
// the start command hands it directly.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    @Volatile private var current: String? = null

    val token: Task<String>
        get() = synchronized(this) {
            Task.done(current ?: UUID.randomUUID().toString().replace("-", "").also { current = it })
        }

    fun deleteToken(): Task<Void?> = synchronized(this) { current = null; Task.done(null) }

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
