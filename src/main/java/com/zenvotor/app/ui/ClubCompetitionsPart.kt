package com.zenvotor.app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.clubFixtureSection
import com.zenvotor.app.core.clubPlacePill
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

// Competitions | Fixtures | [Talks] part of the club screen, with the scope
// ("Our club | All") and place filters. "Talks" shows for captains and officers
// and opens its own screen.
internal class ClubCompetitionsPart(
    private val ctx: Context,
    private val navOf: () -> Nav?,
    private val reloadHost: () -> Unit,
    startOurs: Boolean,
) {
    /** "Our club" vs all clubs. A response with no myClubId flips it off. */
    var ours = startOurs

    /** The active place filter ("any", "near", "country"). */
    var place = "any"
    private var comps: JSONObject? = null    // competitions payload (role, place, list)
    private var fixtures: JSONObject? = null // fixtures payload
    private var failed = false
    private var busy = false

    /** The active segment: "competitions" or "fixtures"; "talks" opens its own
     *  screen instead of becoming the part. */
    var part = "competitions"
    private var bar: LinearLayout? = null
    private var body: LinearLayout? = null

    /** Fetch for the current part, then run [then] unless a newer fetch started meanwhile. */
    fun load(then: () -> Unit) {
        // Shares the counter with refresh(), so a refresh started before this fetch lands also
        // drops this callback.
        val my = ++seq
        fetch { if (my == seq) then() }
    }

    /** Fetch the list of the current part for the scope/place filter. With "ours" and
     *  no club of yours in the response, falls back to all clubs. */
    private fun fetch(then: () -> Unit) {
        failed = false
        val my = seq
        if (part == "fixtures") Api.clubFixturesList(ctx, ours, place) { r ->
            if (my != seq) return@clubFixturesList
            when (r) {
                is Api.Res.Ok -> {
                    val json = r.json
                    fixtures = json
                    // No club of yours in the response means "Our club" can't be shown, so retry
                    // with all clubs. The retry runs with ours already false, so this recurses at
                    // most once.
                    if (ours && (json == null || json.isNull("myClubId"))) { ours = false; fetch(then); return@clubFixturesList }
                    then()
                }
                is Api.Res.Err -> { failed = true; then() }
            }
        } else Api.clubCompetitions(ctx, ours, place) { r ->
            if (my != seq) return@clubCompetitions
            when (r) {
                is Api.Res.Ok -> {
                    val json = r.json
                    comps = json
                    // Same fallback as for fixtures: the single retry runs with ours false.
                    if (ours && (json == null || json.isNull("myClubId"))) { ours = false; fetch(then); return@clubCompetitions }
                    then()
                }
                is Api.Res.Err -> { failed = true; then() }
            }
        }
    }

    /**
     * When the current part's payload is missing or has no myClubId, this falls back to the
     * competitions payload, which may be from an earlier fetch.
     */
    private fun myClubId(): String? =
        (if (part == "fixtures") fixtures else comps)?.let { str(it, "myClubId") }
            ?: comps?.let { str(it, "myClubId") }
    /**
     * The role comes only from the competitions payload. Until that has loaded, or with no role in
     * it, this is false and no Talks tab shows.
     */
    private fun decides(): Boolean = comps?.let { str(it, "myClubRole") }.let { it == "captain" || it == "officer" }
    private fun placeInfo(): JSONObject? =
        (if (part == "fixtures") fixtures else comps)?.optJSONObject("place")

    // Segment bar up front when it's known, list area skeletoned.
    fun loading(into: LinearLayout) {
        // Before the first competitions payload, the role (and so the tab set) is unknown.
        // Skeletons stand in for the bar instead.
        if (comps != null) { bar = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            into.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            paintBar() }
        else { into.addView(uiSkeleton(ctx, 50, 12), lp(8)); into.addView(uiSkeletonLine(ctx, 0.55f, 36, 12)) }
        skeleton(into)
    }
    private fun skeleton(into: LinearLayout) { repeat(3) { i -> into.addView(uiSkeleton(ctx, 88, 18), lp(if (i == 0) 16 else 10)) } }

    fun fill(into: LinearLayout) {
        bar = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        into.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        into.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        paintBar(); paintBody()
    }

    // The tab set: always competitions + fixtures; talks joins for captains and officers.
    private fun parts(): List<Pair<String, String>> =
        listOf("competitions" to "Competitions", "fixtures" to "Fixtures") +
            if (decides()) listOf("talks" to "Talks") else emptyList()

    private fun paintBar() {
        val bar = bar ?: return
        bar.removeAllViews()
        val ps = parts()
        // The part is never "talks", but coercing to 0 keeps the selection valid if the part isn't
        // among the tabs.
        val selected = ps.indexOfFirst { it.first == part }.coerceAtLeast(0)
        bar.addView(uiSegment(ctx, ps.map { it.second }, selected) { i -> ps.getOrNull(i)?.let { switchTo(it.first) } }, lp(8))
        filters(bar)
    }

    private fun paintBody() {
        val body = body ?: return
        body.removeAllViews()
        if (failed) {
            body.addView(uiErrorState(ctx, retry = { refresh() }), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            return
        }
        if (part == "fixtures") fixturesPart(body) else competitionsPart(body)
    }

    /** Segment switch: "talks" is a button on this row, not a part — open the board
     *  screen and repaint the bar so the selection stays on the actual part. */
    private fun switchTo(p: String) {
        if (p == "talks") {
            navOf()?.let { nav -> nav.push(ClubTalksScreen(ctx, nav)) }
            // The segment control may have moved its selection to Talks. Posting the repaint runs
            // it after the tap is handled, which puts the selection back on the real part.
            bar?.post { paintBar() }
            return
        }
        // Re-tapping the current part doesn't refetch.
        if (p == part) return
        part = p
        refresh()
    }

    /** Refetch (after a filter change or a part switch) — area skeletons until it
     *  lands; a newer fetch wins (stale-response guard). */
    private var seq = 0
    private fun refresh() {
        val my = ++seq
        // Repaint the bar at once so the pills show the new scope/place while the body skeletons.
        paintBar()
        body?.let { it.removeAllViews(); skeleton(it) }
        // Only the newest fetch repaints. An older response landing later is dropped and leaves
        // comps, fixtures and the scope as they are.
        fetch { if (my == seq) { paintBar(); paintBody() } }
    }

    // ── Filters: "Our club | All" (scope) + "Anywhere | Near city | country" (place) ──

    /** Flow layout — the pills never truncate. */
    private fun filters(into: LinearLayout) {
        val row = UiFlowRow(ctx, dp(ctx, 8), dp(ctx, 8))
        row.setPadding(0, dp(ctx, 12), 0, 0)
        // The scope pills only make sense with a club, so they are left out when no myClubId is
        // known.
        if (myClubId() != null) {
            row.addView(pill("Our club", ours) { if (!ours) { ours = true; refresh() } })
            row.addView(pill("All", !ours) { if (ours) { ours = false; refresh() } })
        }
        val pi = placeInfo()
        val countryName = countryNameOf(pi?.let { str(it, "country") })
        val label = clubPlacePill(place, pi?.let { str(it, "city") }, countryName)
        // The flag only shows when the country filter is active; otherwise the pill shows its
        // label alone.
        val flagISO = if (place == "country") pi?.let { str(it, "country") } else null
        // onTap resets the place to anywhere; the trailing lambda opens the place sheet.
        row.addView(uiFilterPill(ctx, label, flagISO, active = place != "any", arrow = true,
            onTap = { place = "any"; refresh() }
        ) { placeSheet() })
        into.addView(row, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // A plain toggle pill: the dropdown arrow (icon or "▾" text) is hidden.
    private fun pill(text: String, on: Boolean, onTap: () -> Unit): View {
        // arrow = true still builds the arrow child, and the loop below then hides any ImageView
        // or "▾" text child.
        val v = uiFilterPill(ctx, text, null, on, arrow = true, onTap = null, onTapPill = onTap)
        (v as? LinearLayout)?.let { l ->
            for (i in 0 until l.childCount) if (l.getChildAt(i) is ImageView || (l.getChildAt(i) as? TextView)?.text?.toString() == "▾") l.getChildAt(i).visibility = View.GONE
        }
        return v
    }

    /** The place sheet: anywhere + your club's city (when you have a club) + your country. */
    private fun placeSheet() {
        val pi = placeInfo()
        val city = pi?.let { str(it, "city") }
        val country = pi?.let { str(it, "country") }
        val opts = mutableListOf<UiSheetOption>()
        opts += UiSheetOption("any", "Anywhere", null, null, selected = place == "any")
        // "Near" needs both a club and a non-blank city. With no country, only "Anywhere" is
        // offered, plus a prompt to open the profile.
        if (myClubId() != null && !city.isNullOrBlank())
            opts += UiSheetOption("near", "Near ${city}", null, null, hint = "Clubs in your club's city", selected = place == "near")
        if (country != null)
            opts += UiSheetOption("country", clubPlacePill("country", null, countryNameOf(country) ?: country), null,
                flagCode = country, hint = "Clubs in your country", selected = place == "country")
        // A null key counts as "any". Picking the active option doesn't refetch.
        uiChoiceSheet(ctx, "Where", "", options = opts,
            note = if (country == null) "Set your country in your profile to see clubs in your country." else null,
            action = if (country == null) "Open profile" to { val nav = navOf(); if (nav != null) nav.push(ProfileScreen(ctx, nav)) } else null
        ) { o -> val k = o.key ?: "any"; if (k != place) { place = k; refresh() } }
    }

    // ── Competitions part (the club's own + the invitation flow) ──────────────

    private fun competitionsPart(into: LinearLayout) {
        val list = comps?.optJSONArray("competitions")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } } ?: emptyList()
        val myClubId = myClubId()
        val nav = navOf()
        // Two columns on a tablet: actions, live fixtures and invitations on the left,
        // the competition list on the right.
        val tab = tabletCols(ctx, into, 1f, 1f, 16)
        // Captains and officers can start a new competition.
        if (decides()) {
            tab.left.addView(createBox(ctx, "New competition") {
                if (nav != null) nav.push(CreateClubCupScreen(ctx, nav))
            }, lp(16))
        }

        // "Live now" strip — competitions with a fixture in play.
        val live = list.filter { it.optInt("liveFixtures", 0) > 0 }
            .mapNotNull { it.optJSONObject("nextFixture") }
        if (live.isNotEmpty()) {
            tab.left.addView(uiSectionHead(ctx, "Live now"))
            live.forEachIndexed { i, f ->
                str(f, "id")?.let { fid ->
                    tab.left.addView(clubFixtureRow(ctx, f, myClubId) {
                        nav?.push(ClubFixtureScreen(ctx, nav, fid))
                    }, lp(if (i == 0) 0 else 10))
                }
            }
        }

        // Invitations to your club go on top; every other competition goes to the list.
        val (invites, my) = list.partition { it.optJSONObject("myClub")?.let { c -> str(c, "joinStatus") } == "invited" }
        if (invites.isNotEmpty()) {
            tab.left.addView(dsCountHead(ctx, "Invitations", invites.size))
            invites.forEachIndexed { i, c -> tab.left.addView(invitationCard(c), lp(if (i == 0) 0 else 10)) }
        }

        // The empty state goes into the host directly, not a column, and only when nothing at all
        // showed. With no listed competitions, the right column stays empty even if live fixtures
        // or invitations are shown.
        if (my.isEmpty()) {
            if (live.isEmpty() && invites.isEmpty()) into.addView(emptyCompetitions(), lp(16))
            return
        }
        tab.right.addView(dsCountHead(ctx, if (ours) "Our club's competitions" else "Competitions", my.size))
        my.forEachIndexed { i, c -> tab.right.addView(competitionRow(c), lp(if (i == 0) 0 else 10)) }
    }

    /**
     * Order matters: an active place filter explains the empty list before the scope does. Only
     * captains and officers get the Talks call to action.
     */
    private fun emptyCompetitions(): View = when {
        place == "near" -> uiPartEmpty(ctx, icon = R.drawable.ic_pin, title = "Nothing near your club yet",
            sub = null, ctaTitle = "Show everywhere") { place = "any"; refresh() }
        place == "country" -> uiPartEmpty(ctx, icon = R.drawable.ic_pin, title = "Nothing in ${countryNameOf(placeInfo()?.let { str(it, "country") }) ?: "your country"} yet",
            sub = null, ctaTitle = "Show everywhere") { place = "any"; refresh() }
        ours && decides() -> uiPartEmpty(ctx, icon = R.drawable.ic_trophy,
            title = "Your club isn't playing other clubs yet",
            sub = "Create a competition or offer a Friendly in Talks.",
            ctaTitle = "Open Talks") { switchTo("talks") }
        ours -> uiPartEmpty(ctx, icon = R.drawable.ic_trophy,
            title = "Your club isn't playing other clubs yet",
            sub = "Your captain or an officer can set it up.")
        else -> uiPartEmpty(ctx, icon = R.drawable.ic_trophy,
            title = "No club competitions yet",
            sub = "When clubs start one, it shows here.")
    }

    /** A competition card; tapping opens the cup screen. */
    private fun competitionRow(c: JSONObject): View {
        val nav = navOf()
        // A missing id leaves the card inert rather than opening a cup screen with no id.
        val cid = str(c, "id") ?: ""
        val title = str(c, "name") ?: "Club competition"
        return dsRowCard(ctx, clubCompetitionBody(ctx, c, forming = false, ledger = true) {
            if (cid.isNotBlank() && nav != null) nav.push(ClubCupScreen(ctx, nav, cid, title))
        })
    }

    /** A pending invitation card: captains and officers get Decline/Join, other
     *  members a note that they answer. */
    private fun invitationCard(c: JSONObject): View {
        val nav = navOf()
        val cid = str(c, "id") ?: ""
        val title = str(c, "name") ?: "Club competition"
        val card = uiToneCard(ctx, UiCardTone.WAITING).apply {
            setPadding(0, 0, 0, 0)
            foreground = rectRipple(ctx, dpf(ctx, 18), null)
            isClickable = true
            setOnClickListener { if (cid.isNotBlank() && nav != null) nav.push(ClubCupScreen(ctx, nav, cid, title)) }
        }
        card.addView(clubCompetitionBody(ctx, c, forming = true, ledger = false))
        val myId = myClubId()
        // Without your club's id or the cup id there is nothing to answer with, so the card shows
        // without buttons or note.
        if (myId == null || cid.isBlank()) return card
        if (!decides()) {
            card.addView(label(ctx, "Your captain or an officer answers.", 13.5f, 0xFF8A94AD.toInt()).apply {
                setPadding(dp(ctx, 74), 0, dp(ctx, 14), dp(ctx, 14)) })
            return card
        }
        val row = row(ctx, 0, gap = dp(ctx, 8)).apply { setPadding(dp(ctx, 14), dp(ctx, 2), dp(ctx, 14), dp(ctx, 14)) }
        row.addView(uiSecondary(ctx, "Decline") { answer(cid, myId, title, false) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(uiAccentSecondary(ctx, "Join") { answer(cid, myId, title, true) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        card.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return card
    }

    private fun answer(cupId: String, clubId: String, title: String, joined: Boolean) {
        // Blocks a second answer while one is in flight, e.g. tapping both Decline and Join. It is
        // cleared on success and on error alike.
        if (busy) return; busy = true
        Api.clubCupAnswer(ctx, cupId, clubId, joined) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> { windowSnack(ctx, if (joined) "Your club is in $title." else "Invitation declined."); refresh() }
                is Api.Res.Err -> windowSnack(ctx, r.message, 0xFFF87171.toInt())
            }
        }
    }

    // ── Fixtures part ──

    /** Every fixture in scope, sectioned Live now / Upcoming / Played; each section
     *  is a two-column grid on a tablet. */
    private fun fixturesPart(into: LinearLayout) {
        val list = fixtures?.optJSONArray("fixtures")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } } ?: emptyList()
        val myClubId = myClubId()
        val nav = navOf()
        // Fixtures whose status maps to no section get a null key and are never rendered.
        val sections = list.groupBy { clubFixtureSection(str(it, "status")) }
        // Empty means no fixture landed in a named section, even if the list itself wasn't empty.
        if (sections.filterKeys { it != null }.values.none { it.isNotEmpty() }) {
            into.addView(uiPartEmpty(ctx, icon = R.drawable.ic_calendar, title = "No fixtures yet",
                sub = "Fixtures appear when a competition's schedule is set or a Friendly is agreed."), lp(16))
            return
        }

        fun block(head: String, items: List<JSONObject>?) {
            if (items.isNullOrEmpty()) return
            into.addView(dsCountHead(ctx, head, items.size))
            // Fixtures without an id are dropped, since the row would have nothing to open.
            val rows = items.mapNotNull { f ->
                str(f, "id")?.let { fid ->
                    clubFixtureRow(ctx, f, myClubId) {
                        nav?.push(ClubFixtureScreen(ctx, nav, fid))
                    }
                }
            }
            if (isTablet(ctx)) tabletGrid(ctx, into, rows, 2) else rows.forEachIndexed { i, v ->
                into.addView(v, lp(if (i == 0) 0 else 10)) }
        }
        block("Live now", sections["live"])
        block("Upcoming", sections["upcoming"])
        block("Played", sections["played"])
    }

    /**
     * Full width, wrap height, with the top gap given in dp, e.g. lp(16) is 16dp above the view.
     */
    private fun lp(top: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, top) }
}
