/*
 * Shows one club competition and lets the viewer act on it. A load always reads the cup first.
 * Once the cup is scheduled it also reads its fixtures, and its table when that is needed. fill
 * then draws the head, offer cards, hand-over card and chat door, followed by one of three things:
 * the open-cup blocks, a cancelled note with the clubs, or three tabs. Every write goes through
 * the shared busy flag, then marks the data stale and refreshes quietly. A main-thread poll
 * re-reads every LIVE_POLL_MS while the screen is shown and a fixture is live, and the joined raw
 * answers decide whether the page is rebuilt at all.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zenvotor.app.R
import com.zenvotor.app.core.*
import com.zenvotor.app.net.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * One club competition: its head and offers, then the clubs while it is open,
 * or fixtures, table and clubs once the schedule is made. Polls while a
 * fixture is live.
 */
class ClubCupScreen(
    ctx: Context,
    nav: Nav,
    private val cupId: String,
    private val title: String,
    private val openInvite: Boolean = false,
) : ApiScreen(ctx, "", "This club competition is not available", nav) {
    override val parentTitle = "club competitions"

    override val showsStatus = false

    /**
     * Shared by act, make and the invite pill, so only one write is in flight at a time. Taps made
     * while it is set are dropped without any message.
     */
    private var busy = false
    /**
     * The cup answer, holding tournament, viewer and clubs. loadParts sets it only from an Ok
     * answer, so a failed reload keeps the last good copy.
     */
    private var data: JSONObject? = null
    /**
     * Fixtures answer. It is cleared when the cup is open or cancelled, and left null when its
     * request failed; fixturesTab then shows an error state.
     */
    private var fixtures: JSONObject? = null
    /**
     * Table answer. It loads with the page only when its tab is selected or the cup is completed;
     * otherwise openTab fetches it when the table tab is first opened.
     */
    private var table: JSONObject? = null
    /**
     * Name of the rank-1 club of a completed cup, shown on the hero. It is null for any other
     * status.
     */
    private var winner: String? = null
    /**
     * Selected tab key, null until a scheduled cup first loads. loadParts then picks table for a
     * completed cup and fixtures otherwise, and later loads keep whatever the viewer chose.
     */
    private var tab: String? = null
    /**
     * Bumped on every tab switch, so a table answer requested by an earlier switch is ignored.
     */
    private var tabSeq = 0
    /** Rounds the viewer has opened, by number. */
    private var openRounds: MutableSet<Int>? = null
    /**
     * One box kept across rebuilds. openTab repaints only this box, without a full fill.
     */
    private val tabBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Search field and result list are fields, so the typed query and its results survive page
     * rebuilds. inviteBlock adds them back into each new page.
     */
    private val search = UiSearchField(ctx, "Club name or city") { find(it) }
    private val hits = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Club ids invited from the search results on this screen. Their rows show INVITED at once,
     * before the refreshed clubs list has arrived.
     */
    private val justInvited = HashSet<String>()

    /** The invite section head, scrolled to once when the screen was opened to invite. */
    private var inviteHead: View? = null
    /**
     * Set on the first fill that honours openInvite, so later rebuilds never scroll again.
     */
    private var scrolledToInvite = false

    /** Polls while the screen is shown and a fixture is live. */
    private var shown = false
    /**
     * All poll ticks run on the main thread, where the views are changed.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Bumped by each refresh. An answer whose number is no longer the latest is ignored, so an
     * older, slower load cannot draw over a newer one.
     */
    private var quietSeq = 0
    /** Bumped by each loadParts, so only the latest load writes the stored answers. */
    private var loadSeq = 0
    private val poll =
        object : Runnable {
            override fun run() {
                // A tick still running after onHide ends here and does not re-post itself.
                if (!shown) return
                // When AppVisible.skipTick returns true, this run ends before both the live check
                // and the re-post below.
                if (AppVisible.skipTick(main, this, LIVE_POLL_MS)) return
                // Reloads only while some fixture is live. Otherwise the tick just re-arms, so
                // reloading starts by itself once a later load finds a live fixture.
                if (isLive()) refresh()
                main.postDelayed(this, LIVE_POLL_MS)
            }
        }

    /** The raw answers of the last load, compared to skip rebuilds when nothing changed. */
    private var lastRaw: String? = null

    /** The raw answer of each endpoint from the last load. */
    private var cupRaw: String? = null
    private var fxRaw: String? = null
    private var tbRaw: String? = null

    override val refillOnLayoutChange = true

    /**
     * Full-width, wrap-height layout params with a top margin of the given dp, used between most
     * blocks.
     */
    private fun gap(top: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, top) }

    /** The format settings, for those who may edit them. */
    override val headerGear: (() -> Unit)?
        get() =
            if (can("edit_format")) {
                {
                    // Read at tap time, so the settings screen gets the latest cup answer. Before
                    // the first load succeeds, the tap does nothing.
                    val data = this.data
                    if (data != null) {
                        nav?.let { n ->
                            n.push(
                                ClubCupSettingsScreen(ctx, n, cupId, data) {
                                    // After the settings report a change, the cup is marked stale
                                    // and reloaded quietly. A changed answer then rebuilds the
                                    // page.
                                    markStale()
                                    refresh()
                                },
                            )
                        }
                    }
                }
            } else {
                // Null when the viewer lacks edit_format. The getter runs on each read, so the
                // gear follows the viewer rights in the latest data.
                null
            }

    override fun onShow() {
        super.onShow()
        shown = true
        // The queued tick is cleared first, so repeated onShow calls never leave two poll chains
        // running side by side.
        main.removeCallbacks(poll)
        main.postDelayed(poll, LIVE_POLL_MS)
    }

    override fun onHide() {
        super.onHide()
        shown = false
        // Removes the queued tick. A tick already running stops through the shown flag.
        main.removeCallbacks(poll)
    }

    override fun loading(into: LinearLayout) {
        // Skeleton in the rough shape of the page: a hero, one short line and three cards, the
        // first with a larger gap.
        into.addView(clubHeroSkeleton(ctx), gap(4))
        into.addView(uiSkeleton(ctx, 160, 18), gap(12))
        repeat(3) { i -> into.addView(uiSkeleton(ctx, 88, 18), gap(if (i == 0) 16 else 10)) }
    }

    override fun failed(
        into: LinearLayout,
        err: Api.Res.Err,
    ): Boolean {
        // A missing cup gets a gone state whose button leads to the competitions list, with no
        // retry.
        if (err.code == 404) {
            into.addView(
                uiGoneState(
                    ctx,
                    R.drawable.ic_trophy,
                    "This competition isn't available",
                    "It may have been deleted.",
                    "Club Competitions",
                ) { nav?.let { n -> n.push(ClubCompetitionsScreen(ctx, n, false)) } },
            )
            return true
        }
        // Any other error offers a retry through reload. Both branches return true, reporting that
        // they drew the failure themselves.
        into.addView(ctx.uiErrorState { reload() }, LinearLayout.LayoutParams(-1, -2))
        return true
    }

    override fun load(then: (Api.Res) -> Unit) {
        loadParts { r ->
            lastRaw = cupRaw + "|" + fxRaw + "|" + tbRaw
            then(r)
        }
    }

    /** Loads everything afresh, and says when the cup itself did not answer. */
    private fun loadParts(then: (Api.Res) -> Unit) {
        val seq = ++loadSeq
        // The cup is read first, because its status decides which other reads are needed.
        Api.clubCup(ctx, cupId) { r ->
            // A load overtaken by a newer one passes its answer on but stores nothing.
            if (seq != loadSeq) return@clubCup then(r)
            cupRaw = (r as? Api.Res.Ok)?.raw
            // The fixtures and table raws are reset before the status is known, so an open or
            // cancelled cup leaves both as null in the fingerprint.
            fxRaw = null
            tbRaw = null
            // A failed cup read ends the load here and passes its error on; data keeps its earlier
            // value.
            val json = (r as? Api.Res.Ok)?.json ?: return@clubCup then(r)
            data = json
            headerChanged()
            val t = json.optJSONObject("tournament")
            val status = t?.let { str(it, "status") }
            // An open or cancelled cup has no fixtures or table to load.
            if (status == null || status == "open" || status == "cancelled") {
                fixtures = null
                table = null
                winner = null
                return@clubCup then(r)
            }
            // Set only when still null, so a reload keeps the viewer's current tab. For example, a
            // completed cup first opens on table and a running cup on fixtures.
            if (tab == null) tab = if (status == "completed") "table" else "fixtures"
            // The table is read only when its tab is open or the cup is completed.
            val needTable = (tab == "table") || (status == "completed")
            // The page is drawn once every answer is in.
            var pending = if (needTable) 2 else 1
            // Counts answers down to zero. With the table needed, pending starts at 2, and then
            // runs only after both callbacks, in either order. A failed read still counts down,
            // leaving its field null.
            val done = {
                pending--
                if (pending == 0) then(r)
            }
            Api.clubCupFixtures(ctx, cupId) { rf ->
                if (seq != loadSeq) return@clubCupFixtures done()
                fixtures = (rf as? Api.Res.Ok)?.json
                fxRaw = (rf as? Api.Res.Ok)?.raw
                done()
            }
            if (needTable) {
                Api.clubCupTable(ctx, cupId) { rt ->
                    if (seq != loadSeq) return@clubCupTable done()
                    table = (rt as? Api.Res.Ok)?.json
                    tbRaw = (rt as? Api.Res.Ok)?.raw
                    // The first table row names the winner only when its rank is 1; a row without
                    // a rank reads as rank 1. A cup that is not completed has no winner.
                    winner =
                        if (status == "completed") {
                            table?.optJSONArray("rows")?.optJSONObject(0)?.takeIf {
                                it.optInt("rank", 1) == 1
                            }?.optJSONObject("club")?.let { str(it, "name") }
                        } else {
                            null
                        }
                    done()
                }
            }
        }
    }

    /** Reloads quietly and rebuilds the page only if an answer changed. */
    private fun refresh() {
        // Takes a new number, so only the latest quiet reload may touch the page.
        val seq = ++quietSeq
        // The fingerprint before this load. load replaces lastRaw before its callback runs, so the
        // two values can be compared inside it.
        val before = lastRaw
        load { r ->
            if (seq != quietSeq) return@load
            // A rebuild needs an Ok answer and cup data. An unchanged fingerprint leaves the
            // current views in place, with their scroll position and open folds.
            if (r is Api.Res.Ok && data != null) {
                if (lastRaw != before) {
                    Perf.rebuild(ctx, "ClubCup", "poll")
                    content.removeAllViews()
                    fill(content, r)
                    uiRelaxBaselines(content)
                }
            } else if (r is Api.Res.Err) {
                // A failed quiet reload only shows a red snack and keeps the drawn page.
                snack(r.message, 0xFFF87171.toInt())
            }
        }
    }

    /**
     * True when any fixture of any round has the status live. This drives both the poll and the
     * count in the status chip.
     */
    private fun isLive(): Boolean = liveFixtures().isNotEmpty()

    /**
     * Flattens rounds[].fixtures into one list in round order, skipping entries that are not
     * objects. The list is empty while fixtures are not loaded.
     */
    private fun allFixtures(): List<JSONObject> {
        val rounds = fixtures?.optJSONArray("rounds") ?: return emptyList()
        val out = ArrayList<JSONObject>()
        for (i in 0 until rounds.length()) {
            val fs = rounds.optJSONObject(i)?.optJSONArray("fixtures") ?: continue
            for (j in 0 until fs.length()) fs.optJSONObject(j)?.let { out.add(it) }
        }
        return out
    }

    private fun liveFixtures(): List<JSONObject> = allFixtures().filter { str(it, "status") == "live" }

    /**
     * True only when viewer.can holds true for the key. A missing viewer, can object or key reads
     * as false.
     */
    private fun can(k: String): Boolean = data?.optJSONObject("viewer")?.optJSONObject("can")?.optBoolean(k, false) == true

    private fun tournament(): JSONObject? = data?.optJSONObject("tournament")

    /**
     * Falls back to the title passed in until a cup answer supplies a name.
     */
    private fun cupName(): String = tournament()?.let { str(it, "name") } ?: title

    /** Runs one action at a time, then refreshes quietly. */
    private fun act(
        done: String,
        call: ((Api.Res) -> Unit) -> Unit,
    ) {
        // A second action started while one is running is ignored.
        if (busy) return
        busy = true
        call { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    snack(done)
                    // On success the change is announced through ClubCompsChanges.bump, then the
                    // data is marked stale and reloaded quietly.
                    ClubCompsChanges.bump()
                    markStale()
                    refresh()
                }
                is Api.Res.Err -> snack(r.message, 0xFFF87171.toInt())
            }
        }
    }

    /**
     * Builds the whole page from the stored answers, not from ok. It returns null when there is no
     * cup data or tournament, and an empty string otherwise.
     */
    override fun fill(
        into: LinearLayout,
        ok: Api.Res.Ok,
    ): String? {
        val data = this.data ?: return null
        val t = data.optJSONObject("tournament") ?: return null
        val viewer = data.optJSONObject("viewer")
        val status = str(t, "status")
        head(into, t, viewer)
        offers(into, t, viewer)
        handOver(into, t)
        chatDoor(into, viewer)
        // A null status, or any status other than open and cancelled, counts as scheduled and gets
        // the tabs.
        when (status) {
            "open" -> {
                scheduleBlock(into, t)
                clubsSection(into, t, viewer, beforeSchedule = true, actions = true)
                inviteBlock(into, t)
                leaveBlock(into, t, viewer)
            }
            "cancelled" -> {
                into.addView(
                    uiMessageCard(
                        ctx,
                        UiCardTone.PLAIN,
                        R.drawable.ic_info,
                        0xFF8A94AD.toInt(),
                        "This competition was cancelled.",
                        null,
                    ),
                    gap(12),
                )
                clubsSection(into, t, viewer, beforeSchedule = false, actions = false)
            }
            else -> {
                // Once scheduled, the cup reads in three tabs: fixtures, table and clubs.
                val tabs =
                    UiTopTabs(
                        ctx,
                        listOf("fixtures" to "Fixtures", "table" to "Table", "clubs" to "Clubs"),
                        selected = tab ?: "fixtures",
                        accent = true,
                    ) { k -> openTab(k) }
                into.addView(tabs, gap(24))
                // The kept tab box is emptied and repainted for the current tab before it goes
                // into the new page.
                tabBox.removeAllViews()
                paintTab(tabBox)
                into.addView(tabBox.free(), LinearLayout.LayoutParams(-1, -2))
            }
        }
        // Runs once, and the scroll is posted to the head so it happens after layout, when
        // positions are known. If inviteBlock drew no head, nothing scrolls.
        if (openInvite && !scrolledToInvite) {
            scrolledToInvite = true
            inviteHead?.let { head -> head.post { scrollToView(head) } }
        }
        return ""
    }

    /** Walks up to the enclosing scroll view and brings the view near its top. */
    private fun scrollToView(v: View?) {
        // Sums each view's top up to the view inside the ScrollView, giving the offset within the
        // scroll content. For example, a head at top 40 inside a block at top 1200 gives 1240, and
        // the scroll goes to 1240 minus 8 dp, never below 0. With no ScrollView above, nothing
        // scrolls.
        var y = 0
        var cur: View? = v
        while (cur != null && cur.parent !is ScrollView) {
            y += cur.top
            cur = cur.parent as? View
        }
        (cur?.parent as? ScrollView)?.smoothScrollTo(0, maxOf(0, y - dp(ctx, 8)))
    }

    /** The hero with its chips, the description, the facts and the numbers, in tablet columns. */
    private fun head(
        into: LinearLayout,
        t: JSONObject,
        viewer: JSONObject?,
    ) {
        // The status chip carries the count of live fixtures; the own-club chip comes from the
        // viewer's joinStatus and role. Either chip may be absent.
        val host = t.optJSONObject("host")
        val chips = ArrayList<View>()
        clubCompetitionChip(str(t, "status"), liveFixtures().size)?.let {
            chips.add(uiStatusChip(ctx, it.first, it.second))
        }
        clubCupMyChip(viewer?.let { str(it, "joinStatus") }, viewer?.let { str(it, "role") })?.let {
            chips.add(clubCupMyChipView(ctx, it))
        }
        // Hero and description go to the left column, facts and numbers to the right. When
        // cols.split is false, the facts get a 12 dp gap instead of 4.
        val cols = ctx.tabletCols(into, 1f, 1f, 16)
        // The host name on the hero opens that club only when the host has an id; otherwise no
        // action is passed.
        val hero =
            clubCompetitionHero(
                ctx,
                host,
                cupName(),
                hostActn = host?.let { h -> str(h, "id")?.let { id -> { openClub(id, str(h, "name") ?: "Club") } } },
                meta = chips,
                winner = winner,
            )
        // The backdrop goes right above the hero's first layer.
        if (hero is FrameLayout && hero.childCount >= 2) {
            // Done only for a FrameLayout hero with two or more children, so the backdrop never
            // lands below the first layer. Any other hero is added without a backdrop.
            hero.addView(HeroBackdrop(ctx, R.drawable.tour_bg_4), 1, FrameLayout.LayoutParams(-1, -1))
        }
        cols.left.addView(hero, gap(4))
        // A missing or blank description adds nothing.
        str(t, "description")?.takeIf { it.isNotBlank() }?.let {
            cols.left.addView(ctx.uiAbout(it), gap(12).apply { leftMargin = dp(ctx, 2) })
        }
        // Format, home and away, start date and who runs it.
        cols.right.addView(
            cupFacts(
                ctx,
                listOf(
                    Triple(R.drawable.ic_dart, clubCupFormatLabelOf(t), false),
                    Triple(
                        R.drawable.ic_repost,
                        clubCupPlaysFact(t.optBoolean("doubleRoundRobin", false)),
                        false,
                    ),
                    run {
                        // The start fact is built against today's date in the system zone. A
                        // missing start date sets the third value of its Triple to true.
                        val starts = str(t, "startsOn")
                        Triple(
                            R.drawable.ic_calendar,
                            clubCupStartFact(starts, coreDate(System.currentTimeMillis(), CoreZone.system())),
                            starts == null,
                        )
                    },
                    Triple(R.drawable.ic_people, clubCupManagedFact(str(t, "managementMode")), false),
                )
            ),
            gap(if (cols.split) 4 else 12),
        )
        // The numbers go under the facts, in the same right column.
        numbersWell(cols.right, t)
    }

    /** Clubs, rounds and fixtures played, once the schedule exists. */
    private fun numbersWell(
        into: LinearLayout,
        t: JSONObject,
    ) {
        // Shown only for a scheduled cup whose fixtures loaded with at least one round.
        val status = str(t, "status")
        if (status == null || status == "open" || status == "cancelled") return
        val rounds = fixtures?.optJSONArray("rounds") ?: return
        if (rounds.length() == 0) return
        // Withdrawn clubs still count, alongside accepted ones, because a withdrawn club stays in
        // the table.
        val clubs = clubsOf().count { str(it, "joinStatus") == "accepted" || str(it, "joinStatus") == "withdrawn" }
        // Called-off fixtures leave both counts. For example, 10 fixtures with 1 called off, 6
        // completed and 1 forfeit read 7 / 9.
        val played =
            allFixtures().filter { !clubFixtureCalledOff(str(it, "status")) }
                .count { str(it, "status") == "completed" || str(it, "status") == "forfeit" }
        val total = allFixtures().filter { !clubFixtureCalledOff(str(it, "status")) }.size
        into.addView(
            dsNumbersWell(
                ctx,
                listOf(
                    clubs.toString() to if (clubs == 1) "club" else "clubs",
                    rounds.length().toString() to if (rounds.length() == 1) "round" else "rounds",
                    "$played / $total" to "fixtures played",
                ),
            ),
            gap(12),
        )
    }

    /** Opens the viewer's own club as its club screen and any other club as its showcase. */
    private fun openClub(
        clubId: String,
        name: String,
    ) {
        // Compares the id with viewer.clubId, so a viewer without a club always gets the showcase.
        val nav = nav ?: return
        val own = data?.optJSONObject("viewer")?.let { str(it, "clubId") }
        if (clubId == own) nav.push(ClubScreen(ctx, nav, clubId, name)) else nav.push(ClubShowcaseScreen(ctx, nav, clubId, name))
    }

    /** Invitation, co-organiser and hand-over offers made to the viewer's club. */
    private fun offers(
        into: LinearLayout,
        t: JSONObject,
        viewer: JSONObject?,
    ) {
        // Nothing shows for a viewer without a club. The three offers are checked independently,
        // so more than one card can show at once, each passing decides on.
        val clubId = viewer?.let { str(it, "clubId") } ?: return
        val decides = viewer.optBoolean("decides", false)
        val name = cupName()
        if (str(viewer, "joinStatus") == "invited") {
            into.addView(
                uiOfferCard(
                    ctx,
                    R.drawable.ic_trophy,
                    "Your club is invited",
                    "Join to play fixtures against the other clubs.",
                    decides,
                    "Join",
                    { act("Declined.") { Api.clubCupAnswer(ctx, cupId, clubId, false, it) } },
                    { act("Your club is in $name.") { Api.clubCupAnswer(ctx, cupId, clubId, true, it) } },
                ),
                gap(12),
            )
        }
        // A pending co-organiser offer: declining drops it, accepting makes the viewer's club a
        // co-organiser.
        if (str(viewer, "coorganizerStatus") == "pending") {
            into.addView(
                uiOfferCard(
                    ctx,
                    R.drawable.ic_people,
                    "Co-organise this competition?",
                    "Your club gets rights to invite clubs and manage the schedule.",
                    decides,
                    "Accept",
                    { act("Declined.") { Api.clubCupCoorgDrop(ctx, cupId, clubId, it) } },
                    { act("Your club co-organises $name.") { Api.clubCupCoorgAccept(ctx, cupId, clubId, it) } },
                ),
                gap(12),
            )
        }
        // The organiser's name falls back to a generic phrase when the host has no name.
        if (viewer.optBoolean("transferOfferedToMe", false)) {
            val org = t.optJSONObject("host")?.let { str(it, "name") } ?: "The organiser"
            into.addView(
                uiOfferCard(
                    ctx,
                    R.drawable.ic_crown,
                    "Take over the competition?",
                    "$org hands it to your club. You become the organiser.",
                    decides,
                    "Take it over",
                    { act("Declined.") { Api.clubCupTransferDrop(ctx, cupId, it) } },
                    {
                        // Accepting a take-over asks first, in a confirm sheet; declining goes
                        // straight to the server.
                        ctx.uiConfirmSheet(
                            "Take over $name?",
                            "Your club becomes the organiser. $org stays in the competition as a club.",
                            "Take it over",
                            "Not now",
                            false,
                        ) {
                            act("Your club organises $name.") { Api.clubCupTransferAccept(ctx, cupId, it) }
                        }
                    },
                ),
                gap(12),
            )
        }
    }

    /** A pending hand-over, with a way to cancel it. */
    private fun handOver(
        into: LinearLayout,
        t: JSONObject,
    ) {
        // Shown only while a hand-over is pending and the viewer holds the transfer right.
        val to = t.optJSONObject("pendingTransferTo") ?: return
        if (!can("transfer")) return
        val card = uiToneCard(ctx, UiCardTone.PLAIN)
        card.setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 8))
        val head =
            row(ctx, 0, dp(ctx, 12)).apply {
                gravity = Gravity.TOP
                addView(dsIconTile(ctx, R.drawable.ic_clock, 0xFFFFBF6A.toInt(), 40, 20))
            }
        val copy =
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(ctx, 8), 0, 0)
            }
        copy.addView(
            ctx.label(
                "Handed to " + (str(to, "name") ?: "a club") + " — waiting for their answer.",
                16f,
                0xFFF2F5F9.toInt(),
            ),
        )
        copy.addView(
            uiTertiaryDanger(ctx, "Cancel hand-over") {
                // Cancels through the same transfer drop call that the receiving club uses to
                // decline.
                act("Hand-over cancelled.") { Api.clubCupTransferDrop(ctx, cupId, it) }
            }.apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
                setPadding(0, dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
            },
        )
        head.addView(copy, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
        card.addView(head)
        into.addView(card, gap(12))
    }

    /** The competition chat, for a deciding member of an accepted club. */
    private fun chatDoor(
        into: LinearLayout,
        viewer: JSONObject?,
    ) {
        // Hidden unless the viewer decides for their club and that club has accepted the cup.
        if (viewer?.optBoolean("decides", false) != true || str(viewer, "joinStatus") != "accepted") return
        val clubs = acceptedCount()
        val card = uiToneCard(ctx, UiCardTone.PLAIN)
        card.isClickable = true
        card.foreground = rectRipple(ctx, dpf(ctx, 18), null)
        card.contentDescription = "Competition chat"
        card.setOnClickListener {
            nav?.let { n ->
                n.push(
                    ClubCupChatScreen(
                        ctx,
                        n,
                        cupId,
                        cupName(),
                        host = tournament()?.optJSONObject("host"),
                    ),
                )
            }
        }
        val r = row(ctx, 0, dp(ctx, 12)).apply { gravity = Gravity.CENTER_VERTICAL }
        r.addView(dsIconTile(ctx, R.drawable.ic_comment, 0xFF9B6BFF.toInt(), 44, 22))
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(ctx.label("Competition chat", 16f, 0xFFF2F5F9.toInt(), true))
        // Reads 1 club or N clubs, counting accepted clubs only.
        col.addView(
            ctx.label(
                "Captains and officers of $clubs club" + if (clubs == 1) "" else "s",
                13.5f,
                0x99FFFFFF.toInt(),
            ).apply { setPadding(0, dp(ctx, 2), 0, 0) },
        )
        r.addView(col, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
        r.addView(chevronCircle(ctx))
        card.addView(r)
        into.addView(card, gap(12))
    }

    /**
     * Each entry of data.clubs that is an object, in answer order. The list is empty before the
     * cup loads.
     */
    private fun clubsOf(): List<JSONObject> {
        val a = data?.optJSONArray("clubs") ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    private fun acceptedCount(): Int = clubsOf().count { str(it, "joinStatus") == "accepted" }

    /** Main players a club must field, read from the format; 6 when missing. */
    private fun games(t: JSONObject?): Int = t?.optJSONObject("formatInfo")?.optInt("games", 6) ?: 6

    /** Generating the fixtures closes clubs and format, so it asks before it runs. */
    private fun scheduleBlock(
        into: LinearLayout,
        t: JSONObject,
    ) {
        // Only for viewers with the schedule right.
        if (!can("schedule")) return
        val games = games(t)
        val repetitions = t.optBoolean("doubleRoundRobin", false)
        val accepted = clubsOf().filter { str(it, "joinStatus") == "accepted" }
        // Pairs each accepted club's name with its main roster count, 0 when missing, so
        // clubCupShortRosters can compare the counts against games.
        val shortRosters =
            clubCupShortRosters(
                accepted.map { club ->
                    (str(club, "name") ?: "Club") to (club.optJSONObject("roster")?.optInt("main", 0) ?: 0)
                },
                games,
            )
        // A non-null warning holds a message and a tone; it disables the Generate button and is
        // shown under it.
        val warning = clubCupScheduleBlock(accepted.size, shortRosters)
        val card = uiToneCard(ctx, UiCardTone.PLAIN)
        card.setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16))
        val head =
            row(ctx, 0, dp(ctx, 12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(dsIconTile(ctx, R.drawable.ic_calendar, 0xFF9B6BFF.toInt(), 44, 22))
                addView(
                    ctx.label("Schedule", 19f, 0xFFF2F5F9.toInt(), true),
                    LinearLayout.LayoutParams(0, -2).apply { weight = 1f },
                )
            }
        card.addView(head, LinearLayout.LayoutParams(-1, -2))
        card.addView(
            ctx.label(
                (
                    if (repetitions) {
                        "Every club plays every other club twice: at home and away."
                    } else {
                        "Every club plays every other club once."
                    }
                ) +
                    " Each club needs at least $games main players. After this the clubs and the format can't change.",
                13.5f,
                0xFF8A94AD.toInt(),
            ).apply { setPadding(0, dp(ctx, 12), 0, 0) },
        )
        // The line counting clubs and fixtures needs at least two accepted clubs.
        if (accepted.size >= 2) {
            card.addView(
                ctx.label(clubScheduleLine(accepted.size, repetitions), 16f, 0xFFF2F5F9.toInt(), true).apply {
                    setPadding(0, dp(ctx, 12), 0, 0)
                },
            )
        }
        // ready is true only when there is no warning. A tap opens a confirm sheet before any call
        // is made.
        card.addView(
            UiPrimaryButton(ctx, "Generate schedule") { confirmSchedule(accepted.size, repetitions) }
                .apply { ready = warning == null },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 14) },
        )
        // An amber tone gets amber text; every other tone gets dim white.
        warning?.let { (msg, tone) ->
            card.addView(
                ctx.label(
                    msg,
                    13.5f,
                    if (tone == ChipTone.AMBER) 0xFFE0A800.toInt() else 0x52FFFFFF,
                ).apply { setPadding(0, dp(ctx, 8), 0, 0) },
            )
        }
        into.addView(card, gap(12))
    }

    /**
     * The sheet repeats the club count line and warns that clubs and format are then fixed. Only
     * Generate runs make.
     */
    private fun confirmSchedule(
        accepted: Int,
        double: Boolean,
    ) {
        ctx.uiConfirmSheet(
            "Generate the schedule?",
            clubScheduleLine(accepted, double) + ". After this the clubs and the format can't change.",
            "Generate",
            "Not now",
            false,
        ) { make() }
    }

    /**
     * Uses the busy flag like act but handles success itself. It switches to the fixtures tab and
     * clears openRounds, so fixturesTab picks the new current round to open.
     */
    private fun make() {
        if (busy) return
        busy = true
        Api.clubCupSchedule(ctx, cupId) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // The snack reports the round count from the answer, 0 when absent; for
                    // example, 1 gives 1 round and 5 gives 5 rounds.
                    val n = r.json?.optInt("rounds", 0) ?: 0
                    snack("Schedule is ready: $n round${if (n == 1) "" else "s"}.")
                    ClubCompsChanges.bump()
                    tab = "fixtures"
                    openRounds = null
                    markStale()
                    refresh()
                }
                is Api.Res.Err -> {
                    // Names the clubs that are short, not just that one is.
                    val short =
                        r.body?.optJSONArray("clubs")?.let { a ->
                            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { c -> str(c, "name") } }
                        }?.joinToString(", ") ?: ""
                    // Only a roster_too_small error with club names gets them appended, as
                    // message: A, B. Any other error shows the message alone.
                    snack(
                        if (r.reason == "roster_too_small" && short.isNotEmpty()) "${r.message}: $short." else r.message,
                        0xFFF87171.toInt(),
                    )
                }
            }
        }
    }

    /** The club search for inviting, while the cup is open. */
    private fun inviteBlock(
        into: LinearLayout,
        t: JSONObject,
    ) {
        // Needs both the invite_club right and an open cup.
        if (!(can("invite_club") && str(t, "status") == "open")) return
        // The head is remembered so that fill can scroll to it when the screen was opened to
        // invite.
        into.addView(ctx.uiSectionHead("Invite a club").also { inviteHead = it })
        into.addView(search.free(), LinearLayout.LayoutParams(-1, -2))
        into.addView(hits.free(), gap(8))
        // After a rebuild, cached results for a query of two or more characters are redrawn
        // without a new search.
        if (search.query.length >= 2 && lastHits != null) paintHits()
    }

    /**
     * Clubs from the last search answer, or null when the query is shorter than two characters.
     */
    private var lastHits: JSONArray? = null

    /** Searches the club directory once the query has two characters. */
    private fun find(q: String) {
        // A short query clears both the cache and the shown results at once.
        if (q.length < 2) {
            lastHits = null
            hits.removeAllViews()
            return
        }
        Api.clubDirectory(ctx, null, null, null, q, null) { r ->
            if (search.query != q) return@clubDirectory
            // A failed search shows an error with a retry. An answer without clubs becomes an
            // empty array, which paints the no-match message.
            if (r is Api.Res.Err) {
                lastHits = null
                hits.removeAllViews()
                hits.addView(ctx.uiErrorState { find(q) }, LinearLayout.LayoutParams(-1, -2))
                return@clubDirectory
            }
            lastHits = (r as? Api.Res.Ok)?.json?.optJSONArray("clubs") ?: JSONArray()
            paintHits()
        }
    }

    private fun paintHits() {
        hits.removeAllViews()
        val arr = lastHits ?: return
        // Maps each club already in the cup to its joinStatus. Entries without an id or a status
        // are left out.
        val onTable =
            HashMap<String, String>().also { m ->
                clubsOf().forEach { c -> str(c, "clubId")?.let { id -> m[id] = str(c, "joinStatus") ?: return@forEach } }
            }
        val rows = ArrayList<View>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val id = str(c, "id") ?: continue
            val name = str(c, "name") ?: "Club"
            val hit =
                row(ctx, 0, dp(ctx, 12)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(ctx, 68)
                    setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
                    addView(clubMarkWithLock(ctx, name, c, 44, str(c, "visibility") == "closed"))
                    addView(
                        LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(oneLine(ctx.label(name, 15f, 0xFFF2F5F9.toInt(), true)))
                            (str(c, "city") ?: clubWhereLine(c))?.let { city ->
                                addView(
                                    dsMeta(ctx, R.drawable.ic_pin, city),
                                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 4) },
                                )
                            }
                        },
                        LinearLayout.LayoutParams(0, -2).apply { weight = 1f },
                    )
                }
            // A club invited here reads as invited even before the clubs list reloads.
            val now = if (id in justInvited) "invited" else onTable[id]
            // Accepted shows IN and invited shows INVITED. Any other status, or none, gets the
            // Invite pill, so declined or removed clubs can be invited again here.
            when (now) {
                "accepted" -> hit.addView(uiStatusChip(ctx, "IN", ChipTone.TEXT2))
                "invited" -> hit.addView(uiStatusChip(ctx, "INVITED", ChipTone.AMBER))
                else ->
                    hit.addView(
                        dsOutlinePill(ctx, "Invite", 0xFF22D3EE.toInt()) {
                            // Shares busy with act, so this invite cannot overlap another write.
                            if (busy) return@dsOutlinePill
                            busy = true
                            Api.clubCupInvite(ctx, cupId, id) { r2 ->
                                busy = false
                                when (r2) {
                                    is Api.Res.Ok -> {
                                        justInvited.add(id)
                                        ClubCompsChanges.bump()
                                        snack("Invited $name.")
                                        markStale()
                                        refresh()
                                    }
                                    is Api.Res.Err -> snack(r2.message, 0xFFF87171.toInt())
                                }
                            }
                        },
                    )
            }
            rows.add(hit)
        }
        // Every hit was skipped or none came back, so the empty message replaces the card.
        if (rows.isEmpty()) {
            hits.addView(
                ctx.uiPartEmpty(R.drawable.ic_search, "No club by that name.", null),
                LinearLayout.LayoutParams(-1, -2),
            )
            return
        }
        hits.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2))
    }

    /** A quiet link at the foot for the viewer's club to leave an open cup. */
    private fun leaveBlock(
        into: LinearLayout,
        t: JSONObject,
        viewer: JSONObject?,
    ) {
        // Only for a deciding viewer while the cup is open.
        if (!(viewer != null && viewer.optBoolean("decides", false) && str(t, "status") == "open")) return
        val role = str(viewer, "role")
        // The organiser gets no leave link; only the participant and coorganizer roles do.
        if (role != "participant" && role != "coorganizer") return
        val clubId = str(viewer, "clubId") ?: return
        val name = cupName()
        val leave =
            uiTertiaryDanger(ctx, "Leave the competition") {
                ctx.uiConfirmSheet(
                    "Leave $name?",
                    "Your club leaves before the schedule is made. The organiser can invite it again.",
                    "Leave",
                    "Stay",
                ) { act("Your club left $name.") { Api.clubCupRemove(ctx, cupId, clubId, it) } }
            }
        into.addView(
            leave,
            LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = dp(ctx, 20)
                gravity = Gravity.START
            },
        )
    }

    /**
     * Heads the list with joined and invited counts. Withdrawn clubs count as joined only after
     * the schedule, because beforeSchedule turns that count off.
     */
    private fun clubsSection(
        into: LinearLayout,
        t: JSONObject,
        viewer: JSONObject?,
        beforeSchedule: Boolean,
        actions: Boolean,
    ) {
        val clubs = clubsOf()
        val joined = clubs.count { str(it, "joinStatus") == "accepted" || (!beforeSchedule && str(it, "joinStatus") == "withdrawn") }
        val invited = clubs.count { str(it, "joinStatus") == "invited" }
        into.addView(ctx.uiSectionHead(clubCupClubsHead(joined, invited, beforeSchedule)))
        // Every club in the answer is listed, whatever its status, and the first row has no top
        // gap.
        clubs.forEachIndexed { i, c -> into.addView(clubRow(t, c, viewer, actions), gap(if (i == 0) 0 else 10)) }
    }

    private fun clubRow(
        t: JSONObject,
        c: JSONObject,
        viewer: JSONObject?,
        actions: Boolean,
    ): View {
        // Blank when missing. A blank id disables the tap, the YOUR CLUB chip and every overflow
        // action.
        val clubId = str(c, "clubId").orEmpty()
        val name = str(c, "name") ?: "Club"
        // Marks the viewer's own club, which also unlocks its roster link.
        val mine = clubId.isNotBlank() && clubId == viewer?.let { str(it, "clubId") }
        val card =
            uiToneCard(ctx, UiCardTone.PLAIN).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(ctx, 72)
                setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 4), dp(ctx, 12))
                isClickable = true
                foreground = rectRipple(ctx, dpf(ctx, 18), null)
                setOnClickListener { if (clubId.isNotBlank()) openClub(clubId, name) }
            }
        card.addView(clubMarkWithLock(ctx, name, c, 44, str(c, "visibility") == "closed"))
        card.addView(
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(ctx, 12), 0, dp(ctx, 6), 0)
                val head =
                    UiInlineRow(ctx, dp(ctx, 8)).apply {
                        addView(oneLine(ctx.label(name, 15f, 0xFFF2F5F9.toInt(), true)))
                        if (mine) addView(uiStatusChip(ctx, "YOUR CLUB", ChipTone.ACCENT))
                    }
                addView(head)
                // City and roster link share one flowing row.
                val facts = UiFlowRow(ctx, dp(ctx, 12), dp(ctx, 2))
                facts.setPadding(0, dp(ctx, 4), 0, 0)
                (str(c, "city") ?: clubWhereLine(c))?.let { facts.addView(dsMeta(ctx, R.drawable.ic_pin, it)) }
                // The roster link shows for the viewer's own club, or for those who schedule or invite.
                val roster = c.optJSONObject("roster")
                val canFix =
                    can("schedule") || can("invite_club")
                // Also requires actions, so the cancelled list never shows a roster link.
                if (roster != null && actions && (mine || canFix)) {
                    val games = games(t)
                    val on = roster.optInt("main", 0)
                    // The link is cyan when rosterIsReady accepts the main count against games,
                    // and amber otherwise.
                    facts.addView(
                        ctx.label(
                            clubRosterLink(on, roster.optInt("substitute", 0), games) + " ›",
                            13.5f,
                            if (rosterIsReady(on, games)) 0xFF22D3EE.toInt() else 0xFFE0A800.toInt(),
                        ).apply {
                            maxLines = 1
                            isClickable = true
                            background = rectRipple(ctx, dpf(ctx, 6), null)
                            setPadding(0, dp(ctx, 4), dp(ctx, 4), dp(ctx, 4))
                            setOnClickListener {
                                nav?.let { n -> n.push(ClubCupRosterScreen(ctx, n, cupId, clubId, name)) }
                            }
                        },
                    )
                }
                // The facts row is added only when it received a city or a roster link.
                if (facts.childCount > 0) {
                    addView(facts, LinearLayout.LayoutParams(-1, -2))
                }
            },
            LinearLayout.LayoutParams(0, -2).apply { weight = 1f },
        )
        // The chip comes from join status, effective role and co-organiser status together; it may
        // be absent.
        clubCupClubChip(
            str(c, "joinStatus"),
            str(c, "effectiveRole"),
            str(c, "coorganizerStatus"),
        )?.let { card.addView(uiStatusChip(ctx, it.first, it.second)) }
        // With actions off, or none permitted, the row ends in a chevron instead of an overflow
        // menu. The two named labels are marked destructive there.
        val itemsFor = if (actions) clubActions(t, c, clubId, name) else emptyList()
        if (itemsFor.isNotEmpty()) {
            card.addView(
                uiOverflow(
                    ctx,
                    itemsFor,
                    destructive = setOf("Remove from competition", "Withdraw club"),
                ),
            )
        } else {
            card.addView(
                chevronCircle(ctx),
                LinearLayout.LayoutParams(dp(ctx, 26), dp(ctx, 26)).apply {
                    leftMargin = dp(ctx, 8)
                    rightMargin = dp(ctx, 8)
                },
            )
        }
        return card
    }

    /** The overflow actions the viewer may take on one club of the cup. */
    private fun clubActions(
        t: JSONObject,
        c: JSONObject,
        clubId: String,
        name: String,
    ): List<Pair<String, () -> Unit>> {
        val items = ArrayList<Pair<String, () -> Unit>>()
        // A club without an id gets no actions.
        if (clubId.isBlank()) return items
        val status = str(t, "status")
        val open = status == "open"
        // The organiser's own row never gets the co-organiser, hand-over, remove, cancel-invite or
        // withdraw actions.
        val isHost = str(c, "role") == "organizer"
        val st = str(c, "joinStatus")
        val name0 = cupName()
        if (!isHost && st == "accepted") {
            // Co-organiser actions need the grant right and a cup in coorganizers mode. The club's
            // coorganizerStatus picks the action: none offers, pending withdraws the offer, and
            // any other value takes rights back.
            if (can("grant_coorganizer") && str(t, "managementMode") == "coorganizers") {
                when (str(c, "coorganizerStatus")) {
                    "none" ->
                        items.add(
                            "Make co-organiser" to {
                                act("Offered — $name answers.") { Api.clubCupCoorgOffer(ctx, cupId, clubId, it) }
                            },
                        )
                    "pending" ->
                        items.add(
                            "Withdraw the offer" to {
                                act("Offer withdrawn.") { Api.clubCupCoorgDrop(ctx, cupId, clubId, it) }
                            },
                        )
                    else ->
                        items.add(
                            "Take rights back" to {
                                act("Rights taken back.") { Api.clubCupCoorgDrop(ctx, cupId, clubId, it) }
                            },
                        )
                }
            }
            // No second hand-over is offered while one is pending.
            if (can("transfer") && t.optJSONObject("pendingTransferTo") == null) {
                items.add(
                    "Hand over the competition" to {
                        ctx.uiConfirmSheet(
                            "Hand $name0 over to $name?",
                            "$name becomes the organiser when it accepts. Your club stays in the competition as a club.",
                            "Hand over",
                            "Keep",
                            false,
                        ) { act("Offered — $name answers.") { Api.clubCupTransfer(ctx, cupId, clubId, it) } }
                    },
                )
            }
        }
        // Cancelling an invite or removing a club is offered only while the cup is open.
        if (!isHost && open && can("remove_club")) {
            if (st == "invited") {
                items.add(
                    "Cancel invitation" to {
                        act("Invitation to $name cancelled.") { Api.clubCupRemove(ctx, cupId, clubId, it) }
                    },
                )
            }
            if (st == "accepted") {
                items.add(
                    "Remove from competition" to {
                        ctx.uiConfirmSheet(
                            "Remove $name?",
                            "It can be invited again before the schedule is made.",
                            "Remove",
                            "Keep",
                        ) { act("$name is out.") { Api.clubCupRemove(ctx, cupId, clubId, it) } }
                    },
                )
            }
        }
        // Withdrawal is the after-schedule path for an accepted club, and it goes through a
        // confirm sheet.
        if (!isHost && !open && can("withdraw_club") && st == "accepted") {
            items.add("Withdraw club" to { confirmWithdraw(clubId, name) })
        }
        // Declined or removed clubs can be invited again while the cup is open.
        if (open && can("invite_club") && (st == "declined" || st == "removed")) {
            items.add(
                "Invite again" to {
                    act("Invited $name.") { Api.clubCupInvite(ctx, cupId, clubId, it) }
                },
            )
        }
        return items
    }

    private fun confirmWithdraw(
        clubId: String,
        name: String,
    ) {
        // Withdraw can't be undone, so the sheet spells out what happens to unplayed fixtures
        // before act runs.
        ctx.uiConfirmSheet(
            "Withdraw $name?",
            "Its played fixtures stay. Every fixture it hasn't played becomes a technical win for the other club. " +
                "$name stays in the table as withdrawn. This can't be undone.",
            "Withdraw club",
            "Keep",
        ) { act("$name is withdrawn.") { Api.clubCupWithdraw(ctx, cupId, clubId, it) } }
    }

    /**
     * Switching tab repaints only tabBox. A table that was never loaded is fetched first, behind
     * three skeleton rows. A failed fetch leaves table null, and paintTab then shows a retry that
     * calls openTab again.
     */
    private fun openTab(k: String) {
        tab = k
        val seq = ++tabSeq
        tabBox.removeAllViews()
        if (k == "table" && table == null) {
            repeat(3) { i -> tabBox.addView(uiSkeleton(ctx, 52, 12), gap(if (i == 0) 16 else 8)) }
            Api.clubCupTable(ctx, cupId) { r ->
                if (seq != tabSeq) return@clubCupTable
                table = (r as? Api.Res.Ok)?.json
                tabBox.removeAllViews()
                paintTab(tabBox)
            }
            return
        }
        paintTab(tabBox)
    }

    /**
     * Any tab key other than table or clubs, null included, draws the fixtures.
     */
    private fun paintTab(into: LinearLayout) {
        val data = this.data ?: return
        val t = data.optJSONObject("tournament") ?: return
        val mine = data.optJSONObject("viewer")?.let { str(it, "clubId") }
        when (tab) {
            "table" -> {
                val tb = table
                if (tb == null) {
                    into.addView(ctx.uiErrorState { openTab("table") })
                    return
                }
                // finished is true only for a completed cup.
                clubCupTableView(ctx, into, nav, tb, mine, finished = str(t, "status") == "completed")
            }
            "clubs" -> clubsSection(into, t, data.optJSONObject("viewer"), beforeSchedule = false, actions = true)
            else -> fixturesTab(into, mine)
        }
    }

    private fun fixturesTab(
        into: LinearLayout,
        myClub: String?,
    ) {
        val rounds = fixtures?.optJSONArray("rounds")
        // Null rounds means the fixtures read failed or has not happened; the retry reloads
        // quietly.
        if (rounds == null) {
            into.addView(ctx.uiErrorState { refresh() })
            return
        }
        if (rounds.length() == 0) {
            into.addView(ctx.uiPartEmpty(R.drawable.ic_calendar, "No fixtures yet", null), gap(16))
            return
        }
        val r0 = (0 until rounds.length()).mapNotNull { rounds.optJSONObject(it) }
        // Live fixtures are listed once in the Live now block and again inside their rounds below.
        val live = liveFixtures()
        // A tablet lays fixtures out in two columns.
        val wide = isTablet(ctx)
        if (live.isNotEmpty()) {
            into.addView(ctx.dsCountHead("Live now", live.size))
            if (wide) {
                ctx.tabletGrid(into, live.map { fixtureRow(it, myClub) }, 2)
            } else {
                live.forEachIndexed { i, f -> into.addView(fixtureRow(f, myClub), gap(if (i == 0) 0 else 10)) }
            }
        }
        // Rounds fold; the current round starts open, and opened rounds stay open across rebuilds.
        val open =
            openRounds ?: HashSet<Int>().also { s ->
                clubCurrentRound(
                    r0.map { r ->
                        val fs = r.optJSONArray("fixtures")
                        // fs!! runs only when fs is non-null, because a null fs makes the range 0
                        // until 0 empty.
                        r.optInt("round") to
                            (0 until (fs?.length() ?: 0)).map { j -> fs!!.optJSONObject(j)?.let { str(it, "status") }.orEmpty() }
                    },
                )?.let { s.add(it) }
                // Computed only while openRounds is null, meaning on first draw or after make
                // clears it. clubCurrentRound gets each round's number with its fixture statuses
                // and may return no round, which leaves every round folded.
                openRounds = s
            }
        r0.forEachIndexed { i, r ->
            val roundNo = r.optInt("round")
            val resolved = r.optJSONArray("fixtures") ?: JSONArray()
            val resolvedRound = ArrayList<JSONObject>()
            for (j in 0 until resolved.length()) resolved.optJSONObject(j)?.let { resolvedRound.add(it) }
            // Called-off fixtures are neither shown nor counted.
            val shown =
                resolvedRound.filterNot { clubFixtureCalledOff(str(it, "status")) }
            // A round's fixtures sit in one body that the round head folds.
            val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            if (wide) {
                ctx.tabletGrid(body, shown.map { fixtureRow(it, myClub) }, 2, firstTopDp = 4)
            } else {
                shown.forEachIndexed { j, f -> body.addView(fixtureRow(f, myClub), gap(if (j == 0) 4 else 10)) }
            }
            // Looked up by round number, not by position, so folds stay matched to rounds after a
            // rebuild.
            val expanded = roundNo in open
            body.visibility = if (expanded) View.VISIBLE else View.GONE
            val arrow =
                icon(ctx, R.drawable.ic_chevron_right, 0x99FFFFFF.toInt(), 18).apply {
                    // The arrow points up at -90 degrees when the round is open and down at 90
                    // when it is folded.
                    rotation = if (expanded) -90f else 90f
                }
            val head =
                row(ctx, 0, dp(ctx, 10)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(ctx, 52)
                    setPadding(dp(ctx, 4), dp(ctx, 6), dp(ctx, 4), dp(ctx, 6))
                    background = rectRipple(ctx, dpf(ctx, 10), null)
                    isClickable = true
                    contentDescription = "Round $roundNo"
                    // The tap edits the shared open set, so the choice outlives a rebuild. It
                    // toggles the body and arrow directly, without a repaint.
                    setOnClickListener {
                        val now = body.visibility != View.VISIBLE
                        if (now) open.add(roundNo) else open.remove(roundNo)
                        body.visibility = if (now) View.VISIBLE else View.GONE
                        arrow.rotation = if (now) -90f else 90f
                    }
                }
            val copy = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            copy.addView(ctx.label(clubFixtureRoundLabel(roundNo), 16f, 0xFFF2F5F9.toInt(), true))
            // Adds a date line only when clubRoundDates returns text for the parsed start times of
            // the shown fixtures.
            clubRoundDates(shown.mapNotNull { parseIso(str(it, "scheduledStartAt")) })?.let { dates ->
                copy.addView(
                    ctx.label(dates, 13.5f, 0xFF8A94AD.toInt()).apply { setPadding(0, dp(ctx, 2), 0, 0) },
                )
            }
            head.addView(copy, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
            // The played label is built from the statuses of shown fixtures only.
            head.addView(
                ctx.label(clubRoundPlayed(shown.map { str(it, "status").orEmpty() }), 12f, 0xFF8A94AD.toInt()),
            )
            head.addView(arrow)
            // The first round head gets 12 dp when no live block precedes it, and 14 dp otherwise.
            into.addView(head, gap(if (i == 0 && live.isEmpty()) 12 else 14))
            into.addView(body, LinearLayout.LayoutParams(-1, -2))
        }
    }

    private fun fixtureRow(
        f: JSONObject,
        myClub: String?,
    ): View {
        // A fixture without an id is still drawn, but tapping it does nothing.
        val id = str(f, "id")
        return clubFixtureRow(ctx, f, myClub, true) {
            if (id != null) nav?.let { n -> n.push(ClubFixtureScreen(ctx, n, id)) }
        }
    }

    companion object {
        /**
         * Time between poll ticks, 15 seconds, and also the first delay after onShow.
         */
        const val LIVE_POLL_MS = 15_000L
    }
}
