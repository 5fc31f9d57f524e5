/*
 * Shows a club's public page to someone outside it. `load` first fetches the public club record.
 * When the club is open and its championship is readable, it then fetches the shared page parts
 * and four more feeds in parallel and keeps the results in fields. `fill` builds the page from
 * those fields across one or two columns: the hero, the facts, the join, follow and talks doors,
 * and the public blocks. A viewer who is a member is swapped onto `ClubScreen`, and a locked club
 * gets a reduced card. The letter field and send button drive the application flow. `send` and
 * `withdraw` share the `sending` flag and reload the page on success.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.ClubApplyState
import com.zenvotor.app.core.ClubShowcaseDoor
import com.zenvotor.app.core.clubApplyState
import com.zenvotor.app.core.clubJustStarted
import com.zenvotor.app.core.clubLetterOk
import com.zenvotor.app.core.clubLetterTone
import com.zenvotor.app.core.clubMemberOrder
import com.zenvotor.app.core.clubPlaceLine
import com.zenvotor.app.core.clubRole
import com.zenvotor.app.core.clubShortDate
import com.zenvotor.app.core.clubShowcaseDoor
import com.zenvotor.app.core.clubShowcaseNights
import com.zenvotor.app.core.clubSinceKicker
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The public page of a club, seen from outside: hero, facts, the join door and the
 * club's public blocks. A member of the club is sent on to the club's own screen.
 */
