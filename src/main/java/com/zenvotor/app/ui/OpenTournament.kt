package com.zenvotor.app.ui

import android.content.Context

// Moved out of PlayerProfile.kt, which waits in pending, for the event screens that open
// tournaments through it.

/**
 * Opens a tournament: completed or in-session events go to [LiveScreen],
 * the rest to the online or offline event screen depending on [mode].
 */
fun openTournament(
    ctx: Context, nav: Nav?, id: String, name: String, status: String?, mode: String, backTo: String,
) {
    // Without a nav, tapping does nothing.
    nav ?: return
    if (status == "completed" || status == "in_session") {
        nav.push(LiveScreen(ctx, nav, id, name, backTo))
    } else if (mode == "online") {
        nav.push(EventScreen(ctx, nav, id, name))
    } else {
        nav.push(OfflineEventScreen(ctx, nav, id, name, backTo))
    }
}
