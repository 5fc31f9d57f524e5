package com.zenvotor.app.ui

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Opens a full-screen, looping video player for the given URL. Does nothing when
 * the URL is blank or no Activity can be found behind this context.
 */
fun Context.openTraceVideo(
    url: String?,
) {
    if (url.isNullOrBlank()) return
    // Walks the ContextWrapper chain, because the Dialog needs an Activity window to attach to.
    val activityContext = generateSequence(this) { (it as? ContextWrapper)?.baseContext }
        .firstOrNull { it is Activity } ?: return

    val player = ExoPlayer.Builder(activityContext).build()
    val playerView = PlayerView(activityContext).apply {
        this.player = player
        useController = true
        setBackgroundColor(android.graphics.Color.BLACK)
        setShutterBackgroundColor(android.graphics.Color.BLACK)
    }
    val closeButton = TextView(activityContext).apply {
        text = "✕"
        setTextColor(android.graphics.Color.WHITE)
        textSize = 22f
        gravity = Gravity.CENTER
        // Translucent black (alpha 0x66) keeps the close mark readable over bright frames.
        setBackgroundColor(0x66000000)
        contentDescription = "Close"
    }
    val root = FrameLayout(activityContext).apply {
        setBackgroundColor(android.graphics.Color.BLACK)
        addView(playerView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        addView(closeButton, FrameLayout.LayoutParams(
            dp(activityContext, 44),
            dp(activityContext, 44),
            Gravity.TOP or Gravity.END,
        ).apply {
            topMargin = dp(activityContext, 24)
            rightMargin = dp(activityContext, 16)
        })
    }
    val dialog = Dialog(activityContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
        setContentView(root)
    }
    closeButton.setOnClickListener { dialog.dismiss() }
    val hostActivity = activityContext as Activity
    // The dialog is dismissed when its host Activity is destroyed, so it never outlives that window.
    val hostCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(activity: Activity) {
            if (activity === hostActivity) dialog.dismiss()
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
    hostActivity.application.registerActivityLifecycleCallbacks(hostCallbacks)
    // Every dismissal, whether by the close button, by back or by the host being destroyed,
    // releases the player, so it never outlives the dialog.
    dialog.setOnDismissListener {
        hostActivity.application.unregisterActivityLifecycleCallbacks(hostCallbacks)
        player.release()
    }

    player.setMediaItem(MediaItem.fromUri(url))
    // Loops the single item indefinitely.
    player.repeatMode = Player.REPEAT_MODE_ONE
    // Set before prepare so playback starts as soon as the item is ready, with no separate play
    // call.
    player.playWhenReady = true
    player.prepare()
    dialog.show()
}

/** [openTraceVideo] in the form FeedScreen calls it. */
@JvmName("openTraceVideoFor")
internal fun openTraceVideo(ctx: Context, url: String?) = ctx.openTraceVideo(url)
