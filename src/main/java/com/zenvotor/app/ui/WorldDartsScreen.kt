/*
 * Shows World Darts data in two tabs, a live list and a day-by-day schedule, on top of ApiScreen's
 * load-then-fill cycle. load picks a WdApi request from the current tab, and fill hands the
 * payload to drawLive or drawSchedule. While the screen is shown, a poller re-fetches the live
 * list, compares its events JSON with the last drawn copy and repaints only when they differ. When
 * the live list or the chosen schedule day is empty, nextBlock searches forward through the
 * schedule for the next match, and on the live tab it caches the result. Helpers are also present
 * for a tournament overview and a debounced player search.
 */
package com.zenvotor.app.ui

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.CoreDate
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.coreDate
import com.zenvotor.app.core.dowShort
import com.zenvotor.app.core.monthShort
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.WdApi
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * World Darts: live scores and the daily schedule.
 * The live list polls every 10s; everything else loads once.
 */
class WorldDartsScreen(ctx: Context, nav: Nav, startTab: String = "live") : ApiScreen(ctx, "", "", nav) {

    override val hideKeyboardOnDrag = true

    /**
     * Holds "live", "schedule", "tournaments" or "players"; this decides both which request load sends and which drawer fill
     * runs, so any change must be followed by a reload.
     */
    private var tab = startTab
    /**
     * This is the schedule day the user picked. When it is null, load sends no date, and
     * drawSchedule uses the payload's "date" or else today.
     */
    private var day: CoreDate? = null
    /**
     * Holds the last text typed into the player search box; drawPlayers restores it into a new box
     * and runs a search with it.
     */
    private var query = ""
    /**
     * Holds the JSON text of the last drawn "events" array; pollLive repaints only when a fresh
     * response serialises differently.
     */
    private var liveSig: String? = null

    /**
     * The poller calls pollLive; it runs only between onShow and onHide.
     */
    private val poll = WdPoll(10_000L) { pollLive() }

    // Where to go next when nothing is live yet (resolved once, cached).
    private var nextAsked = false
    /**
     * Can stay null while nextAsked is true, which means a probe started from today found nothing;
     * later live repaints then show nothing and skip the schedule requests.
     */
    private var nextMatch: WdEvent? = null

    private var tabs: UiTopTabs? = null

