/*
 * Shows one league: a hero card with its name, status and season chips, host, logo and counts,
 * then either the league's ladder or a tab strip with events, history, seasons, standings and
 * statistics. load sends the overview, events, seasons and role requests in parallel, plus a
 * standings or stats request when that tab is open, and a WaveJoin counts the arrivals before
 * choosing the result handed to the base screen. fill then calls draw, which repaints the tabs,
 * may switch between events and history, rebuilds the hero and renders the section. The load
 * callbacks fill the nullable JSON fields; the tab counters, the hero and each section read them
 * later.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.EventStatRow
import com.zenvotor.app.core.StatSort
import com.zenvotor.app.core.WaveJoin
import com.zenvotor.app.core.EVENT_STAT_COLUMNS
import com.zenvotor.app.core.leagueDefaultTab
import com.zenvotor.app.core.leagueEventLive
import com.zenvotor.app.core.nextStatSort
import com.zenvotor.app.core.sortStatRows
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * orgId is the host brand and feeds the overview, standings, stats and role requests; leagueId
 * alone feeds the events and seasons requests; title is the fallback name until the overview
 * arrives.
 */
class LeagueScreen(
    ctx: Context,
    nav: Nav,
    private val orgId: String,
    private val leagueId: String,
    private val title: String,
) : ApiScreen(ctx, "", "Nothing in this league yet", nav) {

    override val parentTitle = "brand"
    override val showsStatus get() = false

    /**
     * header attaches both boxes once, and every draw refills them, so they stay above the content
     * across reloads.
     */
    private val heroBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val tabsBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private var tabs: UiTopTabs? = null
    private var overview: JSONObject? = null
    private var eventsPayload: JSONObject? = null
    private var seasons: JSONArray? = null
    /**
     * Holds the standings or stats response for the current tab, or a synthetic {"kind":"signin"}
     * marker built in load.
     */
    private var payload: JSONObject? = null
    /**
     * ladder and ladderId are set together in the overview callback; draw takes the ladder branch
     * only when both are non-null.
     */
    private var ladder: JSONObject? = null
    private var ladderId: String? = null
    /**
     * Changed by tab taps, by the automatic events/history choice in draw, and by paintTabs when
     * the Seasons tab disappears.
     */
    private var tab = "events"
    // Sort state for the statistics columns.
    private var statSort: StatSort? = null
    /**
     * The last rows built by stats, kept so the column-tap callback can re-sort them without
     * reading the JSON again.
     */
    private var statRowsLeague: List<EventStatRow> = emptyList()
    /**
     * Reused across redraws so the same view and its sort callback survive; stats detaches it from
     * its old parent before adding it again.
     */
    private var statTable: StatsTableView? = null

    // Organizer role in the host brand; null means no settings gear and no create actions.
    private var role: String? = null

    private val canWrite: Boolean get() = role != null

    /**
     * The gear appears only once brandRole has returned a role; tapping it opens the league
     * settings screen.
     */
    override val headerGear: (() -> Unit)? get() = if (canWrite) {
        {
            nav?.push(LeagueSettingsScreen(ctx, nav!!, orgId, leagueId, title))
        }
    } else {
        null
    }

    override fun loading(into: LinearLayout) {
        into.addView(
            glSkeletonGroup(ctx, 4, 68),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) },
        )
    }

    override fun header(into: LinearLayout) {
        into.addView(heroBox, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        into.addView(tabsBox, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Called here so the strip exists before any data arrives; every count is zero at that
        // point.
        paintTabs()
    }

    // Underlined tabs (glTabText), rebuilt only when the seasons flag or the tab
    // counts change. "Seasons" appears only when seasons exist; a stale Seasons
    // selection falls back to events.
    private var tabsWithSeasons: Boolean? = null
    private var tabsSig: String? = null
    private fun paintTabs() {
        // Example: 7 event rows, 2 of them completed, and 1 season give events=5, history=2,
        // seasons=1, so the labels read "Events 5", "History 2" and "Seasons 1".
        val hasSeasons = (seasons?.length() ?: 0) > 0
        val counts = mapOf(
            "events" to if (eventsPayload != null) eventRows().size - sliceCount("history") else 0,
            "history" to if (eventsPayload != null) sliceCount("history") else 0,
            "seasons" to (seasons?.length() ?: 0),
        )
        val sig = hasSeasons.toString() + "|" + counts.toString()
        // The signature skips a rebuild when nothing visible changed, so the strip is not
        // recreated on every draw.
        if (tabsWithSeasons == hasSeasons && tabsSig == sig) return
        tabsWithSeasons = hasSeasons
        tabsSig = sig
        // Runs before the strip is rebuilt, so the new strip never selects a tab it does not
        // contain.
        if (!hasSeasons && tab == "seasons") tab = "events"
        tabsBox.removeAllViews()
        val items = listOfNotNull(
            "events" to "Events",
            "history" to "History",
            if (hasSeasons) "seasons" to "Seasons" else null,
            "standings" to "Standings",
            "stats" to "Statistics",
        ).map { (t, lbl) -> t to (counts[t]?.takeIf { it > 0 }?.let { "$lbl $it" } ?: lbl) }
        // A tap sets tabPicked, so draw stops choosing the tab automatically, and reloads so load
        // can fetch that tab's secondary data.
        val tabs = glTabText(UiTopTabs(ctx, items, tab) { t ->
            tab = t; tabPicked = true; reload()
        })
        tabs.oneLineScroll()
        this.tabs = tabs
        // Inside a horizontal scroll view the one-line strip can grow wider than the screen; the
        // 16dp side padding with clipToPadding off lets it scroll under the edges.
        tabsBox.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isFillViewport = true
            clipToPadding = false
            dsBleed(this)
            setPadding(dp(ctx, 16), 0, dp(ctx, 16), 0)
            addView(tabs, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun goTab(t: String) { tab = t; tabPicked = true; tabs?.select(tab); reload() }
    /**
     * Read by draw; once set, the automatic choice between events and history no longer runs.
     */
    private var tabPicked = false    // the user chose a tab — don't auto-switch later

    override fun load(then: (Api.Res) -> Unit) {
        // Per-section error isolation: the overview result decides the page state,
        // unless standings or stats were loaded, whose result is passed on instead;
        // events, seasons and role fall back to empty values on failure.
        var ovRes: Api.Res = Api.Res.Err(-1, "")
        var secondaryRes: Api.Res? = null
        // Captured once so the arrival count, the request sent and the result chosen all match,
        // even if the tab changes while requests are in flight.
        val tabAtLoad = tab
        // Four arrivals come from the overview path, events, seasons and role, plus one when
        // standings or stats is requested; on the stats tab the join waits for 5.
        val join = WaveJoin(4 + (if (tabAtLoad == "standings" || tabAtLoad == "stats") 1 else 0)) {
            // In a ladder league the tabs are hidden, so a standings or stats result is ignored.
            if (ladder != null) {
                then(ovRes)                      // ladder branch: overview alone is enough
                return@WaveJoin
            }
            // Events, history and seasons send no secondary request, so the overview result
            // decides the page.
            val res = secondaryRes ?: run { then(ovRes); return@WaveJoin }
            // A 401 on stats becomes the sign-in marker with the overview result, so stats() shows
            // the sign-in message instead of an error page.
            if (tabAtLoad == "stats" && res is Api.Res.Err && res.code == 401) {
                payload = JSONObject().put("kind", "signin")
                then(ovRes)
            } else keep(res, then)
        }
        Api.leagueOverview(ctx, orgId, leagueId) { res ->
            ovRes = res
            overview = (res as? Api.Res.Ok)?.json
            // A ladder-format league renders its ladder instead of the event calendar.
            val ladId = overview?.let { o ->
                if (o.str("format") == "ladder") o.str("ladderId") else null
            }
            // The ladder is fetched inside the overview callback, and the overview's arrival
            // counts only after it returns; a failed ladder request leaves ladder null and the
            // tabs are drawn.
            if (ladId != null) Api.call(ctx, "/ladders/$ladId") { rl ->
                ladder = (rl as? Api.Res.Ok)?.json?.optJSONObject("ladder")
                ladderId = ladId
                join.arrive()
            } else {
                // Clears any ladder from an earlier load, so a league that is no longer a ladder
                // falls back to tabs.
                ladder = null; ladderId = null; join.arrive()
            }
        }
        // Events / seasons / role fall back to empty values when a request fails.
        Api.leagueEvents(ctx, leagueId) { r ->
            eventsPayload = (r as? Api.Res.Ok)?.json
            join.arrive()
        }
        Api.leagueSeasons(ctx, leagueId) { r ->
            seasons = (r as? Api.Res.Ok)?.json?.optJSONArray("seasons")
            join.arrive()
        }
        Api.brandRole(ctx, orgId) { r ->
            val old = role
            role = (r as? Api.Res.Ok)?.json?.str("role")
            // Only a change in role refreshes the header, so the gear appears or disappears
            // without a redraw on every load.
            if (old != role) headerChanged()
            join.arrive()
        }
        // Only these two tabs send a fifth request, matching the extra arrival counted above.
        when (tabAtLoad) {
            "standings" -> Api.leagueStandings(ctx, orgId, leagueId) { secondaryRes = it; join.arrive() }
            "stats" -> Api.leagueStats(ctx, orgId, leagueId) { secondaryRes = it; join.arrive() }
        }
    }

    // A secondary section's result decides the page: Ok keeps its payload,
    // an error fails the whole page.
    private fun keep(r: Api.Res, then: (Api.Res) -> Unit) {
        // On an error payload becomes null, and the base screen receives the error itself.
        payload = (r as? Api.Res.Ok)?.json
        then(r)
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // The Ok value is ignored; draw renders from the fields that load filled.
        return draw(into)
    }

    /**
     * Used by the ladder view's refresh, which re-renders from the new ladder without another
     * load.
     */
    private fun redraw() { content.removeAllViews(); draw(content) }

    /**
     * Renders the hero, then either the ladder or the selected tab.
     */
    private fun draw(into: LinearLayout): String? {
        // Run again because the counts and the seasons flag only become known after load.
        paintTabs()
        // The automatic choice happens only while the user has not picked a tab, events have
        // loaded, and the current tab is events or history; it never leaves standings, stats or
        // seasons.
        if (!tabPicked && eventsPayload != null && (tab == "events" || tab == "history")) {
            // The default is computed from the live plus paused count and the announced count, and
            // the strip is updated only when the result differs.
            val preferred = leagueDefaultTab(sliceCount("live") + sliceCount("paused"),
                sliceCount("announced"))
            if (preferred != tab) {
                tab = preferred
                tabs?.select(tab)
            }
        }
        heroBox.removeAllViews()
        heroBox.addView(headCard(), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A ladder league renders the ladder and hides the tabs.
        val ld = ladder
        val currentLadderId = ladderId
        if (ld != null && currentLadderId != null) {
            tabsBox.visibility = View.GONE
            // The refresh callback stores the fresh ladder and redraws in place.
            LadderLeagueView(ctx, currentLadderId) { fresh -> ladder = fresh; redraw() }
                .draw(into, ld)
            return ""
        }
        tabsBox.visibility = View.VISIBLE

        return when (tab) {
            "standings" -> standings(into, payload?.optJSONArray("items")) ?: standingsEmpty(into)
            "history" -> historyBlock(into)
            "stats" -> stats(into, payload)
            "seasons" -> seasonsBlock(into, all = true)
            else -> {
                eventsBlock(into)
                // When any seasons exist, the events tab appends a short seasons list under the
                // events.
                if ((seasons?.length() ?: 0) > 0) seasonsBlock(into, all = false)
                ""
            }
        }
    }

    /** Hero: name, status and season chips, host, logo and counts. */
    private fun headCard(): View {
        // Until the overview loads, the constructor title and an "inactive" chip are shown.
        val name = overview?.str("name") ?: title
        val isActive = overview?.optBoolean("isActive", false) ?: false
        val chips = buildList {
            add(if (isActive) "active" to 0x99FFFFFF.toInt() else "inactive" to 0x52FFFFFF.toInt())
            currentSeason()?.let { add(it to 0x99FFFFFF.toInt()) }
        }
        val host = overview?.optJSONObject("hostOrganization")?.str("name")?.let { "Produced by $it" }
        return heroHead(ctx, "league", name, host, chips, overview?.str("logoUrl"),
            listOfNotNull(
                eventRows().size.toString() to "events",
                (overview?.optInt("playersCount", 0) ?: 0).toString() to "players",
                (seasons?.length()?.takeIf { it > 0 })?.let { it.toString() to "seasons" },
            ))
    }

    private fun currentSeason(): String? {
        val arr = seasons ?: return null
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i)
            // Returns the first season whose status is exactly "ACTIVE"; a case-different status
            // does not match.
            if (s != null && s.str("status") == "ACTIVE") return s.str("name")
        }
        return null
    }

    private fun eventRows(): List<JSONObject> {
        val arr = eventsPayload?.optJSONArray("items") ?: return emptyList()
        // Entries that are not objects are skipped, so the list can be shorter than the array.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    private fun unwrap(e: JSONObject) = eventRowShape(e)

    /** Live, paused and upcoming events, one section per status, in that order. */
    private fun eventsBlock(into: LinearLayout) {
        val events = eventRows()
        // Now
        val live = events.filter { inSlice(it, "live") }
        if (live.isNotEmpty()) {
            into.addView(glSectionHead(ctx, "Happening now"))
            live.forEachIndexed { i, e ->
                val ev = unwrap(e)
                into.addView(liveCard(ctx, ev) { openEventCard(nav, ctx, ev) },
                    if (i == 0) full() else gap())
            }
        }
        if (canWrite) {
            // A missing isActive, or an overview not yet loaded, counts as open, so organizers see
            // the create action before the overview arrives.
            val openEvents = overview?.optBoolean("isActive", true) != false
            if (!openEvents) {
                into.addView(uiMessageCard(
                    ctx, UiCardTone.PLAIN, R.drawable.ic_info, 0x52FFFFFF.toInt(),
                    "This league is inactive",
                    "It doesn't take new events. Turn it on in the league settings.",
                ), gapTop(16))
            } else {
                into.addView(
                    dsActionCard(ctx, R.drawable.ic_calendar, "Create event",
                        "Announce the next event of this league") {
                        nav?.push(CreateEventScreen(ctx, nav, orgId, leagueId, title))
                    },
                    gapTop(16),
                )
            }
        }
        // On pause
        val paused = events.filter { inSlice(it, "paused") }
        if (paused.isNotEmpty()) {
            into.addView(glSectionHead(ctx, "On pause · ${paused.size}"))
            paused.forEachIndexed { i, e ->
                val ev = unwrap(e)
                into.addView(eventRow(ctx, ev) { openEventCard(nav, ctx, ev) },
                    if (i == 0) full() else gap())
            }
        }
        // Coming up
        val announced = events.filter { inSlice(it, "announced") }
        // The "Coming up" header is always drawn, even with a count of 0, so the empty card below
        // has a heading.
        into.addView(glSectionHead(ctx, "Coming up · ${announced.size}"))
        announced.forEachIndexed { i, e ->
            val ev = unwrap(e)
            into.addView(eventRow(ctx, ev) { openEventCard(nav, ctx, ev) },
                if (i == 0) full() else gap())
        }
        if (announced.isEmpty()) into.addView(
            if (canWrite && overview?.optBoolean("isActive", true) != false) {
                glEmpty(ctx, "Nothing announced yet", "Create event") {
                    nav?.push(CreateEventScreen(ctx, nav, orgId, leagueId, title))
                }
            } else glEmpty(ctx, "Nothing announced yet"), full(),
        )
    }

    private fun full() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT)
    /**
     * Converts the given dp value through dp(ctx, …) into a top margin.
     */
    private fun gapTop(dp: Int) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, dp) }

    /** All league events, drawn by the shared PastEventsList. */
    private fun historyBlock(into: LinearLayout): String? =
        PastEventsList(ctx) { openEventCard(nav, ctx, it) }.fill(into, eventRows().map { unwrap(it) })

    /** Membership of an event row into the League event slice — shared by the
     *  counters on the tabs and by eventsBlock, so the two never diverge. */
    private fun inSlice(e: JSONObject, s: String): Boolean {
        val st = e.optJSONObject("tournament")?.let { shownStatus(it) }
        return when (s) {
            "live" -> leagueEventLive(st)
            "paused" -> st == "paused"
            "history" -> st == "completed" || st == "cancelled"
            else -> !leagueEventLive(st) && st != "paused" && st != "completed" && st != "cancelled"
        }
    }
    /**
     * Re-reads the rows on every call; paintTabs and draw each call it several times per pass.
     */
    private fun sliceCount(s: String): Int = eventRows().count { inSlice(it, s) }

    /** The events tab shows at most 3 seasons, the Seasons tab shows all. */
    private fun seasonsBlock(into: LinearLayout, all: Boolean): String? {
        val arr = seasons
        into.addView(dsCountHead(ctx, "Seasons", arr?.length() ?: 0))
        arr?.let {
            // Example: with 5 seasons the events tab draws 3 rows, and the Seasons tab draws all
            // 5.
            val n = if (all) it.length() else minOf(it.length(), 3)
            for (i in 0 until n) it.optJSONObject(i)?.let { s ->
                into.addView(seasonRow(s), if (i == 0) full() else gap())
            }
        }
        // The league's cycles: its seasons played as one table.
        into.addView(uiSecondary(ctx, "Cycles  ›") { nav?.let { n -> n.push(CyclesScreen(ctx, n, orgId, leagueId, title)) } }, gap())
        // Gives null with no seasons, else "1 season" or "N seasons".
        return count(arr, "season", "seasons")
    }

    private fun seasonRow(s: JSONObject): View {
        val status = s.str("status")
        val active = status == "ACTIVE"
        // Gives "start — end", only one side when the other is missing, or an empty string, in
        // which case no date line is added.
        val dates = listOfNotNull(s.str("startDate")?.let { fmtWhen(it) }, s.str("endDate")?.let { fmtWhen(it) })
            .joinToString(" — ")
        val pc = s.optInt("participantCount", 0)
        val dc = s.optInt("divisionCount", 0)
        val meta = buildList {
            if (dates.isNotEmpty()) add(brMeta(ctx, R.drawable.ic_calendar, dates))
            add(brMeta(ctx, R.drawable.ic_people, "$pc ${if (pc == 1) "player" else "players"}"))
            add(brMeta(ctx, R.drawable.ic_bars, "$dc ${if (dc == 1) "division" else "divisions"}"))
        }
        val sid = s.str("id")
        // A season without an id gets a row that cannot be tapped.
        val open: (() -> Unit)? = if (sid != null) ({
            nav?.push(SeasonScreen(ctx, nav!!, sid, s.str("name") ?: "event"))
        }) else null
        return dsRowCard(ctx, dsListRow(ctx,
            dsIconTile(ctx, if (active) R.drawable.ic_trophy else R.drawable.ic_calendar,
                if (active) 0xFFFCCB4F.toInt() else 0x99FFFFFF.toInt(), 48, 24),
            s.str("name") ?: "Season", null, meta,
            uiStatusChip(ctx, humanEnum(status).uppercase(Locale.ROOT),
                if (active) ChipTone.TEXT2 else ChipTone.TEXT3),
            open,
        ))
    }

    /** Standings empty state. */
    private fun standingsEmpty(into: LinearLayout): String? {
        into.addView(glSectionHead(ctx, "Standings"))
        into.addView(
            glEmpty(ctx, "No standings yet · the table fills as events are played"),
            full(),
        )
        // An empty string is returned, as in the other empty states.
        return ""
    }

    private fun standings(into: LinearLayout, items: JSONArray?): String? =
        StandingsTable(ctx).fill(into, items)

    /**
     * Player statistics of the league.
     *   • signin (401) → "Sign in to see the statistics".
     *   • no_matches or no player rows → empty card "No statistics yet".
     *   • data → sortable StatsTableView; tapping a column changes the sort.
     *   • anything else → error state with retry.
     */
    private fun stats(into: LinearLayout, j: JSONObject?): String? {
        val kind = j?.str("kind")
        when (kind) {
            "signin" -> {
                into.addView(glSectionHead(ctx, "Statistics")); into.addView(glEmpty(ctx, "Sign in to see the statistics"), full())
                return ""
            }
            "no_matches" -> {
                into.addView(glSectionHead(ctx, "Statistics"))
                into.addView(
                    glEmpty(ctx, "No statistics yet · the table fills as events are played"),
                    full(),
                )
                return ""
            }
            "data" -> {
                // kind was read from j, so j is non-null in this branch.
                val arr = j!!.optJSONArray("players")
                val rows = mutableListOf<EventStatRow>()
                if (arr != null) for (i in 0 until arr.length()) {
                    val p = arr.optJSONObject(i) ?: continue
                    val stats = HashMap<String, Double?>()
                    for (c in EVENT_STAT_COLUMNS) stats[c.key] =
                        if (p.has(c.key) && !p.isNull(c.key)) p.optDouble(c.key) else null
                    // A missing userId becomes an empty string and a missing name becomes
                    // "player", so a row is never dropped for lacking them.
                    rows += EventStatRow(p.str("userId") ?: "", p.str("displayName") ?: "player", stats)
                }
                if (rows.isEmpty()) {
                    into.addView(glSectionHead(ctx, "Statistics")); into.addView(
                            glEmpty(ctx, "No statistics yet · the table fills as events are played"),
                            full(),
                        )
                    return ""
                }
                // Stored before the table is built so the sort callback re-sorts these rows, not
                // those from an earlier load.
                statRowsLeague = rows
                val matches = j.optInt("matchCount", 0)
                into.addView(uiSectionHead(ctx, "Statistics"))
                into.addView(dsNumbersWell(ctx, listOf(
                    rows.size.toString() to if (rows.size == 1) "player" else "players",
                    matches.toString() to if (matches == 1) "match" else "matches")), full())
                into.addView(label(ctx, "Tap a column to sort.",
                    12f, 0xFF8A94AD.toInt()).apply { setPadding(dp(ctx, 2), dp(ctx, 14), 0, dp(ctx, 8)) })
                val myId = Config.userId(ctx)
                // The table is created once; each column tap advances statSort with nextStatSort
                // and re-sorts the stored rows in place without a reload.
                val table = statTable
                    ?: StatsTableView(ctx, EVENT_STAT_COLUMNS) { key ->
                        statSort = nextStatSort(statSort, key)
                        statTable?.setData(sortStatRows(statRowsLeague, statSort),
                            statSort, myId)
                    }.also { statTable = it }
                (table.parent as? ViewGroup)?.removeView(table)
                // The current statSort is applied here, so a chosen sort survives reloads and
                // redraws.
                table.setData(sortStatRows(rows, statSort), statSort, myId)
                val frame = FrameLayout(ctx).apply {
                    background = dsGlass(ctx, 18)
                    clipToOutline = true // clip the table to the card's rounded outline
                    // A border of at least one pixel, even where 1dp would round to 0.
                    val b = maxOf(1, dp(ctx, 1))
                    setPadding(b, b, b, b)
                    addView(table, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                }
                into.addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))
                // Example: 12 player rows give "12 players".
                return "${rows.size} players"
            }
            else -> {                            // load error / unknown
                // Covers a failed stats request, where payload is null, and any unknown kind;
                // retry reloads the page.
                into.addView(glSectionHead(ctx, "Statistics")); into.addView(uiErrorState(ctx) { reload() }, full())
                return ""
            }
        }
    }

    private fun count(a: JSONArray?, one: String, many: String): String? {
        val n = a?.length() ?: 0
        // Example: an array of 1 gives "1 season", 4 gives "4 seasons", and empty or null gives
        // null.
        return if (n == 0) null else "$n ${if (n == 1) one else many}"
    }

    /**
     * Spacing for the second and later rows of a list; the first row uses full() with no margin.
     */
    private fun gap() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 10) }
}
