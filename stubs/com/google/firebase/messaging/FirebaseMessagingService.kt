// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose two
// callbacks the app overrides. Nothing from Google's servers calls them here; a test or the
// start command calls onMessageReceived / onNewToken on the service directly.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
