package com.zenvotor.app.push

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.zenvotor.app.Config
import com.zenvotor.app.net.Api
import com.google.firebase.messaging.FirebaseMessaging

/**
 * FCM wiring: obtains the device token and registers it for the signed-in user.
 */
object Push {
    const val CHANNEL_ID = "zenvotor"
    /**
     * This request code identifies the permission result in the activity callback.
     */
    const val REQ_NOTIFICATIONS = 4204

    private const val PREFS = "zenvotor_push"
    private const val K_TOKEN = "fcm_token"
    private const val K_ASKED = "asked_permission"

    /** The notification channel (Android O+). Idempotent. */
    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // An existing channel is left untouched, so later changes to its name or importance do not
        // reach installed devices.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Zenvotor", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Matches, events, clubs and messages"
            }
        )
    }

    /**
     * Ask POST_NOTIFICATIONS if it hasn't been granted and we haven't asked before.
     */
    fun askPermissionOnce(activity: Activity) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT < 33) return
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(K_ASKED, false)) return
        // The flag is written before the prompt. A denied or dismissed request is therefore never
        // shown again.
        prefs.edit().putBoolean(K_ASKED, true).apply()
        activity.requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQ_NOTIFICATIONS,
        )
    }

    /** Fetch this device's FCM token and register it with the signed-in user. No-op while signed
     *  out. */
    fun register(ctx: Context) {
        // The channel is created even while signed out, so incoming messages can still be shown.
        ensureChannel(ctx)
        if (!Config.signedIn(ctx)) return
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result else null
                // A failed fetch or a blank token registers nothing.
                if (!token.isNullOrBlank()) send(ctx.applicationContext, token)
            }
        } catch (_: Throwable) {
            // Firebase unavailable — push stays off.
        }
    }

    /** FCM rotated the token; persist it and, if signed in, re-register it. */
    fun onNewToken(ctx: Context, token: String) {
        // The token is stored even while signed out so forget() can find it later.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(K_TOKEN, token).apply()
        if (Config.signedIn(ctx)) send(ctx, token)
    }

    private fun send(ctx: Context, token: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(K_TOKEN, token).apply()
        // Example: "Google Pixel 7", trimmed and capped at 200 characters.
        val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(200)
        // The result is ignored; a failed registration is not retried here.
        Api.pushTokenRegister(ctx, token, device, appVersion(ctx)) { _ -> }
    }

    /** Drop this device's token from the server and clear local state. */
    fun forget(ctx: Context) {
        // With no stored token, forget() returns early and the FCM token is not deleted.
        val token = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_TOKEN, null) ?: return
        // The server removal runs only while signed in, but the local token is cleared either way.
        if (Config.signedIn(ctx)) Api.pushTokenRemove(ctx, token) { _ -> }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(K_TOKEN).apply()
        // Deleting the FCM token makes a later register() obtain a fresh token.
        try { FirebaseMessaging.getInstance().deleteToken() } catch (_: Throwable) {}
    }

    /**
     * A failed lookup, like a missing versionName, yields null.
     */
    private fun appVersion(ctx: Context): String? = try {
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
    } catch (_: Throwable) { null }
}
