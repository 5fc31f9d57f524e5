/*
 * Renders a clubs hub whose body switches between three sections, chosen by a tab strip and kept
 * in `section`. The "comps" and "dir" sections hand loading and drawing to their parts. "mine"
 * asks for the user's clubs, then sends two follow-up requests at once and joins them with a
 * countdown. It commits the results to the screen's fields only while the captured generation is
 * still current, and `fill` then draws either the in-club or the no-club layout from those fields.
 * Actions on cards call `markStale` or `reload` to refresh, and declined applications the user
 * dismissed are kept by id in shared preferences.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Outline
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.zenvotor.app.R
import com.zenvotor.app.core.*
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str

import org.json.JSONArray
import org.json.JSONObject

/** The clubs hub: three sections sharing one scroll — My club, Competitions
 *  and Directory. */
class ClubsScreen(
    ctx: Context,
    nav: Nav,
    tab: String = "mine",
) : ApiScreen(ctx, "", "", nav) {

    /** "mine" · "comps" · "dir". */
    private var section = tab
    override val hideKeyboardOnDrag = true
    override val showsStatus = false
    override val refillOnLayoutChange = true
    /**
     * Snapshot of the competitions change counter, taken at construction; `onShow` compares
     * against it and moves it forward, so each outside change marks the hub stale once.
     */
    private var compsSeen = ClubCompsChanges.version

    /**
     * Set when `header` builds the strip and null before that, so `openTab` uses a safe call and
     * only moves the highlight once the header exists.
     */
    private var tabs: UiTopTabs? = null

    /** The Competitions section. */
    private val competitions = ClubCompetitionsPart(ctx, { this.nav }, { reload() }, true)

    /** The Directory section. */
    private val directory = ClubDirectoryPart(ctx, { this.nav }, { reload() })

    /**
     * These five fields are written by `load` (through `pickApplication` for the last two) and
     * read by `fill`; an empty `clubs` is what selects the no-club layout.
     */
    private var clubs = JSONArray()
    private var invites = JSONArray()
    /**
     * Only loaded when the user has a club, while `waiting` and `declined` are only filled when
     * they have none, so the two groups never both hold data from one load.
     */
    private var next: ClubNext? = null
    private var waiting: JSONObject? = null
    private var declined: JSONObject? = null

    // A change to competitions elsewhere marks the hub stale so re-entering it
    // loads the fresh state.
    override fun onShow() {
        if (ClubCompsChanges.version != compsSeen) {
            compsSeen = ClubCompsChanges.version
            // The stale mark is set before `super.onShow` runs, so it is already in place when the
            // shared show logic starts.
            markStale()
        }
        super.onShow()
    }

    // The hero header, then the section tabs.
    override fun header(into: LinearLayout) {
        into.addView(
            dsHeroHeader(ctx, "Clubs", "Your club, its nights, and matches with other clubs.",
                R.drawable.empty_feed),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(ctx, 4) })

        // A tap on the strip stores the id and reloads without calling `select`, since the strip
        // is already showing the tapped tab; `openTab` is the path for changes made from code.
        tabs = UiTopTabs(
            ctx, listOf("mine" to "My club", "comps" to "Competitions", "dir" to "Directory"),
            section, top = true,
        ) { id -> section = id; reload() }
        into.addView(tabs, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /** Switches the displayed section and reloads. */
    private fun openTab(id: String) { section = id; tabs?.select(id); reload() }

    override fun loading(into: LinearLayout) {
        // Each skeleton mirrors the layout that `fill` will draw for that section; the `else`
        // branch covers any `section` value other than the three known ones.
        when (section) {
            "dir" -> directory.loading(into)
            "comps" -> competitions.loading(into)
            "mine" -> {
                // The 188 dp block stands for the club card, and the two shorter rows stand for
                // the cards below it.
                into.addView(ctx.uiSkeleton(188), gap(ctx, 24))
                into.addView(ctx.uiSkeleton(64, 16), gap(ctx, 24))
                into.addView(ctx.uiSkeleton(64, 16), gap(ctx, 10))
            }
            else -> repeat(3) {
                // The first row sits 24 dp down and the next two 10 dp, so `it` = 0, 1, 2 gives
                // gaps of 24, 10, 10.
                into.addView(ctx.uiSkeleton(64, 16), gap(ctx, if (it == 0) 24 else 10))
            }
        }
    }

    /** The Directory's controls stay above the error on a load failure. */
    override fun failed(into: LinearLayout, err: Api.Res.Err): Boolean {
        // The Directory controls are added before the error view so they stay on top and usable;
        // returning true follows the override's contract for a failure this method has drawn
        // itself.
        if (section == "dir") directory.controls(into)
        into.addView(ctx.uiErrorState { reload() }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return true
    }

    override fun load(then: (Api.Res) -> Unit) {
        if (section == "comps") {
            // Whatever the competitions part reports, an Ok with no JSON is handed on, so this
            // section never goes through `failed`; `fill` draws from the part's own state.
            competitions.load { then(Api.Res.Ok(null, null, "")) }
            return
        }
        if (section == "dir") {
            // The directory result is passed through as is, so its errors do reach `failed` and
            // show the controls above the error.
            directory.load(then)
            return
        }
        // My club: the clubs, the invites, and either the next-in-club window
        // or the applications.
        val sv = generationNow()
        Api.myClubs(ctx) { r ->
            if (r !is Api.Res.Ok) { then(r); return@myClubs }
            // A missing `clubs` array counts as empty, which leads to the no-club path.
            val arr = r.json?.optJSONArray("clubs") ?: JSONArray()
            // Only the first club decides which follow-up runs and whose next window is loaded.
            val first = arr.optJSONObject(0)
            // Counts the two follow-ups still outstanding, the invites plus either the next window
            // or the applications. For example, invites answer first (2→1, nothing happens) and
            // the next window second (1→0, commit and callback).
            var remaining = 2
            var invitesArr = JSONArray()
            var nextWindow: ClubNext? = null
            var appsArr: JSONArray? = null
            // Runs once both follow-up requests have answered.
            val finish = {
                if (--remaining <= 0) {
                    if (isCurrent(sv)) {
                        clubs = arr; invites = invitesArr; next = nextWindow
                        pickApplication(appsArr)
                    }
                    // The callback always gets the original club-list result, so a failed
                    // follow-up never turns the load into an error.
                    then(r)
                }
            }
            Api.clubInvites(ctx) { ri ->
                invitesArr = (ri as? Api.Res.Ok)?.json?.optJSONArray("invites") ?: JSONArray()
                finish()
            }
            // In a club the next-in-club window is loaded; otherwise the
            // application list.
            val firstId = first?.let { str(it, "id") }
            // `firstId` is null both when there is no club and when the first club has no id, and
            // in both cases the applications are fetched instead.
            if (firstId != null) loadClubNext(ctx, firstId) { n -> nextWindow = n; finish() }
            else Api.myClubApplications(ctx) { ra ->
                appsArr = (ra as? Api.Res.Ok)?.json?.optJSONArray("applications")
                finish()
            }
        }
    }

    /** Picks the pending application, or else a rejected one that is still
     *  visible and was not dismissed ([clubDeclinedVisible]). */
    private fun pickApplication(arr: JSONArray?) {
        // Both fields are reset first, so a null list also clears the cards from an earlier load.
        waiting = null; declined = null
        if (arr == null) return
        // Entries that are not JSON objects are skipped.
        val all = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        // A pending application wins, and a declined one is only looked for when nothing is
        // pending.
        waiting = all.firstOrNull { str(it, "status") == "pending" }
        if (waiting != null) return
        val hidden = hiddenDeclined()
        // Only the first rejected entry is checked; if it fails the visibility test, no declined
        // card is shown even when later rejected entries exist.
        declined = all.firstOrNull { str(it, "status") == "rejected" }?.takeIf {
            // The visibility check gets the status, the parsed `retryAt` (null when missing or
            // unparseable), the current time, and whether the id was dismissed on this device.
            clubDeclinedVisible(str(it, "status"), parseIso(str(it, "retryAt")),
                System.currentTimeMillis(), str(it, "id") in hidden)
        }
    }

    // The locally dismissed declined applications.
    private fun prefs() = ctx.getSharedPreferences("zenvotor.clubs", Context.MODE_PRIVATE)
    /**
     * A failure while reading the preferences gives an empty set, so every declined application
     * stays visible.
     */
    private fun hiddenDeclined(): Set<String> =
        runCatching { prefs().getStringSet("declinedHidden", emptySet()) ?: emptySet() }
            .getOrDefault(emptySet())
    private fun hideDeclined(id: String) {
        // The set returned by `getStringSet` must not be changed in place, so it is copied before
        // the id is added; ids are only ever added here, never removed.
        val next = HashSet(hiddenDeclined()); next.add(id)
        prefs().edit().putStringSet("declinedHidden", next).apply()
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
        if (section == "comps") {
            competitions.fill(into)
            return ""
        }
        if (section == "dir") { directory.fill(into); return "" }

        // Non-object entries are skipped, so a list made only of such entries still shows the
        // no-club layout.
        val mine = (0 until clubs.length()).mapNotNull { clubs.optJSONObject(it) }
        if (mine.isEmpty()) noClub(into) else inClub(into, mine)
        return ""
    }

    private fun head(into: LinearLayout, text: String) =
        into.addView(ctx.uiSectionHead(text), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    /**
     * Errors pass -495247 in place of the default colour.
     */
    private fun tell(msg: String, color: Int = -854535) = content.uiSnackbar(msg, color)

    // MARK: - My club
    private fun inClub(into: LinearLayout, mine: List<JSONObject>) {
        head(into, "Your club")
        // Every club gets its own card, each 10 dp below the one before.
        mine.forEachIndexed { i, c ->
            into.addView(clubCard(c), gap(ctx, if (i == 0) 0 else 10))
        }
        // `mine[0]` cannot fail because `fill` only calls this with a non-empty list; the next
        // block follows the first club, the same one `load` used.
        nextBlock(into, mine[0])
        if (invites.length() > 0) {
            // Here invites are drawn with `canJoin` = false, since someone already in a club can
            // only decline.
            into.addView(ctx.dsCountHead("Club invitations", invites.length()))
            for (i in 0 until invites.length()) {
                invites.optJSONObject(i)?.let {
                    into.addView(inviteCard(it, canJoin = false), gap(ctx, if (i == 0) 0 else 10))
                }
            }
        }
    }

    /** The club's card: backdrop, mark, badges, place, role and its counts;
     *  a tap opens the club. */
    private fun clubCard(c: JSONObject): View {
        // A null or blank id keeps the card tappable but makes the tap do nothing.
        val id = str(c, "id")
        val name = str(c, "name") ?: "Club"
        val primary = str(c, "colorPrimary")
        val secondary = str(c, "colorSecondary")
        val card = FrameLayout(ctx)
        card.background = ctx.dsGlass(18)
        // The outline together with `clipToOutline` cuts the full-bleed backdrop to the card's 18
        // dp rounded corners.
        card.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, dpf(ctx, 18))
            }
        }
        card.clipToOutline = true
        card.addView(clubCardBackdrop(ctx, str(c, "coverUrl"), primary, secondary),
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val body = LinearLayout(ctx)
        body.orientation = LinearLayout.VERTICAL
        body.setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 14), dp(ctx, 14))
        val top = row(ctx, 0, dp(ctx, 12))
        top.gravity = Gravity.TOP
        top.addView(ctx.clubMark(name, primary, secondary, str(c, "logoUrl"), 56, 14))
        val text = LinearLayout(ctx)
        text.orientation = LinearLayout.VERTICAL
        val unread = c.optInt("unread", 0)
        // A JSON null counts as zero here, as does a missing or non-numeric value.
        val pending = if (c.isNull("pendingApplications")) 0 else c.optInt("pendingApplications", 0)
        // A badge is only shown when its helper returns a value, and the whole badge row is left
        // out when neither does.
        val badges = listOfNotNull(clubNewBadge(unread), clubApplicationsBadge(pending))
        if (badges.isNotEmpty()) {
            val badgeRow = row(ctx, 0, dp(ctx, 6))
            badgeRow.setPadding(0, 0, 0, dp(ctx, 6))
            for (b in badges) badgeRow.addView(ctx.uiBadge(b))
            text.addView(badgeRow, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }
        val title = ctx.label(name, 19f, -854535, true)
        title.maxLines = 2
        title.ellipsize = TextUtils.TruncateAt.END
        text.addView(title)
        val place = clubPlaceLine(str(c, "city"), countryNameOf(str(c, "countryCode")))
        if (place != null) {
            val placeView = oneLine(ctx.label(place, 13.5f, -7695187))
            placeView.setPadding(0, dp(ctx, 3), 0, 0)
            text.addView(placeView)
        }
        val role = clubRole(str(c, "myRole"))
        if (role != null) {
            text.addView(clubRoleChip(ctx, role),
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 8) })
        }
        // Weight 1 with zero width lets the text column take whatever width is left between the
        // mark and the chevron.
        top.addView(text, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        top.addView(chevronCircle(ctx))
        body.addView(top, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Missing counts show as 0.
        body.addView(dsNumbersWell(ctx, listOf(
            c.optInt("memberCount", 0).toString() to "Members",
            c.optInt("nightsCount", 0).toString() to "Nights",
            c.optInt("competitionsCount", 0).toString() to "Competitions",
        )), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 14) })
        card.addView(body, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // The ripple sits in the foreground so it draws above the backdrop and the body.
        card.foreground = rectRipple(ctx, dpf(ctx, 18), null)
        card.isClickable = true
        card.contentDescription = name
        card.setOnClickListener {
            if (!id.isNullOrBlank()) {
                nav?.let { n -> n.push(ClubScreen(ctx, n, id, name)) }
            }
        }
        return card
    }

    /** The "Next in your club" rows; an admin with no night announced also
     *  gets a card to announce one. */
    private fun nextBlock(into: LinearLayout, club: JSONObject) {
        // With no next window loaded, the block is left out completely.
        val n = next ?: return
        val role = clubRole(str(club, "myRole"))
        val rows = buildList {
            n.fixture?.let { add(fixtureLine(it)) }
            n.night?.let { add(nightLine(it)) }
            // The invitations row needs both a positive count and a role that may invite.
            if (n.invitations > 0 && clubCanInvite(role)) add(invitationsLine(n.invitations))
        }
        // The announce card appears only for a role that can run events, and only while no night
        // is set.
        val canAnnounceNight = clubCanRunEvents(role) && n.night == null
        // The heading is only added when at least one row or the announce card follows it.
        if (rows.isEmpty() && !canAnnounceNight) return
        head(into, "Next in your club")
        rows.forEachIndexed { i, v -> into.addView(v, gap(ctx, if (i == 0) 0 else 10)) }
        if (canAnnounceNight) {
            // Without a club id the method returns after the heading and rows, so no announce card
            // is added.
            val clubId = str(club, "id") ?: return
            val clubName = str(club, "name") ?: "Club"
            val brandBacked = club.optBoolean("brandBacked", false)
            into.addView(dsActionCard(ctx, R.drawable.ic_calendar,
                "Announce a club night", "No club night announced yet") {
                // The hub is marked stale before the event form is pushed, so coming back shows
                // the new night.
                nav?.let { markStale(); it.push(CreateEventScreen(ctx, it, "", "", clubName,
                    ClubHost(clubId, clubName, brandBacked))) }
            }, gap(ctx, if (rows.isNotEmpty()) 10 else 0))
        }
    }

    private fun fixtureLine(f: JSONObject): View {
        val live = str(f, "status") == "live"
        val home = f.optJSONObject("home"); val away = f.optJSONObject("away")
        val homeName = home?.let { str(it, "name") } ?: "Home"
        val awayName = away?.let { str(it, "name") } ?: "Away"
        // When live it shows the games score, e.g. 2 home and 1 away gives "2 – 1" at 19 sp;
        // otherwise it shows the formatted start time at 13.5 sp.
        val middle = ctx.label(
            if (live) "${f.optInt("homeGamesWon")} – ${f.optInt("awayGamesWon")}"
            else clubFixtureWhen(parseIso(str(f, "scheduledStartAt"))),
            if (live) 19f else 13.5f, -854535, true,
        ).apply { gravity = Gravity.CENTER; maxLines = 1 }
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(if (live) ctx.nextKicker("LIVE", -107427, true)
                else ctx.nextKicker("NEXT FIXTURE", -14494738))
            addView(row(ctx, 0, dp(ctx, 10)).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(ctx, 6), 0, 0)
                addView(ctx.clubMark(homeName, home?.let { str(it, "colorPrimary") },
                    home?.let { str(it, "colorSecondary") }, home?.let { str(it, "logoUrl") }, 32, 8))
                addView(middle, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(ctx.clubMark(awayName, away?.let { str(it, "colorPrimary") },
                    away?.let { str(it, "colorSecondary") }, away?.let { str(it, "logoUrl") }, 32, 8))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(oneLine(ctx.label("$homeName vs $awayName", 12f, -1711276033)).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(ctx, 4), 0, 0)
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        val id = str(f, "id")
        // This row has no leading tile, and a tap only opens the fixture when it has an id.
        return nextLineShell(ctx, null, content) {
            id?.let { fixtureId -> nav?.let { n -> n.push(ClubFixtureScreen(ctx, n, fixtureId)) } }
        }
    }

    private fun nightLine(t: JSONObject): View {
        // A night counts as live when `shownStatus` gives "in_session".
        val live = shownStatus(t) == "in_session"
        val starts = parseIso(str(t, "scheduledStartAt"))
        // A venue that is blank after trimming is treated as absent.
        val venue = str(t, "venueName")?.trim()?.takeIf { it.isNotEmpty() }
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(if (live) ctx.nextKicker("LIVE", -107427, true)
                else ctx.nextKicker("NEXT NIGHT", -14494738))
            addView(oneLine(ctx.label(str(t, "name") ?: "Club night", 15f, -854535, true))
                .apply { setPadding(0, dp(ctx, 3), 0, 0) })
            val meta = clubNightMeta(starts, null)
            // The meta row is left out only when both the time text and the venue are missing.
            if (meta != null || venue != null) addView(row(ctx, 0, dp(ctx, 4)).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(ctx, 2), 0, 0)
                // When a venue follows, the time text ends with a middle dot, so time M and venue
                // V read "M  ·", then the pin, then V.
                if (meta != null) addView(ctx.label(if (venue != null) "$meta  ·" else meta,
                    12f, -1711276033))
                venue?.let {
                    addView(icon(ctx, R.drawable.ic_pin, -7695187, 14),
                        LinearLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14)))
                    addView(oneLine(ctx.label(it, 12f, -1711276033)), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // The calendar tile is built from the start time's parts and gets null when the start is
        // missing or unparseable.
        return nextLineShell(ctx, calendarBlock(ctx, starts?.let { clubCalendarParts(it) }), content) {
            openNight(t)
        }
    }

    private fun invitationsLine(count: Int): View {
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(ctx.nextKicker("INVITATIONS", -2054144))
            addView(ctx.label(clubInvitationsLine(count), 14f, -854535, true).apply {
                maxLines = 2; setPadding(0, dp(ctx, 3), 0, 0)
            })
        }
        return nextLineShell(ctx, dsIconTile(ctx, R.drawable.ic_trophy, -2054144, 48, 24), content) {
            // Opens our own competitions on the Competitions tab.
            competitions.ours = true
            // Both fields of the competitions part are set before the tab switch, so the reload
            // that `openTab` starts already uses them.
            competitions.part = "competitions"
            openTab("comps")
        }
    }

    /** Opens a club night: online nights on the event screen, the others
     *  through the shared event card. */
    private fun openNight(t: JSONObject) {
        val n = nav ?: return
        // The id and name are taken from the `eventRowShape` result, while the online check reads
        // `mode` from the raw object.
        val draw = eventRowShape(t)
        val id = str(draw, "id") ?: return
        if (str(t, "mode") == "online") {
            n.push(EventScreen(ctx, n, id, str(draw, "name") ?: "Club night"))
        } else {
            openEventCard(n, ctx, draw, "club")
        }
    }

    // MARK: - No club yet: accept an invite, apply from the Directory, or
    // start your own.
    private fun noClub(into: LinearLayout) {
        // Local copies let the smart casts below work on the mutable fields.
        val w = waiting; val d = declined
        val invitesCount = invites.length()
        if (invitesCount > 0) {
            into.addView(ctx.dsCountHead("Club invitations", invitesCount))
            val hidden = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
            for (i in 0 until invitesCount) {
                val v = invites.optJSONObject(i) ?: continue
                val card = inviteCard(v, canJoin = true)
                // The first two cards are shown directly and the rest go into a hidden group; with
                // 5 invites, 2 are visible and 3 wait behind "Show all (5)". The index counts
                // skipped non-object entries as well.
                if (i < 2) into.addView(card, gap(ctx, if (i == 0) 0 else 10)) else hidden.addView(card, gap(ctx, 10))
            }
            if (hidden.childCount > 0) {
                into.addView(hidden, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                // The empty action is replaced at once by the listener below, which needs `show`
                // itself in order to hide it.
                val show = uiTertiary(ctx, "Show all ($invitesCount)") {}
                // The button works once: it shows the hidden cards and then hides itself.
                show.setOnClickListener { hidden.visibility = View.VISIBLE; show.visibility = View.GONE }
                into.addView(show, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    topMargin = dp(ctx, 4); gravity = Gravity.CENTER_HORIZONTAL
                })
            }
        }

        // Worked out before the branches, from the invite count and whether a pending or declined
        // application exists.
        val discoveryPrimary = clubFindIsPrimary(invitesCount, w != null, d != null)

        // With a pending application the method returns early: there is no empty state or hero
        // button, and the doors card includes Find.
        if (w != null) {
            head(into, "Your application")
            into.addView(waitingCard(w), gap(ctx, 0))
            head(into, "Other ways in")
            into.addView(doorsCard(includeFind = true), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            into.addView(inviteLinkBlock(), gap(ctx, 10))
            return
        }

        if (d != null) {
            head(into, "Your application")
            into.addView(declinedCard(d), gap(ctx, 0))
        }

        into.addView(ctx.uiPartEmpty(R.drawable.ic_people, "You're not in a club yet",
            "Find a club near you and apply, or start your own."),
            gap(ctx, if (invitesCount > 0 || d != null) 24 else 16))
        // When finding a club is the main way in, it gets the hero button.
        if (discoveryPrimary) {
            into.addView(UiPrimaryButton(ctx, "Find a club") { openTab("dir") }.hero(R.drawable.ic_search),
                gap(ctx, 16))
        }
        // `includeFind` is the inverse of the hero choice, so "Find a club" is never offered
        // twice.
        into.addView(doorsCard(includeFind = !discoveryPrimary), gap(ctx, if (discoveryPrimary) 12 else 10))
        into.addView(inviteLinkBlock(), gap(ctx, 10))
    }

    private fun doorsCard(includeFind: Boolean): View {
        val rows = buildList {
            // Both rows use the same tile colour; only the Find row is optional.
            if (includeFind) add(ctx.dsListRow(dsIconTile(ctx, R.drawable.ic_search, -6591489, 48, 24),
                "Find a club", "Clubs by country and city — apply with a letter.") { openTab("dir") })
            add(ctx.dsListRow(dsIconTile(ctx, R.drawable.ic_plus, -6591489, 48, 24),
                "Start a club", "Name, colours and where it plays — you'll be its captain.") {
                nav?.let { n -> n.push(CreateClubScreen(ctx, n)) }
            })
        }
        return uiSettingCard(ctx, rows)
    }

    /** The club logo/name/chip/action head shared by every application card. */
    private fun cardHead(club: JSONObject?, sub: String?, chip: View?, trailing: View?): LinearLayout =
        row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            // A missing club object falls back to "Club" for the mark and the name.
            addView(ctx.clubMark(club?.let { str(it, "name") } ?: "Club",
                club?.let { str(it, "colorPrimary") },
                club?.let { str(it, "colorSecondary") },
                club?.let { str(it, "logoUrl") }, 44, 11))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(row(ctx, 0, dp(ctx, 8)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(oneLine(ctx.label(club?.let { str(it, "name") } ?: "Club", 15f, -854535, true)),
                        LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    chip?.let { addView(it) }
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                // A null or blank subtitle is left out, so the name row stands alone.
                if (!sub.isNullOrBlank()) addView(ctx.label(sub, 12f, -1711276033).apply {
                    maxLines = 2; setPadding(0, dp(ctx, 3), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            trailing?.let { addView(it) }
        }

    private fun cardBox(
        tone: UiCardTone = UiCardTone.PLAIN,
    ): LinearLayout = uiToneCard(ctx, tone).apply {
        // The right padding is 12 dp against 16 dp elsewhere.
        val p = dp(ctx, 16); setPadding(p, p, dp(ctx, 12), p)
    }

    /** An invitation card: with [canJoin] it offers Join and Decline,
     *  otherwise only Decline behind the overflow. */
    private fun inviteCard(v: JSONObject, canJoin: Boolean): View {
        val club = v.optJSONObject("club")
        val name = club?.let { str(it, "name") } ?: "Club"
        val invitedBy = str(v, "invitedBy"); val note = str(v, "note")
        // The parts are joined with " · "; e.g. inviter A with a blank note gives just "A invited
        // you", and with no inviter it starts "You're invited".
        val sub = listOfNotNull(
            if (invitedBy != null) "$invitedBy invited you" else "You're invited",
            note?.takeIf { it.isNotBlank() }?.let { "“$it”" },
        ).joinToString(" · ")
        // `optString` gives an empty string when the id is missing, and the blank check in
        // `answer` then stops any request.
        val inviteId = v.optString("id")

        // This flag belongs to one card and is cleared on every result, success or error, so the
        // buttons work again afterwards.
        var inFlight = false
        // Ignores taps while an answer is in flight.
        fun answer(accept: Boolean) {
            if (inFlight || inviteId.isBlank()) return
            inFlight = true
            Api.clubInviteRespond(ctx, inviteId, accept) { r ->
                inFlight = false
                when (r) {
                    is Api.Res.Ok -> {
                        val clubId = r.json?.let { str(it, "clubId") }
                        // The hub is marked stale before any navigation, so coming back to it
                        // reloads.
                        markStale()
                        if (accept && !clubId.isNullOrBlank()) {
                            tell("You're in $name.")
                            nav?.let { n -> n.push(ClubScreen(ctx, n, clubId, name)) }
                        } else {
                            tell("Invitation declined.")
                        }
                        // Reloads after the push as well, so the hub underneath reflects the
                        // answer.
                        reload()
                    }
                    is Api.Res.Err -> tell(r.message, -495247)
                }
            }
        }

        return cardBox(if (canJoin) UiCardTone.ACCENT else UiCardTone.PLAIN).apply {
            if (canJoin) {
                addView(cardHead(club, sub, null, null))
                addView(row(ctx, 0, dp(ctx, 10)).apply {
                    setPadding(0, dp(ctx, 12), dp(ctx, 4), 0)
                    addView(uiSecondary(ctx, "Decline") { answer(false) },
                        LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    addView(uiPrimary(ctx, "Join") { answer(true) }.apply {
                        minHeight = dp(ctx, 44)
                    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            } else {
                // Already in a club: only declining is offered here.
                addView(cardHead(club, sub, null,
                    ctx.uiOverflow(listOf("Decline" to { answer(false) }))))
                addView(ctx.label("Leave your club to accept — the invitation waits.",
                    12f, 1392508927).apply {
                    // The 56 dp indent equals the 44 dp mark plus the 12 dp row spacing, so the
                    // hint lines up under the club name.
                    setPadding(dp(ctx, 56), dp(ctx, 8), dp(ctx, 8), 0)
                })
            }
        }
    }

    /** The pending application, with Withdraw behind the overflow. */
    private fun waitingCard(a: JSONObject): View {
        val club = a.optJSONObject("club")
        val appId = str(a, "id")
        val place = clubPlaceLine(club?.let { str(it, "city") }, countryNameOf(club?.let { str(it, "countryCode") }))
        // With no parseable `createdAt` the "Applied" part is dropped, and the subtitle shows only
        // the place.
        val sent = parseIso(str(a, "createdAt"))?.let { "Applied ${clubShortDate(it)}" }
        var inFlight = false
        return cardBox(UiCardTone.WAITING).apply {
            addView(cardHead(club, listOfNotNull(place, sent).joinToString(" · "),
                ctx.uiBadge("WAITING"),
                ctx.uiOverflow(listOf("Withdraw application" to {
                    // The same in-flight guard as for invites; an application without an id cannot
                    // be withdrawn.
                    if (!inFlight && appId != null) {
                        inFlight = true
                        Api.clubApplicationWithdraw(ctx, appId) { r ->
                            inFlight = false
                            when (r) {
                                is Api.Res.Ok -> { tell("Application withdrawn."); reload() }
                                is Api.Res.Err -> tell(r.message, -495247)
                            }
                        }
                    }
                }))))
            addView(ctx.label("You'll get a notification when they answer.", 12f, 1392508927).apply {
                setPadding(dp(ctx, 56), dp(ctx, 6), dp(ctx, 8), 0)
            })
            addView(viewClub(club), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                .apply { topMargin = dp(ctx, 12); leftMargin = dp(ctx, 56) })
        }
    }

    /** A declined application with its reason and when you can apply again;
     *  dismissing it hides it locally. */
    private fun declinedCard(a: JSONObject): View {
        val club = a.optJSONObject("club")
        val clubName = club?.let { str(it, "name") } ?: "The club"
        val appId = str(a, "id")
        return cardBox().apply {
            addView(cardHead(club, "$clubName declined your application.",
                ctx.uiBadge("DECLINED", -495247),
                iconTap(ctx, R.drawable.ic_close, -1711276033, 40, 20) {
                    appId?.let { hideDeclined(it) }
                    declined = null
                    reload()
                }.apply { contentDescription = "Dismiss" }))
            str(a, "rejectReason")?.takeIf { it.isNotBlank() }?.let {
                addView(ctx.label("“$it”", 13.5f, -854535).apply {
                    setPadding(dp(ctx, 56), dp(ctx, 8), dp(ctx, 8), 0)
                })
            }
            // The retry line only appears when `retryAt` parses.
            parseIso(str(a, "retryAt"))?.let {
                addView(ctx.label("You can apply again after ${clubShortDate(it)}.",
                    12f, -1711276033).apply { setPadding(dp(ctx, 56), dp(ctx, 6), dp(ctx, 8), 0) })
            }
            addView(viewClub(club), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                .apply { topMargin = dp(ctx, 12); leftMargin = dp(ctx, 56) })
        }
    }

    private fun viewClub(club: JSONObject?) =
        uiSecondary(ctx, "View club") {
            // With no club or no id the button does nothing.
            club ?: return@uiSecondary
            val id = str(club, "id") ?: return@uiSecondary
            nav?.let { n -> n.push(ClubShowcaseScreen(ctx, n, id, str(club, "name") ?: "Club")) }
        }

    /** "Join with a link": the pasted token opens [JoinClubScreen]. */
    private fun inviteLinkBlock(): View = clubInviteLinkBlock(ctx) { token ->
        nav?.let { n -> n.push(JoinClubScreen(ctx, n, token)) }
    }

}

/** Full width, wrapped height, [top] dp above. */
private fun gap(ctx: Context, top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(top) }