    override fun header(into: LinearLayout) {
        into.addView(
            dsHeroHeader(
                ctx,
                "World Darts",
                "Live scores and the schedule of the pro tour.",
                R.drawable.home_tournaments
            ),
            LinearLayout.LayoutParams(-1, -2)
        )
        // The tab callback covers taps by the user. goTab is used when code switches tabs, so that
        // the selected chip stays in sync.
        tabs = UiTopTabs(
            ctx,
            listOf("live" to "Live", "schedule" to "Schedule", "tournaments" to "Tournaments", "players" to "Players"),
            tab,
        ) { k -> tab = k; reload() }
        into.addView(tabs, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 4) })
    }

    /**
     * Switches tabs from code: the tab field, the highlighted chip and the loaded content all have
     * to change together.
     */
    private fun goTab(k: String) {
        tab = k
        tabs?.select(k)
        reload()
    }

    override fun footer(into: LinearLayout) {
        into.addView(wdSourceLine(ctx))
    }

    override fun onShow() {
        super.onShow()
        // Starts polling after the base class has done its own showing.
        poll.start()
    }

    override fun onHide() {
        poll.stop()
    }

    /**
     * On the schedule tab the selected day goes out as its string form, or as null so the request
     * falls back to its default day. Any other tab value fetches the live list.
     */
    override fun load(then: (Api.Res) -> Unit) {
        when (tab) {
            "schedule" -> WdApi.schedule(ctx, day?.toString(), then)
            "tournaments" -> loadTournaments(then)
            // The player search fetches as it is typed.
            "players" -> then(Api.Res.Ok(JSONObject(), null, ""))
            else -> WdApi.live(ctx, then)
        }
    }

    // Loads current, upcoming and recent tournaments into one payload.
    private fun loadTournaments(then: (Api.Res) -> Unit) {
        // The three responses are collected into one object under "current", "upcoming" and
        // "recent". Each request is sent only after the previous one answers.
        val all = JSONObject()
        WdApi.tournaments(ctx, "current") { a ->
            if (a is Api.Res.Err) { then(a); return@tournaments }
            all.put("current", (a as Api.Res.Ok).json?.optJSONArray("tournaments") ?: JSONArray())
            WdApi.tournaments(ctx, "upcoming") { b ->
                all.put("upcoming", (b as? Api.Res.Ok)?.json?.optJSONArray("tournaments") ?: JSONArray())
                WdApi.tournaments(ctx, "recent") { c ->
                    all.put("recent", (c as? Api.Res.Ok)?.json?.optJSONArray("tournaments") ?: JSONArray())
                    then(Api.Res.Ok(all, null, ""))
                }
            }
        }
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
        val j = ok.json ?: JSONObject()
        when (tab) {
            "schedule" -> drawSchedule(into, j)
            "tournaments" -> drawTournaments(into, j)
            "players" -> drawPlayers(into)
            else -> {
                // Seed the change signature so the next poll only repaints on
                // actual changes.
                liveSig = j.optJSONArray("events")?.toString() ?: ""
                // The signature is stored before drawing, so a poll that arrives straight after a
                // full load and brings the same events does not redraw.
                drawLive(into, j)
            }
        }
        return ""
    }

    private fun open(e: WdEvent) {
        // Pushing needs a navigator; without one, taps do nothing.
        val n = nav ?: return
        n.push(WdMatchScreen(ctx, n, e.id))
    }

    private fun drawLive(into: LinearLayout, j: JSONObject) {
        val events = events(j.optJSONArray("events"))
        if (events.isEmpty()) {
            into.addView(
                uiPartEmpty(
                    ctx, R.drawable.ic_board,
                    "Nothing live right now",
                    if (j.optBoolean("collecting", false))
                        "World Darts data is still being collected. Tournaments and matches show up here over the next few hours."
                    else "There are no World Darts matches in progress at the moment."
                ),
                wdGap(ctx, 16)
            )
            // After is null, so this is the live-tab variant, which looks for the soonest upcoming
            // match from today on and caches it.
            nextBlock(into, null)
            return
        }
        into.addView(dsCountHead(ctx, "Live now", events.size, 18))
        for ((i, e) in events.withIndex()) {
            val card = wdLiveCard(ctx, e) { open(e) }
            // The first card gets no top gap because the count header already spaces it.
            into.addView(card, wdGap(ctx, if (i == 0) 0 else 10))
        }
    }

    // Silent refresh of just the live list.
    private fun pollLive() {
        // Polling keeps running on the schedule tab, but it returns here without a request.
        if (tab != "live") return
        // The generation token is taken before the request, so a response that comes back after a
        // reload or a tab change is thrown away.
        val g = generationNow()
        WdApi.live(ctx) { r ->
            if (!isCurrent(g) || tab != "live") return@live
            // A failed poll leaves the current list on screen.
            val j = (r as? Api.Res.Ok)?.json ?: return@live
            val sig = j.optJSONArray("events")?.toString() ?: ""
            if (sig == liveSig) return@live
            liveSig = sig
            // Only the live list is redrawn into content, without the full reload, so the screen
            // does not flash a loading state every 10 seconds.
            content.removeAllViews()
            drawLive(content, j)
        }
    }

    /** Pointer to the next match, resolved only when the primary surface is empty. */
    private fun nextBlock(into: LinearLayout, after: CoreDate?) {
        // The wrapper is added at once and filled later, so the result lands at the right spot
        // even though the requests are asynchronous.
        val wrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        into.addView(wrap, LinearLayout.LayoutParams(-1, -2))

        // Only the live variant (after == null) reads the cache. Schedule-day lookups always ask
        // again because they depend on the day.
        if (after == null && nextAsked) { showNextMatch(wrap, nextMatch); return }
        val nowS = System.currentTimeMillis() / 1000
        // A schedule-day lookup starts from the selected day; the live variant starts from today.
        val date = after ?: utcTodayDate()
        WdApi.schedule(ctx, date.toString()) { r ->
            val j = (r as? Api.Res.Ok)?.json ?: return@schedule  // transient: stay silent
            // A match is picked from this first response only on the live variant, and only if it
            // is upcoming and its start (in seconds) is later than now. A missing start counts as
            // 0, so such a match is never picked.
            val m = if (after == null)
                events(j.optJSONArray("events")).firstOrNull { it.upcoming && (it.start ?: 0L) > nowS }
            else null
            // Only a probe that started from today is cached.
            if (m != null) {
                if (after == null) { nextMatch = m; nextAsked = true }
                showNextMatch(wrap, m); return@schedule
            }
            // The "days" array gives the match count per day. The first later day with n > 0 is
            // used, comparing day strings to date.toString() as text.
            val daysArr = j.optJSONArray("days") ?: JSONArray()
            val nxt = (0 until daysArr.length())
                .mapNotNull { daysArr.optJSONObject(it) }
                .mapNotNull { o -> str(o, "day")?.takeIf { d -> d > date.toString() && o.optInt("n", 0) > 0 } }
                .firstOrNull()
            val nextDate = nxt?.let { CoreDate.parseOrNull(it) }
            // A known match day gets one hop. With none, the walk goes up to seven days: from the
            // 10th it probes the 11th with 7 hops left, then the 12th with 6, and ends at the
            // 17th.
            if (nextDate != null) probeSchedule(after, wrap, nextDate, 1)
            else probeSchedule(after, wrap, date.plusDays(1), 7)  // no day with matches ahead: walk up to a week
        }
    }

    private fun showNextMatch(wrap: LinearLayout, m: WdEvent?) {
        // Clearing first means that a null result leaves the wrapper empty and shows no stale
        // card.
        wrap.removeAllViews()
        if (m == null) return
        wrap.addView(
            uiSectionHead(ctx, "Next match", "Full schedule") {
                // The start time is in seconds, so it is multiplied by 1000 before conversion in
                // the system zone. If there is no start, day becomes null and the schedule uses
                // its default day.
                day = m.start?.let { coreDate(it * 1000, CoreZone.system()) }
                goTab("schedule")
            }
        )
        wrap.addView(wdMatchCard(ctx, m, true, true) { open(m) })
    }

    // Bound the forward walk so an empty payload can't loop forever.
    private fun probeSchedule(after: CoreDate?, wrap: LinearLayout, q: CoreDate, hopsLeft: Int) {
        WdApi.schedule(ctx, q.toString()) { r2 ->
            val j2 = (r2 as? Api.Res.Ok)?.json
            val ev = events(j2?.optJSONArray("events"))
            // An upcoming event is preferred; failing that, any event on the day is taken.
            val pick = ev.firstOrNull { it.upcoming } ?: ev.firstOrNull()
            // Moves one day ahead while hops remain. With hopsLeft at 1 the result is shown as it
            // is, even if that is nothing.
            if (pick == null && hopsLeft > 1) { probeSchedule(after, wrap, q.plusDays(1), hopsLeft - 1); return@schedule }
            // A live-variant probe caches its result even when it is null, so it is not repeated.
            if (after == null) { nextMatch = pick; nextAsked = true }
            showNextMatch(wrap, pick)
        }
    }

    private fun utcTodayDate(): CoreDate {
        // Today's date from the current clock in the system time zone.
        return coreDate(System.currentTimeMillis(), CoreZone.system())
    }

    private fun drawSchedule(into: LinearLayout, j: JSONObject) {
        // Selected day = the user's pick, else the payload's date, else today.
        val sel = day ?: CoreDate.parseOrNull(str(j, "date")) ?: utcTodayDate()
        // Match counts per day for the date strip.
        val counts = mutableMapOf<String, Int>()
        val daysArr = j.optJSONArray("days") ?: JSONArray()
        for (i in 0 until daysArr.length()) {
            val o = daysArr.optJSONObject(i) ?: continue
            val key = str(o, "day") ?: continue
            // A later entry for the same day replaces an earlier one. Days missing from the
            // payload stay absent, and the strip shows "·" for them.
            counts[key] = o.optInt("n", 0)
        }
        into.addView(dateStrip(sel, counts), wdGap(ctx, 12))

        val evs = events(j.optJSONArray("events"))
        if (evs.isEmpty()) {
            into.addView(
                uiPartEmpty(
                    ctx, R.drawable.ic_calendar, "Nothing on this day",
                    if (j.optBoolean("collecting", false))
                        "World Darts data is still being collected. Tournaments and matches show up here over the next few hours."
                    else "There are no World Darts matches scheduled for this day yet. The schedule is usually published closer to the dates."
                ),
                wdGap(ctx, 16)
            )
            // Searches forward from the shown day, so the empty state can point to the next day
            // that has matches.
            nextBlock(into, sel)
            return
        }
        // Group by tournament and group name, preserving order.
        val order = mutableListOf<String>()
        val byT = mutableMapOf<String, MutableList<WdEvent>>()
        for (e in evs) {
            // A null tournament id or group name is put into the key as the text "null", so such
            // events still group together.
            val k = "${e.tournamentId}|${e.groupName}"
            // The key is recorded on first sight only, so blocks keep the order in which their
            // first event arrived.
            if (!byT.containsKey(k)) order.add(k)
            byT.getOrPut(k) { mutableListOf() }.add(e)
        }
        for (k in order) {
            val group = byT[k]!!
            val first = group[0]

            // Tournament block header.
            val block = row(ctx, 0, gap = dp(ctx, 12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                // The date strip is already a child here, so the first block gets 8dp of top
                // padding and later blocks get 24dp to set them apart.
                setPadding(dp(ctx, 2), dp(ctx, if (into.childCount <= 1) 8 else 24), dp(ctx, 2), dp(ctx, 10))
            }
            block.addView(wdLogo(ctx, first.tournamentName, 36, first.logoUrl))
            val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

            val titleRow = row(ctx, 0, gap = dp(ctx, 8)).apply { gravity = Gravity.CENTER_VERTICAL }
            titleRow.addView(
                label(ctx, first.title, 16f, 0xFFF2F5F9.toInt(), bold = true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
                LinearLayout.LayoutParams(0, -2, 1f)
            )
            text.addView(titleRow, LinearLayout.LayoutParams(-1, -2))

            // Match count and round names.
            val n = group.size
            // Empty round names are dropped and duplicates merged, in order of first appearance,
            // e.g. "Round 1 · Round 2".
            val rounds = group.map { it.roundName }.filter { it.isNotEmpty() }.distinct()
            val metaRow = row(ctx, 0, gap = dp(ctx, 12)).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(ctx, 4), 0, 0) }
            metaRow.addView(dsMeta(ctx, R.drawable.ic_target, if (n == 1) "1 match" else "$n matches"))
            if (rounds.isNotEmpty()) metaRow.addView(dsMeta(ctx, R.drawable.ic_trophy, rounds.joinToString(" · ")), LinearLayout.LayoutParams(0, -2, 1f))
            text.addView(metaRow, LinearLayout.LayoutParams(-1, -2))
            block.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
            // A block opens a tournament only if an id exists; otherwise it shows no chevron and
            // ignores taps.
            if (first.tournamentId != null) {
                block.addView(chevronCircle(ctx))
                block.background = rectRipple(ctx, dpf(ctx, 12), null)
                block.isClickable = true
                block.setOnClickListener {
                    val nn = nav ?: return@setOnClickListener
                    nn.push(WdTournamentScreen(ctx, nn, first.tournamentId, first.tournamentName))
                }
            }
            into.addView(block, LinearLayout.LayoutParams(-1, -2))

            // Match cards of this tournament.
            for ((i, e) in group.withIndex()) {
                val card = wdMatchCard(ctx, e, false, true) { open(e) }
                into.addView(card, wdGap(ctx, if (i == 0) 0 else 10))
            }
        }
    }

    // Scrollable strip of days around the selected one (7 before, 14 after),
    // each with its match count or "·" when unknown, plus a calendar button.
    private fun dateStrip(sel: CoreDate, counts: Map<String, Int>): View {
        val row = row(ctx, 0, gap = dp(ctx, 8)).apply { gravity = Gravity.CENTER_VERTICAL }

        val strip = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(ctx, 16), 0, dp(ctx, 4), 0)
        }
        val today = utcTodayDate()
        var todayIdx = 0
        // Builds 22 columns, from 7 days before the selected day to 14 after it. The selected day,
        // k = 0, is always column index 7.
        for (k in -7..14) {
            val dObj = sel.plusDays(k.toLong())
            if (k == 0) todayIdx = k + 7
            val selected = k == 0
            // "Today" replaces the weekday label only when a column's date equals the current
            // date; this is separate from which day is selected.
            val isToday = dObj == today
            val total = counts[dObj.toString()] ?: 0
            // Selected day gets the gradient fill, the others the plain well.
            val bg: Drawable =
                if (selected) GradientDrawable(GradientDrawable.Orientation.TL_BR, DS.PICK).apply { cornerRadius = dpf(ctx, 14) }
                else homeWell(ctx, 14)

            val col = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(ctx, 4), dp(ctx, 8), dp(ctx, 4), dp(ctx, 8))
                background = rectRipple(ctx, dpf(ctx, 14), bg)
                isClickable = true
                contentDescription = "${dObj.day} ${monthShort(dObj.month)}"
                // Tapping a column stores that day and calls reload, so the date strip and the
                // list are rebuilt around the new selection.
                setOnClickListener { day = dObj; reload() }
            }
            col.addView(label(ctx, if (isToday) "Today" else dowShort(dObj.dayOfWeek), 10.5f, if (selected) 0xFFF2F5F9.toInt() else 0xFF8A94AD.toInt(), bold = selected).apply { gravity = Gravity.CENTER; maxLines = 1 })
            col.addView(label(ctx, "${dObj.day} ${monthShort(dObj.month)}", 13.5f, 0xFFF2F5F9.toInt(), bold = true).apply {
                gravity = Gravity.CENTER; maxLines = 1; setPadding(0, dp(ctx, 2), 0, 0)
            })
            // "·" means no count came for that day, while "0" means a count of zero was reported.
            // Counts above zero show in cyan unless the day is selected.
            val num = if (counts.containsKey(dObj.toString())) total.toString() else "·"
            col.addView(number(ctx, num, 13.5f, if (selected) 0xFFF2F5F9.toInt() else (if (total > 0) 0xFF22D3EE.toInt() else 0x52FFFFFF)).apply { gravity = Gravity.CENTER; setPadding(0, dp(ctx, 2), 0, 0) })

            // Each column takes 60dp plus an 8dp gap, 68dp in all; the first column has no gap.
            strip.addView(col, LinearLayout.LayoutParams(dp(ctx, 60), -2).apply { if (k > -7) leftMargin = dp(ctx, 8) })
        }
        // Once laid out, scroll so the selected day sits near the left edge.
        val scroll = ClipOwnScroll(ctx).apply { isHorizontalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; addView(strip) }
        dsBleed(scroll)
        // Posting waits for layout so that child positions are known. The selected column sits at
        // 16 + 7 × 68 = 492dp, so the strip scrolls to 412dp and keeps part of the previous day in
        // view.
        scroll.post { strip.getChildAt(todayIdx)?.let { scroll.scrollTo(maxOf(0, it.left - dp(ctx, 80)), 0) } }
        row.addView(scroll, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = -dp(ctx, 16) })

        // 48dp calendar button.
        val cal = FrameLayout(ctx).apply {
            addView(dsIconTile(ctx, R.drawable.ic_calendar, 0xFF22D3EE.toInt(), 48, 24))
            foreground = rectRipple(ctx, dpf(ctx, 14), null)
            isClickable = true; contentDescription = "Pick a date"
            setOnClickListener { pickDay(sel) }
        }
        row.addView(cal, LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48)))
        return row
    }

    private fun pickDay(sel: CoreDate) {
        // DatePickerDialog counts months from 0, while CoreDate counts from 1. Picking March
        // passes m = 2, which is stored as month 3, and sel.month - 1 converts the other way.
        DatePickerDialog(ctx, { _, y, m, d ->
            day = CoreDate.of(y, m + 1, d)
            reload()
        }, sel.year, sel.month - 1, sel.day).show()
    }

    private fun tournamentList(obj: JSONObject, key: String): List<JSONObject> {
        val a = obj.optJSONArray(key)
        // A missing key or non-object entries give a shorter or empty list rather than an error.
        return (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) }
    }

    // Three sections: happening now, coming up (soonest first, at most 30)
    // and recently finished (newest first).
    private fun drawTournaments(into: LinearLayout, j: JSONObject) {
        // Entries without startTimestamp sort last among the upcoming ones, since they get
        // Long.MAX_VALUE. Recent entries without endTimestamp sort last too, since they count as
        // 0.
        val sections = listOf(
            "Happening now" to tournamentList(j, "current"),
            "Coming up" to tournamentList(j, "upcoming")
                .sortedBy { t -> t.optLong("startTimestamp", Long.MAX_VALUE) }.take(30),
            "Recently finished" to tournamentList(j, "recent")
                .sortedByDescending { t -> t.optLong("endTimestamp", 0) }
        )
        var any = false
        for ((head, subset) in sections) {
            // Empty sections are skipped entirely. The empty state appears only when all three are
            // empty.
            if (subset.isEmpty()) continue
            any = true
            into.addView(dsCountHead(ctx, head, subset.size))
            into.addView(
                uiSettingCard(ctx, subset.map { t -> tournamentRow(t) }),
                LinearLayout.LayoutParams(-1, -2))
        }
        if (!any) into.addView(
            uiPartEmpty(ctx, R.drawable.ic_trophy, "No tournaments yet",
                "Tournaments show up here as the schedule is published."))
    }

    private fun tournamentRow(t: JSONObject): View {
        val name = str(t, "name") ?: "Tournament"
        // Date range first, then the title holder.
        val meta = ArrayList<View>()
        // Meta items are added only when present: first the date range if it is non-empty, then
        // the title holder's name.
        wdRangeOf(t).takeIf { it.isNotEmpty() }?.let { meta.add(dsMeta(ctx, R.drawable.ic_calendar, it)) }
        t.optJSONObject("titleHolder")?.let { str(it, "name") }?.let { meta.add(dsMeta(ctx, R.drawable.ic_crown, it)) }
        return dsListRow(
            ctx,
            wdLogo(ctx, name, 48, str(t, "logoUrl")),
            name,
            null,
            meta
        ) {
            nav?.let { n -> n.push(WdTournamentScreen(ctx, n, t.optLong("id"), name)) }
        }
    }

    // Player search box with a debounced, async result list; a counter
    // drops responses of searches that were superseded.
    private fun drawPlayers(into: LinearLayout) {
        val q = uiInput(ctx, "Search players", android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        q.setText(query)
        into.addView(q, wdGap(ctx, 6))
        val results = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        into.addView(results, LinearLayout.LayoutParams(-1, -2))

        // Local counter: each search that is sent increments it, and a response is drawn only if
        // its number is still the latest.
        var gen = 0
        val handler = Handler(Looper.getMainLooper())
        val doSearch = Runnable {
            val q0 = query.trim()
            results.removeAllViews()
            // Under two characters after trimming, no request is sent and a prompt is shown
            // instead.
            if (q0.length < 2) {
                results.addView(uiPartEmpty(ctx, R.drawable.ic_search, "Find a pro player", "Type at least two letters of a name."), wdGap(ctx, 12)); return@Runnable
            }
            val my = ++gen
            // Row-shaped loading skeleton instead of a lone spinner.
            results.addView(uiSkeleton(ctx, 72, 16),
                LinearLayout.LayoutParams(-1, dp(ctx, 72)).apply { topMargin = dp(ctx, 12) })
            WdApi.players(ctx, q0) { r ->
                if (my != gen) return@players
                results.removeAllViews()
                val arr = (r as? Api.Res.Ok)?.json?.optJSONArray("players")
                // An error response shows its message in place of the results.
                if (r is Api.Res.Err) { results.addView(uiPartEmpty(ctx, R.drawable.ic_signal, "Couldn't search right now", r.message), wdGap(ctx, 12)); return@players }
                if (arr == null || arr.length() == 0) {
                    results.addView(uiPartEmpty(ctx, R.drawable.ic_person, "No players found", "Check the spelling or try the surname."), wdGap(ctx, 12)); return@players
                }
                results.addView(dsCountHead(ctx, "Players", arr.length(), 16))
                val players = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                results.addView(uiSettingCard(ctx, players.map { p -> playerRow(p) }))
            }
        }
        q.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each keystroke cancels the pending search and schedules a new one 350ms later, so
            // only a pause in typing sends a request.
            override fun afterTextChanged(s: Editable?) { q.markTyped(); query = s?.toString() ?: ""; handler.removeCallbacks(doSearch); handler.postDelayed(doSearch, 350) }
        })
        // Runs one search right away, so restored query text shows results without any typing.
        doSearch.run()
    }

    private fun playerRow(p: JSONObject): View {
        val name = str(p, "name") ?: "Player"
        // A tap opens the player screen with the player's id and name.
        return dsListRow(ctx, leading = wdFace(ctx, name, 44, str(p, "photoUrl"), str(p, "flagCode")), title = name) {
            nav?.let { n -> n.push(WdPlayerScreen(ctx, n, p.optLong("id"), name)) }
        }
    }
}

/** A horizontal scroll that clips its drawing to its own visible bounds, even inside a parent that lets children draw outside. */
class ClipOwnScroll(ctx: Context) : android.widget.HorizontalScrollView(ctx) {
    override fun dispatchDraw(canvas: android.graphics.Canvas) {
        canvas.save()
        canvas.clipRect(scrollX, 0, scrollX + width, height)
        super.dispatchDraw(canvas)
        canvas.restore()
    }
}
