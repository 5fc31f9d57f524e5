/*
 * Loads one season and everything shown about it through parallel API calls joined by WaveJoin
 * counters, keeps each answer in its own field, and draws the selected tab from those fields.
 * Switching tabs only rebuilds the content area from what is cached, while successful organiser
 * writes end in reload() so every field is fetched again. One busy flag is shared by every write,
 * so a press that arrives while another write is in flight is dropped. The season's status string
 * (DRAFT, ENROLLMENT, SCHEDULED, ACTIVE, COMPLETED) decides which blocks, buttons and next step
 * appear.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.WaveJoin
import com.zenvotor.app.core.formatName
import com.zenvotor.app.core.groupedPin
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

// One season of a league, in five tabs: the event, its players, the matches, the table, and the
// organiser's "Run it" tab.
//
// Writing is offered only when the server reports a role for the league's brand. Every admin write
// carries the season version; a 409 about the version is answered with a reload, so the organiser
// looks at the current state before pressing again.
class SeasonScreen(
    ctx: Context,
    nav: Nav,
    private val seasonId: String,
    private val seasonName: String,
) : ApiScreen(ctx, "", "Nothing in this event yet", nav) {

    override val parentTitle = "league"
    override val showsStatus = false
    /**
     * Set to true so the base class fills the screen again when the layout changes; the two-column
     * tabletCols split below depends on the available width.
     */
    override val refillOnLayoutChange = true

    /**
     * The season object from seasonOne. It is null until that call succeeds, and draw() shows
     * nothing while it is null; version and status are both read from it.
     */
    private var season: JSONObject? = null
    /**
     * Built once and kept for the life of the screen; header() re-attaches it and paintHero()
     * empties and refills it, so the hero survives tab switches.
     */
    private val heroBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * This field and the five below it are each set from one load callback and become null when
     * their call fails, so each tab must handle a missing value.
     */
    private var players: JSONArray? = null
    private var rounds: JSONArray? = null
    private var table: JSONObject? = null
    private var podium: JSONObject? = null
    /**
     * Only fetched when the viewer holds a brand role; for everyone else it stays null and
     * signupsBlock draws nothing.
     */
    private var signups: JSONArray? = null
    private var divisions: JSONArray? = null
    /**
     * A single instance kept across redraws, so a name typed before a failed add is still there
     * afterwards.
     */
    private val newDivision = UiField(ctx, "Division name",
        android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS, null)
    /**
     * The viewer's own registration status from the server, such as "confirmed" or "waitlist";
     * null when there is none or the call failed.
     */
    private var myEntry: String? = null
    /**
     * The viewer's user id, used to mark their own rows; it stays null when neither Config nor the
     * profile supplies one.
     */
    private var me: String? = null
    /**
     * Set only from a heavy() response that carries a "credential" object. load() never touches it
     * and nothing in this screen clears it, so the PIN card stays until the screen itself is gone.
     */
    private var credential: JSONObject? = null
    /**
     * True once brandRole answers with any non-null role string; it unlocks the organiser blocks,
     * the match overflow and the Run it tab.
     */
    private var canRun = false
    /**
     * One flag for every write. Each write sets it before its call, and its completion handler or
     * refuse() clears it.
     */
    private var busy = false

    /**
     * One of the five tab keys from header(); any other value falls through to the Event tab in
     * draw().
     */
    private var tab = "info"

    /**
     * Sent with every version-guarded write. It is 0 while no season is loaded or when the season
     * carries no version.
     */
    private val version get() = season?.optInt("version", 0) ?: 0
    /**
     * Falls back to DRAFT before the season loads, which hides every write that needs ENROLLMENT
     * or later.
     */
    private val status get() = season?.str("status") ?: "DRAFT"

    override fun header(into: LinearLayout) {
        // The placeholder is painted only on the first header pass. Later passes keep whatever
        // draw() painted from the loaded season.
        if (heroBox.childCount == 0) paintHero(JSONObject().put("name", seasonName), known = false)
        into.addView(free(heroBox), LinearLayout.LayoutParams(-1, -2))
        // A tab press only stores the key and redraws the content from cache; no request is made.
        into.addView(
            UiTopTabs(
                ctx, listOf("info" to "Event", "players" to "Players", "matches" to "Matches", "table" to "Table", "run" to "Run it"),
                tab, top = true
            ) { tab = it; redraw() },
            LinearLayout.LayoutParams(-1, -2)
        )
    }

    /**
     * Two stages. The outer join waits for the five or six base reads; once the season is known,
     * an inner join waits for the podium and the role check, and only then is `then` called.
     */
    override fun load(then: (Api.Res) -> Unit) {
        // All reads are issued together; the screen draws once, when every one of them has answered.
        var seasonRes: Api.Res = Api.Res.Err(-1, "")
        val mine = Config.userId(ctx)
        // A stored id always wins; when there is none, an id learned from a previous profile fetch
        // is kept until a new one arrives.
        if (mine != null) me = mine
        // Without a stored user id, a signed-in user's id is taken from their profile.
        val signedIn = mine == null && Config.signedIn(ctx)
        // The count must match the arrive() calls below: seasonOne, participants, matches,
        // standings and my registration make 5, and the profile fetch adds a sixth only when
        // signedIn.
        val wave = WaveJoin(if (signedIn) 6 else 5) {
            // Runs after every base read has answered, so brand and status come from the freshly
            // loaded season.
            val brand = season?.optJSONObject("league")?.str("organizationId")
            val completed = status == "COMPLETED"
            // Example: a COMPLETED season waits for 2 arrivals (podium and role branch); any other
            // status waits for 1 (role branch only).
            WaveJoin(if (completed) 2 else 1) {
                // The screen's success or error follows seasonOne alone. A failure in any other
                // read just leaves its field null.
                then(seasonRes)
            }.let { gate ->
                // The podium only exists for a completed season.
                if (completed) Api.seasonPodium(ctx, seasonId) { podium = (it as? Api.Res.Ok)?.json; gate.arrive() }
                // Without an organisation id on the league no role is asked for, and the gate is
                // released at once.
                if (brand == null) gate.arrive() else
                    Api.brandRole(ctx, brand) { r ->
                        canRun = (r as? Api.Res.Ok)?.json?.str("role") != null
                        // Viewers without a role skip the two organiser reads and release the gate
                        // straight away.
                        if (!canRun) { gate.arrive(); return@brandRole }
                        // Organisers also get the sign-ups and the divisions.
                        val back = WaveJoin(2) { gate.arrive() }
                        Api.seasonRegistrations(ctx, seasonId) { g -> signups = (g as? Api.Res.Ok)?.json?.optJSONArray("registrations"); back.arrive() }
                        Api.seasonDivisions(ctx, seasonId) { g -> divisions = (g as? Api.Res.Ok)?.json?.optJSONArray("divisions"); back.arrive() }
                    }
            }
        }
        // The raw result is kept so `then` can report it; the parsed object drives the rest of the
        // screen.
        Api.seasonOne(ctx, seasonId) { r -> seasonRes = r; season = (r as? Api.Res.Ok)?.json; wave.arrive() }
        Api.seasonParticipants(ctx, seasonId) { r -> players = (r as? Api.Res.Ok)?.json?.optJSONArray("participants"); wave.arrive() }
        Api.seasonMatches(ctx, seasonId) { r -> rounds = (r as? Api.Res.Ok)?.json?.optJSONArray("rounds"); wave.arrive() }
        Api.seasonStandings(ctx, seasonId) { r -> table = (r as? Api.Res.Ok)?.json; wave.arrive() }
        // Only issued when no stored id exists and the viewer is signed in; this is the sixth
        // arrival counted above.
        if (signedIn) Api.myProfile(ctx) { r -> me = (r as? Api.Res.Ok)?.json?.str("userId"); wave.arrive() }
        Api.seasonMyRegistration(ctx, seasonId) { r -> myEntry = (r as? Api.Res.Ok)?.json?.str("status"); wave.arrive() }
    }

    /**
     * The Ok payload is ignored because load() already spread every answer into fields.
     */
    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? = draw(into)

    // Draws the current tab again from the data already loaded, without a reload.
    private fun redraw() { content.removeAllViews(); draw(content) }

    /**
     * Returns null while no season is loaded; otherwise it returns the chosen tab's result.
     */
    private fun draw(into: LinearLayout): String? {
        val s = season ?: return null
        // Repaints the hero with known = true, which replaces the header's placeholder and makes
        // the hidden lines visible.
        paintHero(s)
        return when (tab) {
            "players" -> playersTab(into)
            "matches" -> matchesTab(into)
            "table" -> tableTab(into)
            "run" -> runTab(into, s)
            else -> infoTab(into, s)
        }
    }

    /**
     * Rebuilt from scratch on each call. With known = false the league line and the chips are laid
     * out but kept invisible, so the hero keeps its height.
     */
    private fun paintHero(s: JSONObject, known: Boolean = true) {
        heroBox.removeAllViews()
        // A photograph behind the type.
        heroBox.addView(FrameLayout(ctx).apply {
            addView(HeroBackdrop(ctx, R.drawable.tour_bg_4), FrameLayout.LayoutParams(-1, -1))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(ctx, 2), dp(ctx, 8), dp(ctx, 64), dp(ctx, 18))
                addView(caption(ctx, "SEASON", 0xFF22D3EE.toInt(), 10.5f).apply { letterSpacing = 0.14f })
                // Falls back to the name passed in, which is all the header has before loading.
                addView(ctx.label(s.str("name") ?: seasonName, 28f, 0xFFF2F5F9.toInt(), true).apply {
                    maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END; setPadding(0, dp(ctx, 6), 0, 0)
                })
                // The league it belongs to. Before the season is loaded the line is laid out but
                // invisible, so the hero keeps its height when it fills in.
                val league = s.optJSONObject("league")?.str("name") ?: if (known) null else "…"
                if (league != null) addView(ctx.label("in $league", 15f, 0xFF8A94AD.toInt()).apply {
                    maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END; setPadding(0, dp(ctx, 4), 0, 0)
                    if (!known) visibility = android.view.View.INVISIBLE
                })
                addView(UiFlowRow(ctx, dp(ctx, 8), dp(ctx, 8)).apply {
                    if (!known) visibility = android.view.View.INVISIBLE
                    // Reads the status getter rather than `s`, so before loading this chip says
                    // DRAFT; it is hidden then anyway.
                    addView(uiStatusChip(ctx, humanEnum(status).uppercase(), statusTone()))
                    // A missing "ranked" flag reads as ranked.
                    addView(uiQuietChip(ctx, if (s.optBoolean("ranked", true)) "RANKED" else "FRIENDLY"))
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
            }, FrameLayout.LayoutParams(-1, -2))
        }, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * The placeholder shapes drawn while load() is running.
     */
    override fun loading(into: LinearLayout) {
        into.addView(uiSkeletonLine(ctx, 0.5f, 20, 24))
        into.addView(uiSkeleton(ctx, 76, 14), LinearLayout.LayoutParams(-1, dp(ctx, 76)).apply { topMargin = dp(ctx, 12) })
        into.addView(uiSkeleton(ctx, 200, 18), LinearLayout.LayoutParams(-1, dp(ctx, 200)).apply { topMargin = dp(ctx, 10) })
    }

    /**
     * DRAFT, SCHEDULED and any other unlisted status share the dimmest tone.
     */
    private fun statusTone() = when (status) {
        "ACTIVE" -> ChipTone.GREEN
        "COMPLETED" -> ChipTone.TEXT2
        "ENROLLMENT" -> ChipTone.ACCENT
        else -> ChipTone.TEXT3
    }

    /**
     * Each call makes a fresh params object, so no two views share one.
     */
    private fun full() = LinearLayout.LayoutParams(-1, -2)
    private fun gap() = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) }

    // The kit's empty state, with an icon and an explanation.
    private fun empty(iconRes: Int, title: String, body: String?): android.view.View =
        ctx.uiPartEmpty(iconRes, title, body).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) }
        }

    /**
     * Shown on the content container; the default colour is the light text colour and refusals
     * pass red.
     */
    private fun tell(text: String, color: Int = 0xFFF2F5F9.toInt()) {
        content.uiSnackbar(text, color)
    }

    // Shows the refusal and clears the busy flag so the next press can go through.
    private fun refuse(text: String) { busy = false; tell(text, 0xFFF87171.toInt()) }

    // ── Event info ───────────────────────────────────────────────────────────

    private fun infoTab(all: LinearLayout, s: JSONObject): String {
        // Numbers and settings on the left; signing up and the podium on the right.
        val cols = ctx.tabletCols(all, 1f, 1f, 16)
        // When the screen is too narrow to split, the right column may end up below the left one;
        // only `cols.split` is checked further down.
        val col = cols.left
        col.addView(ctx.uiSectionHead("How it runs"))
        col.addView(dsNumbersWell(ctx, buildList {
            // Example: a participantCount of 1 reads "1 player", and 0 or 5 read "0 players" or "5
            // players".
            add((s.optInt("participantCount", 0)).toString() to "players".let { if (s.optInt("participantCount", 0) == 1) "player" else it })
            add(gameShort(s) to "game")
            // The rounds figure appears only when the schedule has at least one round.
            rounds?.length()?.takeIf { it > 0 }?.let { add(it.toString() to if (it == 1) "round" else "rounds") }
        }), full())
        col.addView(uiSettingCard(ctx, buildList {
            add(dsFactRow(ctx, R.drawable.ic_bars, formatName(s.str("format")).replaceFirstChar { it.uppercase() }, 0xFF9B6BFF.toInt()).apply { gravity = android.view.Gravity.TOP })
            add(dsFactRow(ctx, R.drawable.ic_dart, gameLabel(s).replaceFirstChar { it.uppercase() }, 0xFF22D3EE.toInt()).apply { gravity = android.view.Gravity.TOP })
            val ranked = s.optBoolean("ranked", true)
            add(dsFactRow(ctx, R.drawable.ic_star, if (ranked) "Counts towards the rating" else "Doesn't count towards the rating",
                if (ranked) 0xFFFCCB4F.toInt() else 0x99FFFFFF.toInt()).apply { gravity = android.view.Gravity.TOP })
            // A missing registrationStatus still produces the row, using whatever humanEnum gives
            // for null.
            add(dsFactRow(ctx, R.drawable.ic_people, "Registration " + humanEnum(s.str("registrationStatus")).lowercase(), 0xFF9B6BFF.toInt()).apply { gravity = android.view.Gravity.TOP })
            val start = s.str("startDate")?.let { fmtWhen(it) }
            val end = s.str("endDate")?.let { fmtWhen(it) }
            // Example: only a start date gives "Runs from <start>"; with neither date the row is
            // left out.
            val ran = when {
                start != null && end != null -> "Runs from $start until $end"
                start != null -> "Runs from $start"
                end != null -> "Runs until $end"
                else -> null
            }
            if (ran != null) add(dsFactRow(ctx, R.drawable.ic_calendar, ran, 0xFF22D3EE.toInt()).apply { gravity = android.view.Gravity.TOP })
            // Shown only when the server sends a winner label.
            s.str("winnerLabel")?.let { add(dsFactRow(ctx, R.drawable.ic_crown, "Winner: $it", 0xFFFCCB4F.toInt()).apply { gravity = android.view.Gravity.TOP }) }
        }), gap())
        // Side by side, the right column starts level with the cards on the left.
        if (cols.split) cols.right.addView(android.view.View(ctx), LinearLayout.LayoutParams(-1, dp(ctx, 24)))
        signUpBlock(cols.right, s)
        podiumBlock(cols.right)
        // The empty string is handed back to draw() as this tab's result.
        return ""
    }

    /**
     * Any game value not listed, including a missing one, shows as "—".
     */
    private fun gameShort(s: JSONObject) = when (s.str("game")) {
        "FIVE_O_ONE" -> "501"; "THREE_O_ONE" -> "301"; "TEN_O_ONE" -> "1001"; "CRICKET" -> "Cricket"; else -> "—"
    }

    // The signed-in player's own place in the season: in, on the waitlist, or a button to sign up.
    private fun signUpBlock(into: LinearLayout, s: JSONObject) {
        // Both must hold: the season is in ENROLLMENT and its registration status is exactly
        // "open".
        val open = status == "ENROLLMENT" && s.str("registrationStatus") == "open"
        // A player on the roster is in, whatever their sign-up row says.
        val drawn = me != null && players?.let { p -> (0 until p.length()).any { p.optJSONObject(it)?.str("userId") == me } } == true
        // Being on the roster or holding a confirmed entry both count as in. The waitlist card
        // shows only when neither is true.
        val already = drawn || myEntry == "confirmed"
        if (already) {
            into.addView(uiMessageCard(ctx, UiCardTone.ACCENT, R.drawable.ic_check, 0xFF22D3EE.toInt(), "You're in this season.", null).apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) }
            })
        } else if (myEntry == "waitlist") {
            into.addView(uiMessageCard(ctx, UiCardTone.WAITING, R.drawable.ic_clock, 0xFFE0A800.toInt(), "You're on the waitlist",
                "A seat that opens up goes to you in order.").apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) } })
        } else if (open && me != null) {
            into.addView(UiPrimaryButton(ctx, "Sign up for the season") { signUp() }.hero(R.drawable.ic_bolt).apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) }
            })
        }
    }

    /**
     * Not version-guarded and not followed by a reload. The new status is stored locally and only
     * the tab is redrawn.
     */
    private fun signUp() {
        if (busy) return
        busy = true
        // The press is ignored while any other write is running.
        Api.seasonRegister(ctx, seasonId, null) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // The server may put the player on the waitlist; the returned status decides.
                    val entry = r.json?.str("status") ?: "confirmed"
                    // A response without a status is treated as confirmed.
                    myEntry = entry
                    tell(if (entry == "waitlist") "The season is full — you're on the waitlist." else "You're in.")
                    redraw()
                }
                is Api.Res.Err -> refuse(r.message.ifBlank { "Couldn't sign you up." })
            }
        }
    }

    /**
     * Example: FIVE_O_ONE, BEST_OF, legCount 5, DOUBLE gives "501 · best of 5 · double out".
     */
    private fun gameLabel(s: JSONObject): String {
        val g = when (s.str("game")) {
            "FIVE_O_ONE" -> "501"; "THREE_O_ONE" -> "301"; "TEN_O_ONE" -> "1001"; "CRICKET" -> "cricket"
            else -> "—"
        }
        // Any legFormat other than BEST_OF, including a missing one, reads as a fixed leg count
        // such as "3 legs".
        val best = if (s.str("legFormat") == "BEST_OF") "best of ${s.optInt("legCount", 0)}" else "${s.optInt("legCount", 0)} legs"
        // An unknown finish rule is dropped from the label by listOfNotNull.
        val out = when (s.str("legFinishIn")) { "DOUBLE" -> "double out"; "STRAIGHT" -> "straight out"; "MASTER" -> "master out"; else -> null }
        return listOfNotNull(g, best, out).joinToString(" · ")
    }

    /**
     * Draws nothing while the podium is missing (never fetched, or failed), has no kind, or is
     * marked unavailable.
     */
    private fun podiumBlock(into: LinearLayout) {
        val p = podium ?: return
        val kind = p.str("kind") ?: return
        if (kind == "unavailable") return
        into.addView(ctx.uiSectionHead("Podium"))
        val rows = ArrayList<android.view.View>()
        if (kind == "round_robin_tie") {
            // A round robin tied at the top has no podium; the tied names are listed instead.
            val names = p.optJSONArray("tiedNames")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
            rows.add(dsFactRow(ctx, R.drawable.ic_trophy, "Tied at the top: " + names.joinToString(", "), 0xFFF2C031.toInt()).apply { gravity = android.view.Gravity.TOP })
        } else {
            // A place whose entry is missing or has no displayName is skipped without a row.
            fun line(place: String, c: JSONObject?, gold: Boolean = false) {
                val n = c?.str("displayName") ?: return
                // A crown for the winner, a trophy for every other place.
                rows.add(ctx.dsListRow(
                    dsIconTile(ctx, if (gold) R.drawable.ic_crown else R.drawable.ic_trophy,
                        if (gold) 0xFFF2C031.toInt() else 0x99FFFFFF.toInt(), 44, 22),
                    n, place))
            }
            line("1st", p.optJSONObject("gold"), gold = true)
            line("2nd", p.optJSONObject("silver"))
            line("3rd", p.optJSONObject("bronze"))
            // Each semifinalist gets its own row labelled "semi", in array order.
            p.optJSONArray("semifinalists")?.let { a -> for (i in 0 until a.length()) line("semi", a.optJSONObject(i)) }
        }
        if (rows.isEmpty()) return
        into.addView(uiSettingCard(ctx, rows), full())
    }

    // ── Players ──────────────────────────────────────────────────────────────

    private fun playersTab(all: LinearLayout): String {
        // Organisers get a second column with sign-ups, enrolment and divisions; everyone else a
        // single column with the roster.
        val cols = if (canRun) ctx.tabletCols(all, 1.3f, 1f, 16) else TabletCols(all, all, false)
        if (canRun) {
            // The organiser blocks are added before the roster, and each decides on its own
            // whether to draw anything.
            signupsBlock(cols.right)
            enrollBlock(cols.right)
            divisionsBlock(cols.right)
        }
        val col = cols.left
        val p = players
        // The organiser hint points to the add-player block, which only exists in DRAFT or
        // ENROLLMENT.
        if (p == null || p.length() == 0) { col.addView(empty(R.drawable.ic_people, "Nobody enrolled yet", if (canRun) "Add players above." else null)); return "" }
        col.addView(ctx.dsCountHead("Enrolled", p.length()))
        // Organisers take players off the roster while the season still takes entries.
        val open = canRun && (status == "DRAFT" || status == "ENROLLMENT")
        col.addView(uiSettingCard(ctx, buildList {
            for (i in 0 until p.length()) {
                val row = p.optJSONObject(i) ?: continue
                val u = row.optJSONObject("user")
                val name = u?.str("username") ?: "player"
                // Compares roster user ids to the viewer's id; if the id is unknown no row is
                // marked.
                val mine = me != null && row.str("userId") == me
                // Division and seed, where there are any.
                val sub = listOfNotNull(row.optJSONObject("division")?.str("name"),
                    if (row.isNull("seededPosition")) null else "seed ${row.optInt("seededPosition")}").joinToString(" · ")
                // This is the participant row's own id, which unenrol sends, not the user id.
                val pid = row.str("id")
                // The viewer's own row always shows the "You" chip instead of Remove, and rows
                // without an id get no button.
                add(ctx.personRow(name, sub, avatarUrl = u?.optJSONObject("profile")?.str("avatarUrl"), country = u?.optJSONObject("profile")?.str("countryCode"), trailing = if (mine) dsRoleChip(ctx, "You", 0xFF22D3EE.toInt())
                    else if (open && pid != null) uiTertiaryDanger(ctx, "Remove") {
                        ctx.uiConfirmSheet("Remove $name?", "They leave the season's roster.", "Remove", "Keep") { unenrol(pid, name) }
                    } else null))
            }
        }), full())
        return ""
    }

    // The sign-up book, with buttons to move people between confirmed and the waitlist.
    private fun signupsBlock(into: LinearLayout) {
        // Draws nothing when sign-ups were never fetched, failed, or are empty.
        val book = signups ?: return
        if (book.length() == 0) return
        into.addView(ctx.dsCountHead("Sign-ups", book.length()))
        // Moving entries is allowed only in ENROLLMENT, a narrower rule than enrolling players,
        // which also allows DRAFT.
        val live = status == "ENROLLMENT"
        into.addView(uiSettingCard(ctx, buildList {
            for (i in 0 until book.length()) {
                val r = book.optJSONObject(i) ?: continue
                // Rows without a user id are skipped, because moving an entry needs one.
                val uid = r.str("userId") ?: continue
                val u = r.optJSONObject("user")
                val name = u?.optJSONObject("profile")?.str("displayName") ?: u?.str("username") ?: "player"
                // A missing status is shown as pending, and pending rows get neither move button.
                val st = r.str("status") ?: "pending"
                add(snRow().apply {
                    addView(ctx.faceWithFlag(name, 44, u?.optJSONObject("profile")?.str("avatarUrl"), u?.optJSONObject("profile")?.str("countryCode")))
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(ctx.label(name, 15f, 0xFFF2F5F9.toInt(), true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                        // Example: a waitlist entry at position 2 reads "WAITLIST · #2"; a null
                        // position adds nothing.
                        addView(dsStatusPill(ctx,
                            if (st == "confirmed") R.drawable.ic_check else R.drawable.ic_clock,
                            st.uppercase() + if (r.isNull("waitlistPosition")) "" else " · #${r.optInt("waitlistPosition")}",
                            if (st == "confirmed") 0x99FFFFFF.toInt() else 0xFFE0A800.toInt()),
                            LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 6) })
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    // Confirm moves a waitlisted entry up, and "To the queue" sends a confirmed
                    // one back; each is one version-guarded write.
                    if (live && st == "waitlist") addView(uiTertiary(ctx, "Confirm") { moveSignup(uid, name, "confirmed") })
                    if (live && st == "confirmed") addView(uiTertiary(ctx, "To the queue") { moveSignup(uid, name, "waitlist") })
                })
            }
        }), full())
        if (!live) into.addView(ctx.label("Sign-ups can only be moved while the event is still taking entries.", 13.5f, 0xFF8A94AD.toInt()).apply {
            setPadding(dp(ctx, 2), dp(ctx, 8), 0, 0)
        })
    }

    /**
     * The shared row layout for sign-up and search-result rows.
     */
    private fun snRow() = row(ctx, 0, dp(ctx, 12)).apply {
        gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(ctx, 64)
        setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 4), dp(ctx, 10))
    }

    /**
     * The version goes with the move, so a stale view is turned back with a 409 that
     * afterAdminWrite answers with a reload.
     */
    private fun moveSignup(userId: String, who: String, to: String) {
        if (busy) return
        busy = true
        Api.seasonMoveRegistration(ctx, seasonId, userId, to, version) { r ->
            afterAdminWrite(r, "$who${if (to == "confirmed") " is confirmed." else " is back in the queue."}")
        }
    }

    /**
     * Null until the first search. A failed search is stored as an empty array, so it shows
     * "Nobody found." like an empty result.
     */
    private var found: JSONArray? = null
    private val search = UiField(ctx, "Find a player by name", android.text.InputType.TYPE_CLASS_TEXT, null)

    // Adding players directly is offered only while the season is in DRAFT or ENROLLMENT.
    private fun enrollBlock(into: LinearLayout) {
        // Outside DRAFT and ENROLLMENT the whole block, including the stored results, is hidden.
        if (status != "DRAFT" && status != "ENROLLMENT") return
        into.addView(ctx.uiSectionHead("Add a player"))
        into.addView(card(ctx).apply {
            addView(free(search), full())
            addView(uiSecondary(ctx, "Search") { doSearch() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
        }, full())
        val r = found ?: return
        if (r.length() == 0) { into.addView(ctx.uiPartEmpty(R.drawable.ic_search, "Nobody found.", null), gap()); return }
        into.addView(uiSettingCard(ctx, buildList {
            for (i in 0 until r.length()) {
                val o = r.optJSONObject(i) ?: continue
                // Results without an id are skipped, because enrolling needs one.
                val id = o.str("id") ?: continue
                val name = o.str("displayName") ?: o.str("username") ?: "player"
                add(snRow().apply {
                    addView(ctx.faceWithFlag(name, 44, o.str("avatarUrl"), o.str("countryCode")))
                    addView(ctx.label(name, 15f, 0xFFF2F5F9.toInt(), true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(uiTertiary(ctx, "Enrol") { enrol(id, name) })
                })
            }
        }), gap())
    }

    /**
     * Not guarded by busy; a search is a read and can run during a write.
     */
    private fun doSearch() {
        val q = search.text.trim()
        // A query under two characters after trimming is refused on the field, and nothing is
        // sent.
        if (q.length < 2) { search.setError("Two letters at least."); return }
        search.setError(null)
        // Only the tab is redrawn. The field instance survives, so the query stays typed in.
        Api.searchUsers(ctx, q) { r -> found = (r as? Api.Res.Ok)?.json?.optJSONArray("users") ?: JSONArray(); redraw() }
    }

    private fun enrol(uid: String, who: String) {
        if (busy) return
        busy = true
        // Success reloads the whole screen, so the roster and participant count come back from the
        // server.
        Api.seasonEnroll(ctx, seasonId, uid, null, version) { r -> afterAdminWrite(r, "$who is in.") }
    }

    /**
     * Takes the participant id from the roster row, not a user id.
     */
    private fun unenrol(participantId: String, who: String) {
        if (busy) return
        busy = true
        Api.seasonUnenroll(ctx, seasonId, participantId, version) { r -> afterAdminWrite(r, "$who is off the roster.") }
    }

    // ── Divisions ────────────────────────────────────────────────────────────

    private fun divisionsBlock(into: LinearLayout) {
        // Only seasons whose format is exactly DIVISIONS get this block.
        if (season?.str("format") != "DIVISIONS") return
        val d = divisions
        // The count reads 0 while divisions are unknown as well as when there are none.
        into.addView(ctx.dsCountHead("Divisions", d?.length() ?: 0))
        // Divisions can be added or removed only while the season is in DRAFT or ENROLLMENT.
        val open = status == "DRAFT" || status == "ENROLLMENT"
        if (d != null && d.length() > 0) into.addView(uiSettingCard(ctx, buildList {
            for (i in 0 until d.length()) {
                val o = d.optJSONObject(i) ?: continue
                val id = o.str("id") ?: continue
                val name = o.str("name") ?: "division"
                // Removable only while the season is in DRAFT or ENROLLMENT.
                add(ctx.dsListRow(dsIconTile(ctx, R.drawable.ic_bars, 0xFF9B6BFF.toInt(), 44, 22), name, null,
                    listOf(dsMeta(ctx, R.drawable.ic_people, "${o.optInt("participantCount", 0)} players")),
                    if (open) uiTertiaryDanger(ctx, "Remove") {
                        // Confirmed first, then one version-guarded delete.
                        ctx.uiConfirmSheet("Remove $name?", "Its players stay enrolled without a division.", "Remove", "Keep") { dropDivision(id) }
                    } else null))
            }
        }), full())
        else if (!open) into.addView(ctx.uiPartEmpty(R.drawable.ic_bars, "No divisions", null), full())
        // With no divisions listed, the add card sits right under the head with no top margin.
        if (open) {
            into.addView(card(ctx).apply {
                addView(free(newDivision), full())
                addView(uiSecondary(ctx, "Add division") { addDivision() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, if (d == null || d.length() == 0) 0 else 10) })
        }
    }

    /**
     * A press during another write is dropped before validation, so no error appears on the field.
     */
    private fun addDivision() {
        if (busy) return
        val name = newDivision.text.trim()
        // Only blank names are refused here; duplicate names are left to the server.
        if (name.isEmpty()) { newDivision.setError("Name the division first."); return }
        newDivision.setError(null)
        // The new division goes after the highest existing order.
        val order = (0 until (divisions?.length() ?: 0)).maxOfOrNull { divisions!!.optJSONObject(it)?.optInt("order", -1) ?: -1 }?.plus(1) ?: 0
        busy = true
        // The field is cleared only on success, so a refused name stays typed for another try.
        Api.seasonAddDivision(ctx, seasonId, name, order, version) { r ->
            if (r is Api.Res.Ok) newDivision.input.setText("")
            afterAdminWrite(r, "Division added.")
        }
    }

    private fun dropDivision(divisionId: String) {
        if (busy) return
        busy = true
        Api.seasonDropDivision(ctx, seasonId, divisionId, version) { r -> afterAdminWrite(r, "Division removed.") }
    }

    // The one rule for every version-guarded write: on a version conflict the screen reloads and
    // the organiser looks at what is true before pressing again.
    private fun afterAdminWrite(r: Api.Res, done: String) {
        // Cleared before anything else, so a reload or a message can never leave writes blocked.
        busy = false
        when (r) {
            is Api.Res.Ok -> { tell(done); reload() }
            is Api.Res.Err -> if (r.code == 409 && r.message.contains("version", ignoreCase = true)) {
                // Only a 409 whose message mentions "version" counts as a conflict; other 409s
                // show their message and nothing reloads.
                tell("Someone else changed this event. It's reloaded — look again before you press.", 0xFFF87171.toInt())
                reload()
            } else tell(r.message, 0xFFF87171.toInt())
        }
    }

    // ── Matches — readable by everyone, correctable by people who hold a role ──

    private fun matchesTab(into: LinearLayout): String {
        // A missing or empty schedule gets a hint that depends on whether the viewer can run the
        // event.
        val r = rounds
        if (r == null || r.length() == 0) {
            into.addView(empty(R.drawable.ic_calendar, "No schedule yet", if (canRun) "Draw it on the Run it tab." else "Matches show up once the schedule is drawn."))
            return ""
        }
        // The first round head gets 24 dp of top space and every later one 20.
        var first = true
        for (i in 0 until r.length()) {
            val round = r.optJSONObject(i) ?: continue
            val matches = round.optJSONArray("matches") ?: continue
            // One block per round: its heading and a card with its matches.
            into.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // A round without a number falls back to its position counted from 1.
                addView(ctx.dsCountHead("Round ${round.optInt("roundNumber", i + 1)}", matches.length(), topDp = if (first) 24 else 20))
                addView(uiSettingCard(ctx, buildList {
                    for (j in 0 until matches.length()) {
                        val m = matches.optJSONObject(j) ?: continue
                        add(matchRow(m))
                    }
                }), full())
            }, full())
            first = false
        }
        return ""
    }

    /**
     * Builds one fixture row: both names stacked, then the leg score or a status chip, then the
     * organiser menu when results can be worked.
     */
    private fun matchRow(m: JSONObject): android.view.View {
        // A finished match dims the player who lost.
        fun name(text: String, surviving: Boolean, topPad: Int) =
            ctx.label(text, 15f, if (surviving) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt(), surviving).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(ctx, topPad), 0, 0)
            }

        // optString yields an empty string when the match has no id.
        val id = m.optString("id")
        val p1 = nameOfPlayer(m.str("player1Id"))
        val p2 = nameOfPlayer(m.str("player2Id"))
        val st = m.str("status")
        // Forfeited matches count as finished, so they show a leg score too.
        val done = st == "COMPLETED" || st == "FORFEITED"
        val legs1 = m.optInt("player1Legs", 0)
        val legs2 = m.optInt("player2Legs", 0)
        return row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 64)
            setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 6), dp(ctx, 10))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // Example: a COMPLETED 3–1 match shows player 1 bright and player 2 dimmed. While
                // unfinished both stay bright, and a finished level score dims both.
                addView(name(p1, !done || legs1 > legs2, 0))
                // A missing second player is a bye.
                addView(name(if (m.str("player2Id") == null) "bye" else p2, !done || legs2 > legs1, 4))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (done) addView(number(ctx, "$legs1–$legs2", 16f, 0xFFF2F5F9.toInt()))
            else addView(uiStatusChip(ctx, humanEnum(st).uppercase(), if (st == "IN_PROGRESS") ChipTone.GREEN else ChipTone.TEXT3))
            // Results can be entered while the season runs, once both sides exist and the match
            // has not been cancelled.
            val workable = status == "ENROLLMENT" || status == "SCHEDULED" || status == "ACTIVE"
            // Byes and cancelled matches never get the menu.
            if (canRun && workable && m.str("player2Id") != null && st != "CANCELLED")
                // A finished match offers only a change of result; an unfinished one can also be
                // cancelled.
                addView(ctx.uiOverflow(listOf((if (done) "Change the result" else "Enter the result") to { resultSheet(m, id, p1, p2, done) }) +
                    // An unplayed match can be called off instead.
                    (if (done) emptyList() else listOf("Cancel the match" to {
                        ctx.uiConfirmSheet("Cancel $p1 – $p2?", "The match stays in the fixtures without a result.", "Cancel the match", "Keep") { cancelMatch(id) }
                    })), setOf("Cancel the match")))
        }
    }

    /**
     * Looks the id up in the loaded roster. A null id gives "—", and an id missing from the
     * roster, or a roster not loaded, gives "player".
     */
    private fun nameOfPlayer(userId: String?): String {
        if (userId == null) return "—"
        val p = players ?: return "player"
        for (i in 0 until p.length()) {
            val o = p.optJSONObject(i) ?: continue
            if (o.str("userId") != userId) continue
            return o.optJSONObject("user")?.str("username") ?: "player"
        }
        return "player"
    }

    /**
     * Both fields start empty for a new result and hold the stored legs when an existing one is
     * being changed.
     */
    private fun resultSheet(m: JSONObject, id: String, p1: String, p2: String, done: Boolean) {
        val a = UiField(ctx, "Legs", android.text.InputType.TYPE_CLASS_NUMBER, null)
        val b = UiField(ctx, "Legs", android.text.InputType.TYPE_CLASS_NUMBER, null)
        if (done) {
            a.input.setText(m.optInt("player1Legs", 0).toString())
            b.input.setText(m.optInt("player2Legs", 0).toString())
        }
        uiFormSheet(ctx, if (done) "Change the result" else "Enter the result") { panel, close ->
            panel.addView(ctx.uiCaption(p1, top = 8))
            panel.addView(a, full())
            panel.addView(ctx.uiCaption(p2))
            panel.addView(b, full())
            panel.addView(uiPrimary(ctx, "Save the result") {
                val n1 = a.text.trim().toIntOrNull()
                val n2 = b.text.trim().toIntOrNull()
                // Checked before the sheet closes, so a mistake stays in front of the person typing.
                when {
                    n1 == null -> a.setError("How many legs?")
                    n2 == null -> b.setError("How many legs?")
                    // A negative count on either side is reported under the second field.
                    n1 < 0 || n2 < 0 -> b.setError("Legs cannot be negative.")
                    // Example: 2–2 is refused here and the sheet stays open.
                    n1 == n2 -> b.setError("A match needs a winner — the legs cannot be level.")
                    else -> { close(); saveResult(id, done, n1, n2) }
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
            // Either side can forfeit instead; each forfeit is confirmed on its own.
            for ((name, uid) in listOf(p1 to m.str("player1Id"), p2 to m.str("player2Id")))
                // Each player gets a forfeit button. The sheet closes first and a separate
                // confirmation follows.
                panel.addView(uiTertiaryDanger(ctx, "$name forfeits") {
                    close()
                    ctx.uiConfirmSheet("$name forfeits?", "The match goes to the other player.", "Record the forfeit", "Keep") {
                        forfeit(id, uid, done)
                    }
                }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 6) })
        }
    }

    // Level legs are refused here as well; refuse() clears `busy` so other writes keep working.
    private fun saveResult(id: String, done: Boolean, a: Int, b: Int) {
        // The level-legs check is repeated because this can be reached without the sheet's checks.
        if (busy) return
        if (a == b) { refuse("A match needs a winner — the legs cannot be level."); return }
        // The winner is derived from the legs: 3 against 1 becomes PLAYER1_WIN and 1 against 3
        // becomes PLAYER2_WIN.
        val body = JSONObject()
            .put("result", if (a > b) "PLAYER1_WIN" else "PLAYER2_WIN")
            .put("player1Legs", a).put("player2Legs", b)
        // Changing an existing result carries a reason.
        if (done) body.put("overrideReason", "Corrected from the phone")
        busy = true
        // Match writes carry no season version, so any error comes back as a plain message with no
        // reload.
        Api.seasonMatchResult(ctx, seasonId, id, body) { r -> afterMatchWrite(r) }
    }

    // The forfeit names the player who gives up the match.
    private fun forfeit(id: String, playerId: String?, done: Boolean) {
        if (busy) return
        // A null player id is refused before any request, and refuse() clears the busy flag.
        if (playerId == null) { refuse("That player is not in this match."); return }
        val body = JSONObject().put("forfeitingPlayerId", playerId)
        // Overriding a finished match carries the same reason text as a changed result.
        if (done) body.put("overrideReason", "Corrected from the phone")
        busy = true
        Api.seasonMatchForfeit(ctx, seasonId, id, body) { r -> afterMatchWrite(r) }
    }

    private fun cancelMatch(id: String) {
        if (busy) return
        busy = true
        // Cancelling needs no body; the confirmation was asked for in matchRow.
        Api.seasonMatchCancel(ctx, seasonId, id) { r -> afterMatchWrite(r) }
    }

    // Shared by the result, forfeit and cancel writes.
    private fun afterMatchWrite(r: Api.Res) {
        // Unlike afterAdminWrite, this handler has no version-conflict branch.
        busy = false
        when (r) {
            is Api.Res.Ok -> { tell("Saved."); reload() }
            is Api.Res.Err -> tell(r.message, 0xFFF87171.toInt())
        }
    }

    // ── Table ────────────────────────────────────────────────────────────────

    private fun tableTab(into: LinearLayout): String? {
        // Returns null when the standings read failed or returned nothing.
        val t = table ?: return null
        // A table marked unranked shows the friendly notice instead of rows; a missing flag counts
        // as ranked.
        if (!t.optBoolean("ranked", true)) {
            into.addView(empty(R.drawable.ic_trophy, "A friendly event", "No points are kept here."))
            return ""
        }
        // When a divisions array exists, any top-level standings are ignored and the method
        // returns from inside this block.
        t.optJSONArray("divisions")?.let { divs ->
            // Every division's table, labelled. Empty only once every division is.
            var shown = 0
            for (i in 0 until divs.length()) {
                val d = divs.optJSONObject(i) ?: continue
                val name = d.str("divisionName") ?: "Division"
                into.addView(ctx.dsCountHead(name, d.optJSONArray("standings")?.length()))
                // Adds up the row counts, so the empty notice appears only when every division is
                // empty.
                shown += standingsCard(into, d.optJSONArray("standings"))
            }
            if (shown == 0) into.addView(empty(R.drawable.ic_trophy, "The table is empty", "It fills as results come in."))
            return ""
        }
        val rows = t.optJSONArray("standings")
        // Passes null rather than 0 for an empty table, so the head is shown without a count.
        into.addView(ctx.dsCountHead("Standings", rows?.length()?.takeIf { it > 0 }))
        if (standingsCard(into, rows) == 0) into.addView(empty(R.drawable.ic_trophy, "The table is empty", "It fills as results come in."))
        return ""
    }

    /**
     * Returns how many rows the array holds, or 0 when nothing was drawn; the callers use 0 to
     * show the empty notice.
     */
    private fun standingsCard(into: LinearLayout, rows: JSONArray?): Int {
        if (rows == null || rows.length() == 0) return 0
        into.addView(uiSettingCard(ctx, buildList {
            for (i in 0 until rows.length()) {
                val r = rows.optJSONObject(i) ?: continue
                // The viewer's own row is picked out by the colour of the username.
                val mine = me != null && r.str("userId") == me
                add(row(ctx, 0, dp(ctx, 10)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(ctx, 64)
                    setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 16), dp(ctx, 10))
                    // A row without a position falls back to its index counted from 1.
                    addView(number(ctx, r.optInt("position", i + 1).toString(), 13.5f, 0xFF8A94AD.toInt()).apply {
                        gravity = Gravity.CENTER
                    }, LinearLayout.LayoutParams(uiColDp(ctx, 26), -2))
                    addView(ctx.faceWithFlag(r.str("username") ?: "player", 40, r.str("avatarUrl"), r.str("countryCode")))
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(ctx.label(r.str("username") ?: "player", 15f, if (mine) 0xFF22D3EE.toInt() else 0xFFF2F5F9.toInt(), true).apply {
                            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        })
                        // Won–lost, then the legs for and against.
                        val record = "${r.optInt("won", 0)}–${r.optInt("lost", 0)}" +
                            " · legs ${r.optInt("legsFor", 0)}:${r.optInt("legsAgainst", 0)}"
                        // Example: 5 won, 2 lost, legs 17 for and 9 against reads "5–2 · legs
                        // 17:9".
                        addView(ctx.label(record, 13.5f, 0xFF8A94AD.toInt()).apply {
                            setPadding(0, dp(ctx, 3), 0, 0)
                        })
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    // Points, right-aligned and largest.
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.END
                        addView(number(ctx, r.optInt("points", 0).toString(), 19f, 0xFFF2F5F9.toInt()).apply {
                            gravity = Gravity.END
                        })
                        addView(ctx.label("pts", 10.5f, 0xFF8A94AD.toInt()).apply {
                            gravity = Gravity.END; setPadding(0, dp(ctx, 2), 0, 0)
                        })
                    })
                })
            }
        }), full())
        // Entries that are not objects were skipped above but still count here.
        return rows.length()
    }

    // ── Run it — the organiser's operations ──────────────────────────────────

    private fun runTab(into: LinearLayout, s: JSONObject): String {
        // Viewers without a role see only the explanation, even though the tab is always listed.
        if (!canRun) {
            into.addView(empty(R.drawable.ic_info, "For the organisers", "Only the brand's organisers run this event."))
            return ""
        }
        // The PIN card comes first whenever a start response delivered one earlier in this
        // screen's life.
        credential?.let { credentialCard(into, it) }
        into.addView(ctx.uiSectionHead("Where it stands"))
        // The schedule counts as drawn whenever scheduleGeneratedAt is present. The next-step card
        // that follows is chosen from status: DRAFT has no action, ENROLLMENT draws the schedule,
        // SCHEDULED starts, ACTIVE finishes, and anything else has nothing left to do.
        into.addView(dsNumbersWell(ctx, listOf(
            humanEnum(status) to "status",
            s.optInt("participantCount", 0).toString() to "players",
            (if (s.str("scheduleGeneratedAt") == null) "Not yet" else "Drawn") to "schedule"
        )), full())

        // The one next step for the season's status.
        when (status) {
            "DRAFT" -> step(into, "Open enrolment on the website first", null)
            "ENROLLMENT" -> step(into, "Draw the schedule", "This writes every match and closes registration.", "Draw the schedule?",
                act = {
                    heavy("The schedule is drawn.") { v, cb -> Api.seasonGenerateSchedule(ctx, seasonId, v, cb) }
                })
            "SCHEDULED" -> step(into, "Start the event", "Opens scoring and mints the operator PIN.", "Start the event?",
                act = {
                    heavy("The event is under way.") { v, cb -> Api.seasonStart(ctx, seasonId, v, cb) }
                })
            "ACTIVE" -> step(into, "Finish the event", "Only once every match has a result.", "Finish the event?",
                act = { heavy("The event is finished.") { v, cb -> Api.seasonFinish(ctx, seasonId, v, cb) } })
            else -> step(into, "Nothing left to do — it is ${humanEnum(status).lowercase()}", null)
        }
        // Every path of this tab returns the empty string to draw().
        return ""
    }

    // A card holding the next step; with an action it carries a button, optionally behind a confirmation.
    private fun step(into: LinearLayout, title: String, sub: String?, confirm: String? = null, act: (() -> Unit)? = null) {
        into.addView(ctx.uiSectionHead("Next step"))
        // The second argument lets a card that carries an action look different from one that only
        // informs.
        into.addView(dsCard(ctx, act != null, 20).apply {
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16))
                addView(row(ctx, 0, dp(ctx, 14)).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(dsIconTile(ctx, if (act != null) R.drawable.ic_bolt else R.drawable.ic_info,
                        if (act != null) 0xFF9B6BFF.toInt() else 0x99FFFFFF.toInt(), 48, 24))
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(ctx.label(title, 15f, 0xFFF2F5F9.toInt(), true))
                        if (sub != null) addView(ctx.label(sub, 13.5f, 0xFF8A94AD.toInt()).apply { setPadding(0, dp(ctx, 4), 0, 0) })
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                }, full())
                // The button repeats the title. With a confirm text it opens a sheet whose body is
                // `sub`, or empty when there is none.
                if (act != null) addView(UiPrimaryButton(ctx, title) {
                    if (confirm == null) act() else ctx.uiConfirmSheet(confirm, sub ?: "", title, "Not now", false) { act() }
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
            }, FrameLayout.LayoutParams(-1, -2))
        }, full())
    }

    /**
     * Follows the same success and conflict rules as afterAdminWrite, and also keeps any
     * credential that comes back in a successful response.
     */
    private fun heavy(done: String, call: (Int, (Api.Res) -> Unit) -> Unit) {
        // Ignores presses while another write is in flight.
        if (busy) return
        busy = true
        // The caller's lambda receives the current version and the shared completion handler.
        call(version) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> { r.json?.optJSONObject("credential")?.let { credential = it }; tell(done); reload() }
                is Api.Res.Err -> if (r.code == 409 && r.message.contains("version", ignoreCase = true)) {
                    tell("Someone else changed this event. It's reloaded — look again before you press.", 0xFFF87171.toInt())
                    reload()
                } else tell(r.message, 0xFFF87171.toInt())
            }
        }
    }

    /**
     * Shows the stored PIN grouped by groupedPin, with a note that it is shown only now.
     */
    private fun credentialCard(into: LinearLayout, c: JSONObject) {
        into.addView(ctx.uiSectionHead("Scoring keys"))
        into.addView(uiToneCard(ctx, UiCardTone.ACCENT).apply {
            setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 16))
            addView(ctx.uiCaption("Operator PIN", top = 0))
            // A credential without a pin shows "—".
            addView(number(ctx, c.str("pin")?.let { groupedPin(it) } ?: "—", 28f, 0xFFF2F5F9.toInt()).also { view ->
                // Shrinks to stay on one line rather than cutting the PIN short.
                uiFitOneLine(view, 19f)
            }, LinearLayout.LayoutParams(-1, -2))
            addView(ctx.label("Write this down. It is shown only now — the server keeps no copy.", 14f, 0x99FFFFFF.toInt()).apply {
                setPadding(0, dp(ctx, 10), 0, 0)
            })
        }, full())
    }
}
