/*
 * Runs an event's draw before it starts. It first checks whether the event already has groups,
 * then loads the event settings, the per-stage formats and a roster, builds groups on the device,
 * and sends them as a plan when the organiser starts. All state sits in this screen's fields: the
 * roster, groups with the index-aligned legs and boards lists, and the busy, loaded and
 * alreadyDrawn flags. Every change, whether a server reply, a segment tap or a pencil edit,
 * updates those fields and then calls redraw(), which clears the body and rebuilds it from them.
 * The calls run in this order: view() → load() → loadSettings() → loadStageRows() and loadRoster()
 * → reseed() → redraw(), and start() comes only after an explicit confirmation.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.*
import com.zenvotor.app.net.*
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The draw for an event, top to bottom: format and rules, seeding, the groups,
 * then the start. The settings are chosen first and the draw reflects them.
 */
class DrawScreen(
        ctx: Context,
        private val nav: Nav?,
        private val eventId: String,
        private val eventName: String,
        private val onStarted: () -> Unit = {},
) : Screen(ctx) {

    override val parentTitle = "event"

    override val boardEventId = eventId

    // Any layout change rebuilds the whole body whether or not the screen is visible, because
    // redraw() reads tabletSplit() and isTablet() each time it runs.
    override fun onLayoutChanged(visible: Boolean) = redraw()

    // The single vertical container that every block appends to. redraw() empties it, so any view
    // not held in a field is recreated on each pass.
    private val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    // The pinned bar under the scroller. redraw() hides it first, and only actionsBlock() shows it
    // again, so the skeleton and already-drawn states never show Start.
    private val bar = ctx.uiPinnedBar()

    // Set once existing groups are found or once the roster request chain finishes. Until then
    // redraw() shows only skeleton placeholders.
    private var loaded = false
    // Once true, redraw() shows only the drawn-state card. It is set by load() or by a start error
    // saying the structure already exists.
    private var alreadyDrawn = false
    // Allows one server change at a time. Format, sets, group size, start and pull-to-refresh all
    // check it, and each reply clears it.
    private var busy = false
    private var armed = false
    // Tells loadRoster() that the reload came from pull-to-refresh. In that case it compares the
    // old and new roster instead of reseeding outright, and stops the spinner when done.
    private var refreshing = false
    // Set when the ratings request returns, even if it failed. It only decides whether
    // seedingBlock() may add its note about unrated players.
    private var ratingsRead = false

    // Active participants first, then confirmed registrations whose user is not already among them
    // (see buildRoster).
    private var roster: List<DrawPlayer> = emptyList()
    // The current local draw. Index i here matches legs[i] and boards[i]; readers use getOrNull
    // with a default because the lists can briefly differ in length.
    private var groups: List<List<DrawPlayer>> = emptyList()
    /** Legs to win, parallel to [groups]. */
    private var legs: List<Int> = emptyList()
    /** Board numbers, parallel to [groups]. */
    private var boards: List<Int> = emptyList()
    // Either "by_level" or "random". The Seeding segment changes it, reseed() reads it, and
    // start() sends it.
    private var mode = "random"
    // The group-size and advance presets. They come from the event's gameConfig and are replaced
    // only when applySizes() gets an Ok reply.
    private var pre = GroupPresettings(defaultGroupSize(), defaultAdvance())
    // Fallback first-to value for any group without its own entry in legs, for new groups in a
    // pencil edit, and for stage rows that lack legsToWin.
    private var defaultLegs = 2

    // Format + rules — shown before the draw, not met cold at the start gate.
    private var format: String? = null
    // 0 means no sets. Any positive value turns on the sets wording in the setup card and in the
    // summary.
    private var setsToWin = 0
    private var startRules = DEFAULT_MATCH_START_RULES
    private var handicapOn = false
    private var cricketEvening = false
    // Null when the server omitted visitLimitEnabled, so the summary can tell "not configured"
    // apart from "switched off".
    private var visitLimitOn: Boolean? = null
    private var visitLimitPer: Int? = null
    // Null until the handicap request answers. After that it holds how many players have neither a
    // start score nor positive legs.
    private var handicapMissing: Int? = null
    // Makes sure only one handicap request goes out while handicap stays on. It is reset when
    // handicap is off, so turning it on again fetches a fresh count.
    private var handicapAsked = false
    // Kept only when the gameConfig swiss object gives at least 2 rounds. Any other value leaves
    // it null and group cards are shown instead.
    private var swissRounds: Int? = null
    private var pairsEvening = false
    // The pairs panel redraws this screen through its callback, and its anchor is the body so its
    // views attach there.
    private val pairs = PairsPanel(ctx, eventId) { redraw() }.also { it.anchor = body }
    // Recomputed on every read from the current format and the pairs flag. When true, reseed()
    // builds no groups and start() sends a null plan.
    private val planless get() = serverDrawsEvening(format ?: "", pairsEvening)
    /** Label and format text for each stage, as the server has them. */
    private var stageRows: List<Pair<String, String>> = emptyList()
    // True only after an Ok response for the event. It gates the setup card, the summary and the
    // Start button, so nothing is built from defaults.
    private var settingsRead = false
    // The two group-size fields get their text from pre once. After that, redraws keep whatever
    // the organiser has typed.
    private var sizeFilled = false

    // Long-lived form fields — kept across redraws so nothing is lost mid-edit.
    private val sizeField = UiField(ctx, "Players per group", 2, null)
    private val advanceField = UiField(ctx, "Go through", 2, null)

    // The pencil sheet.
    private var pencil = -1
    private val pBoard = UiField(ctx, "Board", 2, null)
    private val pSize = UiField(ctx, "Players", 2, null)
    private val pLegs = UiField(ctx, "Legs", 2, null)
    /** Closes the open edit sheet once its edit is applied. */
    private var pencilClose: (() -> Unit)? = null

    // One button instance reused across redraws. actionsBlock() takes it back out and puts it into
    // the bar each time.
    private val primary = UiPrimaryButton(ctx, "Start the event") { askStart() }

    private var pull: PullRefresh? = null

    // A blank message shows nothing, so refresh notes with nothing to say stay silent.
    private fun tell(text: String) {
        if (text.isNotBlank()) body.uiSnackbar(text)
    }

    // The same snackbar as tell(), in the red used for errors throughout this screen.
    private fun refuse(text: String) {
        body.uiSnackbar(text, 0xFFF87171.toInt())
    }

    // The first redraw() shows the skeleton because loaded is still false, and load() then fills
    // the data in over the network.
    override fun view(): View {
        redraw()
        load()
        val pull = PullRefresh(ctx, ctx.screenScroll(body))
        pull.onRefresh = { refresh() }
        this.pull = pull
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(pull, LinearLayout.LayoutParams(MATCH, 0, 1f))
            bar.removeAllViews()
            bar.addView(free(primary), LinearLayout.LayoutParams(MATCH, WRAP))
            // Hidden until actionsBlock() runs after the data has loaded.
            bar.visibility = View.GONE
            addView(bar, LinearLayout.LayoutParams(MATCH, WRAP))
        }.also { Perf.tagScreen(it, "Draw") }
    }

    // --- Data --------------------------------------------------------------

    private fun refresh() {
        // A refresh during a pending change only stops the spinner. Reloading then could overwrite
        // the state that the pending reply is about to set.
        if (busy) {
            pull?.done()
            return
        }
        // Stays true through load() → loadSettings() → loadRoster(), which clears it in
        // refreshDone(). The drawn-state path clears it too.
        refreshing = true
        load()
    }

    private fun refreshDone() {
        refreshing = false
        pull?.done()
    }

    /** An event that already has groups shows the drawn state; otherwise its settings load next. */
    private fun load() {
        // The groups endpoint may answer with a bare array or with an object holding "groups". Any
        // non-empty list counts as drawn; an error or an empty list goes on to load the settings.
        Api.tournamentGroups(ctx, eventId) { res ->
            val ok = res as? Api.Res.Ok
            val drawn = ok?.array ?: ok?.json?.optJSONArray("groups")
            if (drawn != null && drawn.length() > 0) {
                // The drawn path skips settings and roster entirely. It also stops a refresh
                // spinner here, because loadRoster() will not run.
                alreadyDrawn = true; loaded = true; onStarted(); redraw(); refreshDone(); return@tournamentGroups
            }
            loadSettings()
        }
    }

    /** The event's own settings — then its stage formats and its roster. */
    private fun loadSettings(thenRefuse: String? = null) {
        // An optional message is handed to loadRoster(), which shows it once the new roster has
        // been laid out. start() uses this after a plan is rejected.
        Api.tournamentOne(ctx, eventId) { res ->
            if (res is Api.Res.Ok) settingsRead = true
            (res as? Api.Res.Ok)?.json?.let { json ->
                format = json.str("format")
                // Three states: null when the key is absent, otherwise the boolean it holds.
                visitLimitOn = if (json.has("visitLimitEnabled")) json.optBoolean("visitLimitEnabled", false) else null
                // Zero, a negative or a missing value becomes null, meaning no per-player limit.
                visitLimitPer = json.optInt("visitLimitPerPlayer", 0).takeIf { it > 0 }
                cricketEvening = (json.optJSONObject("gameConfig")?.optString("game_type") == "cricket")
            }
            // Started before the roster chain and answered on its own schedule. If it answers
            // after the roster, it redraws by itself; if before, the roster's redraw picks the
            // rows up.
            loadStageRows()
            (res as? Api.Res.Ok)?.json?.optJSONObject("gameConfig")?.let { cfg ->
                setsToWin = cfg.optInt("sets_to_win", cfg.optInt("setsToWin", 0)).coerceAtLeast(0)
                startRules = startRulesFromGameConfig(cfg)
                handicapOn = cfg.optBoolean("handicap", false)
                pre = presettingsOf(cfg)
                defaultLegs = eveningLegs(cfg)
                pairsEvening = cfg.optBoolean("pairs", false)
                // For example, rounds 5 gives 5, while rounds 1 or no swiss object gives null.
                swissRounds = cfg.optJSONObject("swiss")?.let { s -> s.optInt("rounds", 0).takeIf { r -> r >= 2 } }
            }
            if (pairsEvening) pairs.load { redraw() }
            // A message from the caller wins. Otherwise a failed settings read is reported once
            // the roster is shown, because the roster loads either way.
            loadRoster(thenRefuse ?: if (!settingsRead) "The event's settings did not load — open the draw again." else null)
        }
    }

    /** Per-stage legs loaded back so the summary can say what was saved, not what was guessed. */
    private fun loadStageRows() {
        Api.stageFormats(ctx, eventId) { res ->
            val json = (res as? Api.Res.Ok)?.json ?: return@stageFormats
            val stages = json.optJSONArray("stages") ?: return@stageFormats
            val sets = json.optBoolean("sets", false)
            // Entries that are not objects, or that have neither label nor key, are dropped. The
            // label falls back to the stage key.
            stageRows = (0 until stages.length()).mapNotNull { i ->
                val s = stages.optJSONObject(i) ?: return@mapNotNull null
                val label = s.str("label") ?: s.str("key") ?: return@mapNotNull null
                label to stageFormatText(
                    s.optInt("legsToWin", defaultLegs),
                    if (sets) s.optInt("setsToWin", 0) else 0)
            }
            // Redraws only when the screen has already left the skeleton. Before that, the
            // roster's reseed() redraw will include these rows.
            if (loaded) redraw()
        }
    }

    // --- The summary under the set-up card ----------------------------------

    /** The rows, then whatever genuinely changes behaviour. */
    private fun summary(): StartSummary = startSummary(
        stageRows, startRules, setsToWin > 0, handicapOn, cricketEvening, visitLimitOn, visitLimitPer)

    // Each summary row is a heading on the left and its value right-aligned, with the value taking
    // the remaining width.
    private fun summaryBlock() {
        if (!settingsRead) return // a summary built from assumed defaults is worse than no summary
        val summary = summary()
        body.addView(ctx.dsGroupLabel("Formats", 20))

        body.addView(ctx.uiSettingCard(listOf(
            ctx.column().apply {
                setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(14), ctx.dp(10))
                for ((heading, text) in summary.rows) {
                    addView(ctx.row(0, ctx.dp(12)).apply {
                        gravity = Gravity.TOP
                        setPadding(0, ctx.dp(3), 0, ctx.dp(3))
                        addView(ctx.label(heading, 13.5f, 0xFF8A94AD.toInt()), LinearLayout.LayoutParams(WRAP, WRAP))
                        addView(
                            ctx.label(text, 13.5f, 0xFFF2F5F9.toInt(), true)
                                .apply { gravity = Gravity.END },
                            LinearLayout.LayoutParams(0, WRAP, 1f))
                    }, LinearLayout.LayoutParams(MATCH, WRAP))
                }
                // Only the warning is drawn in red, below the rows. askStart() repeats the same
                // warning in its confirmation text.
                summary.warning?.let { w ->
                    addView(ctx.label(w, 13.5f, 0xFFF87171.toInt(), true)
                        .apply { setPadding(0, ctx.dp(8), 0, 0) })
                }
            })), LinearLayout.LayoutParams(MATCH, WRAP))
    }

    // Three requests run one after another: participants, registrations, then seeding ratings. A
    // failed request counts as empty, so failed participants still leave a roster built from
    // registrations.
    private fun loadRoster(thenRefuse: String? = null) {
        Api.tournamentParticipants(ctx, eventId) { res ->
            val parts = (res as? Api.Res.Ok)?.json?.optJSONArray("participants") ?: JSONArray()
            Api.eventRegistrations(ctx, eventId) { regRes ->
                val regs = (regRes as? Api.Res.Ok)?.json?.optJSONArray("registrations") ?: JSONArray()
                Api.eventSeedingRatings(ctx, eventId) { ratRes ->
                    val ratings = HashMap<String, Double?>()
                    (ratRes as? Api.Res.Ok)?.json?.optJSONArray("players")?.let { arr ->
                        for (i in 0 until arr.length()) {
                            val r = arr.optJSONObject(i) ?: continue
                            val uid = r.str("userId") ?: continue
                            // A player counts as rated only when "rated" is true and "average" is
                            // present. Every other case maps to null, which seeding treats as
                            // unrated.
                            ratings[uid] = if (r.optBoolean("rated", false) && !r.isNull("average"))
                                r.optDouble("average") else null
                        }
                    }
                    ratingsRead = true
                    loaded = true
                    val fresh = buildRoster(parts, regs, ratings)
                    // First load, or a reload after a rejected plan: the roster is replaced and
                    // reseeded with default legs, then any pending message is shown.
                    if (!refreshing) {
                        roster = fresh; reseed(keepLegs = false); if (thenRefuse != null) refuse(thenRefuse); return@eventSeedingRatings
                    }
                    // A refresh compares the old and new roster so the organiser's current draw is
                    // kept when nothing structural changed.
                    val diff = rosterDiff(roster, fresh)
                    // The draw is kept only when rosterDiff reports the same players and groups
                    // already exist. Otherwise a reseed keeps the leg counts but reshuffles
                    // everyone.
                    val reseeded = diff.same && groups.isNotEmpty()
                    roster = fresh
                    // An unchanged roster keeps the structure but still picks up
                    // edited names and levels.
                    if (reseeded) {
                        // Each group member is swapped for the fresh record with the same
                        // participantId, so renamed players and new averages show. A member
                        // missing from the fresh roster keeps its old record.
                        val byId = fresh.associateBy { it.participantId }
                        groups = groups.map { g -> g.map { byId[it.participantId] ?: it } }
                        redraw()
                    } else {
                        reseed(keepLegs = true)
                    }
                    // A pending error message takes priority over the refresh note.
                    if (thenRefuse != null) refuse(thenRefuse) else tell(drawRefreshNote(diff, reseeded))
                    refreshDone()
                }
            }
        }
    }

    // For example, participants [A with user u1] and registrations [u1 confirmed, u2 confirmed, u3
    // pending] give [A, a registration entry for u2].
    private fun buildRoster(
            parts: JSONArray,
            regs: JSONArray,
            ratings: Map<String, Double?>,
    ): List<DrawPlayer> {
        val out = ArrayList<DrawPlayer>()
        val seenUser = HashSet<String>()
        for (i in 0 until parts.length()) {
            val p = parts.optJSONObject(i) ?: continue
            // A participant without a status counts as active. Any other status, in any letter
            // case, leaves them out.
            if (!(p.str("status") ?: "active").equals("active", ignoreCase = true)) continue
            val pid = p.str("id") ?: continue
            val uid = p.str("userId")
            // Recording the user lets a confirmed registration for someone already in the roster
            // be skipped below.
            if (uid != null) seenUser.add(uid)
            out.add(DrawPlayer(pid, p.str("displayName") ?: "Player",
                uid, uid?.let { ratings[it] }, p.str("avatarUrl"), p.str("countryCode")))
        }
        for (i in 0 until regs.length()) {
            val reg = regs.optJSONObject(i) ?: continue
            // A registration needs status "confirmed". A missing status counts as not confirmed.
            if (!(reg.str("status") ?: "").equals("confirmed", ignoreCase = true)) continue
            val uid = reg.str("userId") ?: continue
            // add() returns false for a user already seen, which also removes duplicates between
            // registrations.
            if (!seenUser.add(uid)) continue
            // A registration has no participant id yet, so a synthetic id is made from the user
            // id. groupPlan() recognises it and sends the userId instead.
            out.add(DrawPlayer(regParticipantId(uid),
                reg.str("displayName") ?: reg.str("username") ?: "Player",
                uid, ratings[uid], reg.str("avatarUrl"), reg.str("countryCode")))
        }
        return out
    }

    // --- Structure ---------------------------------------------------------

    /**
     * (Re)build the structure. Keeps leg counts where group identity is stable
     * so quick edits after Reseed survive.
     */
    private fun reseed(keepLegs: Boolean) {
        val n = roster.size
        // Knockout or pairs formats, and rosters under 3, get no groups. groupsBlock() then
        // explains why.
        if (planless || n < 3) {
            groups = emptyList()
            redraw()
            return
        }
        val proposed = proposeGroupCount(n, pre.desiredGroupSize, pre.advancePerGroup)
        // The group count is capped at n / 3 and floored at 1. For example, n=10 with target 4
        // gives min(4, 3) = 3 groups, and n=4 gives 1 group.
        val target = if (proposed > 0) proposed else computeOfflineLeagueGroupCount(n)
        // Guarantee every group can field at least 3.
        val g = maxOf(1, minOf(target, n / 3))
        // By level: snake through the level ordering, unrated players last and
        // shuffled. Random: a single shuffle, split evenly.
        groups = if (mode == "by_level" && anyRated(roster)) {
            // Unrated players are shuffled and placed after everyone rated, so the snake places
            // them last.
            val withLevel = roster.filter { it.level != null }
            val noLevel = roster.filter { it.level == null }
            val order = orderByLevel(withLevel) + noLevel.shuffled()
            snakeDraftIntoGroups(order, g)
        } else {
            splitIntoBalancedGroups(roster.shuffled(), g)
        }
        // When keepLegs is true, the current legs list is handed over so that its values are kept
        // where possible for the new group count.
        val (newLegs) = preserveFirstToLegs(if (keepLegs) legs else null, groups.size, defaultLegs)
        legs = newLegs
        // Board numbers are always reset to the defaults, so custom numbering from the pencil is
        // lost on any reseed.
        boards = defaultBoardNumbers(groups.size)
        // Any pencil edit in progress refers to the old groups, so its index is cleared.
        pencil = -1
        armed = false
        redraw()
    }

    /** The baked-in validation; see [findDrawIssues]. */
    private fun issues(): List<DrawIssue> = findDrawIssues(groups, roster)

    // --- Redraw ------------------------------------------------------------

    private fun redraw() {
        // The whole screen is rebuilt from the fields on every call. Only the long-lived fields,
        // the pairs panel and the primary button carry over.
        body.removeAllViews()
        bar.visibility = View.GONE

        // Pairs evenings: how pairs work is a tap away from the title.
        val pairInfo: View? = if (pairsEvening) ctx.iconTap(R.drawable.ic_info, 0x99FFFFFF.toInt(), 44, 22) {
            pairs.helpSheet()
        }.also { it.contentDescription = "How pairs work" } else null
        val pageTitle = if (pairInfo != null)
            ctx.dsPageTitleWith("Draw", eventName, pairInfo) else ctx.dsPageTitle("Draw", eventName)
        body.addView(pageTitle, LinearLayout.LayoutParams(MATCH, WRAP))

        // Skeleton placeholders until the first data arrives.
        if (!loaded) {
            body.addView(ctx.uiSkeleton(72, 14), gap(16))
            body.addView(ctx.uiSkeleton(72, 16), gap(18))
            body.addView(ctx.uiSkeleton(52, 12), gap(12))
            body.addView(ctx.uiSkeleton(180, 16), gap(18))
            return
        }
        if (alreadyDrawn) {
            drawnBlock()
            return
        }

        // One summary — counts up top.
        val visits = buildList {
            // The player count always comes first, so visits has at least one entry and visits[0]
            // below is always present.
            add(roster.size.toString() to if (roster.size == 1) "player" else "players")
            if (!planless) add(groups.size.toString() to if (groups.size == 1) "group" else "groups")
            // A pairs evening counts its pairs.
            else if (pairsEvening && pairs.loaded) add(pairs.pairs.size.toString() to
                    if (pairs.pairs.size == 1) "pair" else "pairs")
        }
        // Two or more counts go into a numbers well. A players-only count, as on a knockout or
        // before the pairs load, is shown as a single meta line.
        if (visits.size >= 2) body.addView(ctx.dsNumbersWell(visits), gap(16))
        else {
            val r = ctx.row(0, 0)
            r.setPadding(ctx.dp(2), ctx.dp(12), ctx.dp(2), 0)
            r.addView(ctx.dsMeta(R.drawable.ic_people, "${visits[0].first} ${visits[0].second}"))
            body.addView(r, LinearLayout.LayoutParams(MATCH, WRAP))
        }

        // The child indexes before and after the setup block let columnsOf() move it, together
        // with the seeding block, into side-by-side columns.
        val setupHead = body.childCount
        setupBlock()
        val setupTail = body.childCount

        // With no plan there are no group cards, issues or Reseed, just the pairs organiser, the
        // seeding choice, an explanation and Start.
        if (planless) {
            // No structure to draw here: Start is the whole act, after pairs when the evening has them.
            if (pairsEvening) pairs.drawOrganizer(body)
            seedingBlock()
            body.addView(ctx.label(
                if (pairsEvening) "A doubles event: Start builds the bracket from the pairs above. " +
                        "Anyone still without a partner sits this one out."
                else "A knockout event: Start builds the bracket from these players, seeded " +
                        "${if (mode == "by_level") "by level." else "at random."} There is no group stage.",
                13.5f, 0xFF8A94AD.toInt()).apply { setPadding(ctx.dp(2), 0, ctx.dp(2), 0) },
                LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = ctx.dp(16) })
            summaryBlock()
            actionsBlock()
            return
        }

        seedingBlock()
        // groupsHead is taken before issuesBlock(), so on split tablets the issues card stays
        // below the two columns instead of inside one.
        val groupsHead = body.childCount

        issuesBlock()

        // Split tablets put the setup and seeding blocks side by side.
        if (ctx.tabletSplit()) columnsOf(setupHead, listOf(setupTail, groupsHead))

        groupsBlock()

        body.addView(ctx.label(
            "Start creates exactly these groups, with exactly these leg counts. " +
                "Reseed for a different draw before you start — after that the layout is the event.",
            13.5f, 0xFF8A94AD.toInt()).apply { setPadding(ctx.dp(2), 0, ctx.dp(2), 0) },
            LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = ctx.dp(16) })
        summaryBlock()
        actionsBlock()
    }

    // The draw can no longer be changed, so the only action replaces this screen with the live
    // event screen.
    private fun drawnBlock() {
        body.addView(ctx.card().apply {
            addView(ctx.row(0, ctx.dp(14)).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ctx.dsIconTile(R.drawable.ic_people, 0xFF9B6BFF.toInt(), 48, 26), LinearLayout.LayoutParams(ctx.dp(48), ctx.dp(48)))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ctx.label("The groups are already drawn", 15f, 0xFFF2F5F9.toInt(), true))
                    addView(ctx.label("This event has its groups and its matches. A draw happens once: to " +
                            "change who plays whom now, work with the boards.", 13.5f, 0xFF8A94AD.toInt())
                        .apply { setPadding(0, ctx.dp(4), 0, 0) })
                }, LinearLayout.LayoutParams(0, WRAP, 1f))
            }, LinearLayout.LayoutParams(MATCH, WRAP))
            addView(ctx.uiPrimary("Open the event") {
                // pop() then push() puts the live screen where the draw was, instead of stacking
                // it on top.
                nav?.pop(); nav?.push(LiveScreen(ctx, nav, eventId, eventName))
            }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = ctx.dp(16) })
        }, gap(16))
    }

    // --- The setup block (format, rules, group shape) -----------------------

    /** The setup block: format first, because it decides whether a draw happens at
     *  all and what stands around it; the group shape describes the draw that follows. */
    private fun setupBlock() {
        if (!settingsRead) return
        body.addView(ctx.dsGroupLabel("Format", 20))
        // This local value looks only at the format, without the pairs flag, and picks the trophy
        // icon for a straight knockout.
        val planless = shapeForFormat(format) == "playoff_only"
        body.addView(ctx.uiSettingCard(listOf(
            ctx.dsListRow(
                    ctx.dsIconTile(if (planless) R.drawable.ic_trophy else R.drawable.ic_board,
                        0xFF9B6BFF.toInt(), 48, 26)
                        .apply { layoutParams = LinearLayout.LayoutParams(ctx.dp(48), ctx.dp(48)) },
                    shapeLabel(format ?: "rr_ko"),
                    shapeHint(format ?: "rr_ko"),
                    chip = ctx.uiTertiary("Change") { formatSheet() }),
            ctx.dsListRow(
                    ctx.dsIconTile(R.drawable.ic_dart, 0xFF22D3EE.toInt(), 48, 26)
                        .apply { layoutParams = LinearLayout.LayoutParams(ctx.dp(48), ctx.dp(48)) },
                    if (setsToWin > 0) "First to $setsToWin sets" else "No sets",
                    if (setsToWin > 0) "Legs to win become legs to win a set"
                    else "Matches are played in legs",
                    chip = ctx.uiTertiary("Change") { setsSheet() }),
            ctx.dsListRow(
                    ctx.dsIconTile(R.drawable.ic_people, 0xFF9B6BFF.toInt(), 48, 26)
                        .apply { layoutParams = LinearLayout.LayoutParams(ctx.dp(48), ctx.dp(48)) },
                    "Match rules",
                    (startRulesChips(startRules, setsToWin > 0) + listOfNotNull(if (handicapOn) "Handicap" else null))
                        .joinToString(" · ").ifEmpty { "Alternate starts, no handicap" },
                    chip = ctx.uiTertiary("Change") {
                        // The callback only stores the returned rules and handicap flag and
                        // redraws.
                        ctx.openEventRulesSheet(eventId, startRules, handicapOn, setsToWin > 0) { r, hc ->
                            startRules = r; handicapOn = hc; redraw()
                        }
                    }))), LinearLayout.LayoutParams(MATCH, WRAP))

        // With handicap on, count the players who still have no handicap set.
        if (handicapOn) {
            // The first redraw with handicap on sends the request. Later redraws reuse the count,
            // and the reply redraws with it.
            if (!handicapAsked) {
                handicapAsked = true
                Api.eventHandicaps(ctx, eventId) { res ->
                    (res as? Api.Res.Ok)?.json?.let { json ->
                        var missing = 0
                        // Participants and registrations are counted together. An array that is
                        // absent is skipped.
                        for (key in listOf("participants", "registrations")) {
                            val arr = json.optJSONArray(key) ?: continue
                            for (i in 0 until arr.length()) {
                                val p = arr.optJSONObject(i) ?: continue
                                // A player is missing a handicap when startScore is absent or null
                                // and legs is 0 or less. For example, {legs: 0} counts, while
                                // {startScore: 301} does not.
                                val noScore = p.isNull("startScore") || !p.has("startScore")
                                if (noScore && p.optInt("legs", 0) <= 0) missing++
                            }
                        }
                        handicapMissing = missing
                        redraw()
                    }
                }
            }
            val missing = handicapMissing
            if (missing != null && missing > 0) {
                body.addView(ctx.label(
                    "Handicap is on — $missing " + (if (missing == 1) "player has" else "players have") +
                        " no handicap set. Set it with the HCP pill in Players.",
                    13.5f, 0xFFE0A800.toInt())
                    .apply { setPadding(ctx.dp(2), ctx.dp(10), ctx.dp(2), 0) })
            }
        } else {
            // Clearing both means that turning handicap on again sends a fresh request instead of
            // showing a stale count.
            handicapAsked = false
            handicapMissing = null
        }

        // A straight knockout has no groups to size.
        if (shapeForFormat(format) == "playoff_only") return
        // The fields are filled from pre only the first time. After that, each redraw keeps the
        // organiser's unsaved text.
        if (!sizeFilled) {
            sizeField.input.setText(pre.desiredGroupSize.toString())
            advanceField.input.setText(pre.advancePerGroup.toString())
            sizeFilled = true
        }
        body.addView(ctx.row(0, ctx.dp(12)).apply {
            gravity = Gravity.TOP
            for ((caption, field) in listOf(
                    "Per group" to sizeField,
                    "Go through" to advanceField)) {
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ctx.uiCaption(caption, top = 14))
                    addView(free(field), LinearLayout.LayoutParams(MATCH, WRAP))
                }, LinearLayout.LayoutParams(0, WRAP, 1f))
            }
        }, LinearLayout.LayoutParams(MATCH, WRAP))
        // The sentence shows the saved advance value, not what is currently typed, until Apply
        // succeeds.
        body.addView(ctx.label("Top ${pre.advancePerGroup} of each group play the knockout.",
            13.5f, 0xFF8A94AD.toInt())
            .apply { setPadding(ctx.dp(2), ctx.dp(8), 0, 0) })
        body.addView(ctx.uiSecondary("Apply group size") { applySizes() },
            LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = ctx.dp(12) })
    }

    /**
     * The format picker. A successful switch reseeds: the current draw was made
     * for the format it is replacing.
     */
    private fun formatSheet() {
        // An unknown format is treated as "rr_ko" for the checked row. While a change is pending,
        // the rows are shown disabled.
        val current = format ?: "rr_ko"
        ctx.uiFormSheet("Format") { sheet, close ->
            for (f in DRAW_FORMATS) sheet.addView(
                    ctx.uiRadioRow(
                        shapeLabel(f), shapeHint(f),
                        f == current, !busy) { close(); switchFormat(f) },
                    LinearLayout.LayoutParams(MATCH, WRAP))
        }
    }

    private fun setsSheet() {
        // Offers 0, 2, 3 and 4 sets. The current value is checked, and a tap closes the sheet
        // before saving.
        ctx.uiFormSheet("Sets") { sheet, close ->
            for (n in listOf(0, 2, 3, 4)) sheet.addView(
                    ctx.uiRadioRow(
                            if (n == 0) "No sets"
                            else "First to $n sets",
                            if (n == 0) "Matches are played in legs"
                            else "Each set is played to the match's legs",
                            n == setsToWin, !busy) { close(); switchSets(n) },
                    LinearLayout.LayoutParams(MATCH, WRAP))
        }
    }

    private fun switchSets(n: Int) {
        // Choosing the value already set sends nothing.
        if (busy || n == setsToWin) return
        busy = true
        Api.offlineSets(ctx, eventId, n) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> { setsToWin = res.json?.optInt("setsToWin", n) ?: n; redraw() }
                is Api.Res.Err -> { refuse(res.message); redraw() }
            }
        }
    }

    private fun switchFormat(f: String) {
        if (busy) return
        busy = true
        Api.offlineFormat(ctx, eventId, f) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> {
                    // The format the server reports wins. The draw is then rebuilt, because the
                    // old one was made for the previous format.
                    format = res.json?.str("format") ?: f
                    onStarted(); reseed(keepLegs = true)
                }
                is Api.Res.Err -> { refuse(res.message); redraw() }
            }
        }
    }

    private fun applySizes() {
        if (busy) return
        // Both fields are checked together so both errors can show at once. Nothing is sent unless
        // errs.ok.
        val errs = groupPresetErrors(sizeField.text, advanceField.text)
        sizeField.setError(errs.size); advanceField.setError(errs.advance)
        if (!errs.ok) return
        // Parsed only after validation has passed.
        val s = sizeField.text.trim().toInt(); val a = advanceField.text.trim().toInt()
        busy = true
        Api.eventGroupSettings(ctx, eventId, JSONObject()
            .put("desiredGroupSize", s).put("advancePerGroup", a)) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> { pre = GroupPresettings(s, a); onStarted(); reseed(keepLegs = true) }
                is Api.Res.Err -> { refuse(res.message); redraw() }
            }
        }
    }

    private fun seedingBlock() {
        body.addView(ctx.dsGroupLabel("Seeding", 20))
        val hasRatings = anyRated(roster)
        val options = listOf(Triple("by_level", "By level", null), Triple("random", "Random", null))
        val labels = options.map { it.second }
        val current = options.indexOfFirst { it.first == mode }
        // A mode not found in the options falls back to the first segment. Every tap reseeds with
        // the existing leg counts kept.
        body.addView(ctx.uiSegment(labels, maxOf(0, current)) {
            mode = options[it].first; reseed(keepLegs = true)
        }, LinearLayout.LayoutParams(MATCH, WRAP))
        body.addView(ctx.label("By level uses each player's offline average (5+ matches).",
            13.5f, 0xFF8A94AD.toInt())
            .apply { setPadding(ctx.dp(2), ctx.dp(8), ctx.dp(2), 0) })
        val unrated = roster.count { it.level == null }
        var note: String? = null
        // The note waits for the ratings reply, so an empty or still-loading roster shows no claim
        // about averages.
        if (ratingsRead && roster.isNotEmpty()) {
            note = when {
                // With no rated players at all, reseed() takes the random branch even in
                // "by_level" mode.
                !hasRatings -> "Nobody has 5+ offline matches yet — By level draws like Random."
                unrated == 1 -> "1 player has no offline average yet — they're drawn last."
                unrated > 1 -> "$unrated players have no offline average yet — they're drawn last."
                else -> null
            }
        }
        if (note != null) {
            body.addView(ctx.label(note, 13.5f, 0xFF8A94AD.toInt())
                .apply { setPadding(ctx.dp(2), ctx.dp(4), ctx.dp(2), 0) })
        }
    }

    private fun issuesBlock() {
        val found = issues()
        if (found.isEmpty()) return
        // Each issue becomes one sentence, and all of them are joined into a single paragraph on
        // the card.
        val lines = found.map { issue -> when (issue) {
            is DrawIssue.NotInAnyGroup -> {
                val names = issue.players.joinToString(", ") { it.name }
                "$names registered after the draw and ${if (issue.players.size == 1) "is" else "are"} in no group."
            }
            is DrawIssue.GroupTooSmall -> {
                // A group is named by its board number, falling back to its position plus one,
                // matching the title on its card.
                val tooSmall = boards.getOrNull(issue.groupIndex) ?: (1 + issue.groupIndex)
                "Group $tooSmall has only ${issue.size} — a group needs three."
            }
            is DrawIssue.LeftTheRoster -> {
                val gone = issue.players.joinToString(", ") { it.name }
                "$gone left the roster."
            }
        } }
        body.addView(ctx.card().apply {
            background = ctx.dsGlass(18, T.alpha(0xFFF87171.toInt(), 0.55), T.alpha(0xFFF87171.toInt(), 0.2))
            setPadding(ctx.dp(14), ctx.dp(14), ctx.dp(14), ctx.dp(14))
            addView(ctx.row(0, ctx.dp(14)).apply {
                gravity = Gravity.TOP
                addView(ctx.dsIconTile(R.drawable.ic_info, 0xFFF87171.toInt(), 44, 24),
                    LinearLayout.LayoutParams(ctx.dp(44), ctx.dp(44)))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ctx.label(if (lines.size == 1) "One thing to fix before you start"
                    else "${lines.size} things to fix before you start",
                        15f, 0xFFF87171.toInt(), true))
                    addView(ctx.label(lines.joinToString(" "), 13.5f, 0x99FFFFFF.toInt())
                        .apply { setPadding(0, ctx.dp(6), 0, 0) })
                }, LinearLayout.LayoutParams(0, WRAP, 1f))
            }, LinearLayout.LayoutParams(MATCH, WRAP))
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = ctx.dp(16) })
    }

    private fun groupsBlock() {
        // With Swiss rounds set, a round-one preview replaces the group cards. Several groups are
        // merged and sorted by level from high to low, so unrated players (null) come last.
        swissRounds?.let { rounds ->
            if (groups.isNotEmpty()) {
                swissBlock(rounds, if (groups.size == 1) groups[0] else groups.flatten().sortedByDescending { it.level })
                return
            }
        }
        // Explains an empty draw: either nobody is registered or there are fewer than three
        // players.
        if (groups.isEmpty()) {
            body.addView(ctx.uiPartEmpty(R.drawable.ic_people,
                if (roster.isEmpty()) "Nobody on the roster yet" else "Not enough players",
                if (roster.isEmpty()) "Confirmed sign-ups join the draw." else "A group needs at least three players."),
                gap(12))
            return
        }
        body.addView(ctx.row(0, ctx.dp(8)).apply {
            gravity = Gravity.TOP
            addView(ctx.dsCountHead("Groups", groups.size), LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(ctx.label("Number = board in the room", 12f, 0xFF8A94AD.toInt()),
                LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = ctx.dp(28) })
        }, LinearLayout.LayoutParams(MATCH, WRAP))
        // Tablets lay the cards out in rows: four across in the split layout, two otherwise.
        if (ctx.isTablet()) {
            // Cards go into rows of four or two. Short last rows are padded with blank cells, so
            // with 5 groups in rows of 2 the last row holds group 5 and one blank.
            val perRow = if (ctx.tabletSplit()) 4 else 2
            groups.withIndex().toList().chunked(perRow).forEachIndexed { rowIndex, chunk ->
                body.addView(ctx.row(0, ctx.dp(10)).apply {
                    gravity = Gravity.TOP
                    for (item in chunk) addView(groupCard(item.index, item.value),
                        LinearLayout.LayoutParams(0, WRAP, 1f))
                    repeat(perRow - chunk.size) { addView(View(ctx),
                        LinearLayout.LayoutParams(0, 1, 1f)) }
                }, gap(if (rowIndex == 0) 0 else 10))
            }
        } else {
            groups.forEachIndexed { i, g ->
                body.addView(groupCard(i, g), gap(if (i == 0) 0 else 10))
            }
        }
    }

    /**
     * Moves the body's children from [from] up to the last of [ends] into side-by-side
     * columns, one column per end index, placed where the first of them stood.
     */
    private fun columnsOf(from: Int, ends: List<Int>) {
        // For example, from=5 and ends=[8, 11] remove children 5 to 10. Column one gets the first
        // three, column two the next three, and the row of columns goes back in at index 5. This
        // relies on ends being ascending and each end being at least from.
        val moved = (from until ends.last()).map { body.getChildAt(it) }
        for (view in moved) body.removeView(view)
        val columns = ctx.row(0, ctx.dp(24))
        columns.gravity = Gravity.TOP
        var index = from
        var taken = 0
        for (end in ends) {
            val column = LinearLayout(ctx)
            column.orientation = LinearLayout.VERTICAL
            while (index < end) {
                column.addView(moved[taken])
                index++
                taken++
            }
            columns.addView(column, LinearLayout.LayoutParams(0, WRAP, 1f))
            index = end
        }
        body.addView(columns, from, LinearLayout.LayoutParams(MATCH, WRAP))
    }

    /** A preview of round one of a Swiss evening: its pairings and the Bye, if any. */
    private fun swissBlock(rounds: Int, seeded: List<DrawPlayer>) {
        // Pairings come from swissRoundOnePairs on the seeded order. The first-to line uses
        // defaultLegs, not the per-group legs.
        body.addView(ctx.uiSectionHead("Round 1"))
        body.addView(ctx.card().apply {
            setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(16), ctx.dp(12))
            addView(ctx.label("Swiss · Round 1 of $rounds · first to $defaultLegs", 12f, 0xFF8A94AD.toInt()))
            val (matches, bye) = swissRoundOnePairs(seeded)
            matches.forEachIndexed { i, (a, b) ->
                addView(ctx.label("${i + 1}.  ${a.name}  vs  ${b.name}", 14f, 0xFFF2F5F9.toInt())
                    .apply { setPadding(0, ctx.dp(8), 0, 0) })
            }
            bye?.let { player ->
                addView(ctx.label("${player.name} · Bye (a win, no match)", 13.5f, 0xFF8A94AD.toInt())
                    .apply { setPadding(0, ctx.dp(8), 0, 0) })
            }
        }, gap(8))
    }

    private fun groupCard(i: Int, g: List<DrawPlayer>): View {
        // A card turns red when the group has fewer than three players or holds someone no longer
        // on the roster, which matches the issues shown above.
        val bad = g.size < 3 || g.any { p -> roster.none { it.participantId == p.participantId } }
        return ctx.card().apply {
            setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(16), ctx.dp(12))
            if (bad) background = ctx.dsGlass(18, T.alpha(0xFFF87171.toInt(), 0.55), T.alpha(0xFFF87171.toInt(), 0.2))
            addView(ctx.row(0, ctx.dp(12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                // Board badge + group title, its size as a small drop, the legs as a quiet line.
                val board = boards.getOrNull(i) ?: (i + 1)
                addView(boardBadge(board, bad))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ctx.row(0, ctx.dp(8)).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(ctx.label("Group $board", 16f, if (bad) 0xFFF87171.toInt() else 0xFFF2F5F9.toInt(), true)
                            .apply { maxLines = 1 })
                        addView(countDrop(g.size))
                    })
                    addView(ctx.dsMeta(R.drawable.ic_target, "first to ${legs.getOrNull(i) ?: defaultLegs}"),
                        LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = ctx.dp(5) })
                }, LinearLayout.LayoutParams(0, WRAP, 1f))
                // The pencil opens one sheet that edits the board number, size and legs of this
                // group.
                addView(pencilTap(i))
            }, LinearLayout.LayoutParams(MATCH, WRAP))
            addView(View(ctx).apply { setBackgroundColor(T.alpha(Color.WHITE, 0.06)) },
                LinearLayout.LayoutParams(MATCH, maxOf(1, ctx.dp(0.5))).apply {
                    topMargin = ctx.dp(10); bottomMargin = ctx.dp(2)
                })
            g.forEachIndexed { n, p ->
                if (n > 0) addView(ctx.rowDivider())
                addView(playerRow(p), LinearLayout.LayoutParams(MATCH, WRAP))
            }
        }
    }

    private fun pencilTap(i: Int): View =
        ctx.iconTap(R.drawable.ic_edit, 0x99FFFFFF.toInt(), 48, 20) {
            openPencil(i) }.also { it.contentDescription = "Edit group" }

    /**
     * The pencil: renumber the group's board, resize it and set its legs in one sheet,
     * because a group's number is its board number.
     */
    private fun openPencil(i: Int) {
        // The three fields are filled from the group's current values each time, so stale text
        // from an earlier edit does not carry over.
        pencil = i
        pBoard.setError(null)
        pBoard.input.setText((boards.getOrNull(i) ?: (i + 1)).toString())
        pSize.input.setText(groups[i].size.toString())
        pLegs.input.setText((legs.getOrNull(i) ?: defaultLegs).toString())

        pencilSheet(i)
    }

    private fun pencilSheet(i: Int) {
        ctx.uiFormSheet("Group ${boards.getOrNull(i) ?: (i + 1)}") { sheet, close ->
            pencilClose = close
            sheet.addView(ctx.uiCaption("Group / board", top = 10))
            sheet.addView(free(pBoard), LinearLayout.LayoutParams(MATCH, WRAP))
            sheet.addView(ctx.row(0, ctx.dp(10)).apply {
                for ((caption, field) in listOf("Group size" to pSize, "First to" to pLegs)) {
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(ctx.uiCaption(caption, top = 12))
                        addView(free(field), LinearLayout.LayoutParams(MATCH, WRAP))
                    }, LinearLayout.LayoutParams(0, WRAP, 1f))
                }
            }, LinearLayout.LayoutParams(MATCH, WRAP))
            sheet.addView(ctx.label(
                "The group number is its board number. Change it and every group below moves by " +
                "the same difference — that's how a board the venue can't use is skipped. " +
                "Changing size moves players across the other groups.",
                13.5f, 0xFF8A94AD.toInt()).apply { setPadding(0, ctx.dp(10), 0, 0) })
            sheet.addView(ctx.uiPrimary("Apply") { applyPencil() },
                LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = ctx.dp(16) })
        }
    }

    private fun applyPencil() {
        val i = pencil
        // Returns quietly if the index no longer points at a group, for example after a refresh
        // reshaped the draw while the sheet was open.
        if (i < 0 || i >= groups.size) return
        // Text that is not a number becomes 0, which shiftBoardNumbers reports as BelowOne.
        val typedBoard = pBoard.text.trim().toIntOrNull() ?: 0
        // Board first, size second: the size edit redistributes players and so
        // rebuilds which group is which — renumbering a group you are about to
        // move would name the wrong one in the error.
        val slid = shiftBoardNumbers(boards, i, typedBoard)
        when (slid) {
            is BoardShift.BelowOne -> { pBoard.setError("Board numbers start at 1."); return }
            is BoardShift.TakenAbove -> {
                pBoard.setError("Board ${slid.number} already belongs to the group in position ${slid.position}.")
                return
            }
            is BoardShift.NotAfter -> {
                pBoard.setError("Boards go up the list: the group in position ${slid.position} " +
                    "has board ${slid.number}, so this one needs a higher number.")
                return
            }
            is BoardShift.TooHigh -> { pBoard.setError("Board numbers go up to 999."); return }
            is BoardShift.Ok -> Unit
        }

        // A blank or non-numeric size leaves the size alone, so only the board and legs change.
        val newSize = pSize.text.trim().toIntOrNull() ?: groups[i].size
        var nextGroups = groups
        if (newSize != groups[i].size) {
            nextGroups = applyGroupSizeEdit(groups, i, newSize)
            // applyGroupSizeEdit may add/remove groups; replace arrays then redraw.
        }
        // Resize legs to match the group count; unchanged groups keep their value.
        val legs2 = ArrayList(legs)
        while (legs2.size < nextGroups.size) legs2.add(defaultLegs)
        while (legs2.size > nextGroups.size) legs2.removeAt(legs2.size - 1)
        // The typed legs are clamped to 1..25, so 40 becomes 25 and blank text becomes
        // defaultLegs.
        legs2[i] = (pLegs.text.trim().toIntOrNull() ?: defaultLegs).coerceIn(1, 25)
        groups = nextGroups
        legs = legs2
        // The shifted board numbers are used only if the group count did not change. Otherwise
        // every board resets to the defaults.
        boards = if (nextGroups.size == slid.numbers.size) slid.numbers else defaultBoardNumbers(nextGroups.size)
        pencil = -1
        pencilClose?.invoke()
        pencilClose = null
        // The sheet closes and the draw is shown with the edit applied.
        armed = false
        redraw()
    }

    // Each player shows their offline average, or why there is none.
    private fun playerRow(p: DrawPlayer): View {
        val extra = roster.none { it.participantId == p.participantId }
        val lvl = p.level
        // A rated player's average is shown with one decimal in US format, so 52.0 appears as
        // "52.0" whatever the device locale.
        val avg = when {
            extra -> "left the roster"
            lvl == null -> "not rated"
            else -> "%.1f".format(Locale.US, lvl)
        }
        val avgColor = when {
            extra -> 0xFFF87171.toInt()
            lvl == null -> T.alpha(Color.WHITE, 0.22)
            else -> 0xFF8A94AD.toInt()
        }
        return ctx.row(0, ctx.dp(10)).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, ctx.dp(8), 0, ctx.dp(8))
            addView(ctx.faceWithFlag(p.name, 36, p.avatarUrl, p.countryCode))
            addView(ctx.label(p.name, 15f, if (extra) 0xFFF87171.toInt()
            else 0xFFF2F5F9.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
                LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(ctx.label(avg, 12f, avgColor))
        }
    }

    // --- Actions -------------------------------------------------------------

    private fun actionsBlock() {
        // The start gate: without a plan, the format's minimum roster; with one, a clean set of groups.
        val disabled = if (planless) busy || !settingsRead || roster.size < minToStart(format ?: "", pairsEvening)
            else issues().isNotEmpty() || groups.isEmpty() || busy || !settingsRead
        // Start is disabled while busy or before settings are read. With no plan it also needs the
        // format's minimum roster; otherwise it needs groups and no open issues.
        bar.removeAllViews()
        free(primary)
        // Split tablets put Reseed beside Start in the pinned bar. Elsewhere Reseed sits at the
        // end of the body.
        if (!planless && ctx.tabletSplit()) {
            // Split tablets: Reseed and Start share the pinned bar.
            val buttons = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(ctx.uiSecondary("Reseed") { reseed(keepLegs = true) },
                    LinearLayout.LayoutParams(ctx.dp(200), WRAP).apply { rightMargin = ctx.dp(16) })
                addView(primary, LinearLayout.LayoutParams(0, WRAP, 1f))
            }
            bar.addView(buttons, LinearLayout.LayoutParams(MATCH, WRAP))
        } else {
            bar.addView(primary, LinearLayout.LayoutParams(MATCH, WRAP))
            if (!planless) {
                // Without a group plan there is nothing to reseed.
                val reseedButton = ctx.uiSecondary("Reseed") { reseed(keepLegs = true) }
                body.addView(reseedButton, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = ctx.dp(16) })
            }
        }
        primary.setText("Start the event")
        // The button is always shown, and setReady only reflects whether the gate above allows a
        // start.
        primary.setReady(!disabled)
        bar.visibility = View.VISIBLE
    }

    // Start has two routes: a pairs sheet when some players still wait for a partner, otherwise a
    // plain confirmation.
    private fun askStart() {
        if (busy) return
        // Pairs evening: while anyone still waits for a partner, the pairs sheet runs first
        // and `start()` fires from it.
        if (pairsEvening && pairs.loaded && pairs.waiting().isNotEmpty()) {
            // The pairs sheet takes over the confirmation and calls start() itself.
            pairs.startSheet { start() }
            return
        }
        // Only the summary's warning is repeated at the button.
        val biting = summary().warning
        // The summary's warning, if any, is appended so the organiser sees it once more before
        // confirming.
        ctx.uiConfirmSheet("Start the event?",
            "Groups are fixed and the first matches go to the boards. There's no way back to the draw." +
            (biting?.let { " $it" } ?: ""),
            "Start", "Cancel", false) { start() }
    }

    private fun start() {
        if (busy) return
        busy = true
        armed = false
        primary.setBusy(true)
        // Knockout and pairs evenings send no plan. Otherwise the exact groups, legs and boards on
        // screen are sent.
        val plan = if (planless) null else groupPlan()
        Api.eventStartOfflineLeague(ctx, eventId, mode, plan) { res ->
            busy = false
            primary.setBusy(false)
            when (res) {
                is Api.Res.Ok -> {
                    // A missing matchCount reads as 0 in the message.
                    val n = res.json?.optInt("matchCount", 0) ?: 0
                    ctx.windowSnack("Under way — $n ${if (n == 1) "match" else "matches"} on the boards.")
                    onStarted()
                    // Navigates only if this screen is still on top, so a reply that arrives after
                    // the user has left does not replace another screen.
                    nav?.let { if (it.isTop(this)) { it.pop(); it.push(LiveScreen(ctx, it, eventId, eventName)) } }
                }
                is Api.Res.Err -> {
                    // Known error codes pick between the drawn state and a fresh reload. Any other
                    // error shows either the missing players or the server's message.
                    val code = res.body?.str("code")
                    when {
                        // Already drawn — show the drawn state.
                        code == "offline_league_start_structure_exists" ||
                        code == "offline_league_start_already_started_or_terminal" -> {
                            // The server already has a structure, so the drawn card is shown
                            // instead of letting the organiser try again.
                            alreadyDrawn = true; armed = false; onStarted(); redraw()
                            return@eventStartOfflineLeague
                        }
                        // The plan no longer fits the server's roster: read the event again,
                        // lay the draw out afresh and ask the organiser to check it.
                        code == "offline_league_start_plan_unknown_member" ||
                        code == "offline_league_start_plan_incomplete" -> {
                            // Reloads without setting refreshing, so loadRoster() takes the
                            // first-load path: it replaces the roster, reseeds with default legs,
                            // then shows this message.
                            loadSettings(thenRefuse = res.message +
                                " The event was read again and the groups laid out afresh — check them and start once more.")
                            return@eventStartOfflineLeague
                        }
                        else -> {
                            // Any missingPlayers entries are joined with commas and replace the
                            // server's message when there is at least one.
                            val missing = res.body?.optJSONArray("missingPlayers")?.let { arr ->
                                (0 until arr.length()).map { arr.optString(it) }.joinToString(", ")
                            }
                            refuse(if (missing.isNullOrEmpty()) res.message
                                    else "In no group: $missing.")
                        }
                    }
                }
            }
            // Runs after every reply, so the button's ready state and any changed flags show at
            // once.
            redraw()
        }
    }

    // Builds {"groups": [{"firstToLegs": 2, "boardNumber": 1, "members": [{"participantId": …} or
    // {"userId": …}]}, …]} in display order, falling back to defaultLegs and position-based
    // boards.
    private fun groupPlan(): JSONObject =
        JSONObject().put("groups", JSONArray().apply {
            groups.forEachIndexed { i, g ->
                // Registrations travel as userId, participants as participantId.
                val members = JSONArray().apply {
                    g.forEach { p ->
                        put(if (isRegistrationId(p.participantId))
                            JSONObject().put("userId", userIdFromRegistrationId(p.participantId))
                        else JSONObject().put("participantId", p.participantId))
                    }
                }
                put(JSONObject()
                    .put("firstToLegs", legs.getOrNull(i) ?: defaultLegs)
                    .put("boardNumber", boards.getOrNull(i) ?: (i + 1))
                    .put("members", members))
            }
        })

    // Full-width, content-height layout params with the given top margin in dp.
    private fun gap(dp: Int) = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = ctx.dp(dp) }

    /** The group number stands as the board that judges the group in the room — the count is its own drop. */
    private fun boardBadge(n: Int, bad: Boolean) = ctx.boardBadge(n, 44, bad)

    /** The group size, shown as a small pill beside the title. */
    private fun countDrop(n: Int): View = ctx.label(n.toString(), 10.5f, 0x99FFFFFF.toInt(), true).apply {
        // The size pill keeps a minimum width so one-digit counts do not collapse.
        gravity = Gravity.CENTER
        minWidth = ctx.dp(24)
        setPadding(ctx.dp(8), ctx.dp(2), ctx.dp(8), ctx.dp(2))
        // A very large corner radius rounds the ends into a pill, with a faint fill and a thin
        // stroke at least 1 px wide.
        background = GradientDrawable().apply { cornerRadius = ctx.dpf(999); setColor(T.alpha(Color.WHITE, 0.07)); setStroke(maxOf(1, ctx.dp(0.75)), T.alpha(Color.WHITE, 0.12)) }
        // Screen readers hear the count as "n players" instead of the bare number.
        contentDescription = "$n players"
    }
}
