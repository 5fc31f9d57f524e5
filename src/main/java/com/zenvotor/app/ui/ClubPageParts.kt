package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.ClubInsights
import com.zenvotor.app.core.ClubLiveRow
import com.zenvotor.app.core.ClubRankingPage
import com.zenvotor.app.core.ClubRecentRow
import com.zenvotor.app.core.clubAvgText
import com.zenvotor.app.core.clubCalendarParts
import com.zenvotor.app.core.clubFactCells
import com.zenvotor.app.core.clubLiveLegLine
import com.zenvotor.app.core.clubLiveSignature
import com.zenvotor.app.core.clubLiveWhere
import com.zenvotor.app.core.clubMonthCells
import com.zenvotor.app.core.clubNextMeta
import com.zenvotor.app.core.clubNextUsLine
import com.zenvotor.app.core.clubRankingEmptyLine
import com.zenvotor.app.core.clubRankingPeriod
import com.zenvotor.app.core.clubRecentMeta
import com.zenvotor.app.core.clubRecordLines
import com.zenvotor.app.core.clubSquadAverages
import com.zenvotor.app.core.clubViewAllPlayers
import com.zenvotor.app.core.clubVsClubsVisible
import com.zenvotor.app.core.CLUB_RANKING_PERIODS
import com.zenvotor.app.core.parseClubInsights
import com.zenvotor.app.core.parseClubRanking
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.AppVisible
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * The club page sections, each painted into a container owned by the
 * calling screen.
 */
