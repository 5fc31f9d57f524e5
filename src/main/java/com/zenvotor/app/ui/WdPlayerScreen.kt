/*
 * Shows one player's screen: fill keeps the player object from the load response and draws a hero,
 * a tab strip and the body of the current tab. Each tab fetches its own data the first time it is
 * drawn. Matches arrive in pages of 30 through a cursor and feed both the Matches list and the
 * Stats form row. Stats are fetched per picked period, and standings when they are still unknown.
 * Async callbacks write their results into fields and call redraw, which rebuilds the whole body
 * from those fields.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.WD_STATS_PERIODS
import com.zenvotor.app.core.wdAge
import com.zenvotor.app.core.wdFmt2
import com.zenvotor.app.core.wdMeanOf
import com.zenvotor.app.core.wdPlace
import com.zenvotor.app.core.wdResultFor
import com.zenvotor.app.core.wdStatsPeriod
import com.zenvotor.app.core.wdWinRate
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.WdApi
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

// One player: identity, age, nationality then recent matches grouped per tournament.
class WdPlayerScreen(ctx: Context, nav: Nav, private val pid: Long, private val name: String) : ApiScreen(ctx, "", "", nav) {
    private var player: JSONObject? = null
    /**
     * Tab key: "stats" or "tables" pick those bodies, and any other value falls through to the
     * matches body.
     */
    private var tab = "matches"
    /**
     * Pages are appended in arrival order, and cursor names the next page; null means there is no
     * further page or nothing has loaded yet.
     */
    private val matches = ArrayList<WdEvent>(); private var cursor: String? = null
    /**
     * matchesAsked makes the first page request happen once, whichever of Matches or Stats is
     * opened first; matchesBusy is true while a page request is in flight.
     */
    private var matchesAsked = false; private var matchesBusy = false
    private var period = wdStatsPeriod(0)
    /**
     * Null means the current period has not loaded yet; a period change resets it.
     */
    private var stats: JSONObject? = null
    private var statsFailed = false
    /**
     * Null until the first standings reply; after a failed reply it holds an empty array.
     */
    private var standings: JSONArray? = null

    override fun load(then: (Api.Res) -> Unit) { WdApi.player(ctx, pid, then) }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // Without a player object there is nothing to draw, so null is returned; otherwise an
        // empty string is returned.
        val o = ok.json?.optJSONObject("player") ?: return null
        player = o; draw(into); return ""
    }

    override fun footer(into: LinearLayout) { into.addView(wdSourceLine(ctx)) }

    /**
     * This does nothing before the first successful fill, because there is no player to draw.
     */
    private fun redraw() { if (player == null) return; content.removeAllViews(); draw(content) }

    private fun draw(into: LinearLayout) {
        val p = player ?: return
        into.addView(hero(p), LinearLayout.LayoutParams(-1, -2))
        // A tab switch redraws everything, including the hero, from the current state.
        into.addView(UiTopTabs(ctx, listOf("matches" to "Matches", "stats" to "Stats", "tables" to "Tables"), tab) { k -> tab = k; redraw() },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 8) })
        when (tab) { "stats" -> statsBody(into); "tables" -> tablesBody(into); else -> matchesBody(into) }
    }

    // The player's numbers over the picked period, then the form of their latest finished matches.
    private fun statsBody(into: LinearLayout) {
        // The first matches page is requested here as well, so the form row has data even if the
        // Matches tab was never opened.
        if (!matchesAsked) { matchesAsked = true; more() }
        // Choosing a period clears the old numbers and the failure flag, so the redraw shows the
        // skeleton and fetches that period.
        into.addView(SegmentRow(ctx, WD_STATS_PERIODS.mapIndexed { i, n -> wdStatsPeriod(i) to n }, period, true) { k ->
            period = k; stats = null; statsFailed = false; redraw() }, LinearLayout.LayoutParams(-1, -2))
        val s = stats
        if (s == null) {
            if (statsFailed) {
                // Retry clears the flag, and the redraw then issues a new request.
                into.addView(uiErrorState(ctx) { statsFailed = false; redraw() }, wdGap(ctx, 24))
                return
            }
            into.addView(uiSkeleton(ctx, 120, 18), LinearLayout.LayoutParams(-1, dp(ctx, 120)).apply { topMargin = dp(ctx, 12) })
            val asked = period
            // The reply is used only if the period has not changed since the request, so a late
            // reply cannot overwrite another period. An Ok reply without JSON becomes an empty
            // object, which shows 0 matches rather than a spinner.
            WdApi.playerStats(ctx, pid, asked) { r -> if (asked == period) { val ok = r as? Api.Res.Ok; if (ok != null) stats = ok.json ?: JSONObject() else statsFailed = true; redraw() } }
            return
        }
        val n = s.optInt("matches", 0)
        val avgs = s.optJSONArray("averages") ?: JSONArray()
        into.addView(card(ctx).apply {
            addView(ctx.wdFact("Matches", n.toString()))
            addView(ctx.wdFact("Win rate", wdWinRate(s.optInt("wins", 0), n)))
            // Null entries stay in the list in their positions. When wdMeanOf yields null, the
            // fact shows a dash.
            addView(ctx.wdFact("3-dart average", wdMeanOf((0 until avgs.length()).map { if (avgs.isNull(it)) null else avgs.optDouble(it) })?.let { wdFmt2(it) } ?: "\u2014"))
        }, wdGap(ctx, 12))
        // The form uses the matches already paged in. Each match for which wdResultFor gives null
        // is dropped.
        val form = matches.mapNotNull { wdResultFor(pid, it.home.id, it.away.id, it.winnerCode, it.finished) }
        if (form.isNotEmpty()) {
            into.addView(dsCountHead(ctx, "Form", null))
            into.addView(ctx.wdFormRow(form, Gravity.START), LinearLayout.LayoutParams(-1, -2))
        }
    }

    // The tables the player stands in, with their place; a row opens the whole table.
    private fun tablesBody(into: LinearLayout) {
        val st = standings
        if (st == null) {
            into.addView(uiSkeleton(ctx, 68, 16), LinearLayout.LayoutParams(-1, dp(ctx, 68)))
            // A failed or malformed reply becomes an empty array, so the next draw shows the empty
            // state rather than the skeleton.
            WdApi.playerStandings(ctx, pid) { r -> standings = (r as? Api.Res.Ok)?.json?.optJSONArray("standings") ?: JSONArray(); redraw() }
            return
        }
        val rows = (0 until st.length()).mapNotNull { st.optJSONObject(it) }.map { t ->
            val title = str(t, "name") ?: "Table"
            dsListRow(ctx, wdLogo(ctx, title, 44, str(t, "logoUrl")), title, wdPlace(t.optInt("position"))) {
                // The table opens with this player's id as its highlight.
                nav?.let { n -> n.push(WdTableScreen(ctx, n, t.optLong("seasonId"), title, pid)) }
            }
        }
        if (rows.isEmpty()) into.addView(uiPartEmpty(ctx, R.drawable.ic_trophy, "No tables yet", "The tables this player stands in show up here."), wdGap(ctx, 24))
        else { into.addView(dsCountHead(ctx, "Tables", rows.size)); into.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2)) }
    }

    private fun more() {
        // Both the Matches and Stats bodies call this, so the flag stops two requests from
        // overlapping for the same cursor.
        if (matchesBusy) return
        matchesBusy = true
        WdApi.playerMatches(ctx, pid, 30, cursor) { r ->
            matchesBusy = false
            (r as? Api.Res.Ok)?.json?.let { x ->
                x.optJSONArray("events")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { matches += WdEvent(it) } }
                // A missing, JSON-null or blank cursor ends paging. That hides Show more, and the
                // header then shows the total count.
                cursor = if (x.has("nextCursor") && !x.isNull("nextCursor")) x.optString("nextCursor").takeIf { it.isNotBlank() } else null
            }
            // The screen redraws even on failure. The cursor is unchanged, so Show more can retry;
            // if no matches exist at all, the empty state shows.
            redraw()
        }
    }

    // Matches group per tournament under a logo row; show more pages through the next cursor.
    private fun matchesBody(into: LinearLayout) {
        if (!matchesAsked) { matchesAsked = true; more() }
        if (matches.isEmpty()) {
            if (matchesBusy) {
                into.addView(dsCountHead(ctx, "Matches", null))
                repeat(3) { i -> into.addView(uiSkeleton(ctx, 88, 18), LinearLayout.LayoutParams(-1, dp(ctx, 88)).apply { topMargin = dp(ctx, if (i == 0) 0 else 10) }) }
            } else into.addView(uiPartEmpty(ctx, R.drawable.ic_target, "No matches yet", "Matches of this player show up here as they are played."), wdGap(ctx, 24))
            return
        }
        // A count appears only once every page is loaded (cursor null), because before that the
        // total is unknown.
        into.addView(dsCountHead(ctx, "Matches", if (cursor == null) matches.size else null))
        val groups = ArrayList<Pair<String, ArrayList<WdEvent>>>()
        // Only runs of consecutive matches with the same title are grouped. For example, titles A,
        // A, B, A give three groups: A with 2, B with 1 and A with 1.
        for (m in matches) { if (groups.isEmpty() || groups.last().first != m.title) groups += m.title to ArrayList(); groups.last().second += m }
        groups.forEachIndexed { gi, g ->
            val logoUrl = g.second.first().logoUrl
            into.addView(row(ctx, 0, dp(ctx, 10)).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(ctx, 2), dp(ctx, if (gi == 0) 0 else 18), dp(ctx, 2), dp(ctx, 10))
                // The logo URL and its name both come from the group's first match, while the
                // label shows the group title.
                addView(wdLogo(ctx, g.second.first().tournamentName, 28, logoUrl))
                addView(label(ctx, g.first, 15f, 0xFFF2F5F9.toInt(), true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(label(ctx, g.second.size.toString(), 10.5f, 0x99FFFFFF.toInt(), true).apply {
                    gravity = Gravity.CENTER; minWidth = dp(ctx, 24); setPadding(dp(ctx, 8), dp(ctx, 2), dp(ctx, 8), dp(ctx, 2))
                    // A radius of 999 dp makes a pill shape, and the stroke is at least 1 px even
                    // where 0.75 dp rounds to 0.
                    background = GradientDrawable().apply { cornerRadius = dpf(ctx, 999); setColor(T.alpha(-1, 0.07)); setStroke(max(1, dp(ctx, 0.75)), T.alpha(-1, 0.12)) }
                })
            }, LinearLayout.LayoutParams(-1, -2))
            // The first card of a group sits right under its header row, and each later card is 10
            // dp below the previous one.
            g.second.forEachIndexed { i, m -> into.addView(wdMatchCard(ctx, m, false, true) { nav?.let { n -> n.push(WdMatchScreen(ctx, n, m.id)) } }, wdGap(ctx, if (i == 0) 0 else 10)) }
        }
        if (cursor != null) {
            // While the next page loads, a skeleton takes the button's place, so the button cannot
            // be tapped twice.
            if (matchesBusy) into.addView(uiSkeleton(ctx, 52, 999), LinearLayout.LayoutParams(-1, dp(ctx, 52)).apply { topMargin = dp(ctx, 16) })
            else into.addView(uiSecondary(ctx, "Show more") { more() }, wdGap(ctx, 16))
        }
    }

    // Identity hero: photo, name, country flag and age.
    private fun hero(p: JSONObject): View {
        // Falls back to the name passed in when the player object has none.
        val nm = str(p, "name") ?: name
        return FrameLayout(ctx).apply {
            addView(HeroBackdrop(ctx, R.drawable.achv_bg_2), FrameLayout.LayoutParams(-1, -1))
            addView(row(ctx, 0, dp(ctx, 14)).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(ctx, 2), dp(ctx, 10), dp(ctx, 48), dp(ctx, 18))
                addView(wdFace(ctx, nm, 72, str(p, "photoUrl"), str(p, "flagCode")))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(wdMarker(ctx).apply { setPadding(0, 0, 0, 0) })
                    addView(label(ctx, nm, 28f, 0xFFF2F5F9.toInt(), true).apply { maxLines = 2; setPadding(0, dp(ctx, 4), 0, 0) })
                    val meta = UiFlowRow(ctx, dp(ctx, 12), dp(ctx, 4))
                    val country = row(ctx, 0, dp(ctx, 6)).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        wdFlag(ctx, str(p, "flagCode"), 14)?.let { addView(it) }
                        str(p, "countryName")?.let { addView(label(ctx, it, 13.5f, 0x99FFFFFF.toInt())) }
                    }
                    // The country row is added only if a flag or a country name gave it a child.
                    if (country.childCount > 0) meta.addView(country)
                    // A JSON-null birth date is passed on as null. When wdAge gives null, no age
                    // chip is added.
                    wdAge(if (p.isNull("birthDateTimestamp")) null else p.optLong("birthDateTimestamp"), System.currentTimeMillis())?.let { age ->
                        meta.addView(dsMeta(ctx, R.drawable.ic_person, "Age $age"))
                    }
                    // The meta row is left out entirely when it has neither country nor age.
                    if (meta.childCount > 0) addView(meta, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }, FrameLayout.LayoutParams(-1, -2))
        }
    }
}
