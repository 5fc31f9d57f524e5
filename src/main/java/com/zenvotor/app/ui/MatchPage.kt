package com.zenvotor.app.ui

import android.content.Context
import com.zenvotor.app.core.mcHasPage
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

/**
 * Opens the match page when the match belongs to a tournament. Without a known tournament id the
 * match is read first; if it has a tournament and its game mode has a page, that page opens,
 * otherwise [fallback] runs, or the match statistics screen opens when there is none.
 */
fun openMatchPage(
    ctx: Context,
    nav: Nav?,
    matchId: String,
    tournamentId: String?,
    backTo: String,
    fallback: (() -> Unit)? = null,
) {
    // Without a navigator nothing opens, not even the fallback.
    if (nav == null) return
    val openStats: () -> Unit = fallback ?: {
        nav.push(MatchStatsScreen(ctx, nav, matchId, "", null, "match", null, backTo))
    }
    // A known tournament id skips the network read.
    if (!tournamentId.isNullOrBlank()) {
        nav.push(MatchPageScreen(ctx, nav, tournamentId, matchId, onBack = backTo))
        return
    }
    Api.matchRead(ctx, matchId) { r ->
        val j = (r as? Api.Res.Ok)?.json
        val tid = j?.str("tournamentId")
        val mode = j?.str("gameMode")
        if (tid != null && mcHasPage(mode)) {
            nav.push(MatchPageScreen(ctx, nav, tid, matchId, onBack = backTo))
        } else {
            openStats()
        }
    }
}
