/*
 * Shows one player's matches for a single mode. load() first draws the header and a loading
 * skeleton, then requests the matches with the ALL_MATCHES value. When the reply arrives it
 * redraws the header and adds one of three things: a retry panel on error, an empty message, or
 * groups built by renderMatchGroups. head() clears the body, so it must run before anything else
 * is added.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.net.Api
import org.json.JSONArray

/**
 * A player's matches in one mode, grouped by tournament, with a
 * Friendly block for matches outside any event.
 */
class PlayerMatchesScreen(
    ctx: Context, private val nav: Nav?,
    private val userId: String, private val playerName: String, private val mode: String,
) : Screen(ctx) {
    override val parentTitle: String get() = "profile"
    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Every call to view() starts a new load into the same body, so the screen refetches each time
     * it is shown.
     */
    override fun view(): View { load(); return screenScroll(ctx, body) }

    private fun head() {
        // Clearing here removes the skeleton and any earlier result, so header rows are never
        // duplicated on reload or retry.
        body.removeAllViews()
        body.addView(glTitle(ctx, if (mode == "online") "Online matches" else "Offline matches"))
        val sub = ctx.label(playerName, 13f, 0x99FFFFFF.toInt())
        sub.oneLine()
        sub.setPadding(ctx.dp(4), 0, 0, 0)
        body.addView(sub)
        body.addView(View(ctx), LinearLayout.LayoutParams(-1, ctx.dp(16)))
    }

    private fun load() {
        head()
        body.addView(glSkeletonGroup(ctx, 5, 68), LinearLayout.LayoutParams(-1, -2))
        // The callback calls head() again to drop the skeleton; Retry calls load(), which shows
        // the skeleton again before refetching.
        Api.playerMatchesByMode(ctx, userId, mode, ALL_MATCHES) { r ->
            head()
            when (r) {
                is Api.Res.Err -> body.addView(ctx.glEmpty("Couldn't load matches", "Retry") { load() })
                is Api.Res.Ok -> {
                    // A missing or non-array "matches" field counts as an empty list and shows the
                    // empty message.
                    val list = r.json?.optJSONArray("matches") ?: JSONArray()
                    if (list.length() == 0) {
                        body.addView(ctx.glEmpty("No matches yet"))
                    } else {
                        renderMatchGroups(ctx, nav, body, list, mode, "matches")
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Sent as the count argument of every matches request from this screen.
         */
        const val ALL_MATCHES = 50
    }
}
