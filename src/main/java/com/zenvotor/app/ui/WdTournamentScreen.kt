package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.coreAt
import com.zenvotor.app.core.fmtDate
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.WdApi
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tournament detail screen: a hero banner, a "Champions" card (title holder + most titles), a season
 * picker pill (opens a bottom sheet of seasons) and season-scoped tabs — Matches (default) / Bracket /
 * Table, the Bracket & Table shown only when the selected season supports them, with per-season data
 * fetched on demand. Reuses [wdMatchCard] / [wdBracket] / [wdStandings].
 */
class WdTournamentScreen(
    ctx: Context, nav: Nav, private val id: Long, private val name: String,
) : ApiScreen(ctx, "", "", nav) {

    private var data: JSONObject? = null
    private var seasonId: Long? = null
    private var tab = "matches"

    override fun loading(into: LinearLayout) {
        into.addView(uiSkeleton(ctx, 120, 20), wdGap(ctx, 8))
        into.addView(uiSkeleton(ctx, 140), wdGap(ctx, 16))
    }
    override fun footer(into: LinearLayout) {
        into.addView(View(ctx), LinearLayout.LayoutParams(-1, dp(ctx, 20)))
    }
    override fun load(then: (Api.Res) -> Unit) = WdApi.tournament(ctx, id, then)

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val j = ok.json ?: return null
        data = j
        val seasons = seasonsOf(j)
        // Keep the selected season if it still exists; otherwise pick the first one that has
        // events, falling back to the first season.
        if (seasonId == null || seasons.none { it.optLong("id") == seasonId }) {
            seasonId = (seasons.firstOrNull { it.optInt("events", 0) > 0 } ?: seasons.firstOrNull())?.optLong("id")
        }
        draw(into, j); return ""
    }

    private fun seasonsOf(j: JSONObject): List<JSONObject> {
        val a = j.optJSONArray("seasons") ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }
    /**
     * Null before the first load or when seasonId matches no season.
     */
    private fun season(): JSONObject? = data?.let { j -> seasonsOf(j).find { it.optLong("id") == seasonId } }

    /**
     * Prefers "Season <year>", then the season's name, then plain "Season", also when s is null.
     */
    private fun seasonLabel(s: JSONObject?): String = s?.let { str(it, "year")?.let { y -> "Season $y" } } ?: s?.let { str(it, "name") } ?: "Season"

    private fun draw(into: LinearLayout, j: JSONObject) {
        val t = j.optJSONObject("tournament") ?: JSONObject()
        into.addView(hero(t), LinearLayout.LayoutParams(-1, -2))
        champions(into, t)
        val seasons = seasonsOf(j)
        // With one season or none there is nothing to pick, so no pill.
        if (seasons.size > 1) {
            into.addView(dsFilterPill(ctx, R.drawable.ic_calendar, seasonLabel(season())) { pickSeason(seasons) },
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 16) })
        }
        val s = season()
        val tabs = buildList {
            add("matches" to "Matches")
            if (s?.optBoolean("hasBracket", false) == true) add("bracket" to "Bracket")
            if (s?.optBoolean("hasStandings", false) == true) add("table" to "Table")
        }
        // A tab the new season lacks falls back to Matches, so the request below always targets
        // available data.
        if (tabs.none { it.first == tab }) tab = "matches"
        // With only Matches available, no tab bar is shown.
        if (tabs.size > 1)
            into.addView(UiTopTabs(ctx, tabs, tab) { k -> tab = k; redraw() }, wdGap(ctx, 14))

        val holder = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        into.addView(holder, LinearLayout.LayoutParams(-1, -2))
        // A null seasonId here means fill found no seasons at all, so no season request is made.
        val sid = seasonId ?: run {
            holder.addView(uiPartEmpty(ctx, R.drawable.ic_trophy, "No seasons yet", null), wdGap(ctx, 16)); return
        }
        // Placeholders stay until drawDone clears the holder.
        holder.addView(uiSkeleton(ctx, 96), wdGap(ctx, 16))
        holder.addView(uiSkeleton(ctx, 96), wdGap(ctx, 10))
        // Render a season tab scoped to the season it was LAUNCHED for + the tab at that time, and
        // bail if either has since changed (rapid season/tab switching) so a slow response can't
        // overwrite the current one. A 404 means the season has no such data, so show an empty
        // state rather than a generic error.
        val gen = generationNow()
        val launchTab = tab
        fun drawDone(fill: (LinearLayout) -> Unit): (Api.Res) -> Unit = { r ->
            if (isCurrent(gen) && launchTab == tab && seasonId == sid) {
                holder.removeAllViews()
                when {
                    r is Api.Res.Err && r.code == 404 -> {
                        // The hint is only offered when another season exists to switch to.
                        val nSeasons = data?.let { seasonsOf(it).size } ?: 0
                        holder.addView(uiPartEmpty(ctx, R.drawable.ic_calendar, "Nothing here for this season",
                            if (nSeasons > 1) "Pick another season above." else null), wdGap(ctx, 16))
                    }
                    r is Api.Res.Err -> holder.addView(uiPartEmpty(ctx, R.drawable.ic_signal, r.message, "Pull down to try again."), wdGap(ctx, 16))
                    else -> fill(holder)
                }
            }
        }
        when (tab) {
            "bracket" -> WdApi.bracket(ctx, sid) { r -> drawDone { h -> h.addView(wdBracket(ctx, (r as Api.Res.Ok).json ?: JSONObject()) { e -> openEvent(e) }, wdGap(ctx, 16)) }(r) }
            "table" -> WdApi.standings(ctx, sid) { r -> drawDone { h -> wdStandings(ctx, h, (r as Api.Res.Ok).json ?: JSONObject(), null) { pid, pn -> openPlayer(pid, pn ?: "") } }(r) }
            else -> WdApi.seasonEvents(ctx, id, sid) { r -> drawDone { h -> drawMatches(h, (r as Api.Res.Ok).json ?: JSONObject()) }(r) }
        }
    }

    /**
     * Rebuilds from the cached tournament JSON without refetching it. Only the season-scoped tab
     * data is requested again.
     */
    private fun redraw() { data?.let { content.removeAllViews(); draw(content, it) } }

    private fun pickSeason(seasons: List<JSONObject>) {
        val opts = seasons.map { s ->
            UiSheetOption(
                s.optLong("id").toString(), seasonLabel(s),
                s.optInt("events", 0).takeIf { it > 0 },
                null, s.optLong("id") == seasonId,
            )
        }
        // Each option's key is the season id as text, parsed back here. A key that isn't a number
        // is ignored.
        uiChoiceSheet(ctx, "Season", "", opts, null) { o ->
            val newId = o.key?.toLongOrNull()
            // Only act if the chosen season differs from the current one.
            if (newId != null && (seasonId == null || newId != seasonId)) { seasonId = newId; redraw() }
        }
    }

    // ── Hero banner (logo + name + date range over a venue backdrop) ──
    private fun hero(t: JSONObject): View {
        val rawName = str(t, "name") ?: name
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Right padding narrows the title column so long titles wrap.
            setPadding(0, 0, dp(ctx, 56), dp(ctx, 8))
        }
        // Lightning marker above the logo, flush-left.
        col.addView(wdMarker(ctx))
        val row = row(ctx, 0, dp(ctx, 12)).apply { gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 2), dp(ctx, 10), 0, 0) }
        row.addView(wdLogo(ctx, rawName, 52, str(t, "logoUrl")))
        val titleTv = label(ctx, rawName, 28f, -854535, true).apply {
            maxLines = 3; ellipsize = TextUtils.TruncateAt.END
        }
        row.addView(titleTv, LinearLayout.LayoutParams(0, -2, 1f))
        col.addView(row, LinearLayout.LayoutParams(-1, -2))
        wdRangeOf(t).takeIf { it.isNotEmpty() }?.let { range ->
            col.addView(label(ctx, range, 15f, -7695187).apply { setPadding(dp(ctx, 2), dp(ctx, 10), 0, 0) })
        }
        // Venue photo as the banner's background.
        val banner = FrameLayout(ctx).apply {
            addView(HeroBackdrop(ctx, R.drawable.tour_bg_5), FrameLayout.LayoutParams(-1, -1))
            addView(col, FrameLayout.LayoutParams(-1, -2))
        }
        return banner
    }

    // ── CHAMPIONS card (title holder + MOST TITLES) — hidden when both empty ──
    private fun champions(into: LinearLayout, t: JSONObject) {
        val holder = t.optJSONObject("titleHolder")
        val most = t.optJSONObject("mostTitles")
        val rows = ArrayList<View>()
        if (holder != null) {
            // The title holder row needs a name. It is only tappable when the id is positive.
            val hn = str(holder, "name"); if (hn != null) {
                val hid = holder.optLong("id")
                rows.add(dsListRow(ctx, wdFace(ctx, hn, 44, null, null), hn, "Title holder",
                    onClick = if (hid > 0) ({ openPlayer(hid, hn) }) else null))
            }
        }
        if (most != null) {
            val players = most.optJSONArray("players") ?: JSONArray()
            val firstPlayer = players.optJSONObject(0)
            val names = (0 until players.length()).mapNotNull { players.optJSONObject(it)?.let { o -> str(o, "name") } }.joinToString(", ")
            val titles = most.optInt("titles", 0)
            // The row lists every co-holder's name, but tapping opens only the first player. With
            // players A and B, the label reads "A, B" and a tap opens A.
            val onlyId = firstPlayer?.optLong("id") ?: 0L
            if (names.isNotEmpty()) rows.add(dsListRow(ctx, wdFace(ctx, names, 44, null, null), names,
                "Most titles (${titles})",
                onClick = if (onlyId > 0) ({ openPlayer(onlyId, firstPlayer?.let { str(it, "name") } ?: names) }) else null))
        }
        // With neither row built, the section head is skipped too.
        if (rows.isEmpty()) return
        into.addView(uiSectionHead(ctx, "Champions"))
        into.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2))
    }

    // ── Matches tab — grouped by round ──
    private fun drawMatches(into: LinearLayout, j: JSONObject) {
        val evs = wdEventsOf(j.optJSONArray("events"))
        if (evs.isEmpty()) {
            into.addView(uiPartEmpty(ctx, R.drawable.ic_calendar, "No matches yet", "Matches show up here as the draw is published."), wdGap(ctx, 16)); return
        }
        // Group by round name, the highest round number first, matches within a round by start time
        // (those without a start last).
        val groups = linkedMapOf<String, MutableList<WdEvent>>()
        // A missing round number counts as 0, so such events sort after numbered rounds. Because
        // the map keeps insertion order, groups follow this sort. Rounds sharing a name merge into
        // the group that name first appeared in.
        evs.sortedWith(compareByDescending<WdEvent> { it.raw.optJSONObject("round")?.optInt("number", 0) ?: 0 }
            .thenBy { it.start ?: Long.MAX_VALUE })
            .forEach { groups.getOrPut(it.roundName.ifEmpty { "Matches" }) { mutableListOf() }.add(it) }
        groups.entries.forEachIndexed { gi, (r, list) ->
            // Round name on the left, the date of the round's first match on the right.
            val head = row(ctx, 0, dp(ctx, 12)).apply { gravity = Gravity.CENTER_VERTICAL
                // The first group sits closer to the content above; later groups get extra
                // separation.
                setPadding(dp(ctx, 2), dp(ctx, if (gi == 0) 16 else 24), 0, dp(ctx, 10)) }
            head.addView(label(ctx, r, 19f, -854535, true).apply {
                uiFitOneLine(this, 15f)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // Events are sorted by start with missing starts last, so if the first match has no
            // start, none in the round do, and the date is left out. Seconds are scaled to
            // milliseconds.
            list.firstOrNull()?.start?.let { s ->
                head.addView(label(ctx, fmtDate(coreAt(s * 1000, CoreZone.system()), "E, d MMM yyyy"), 12f, -7695187)
                    .apply { maxLines = 1 })
            }
            into.addView(head, LinearLayout.LayoutParams(-1, -2))
            // The first card follows its round header directly; later cards get a 10dp gap.
            list.forEachIndexed { i, e -> into.addView(
                wdMatchCard(ctx, e, false, e.upcoming, { openEvent(e) }),
                wdGap(ctx, if (i == 0) 0 else 10)) }
        }
    }

    /**
     * Without a navigator the tap does nothing.
     */
    private fun openEvent(e: WdEvent) { val nav = nav ?: return; nav.push(WdMatchScreen(ctx, nav, e.id)) }
    private fun openPlayer(pid: Long, pn: String) { val nav = nav ?: return; nav.push(WdPlayerScreen(ctx, nav, pid, pn)) }
}
