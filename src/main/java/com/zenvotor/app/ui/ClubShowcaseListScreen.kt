/*
 * Shows one club's full list of players, ranking or nights, with `kind` choosing both the API call
 * in `load` and the branch in `fill`. The `ApiScreen` base class takes the screen through its
 * steps: `header` draws the title, `loading` shows placeholders while `load` runs, then `fill`
 * renders a successful response or `failed` draws an error. Each branch reads its own top-level
 * JSON array and treats a missing array as empty. Tapping a player row pushes a `PlayerScreen`
 * onto `nav`, and tapping a night row goes through `openClubNight`.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.clubMemberOrder
import com.zenvotor.app.core.clubNightsSplit
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * "Players" / "Ranking" / "Nights" full-list screens for one club.
 * - players: every member, ordered by role so captains/officers come first
 * - ranking: every ranked row
 * - nights: upcoming nights first, then the history
 */
class ClubShowcaseListScreen(
    ctx: Context,
    nav: Nav,
    private val clubId: String,
    private val clubName: String,
    private val kind: String, // "players" | "ranking" | "nights"
) : ApiScreen(ctx, "", "", nav) {
    override val hideKeyboardOnDrag = true
    override val showsStatus = false

    override fun header(into: LinearLayout) {
        // The club name sits above the page title as a small label, with a little left and top
        // padding so it lines up with the title.
        into.addView(ctx.uiKicker(clubName).apply { setPadding(ctx.dp(2), ctx.dp(10), 0, 0) })
        into.addView(
            dsPageTitle(
                ctx,
                when (kind) {
                    "ranking" -> "Ranking"
                    "nights" -> "Club nights"
                    else -> "Players"
                },
                when (kind) {
                    "ranking" -> "Points from finished ranked nights."
                    "nights" -> "Nights the club has announced and played."
                    else -> "Captains and officers first, then everyone else."
                },
            ),
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ctx.dp(8) },
        )
    }

    /**
     * Draws four skeleton bars as placeholders; the first has an 8dp top margin and the rest have
     * 10dp.
     */
    override fun loading(into: LinearLayout) {
        repeat(4) { i ->
            into.addView(
                uiSkeleton(ctx, 60, 16),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(if (i == 0) 8 else 10) },
            )
        }
    }

    /**
     * Draws its own error view, whose retry button calls `reload()`, and returns true after doing
     * so.
     */
    override fun failed(into: LinearLayout, err: Api.Res.Err): Boolean {
        into.addView(ctx.uiErrorState(retry = { reload() }), LinearLayout.LayoutParams(-1, -2))
        return true
    }

    /**
     * Any `kind` other than "ranking" or "nights" falls through to `clubPublic`, which matches the
     * "Players" fallback in `header`.
     */
    override fun load(then: (Api.Res) -> Unit) = when (kind) {
        "ranking" -> Api.clubRanking(ctx, clubId, then)
        "nights" -> Api.clubTournaments(ctx, clubId, then)
        else -> Api.clubPublic(ctx, clubId, then)
    }

    /**
     * Layout params with full width, height that wraps the content, and the given top margin in
     * dp.
     */
    private fun gap(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(top) }

    /**
     * Does nothing when `userId` is null or `nav` is null.
     */
    private fun openPlayer(userId: String?, who: String) {
        userId ?: return
        nav?.let { n -> n.push(PlayerScreen(ctx, n, userId, who, from = "club")) }
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // A response without JSON returns null before anything is drawn; every other path reaches
        // the `""` return at the end.
        val j = ok.json ?: return null
        when (kind) {
            "ranking" -> {
                val rows = j.optJSONArray("items") ?: JSONArray()
                if (rows.length() == 0) {
                    into.addView(
                        ctx.uiPartEmpty(R.drawable.ic_trophy, "No ranked nights yet.", null),
                        gap(12),
                    )
                } else {
                    // Passing the full row count as the limit makes the table show every ranked
                    // row.
                    into.addView(
                        clubRankingTable(ctx, rows, rows.length()) { uid, who ->
                            openPlayer(uid, who)
                        },
                        gap(8),
                    )
                }
            }

            "nights" -> {
                val arr = j.optJSONArray("tournaments") ?: JSONArray()
                // Entries that are not objects are dropped here, so the indices used below point
                // into `vs`, not `arr`.
                val vs = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                // Passes parallel lists of status and start time, and gets back two lists of
                // indices into `vs`. A start time that is missing or cannot be parsed is passed as
                // `Long.MAX_VALUE`.
                val (up, done) = clubNightsSplit(
                    vs.map { it.str("status").orEmpty() },
                    vs.map { parseIso(it.str("scheduledStartAt")) ?: Long.MAX_VALUE },
                )
                if (up.isEmpty() && done.isEmpty()) {
                    into.addView(
                        ctx.uiPartEmpty(R.drawable.ic_calendar, "No club nights yet.", null),
                        gap(12),
                    )
                } else {
                    if (up.isNotEmpty()) {
                        into.addView(ctx.dsCountHead("Coming up", up.size))
                        // The first row sits directly under its heading with no margin; each later
                        // row gets a 10dp gap.
                        up.forEachIndexed { i, idx ->
                            into.addView(
                                clubNightRow(ctx, vs[idx]) { openClubNight(ctx, nav, vs[idx]) },
                                gap(if (i == 0) 0 else 10),
                            )
                        }
                    }
                    if (done.isNotEmpty()) {
                        into.addView(ctx.dsCountHead("History", done.size))
                        done.forEachIndexed { i, idx ->
                            into.addView(
                                clubNightRow(ctx, vs[idx]) { openClubNight(ctx, nav, vs[idx]) },
                                gap(if (i == 0) 0 else 10),
                            )
                        }
                    }
                }
            }

            else -> {
                val arr = j.optJSONArray("members") ?: JSONArray()
                val ms = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                // Returns indices into `ms` built from the role strings; a member without a role
                // is passed as an empty string.
                val order = clubMemberOrder(ms.map { it.str("role").orEmpty() })
                val card = listCard(ctx)
                var drawn = 0
                // lowercased display name -> row, for the search filter
                val searchers = ArrayList<Pair<String, View>>()
                for (i in order) {
                    val row = clubPlayerRow(ctx, ms[i], onTap = { uid, who -> openPlayer(uid, who) })
                    // `drawn` is zero only for the first row, so a divider goes before every row
                    // except the first.
                    if (drawn++ > 0) card.addView(rowDivider(ctx))
                    card.addView(row)
                    // Each name is lowercased once here; a member without a display name is stored
                    // as "", so they are shown only when the query is empty.
                    searchers += (ms[i].str("displayName").orEmpty().lowercase()) to row
                }
                // The search field appears only when there are more than 20 members: 21 members
                // shows it, 20 does not.
                if (ms.size > 20) {
                    into.addView(
                        UiSearchField(ctx, "Search players") { q ->
                            val s = q.lowercase()
                            for ((name, v) in searchers) {
                                // The filter hides only rows, not the dividers between them. The
                                // match is a case-insensitive substring, so "ann" matches
                                // "Joanna".
                                v.visibility = if (s.isEmpty() || name.contains(s)) View.VISIBLE else View.GONE
                            }
                        },
                        gap(8),
                    )
                }
                into.addView(card, gap(10))
            }
        }
        return ""
    }
}
