/*
 * Turns incoming FCM messages into notifications and forwards token rotations to Push.onNewToken.
 * onMessageReceived reads title, body, url, tag and notificationId from the notification payload
 * or data map. It builds a tap intent to MainActivity carrying the url and id as extras, and posts
 * under the derived tag with id 1. For lucky-loser messages, addLuckyLoserActions attaches up to
 * two broadcast buttons aimed at LuckyLoserPushReceiver, which later replaces or cancels that same
 * tag.
 */
package com.zenvotor.app.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import com.zenvotor.app.MainActivity
import com.zenvotor.app.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives FCM messages (token rotation + incoming notifications). A tap opens MainActivity
 * with the message's data.url as a deep-link extra.
 */
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Push.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val note = message.notification
        // Messages with no title in either payload are dropped without a notification.
        val title = note?.title ?: message.data["title"] ?: return
        val body = note?.body ?: message.data["body"] ?: ""
        val url = message.data["url"] ?: "/notifications"
        val notificationId = message.data["notificationId"]
        // The tag falls back from the data tag to the notification tag, then to a prefixed
        // notificationId or messageId; e.g. notificationId 42 gives "notification:42". It stays
        // null only if all of these are absent.
        val tag = message.data["tag"] ?: note?.tag ?: notificationId?.let { "notification:$it" } ?: message.messageId?.let { "message:$it" }
        val ctx: Context = this
        Push.ensureChannel(ctx)

        val open = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_URL, url)
            if (notificationId != null) putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        }
        // The request code comes from the first of notificationId, tag or url, so distinct
        // notifications get separate PendingIntents. A repeat of the same identity updates the
        // extras of the existing one.
        val identity = notificationId ?: tag ?: url
        val pi = PendingIntent.getActivity(
            ctx,
            identity.hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val builder = Notification.Builder(ctx, Push.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pi)
        addLuckyLoserActions(builder, message.data, tag)
        val notification = builder.build()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        try {
            nm.notify(tag, 1, notification)
        } catch (_: SecurityException) {
            // Notification permission missing.
        }
    }

    private fun addLuckyLoserActions(builder: Notification.Builder, data: Map<String, String>, tag: String?) {
        val rawActions = data["actions"] ?: return
        val tournamentId = data["tournamentId"] ?: return
        val ctx: Context = this
        if (!LuckyLoserPushReceiver.declared(ctx)) return
        // A missing or non-numeric number defaults to 1; the receiver also clamps it to at least
        // 1.
        val no = data["luckyLoserNo"]?.toIntOrNull() ?: 1
        // Malformed JSON leaves the notification without buttons.
        val actions = try { JSONArray(rawActions) } catch (_: Exception) { return }
        // At most two entries are read, and entries that aren't objects or carry an unknown action
        // are skipped.
        for (i in 0 until minOf(actions.length(), 2)) {
            val item = actions.optJSONObject(i) ?: continue
            val action = when (item.optString("action")) {
                "ll_join" -> LuckyLoserPushReceiver.ACTION_JOIN
                "ll_decline" -> LuckyLoserPushReceiver.ACTION_DECLINE
                else -> continue
            }
            val label = item.optString("title").ifBlank {
                if (action == LuckyLoserPushReceiver.ACTION_JOIN) "Join" else "No thanks"
            }
            val intent = Intent(ctx, LuckyLoserPushReceiver::class.java).apply {
                this.action = action
                putExtra(LuckyLoserPushReceiver.EXTRA_TOURNAMENT_ID, tournamentId)
                putExtra(LuckyLoserPushReceiver.EXTRA_NO, no)
                putExtra(LuckyLoserPushReceiver.EXTRA_TAG, tag)
            }
            val pendingIntent = PendingIntent.getBroadcast(
                ctx,
                (tournamentId + action).hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.addAction(Notification.Action.Builder(Icon.createWithResource(ctx, R.drawable.ic_bell), label, pendingIntent).build())
        }
    }

    companion object {
        /** Deep-link path extra for MainActivity. */
        const val EXTRA_URL = "push_url"
        const val EXTRA_NOTIFICATION_ID = "push_notification_id"
    }
}
