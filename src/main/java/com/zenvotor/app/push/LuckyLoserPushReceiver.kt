/*
 * Handles the Join and Decline buttons on lucky-loser push notifications. onReceive maps the
 * broadcast action to a "register" or "cancel" mode and calls Api.luckyLoserMine. It then either
 * replaces the notification with an error message or dismisses it. PushService builds these
 * broadcasts from the constants here and checks declared() before adding the buttons.
 */
package com.zenvotor.app.push

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.zenvotor.app.R
import com.zenvotor.app.core.myLuckyLoserError
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import kotlin.ranges.coerceAtLeast

class LuckyLoserPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val tournamentId = intent.getStringExtra(EXTRA_TOURNAMENT_ID) ?: return
        val mode = when (intent.action) {
            ACTION_JOIN -> "register"
            ACTION_DECLINE -> "cancel"
            else -> return
        }
        // Missing or non-positive numbers become 1, e.g. 0 or -3 gives 1.
        val no = intent.getIntExtra(EXTRA_NO, 1).coerceAtLeast(1)
        val tag = intent.getStringExtra(EXTRA_TAG)
        val app = context.applicationContext
        // goAsync lets the broadcast outlive onReceive; pending.finish() is called once the
        // callback completes, or if the call itself throws.
        val pending = goAsync()
        try {
            Api.luckyLoserMine(app, tournamentId, mode, no) { response ->
                try {
                    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    if (response is Api.Res.Err) {
                        // Prefers the error reason, falling back to the "code" field of the
                        // response body.
                        val message = myLuckyLoserError(response.reason ?: response.body?.str("code"))
                        val notification = Notification.Builder(app, Push.CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_bell)
                            .setContentTitle("Lucky loser")
                            .setContentText(message)
                            .setAutoCancel(true)
                            .build()
                        // Reuses the tag and id 1 of the original push, so the error replaces it;
                        // a missing notification permission is ignored.
                        try { manager?.notify(tag, NOTIFICATION_ID, notification) } catch (_: SecurityException) {}
                    } else {
                        manager?.cancel(tag, NOTIFICATION_ID)
                    }
                } finally {
                    pending.finish()
                }
            }
        } catch (_: Throwable) {
            pending.finish()
        }
    }

    companion object {
        const val ACTION_JOIN = "com.zenvotor.app.LUCKY_LOSER_JOIN"
        const val ACTION_DECLINE = "com.zenvotor.app.LUCKY_LOSER_DECLINE"
        const val EXTRA_TOURNAMENT_ID = "ll_tournament_id"
        const val EXTRA_NO = "ll_no"
        const val EXTRA_TAG = "ll_tag"
        const val NOTIFICATION_ID = 1

        fun declared(ctx: Context): Boolean = try {
            ctx.packageManager.getReceiverInfo(ComponentName(ctx, LuckyLoserPushReceiver::class.java), 0)
            true
        } catch (_: Throwable) { false }
    }
}
