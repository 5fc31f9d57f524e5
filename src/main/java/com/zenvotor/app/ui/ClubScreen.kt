/*
 * Builds the page a club member sees. load first fetches the club detail, then starts eight
 * further reads whose callbacks count down one shared counter, and it hands the club reply on only
 * after the last of them lands. fill then lays out the hero, stats, next-up rows, squad, room,
 * sponsors, publications and a tabbed body across two column holders. The open tab's data sits in
 * tabData and is replaced by loadTab, with guards that drop replies for a tab that is no longer
 * current. While the page is shown, a 20-second main-looper timer re-checks pending applications.
 * Member actions call Api and then reload.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.*
import com.zenvotor.app.core.clubCalendarParts
import com.zenvotor.app.core.clubFixtureWhen
import com.zenvotor.app.core.clubInvitationsLine
import com.zenvotor.app.core.clubNightMeta
import com.zenvotor.app.core.clubShortDate
import com.zenvotor.app.net.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * A club's page for its members: hero, next up, squad, room and the
 * nights / ranking / ladder / members tabs. A non-member is sent to the
 * showcase instead (see [failed]).
 *
 * @param title shown until the club's own name has loaded.
 */
class ClubScreen(
    ctx: Context,
    nav: Nav,
    private val id: String,
    private val title: String,
) : ApiScreen(ctx, "", "", nav) {

    override val parentTitle = "clubs"
    /**
     * fill lays its blocks into the two holders that tabletCols returns and uses cols.split for a
     * margin, so a layout change has to rebuild the page.
     */
    override val refillOnLayoutChange = true
    override val showsStatus = false

    /** The header gear edits the whole club: only for those who can invite. */
    override val headerGear: (() -> Unit)?
        get() = if (!clubCanInvite(role)) null else {
            -> nav?.let { n -> n.push(ClubSettingsScreen(ctx, n, id, clubName())) }
        }

    /**
     * The club reply from load, kept for fill, clubName, fresh, captainsCount, membersTab and
     * knockTick; it stays null until the first Ok reply.
     */
    private var detail: JSONObject? = null
    /**
     * Set by loadClubNext during load; its night and fixture feed paintNext, and its nightsJson
     * doubles as the nights tab's first data.
     */
    private var next: ClubNext? = null
    /**
     * Stays null for roles that clubCanRunEvents rejects, because load then skips the request.
     */
    private var planUsage: JSONObject? = null
    private var pubs: JSONObject? = null
    private var sponsors: JSONArray? = null
    /**
     * nav and the club name are passed as lambdas, so the parts read their current values at use
     * time rather than the values at construction.
     */
    private val parts = ClubPageParts(ctx, { nav }, id, { clubName() })
    /**
     * Falls back to 0 when the talks reply is not Ok.
     */
    private var unreadTalks = 0

    /**
     * Parsed from the reply's myRole in load and null before that; it gates the header gear, the
     * members-tab fetch, the next-up nudges and every management action.
     */
    private var role: ClubRole? = null
    /**
     * loadTab and paintTab treat any value other than nights, ranking or ladder as the members
     * tab.
     */
    private var tab = "nights"
    /**
     * Only the nights tab reads this; switching it repaints from the current tabData without a new
     * fetch.
     */
    private var nightsSlice = "active"

    /** Loads the open tab's data into [tabData]. */
    private fun loadTab(then: () -> Unit) {
        // The tab is captured at call time. If the user switches tabs before the reply lands,
        // forTab no longer equals tab and tabData is left alone, but then() still runs.
        val forTab = tab
        // A non-Ok reply stores null, so the tab painters see no data and show their empty states.
        val set = { r2: Api.Res -> if (forTab == tab) tabData = (r2 as? Api.Res.Ok)?.json; then() }
        when (tab) {
            "nights" -> Api.clubTournaments(ctx, id, set)
            "ranking" -> Api.clubRanking(ctx, id, set)
            "ladder" -> Api.clubLadder(ctx, id, set)
            else -> if (clubCanInvite(role)) {
                // Members tab with invite rights: the sent invitations are fetched first and the
                // applications second. The invitations reply becomes tabData, while the
                // applications go to their own field. Without invite rights, an Ok with a null
                // body clears tabData.
                Api.clubSentInvites(ctx, id) { rs ->
                    Api.clubApplications(ctx, id) { ra ->
                        applications = (ra as? Api.Res.Ok)?.json?.optJSONArray("applications"); set(rs)
                    }
                }
            } else set(Api.Res.Ok(null, null, ""))
        }
    }
    /**
     * Its shape depends on the tab: tournaments for nights, items plus nights.rankedFinished for
     * ranking, rows for ladder, and invites for members.
     */
    private var tabData: JSONObject? = null

    /** The tab body, swapped in place on a tab tap. */
    private val tabBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /** Pending applications, re-checked every 20 s by [knockTick] while the
     *  page is shown. */
    private var applications: JSONArray? = null
    /**
     * Reduces an application list to its ids joined by commas, for example [{id:a},{id:b}] gives
     * "a,b". A null array gives "", and the order of the entries changes the result.
     */
    private fun knockIds(arr: JSONArray?) = (0 until (arr?.length() ?: 0))
        .mapNotNull { arr?.optJSONObject(it)?.optString("id") }.joinToString(",")
    /** The raw sponsors reply, part of [refreshSignature]. */
    private var sponsorsRaw = ""
    /**
     * Bound to the main looper, so knockTick and the refresh it triggers run on the UI thread.
     */
    private val knockHandler = Handler(Looper.getMainLooper())
    /**
     * Polls for new applications. The run reschedules itself every time, so the loop continues
     * until onHide or onShow removes it.
     */
    private val knockTick = object : Runnable {
        override fun run() {
            val j = detail
            // The request is skipped when detail is not loaded, the role cannot invite, the club
            // reports pendingApplications as null, the content is not on screen, or the app is not
            // visible.
            if (j != null && clubCanInvite(role) && !j.isNull("pendingApplications") &&
                content.isShown && AppVisible.visible) Api.clubApplications(ctx, id) { ra ->
                val arr = (ra as? Api.Res.Ok)?.json?.optJSONArray("applications") ?: return@clubApplications
                // Only a change in the set of ids triggers refreshInPlace. A failed reply returns
                // early and leaves the page as it is.
                if (knockIds(arr) != knockIds(applications)) refreshInPlace()
            }
            // Rescheduling happens whether or not a request was made, so a skipped tick still
            // keeps the loop alive.
            knockHandler.postDelayed(this, 20_000)
        }
    }

    /**
     * Uses the constructor title until the club reply carries a name.
     */
    private fun clubName(): String =
        detail?.optJSONObject("club")?.str("name") ?: title

    /**
     * Turns the count into text and pairs it with its word, the cell shape that dsNumbersWell
     * takes.
     */
    private fun cell(n: Int, word: String): Pair<String, String> = n.toString() to word

    /**
     * Layout params with match_parent width, wrap_content height (-1, -2) and a top margin given
     * in dp.
     */
    private fun gap(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(top) }

    /**
     * Placeholder shapes stacked in roughly the order fill lays out the real page: hero, bars and
     * rows, then three tab-body rows.
     */
    override fun loading(into: LinearLayout) {
        into.addView(ctx.clubHeroSkeleton(), gap(4))
        into.addView(ctx.uiSkeleton(80, 14), gap(12))
        into.addView(ctx.uiSkeleton(76, 18), gap(12))
        into.addView(ctx.uiSkeletonLine(.2f, 16, 24))
        into.addView(ctx.uiSkeleton(64, 16), gap(10))
        into.addView(ctx.uiSkeleton(64, 16), gap(10))
        into.addView(ctx.uiSkeleton(46, 10), gap(24))
        repeat(3) { into.addView(ctx.uiSkeleton(64, 16), gap(if (it == 0) 16 else 10)) }
    }

    /**
     * A non-ok is never rendered raw: 404 falls through to the showcase, and
     * any other code shows the app's own state.
     */
    override fun failed(into: LinearLayout, err: Api.Res.Err): Boolean {
        // Any code other than 404 shows an error state whose retry calls reload. Both branches of
        // failed return true.
        if (err.code != 404) {
            into.addView(
                ctx.uiErrorState(retry = { reload() }),
                LinearLayout.LayoutParams(-1, -2),
            )
            return true
        }
        // Not a member. The showcase is public; a club that is gone gets a state.
        Api.clubPublic(ctx, id) { r ->
            val n = nav ?: return@clubPublic
            if (r is Api.Res.Ok) {
                // This page is popped only when it is still the top screen, and the showcase is
                // then pushed.
                if (n.isTop(this)) n.pop()
                n.push(ClubShowcaseScreen(ctx, n, id, title))
            } else {
                // Any non-Ok reply clears what was added and shows the gone state, with a way to
                // the club directory.
                into.removeAllViews()
                into.addView(
                    ctx.uiGoneState(R.drawable.ic_people,
                        "This club doesn't exist anymore.", null, "Browse clubs",
                    ) { n.push(ClubsScreen(ctx, n, tab = "dir")) })
            }
        }
        return true
    }

    /**
     * Both counts fall back to 0 when detail or a field is missing, and clubJustStarted decides
     * from them.
     */
    private fun fresh(): Boolean =
        clubJustStarted(detail?.optInt("nightsCount", 0) ?: 0, detail?.optInt("competitionsCount", 0) ?: 0)

    /**
     * Joins the raw club reply, the pending application ids, the parts' signature and the raw
     * sponsors reply. A change in any one of them yields a different string.
     */
    override fun refreshSignature(ok: Api.Res.Ok): String =
        "${ok.raw}|${knockIds(applications)}|${parts.signature}|$sponsorsRaw"

    override fun onShow() {
        super.onShow()
        // The callback is removed before it is posted, so calling onShow twice does not leave two
        // timers running. The first tick comes 20 s after showing.
        knockHandler.removeCallbacks(knockTick)
        knockHandler.postDelayed(knockTick, 20_000)
        // The parts poll only while the page content is on screen.
        parts.startPoll { content.isShown }
    }
    /**
     * Stops both loops that onShow started.
     */
    override fun onHide() { knockHandler.removeCallbacks(knockTick); parts.stopPoll() }

    override fun load(then: (Api.Res) -> Unit) {
        // The club detail comes first. Its reply is what then finally receives, and a non-Ok reply
        // is passed straight on without the other reads.
        Api.club(ctx, id) { r ->
            val j = (r as? Api.Res.Ok)?.json ?: return@club then(r)
            detail = j
            role = clubRole(j.str("myRole"))
            // The header gear depends on role, so the header is refreshed as soon as role is
            // known.
            headerChanged()

            // Eight reads: the page fills once, when the last one lands.
            var pending = 8
            // then fires on the eighth call only. A missing step would leave the page loading, and
            // an extra one drives the counter below zero so it never fires.
            fun step() { if (--pending == 0) then(r) }
            parts.load { step() }
            Api.clubSponsors(ctx, id) { rs ->
                sponsors = (rs as? Api.Res.Ok)?.json?.optJSONArray("sponsors")
                // The raw text feeds refreshSignature. It becomes "" when the reply is not Ok.
                sponsorsRaw = (rs as? Api.Res.Ok)?.raw.orEmpty()
                step()
            }
            Api.clubPublications(ctx, id, limit = 6) { rp -> pubs = (rp as? Api.Res.Ok)?.json; step() }
            // Plan usage is fetched only for roles that can run events. For others it is cleared
            // and the step is counted at once.
            if (clubCanRunEvents(role)) Api.clubPlanUsage(ctx, id) { ru ->
                planUsage = (ru as? Api.Res.Ok)?.json; step()
            }
            else { planUsage = null; step() }
            // The nights tab's list arrives with the next-up block.
            val firstIsNights = tab == "nights"
            // The members tab with invite rights makes loadTab fetch the applications itself, so
            // loadKnocking is skipped to avoid a second request.
            val firstIsOther = tab !in setOf("nights", "ranking", "ladder") && clubCanInvite(role)
            // tabData is taken from next-up only when nights is the first tab. Otherwise loadTab
            // fills it.
            ctx.loadClubNext(id) { nx -> next = nx; if (firstIsNights) tabData = nx.nightsJson; step() }
            // Unread talks are fetched for every role, but paintNext shows them only when the role
            // can invite.
            Api.clubTalks(ctx) { rk -> unreadTalks = (rk as? Api.Res.Ok)?.json?.optInt("unreadThreads", 0) ?: 0; step() }
            // The members tab reads the applications itself.
            if (firstIsOther) step()
            else loadKnocking(j) { step() }
            if (firstIsNights) step() else loadTab { step() }
        }
    }

    /** Pending applications: fetched only when the club reports some. */
    private fun loadKnocking(j: JSONObject, then: () -> Unit) {
        // Without invite rights, or when the club reports no count, applications is null and the
        // block is hidden.
        if (!clubCanInvite(role) || j.isNull("pendingApplications")) {
            applications = null; then(); return
        }
        // A reported count of 0 gives an empty list without a request. A failed request below
        // leaves null.
        if (j.optInt("pendingApplications", 0) == 0) { applications = JSONArray(); then(); return }
        Api.clubApplications(ctx, id) { ra ->
            applications = (ra as? Api.Res.Ok)?.json?.optJSONArray("applications")
            then()
        }
    }

    /**
     * Returns null when the club detail or its club object is missing. Otherwise it builds the
     * page and returns "".
     */
    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        val j = detail ?: return null
        val club = j.optJSONObject("club") ?: return null
        val name = club.str("name") ?: title
        val chip = role?.let { ctx.clubRoleChip(it) }

        // A club that has barely started shows the just-started card.
        val justStarted = fresh()
        // The kicker is built only once the parts have insights. Until then the hero gets null.
        val kicker = parts.insights?.let {
            clubSinceKicker(club.optBoolean("brandBacked", false), it.sinceMs, justStarted)
        }
        into.addView(
            ctx.clubShowcaseHero(
                club, name, clubWhereLine(club), false, false, chip,
                j.optBoolean("organizerPackage", false), kicker,
            ),
            gap(4),
        )
        // Pending applications sit above the columns, right under the hero.
        applicationsBlock(into)

        val cols = ctx.tabletCols(into, 1f, 1.35f, gapDp = 4)
        val intoL = cols.left
        val intoR = cols.right
        planUsage?.let { pu ->
            val ev = pu.optJSONObject("eventsThisMonth")
            // Inside this let block, parts is the list of plan parts and shadows the ClubPageParts
            // field.
            val parts = clubPlanParts(
                ev?.optInt("used", 0) ?: 0,
                if (ev != null && !ev.isNull("limit")) ev.optInt("limit") else null,
            )
            intoL.addView(
                ctx.planUsageLine(pu.optString("plan") == "organizer", parts),
                gap(8),
            )
        }

        val members = j.optJSONArray("members")
        // 0 when the reply has no members array. The same count goes to roomCard.
        val memberCount = members?.length() ?: 0

        // Members, nights and competitions: one vocabulary.
        intoL.addView(parts.factsWell()
            ?: ctx.dsNumbersWell(listOf(
                cell(memberCount, "Members"),
                cell(j.optInt("nightsCount", 0), "Nights"),
                cell(j.optInt("competitionsCount", 0), "Competitions"),
            )),
            gap(12))

        parts.live(intoL)
        parts.best(intoL)
        parts.records(intoL)

        paintNext(intoL, club)

        parts.recent(intoL)

        // The just-started card gets the announce action only for roles that can run events.
        if (justStarted) parts.justStarted(intoL, if (clubCanRunEvents(role)) ({ newNight() }) else null)

        // Members in role order.
        val membersList = (0 until (members?.length() ?: 0)).mapNotNull { members?.optJSONObject(it) }
        val order = clubMemberOrder(membersList.map { it.str("role").orEmpty() })
        parts.squad(intoR, membersList, order, membersList.size) {
            nav?.push(ClubShowcaseListScreen(ctx, nav!!, id, name, "players"))
        }

        parts.month(intoR)
        ctx.clubWherePlaysBlock(intoR, club, onFind = { openMaps(it) })
        parts.vsClubs(intoR)

        intoR.addView(roomCard(j, club, name, memberCount), gap(24))

        ctx.clubSponsorsBlock(intoR, sponsors)
        ctx.clubPublicationsBlock(intoR, pubs, id, name, nav)

        // The tabs and their body take the left leaf.
        intoL.addView(
            glTabText(UiTopTabs(ctx, listOf(
                "nights" to "Nights",
                "ranking" to "Ranking",
                "ladder" to "Ladder",
                "members" to "Members",
            ), tab, underline = true) { t -> openTab(t) }),
            gap(if (cols.split) 12 else 24),
        )
        // tabBox is one field reused by every fill, so its old views are cleared before it is
        // repainted.
        tabBox.removeAllViews()
        paintTab(tabBox)
        intoL.addView(free(tabBox), LinearLayout.LayoutParams(-1, -2))

        return ""
    }

    /** Opens the maps app on [q]. */
    private fun openMaps(q: String) {
        // Builds a geo: query with the text URL-encoded, for example "Main St 1" becomes
        // q=Main%20St%201. When no app can handle the intent, startActivity throws, and the catch
        // shows a snackbar instead.
        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(q)}"))) }
        catch (e: Throwable) { tell("No maps app on this phone.", 0xFFE0A800.toInt()) }
    }

    /** Skeletons the body at once; a reply for a tab that is no longer the
     *  latest tap is ignored. */
    private var tabSeq = 0
    /**
     * tab is set before loadTab so its forTab capture sees the new tab. Example: tap ranking (seq
     * 1), then ladder (seq 2). When the ranking reply lands, it neither writes tabData nor paints.
     */
    private fun openTab(t: String) {
        tab = t; val seq = ++tabSeq
        tabBox.removeAllViews()
        // Three skeleton rows fill the body while the fetch runs.
        repeat(3) { tabBox.addView(ctx.uiSkeleton(64, 16), gap(if (it == 0) 16 else 10)) }
        loadTab { if (seq == tabSeq) { tabBox.removeAllViews(); paintTab(tabBox) } }
    }

    /**
     * Any value that is not ranking, nights or ladder paints the members tab.
     */
    private fun paintTab(into: LinearLayout) = when (tab) {
        "ranking" -> rankingTab(into)
        "nights" -> nightsTab(into)
        "ladder" -> ladderTab(into)
        else -> membersTab(into)
    }

    /**
     * The club's chat room as one tappable row: last message, then the
     * unread badge or the time of the last message.
     */
    private fun roomCard(j: JSONObject, club: JSONObject, name: String, members: Int): View {
        val last = j.optJSONObject("lastMessage")
        // A message with no author shows as "player", and one with no text shows only the author.
        val preview = if (last == null) "Nothing said yet. Say hi to your club."
        else "${last.str("author") ?: "player"}: ${last.str("text") ?: ""}"
        // The time stamp exists only when lastMessage has an at field that parseIso can read.
        val stamp = last?.let { parseIso(it.str("at")) }?.let { clubChatStamp(it, System.currentTimeMillis()) }
        // When clubRoomBadge returns a badge for the unread count, it takes the end slot.
        // Otherwise the time stamp goes there, and with neither the slot is empty.
        val end = clubRoomBadge(j.optInt("unread", 0))?.let { ctx.uiBadge(it) }
            ?: stamp?.let { ctx.label(it, 12f, 0xFF8A94AD.toInt()) }
        return ctx.dsRowCard(ctx.dsListRow(
            ctx.dsIconTile(R.drawable.ic_comment, 0xFF9B6BFF.toInt(), 48, 24),
            "Room", preview, chip = end,
        ) {
            nav?.let { n ->
                markStale()
                n.push(ClubRoomScreen(ctx, n, id, name, members, club))
            }
        }.apply { contentDescription = "Room" })
    }

    /** The "Next up" block: fixture, night, next tournament, then the
     *  captain nudges. */
    private fun paintNext(into: LinearLayout, club: JSONObject) {
        // Without nav the block is not drawn, because every row it holds navigates.
        val n = nav ?: return
        val b = next
        val rows = mutableListOf<View>()
        b?.fixture?.let { rows += fixtureLine(it) }
        b?.night?.let { rows += nightLine(it) }
        // When the next tournament is that same night, its row is already there.
        if (parts.nextTournamentId == null || parts.nextTournamentId != b?.night?.str("id"))
            parts.nextUpLine()?.let { rows += it }
        // Invitations and talks nudges appear only for roles that can invite, and only when their
        // counts are above zero.
        if (b != null && b.invitations > 0 && clubCanInvite(role))
            rows += attentionLine(R.drawable.ic_trophy, "INVITATIONS", clubInvitationsLine(b.invitations)) {
                n.push(ClubCompetitionsScreen(ctx, n, mine = true))
            }
        if (unreadTalks > 0 && clubCanInvite(role))
            rows += attentionLine(R.drawable.ic_comment, "TALKS", "$unreadTalks unread") {
                n.push(ClubTalksScreen(ctx, n))
            }

        // No night announced yet: offer to announce one.
        val announce = clubCanRunEvents(role) && b?.night == null && !fresh()
        // With no rows and no announce card, even the section head is omitted.
        if (rows.isEmpty() && !announce) return

        into.addView(ctx.uiSectionHead("Next up"))
        rows.forEachIndexed { i, row -> into.addView(row, gap(if (i == 0) 0 else 10)) }
        if (announce) into.addView(
            ctx.dsActionCard(R.drawable.ic_calendar, "Announce a club night", "No club night announced yet") { newNight() },
            gap(if (rows.isNotEmpty()) 10 else 0),
        )
    }

    /** Announce a club night, hosted by this club. */
    private fun newNight() {
        val nav = nav ?: return
        // Falls back to false when the detail or its club object is missing.
        val brandBacked = detail?.optJSONObject("club")?.optBoolean("brandBacked", false) ?: false
        markStale()   // we are about to push over a page that will want to refill
        nav.push(CreateEventScreen(ctx, nav, "", "", clubName(), ClubHost(id, clubName(), brandBacked)))
    }

    /** The fixture row: the match between two clubs, live score or start time. */
    private fun fixtureLine(f: JSONObject): View {
        // Fixtures count as live on status "live", while nights use "in_session".
        val live = f.str("status") == "live"
        val home = f.optJSONObject("home")
        val away = f.optJSONObject("away")
        // Missing team names fall back to Home and Away, and the title and the marks use these
        // same fallbacks.
        val h = home?.str("name") ?: "Home"
        val a = away?.str("name") ?: "Away"
        val faces = ctx.row(0, ctx.dp(4)).apply {
            gravity = Gravity.CENTER; setPadding(ctx.dp(6), ctx.dp(8), ctx.dp(6), ctx.dp(8))
            background = ctx.homeWell(12)
            // Both marks, home before away.
            addView(ctx.clubMark(h, home?.str("colorPrimary"), home?.str("colorSecondary"),
                home?.str("logoUrl"), 30, 8))
            addView(ctx.clubMark(a, away?.str("colorPrimary"), away?.str("colorSecondary"),
                away?.str("logoUrl"), 30, 8))
        }
        val middle = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(if (live) ctx.nextKicker("LIVE", 0xFFFE5C5D.toInt(), pulse = true)
                else ctx.nextKicker("NEXT FIXTURE", 0xFF22D3EE.toInt()))
            addView(oneLine(ctx.label("$h vs $a", 15f, 0xFFF2F5F9.toInt(), bold = true)).apply { setPadding(0, ctx.dp(3), 0, 0) })
            // Live: the games won so far; otherwise when it starts.
            val sub = if (live) "${f.optInt("homeGamesWon", 0)} – ${f.optInt("awayGamesWon", 0)}"
                else clubFixtureWhen(parseIso(f.str("scheduledStartAt")))
            addView(oneLine(ctx.label(sub, 12f, 0x99FFFFFF.toInt())).apply { setPadding(0, ctx.dp(2), 0, 0) })
        }
        // Without an id, tapping the row does nothing.
        val fid = f.str("id")
        return ctx.nextLineShell(faces, middle) {
            fid?.let { id -> nav?.let { it.push(ClubFixtureScreen(ctx, it, id)) } }
        }
    }

    /** Row for the captain-only nudges: invitations, talks. */
    private fun attentionLine(
        iconRes: Int, kicker: String, text: String, onTap: () -> Unit,
    ): View {
        val block = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(ctx.nextKicker(kicker, 0xFFE0A800.toInt()))
            addView(ctx.label(text, 14f, 0xFFF2F5F9.toInt(), bold = true).apply {
                maxLines = 2
                setPadding(0, ctx.dp(3), 0, 0)
            })
        }
        // The icon tile and kicker share one amber colour, which sets these nudges apart from the
        // cyan next-up kickers.
        return ctx.nextLineShell(ctx.dsIconTile(iconRes, 0xFFE0A800.toInt(), 48, 24), block, onTap)
    }

    /** The next night: calendar block, name, then time and venue. */
    private fun nightLine(t: JSONObject): View {
        // A night counts as live on status "in_session", whatever its paused flag.
        val live = t.str("status") == "in_session"
        val date = parseIso(t.str("scheduledStartAt"))
        val block = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(if (live) ctx.nextKicker("LIVE", 0xFFFE5C5D.toInt(), pulse = true)
                else ctx.nextKicker("NEXT NIGHT", 0xFF22D3EE.toInt()))
            addView(oneLine(ctx.label(t.str("name") ?: "Club night", 15f, 0xFFF2F5F9.toInt(), bold = true))
                .apply { setPadding(0, ctx.dp(3), 0, 0) })
            // A venue that is blank after trimming is treated as no venue.
            val venue = t.str("venueName")?.trim()?.takeIf { it.isNotEmpty() }
            val meta = clubNightMeta(date, null)
            // The meta row is added only when there is a time line or a venue to show.
            if (meta != null || venue != null) addView(ctx.row(0, ctx.dp(4)).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, ctx.dp(2), 0, 0)
                // The time line gets a trailing dot separator only when a venue follows it.
                meta?.let { addView(ctx.label(if (venue != null) "$it  ·" else it, 12f, 0x99FFFFFF.toInt())) }
                if (venue != null) {
                    addView(ctx.icon(R.drawable.ic_pin, 0xFF8A94AD.toInt(), 14),
                        LinearLayout.LayoutParams(ctx.dp(14), ctx.dp(14)))
                    // The venue takes the rest of the row.
                    addView(oneLine(ctx.label(venue, 12f, 0x99FFFFFF.toInt())),
                        LinearLayout.LayoutParams(0, -2, 1f))
                }
            }, LinearLayout.LayoutParams(-1, -2))
        }
        // The calendar block receives null when the start time cannot be parsed.
        return ctx.nextLineShell(ctx.calendarBlock(date?.let { clubCalendarParts(it) }), block) {
            ctx.openClubNight(nav, t)
        }
    }

    private fun nightRows(): List<JSONObject> {
        val arr = tabData?.optJSONArray("tournaments") ?: return emptyList()
        // Entries that are not objects are dropped.
        return List(arr.length()) { arr.optJSONObject(it) }.filterNotNull()
    }

    private fun nightsTab(into: LinearLayout) {
        val all = nightRows()
        // Each night lands in a list by clubNightSlice. A status that maps to neither active nor
        // history is shown in neither.
        val active = all.filter { clubNightSlice(it.str("status")) == "active" }
        val past = all.filter { clubNightSlice(it.str("status")) == "history" }

        into.addView(ctx.uiSegment(listOf("Active ${active.size}", "History ${past.size}"),
            if (nightsSlice == "history") 1 else 0) {
            // The segment tap only changes the slice and repaints from the current tabData,
            // without a new request.
            nightsSlice = if (it == 1) "history" else "active"
            tabBox.removeAllViews(); paintTab(tabBox)
        }, gap(16))

        if (nightsSlice == "history") {
            if (past.isEmpty()) { into.addView(ctx.glEmpty("Finished nights will appear here"), gap(16)); return }
            PastEventsList(ctx) { u -> openNight(u) }.fill(into, past.map(::eventRowShape),
                "past nights", "Finished nights will appear here.")
            return
        }

        val canRun = clubCanRunEvents(role)
        if (canRun) into.addView(
            ctx.createBox("New club night") { newNight() }, gap(16),
        )
        // Live means in session and not paused. A paused night goes on to the coming-up candidates
        // below.
        val live = active.filter { it.str("status") == "in_session" && !it.optBoolean("paused", false) }
        if (live.isNotEmpty()) {
            into.addView(ctx.glSectionHead("Happening now"))
            live.forEach { t -> into.addView(ctx.liveCard(eventRowShape(t)) { openNight(t) }, gap(0)) }
        }
        // A night whose start cannot be parsed is passed to clubNightsSplit as Long.MAX_VALUE.
        // Only the first list of indices is used.
        val (upIdx, _) = clubNightsSplit(active.map { it.str("status").orEmpty() }, active.map { parseIso(it.str("scheduledStartAt")) ?: Long.MAX_VALUE })
        // The indices point back into active, and live nights are removed again so a night is
        // never both live and coming up.
        val up = upIdx.map { active[it.toInt()] }
            .filter { !(it.str("status") == "in_session" && !it.optBoolean("paused", false)) }
        if (up.isNotEmpty()) {
            into.addView(ctx.glSectionHead("Coming up · ${up.size}"))
            up.forEachIndexed { i, t ->
                into.addView(ctx.clubNightRow(t) { openNight(t) }, gap(if (i == 0) 0 else 8))
            }
        }
        // With nothing live or coming up, runners get a prompt to announce, others get an empty
        // card, and a fresh club shows neither.
        if (live.isEmpty() && up.isEmpty()) {
            if (canRun)
                into.addView(ctx.label("Announce the next one — members get a notification.", 13.5f, 0xFF8A94AD.toInt()).apply {
                    setPadding(ctx.dp(4), ctx.dp(10), ctx.dp(4), 0)
                })
            // A fresh club already shows the just-started card.
            else if (!fresh()) into.addView(ctx.glEmpty("No nights announced yet"), gap(16))
        }
    }

    private fun openNight(t: JSONObject) { ctx.openClubNight(nav, t) }

    private fun rankingTab(into: LinearLayout) {
        val items = tabData?.optJSONArray("items")
        // Falls back to 0 when the ranking reply has no nights object.
        val ranked = tabData?.optJSONObject("nights")?.optInt("rankedFinished", 0) ?: 0
        val sub = clubRankingLine(items?.length() ?: 0, ranked)
        // A null result from StandingsTable.fill gets the full empty state. Any other result only
        // adds the friendly-nights footnote.
        when (StandingsTable(ctx).fill(into, items, "Ranking", sub)) {
            null -> {
                into.addView(ctx.glSectionHead("Ranking"))
                into.addView(ctx.glEmpty("No ranking yet"), LinearLayout.LayoutParams(-1, -2))
                into.addView(ctx.glFoot("The ranking fills from finished ranked nights: points for places, as set when the night was created."))
            }
            else -> into.addView(ctx.glFoot("Friendly nights don't count."))
        }
    }

    /** The ladder: members ranked by online matches; each other member can
     *  be challenged to a lobby match. */
    private fun ladderTab(into: LinearLayout) {
        // A missing rows array is treated as empty.
        val rows = tabData?.optJSONArray("rows") ?: JSONArray()
        val all = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
        // Your own row does not count here. Example: a ladder holding only you gives total 0 and
        // shows the empty state.
        val total = all.count { !it.optBoolean("isMe", false) }
        if (total == 0) {
            into.addView(ctx.glSectionHead("Ladder"))
            into.addView(
                if (clubCanInvite(role))
                    ctx.glEmpty("No one to challenge yet", "Invite players") { openInvites() }
                else ctx.glEmpty("No one to challenge yet"),
                LinearLayout.LayoutParams(-1, -2),
            )
            into.addView(ctx.glFoot("The ladder fills from online matches between members."))
            return
        }
        // The head counts every row, your own included.
        into.addView(ctx.dsCountHead("Ladder", all.size))
        all.forEachIndexed { i, r -> into.addView(ladderRow(r, i), gap(if (i == 0) 0 else 10)) }
        into.addView(ctx.label("The ladder counts online matches between members. A challenge is a lobby invite.", 13.5f, 0xFF8A94AD.toInt()).apply {
            setPadding(ctx.dp(4), ctx.dp(12), ctx.dp(4), 0)
        })
    }

    // Rank, face, name and record; a Challenge pill for others, a badge for you.
    private fun ladderRow(r: JSONObject, i: Int): View {
        val you = r.optBoolean("isMe", false)
        val who = r.str("displayName") ?: "player"
        // winRate is passed as null when the reply holds JSON null, rather than the NaN that
        // optDouble would give.
        val record = ladderRecord(
            r.optInt("played", 0), r.optInt("won", 0), r.optInt("lost", 0),
            if (r.isNull("winRate")) null else r.optDouble("winRate"),
        )
        return ctx.row(0, ctx.dp(12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ctx.dp(72)
            setPadding(ctx.dp(14), ctx.dp(12), ctx.dp(12), ctx.dp(12))
            // Your own row is drawn with a cyan-tinted glass.
            background = if (you) ctx.dsGlass(18, T.alpha(0xFF22D3EE.toInt(), 0.55), T.alpha(0xFF22D3EE.toInt(), 0.25))
                else ctx.dsGlass(18)
            // Uses the reply's rank, or the 1-based position when rank is absent.
            addView(ctx.number(r.optInt("rank", i + 1).toString(), 15f, 0x99FFFFFF.toInt()).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(ctx.dp(24), -2))
            addView(ctx.clubFace(who, r.str("avatarUrl"), 44))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(UiInlineRow(ctx, ctx.dp(6)).apply {
                    addView(oneLine(ctx.label(who, 15f, 0xFFF2F5F9.toInt(), bold = true)))
                    if (you) addView(ctx.label("(you)", 13.5f, 0x99FFFFFF.toInt()))
                }, LinearLayout.LayoutParams(-1, -2))
                addView(ctx.label(record, 12f, 0x99FFFFFF.toInt()).apply { setPadding(0, ctx.dp(2), 0, 0) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            val uid = r.str("userId")
            // The Challenge pill needs a row that is not yours and has a userId.
            if (!you && uid != null)
                addView(ctx.dsOutlinePill("Challenge", 0xFF22D3EE.toInt()) { challengeSheet(uid, who, record, r.str("avatarUrl")) })
            else addView(ctx.uiBadge("YOU", 0xFF22D3EE.toInt()))
        }
    }

    /** Match setup: game and legs, preset from the player's own defaults. */
    private fun challengeSheet(uid: String, who: String, record: String, avatar: String?) {
        val games = listOf(501, 301, 170)
        // Game and legs start from the player's saved defaults, passed through clubChallengeStart
        // and clubChallengeLegs.
        var game = clubChallengeStart(Config.startingScore(ctx))
        var legs = clubChallengeLegs(Config.legsToWin(ctx))
        // Each tap stores the choice and then rebuilds the segment inside its host, so the
        // selection redraws from cur().
        fun seg(host: FrameLayout, cur: () -> Int, opts: List<String>, set: (Int) -> Unit) {
            host.removeAllViews(); host.addView(ctx.uiSegment(opts, cur()) { set(it); seg(host, cur, opts, set) })
        }
        ctx.uiFormSheet("Challenge $who") { panel, close ->
            panel.addView(ctx.row(0, ctx.dp(10)).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, ctx.dp(8), 0, 0)
                addView(ctx.clubFace(who, avatar, 28))
                addView(ctx.label("$record on the ladder", 14f, 0x99FFFFFF.toInt()))
            })
            panel.addView(ctx.uiCaption("Game", top = 18))
            // The selected index is the current game's position in games.
            val gBox = FrameLayout(ctx); seg(gBox, { games.indexOf(game) }, games.map { it.toString() }) { game = games[it] }
            panel.addView(gBox)
            panel.addView(ctx.uiCaption("First to"))
            val lBox = FrameLayout(ctx)
            // Legs 1 to 3 map to indices 0 to 2. For example, tapping index 2 sets legs to 3.
            seg(lBox, { legs - 1 }, listOf("1 leg", "2 legs", "3 legs")) { legs = it + 1 }
            panel.addView(lBox)
            // Only the first word of the name is used, for example "Ann Lee" gives "Ann".
            val short = who.substringBefore(' ')
            panel.addView(ctx.label("$short gets it in the lobby. The match starts when they accept.", 13.5f, 0x52FFFFFF).apply {
                setPadding(0, ctx.dp(14), 0, 0)
            })
            // lateinit lets the click lambda reach its own button and mark it busy while the
            // request runs.
            lateinit var button: UiPrimaryButton
            button = UiPrimaryButton(ctx, "Send challenge") {
                button.busy = true
                Api.clubChallenge(ctx, id, uid, game, legs) { r ->
                    button.busy = false
                    // Success closes the sheet. An error shows inside the panel and leaves the
                    // sheet open.
                    if (r is Api.Res.Ok) {
                        close(); tell("Challenge sent. $short gets it in the lobby.")
                    } else if (r is Api.Res.Err) panel.uiSnackbar(r.message, 0xFFE0A800.toInt())
                }
            }
            panel.addView(button, gap(16))
        }
    }

    /** How many members are captains. */
    private fun captainsCount(): Int =
        detail?.optJSONArray("members")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .count { it.str("role") == "captain" }
        } ?: 0

    /**
     * Members come from detail, not tabData, so this list is there even when the invitations fetch
     * failed.
     */
    private fun membersTab(into: LinearLayout) {
        val members = detail?.optJSONArray("members") ?: JSONArray()
        val list = (0 until members.length()).mapNotNull { members.optJSONObject(it) }
        val caps = captainsCount()
        val me = Config.userId(ctx)
        // The head's top margin is 18 when it is the first view in the body, else 24.
        into.addView(ctx.dsCountHead("Members", list.size, if (into.childCount == 0) 18 else 24))
        val order = clubMemberOrder(list.map { it.str("role").orEmpty() })
        // order holds indices into list, so rows follow role order while reading the filtered
        // entries.
        order.forEachIndexed { i, idx ->
            val m = list[idx]
            into.addView(memberRow(m, m.str("userId") == me, caps), gap(if (i == 0) 0 else 10))
        }

        // Invitations not answered yet, for those who can invite.
        if (clubCanInvite(role)) {
            // On this tab, tabData is the sent-invitations reply that loadTab stored.
            val invites = tabData?.optJSONArray("invites")
            if (invites != null && invites.length() > 0) {
                into.addView(ctx.dsCountHead("Invited, not answered", invites.length()))
                for (i in 0 until invites.length()) invites.optJSONObject(i)
                    ?.let { into.addView(sentRow(it), gap(if (i == 0) 0 else 10)) }
            }
            into.addView(ctx.createBox("Invite players") { openInvites() }, gap(16))
        }

        // Leaving: the only captain needs a successor first.
        if (clubCanLeave(role, caps)) into.addView(ctx.uiDestructive("Leave club") { leave() }, gap(24))
        else if (role == ClubRole.CAPTAIN)
            into.addView(ctx.uiMessageCard(UiCardTone.PLAIN, R.drawable.ic_info, 0x99FFFFFF.toInt(),
                "You're the only captain.", "Make someone else captain before you leave."),
                gap(24))
    }

    private fun openInvites() {
        val nav = nav ?: return
        nav.push(ClubInviteScreen(ctx, nav, id, clubName()))
    }

    private fun tell(text: String, color: Int = 0xFFF2F5F9.toInt(), action: String? = null, onAction: (() -> Unit)? = null) {
        // Defaults to light text with no action. Errors pass a red colour, and setRole passes an
        // Undo action.
        content.uiSnackbar(text, color, action, onAction)
    }

    // ---- applications inbox ----

    /** Pending applications, shown to those who can invite. */
    private fun applicationsBlock(into: LinearLayout) {
        // Nothing is shown when the list is null or empty, or when the role cannot invite.
        val list = applications ?: return
        if (!clubCanInvite(role) || list.length() == 0) return
        into.addView(ctx.dsCountHead("Wants to join", list.length(), 14))
        for (i in 0 until list.length()) {
            val a = list.optJSONObject(i) ?: continue
            into.addView(applicationCard(a), gap(if (i == 0) 0 else 10))
        }
    }

    private fun applicationCard(a: JSONObject): View {
        // optString yields "" when id is missing, and the blank checks below then disable both
        // buttons.
        val appId = a.optString("id")
        val name = a.str("displayName") ?: "player"
        val card = ctx.uiToneCard(UiCardTone.WAITING).apply {
            // Who knocked, and since when.
            addView(ctx.row(0, ctx.dp(12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ctx.clubFace(name, a.str("avatarUrl"), 44))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(oneLine(ctx.label(name, 15f, 0xFFF2F5F9.toInt(), bold = true)))
                    val since = parseIso(a.str("createdAt"))?.let { clubShortDate(it) }
                    // Username and application date are joined with " · ", and a missing part is
                    // simply left out.
                    val sub = listOfNotNull(a.str("username")?.let { "@$it" }, since?.let { "applied $it" })
                    addView(oneLine(ctx.label(sub.joinToString(" · "), 12f, 0x99FFFFFF.toInt())).apply { setPadding(0, ctx.dp(2), 0, 0) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(ctx.uiBadge("WAITING"))
            })
            a.str("message")?.trim()?.takeIf { it.isNotEmpty() }?.let { msg ->
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(View(ctx).apply { setBackgroundColor(T.alpha(-1, 0.16)) }, LinearLayout.LayoutParams(ctx.dp(2), -1))
                    addView(ctx.uiAbout(msg, size = 13.5f, maxLines = 4),
                        LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = ctx.dp(10) })
                }, gap(12))
            }
            addView(ctx.row(0, ctx.dp(10)).apply {
                setPadding(0, ctx.dp(14), 0, 0)
                // One flag per card, set only by Accept. Decline checks it and opens the sheet,
                // which has its own busy flag.
                var busy = false
                addView(ctx.uiSecondary("Decline") {
                    if (!busy && appId.isNotBlank()) declineSheet(appId, name)
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(ctx.uiAccentSecondary("Accept") {
                    if (busy || appId.isBlank()) return@uiAccentSecondary
                    busy = true
                    // Accepting sends no reason. On success the page reloads so the application
                    // disappears and the new member is listed.
                    Api.clubApplicationDecide(ctx, appId, true, null) { r ->
                        busy = false
                        if (r is Api.Res.Ok) { tell("$name is in the club."); reload() }
                        else if (r is Api.Res.Err) tell(r.message, 0xFFF87171.toInt())
                    }
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }, LinearLayout.LayoutParams(-1, -2))
        }
        return card
    }

    /** Declining asks for confirmation and takes an optional reason the
     *  applicant reads. */
    private fun declineSheet(appId: String, who: String) {
        val short = who.substringBefore(' ')
        ctx.uiFormSheet("Decline $who?") { panel, close ->
            panel.addView(ctx.label("$short gets a notification. They can apply again in 7 days.", 14f, 0x99FFFFFF.toInt()).apply {
                setPadding(0, ctx.dp(6), 0, 0)
            })
            panel.addView(ctx.uiCaption("Reason (optional)", top = 16))
            val note = UiField(ctx, "",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                500, 3..5)
            panel.addView(note, LinearLayout.LayoutParams(-1, -2))
            panel.addView(ctx.label("They'll read it.", 12f, 0x52FFFFFF).apply { setPadding(ctx.dp(2), ctx.dp(2), 0, 0) })
            var busy = false
            panel.addView(ctx.uiDestructive("Decline") {
                if (busy) return@uiDestructive
                busy = true
                // The reason is trimmed, and an empty one is sent as null.
                val reason = note.text.trim().toString().ifEmpty { null }
                Api.clubApplicationDecide(ctx, appId, false, reason) { r ->
                    busy = false
                    // Success closes the sheet and reloads. An error stays in the sheet so the
                    // reason can be resent.
                    if (r is Api.Res.Ok) { close(); tell("Declined — $who is told."); reload() }
                    else if (r is Api.Res.Err) panel.uiSnackbar(r.message, 0xFFE0A800.toInt())
                }
            }, gap(18))
            panel.addView(ctx.uiSecondary("Cancel") { close() }, gap(10))
        }
    }

    // ---- roster row + role editing + leave ----

    private fun memberRow(m: JSONObject, isMe: Boolean, captains: Int): View {
        // A missing display name shows as "player" here and in every dialog opened from this row.
        val name = m.str("displayName") ?: "player"
        val uid = m.str("userId")
        val mRole = clubRole(m.str("role"))
        return ctx.row(0, ctx.dp(12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ctx.dp(72)
            setPadding(ctx.dp(14), ctx.dp(12), ctx.dp(4), ctx.dp(12))
            background = ctx.rectRipple(ctx.dpf(18), ctx.dsGlass(18))
            // The row opens the player's profile.
            isClickable = true
            contentDescription = name
            // Tapping opens the profile only when the member has a userId.
            setOnClickListener { if (uid != null) nav?.let { n -> n.push(PlayerScreen(ctx, n, uid, name, from = "club")) } }
            addView(ctx.clubFace(name, m.str("avatarUrl"), 44))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(UiInlineRow(ctx, ctx.dp(6)).apply {
                    addView(oneLine(ctx.label(name, 15f, 0xFFF2F5F9.toInt(), bold = true)))
                    if (isMe) addView(ctx.label("(you)", 13.5f, 0x99FFFFFF.toInt()))
                }, LinearLayout.LayoutParams(-1, -2))
                clubJoinedLabel(parseIso(m.str("joinedAt")))?.let { since ->
                    addView(ctx.dsMeta(R.drawable.ic_calendar, since),
                        LinearLayout.LayoutParams(-2, -2).apply { topMargin = ctx.dp(4) })
                }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // Plain members get no role chip.
            if (mRole != null && mRole != ClubRole.MEMBER) addView(ctx.clubRoleChip(mRole))
            // Managers get an overflow with the role changes and removal.
            if (clubCanManage(role) && uid != null) {
                val opts = ArrayList<Pair<String, () -> Unit>>()
                // Targets are offered in this fixed order, skipping the member's current role and
                // any change clubCanChangeRole refuses with the current captain count.
                for (to in listOf(ClubRole.OFFICER, ClubRole.CAPTAIN, ClubRole.MEMBER)) {
                    if (to != mRole && clubCanChangeRole(mRole, to, captains))
                        opts += "Make ${to.label.lowercase()}" to { changeRole(uid, name, mRole, to) }
                }
                // Removal follows the same rule as leaving, so the last captain cannot be removed,
                // and you are never offered your own removal.
                if (!isMe && clubCanLeave(mRole, captains))
                    opts += "Remove from club" to { removeSheet(uid, name) }
                // If no action remains, the row shows the chevron instead of an empty overflow.
                if (opts.isNotEmpty()) addView(ctx.uiOverflow(opts, destructive = setOf("Remove from club")))
                else memberChevron(this)
            } else memberChevron(this)
        }
    }

    private fun memberChevron(row: LinearLayout) {
        row.addView(ctx.chevronCircle(),
            LinearLayout.LayoutParams(ctx.dp(26), ctx.dp(26)).apply { rightMargin = ctx.dp(8) })
    }

    /** Promoting to CAPTAIN confirms first; every other change applies at once
     *  and offers Undo. */
    private fun changeRole(uid: String, name: String, from: ClubRole?, to: ClubRole) {
        // Promotion to captain asks first and offers no Undo. Other changes keep the previous role
        // for Undo, and a member with no known role gets none.
        if (to == ClubRole.CAPTAIN) ctx.uiConfirmSheet("Make $name a captain?",
            "They'll manage the club with you: roles, invitations and settings.",
            "Make captain", "Cancel", false) { setRole(uid, name, to, undoTo = null) }
        else setRole(uid, name, to, undoTo = from)
    }

    private fun setRole(uid: String, name: String, next: ClubRole, undoTo: ClubRole?) {
        // The role is sent in its wire form.
        Api.clubSetRole(ctx, id, uid, next.wire) { r ->
            if (r is Api.Res.Ok) {
                // Officer takes "an", the other roles take "a", for example "Ann is now a
                // captain."
                val now = if (next == ClubRole.OFFICER) "an officer" else "a ${next.label.lowercase()}"
                val label = "$name is now $now."
                // Undo calls setRole again with undoTo null, so undoing offers no further undo.
                if (undoTo != null) tell(label, action = "Undo") { setRole(uid, name, undoTo, null) }
                else tell(label)
                // The page reloads on success so the roster and the captain count reflect the
                // change.
                reload()
            } else if (r is Api.Res.Err) tell(r.message, 0xFFF87171.toInt())
        }
    }

    private fun removeSheet(uid: String, name: String) {
        ctx.uiConfirmSheet("Remove $name?",
            "They'll leave the club and its competition rosters.", "Remove", "Cancel") {
            // Removal runs only after confirmation. On success the page reloads, and errors show
            // in red.
            Api.clubRemoveMember(ctx, id, uid) { r ->
                if (r is Api.Res.Ok) { tell("$name is no longer in the club."); reload() }
                else if (r is Api.Res.Err) tell(r.message, 0xFFF87171.toInt())
            }
        }
    }

    /** An invitation sent but not answered; it can be revoked. */
    private fun sentRow(v: JSONObject): View {
        val name = v.str("displayName") ?: "player"
        return ctx.row(0, ctx.dp(12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ctx.dp(72)
            setPadding(ctx.dp(14), ctx.dp(12), ctx.dp(12), ctx.dp(12))
            background = ctx.dsGlass(18)
            addView(ctx.clubFace(name, v.str("avatarUrl"), 44))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(oneLine(ctx.label(name, 15f, 0xFFF2F5F9.toInt(), bold = true)))
                // Empty when createdAt cannot be parsed, so the line then ends at the inviter.
                val since = parseIso(v.str("createdAt"))?.let { " · ${clubShortDate(it)}" } ?: ""
                addView(oneLine(ctx.label("Invited by ${v.str("invitedBy") ?: "—"}$since", 12f, 0x52FFFFFF))
                    .apply { setPadding(0, ctx.dp(2), 0, 0) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // optString yields "" when id is missing, and the pill then does nothing.
            val invId = v.optString("id")
            addView(ctx.dsOutlinePill("Revoke", 0xFF8A94AD.toInt()) {
                if (invId.isBlank()) return@dsOutlinePill
                ctx.uiConfirmSheet("Revoke the invitation?", "$name won't be able to join with it.", "Revoke", "Cancel") {
                    // Inside apply, id would be the View's own Int id, so the club id is reached
                    // through this@ClubScreen.
                    Api.clubRevokeInvite(ctx, this@ClubScreen.id, invId) { r ->
                        if (r is Api.Res.Ok) { tell("Invitation revoked."); reload() }
                        else if (r is Api.Res.Err) tell(r.message, 0xFFF87171.toInt())
                    }
                }
            })
        }
    }

    private fun leave() {
        val name = clubName()
        ctx.uiConfirmSheet("Leave $name?",
            "You'll lose the room, nights and ranking. You can join another club afterwards.",
            "Leave club", cancel = "Stay") {
            // Without a stored userId, the confirmed leave does nothing.
            val me = Config.userId(ctx) ?: return@uiConfirmSheet
            Api.clubRemoveMember(ctx, id, me) { r ->
                if (r is Api.Res.Ok) {
                    val nav = nav ?: return@clubRemoveMember
                    // After a successful leave the app navigates away. The snackbar is posted on
                    // the activity's content view so it appears after the switch, not on this
                    // page.
                    nav.go("offline")
                    (ctx as? Activity)?.findViewById<View>(android.R.id.content)?.let { view ->
                        view.post { view.uiSnackbar("You left $name.") }
                    }
                } else if (r is Api.Res.Err) tell(r.message, 0xFFF87171.toInt())
            }
        }
    }

    companion object {
        const val CHAT_POLL_MS = 8000L
    }
}

/** [planUsageLine] as this page writes it, on the context. */
private fun Context.planUsageLine(organizer: Boolean, parts: List<PlanPart>): View = planUsageLine(this, organizer, parts)