class ClubShowcaseScreen(
    ctx: Context,
    nav: Nav,
    private val clubId: String,
    private val title: String,
) : ApiScreen(ctx, "", "", nav) {

    /**
     * The page is rebuilt when the layout changes, and on each rebuild `fill` asks `tabletCols`
     * again whether to split into two columns.
     */
    override val refillOnLayoutChange = true

    override val showsStatus = false

    /**
     * The name lambda reads `shownName` each time it runs, so the parts see the loaded club name
     * once `fill` has set it, not just the title passed in.
     */
    private val parts = ClubPageParts(ctx, { nav }, clubId) { shownName }

    /**
     * Set by `load` and read by `fill`; a null value means that block is left off the page.
     */
    private var follow: JSONObject? = null
    private var pubs: JSONObject? = null
    private var ranking: JSONArray? = null
    private var nights: JSONArray? = null

    /**
     * Blocks a second follow request while one is still in flight.
     */
    private var followBusy = false
    /**
     * Views from the most recent `fill`, kept so `toggleFollow` can update their text without
     * reloading the page.
     */
    private var followCount: TextView? = null
    private var followBtn: TextView? = null

    /** The application letter. */
    private val letter: UiField = UiField(
        ctx,
        "A few words to the club: how you play, when you can come\u2026",
        InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        1000, 3..8,
        { clubLetterTone(it) },
        false,
    )

    private val sendButton: UiPrimaryButton = UiPrimaryButton(ctx, "Send application") { send() }

    /**
     * Shared by `send` and `withdraw`, so an application and a withdrawal can never be in flight
     * at the same time.
     */
    private var sending = false

    /** The club's name once loaded; starts as the title passed in. */
    private var shownName = title

    init {
        // The button's ready state follows every change to the letter text.
        letter.setOnText { sendButton.setReady(clubLetterOk(it)) }
        // Sets the starting state so the button matches the current text before any change
        // arrives.
        sendButton.setReady(clubLetterOk(letter.text))
    }

    override fun loading(into: LinearLayout) = showcaseSkeleton(ctx, into)

    /** A `404` means the club is gone; any other error offers a retry. */
    override fun failed(into: LinearLayout, err: Api.Res.Err): Boolean {
        // Both branches add their own state view and return true.
        if (err.code == 404) {
            into.addView(uiGoneState(ctx, R.drawable.ic_people, "This club doesn't exist anymore.", null, "Browse clubs") { browse() })
        } else {
            into.addView(uiErrorState(ctx) { reload() }, LinearLayout.LayoutParams(-1, -2))
        }
        return true
    }

    private fun browse() {
        // With no navigator there is nowhere to go, so the tap does nothing.
        val nav = nav ?: return
        nav.push(ClubsScreen(ctx, nav, "dir"))
    }

    override fun onShow() {
        super.onShow()
        // Polls only while the content is on screen.
        parts.startPoll { content.isShown }
    }

    /**
     * Pairs with `startPoll` in `onShow`, so polling runs only between show and hide.
     */
    override fun onHide() = parts.stopPoll()

    override fun load(then: (Api.Res) -> Unit) {
        Api.clubPublic(ctx, clubId) { r ->
            val top = (r as? Api.Res.Ok)?.json
            // A locked club, or a failed load, gets no further fetches.
            if (top == null || top.optBoolean("locked", false)) {
                // Clears data from an earlier load so it cannot reappear; `pubs` and `follow` keep
                // their values, but the locked card never reads them.
                ranking = null
                nights = null
                then(r)
                return@clubPublic
            }
            // Without a readable championship only the page parts are loaded.
            val season = top.optBoolean("championshipReadable", false)
            // Without a readable championship, the publications and follow state are not fetched
            // either, so those blocks are cleared and left out.
            if (!season) {
                ranking = null
                nights = null
                pubs = null
                follow = null
                parts.load { then(r) }
                return@clubPublic
            }
            // Five fetches in parallel; `then` runs once all of them have answered.
            var remaining = 5
            fun done() { if (--remaining == 0) then(r) }
            parts.load { done() }
            // A failed fetch only leaves its block out.
            Api.clubPublications(ctx, clubId, null, 6) { rp -> pubs = (rp as? Api.Res.Ok)?.json; done() }
            Api.clubFollowState(ctx, clubId) { rf -> follow = (rf as? Api.Res.Ok)?.json; done() }
            Api.clubRanking(ctx, clubId) { rr -> ranking = (rr as? Api.Res.Ok)?.json?.optJSONArray("items"); done() }
            Api.clubTournaments(ctx, clubId) { rt -> nights = (rt as? Api.Res.Ok)?.json?.optJSONArray("tournaments"); done() }
        }
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // `fill` returns null when the body or its club object is missing; every other path
        // returns an empty string.
        val top = ok.json ?: return null
        val club = top.optJSONObject("club") ?: return null
        // Falls back to the title passed in when the record has no name.
        val name = club.str("name") ?: title
        val viewer = top.optJSONObject("viewer")
        // Updated before anything is built, so the parts' name lambda and later taps use the
        // loaded name.
        shownName = name

        // A member of this club belongs on the club's own screen: replace this one with it.
        if (clubRole(viewer?.let { it.str("myRole") }) != null) {
            // The swap is posted so that `fill` can return before the stack changes. The swap
            // happens only while this screen is on top; otherwise nothing is pushed, and the next
            // show loads again and swaps then.
            into.post {
                val nav = nav ?: return@post
                if (!nav.isTop(this)) { markStale(); return@post }
                // Pops first so the showcase does not stay underneath the club screen.
                nav.pop()
                nav.push(ClubScreen(ctx, nav, clubId, name))
            }
            // Nothing is drawn while the swap is pending.
            return ""
        }

        // Checked after the member test, so a member of a locked club is still sent on rather than
        // shown the locked card.
        if (top.optBoolean("locked", false)) return lockedCard(into, club, name, top.optJSONObject("viewer"))

        // `cols.split` tells whether there are two columns. When there are not, `main` and `side`
        // are both pointed at `into` further down.
        val cols = tabletCols(ctx, into, 1f, 1f, 16, 0, true)
        var main = cols.left
        var side = cols.right
        // When true, the ranking and nights sections are replaced by the parts' just-started
        // block.
        val justStarted = clubJustStarted(
            top.optInt("nightsCount", 0),
            top.optInt("competitionsCount", 0),
        )

        val insights = parts.insights
        // Null until the parts' insights have loaded, in which case the hero gets no kicker.
        val heroMark = insights?.let {
            clubSinceKicker(
                club.optBoolean("brandBacked", false),
                it.sinceMs,
                justStarted,
            )
        }
        main.addView(
            clubShowcaseHero(
                ctx, club, name,
                clubWhereLine(club), false, false,
                kicker = heroMark,
            ),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 4) },
        )

        // The club's own description, when it wrote one.
        club.str("description")?.trim()?.takeIf { it.isNotEmpty() }?.let { text ->
            main.addView(
                uiAbout(ctx, text),
                gap(12).apply { leftMargin = dp(ctx, 2) },
            )
        }

        val memberArray = top.optJSONArray("members") ?: JSONArray()
        // Prefers the server's count and falls back to the array length: with three member entries
        // and no `memberCount` field, the count is 3.
        val memberCount = top.optInt("memberCount", memberArray.length())

        // Uses the parts' facts well when there is one. Otherwise it builds a row of three
        // equal-weight stats: players, nights and competitions.
        val stats = parts.factsWell() ?: row(ctx, 0, 0).apply {
            gravity = Gravity.TOP
            background = homeWell(ctx, 14)
            setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 8), dp(ctx, 14))
            addView(clubStat(ctx, R.drawable.ic_people, memberCount, "Players"),
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(clubStat(ctx, R.drawable.ic_calendar, top.optInt("nightsCount", 0), "Nights"),
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(clubStat(ctx, R.drawable.ic_trophy, top.optInt("competitionsCount", 0), "Competitions"),
                LinearLayout.LayoutParams(0, -2, 1f))
        }
        // The hero, description and stats have already gone into `cols.left` before the columns
        // may be rebound to `into`.
        main.addView(stats, gap(16))

        // Without a split layout both columns are the page itself.
        if (!cols.split) main = into
        if (!cols.split) side = into

        // The ways in sit right after the club's facts.
        door(side, viewer, name)
        // The side column gets the join door first, then follow, then talks, and that call order
        // sets their order on screen.
        followDoor(side)
        challengeDoor(side, viewer, name)

        // The parts' sections stack in `main` in this fixed call order.
        parts.live(main)
        parts.best(main)
        parts.records(main)
        parts.nextUpLine()?.let { line ->
            main.addView(uiSectionHead(ctx, "Next up"))
            main.addView(line, LinearLayout.LayoutParams(-1, -2))
        }
        parts.recent(main)
        if (justStarted) {
            parts.justStarted(main, null)
        } else {
            rankingSection(main, name)
            nightsSection(main, name)
        }

        // Entries that are not JSON objects are dropped.
        val members = buildList {
            for (i in 0 until memberArray.length()) memberArray.optJSONObject(i)?.let(::add)
        }
        // The roles are listed in the same order as `members`, and that order is what
        // `clubMemberOrder` receives. Tapping the squad opens the "players" list.
        parts.squad(side, members, clubMemberOrder(members.map { it.str("role").orEmpty() }), memberCount) { openList("players", name) }

        parts.month(side)
        clubWherePlaysBlock(ctx, side, club, ::openMaps)

        parts.vsClubs(side)

        // `pubs` may be null here, for example after a failed fetch, and is passed on as it is.
        clubPublicationsBlock(ctx, side, pubs, clubId, name, nav)
        return ""
    }

    /**
     * Full width, wrapping height, with a top margin of `top` dp.
     */
    private fun gap(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, top) }

    /** Follow button with the follower count, shown when the server allows following. */
    private fun followDoor(into: LinearLayout) {
        // With no follow state there is no button at all. A missing `canFollow` counts as true, so
        // the button shows unless the server sends false.
        val state = follow ?: return
        if (!state.optBoolean("canFollow", true)) return
        val following = state.optBoolean("following", false)
        val count = state.optInt("followersCount", 0)
        val holder = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The column is passed on so `toggleFollow` can show its snackbars there.
        val button = uiSecondary(ctx, if (following) "Following" else "Follow club") { toggleFollow(into) }
        val counter = label(ctx, followersText(count), 12f, 0xFF8A94AD.toInt()).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(ctx, 6), 0, 0)
        }
        // These references are replaced on each fill, so only the latest views are updated.
        followBtn = button
        followCount = counter
        holder.addView(button, LinearLayout.LayoutParams(-1, -2))
        holder.addView(counter, LinearLayout.LayoutParams(-1, -2))
        into.addView(holder, gap(10))
    }

    /**
     * For example, 1 gives "1 follower", while 0 and 2 give "0 followers" and "2 followers".
     */
    private fun followersText(n: Int): String = if (n == 1) "1 follower" else "$n followers"

    private fun toggleFollow(into: LinearLayout) {
        if (followBusy) return
        if (!Config.signedIn(ctx)) {
            uiSnackbar(into, "Sign in to follow clubs.")
            return
        }
        // Asks to follow unless the current state says `following` is true; with no state at all,
        // that means follow.
        val next = follow?.optBoolean("following", false) != true
        followBusy = true
        Api.clubFollow(ctx, clubId, next) { res ->
            followBusy = false
            when (res) {
                is Api.Res.Ok -> {
                    // Adopt the follow state the server returns.
                    res.json?.let { follow = it }
                    // If the server returned no body, the previous state is kept and the views are
                    // redrawn from it unchanged.
                    val state = follow
                    followBtn?.text = if (state?.optBoolean("following", false) == true) "Following" else "Follow club"
                    followCount?.text = followersText(state?.optInt("followersCount", 0) ?: 0)
                }
                is Api.Res.Err -> uiSnackbar(into,
                    res.message.takeIf { it.isNotBlank() && it.length < 90 } ?: "Couldn't update. Try again.",
                    0xFFF87171.toInt())
            }
        }
    }

    /**
     * A locked club, to someone outside it: the hero, an invitation-only notice, the
     * talks door and the invite-link block.
     */
    private fun lockedCard(into: LinearLayout, club: JSONObject, name: String, viewer: JSONObject?): String {
        // Prefer the country's full name over its code.
        val country = club.optJSONObject("country")?.str("name")
            ?: countryNameOf(club.str("countryCode"))
        // The place line uses the country's full name when it can be found and the code lookup
        // otherwise.
        into.addView(clubShowcaseHero(ctx, club, name, clubPlaceLine(club.str("city"), country), true, true), gap(4))
        into.addView(
            uiPartEmpty(ctx, R.drawable.ic_lock,
                "Only members see inside. Players join by invitation.",
                "Ask a member of the club for an invitation or an invite link."),
            gap(16),
        )
        // The talks door is still offered on a locked club.
        challengeDoor(into, viewer, name)

        // An entered invite code opens the join screen for that code.
        into.addView(
            clubInviteLinkBlock(ctx) { code ->
                nav?.let { it.push(JoinClubScreen(ctx, it, code)) }
            },
            gap(12),
        )
        return ""
    }

    /** The join door for the viewer: sign in, already in another club, or apply. */
    private fun door(into: LinearLayout, viewer: JSONObject?, clubName: String) {
        // A missing viewer counts as signed out, with no role and in no other club.
        val door = clubShowcaseDoor(
            viewer?.optBoolean("signedIn", false) == true,
            viewer?.str("myRole"),
            viewer?.optBoolean("inOtherClub", false) == true,
        )
        // Members are sent on in `fill`, so their door shows nothing here.
        when (door) {
            ClubShowcaseDoor.MEMBER -> Unit
            ClubShowcaseDoor.SIGNED_OUT -> signedOut(into)
            ClubShowcaseDoor.IN_OTHER_CLUB -> {
                // Uses "another club" when the viewer's club name is missing.
                val other = viewer?.optJSONObject("myClub")?.str("name") ?: "another club"
                into.addView(uiMessageCard(ctx, UiCardTone.PLAIN, R.drawable.ic_info, 0x99FFFFFF.toInt(), "You're in $other.",
                    "A player is in one club at a time."), gap(18))
            }
            // The application object may be absent, and null is passed on.
            ClubShowcaseDoor.CAN_JOIN -> applyBlock(into, viewer?.optJSONObject("application"), clubName)
        }
    }

    private fun signedOut(into: LinearLayout) {
        val card = uiMessageCard(ctx, UiCardTone.PLAIN, R.drawable.ic_person, 0xFF22D3EE.toInt(),
            "Sign in to apply",
            "Create an account or sign in to join clubs, take part in competitions and more.")
        // The button goes to the "login" route.
        card.addView(uiPrimary(ctx, "Sign in to apply") { nav?.go("login") }, gap(14))
        into.addView(card, gap(18))
    }

    /** Opens the talks thread when the viewer's club is already talking with this one. */
    private fun challengeDoor(into: LinearLayout, viewer: JSONObject?, clubName: String) {
        // The door needs both a talks object and its `withClubId`; either missing hides it.
        val talks = viewer?.optJSONObject("talks") ?: return
        val otherId = talks.str("withClubId") ?: return
        into.addView(clubSecondaryWithIcon(ctx, R.drawable.ic_comment, "Talks with $clubName") {
            // The thread opens with the other club's id from `talks`, not this club's id.
            nav?.let { it.push(ClubTalksThreadScreen(ctx, it, otherId, null, clubName)) }
        }, gap(10))
    }

    /**
     * Returns null for null or blank text, and for any text that `Instant.parse` rejects, since
     * the exception is caught.
     */
    private fun isoMs(iso: String?): Long? =
        runCatching { iso?.takeIf { it.isNotBlank() }?.let { Instant.parse(it).toEpochMilli() } }.getOrNull()

    private fun applyBlock(into: LinearLayout, a: JSONObject?, clubName: String) {
        // The state comes from the application status, the retry time in epoch milliseconds and
        // the current time.
        when (clubApplyState(a?.str("status"), isoMs(a?.str("retryAt")), System.currentTimeMillis())) {
            ClubApplyState.WAITING -> {
                val c = uiToneCard(ctx, UiCardTone.WAITING)
                c.addView(row(ctx, 0, dp(ctx, 12)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(dsIconTile(ctx, R.drawable.ic_clock, 0xFFFCCB4F.toInt(), 44, 22), LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)))
                    addView(label(ctx, "Your application", 16f, 0xFFF2F5F9.toInt(), true), LinearLayout.LayoutParams(0, -2, 1f))
                    addView(uiBadge(ctx, "WAITING"))
                })
                // With no `createdAt` the stamp is empty, so the text starts straight with the
                // notification line.
                val stamp = isoMs(a?.str("createdAt"))?.let { "Applied ${clubShortDate(it)}. " }.orEmpty()
                c.addView(label(ctx, stamp + "You'll get a notification when they answer.", 13.5f, 0x99FFFFFF.toInt()).apply {
                    setPadding(0, dp(ctx, 8), 0, 0)
                })
                a?.str("message")?.trim()?.takeIf { it.isNotEmpty() }?.let { msg ->
                    c.addView(quote(msg), gap(12))
                }
                // The withdraw button appears only when the application has an id.
                a?.str("id")?.let { appId ->
                    c.addView(uiSecondary(ctx, "Withdraw application") { withdraw(appId) }, gap(14))
                }
                into.addView(c, gap(18))
            }
            ClubApplyState.COOLDOWN -> {
                val c = uiToneCard(ctx, UiCardTone.PLAIN)
                c.addView(row(ctx, 0, dp(ctx, 8)).apply {
                    gravity = Gravity.TOP
                    addView(label(ctx, "$clubName declined your application.", 16f, 0xFFF2F5F9.toInt()),
                        LinearLayout.LayoutParams(0, -2, 1f))
                    addView(uiBadge(ctx, "DECLINED", 0xFFF87171.toInt()))
                })
                // A blank reason is left out rather than shown as empty quotes.
                a?.str("rejectReason")?.takeIf { it.isNotBlank() }?.let { reason ->
                    c.addView(label(ctx, "“$reason”", 14f, 0xFFF2F5F9.toInt()).apply { setPadding(0, dp(ctx, 8), 0, 0) })
                }
                // The retry date line is left out when `retryAt` is missing or unparsable.
                isoMs(a?.str("retryAt"))?.let { at ->
                    c.addView(label(ctx, "You can apply again after ${clubShortDate(at)}.", 13.5f, 0x99FFFFFF.toInt()).apply {
                        setPadding(0, dp(ctx, 8), 0, 0)
                    })
                }
                into.addView(c, gap(18))
            }
            ClubApplyState.FORM -> {
                val c = uiToneCard(ctx, UiCardTone.PLAIN)
                c.addView(row(ctx, 0, dp(ctx, 12)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, 0, 0, dp(ctx, 14))
                    addView(dsIconTile(ctx, R.drawable.ic_people, 0xFF9B6BFF.toInt(), 44, 22), LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)))
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(label(ctx, "Apply to join", 16f, 0xFFF2F5F9.toInt(), true))
                        addView(label(ctx, "Your letter goes to the captain and officers. They accept or decline.", 13.5f, 0xFF8A94AD.toInt()).apply {
                            setPadding(0, dp(ctx, 3), 0, 0)
                        })
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                })
                // The letter field and send button are single instances held by the screen, so a
                // refill shows the same field with its text rather than a new one.
                c.addView(free(letter), LinearLayout.LayoutParams(-1, -2))
                c.addView(free(sendButton), gap(12))
                into.addView(c, gap(18))
            }
        }
    }

    /** The applicant's own words, set off by a thin vertical rule. */
    private fun quote(text: String): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        // A 2 dp rule that matches the parent's height, tinted from -1 at 0.16 alpha.
        addView(View(ctx).apply { setBackgroundColor(T.alpha(-1, 0.16)) },
            LinearLayout.LayoutParams(dp(ctx, 2), -1))
        addView(uiAbout(ctx, text, 13.5f, 2),
            LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(ctx, 10) })
    }

    private fun send() {
        // Ignores taps while an application or withdrawal is in flight.
        if (sending) return
        val note = letter.text
        // Checked again here because a tap can arrive whatever the button shows.
        if (!clubLetterOk(note)) return
        sending = true
        sendButton.busy = true
        // The letter is locked for the whole request and unlocked in the callback whatever the
        // outcome.
        letter.setLocked(true)
        // The check above uses the untrimmed text, but the server receives the trimmed text.
        Api.clubApply(ctx, clubId, note.trim()) { r ->
            sending = false
            sendButton.busy = false
            letter.setLocked(false)
            when (r) {
                is Api.Res.Ok -> {
                    // The text is cleared only on success, so after an error the letter stays for
                    // another try.
                    letter.input.setText("")
                    uiSnackbar(content, "Application sent.")
                    // The reload redraws the join door, and the next `fill` draws it from the
                    // state the server now returns.
                    reload()
                }
                is Api.Res.Err -> uiSnackbar(content, r.message, 0xFFE0A800.toInt())
            }
        }
    }

    /** Withdraws the viewer's pending application, then reloads the page. */
    private fun withdraw(appId: String) {
        // Shares the guard with `send`, so a withdrawal cannot start while an application is still
        // being sent, or the reverse.
        if (sending) return
        sending = true
        Api.clubApplicationWithdraw(ctx, appId) { r ->
            sending = false
            when (r) {
                is Api.Res.Ok -> { uiSnackbar(content, "Application withdrawn."); reload() }
                is Api.Res.Err -> uiSnackbar(content, r.message, 0xFFE0A800.toInt())
            }
        }
    }

    /** Opens a free-text place in the system maps app. */
    private fun openMaps(query: String) {
        try {
            // A geo URI with 0,0 coordinates and an encoded free-text query asks the maps app to
            // search for the place.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query))))
        } catch (_: Throwable) {
            uiSnackbar(content, "No maps app on this phone.", 0xFFE0A800.toInt())
        }
    }

    /** Top 5 of the ranking; the header opens the full ranking list. */
    private fun rankingSection(into: LinearLayout, name: String) {
        // A null or empty ranking leaves the section out entirely.
        val items = ranking?.takeIf { it.length() > 0 } ?: return
        into.addView(uiSectionHead(ctx, "Ranking", "View all ›") { openList("ranking", name) })
        // Shows at most 5 rows; a row with a null player id does nothing when tapped.
        into.addView(clubRankingTable(ctx, items, 5) { pid, n -> openPlayer(pid, n) })
    }

    /** The showcased club nights; the header opens the full list of nights. */
    private fun nightsSection(into: LinearLayout, name: String) {
        // Entries that are not objects are dropped, and the indices returned by
        // `clubShowcaseNights` point into this filtered list.
        val all = nights?.let { raw -> (0 until raw.length()).mapNotNull(raw::optJSONObject) } ?: emptyList()
        val shown = clubShowcaseNights(
            all.map { it.str("status").orEmpty() },
            all.map { parseIso(it.str("scheduledStartAt")) ?: Long.MAX_VALUE },
        )
        if (shown.isEmpty()) return
        into.addView(uiSectionHead(ctx, "Club nights", "View all ›") { openList("nights", name) })
        // The first row has no top gap and each later row has 10 dp.
        shown.forEachIndexed { i, idx ->
            into.addView(clubNightRow(ctx, all[idx]) { openClubNight(ctx, nav, all[idx]) }, gap(if (i == 0) 0 else 10))
        }
    }

    private fun openPlayer(userId: String?, name: String) {
        // Rows without a player id open nothing.
        if (userId == null) return
        val nav = nav ?: return
        nav.push(PlayerScreen(ctx, nav, userId, name, "club"))
    }

    /**
     * `kind` is one of "players", "ranking" or "nights" at its call sites here.
     */
    private fun openList(kind: String, name: String) {
        val nav = nav ?: return
        nav.push(ClubShowcaseListScreen(ctx, nav, clubId, name, kind))
    }
}
