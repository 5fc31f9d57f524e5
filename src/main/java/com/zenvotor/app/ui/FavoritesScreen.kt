/*
 * Shows the matches of players the viewer follows, fetched through Api.favoriteMatches and drawn
 * by ApiScreen's load and fill hooks. load asks for the first page of the current section and
 * player filter. fill rebuilds the whole view: player chips, section tabs with counts, the match
 * rows, and a "Show more" button that fetches later pages by cursor and appends them to the same
 * list. Chips and tabs change section or player and call reload(). fill and the button's callback
 * share generation, pagedMore and cursor, which decide whether a late page or an auto-refresh may
 * touch the screen.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.util.Locale
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Matches of the players the viewer has starred, in three sections:
 * upcoming, live and results.
 */
class FavoritesScreen(ctx: Context, nav: Nav) : ApiScreen(ctx, "favourites", "Follow players to see their matches", nav) {
    override val heroArt: Int get() = R.drawable.trace_bg_1
    override val subtitle: String
        get() = "Players you star — live matches, upcoming games, latest results."
    /**
     * One of the three tab keys. It is sent with every request together with player, so changing
     * either one is followed by reload() to keep the tabs and rows in step.
     */
    private var section = "upcoming"
    private var player: String? = null
    /**
     * The nextCursor from the last page loaded; null means there is no further page.
     */
    private var cursor: String? = null
    // Set when a follow-up page loads, so the auto-refresh in [onShow] stops
    // replacing what's on screen out from under the user.
    private var pagedMore = false
    // Bumped on every first-page fill, so a "Show more" page from an earlier list is dropped.
    private var generation = 0

    override fun onShow() {
        super.onShow()
        autoRefresh(20_000) { !pagedMore }
    }

    override fun onHide() {
        stopAutoRefresh()
    }

