/*
 * Loads the watchlist and shows each starred player as a tappable person row, sectioned by state:
 * a live match, a match scheduled today, a recent result, or none. Rows collect in card until the
 * state changes, and then flush() writes a heading with the count and one people card. Sections
 * therefore follow runs of consecutive entries, and a state that comes back later in the list gets
 * a second section. Each row's text comes from line() and its badge from statePill(), and both
 * pick the same highest-ranked signal.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.coreAt
import com.zenvotor.app.core.hhmm
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * "Nobody starred yet" — the starred players, grouped by what they are doing now.
 * Each row carries a compact live/today/recent line.
 */
class FavouritesScreen(ctx: Context, nav: Nav) : ApiScreen(ctx, "favourites", "Nobody starred yet", nav) {
    override val subtitle = "Players you star — live matches, today's games, latest results."
    override val heroArt = R.drawable.trace_bg_1
    override fun load(then: (Api.Res) -> Unit) { Api.watchlist(ctx, then) }

    /**
     * Returns null when the body or its entries array is missing, and an empty string once
     * something has been drawn.
     */
    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val j = ok.json ?: return null
        val items = j.optJSONArray("entries") ?: return null
        // An empty entries array draws only the empty-state card; the counts block and the limit
        // hint are skipped.
        if (items.length() == 0) {
            into.addView(
                uiPartEmpty(
                    ctx, R.drawable.ic_star_line, "Nobody starred yet",
                    "Star a player from the lobby, a bracket or a match screen, and their live matches and last results show up here.",
                ) as View,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) }
            )
            return ""
        }
        val counts = j.optJSONObject("counts")
        var group = ""
        val card = ArrayList<View>()
        // Emits the pending section. The first heading gets 18 dp of top space and later ones 24
        // dp. The people card gets a copy of card, because card is cleared right after.
        fun flush() {
            if (card.isEmpty()) return
            into.addView(dsCountHead(ctx, group, card.size, topDp = if (into.childCount == 0) 18 else 24))
            addPeopleCard(into, card.toList(), 0)
            card.clear()
        }
        for (i in 0 until items.length()) {
            val e = items.optJSONObject(i) ?: continue
            val live = e.optJSONObject("liveMatch")
            val upcoming = e.optJSONObject("upcomingMatchToday")
            val recent = e.optJSONObject("recentResult")
            // Live outranks upcoming, which outranks recent. An entry with both a live match and a
            // result lands in "Playing now".
            val g = when {
                live != null -> "Playing now"
                upcoming != null -> "Today"
                recent != null -> "Latest"
                else -> "Quiet"
            }
            // group starts empty, so the first entry's flush() does nothing and only sets the
            // group.
            if (g != group) { flush(); group = g }
            val name = str(e, "displayName") ?: str(e, "username") ?: "—"
            card.add(
                personRow(
                    ctx, name, line(live, upcoming, recent), 0x99FFFFFF.toInt(),
                    avatarUrl = str(e, "avatarUrl"), country = str(e, "country"),
                    accent = if (live != null) 0xFFFE5C5D.toInt() else null,
                    trailing = statePill(live, upcoming, recent),
                ) {
                    // nav is copied to a local so that its null check holds. Without both a nav
                    // and a userId the tap does nothing.
                    val n = nav
                    val id = str(e, "userId")
                    if (id != null && n != null) n.push(PlayerScreen(ctx, n, id, name, "favourites"))
                }
            )
        }
        // The loop flushes only on a change of state, so the last section is emitted here.
        flush()
        // Falls back to the number of entries when counts or its total field is missing. For
        // example, five entries and no counts give 5, which shows the hint.
        val total = counts?.optInt("total", items.length()) ?: items.length()
        // The hint text spells out 5, the same value as FAVOURITES_SOFT_LIMIT, so both must change
        // together.
        if (total >= FAVOURITES_SOFT_LIMIT) {
            val hint = dsFactRow(ctx, R.drawable.ic_star, "$total of 5 starred — remove one before adding another.", 0xFFFCCB4F.toInt())
            into.addView(
                uiSettingCard(ctx, listOf(hint)) as View,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(24) }
            )
        }
        return ""
    }

    /** LIVE / today-time / latest result mini-badge; null when there's no signal. */
    private fun statePill(live: JSONObject?, upcoming: JSONObject?, recent: JSONObject?): View? = when {
        live != null -> dsStatusPill(ctx, null, "LIVE", 0xFFFE5C5D.toInt())
        // An upcoming match whose scheduledAt does not parse gets no pill. Otherwise the pill
        // shows its time of day in the system zone.
        upcoming != null -> parseIso(str(upcoming, "scheduledAt"))?.let { ms ->
            dsStatusPill(ctx, R.drawable.ic_clock, hhmm(coreAt(ms, CoreZone.system())), 0xFF22D3EE.toInt())
        }
        recent != null -> {
            // Any outcome other than "won", including a missing one, shows as Lost in red.
            val won = str(recent, "outcome") == "won"
            dsStatusPill(ctx, null, if (won) "Won" else "Lost", if (won) 0xFF22C55E.toInt() else 0xFFFE5C5D.toInt())
        }
        else -> null
    }

    /**
     * Missing parts drop out of the " · " join. A live match with tournamentName "Open", no stage
     * and opponent "Ana" gives "Open · vs Ana".
     */
    private fun line(live: JSONObject?, upcoming: JSONObject?, recent: JSONObject?): String = when {
        live != null -> listOfNotNull(
            str(live, "tournamentName") ?: "In a match",
            str(live, "stageLabel"),
            str(live, "opponentDisplayName")?.let { "vs $it" },
        ).joinToString(" · ")
        upcoming != null -> listOfNotNull(
            str(upcoming, "tournamentName") ?: "Playing today",
            str(upcoming, "stageLabel"),
            str(upcoming, "opponentDisplayName")?.let { "vs $it" },
        ).joinToString(" · ")
        // A result line is made of the score, the opponent and the completion time, each left out
        // when absent.
        recent != null -> {
            val won = str(recent, "outcome") == "won"
            listOfNotNull(
                resultScore(recent.optJSONObject("score"), won),
                str(recent, "opponentDisplayName")?.let { "vs $it" },
                fmtWhen(str(recent, "completedAt")),
            ).joinToString(" · ")
        }
        else -> "No matches lately"
    }

    /**
     * Returns null unless both leg counts are numbers.
     */
    private fun resultScore(score: JSONObject?, won: Boolean): String? {
        val p1 = (score?.opt("p1Legs") as? Number)?.toInt() ?: return null
        val p2 = (score?.opt("p2Legs") as? Number)?.toInt() ?: return null
        // The order is set by the outcome, not by seat. With p1 2 and p2 3, a win reads "3–2" and
        // a loss "2–3".
        val hi = maxOf(p1, p2); val lo = minOf(p1, p2)
        return if (won) "$hi–$lo" else "$lo–$hi"
    }

    private companion object {
        const val FAVOURITES_SOFT_LIMIT = 5
    }
}