class ClubPageParts(
    private val ctx: Context,
    private val nav: () -> Nav?,
    private val clubId: String,
    // Invoked on tap, so pushed screens get the current club name.
    private val clubName: () -> String,
) {
    var insights: ClubInsights? = null
        private set
    var allTime: ClubRankingPage? = null
        private set
    private var periodPage: ClubRankingPage? = null
    /**
     * Identifies the latest period tap. Answers that arrive for earlier taps are ignored.
     */
    private var periodSeq = 0
    private var polling = false
    private var raw = ""

    /** Best-by-average period: "all" or one of the calendar periods. */
    private var period = "all"

    /** Poll-owned "On the board now" slot; signature-gated so an
     *  unchanged poll doesn't rebuild the section. */
    private val liveBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Signature of the board currently painted. Polls compare against it before repainting.
     */
    private var liveSig = ""

    /** "Best by average" slot: the period control and ranking card
     *  repaint in place so a period change never touches the sections
     *  around it. */
    private val bestBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Ticks are posted on the main looper, so the poll runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Raw insights and all-time ranking responses of the last [load],
     *  joined. */
    val signature: String get() = raw

    /** Fetches insights and the all-time ranking in parallel. [then]
     *  runs once both have answered, so paints don't race. */
    fun load(then: () -> Unit) {
        // Counts the two answers still owed. A non-`all` period fetch runs inside the all-time
        // callback and takes over its count, so [then] still fires exactly once.
        var left = 2
        var insightsRaw = ""
        var allTimeRaw = ""
        fun done() {
            if (--left > 0) return
            // A failed call contributes an empty half. Two failures give "|", which differs from
            // the initial empty string.
            raw = "$insightsRaw|$allTimeRaw"
            then()
        }
        Api.clubInsights(ctx, clubId) { r ->
            val ok = r as? Api.Res.Ok
            insights = parseClubInsights(ok?.json)
            // Resets the poll baseline to the board just loaded, so the next poll repaints only if
            // the live list has changed since this load.
            liveSig = clubLiveSignature(insights?.live.orEmpty())
            insightsRaw = ok?.raw ?: ""
            done()
        }
        // The all-time ranking is always loaded; any other period also
        // fetches its own top five once the all-time answer is in.
        Api.clubPlayersRanking(ctx, clubId, "all", "", 0, 50) { r ->
            val ok = r as? Api.Res.Ok
            allTime = ok?.json?.let { parseClubRanking(it) }
            allTimeRaw = ok?.raw ?: ""
            if (period == "all") {
                // Drops any page kept from an earlier non-`all` period.
                periodPage = null
                done()
            } else {
                // Takes `period` as it stands when the all-time answer arrives. A tap between the
                // two calls changes which period this fetch asks for.
                val seq = periodSeq
                Api.clubPlayersRanking(ctx, clubId, period, "", 0, BEST_LIMIT) { r2 ->
                    if (seq == periodSeq) periodPage = (r2 as? Api.Res.Ok)?.json?.let { parseClubRanking(it) }
                        ?: ClubRankingPage(period, 0, null, emptyList())
                    done()
                }
            }
        }
    }

    private fun gap(top: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, top) }

    private fun openPlayer(userId: String?, who: String) {
        // Rows without a user id are tappable but do nothing.
        if (userId == null) return
        nav()?.let { it.push(PlayerScreen(ctx, it, userId, who, "club")) }
    }

    /** Club facts grid (clubFactCells) — null while there is nothing
     *  to show. */
    fun factsWell(): View? =
        insights?.facts?.let { dsNumbersWell(ctx, clubFactCells(it)) }

    // ── Matches happening now ─────────────────────────────────────

    /**
     * Live matches: "On the board now". An empty board collapses the
     * section entirely. Each row opens its match (or the player).
     * Repaints in place through the [liveBox] slot.
     */
    fun live(into: LinearLayout) {
        paintLive()
        // The same liveBox is reused across calls, and poll repaints land in it.
        into.addView(free(liveBox), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    private fun paintLive() {
        // Cleared on every paint, so an empty live list leaves the slot empty and collapses the
        // section.
        liveBox.removeAllViews()
        val live = insights?.live.orEmpty()
        if (live.isEmpty()) return
        // The kicker carries the live count, e.g. "On the board now · 3".
        liveBox.addView(nextKicker(ctx, "On the board now · ${live.size}", -107427, true)
            .apply { setPadding(dp(ctx, 2), dp(ctx, 24), 0, dp(ctx, 12)) })
        val card = listCard(ctx)
        live.forEachIndexed { i, r ->
            if (i > 0) card.addView(rowDivider(ctx))
            card.addView(liveRow(r))
        }
        liveBox.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    private fun liveRow(r: ClubLiveRow): View {
        val l = row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 64)
            setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            background = rectRipple(ctx, 0f, null)
            isClickable = true
            contentDescription = "${r.member.displayName} vs ${r.opponent.displayName}"
            // Open the live match; without one to open, open the player.
            setOnClickListener {
                val n = nav() ?: return@setOnClickListener
                val tId = r.tournamentId
                val mId = r.matchId
                // A match page needs both ids. If either is missing, the tap falls back to the
                // member's player page.
                if (tId != null && mId != null)
                    n.push(MatchPageScreen(ctx, n, tId, mId, r.eventName.orEmpty()))
                else openPlayer(r.member.userId, r.member.displayName)
            }
        }
        l.addView(clubFace(ctx, r.member.displayName, r.member.avatarUrl, 36))
        val mid = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        mid.addView(oneLine(ctx.label("${r.member.displayName} vs ${r.opponent.displayName}", 14f, -854535, true)))
        clubLiveWhere(r).takeIf { it.isNotEmpty() }?.let {
            mid.addView(oneLine(ctx.label(it, 12f, -7695187)).apply { setPadding(0, dp(ctx, 3), 0, 0) })
        }
        l.addView(mid, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        l.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            addView(number(ctx, "${r.legsMember} : ${r.legsOpponent}", 16f, -854535)
                .apply { gravity = Gravity.END })
            clubLiveLegLine(r.legNo, r.restMember)?.let {
                addView(ctx.label(it, 12f, -7695187)
                    .apply { gravity = Gravity.END; setPadding(0, dp(ctx, 2), 0, 0) })
            }
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        return l
    }

    private val poll: Runnable = object : Runnable {
        override fun run() {
            if (!polling) return
            // When this returns true, the run ends with no fetch and no repost from here.
            if (AppVisible.skipTick(main, this, LIVE_POLL_MS)) return
            // Skip the fetch while the page is not shown.
            if (shownCheck.invoke()) {
                Api.clubInsights(ctx, clubId) { r ->
                    val ci = parseClubInsights((r as? Api.Res.Ok)?.json)
                        ?: return@clubInsights
                    val sig = clubLiveSignature(ci.live)
                    if (sig != liveSig) {
                        liveSig = sig
                        // Only the live board is taken from the poll; the
                        // other loaded sections stay as they are.
                        insights = insights?.copy(live = ci.live) ?: ci
                        paintLive()
                    }
                }
            }
            // Reposts right away, without waiting for the fetch. A slow answer can therefore land
            // after the next tick is already queued.
            main.postDelayed(this, LIVE_POLL_MS)
        }
    }

    // Poll only while the page is actually shown.
    private var shownCheck: () -> Boolean = { false }

    fun startPoll(isShown: () -> Boolean) {
        shownCheck = isShown
        polling = true
        // Clears any queued tick first, so calling this twice never runs two poll chains. The
        // first tick comes one full interval later, not immediately.
        main.removeCallbacks(poll)
        main.postDelayed(poll, LIVE_POLL_MS)
    }

    fun stopPoll() {
        // Stops future ticks. A fetch already in flight can still repaint the board when its
        // signature differs.
        polling = false
        main.removeCallbacks(poll)
    }

    // ── Best by average ───────────────────────────────────────────

    /** Top members of the chosen period shown on the card; the full
     *  ranking is one tap away. */
    private val BEST_LIMIT = 5

    /** "Best by average" section; nothing when the all-time ranking is
     *  missing or empty. */
    fun best(into: LinearLayout) {
        // Returns before bestBox is added, so no period control exists to trigger a repaint.
        allTime?.takeIf { it.items.isNotEmpty() } ?: return
        paintBest()
        into.addView(free(bestBox), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Period control + ranking card. The footer (when the ranking has
     * more players than shown) opens the full ranking on the chosen
     * period.
     */
    private fun paintBest() {
        bestBox.removeAllViews()
        // With no all-time ranking the box stays empty, even when a period page is loaded.
        if (allTime == null) return
        // `all` reads the preloaded board; any other period shows only
        // its own fetched top five (or its empty line).
        val page = if (period == "all") allTime else periodPage
        bestBox.addView(ctx.uiSectionHead("Best by average"))
        bestBox.addView(ctx.label("3+ matches", 12f, -7695187)
            .apply { setPadding(dp(ctx, 2), 0, 0, dp(ctx, 10)) })
        val labels = CLUB_RANKING_PERIODS.map { it.second }
        bestBox.addView(uiSegment(ctx, labels,
            CLUB_RANKING_PERIODS.indexOfFirst { it.first == period }.coerceAtLeast(0)) {
            pickPeriod(CLUB_RANKING_PERIODS[it].first) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val card = uiToneCard(ctx, UiCardTone.PLAIN)
        // Page still loading: skeleton. Loaded but empty: the period's empty line. Otherwise at
        // most BEST_LIMIT rows.
        if (page == null) card.addView(uiSkeleton(ctx, 48, 10))
        else if (page.items.isEmpty()) card.addView(
            ctx.label(clubRankingEmptyLine(period, ""), 13.5f, -7695187))
        else page.items.take(BEST_LIMIT).forEach {
            card.addView(clubRankingRow(ctx, it, true) { u, name -> openPlayer(u, name) },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // Null = nothing more to show → no footer.
        clubViewAllPlayers(page?.total ?: 0, minOf(BEST_LIMIT, page?.items?.size ?: 0))
            ?.let { label ->
                card.addView(ctx.label(label, 13.5f, -14494738, true).apply {
                    gravity = Gravity.CENTER; minHeight = dp(ctx, 44)
                    setPadding(0, dp(ctx, 12), 0, 0)
                    background = rectRipple(ctx, dpf(ctx, 10), null)
                    isClickable = true
                    setOnClickListener {
                        nav()?.let { n -> n.push(ClubRankingScreen(ctx, n, clubId, clubName(), period)) }
                    }
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
        bestBox.addView(card, gap(10))
    }

    /** Period tap: `all` repaints from the preloaded board; any other
     *  period shows a skeleton and fetches its own top five. Only the
     *  latest tap's answer is painted. */
    private fun pickPeriod(p: String) {
        val np = clubRankingPeriod(p)
        // Normalizes the value through clubRankingPeriod before comparing. A repeat tap on the
        // current period does nothing.
        if (np == period) return
        period = np
        // Bumped on every accepted tap, `all` included. Any period fetch still in flight is
        // dropped when it answers.
        val seq = ++periodSeq
        // `all` needs no fetch, because the preloaded all-time page is painted.
        if (np == "all") { periodPage = null; paintBest(); return }
        // A null page makes paintBest show the skeleton until this period's answer lands.
        periodPage = null
        paintBest()
        Api.clubPlayersRanking(ctx, clubId, np, "", 0, BEST_LIMIT) { r ->
            if (seq != periodSeq) return@clubPlayersRanking
            // A failed fetch settles to an empty page of this period.
            periodPage = (r as? Api.Res.Ok)?.json?.let { parseClubRanking(it) }
                ?: ClubRankingPage(np, 0, null, emptyList())
            paintBest()
        }
    }

    // ── Club records ──────────────────────────────────────────────

    /** Club records (clubRecordLines): a trophy card of record lines;
     *  no records — no card at all. */
    fun records(into: LinearLayout) {
        val recs = insights?.let { clubRecordLines(it.records) }.orEmpty()
        // No record lines means no heading and no card.
        if (recs.isEmpty()) return
        into.addView(ctx.uiSectionHead("Club records"))
        val card = listCard(ctx)
        recs.forEachIndexed { i, r ->
            if (i > 0) card.addView(rowDivider(ctx))
            val rl = row(ctx, 0, dp(ctx, 12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(ctx, 60)
                setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
                background = rectRipple(ctx, 0f, null)
                isClickable = true
                setOnClickListener { openPlayer(r.who.userId, r.who.displayName) }
            }
            rl.addView(dsIconTile(ctx, R.drawable.ic_trophy, -210097, 36, 20),
                LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36)))
            val mid = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            mid.addView(oneLine(ctx.label(r.title, 14f, -854535, true)))
            mid.addView(oneLine(ctx.label(r.sub, 12f, -7695187)).apply { setPadding(0, dp(ctx, 3), 0, 0) })
            rl.addView(mid, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            rl.addView(number(ctx, r.value, 16f, -210097).apply { gravity = Gravity.END })
            card.addView(rl)
        }
        into.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    // ── Next night ────────────────────────────────────────────────

    /** Next event line: name, meta, up to four member faces with the
     *  count line (clubNextUsLine) and the calendar block; a tap opens
     *  the event card. Null when nothing is coming up. */
    fun nextUpLine(): View? {
        val next = insights?.next ?: return null
        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        text.addView(oneLine(ctx.label(next.name, 15f, -854535, true)))
        clubNextMeta(next).takeIf { it.isNotEmpty() }?.let {
            text.addView(oneLine(ctx.label(it, 12f, -1711276033)).apply { setPadding(0, dp(ctx, 2), 0, 0) })
        }
        // The count line uses every member, while only the first four faces are drawn.
        clubNextUsLine(next.members.size)?.let { us ->
            text.addView(row(ctx, 0, dp(ctx, 4)).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(ctx, 8), 0, 0)
                next.members.take(4).forEach {
                    addView(clubFace(ctx, it.displayName, it.avatarUrl, 22))
                }
                addView(oneLine(ctx.label(us, 12f, -14494738, true))
                    .apply { setPadding(dp(ctx, 4), 0, 0, 0) })
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // With no start time, the calendar block gets null.
        val cal = next.startMs?.let { clubCalendarParts(it) }
        return nextLineShell(ctx, calendarBlock(ctx, cal), text) {
            // Without a tournament id, a tap on the line does nothing.
            val tId = next.tournamentId ?: return@nextLineShell
            openEventCard(nav(), ctx, JSONObject().put("id", tId).put("name", next.name), "club")
        }
    }

    val nextTournamentId: String?
        get() = insights?.next?.tournamentId

    // ── Recent results ────────────────────────────────────────────

    fun recent(into: LinearLayout) {
        val recent = insights?.recent.orEmpty()
        // No recent rows means no heading and no card.
        if (recent.isEmpty()) return
        into.addView(ctx.uiSectionHead("Recent results"))
        val card = listCard(ctx)
        recent.forEachIndexed { i, r ->
            if (i > 0) card.addView(rowDivider(ctx))
            card.addView(recentRow(r))
        }
        into.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    private fun recentRow(r: ClubRecentRow): View {
        val l = row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 60)
            setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            background = rectRipple(ctx, 0f, null)
            isClickable = true
            setOnClickListener { openPlayer(r.member.userId, r.member.displayName) }
        }
        val tone = if (r.won) -14498466 else -107427
        l.addView(ctx.label(if (r.won) "W" else "L", 14f, tone, true).apply {
            gravity = Gravity.CENTER
            background = flat(dpf(ctx, 8), T.alpha(tone, 0.14), 0)
        }, LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28)))
        val mid = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        mid.addView(oneLine(ctx.label("${r.member.displayName} vs ${r.opponentName}", 14f, -854535, true)))
        clubRecentMeta(r).takeIf { it.isNotEmpty() }?.let {
            mid.addView(oneLine(ctx.label(it, 12f, -7695187)).apply { setPadding(0, dp(ctx, 3), 0, 0) })
        }
        l.addView(mid, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        l.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            addView(number(ctx, "${r.legsFor} : ${r.legsAgainst}", 16f, -854535)
                .apply { gravity = Gravity.END })
            r.average?.let {
                addView(ctx.label(clubAvgText(it), 12f, -7695187)
                    .apply { gravity = Gravity.END; setPadding(0, dp(ctx, 2), 0, 0) })
            }
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        return l
    }

    // ── Squad ─────────────────────────────────────────────────────

    /** First six members in [order], each with their average from the
     *  all-time ranking; "All ›" shows once there are more than six. */
    fun squad(into: LinearLayout, members: List<JSONObject>, order: List<Int>, count: Int, onAll: () -> Unit) {
        if (members.isEmpty()) return
        // Averages are keyed by user id and looked up per member. Members missing from the
        // all-time ranking get no average.
        val avgs = clubSquadAverages(allTime?.items.orEmpty())
        // Uses the passed [count], not `members.size`, so "All ›" follows the club's member count.
        into.addView(ctx.clubCountHead("Squad", count, if (count > 6) "All ›" else null, onAll))
        val card = listCard(ctx)
        order.take(6).forEachIndexed { i, idx ->
            if (i > 0) card.addView(rowDivider(ctx))
            // Every index in [order] must be valid for [members]. Only the first six are read.
            val m = members[idx]
            card.addView(clubPlayerRow(ctx, m, avgs[m.str("userId")]) { uid, who -> openPlayer(uid, who) })
        }
        into.addView(card)
    }

    // ── This month ────────────────────────────────────────────────

    fun month(into: LinearLayout) {
        val cells = clubMonthCells(insights?.month)
        // No month cells means the section is skipped entirely.
        if (cells.isEmpty()) return
        into.addView(ctx.uiSectionHead("This month"))
        into.addView(dsNumbersWell(ctx, cells), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    // ── Club vs clubs ─────────────────────────────────────────────

    /** Won / draw / lost against other clubs, split by thin dividers. */
    fun vsClubs(into: LinearLayout) {
        val vs = insights?.vsClubs ?: return
        // clubVsClubsVisible decides whether the strip shows at all.
        if (!clubVsClubsVisible(vs)) return
        into.addView(ctx.uiSectionHead("Club vs clubs"))
        val strip = row(ctx, 0, 0).apply {
            gravity = Gravity.TOP
            background = homeWell(ctx, 14)
            setPadding(dp(ctx, 4), dp(ctx, 12), dp(ctx, 4), dp(ctx, 12))
        }
        listOf(
            Triple(vs.won, "Won", -14498466),
            Triple(vs.drawn, "Draw", -854535),
            Triple(vs.lost, "Lost", -107427),
        ).forEachIndexed { i, (n, caption, color) ->
            if (i > 0) {
                // The divider is at least one pixel wide, even when 0.5dp comes out as 0.
                strip.addView(View(ctx).apply { setBackgroundColor(452984831) },
                    LinearLayout.LayoutParams(maxOf(1, dp(ctx, 0.5)), dp(ctx, 40))
                        .apply { topMargin = dp(ctx, 2) })
            }
            val col = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }
            col.addView(number(ctx, n.toString(), 22f, color).apply { gravity = Gravity.CENTER })
            col.addView(ctx.label(caption, 12f, -7695187)
                .apply { gravity = Gravity.CENTER; setPadding(0, dp(ctx, 4), 0, 0) })
            strip.addView(col, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        into.addView(strip, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    // ── Empty club ────────────────────────────────────────────────

    /** Empty state for a club without nights or competitions; the
     *  action shows only when [onStart] is given. */
    fun justStarted(into: LinearLayout, onStart: (() -> Unit)?) {
        // The gap keeps 24dp above the empty state.
        into.addView(uiPartEmpty(ctx, R.drawable.ic_target, "The club is just getting started",
            "No club nights or competitions yet. The captain starts the first night in a minute.",
            if (onStart != null) "Start a club night" else null, onStart), gap(24))
    }

    /**
     * LIVE_POLL_MS is both the delay before the first tick and the spacing between ticks.
     */
    companion object {
        /** Live board refresh interval. */
        const val LIVE_POLL_MS = 30_000L
    }
}