    override fun load(then: (Api.Res) -> Unit) {
        // A null cursor asks for the first page; moreButton passes the stored cursor instead.
        Api.favoriteMatches(ctx, section, player, null, then)
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // Both resets run on every fill, because a fresh first page is now on screen. Auto-refresh
        // may resume, and bumping generation makes any "Show more" request still in flight for the
        // old list discard its result.
        pagedMore = false
        generation++
        val json = ok.json ?: return null

        val players = json.optJSONArray("players") ?: JSONArray()
        if (players.length() == 0) {
            into.addView(
                glEmpty(ctx, "Follow players to see their matches"),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) }
            )
            into.addView(glFoot(ctx, "Star a player on their profile — their upcoming games, live matches and results show up here."))
            return ""
        }

        // Followed-person chips: a single tap filters the list to that player, tap
        // again to clear it. A live player leads with ●.
        val pills = UiFlowRow(ctx, dp(ctx, 8), dp(ctx, 8))
        for (i in 0 until players.length()) {
            val p = players.optJSONObject(i) ?: continue
            val userId = p.str("userId") ?: continue
            val name = p.str("displayName") ?: p.str("username") ?: "Player"
            // Compares against the current filter, so at most one chip shows as selected.
            val selected = userId == player
            val live = p.optBoolean("live", false)
            // A tap toggles the chip: on the selected chip it clears the filter, on any other chip
            // it sets the filter. Only the selected chip gets the extra clear action. Every path
            // ends in reload().
            pills.addView(
                uiFilterPill(
                    ctx, (if (live) "● " else "") + name,
                    p.str("countryCode"), selected, true,
                    if (selected) ({ player = null; reload() }) else null
                ) { player = if (selected) null else userId; reload() }
            )
        }
        into.addView(pills, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })

        // Missing counts show as 0 on each tab. For example, {"live":2} gives "Upcoming 0", "Live
        // 2", "Results 0".
        val counts = json.optJSONObject("counts")
        into.addView(
            UiTopTabs(
                ctx,
                listOf(
                    "upcoming" to "Upcoming ${counts?.optInt("upcoming", 0) ?: 0}",
                    "live" to "Live ${counts?.optInt("live", 0) ?: 0}",
                    "results" to "Results ${counts?.optInt("results", 0) ?: 0}"
                ),
                section,
                onPick = { s ->
                    if (s != section) {
                        section = s
                        reload()
                    }
                }
            ),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 24) }
        )

        val items = json.optJSONArray("items") ?: JSONArray()
        if (items.length() == 0) {
            // Any section other than live or results gets the upcoming message.
            val msg = when (section) {
                "live" -> "Nobody is playing right now"
                "results" -> "No results yet"
                else -> "Nothing coming up"
            }
            into.addView(
                glEmpty(ctx, msg),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) }
            )
            return ""
        }

        val list = glGroup(ctx, emptyList(), inset = 14)
        addRows(list, items)
        into.addView(list, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
        // Set after the first page's rows and before moreButton, which reads it to decide whether
        // to add the button at all.
        cursor = json.str("nextCursor")
        moreButton(into, list)
        return ""
    }

    private fun moreButton(into: LinearLayout, list: LinearLayout) {
        if (cursor == null) return
        // Declared first so the click listener can refer to the button itself when disabling or
        // hiding it.
        lateinit var more: View
        more = uiTertiary(ctx, "Show more") {}
        more.setOnClickListener {
            val cur = cursor ?: return@setOnClickListener
            // Remembers which fill this click belongs to.
            val gen = generation
            // Disabled while the request is pending so a second tap can't append the same page
            // twice. It is re-enabled on every reply, failures included.
            more.isEnabled = false
            Api.favoriteMatches(ctx, section, player, cur) { r ->
                more.isEnabled = true
                // A failed reply changes neither the list nor the cursor, so tapping again retries
                // the same page.
                val page = (r as? Api.Res.Ok)?.json ?: return@favoriteMatches
                // If fill ran since the click, this list was thrown away, and the page is dropped.
                if (gen != generation) return@favoriteMatches
                pagedMore = true
                addRows(list, page.optJSONArray("items") ?: JSONArray())
                cursor = page.str("nextCursor")
                // On the last page the button goes away.
                if (cursor == null) more.visibility = View.GONE
            }
        }
        into.addView(more, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
    }

    private fun addRows(list: LinearLayout, items: JSONArray) {
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // A separator goes before every row except the list's first, so appended pages
            // continue the pattern. Its height is at least 1 px, even where 0.5 dp rounds to 0.
            if (list.childCount > 0) list.addView(View(ctx).apply { setBackgroundColor(GL.SEP) }, LinearLayout.LayoutParams(-1, max(1, dp(ctx, 0.5))).apply { leftMargin = dp(ctx, 14) })
            list.addView(card(item), LinearLayout.LayoutParams(-1, -2))
        }
    }

    /** One row: a calendar row with a "Registered" pill for an event the player
     *  entered, otherwise a match row with both faces and, once started, the score. */
    private fun card(item: JSONObject): View {
        val tournament = item.optJSONObject("tournament")
        val event = item.str("kind") == "event"
        val player = item.optJSONObject("player")
        val opponent = item.optJSONObject("opponent")
        val meName = player?.str("displayName") ?: "Player"
        val opponentName = opponent?.str("displayName") ?: "Opponent TBD"
        // Falls back to the tournament's start when the item has no time of its own.
        val when_ = item.str("scheduledAt") ?: tournament?.str("startsAt")
        val status = item.str("status")

        // Caption: timing, event, stage, board and host on one line, then the player's average.
        val board = item.optJSONObject("board")?.let { it.str("name") ?: it.optInt("number", 0).takeIf { n -> n > 0 }?.let { n -> "Board $n" } }
        val avgs = item.optJSONObject("averages")
        // For events this is "Starts <time>" or "Registered". Live matches get nothing. Finished
        // ones get the completion time. Others get the scheduled time or "Next up".
        val right = when {
            event -> when_?.let { "Starts ${fmtWhen(it)}" } ?: "Registered"
            status == "in_progress" -> null
            status == "completed" || status == "forfeited" -> item.str("completedAt")?.let { fmtWhen(it) }
            else -> when_?.let { fmtWhen(it) } ?: "Next up"
        }
        // Only present when averages has a non-null player value. Locale.ROOT keeps the decimal
        // point, so 45.678 becomes "Avg 45.7".
        val stats = avgs?.takeIf { !it.isNull("player") }?.let {
            "Avg " + String.format(Locale.ROOT, "%.1f", it.optDouble("player"))
        }
        // Empty parts are skipped. For example, "Next up", "Open" and "Board 2" with stats give
        // "Next up · Open · Board 2 · Avg 45.7". If nothing is present, the caption is null.
        val caption = listOfNotNull(
            listOfNotNull(right, tournament?.str("name"), item.str("stageLabel"), board,
                item.optJSONObject("host")?.str("name")).joinToString(" · ").ifEmpty { null },
            stats
        ).joinToString(" · ").takeIf { it.isNotEmpty() }

        if (event) {
            return glRow(
                ctx, iconRes = R.drawable.ic_calendar, iconFill = 0xFF9B6BFF.toInt(),
                title = meName, sub = caption, value = "Registered",
                valueColor = 0xFF22D3EE.toInt()
            ) { open(item) }
        }

        val score = item.optJSONObject("score")
        val live = status == "in_progress"
        val finished = status == "completed" || status == "forfeited"
        // Scores show only for live or finished matches, and a missing side reads "0".
        val you = score?.takeIf { live || finished }?.optInt("player", 0)?.toString()
        val opp = score?.takeIf { live || finished }?.optInt("opponent", 0)?.toString()
        // Outcome: 1 won, 2 lost, 0 otherwise.
        val outcome = when (item.str("outcome")) {
            "won" -> 1
            "lost" -> 2
            else -> 0
        }
        val meFace = faceWithFlag(
            ctx, meName, 28,
            player?.str("avatarUrl"), player?.str("countryCode")
        )
        // With no opponent object there is no face, and the name reads "Opponent TBD". The face
        // key falls back to the name when userId is absent.
        val oppFace = opponent?.let { o ->
            personFace(ctx, opponentName, 28, o.str("avatarUrl"), o.str("userId") ?: opponentName)
        }
        return glMatchRow(ctx, meName, opponentName, you, opp, caption, live, outcome, meFace, oppFace) {
            open(item)
        }
    }

    private fun open(item: JSONObject) {
        // With no nav, no tournament or no tournament id, a tap does nothing.
        val n = nav ?: return
        val tournament = item.optJSONObject("tournament") ?: return
        val tid = tournament.str("id") ?: return
        val matchId = item.str("matchId")
        // Events, and items without a matchId, open the event card. Online tournaments open the
        // match page, and all others open the head-to-head screen.
        if (item.str("kind") == "event" || matchId == null) {
            openEventCard(n, ctx, JSONObject().put("id", tid).put("name", tournament.str("name") ?: "Event"), "favourites")
        } else if (tournament.str("mode") == "online") {
            n.push(MatchPageScreen(ctx, n, tid, matchId))
        } else {
            n.push(HeadToHeadScreen(ctx, n, tid, matchId, tournament.str("name") ?: ""))
        }
    }
}
