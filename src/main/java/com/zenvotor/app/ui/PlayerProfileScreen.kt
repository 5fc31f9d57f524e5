package com.zenvotor.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.TitleCounts
import com.zenvotor.app.core.playingNowKicker
import com.zenvotor.app.core.prettySocialPlatform
import com.zenvotor.app.core.profileShareUrl
import com.zenvotor.app.core.profileTabs
import com.zenvotor.app.core.titleTileCaption
import com.zenvotor.app.core.titlesRowShown
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.AppVisible
import com.zenvotor.app.net.Perf
import com.zenvotor.app.net.str

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * A player's profile card: hero, actions, and per-mode tabs with titles, the match
 * being played now and recent matches. The "Playing now" card is re-polled while shown.
 */
open class PlayerProfileScreen(
    ctx: Context,
    protected val nav: Nav?,
    /** The profile being viewed; null or blank shows the sign-in prompt. */
    private val givenId: String?,
    /** The parent screen's title. */
    private val from: String,
) : Screen(ctx) {
    override val parentTitle: String = from

    /** The viewed profile, or null when no id came through. */
    private val userId: String? get() = givenId?.takeIf { it.isNotBlank() }
    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val main = Handler(Looper.getMainLooper())
    private var card: JSONObject? = null
    /** Set when the card request failed; the pulse then stays off on show. */
    private var cardFailed = false
    // Bumped per load so a late card reply from an earlier load is dropped.
    private var loadGen = 0

    // Selected tab and the per-tab rollups, kept across redraws.
    private var mode: String = "offline"
    private class Tab {
        var titles: JSONObject? = null
        var matches: JSONArray? = null
        var total: Int = 0
        var playing: JSONObject? = null
        var answered = 0            // titles + matches + playing-now, out of 3
        var gen = 0
        var failed = false
    }
    private val tabs: Map<String, Tab> = mapOf("offline" to Tab(), "online" to Tab())

    private var opponent: OpponentBlock? = null
    private var starred: Boolean? = null        // null = not checked yet (or self)
    private var starBox: FrameLayout? = null    // rebuilt so a toggle repaints in place
    private var tabHolder: LinearLayout? = null // the tab region; rebuilt on a tab switch
    private var liveHolder: LinearLayout? = null // the "Playing now" slot
    private var shown = false

    /** Whether the card is the viewer's own profile. */
    private val self: Boolean get() = card?.optBoolean("isSelf", false) == true

    override fun view(): View {
        load()
        return screenScroll(ctx, body).also {
            Perf.tagScreen(it, javaClass.simpleName)
        }
    }

    /** The card only matters while visible - stop the pulse off-screen. */
    override fun onShow() {
        shown = true
        // Restarts polling on return only when a card loaded successfully. Before the card
        // arrives, draw() starts it instead.
        if (card != null && !cardFailed) schedulePulse()
    }

    override fun onHide() {
        shown = false
        // Clears the pending pulse. A reply already in flight sees shown == false and does not
        // reschedule.
        main.removeCallbacksAndMessages(null)
    }

    private fun load() {
        val id = userId
        body.removeAllViews()
        if (id == null) {
            // A null or blank id shows the sign-in prompt and starts no requests or polling.
            body.addView(dsHeroHeader(ctx, "Profile", "Your player page on Zenvotor.", R.drawable.match_bg_2), LinearLayout.LayoutParams(-1, -2))
            body.addView(ctx.glEmpty("Sign in to see your profile", "Sign in") { nav?.go("login") }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            return
        }
        drawSkeleton()
        // Each load takes a new generation, so a card reply from an earlier load (for example,
        // before a Retry or an edit-save reload) is dropped and cannot overwrite a newer card.
        val gen = ++loadGen
        // The tab fetch starts alongside the card request, before canSee is known, so the rollups
        // can arrive sooner. `early` skips the visibility check that would otherwise stop it while
        // `card` is still null.
        loadTab(mode, early = true)
        Api.playerCard(ctx, id) { r ->
            if (gen != loadGen) return@playerCard
            when (r) {
                is Api.Res.Ok -> {
                    card = r.json
                    cardFailed = false
                    // The viewer's own card refreshes the avatar shown by the navigation.
                    if (self) nav?.setAvatar(card?.let { str(it, "avatarUrl") })
                    val canSee = card?.optBoolean("canSee", false) == true
                    // Watchlist state is loaded only for another player's visible profile.
                    if (!self && canSee) loadStar(id)
                    if (!canSee) {
                        // A hidden profile: invalidate any in-flight tab result before redrawing.
                        tabs[mode]?.let { it.gen++; it.answered = 0; it.failed = false }
                    }
                    draw()
                }
                is Api.Res.Err -> {
                    cardFailed = true
                    body.removeAllViews()
                    // A 404 means the player does not exist, so no Retry is offered. Any other
                    // error can be retried.
                    if (r.code == 404) body.addView(ctx.glEmpty("This player isn't here"), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
                    else body.addView(ctx.glEmpty("Couldn't load this profile", "Retry") { load() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
                }
            }
        }
    }

    /** Whether this profile is on the viewer's watchlist; drives the star and its toggle. */
    private fun loadStar(id: String) {
        Api.watchState(ctx, id) { r ->
            (r as? Api.Res.Ok)?.json?.let {
                // Only a successful reply sets `starred`. After an error it stays null, and
                // toggleStar ignores taps.
                starred = it.optBoolean("isOnMyWatchlist", false)
                paintStar()
            }
        }
    }

    /** Fetch a tab's three rollups: titles, recent matches and the match playing now. */
    private fun loadTab(m: String, quiet: Boolean = false, early: Boolean = false) {
        val id = userId ?: return
        val tab = tabs[m] ?: return
        // Without `early`, only a profile the viewer can see is fetched.
        if (!early && card?.optBoolean("canSee", false) != true) return
        // Each fetch takes a new per-tab generation. Only replies tagged with the latest one
        // count, so an older fetch finishing late cannot mark the tab answered or overwrite its
        // state.
        val gen = ++tab.gen
        // A quiet refresh keeps the painted tab until all three replies arrive.
        if (!quiet) {
            // A normal load resets answered, so drawTab shows the skeleton until all three replies
            // are in. A quiet load leaves it at 3, so the old content stays painted.
            tab.answered = 0
            tab.failed = false
        }
        // The last of the three replies repaints, and only if the tab is still showing;
        // replies from an older generation are ignored.
        var pending = 0
        var anyFailed = false
        // The counter is local to this call, so only replies from this fetch are counted. It
        // reaches 3 once titles, matches and playing-now have all replied, in any order.
        fun done(g: Int) {
            if (g != tab.gen) return
            pending++
            if (pending < 3) return
            tab.answered = 3
            tab.failed = anyFailed
            // A tab that is not selected keeps its results without repainting. The tab switch sees
            // answered == 3 and draws them.
            if (m == mode) drawTab()
        }
        Api.playerTitles(ctx, id, m) { r ->
            if (gen != tab.gen) return@playerTitles
            if (r is Api.Res.Ok) tab.titles = r.json else anyFailed = true
            done(gen)
        }
        Api.playerMatchesByMode(ctx, id, m, PROFILE_MATCHES) { r ->
            if (gen != tab.gen) return@playerMatchesByMode
            if (r is Api.Res.Ok) {
                // A reply without "matches" becomes an empty list and a missing "total" becomes 0,
                // so an Ok reply never leaves the tab half-filled.
                tab.matches = r.json?.optJSONArray("matches") ?: JSONArray()
                tab.total = r.json?.optInt("total", 0) ?: 0
            } else anyFailed = true
            done(gen)
        }
        // A failed playing-now request is not counted as a failure. It leaves no live match, so
        // the tab still renders.
        Api.playerPlayingNow(ctx, id, m) { r ->
            if (gen != tab.gen) return@playerPlayingNow
            tab.playing = (r as? Api.Res.Ok)?.json?.optJSONObject("match")
            done(gen)
        }
    }

    // ── Playing now: re-polled every PULSE_MS while the screen is shown ───────

    private fun schedulePulse() {
        // Only one pulse is ever pending. This handler belongs to the screen, so clearing all its
        // callbacks drops just the previous pulse.
        main.removeCallbacksAndMessages(null)
        main.postDelayed({ pulse() }, PULSE_MS)
    }

    private fun pulse() {
        if (!shown) return
        // While the app is in the background, skip this round and check again later.
        if (!AppVisible.visible) { schedulePulse(); return }
        val id = userId ?: return
        val tab = tabs[mode] ?: return
        // No live polling until the tab has fully answered and the profile is visible. The check
        // repeats every PULSE_MS until both hold.
        if (card?.optBoolean("canSee", false) != true || tab.answered < 3) { schedulePulse(); return }
        // Capture the mode this fetch fired for: a slow reply must not patch a tab
        // the viewer has since switched away from.
        val fired = mode
        Api.playerPlayingNow(ctx, id, fired) { r ->
            if (!shown || fired != mode) return@playerPlayingNow
            if (r is Api.Res.Ok) {
                val next = r.json?.optJSONObject("match")
                val prev = tab.playing
                // Comparing serialized JSON text means an identical reply causes no repaint. A
                // null on either side compares as a null string.
                if (next?.toString() != prev?.toString()) {
                    tab.playing = next
                    // A match that just ended reloads the tab quietly; otherwise only the
                    // live card repaints.
                    if (prev != null && next == null) loadTab(fired, quiet = true)
                    else paintLive()
                }
            }
            schedulePulse()
        }
    }

    private fun drawSkeleton() {
        body.addView(row(ctx, 0, dp(ctx, 16)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 2), dp(ctx, 16), dp(ctx, 4), dp(ctx, 16))
            addView(View(ctx).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(T.alpha(WHITE, 0.07)) }
            }, LinearLayout.LayoutParams(dp(ctx, 72), dp(ctx, 72)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(uiSkeletonLine(ctx, 0.7f, 22, 0))
                addView(uiSkeletonLine(ctx, 0.55f, 13, 8))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        body.addView(glSkeletonGroup(ctx, 1, 44), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        body.addView(glSkeletonGroup(ctx, 1, 32), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 20) })
        tabSkeleton(body)
    }

    private fun tabSkeleton(into: LinearLayout) {
        into.addView(glSkeletonGroup(ctx, 4, 68), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 20) })
    }

    private fun split(): Boolean = isTablet(ctx) && isLandscape(ctx)
    /**
     * The side-by-side layout depends on tablet and landscape, so any layout change redraws the
     * whole card. Before the card loads there is nothing to redraw.
     */
    override fun onLayoutChanged(visible: Boolean) { if (card != null) draw() }

    private fun draw() {
        val c = card ?: return
        body.removeAllViews()
        if (split()) {
            // hero and actions side by side
            body.addView(row(ctx, 0, dp(ctx, 24)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(hero(c), LinearLayout.LayoutParams(0, -2, 1f))
                addView(actions(c).apply { setPadding(0, 0, 0, 0) }, LinearLayout.LayoutParams(dp(ctx, 420), -2))
            }, LinearLayout.LayoutParams(-1, -2))
        } else {
            // phone AND portrait-tablet: single column
            body.addView(hero(c), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            body.addView(actions(c))
        }
        // The tab set depends on whether the viewer can see the profile; none means private.
        val tabs = profileTabs(c.optBoolean("canSee", false))
        if (tabs.isEmpty()) {
            body.addView(ctx.glEmpty("This profile is private"), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 20) })
            return
        }
        val seg = FrameLayout(ctx)
        paintSeg(seg, tabs)
        body.addView(seg, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 20) })

        // Tab region - rebuilt on a tab switch.
        tabHolder = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }.also {
            body.addView(it, LinearLayout.LayoutParams(-1, -2))
        }
        drawTab()
        // On phones More ends the page; tablets show it in the tab's left column.
        if (self && !isTablet(ctx)) moreBlock(body)
        // Bottom spacer.
        body.addView(View(ctx), LinearLayout.LayoutParams(-1, dp(ctx, 16)))
        // Begin (or refresh) the pulse now that the "Playing now" slot is mounted.
        if (shown) schedulePulse()
    }

    // ── Segmented control ───────
    //
    // Tapping a tab repaints the control, loads the tab if it hasn't answered yet and
    // redraws the tab region.
    private fun paintSeg(seg: FrameLayout, tabs: List<Pair<String, String>>) {
        seg.removeAllViews()
        val labels = tabs.map { it.second }
        // A mode missing from the tab list gives -1. The first segment is then highlighted while
        // `mode` itself stays unchanged.
        val sel = tabs.indexOfFirst { it.first == mode }.coerceAtLeast(0)
        seg.addView(glSegment(ctx, labels, sel) { idx ->
            val key = tabs[idx.toInt()].first
            mode = key
            paintSeg(seg, tabs)
            // `this.tabs` is the rollup map. The parameter `tabs` shadows it and holds the (key,
            // label) pairs.
            val tab = this.tabs[key]!!
            // Fetch only a tab that has neither answered nor failed. A failed tab shows its Retry
            // instead of refetching on every switch.
            if (tab.answered < 3 && !tab.failed) loadTab(key)
            drawTab()
        }, FrameLayout.LayoutParams(-1, -2))
    }

    // ── Sections ──────────────────────────────────────────────────────────

    /** Avatar + name + (@username · country · age) + club + links + OVR over the backdrop.
     *  `canSee == false` hides OVR. */
    private fun hero(c: JSONObject): View {
        val name = str(c, "displayName") ?: str(c, "username") ?: "Player"
        val heroRow = row(ctx, 0, dp(ctx, 16)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 2), dp(ctx, 16), dp(ctx, 4), dp(ctx, 16))
        }
        val avatar = ctx.faceWithFlag(name, 72, str(c, "avatarUrl"), str(c, "countryCode"))
        // Self: the avatar opens the profile editor.
        if (self) {
            avatar.isClickable = true
            avatar.contentDescription = "Edit profile"
            avatar.setOnClickListener { openEdit() }
        }
        heroRow.addView(avatar, LinearLayout.LayoutParams(dp(ctx, 72), dp(ctx, 72)))

        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        text.addView(ctx.label(name, 22f, 0xFFF2F5F9.toInt(), true).apply {
            textSize = ctx.uiCappedSp(22f)
            letterSpacing = -0.01f; oneLine(this)
        })
        // Metadata on one line - @username · country · age, its flag leading the chain.
        val username = str(c, "username")?.takeIf { it != name }?.let { "@$it" }
        // A missing, zero or negative age is omitted.
        val age = c.optInt("age", 0).takeIf { it > 0 }?.let { "$it y.o." }
        // The country's name rather than its bare ISO code.
        val country = countryNameOf(str(c, "countryCode"))
        val meta = listOfNotNull(username, country, age)
        if (meta.isNotEmpty()) {
            text.addView(row(ctx, 0, dp(ctx, 6)).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(ctx, 4), 0, 0)
                // The flag is shown only when the country code resolved to a name.
                if (country != null) flagBadge(ctx, str(c, "countryCode"), 14)?.let {
                    addView(it, LinearLayout.LayoutParams(dp(ctx, 19), dp(ctx, 14)))
                }
                oneLine(ctx.label(meta.joinToString(" · "), 13f, 0x99FFFFFF.toInt()))
                    .let { addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
            }, LinearLayout.LayoutParams(-1, -2))
        }
        // Club pill; it opens the club only when the club has an id.
        val playerClub = c.optJSONObject("club")
        if (playerClub != null) {
            val clubId = str(playerClub, "id")
            val clubName = str(playerClub, "name") ?: "Club"
            text.addView(clubPill(ctx, playerClub, if (clubId != null) {
                { nav?.push(ClubScreen(ctx, nav, clubId, clubName)) }
            } else null), LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 8) })
        }
        // socialLinks -> http(s)-only pill buttons, at most six.
        val links = c.optJSONArray("socialLinks")
        if (links != null) {
            val pills = row(ctx, 0, dp(ctx, 6))
            // Only the first six entries are examined. Entries skipped for a missing or
            // non-http(s) URL still use up one of the six.
            for (i in 0 until minOf(links.length(), 6)) {
                val l = links.optJSONObject(i) ?: continue
                val url = str(l, "url") ?: continue
                if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(url)) continue
                val pl = prettySocialPlatform(str(l, "platform") ?: "").ifBlank { "Link" }
                pills.addView(dsOutlinePill(ctx, pl, 0xFF22D3EE.toInt()) {
                    try {
                        // Starting the intent can throw when no app handles the URL. The tap then
                        // does nothing.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: Throwable) {}
                })
            }
            if (pills.childCount > 0) HorizontalScrollView(ctx).apply {
                isHorizontalScrollBarEnabled = false; addView(pills, LinearLayout.LayoutParams(-2, -2))
            }.also { text.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) }) }
        }
        heroRow.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
        // OVR - only when the profile is visible and carries an overall.
        val ovr = if (c.isNull("ovr")) null else c.optDouble("ovr", Double.NaN).takeUnless { it.isNaN() }
        if (c.optBoolean("canSee", false) && ovr != null) heroRow.addView(ovrBox(ovr))
        return FrameLayout(ctx).apply {
            addView(HeroBackdrop(ctx, R.drawable.match_bg_2), FrameLayout.LayoutParams(-1, -1))
            addView(heroRow, FrameLayout.LayoutParams(-1, -2))
        }
    }

    /** The OVR tile: label above a tabular number; for self it opens the stats. */
    private fun ovrBox(ovr: Double): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; minimumWidth = dp(ctx, 64)
        setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
        background = (GradientDrawable().apply { cornerRadius = dpf(ctx, 16); setColor(GL.CARD) })
            .let { card -> if (self) rectRipple(ctx, dpf(ctx, 16), card) else card }
        addView(ctx.label("OVR", 11f, 0xFF8A94AD.toInt(), true).apply { gravity = Gravity.CENTER; letterSpacing = 0.06f })
        // Rounded half up for display, e.g. 78.5 shows as 79 and 78.4 as 78.
        addView(number(ctx, Math.round(ovr).toString(), 26f, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.CENTER; fontFeatureSettings = "tnum"; setPadding(0, dp(ctx, 4), 0, 0) })
        if (self) { isClickable = true; contentDescription = "Your stats"; setOnClickListener { uiHaptic(this, Haptic.LIGHT); nav?.go("stats") } }
    }

    /** Share, plus edit/settings for self, or favorite and compare for a visible other player. */
    private fun actions(c: JSONObject): View {
        val id = userId ?: return View(ctx)
        val share = iconButton(R.drawable.ic_share, "Share", false) { share(id, c) }
        val canSee = c.optBoolean("canSee", false)
        if (self) {
            return row(ctx, 0, dp(ctx, 8)).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(ctx, 12), 0, 0)
                addView(iconButton(R.drawable.ic_edit, "Edit profile", false) { openEdit() }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(share, LinearLayout.LayoutParams(0, -2, 1f))
                addView(iconTap(ctx, R.drawable.ic_more, 0x99FFFFFF.toInt(), 48, 20) { nav?.go("settings") }.apply { contentDescription = "Settings" })
            }
        }
        if (!canSee) {
            // A hidden profile offers only Share, with no favourite or compare actions.
            return row(ctx, 0, 0).apply { setPadding(0, dp(ctx, 12), 0, 0); addView(share, LinearLayout.LayoutParams(dp(ctx, 140), -2)) }
        }
        // A new star box is made on each draw. paintStar fills it from the current `starred`,
        // which may still be null and then paints as not favourited.
        starBox = FrameLayout(ctx)
        paintStar()
        // The star and Share are one equal action pair, above the compare link.
        val actionRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, dp(ctx, 12), 0, 0)
            addView(uiButtonPair(ctx, starBox!!, share, 0), LinearLayout.LayoutParams(-1, -2))
            addView(row(ctx, 0, dp(ctx, 4)).apply {
                gravity = Gravity.CENTER
                minimumHeight = dp(ctx, 40)
                background = rectRipple(ctx, dpf(ctx, 10), null)
                isClickable = true; contentDescription = "Compare with me"
                setOnClickListener { nav?.push(ComparePlayersScreen(ctx, nav, b = id, from = "profile")) }
                addView(ctx.label("Compare with me", 13.5f, 0xFF22D3EE.toInt()))
                addView(icon(ctx, R.drawable.ic_chevron_right, 0xFF22D3EE.toInt(), 14), LinearLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14)))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
        }
        return actionRow
    }

    /** Repaints the Favorite/Favorited button from `starred`. */
    private fun paintStar() {
        val box = starBox ?: return
        box.removeAllViews()
        val on = starred == true
        box.addView(iconButton(if (on) R.drawable.ic_star else R.drawable.ic_star_line, if (on) "Favorited" else "Favorite", on) { toggleStar() }, FrameLayout.LayoutParams(-1, -2))
    }

    private fun toggleStar() {
        val id = userId ?: return
        val was = starred ?: return     // not loaded yet: a tap is a no-op
        starred = !was                  // optimistic flip, reverted below on error
        paintStar()
        // The previous state is restored only on an error reply. A successful reply keeps the
        // optimistic flip.
        val cb: (Api.Res) -> Unit = { r -> if (r is Api.Res.Err) { starred = was; paintStar(); body.uiSnackbar("Couldn't update favourites. Try again.", 0xFFF87171.toInt()) } }
        if (was) Api.unwatch(ctx, id, cb) else Api.watch(ctx, id, cb)
    }

    /** Shares the profile link through the system chooser. */
    private fun share(id: String, c: JSONObject) {
        val url = profileShareUrl(Config.siteBase(ctx), id)
        val name = str(c, "displayName") ?: "this player"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "$name on Zenvotor: $url")
        }
        try {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            // Otherwise startActivity throws.
            ctx.startActivity(Intent.createChooser(intent, "Share profile").also { if (ctx !is Activity) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        } catch (_: Throwable) { body.uiSnackbar("No app on this phone can share a link.", 0xFFF87171.toInt()) }
    }

    /** Opens the profile editor over this card; saving reloads the card in place. */
    private fun openEdit() {
        val nav = this.nav ?: return
        // The callback runs a full load(), so the hero and the avatar in the navigation pick up
        // the edits.
        nav.push(EditProfileScreen(ctx, nav) { load() })
    }

    /** The self-only "More" group (Achievements). */
    private fun moreBlock(into: LinearLayout) {
        into.addView(glSectionHead(ctx, "More"))
        into.addView(ctx.glGroup(listOf(
            ctx.glRow(R.drawable.ic_trophy, 0xFFFCCB4F.toInt(), "Achievements", "Tiers, personal bests, showcase") { uiHaptic(into, Haptic.LIGHT); nav?.let { n -> n.push(AchievementsScreen(ctx, n)) } })), LinearLayout.LayoutParams(-1, -2))
    }

    /** Rebuilds the active tab: a skeleton until all three rollups answered, an error with
     *  Retry, or titles, playing now, the opponent block and recent matches. On tablets the
     *  recent matches take a right-hand column. */
    private fun drawTab() {
        val holder = tabHolder ?: return
        holder.removeAllViews()
        // Cleared first, so a pulse repaint while the skeleton or error is showing finds no slot
        // and does nothing.
        liveHolder = null
        val tab = tabs[mode] ?: return
        if (tab.answered < 3) {
            tabSkeleton(holder)
            return
        }
        if (tab.failed) {
            // drawTab right after loadTab swaps the error for the skeleton at once, because
            // loadTab has reset answered to 0.
            holder.addView(ctx.glEmpty("Couldn't load these matches", "Retry") { loadTab(mode); drawTab() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 20) })
            return
        }
        val splitTabPane = isTablet(ctx)
        var into = holder
        var recent = holder
        if (splitTabPane) {
            val wide = row(ctx, 0, dp(ctx, if (split()) 24 else 16)).apply { gravity = Gravity.TOP }
            val left = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            val right = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            wide.addView(left, LinearLayout.LayoutParams(0, -2, 1f))
            // Weights 1 : 1.2 give the recent-matches column about 55% of the width, e.g. 545 px
            // of 1000.
            wide.addView(right, LinearLayout.LayoutParams(0, -2, 1.20f))
            holder.addView(wide, LinearLayout.LayoutParams(-1, -2))
            into = left
            recent = right
        }
        val counts = countsOf(tab.titles)
        // titlesRowShown returning true is taken to mean counts is non-null.
        if (titlesRowShown(counts)) into.addView(titlesRow(counts!!))
        // "Playing now" slot, repainted by the pulse.
        val live = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        liveHolder = live
        into.addView(live, LinearLayout.LayoutParams(-1, -2))
        paintLive()
        // Head-to-head block when viewing another player.
        if (!self) userId?.let { id ->
            val block = opponent ?: OpponentBlock(ctx, nav, id, card?.let { str(it, "displayName") } ?: "Player").also { opponent = it }
            into.addView(free(block.root), LinearLayout.LayoutParams(-1, -2)); block.show(mode)
        }
        // Tablets keep More in the left column.
        if (self && splitTabPane) moreBlock(into)
        val matches = tab.matches ?: JSONArray()
        if (matches.length() == 0) {
            // "No matches yet" appears only when the tab has nothing at all: no matches, no titles
            // row and no live match.
            if (!titlesRowShown(counts) && tab.playing == null) recent.addView(ctx.glEmpty("No matches yet"), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 20) })
            return
        }
        val id = userId ?: return
        val name = card?.let { str(it, "displayName") } ?: "Player"
        // "See all" appears only when the server reports more than were returned, e.g. total 25
        // with 10 fetched.
        val hasMore = tab.total > matches.length()
        // This local `shown` shadows the visibility field. It takes the larger value, so a reply
        // with total 0 but 10 matches still shows "· 10".
        val shown = maxOf(tab.total, matches.length())
        recent.addView(countHead("Recent matches", shown, seeAll = if (hasMore) "See all" else null) {
            nav?.push(PlayerMatchesScreen(ctx, nav, id, name, mode))
        })
        renderMatchGroups(ctx, nav, recent, matches, mode, "profile")
    }

    /** `Titles · N` + `All`, then one row per podium place; a place with titles opens it
     *  in Titles, `All` opens Titles without a place. */
    private fun titlesRow(c: TitleCounts): View {
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        box.addView(countHead("Titles", c.total, "All") { openTitles(null) })
        // Places 1 to 3 always get a row. Places with no titles are dimmed and not tappable.
        val rowVms = (1..3).map { place ->
            val n = c.of(place)
            val accent = PODIUM.medal(place)
            val trophy = R.drawable.ic_trophy
            val title = titleTileCaption(place, n)
            ctx.glRow(
                trophy, accent, title, null, n.toString(), 0xFFF2F5F9.toInt(),
                onTap = if (n > 0) ({
                    uiHaptic(box, Haptic.LIGHT)
                    openTitles(place)
                } as (() -> Unit)) else null,
            ).apply {
                contentDescription = "$n ${titleTileCaption(place, n)}"
                if (n == 0) alpha = 0.5f
            }
        }
        box.addView(ctx.glGroup(rowVms), LinearLayout.LayoutParams(-1, -2))
        return box
    }

    private fun openTitles(place: Int?) {
        val id = userId ?: return
        val nav = this.nav ?: return
        nav.push(
            TitlesScreen(
                ctx,
                nav,
                id,
                card?.let { str(it, "displayName") } ?: "Player",
                mode,
                place,
                tabs[mode]?.titles,
            ),
        )
    }

    /** Re-renders the "Playing now" card from the current mode's cached snapshot. */
    private fun paintLive() {
        val holder = liveHolder ?: return
        holder.removeAllViews()
        val m = tabs[mode]?.playing ?: return
        // Section head with a live chip.
        holder.addView(row(ctx, 0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, 0, dp(ctx, 14), 0)
            addView(glSectionHead(ctx, "Playing now"), LinearLayout.LayoutParams(0, -2, 1f))
            addView(ctx.glLiveChip())
        })
        holder.addView(liveCard(m), LinearLayout.LayoutParams(-1, -2))
    }

    /** A live score card: optional kicker line, then two player rows - a stripe marks the
     *  side throwing, followed by average, remaining score (none for cricket) and legs.
     *  Tapping it opens the match when both ids are known. */
    private fun liveCard(m: JSONObject): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply { cornerRadius = dpf(ctx, 16); setColor(GL.CARD) }
        setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
        val header = playingNowKicker(
            str(m, "tournamentName"),
            if (m.isNull("boardNumber")) null else m.optInt("boardNumber", 0),
        )
        if (header.isNotEmpty()) addView(caption(ctx, header, 0xFF8A94AD.toInt(), 10.5f).also {
            it.letterSpacing = 0.14f; oneLine(it)
        })
        val snapshot = m.optJSONObject("snapshot")
        val thrower = snapshot?.let { str(it, "currentThrowerSideParticipantId") }
        // This local `body` shadows the screen's body.
        val body = row(ctx, 0, dp(ctx, 10)).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(ctx, 8), 0, 0) }
        val rows = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The loop index is the key suffix, matching "player1"/"avgP1"/"remainingP1"/"legsP1" and
        // their "2" counterparts.
        for (index in 1..2) {
            val player = m.optJSONObject("player$index")
            val side = player?.let { str(it, "participantId") }
            val name = player?.let { str(it, "displayName") } ?: "Private player"
            rows.addView(
                row(ctx, 0, dp(ctx, 9)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(View(ctx).apply {
                        // The stripe needs a known participant id equal to the thrower. A missing
                        // id on either side never marks a row.
                        background = if (side != null && side == thrower) flat(dpf(ctx, 2), 0xFF22C55E.toInt(), 0) else null
                    }, LinearLayout.LayoutParams(dp(ctx, 3), dp(ctx, 26)))
                    addView(ctx.faceWithFlag(name, 28,
                        player?.let { str(it, "avatarUrl") },
                        player?.let { str(it, "countryCode") }))
                    // The viewed player's own row is tinted and bold.
                    val mine = player?.let { str(it, "userId") }?.equals(userId) == true
                    addView(oneLine(ctx.label(name, 14f,
                        if (mine) 0xFF22D3EE.toInt() else 0xFFF2F5F9.toInt(), mine)),
                        LinearLayout.LayoutParams(0, -2, 1f))
                    // A missing or zero average hides the number rather than showing 0.0.
                    val average = snapshot?.optDouble("avgP$index", 0.0) ?: 0.0
                    if (average > 0) {
                        // Locale.ENGLISH keeps a decimal point whatever the device locale, e.g.
                        // 45.678 shows as "45.7".
                        addView(number(ctx, "%.1f".format(Locale.ENGLISH, average),
                            12f, 0xFF8A94AD.toInt()).apply { setPadding(dp(ctx, 6), 0, 0, 0) })
                    }
                    val type = snapshot?.let { str(it, "gameType") }
                    // -1 means no score to show and renders as "—". A real remaining score of 0
                    // still prints "0".
                    val remaining = if (type == "cricket" || snapshot == null) -1
                    else snapshot.optInt("remainingP$index", -1)
                    addView(number(ctx, if (remaining >= 0) remaining.toString() else "—",
                        16f, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.END; minWidth = dp(ctx, 34) })
                    val legs = snapshot?.optInt("legsP$index", 0) ?: 0
                    addView(number(ctx, legs.toString(), 14f, 0xFFF2F5F9.toInt()).apply {
                        gravity = Gravity.CENTER; background = homeWell(ctx, 6)
                    }, LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 26)))
                },
                LinearLayout.LayoutParams(-1, -2).apply { if (index == 2) topMargin = dp(ctx, 8) })
        }
        body.addView(rows, LinearLayout.LayoutParams(0, -2, 1f))
        body.addView(glChevron(ctx))
        addView(body)
        val tid = str(m, "tournamentId")
        val mid = str(m, "matchId")
        // The card opens the match only when both the tournament id and the match id are present.
        if (tid != null && mid != null) {
            isClickable = true
            // The ripple wraps the existing card fill, so the card keeps its look when pressed.
            background = rectRipple(ctx, dpf(ctx, 16), background)
            setOnClickListener {
                uiHaptic(this, Haptic.LIGHT)
                nav?.push(MatchPageScreen(ctx, nav, tid, mid, str(m, "tournamentName") ?: ""))
            }
        }
    }

    /** A section head with a count and an optional trailing tappable action with a chevron. */
    private fun countHead(title: String, count: Int, seeAll: String?, onSeeAll: () -> Unit): View {
        val wrap = row(ctx, 0, dp(ctx, 8)).apply { gravity = Gravity.BOTTOM; setPadding(0, 0, dp(ctx, 6), 0) }
        // A count of 0 shows the bare title with no "· 0".
        wrap.addView(glSectionHead(ctx, if (count > 0) "$title · $count" else title), LinearLayout.LayoutParams(0, -2, 1f))
        if (seeAll != null) wrap.addView(row(ctx, 0, dp(ctx, 4)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 40)
            setPadding(dp(ctx, 8), 0, dp(ctx, 2), 0)
            background = rectRipple(ctx, dpf(ctx, 10), null)
            isClickable = true; contentDescription = "$title: $seeAll"
            setOnClickListener { onSeeAll() }
            addView(ctx.label(seeAll, 13f, 0xFF22D3EE.toInt(), true))
            addView(icon(ctx, R.drawable.ic_chevron_right, 0xFF22D3EE.toInt(), 14), LinearLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14)))
        }, LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(ctx, 1) })
        return wrap
    }

    /** An icon + label pill; `accent` gives it a tinted fill and stroke. */
    private fun iconButton(resId: Int, text: String, accent: Boolean, onTap: () -> Unit): View {
        val c = if (accent) 0xFF22D3EE.toInt() else 0xFFF2F5F9.toInt()
        return row(ctx, 0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER
            minimumHeight = dp(ctx, 44)
            setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8))
            // A radius of 999 dp goes beyond half the button height, so both ends are fully
            // rounded into a pill.
            background = rectRipple(ctx, dpf(ctx, 999), if (accent)
                flat(dpf(ctx, 999), T.alpha(0xFF22D3EE.toInt(), 0.06), T.alpha(0xFF22D3EE.toInt(), 0.75)) else homeWell(ctx, 999))
            isClickable = true; contentDescription = text
            setOnClickListener { onTap() }
            addView(icon(ctx, resId, c, 18), LinearLayout.LayoutParams(dp(ctx, 18), dp(ctx, 18)))
            addView(oneLine(ctx.label(text, 14f, c).also { it.typeface = MEDIUM }))
        }
    }

    companion object {
        /**
         * Number of recent matches requested per tab. A larger total shows "See all".
         */
        const val PROFILE_MATCHES = 10
        /**
         * Interval between playing-now polls, and between checks while polling waits.
         */
        const val PULSE_MS = 5_000L
    }
}
