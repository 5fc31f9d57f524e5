/*
 * Decides which screens count as active play, and turns the keep-screen-on flag of the hosting
 * Activity's window on or off for any context that wraps that Activity. MainActivity sets
 * backgrounding in its lifecycle callbacks and checks playing on resume. @Volatile makes each
 * thread see the latest write.
 */
package com.zenvotor.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager

import com.zenvotor.app.ui.CricketMatchScreen
import com.zenvotor.app.ui.MatchHost
import com.zenvotor.app.ui.OnlineMatchHost
import com.zenvotor.app.ui.PracticePlayScreen
import com.zenvotor.app.ui.Screen
import com.zenvotor.app.ui.WatchScreen

/** Keeps the display on while playing and releases it otherwise. */
object ScreenAwake {
    @Volatile
    var backgrounding = false

    fun playing(s: Screen?): Boolean = s is MatchHost || s is WatchScreen ||
        s is CricketMatchScreen || s is PracticePlayScreen || s is OnlineMatchHost

    fun set(ctx: Context, on: Boolean) {
        // Unwrap context wrappers until the hosting Activity is found.
        var current: Context? = ctx
        // If the chain ends, or reaches a context that is not a ContextWrapper, current becomes
        // null and the call returns without changing the window.
        while (current != null && current !is Activity) {
            current = (current as? ContextWrapper)?.baseContext
        }
        val win = (current as? Activity)?.window ?: return
        if (on) win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
