// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message's data map, its optional
// notification part and its id, as PushService reads them.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
    val messageId: String? = null,
) {
    class Notification(val title: String?, val body: String?, val tag: String? = null)
}
