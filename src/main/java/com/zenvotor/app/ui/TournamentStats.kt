package com.zenvotor.app.ui

import android.content.Context

/**
 * Open a tournament's statistics for the given user. Without a signed-in id there is nothing to scope
 * the stats to, so this falls back to the tournament's detail screen instead of a card of zeros.
 */
fun openTournamentStats(
    ctx: Context,
    nav: Nav?,
    userId: String?,
    tournamentId: String,
    name: String,
    where: String,
) {
    // Without a nav there is nothing to push onto, so this does nothing.
    if (nav == null) return
    if (userId.isNullOrBlank()) {
        openTournament(ctx, nav, tournamentId, name, "completed", where, "statistics")
        return
    }
    nav.push(TournamentStatsScreen(ctx, nav, userId, tournamentId, name, where))
}
