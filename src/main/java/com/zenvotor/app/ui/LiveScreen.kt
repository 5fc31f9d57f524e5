/*
 * Runs an event's live page: it loads the event and its matches, then standings, groups, knockout
 * state, recap, golden legs and lucky-loser lines, and redraws the chosen tab. load fetches the
 * event first and then the matches. After that it starts six reads in parallel, whose shared
 * counter calls redraw once all six are back; loadGen drops answers that belong to an older load.
 * onShow starts a load, the poll, the board call and the socket subscription. onHide stops the
 * first two, and onRemoved also closes the socket. Helper builders call back into the public build
 * and refresh methods here, and every organiser action ends in a quiet, refreshing load.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.core.EV_LIVE
import com.zenvotor.app.core.EV_PLAYOFF
import com.zenvotor.app.core.EV_RESULTS
import com.zenvotor.app.core.EV_STANDINGS
import com.zenvotor.app.core.GridMatch
import com.zenvotor.app.core.GroupGrid
import com.zenvotor.app.Config
import com.zenvotor.app.core.BoardAuthority
import com.zenvotor.app.core.BoardRow
import com.zenvotor.app.core.offersBoardDoor
import com.zenvotor.app.core.boardLabel
import com.zenvotor.app.core.GroupEdit
import com.zenvotor.app.core.RoundRobinMatch
import com.zenvotor.app.core.RosterSeat
import com.zenvotor.app.core.groupRosterNames
import com.zenvotor.app.core.orderRoundRobin
import com.zenvotor.app.core.LiveAction
import com.zenvotor.app.core.goldenLegNotice
import com.zenvotor.app.core.goldenLegPending
import com.zenvotor.app.core.groupEdit
import com.zenvotor.app.core.groupLegs
import com.zenvotor.app.core.groupStageFinished
import com.zenvotor.app.core.mostCommonPositive
import com.zenvotor.app.core.readTournamentLegs
import com.zenvotor.app.core.eventShareable
import com.zenvotor.app.core.humanRecapFailure
import com.zenvotor.app.core.metricName
import com.zenvotor.app.core.metricValueLabel
import com.zenvotor.app.core.placeLabel
import com.zenvotor.app.core.placementBandName
import com.zenvotor.app.core.luckyLoserAvailable
import com.zenvotor.app.core.luckyLoserBusyQuestion
import com.zenvotor.app.core.luckyLoserCanStart
import com.zenvotor.app.core.luckyLoserAdvanceState
import com.zenvotor.app.core.LlRoundFormat
import com.zenvotor.app.core.llDefaultText
import com.zenvotor.app.core.llLegsStep
import com.zenvotor.app.core.llMineInMatch
import com.zenvotor.app.core.llRoundFormatText
import com.zenvotor.app.core.llRoundNote
import com.zenvotor.app.core.luckyLoserFeeInput
import com.zenvotor.app.core.luckyLoserFeeInputValue
import com.zenvotor.app.core.luckyLoserMineNo
import com.zenvotor.app.core.luckyLoserPhaseOf
import com.zenvotor.app.core.luckyLoserPillLabel
import com.zenvotor.app.core.luckyLoserRefusalText
import com.zenvotor.app.core.luckyLoserShowsTab
import com.zenvotor.app.core.luckyLoserStartHint
import com.zenvotor.app.core.luckyLoserStatusLabel
import com.zenvotor.app.core.luckyLoserStatusTone
import com.zenvotor.app.core.MatchStartMeta
import com.zenvotor.app.core.StartOutcome
import com.zenvotor.app.core.pickBoardId
import com.zenvotor.app.core.shouldAssignBoard
import com.zenvotor.app.core.shouldOpenOnBoard
import com.zenvotor.app.core.startOutcome
import com.zenvotor.app.core.startOutcomeText
import com.zenvotor.app.core.PodiumSeat
import com.zenvotor.app.core.bracketSlotName
import com.zenvotor.app.core.bullStageRound
import com.zenvotor.app.core.eveningFinished
import com.zenvotor.app.core.eveningTabFor
import com.zenvotor.app.core.finishedEveningTabs
import com.zenvotor.app.core.finishedHasBracket
import com.zenvotor.app.core.groupAdvance
import com.zenvotor.app.core.groupGridShows
import com.zenvotor.app.core.groupGridToggleShows
import com.zenvotor.app.core.groupStandingsBatchFallback
import com.zenvotor.app.core.groupStandingsBatchRows
import com.zenvotor.app.core.humanFinalizeFailure
import com.zenvotor.app.core.matchRowLegText
import com.zenvotor.app.core.matchRowWinner
import com.zenvotor.app.core.plannedPlayoffRounds
import com.zenvotor.app.core.playoffLadderLine
import com.zenvotor.app.core.podiumAverage
import com.zenvotor.app.core.podiumOf
import com.zenvotor.app.core.readGroupPresettings
import com.zenvotor.app.core.shouldOfferFinalize
import com.zenvotor.app.core.showsPlayoffTab
import com.zenvotor.app.core.LuckyLoserAvailable
import com.zenvotor.app.core.backToTournamentTitle
import com.zenvotor.app.core.liveRowIsNewer
import com.zenvotor.app.core.liveSocketAction
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.EventSocket
import com.zenvotor.app.net.str
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The live board of one event: its stage line, the matches on the boards and up next, the
 * standings, the results and the knockout bracket. The board evening a PIN opens lands here, as do
 * events in session or completed. It polls the live snapshot (PulseRunnable) and listens on the
 * event's socket; whoever may run the event enters a match's result from its row.
 */
class LiveScreen(
    ctx: Context,
    private val nav: Nav?,
    val eventId: String,
    private val eventName: String,
    override val parentTitle: String = "",
) : Screen(ctx) {

    /**
     * Cleared and refilled by every redraw; the header views above it are kept and only updated.
     */
    val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Starts with the name passed in; load replaces it with the event's own name once that is
     * present.
     */
    private val title = label(ctx, eventName.ifBlank { "Event" }, 22f, 0xFFF2F5F9.toInt())
    /**
     * Shows "Loading…" until the first answer. Load errors and the status line from
     * refreshStageText are written here too.
     */
    private val stage = label(ctx, "Loading…", 13f, 0x99FFFFFF.toInt())
    /**
     * Hidden until onBodyScrolled finds the stage line scrolled past; it then mirrors that line's
     * text.
     */
    private val sticky = label(ctx, "", 12f, 0x99FFFFFF.toInt()).apply { visibility = View.GONE }
    /**
     * Refilled by drawTabs from available() on every redraw.
     */
    private val tabs = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    /** The event's share pill, where the event may be shared. */
    private val share = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    /** Turns this device into one of the running evening's boards with the event's PIN, for those offersBoardDoor lets in. */
    private val boardDoor = label(ctx, "Run the boards on this device", 13f, 0xFF22D3EE.toInt()).apply {
        // Hidden until redraw finds an event in session that this device does not already run
        // boards for.
        setPadding(0, dp(ctx, 8), 0, 0); visibility = View.GONE; setOnClickListener { pinSheet() }
    }

    /** The event as last loaded; null before the first answer. */
    var event: JSONObject? = null
    /** Every match of the event by id, as last polled. */
    val liveById = LinkedHashMap<String, JSONObject>()
    /**
     * The event-wide standings. It doubles as the roster for the lucky-loser add rows, and as the
     * table onColumnHeaderClicked reverses when there are no groups.
     */
    private var standings: JSONArray? = null
    /**
     * The current tab key; drawTabs moves it onto a tab that is actually available.
     */
    private var tab = TAB_LIVE
    /** Whether the user picked the tab shown; a finished evening otherwise lands on its result. */
    private var picked = false
    /**
     * Groups in server order. A group's index here is the gi carried by the standings tables and
     * by onColumnHeaderClicked.
     */
    private var groups: List<JSONObject> = emptyList()
    /** Each group's standings rows by group id. */
    private var groupRows: Map<String, JSONArray> = emptyMap()
    /**
     * Id of the first stage whose stageType is "knockout", set by loadPlayoff. It is needed to
     * read the bracket and to close the evening.
     */
    private var koStageId: String? = null
    /**
     * Whether the playoff status read returned finished true; it feeds finished().
     */
    private var playoffFinished = false
    /** The knockout's bracket as the playoff stage reads it, its rounds still to come as open slots. */
    private var bracket: List<JSONObject>? = null
    /**
     * The final places, read only once finished() holds and set to null otherwise.
     */
    private var placements: JSONArray? = null
    /** The evening's lucky-loser lines, each with its pool. */
    private var llLines: List<JSONObject> = emptyList()
    /**
     * The night recap for a completed event, or {"error": text} when reading it failed; null for
     * any other status.
     */
    private var recap: JSONObject? = null
    /** The golden legs the groups' ties call for. */
    private var tieLegs: List<JSONObject> = emptyList()
    /**
     * Bumped by each load. Any answer carrying an older number is dropped, so a slow earlier load
     * cannot overwrite a newer one.
     */
    private var loadGen = 0

    /**
     * Whether the poll should keep going; onHide clears it.
     */
    var pulsing = false
    /**
     * Bound to the main looper, so the poll runs on the UI thread together with the views it
     * touches.
     */
    val pulseHandler = Handler(Looper.getMainLooper())
    var pulseGen = 0
    /**
     * The delay before the next poll, starting at PULSE_MS, which is 4 seconds.
     */
    var pulseWaitMs = PULSE_MS
    var finishPolledAt = 0L
    /**
     * Opened once in onShow and closed only in onRemoved, so the subscription survives hide and
     * show.
     */
    var liveSub: EventSocket.Subscription? = null
    /** The live and the finished match ids as load() last read them; the pulse reloads once its snapshot has drifted from them. */
    var loadedLive: List<String> = emptyList()
    var loadedDone: List<String> = emptyList()
    /**
     * A single runnable reused for the screen's lifetime, created on the first startPulse.
     */
    private var pulse: PulseRunnable? = null

    /** The header of the board evening a PIN opened carries its access token. */
    override val boardEventId: String? get() = eventId

    fun isEvent(id: String): Boolean = id == eventId

    /** Back from a match: show the boards again and refresh. */
    fun backToStage() {
        // Going back always lands on the Live tab, even after the user picked another.
        tab = TAB_LIVE
        load(true, refresh = true)
    }

    /** On the board device of this event: the board's next call pops the "Let's play!" card. */
    private val boardCall = BoardCall(ctx, eventId,
        { id -> nav?.push(WatchScreen(ctx, nav, eventId, id, "Board", eventName)) },
        { id -> nav?.push(TieLegScreen(ctx, nav, eventId, id, eventName)) },
        { load(true, refresh = true) })

    /**
     * The header views are fields of the screen, so redraw can update them without rebuilding this
     * column.
     */
    override fun view(): View {
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 24)) }
        col.addView(title)
        col.addView(stage)
        col.addView(share)
        col.addView(boardDoor)
        col.addView(tabs, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        col.addView(sticky)
        col.addView(body, LinearLayout.LayoutParams(-1, -2))
        // The whole column scrolls as one, header included, which is how the stage line can leave
        // the screen.
        val scroll = ScrollView(ctx).apply { addView(col) }
        // The stage line turns into a sticky note once it scrolls out of sight.
        val lp = Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>()
        val lp1 = Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>()
        scroll.setOnScrollChangeListener(BodyScrollListener(this, eventId, 0, 0, lp, lp1, sticky))
        // The tabs are drawn once before any data exists; redraw draws them again as answers
        // arrive.
        drawTabs()
        // The scroll is handed to boardCall.wrap, which returns the view the screen shows.
        return boardCall.wrap(scroll)
    }

    override fun onShow() {
        // A loud load: the stage line shows "Loading…" until the answer comes.
        load(false)
        startPulse()
        // When the board call fires its callback, the event reloads quietly.
        boardCall.start { load(true, refresh = true) }
        // Subscribes only once. A repeated onShow finds liveSub already set and keeps the same
        // socket.
        if (liveSub == null) liveSub = EventSocket.subscribe(ctx, eventId) { e ->
            when (liveSocketAction(e)) {
                // Any socket event other than NONE triggers a quiet full reload rather than
                // patching single rows.
                LiveAction.NONE -> Unit
                else -> load(true, refresh = true)
            }
        }
    }

    override fun onHide() {
        boardCall.stop()
        // Clearing the flag and removing the queued runnable stops the poll; the socket stays open
        // until onRemoved.
        pulsing = false
        pulse?.let { pulseHandler.removeCallbacks(it) }
    }

    override fun onRemoved() {
        // Stops the board call and the poll first, then closes the socket and clears it, so a
        // later onShow subscribes afresh.
        onHide()
        liveSub?.close(); liveSub = null
    }

    private fun startPulse() {
        pulsing = true
        pulseGen++
        val p = pulse ?: PulseRunnable(this, ctx.applicationContext).also { pulse = it }
        // Removing the runnable before posting it keeps one poll in flight, however often onShow
        // runs.
        pulseHandler.removeCallbacks(p)
        pulseHandler.postDelayed(p, pulseWaitMs)
    }

    /** Loads the event, its matches and its standings, then redraws. */
    fun load(quiet: Boolean, refresh: Boolean = false) {
        // g pins this load's generation, and each nested callback checks it before touching any
        // state.
        val g = ++loadGen
        // Only a load that is neither quiet nor a refresh shows "Loading…"; reloads keep the
        // current line until new text comes.
        if (!quiet && !refresh) stage.text = "Loading…"
        Api.tournamentOne(ctx, eventId) { r ->
            if (g != loadGen) return@tournamentOne
            // On an error the old content stays drawn; only the stage line shows the message.
            if (r !is Api.Res.Ok) {
                stage.text = (r as? Api.Res.Err)?.message ?: "Could not load the event."
                return@tournamentOne
            }
            // The event may arrive wrapped under "tournament" or as the body itself.
            val ev = r.json?.optJSONObject("tournament") ?: r.json
            event = ev
            // The title takes the server's name only when one is present; otherwise it keeps the
            // name it had.
            ev?.let { e -> str(e, "name")?.let { title.text = it } }
            Api.tournamentMatches(ctx, eventId) { m ->
                if (g != loadGen) return@tournamentMatches
                (m as? Api.Res.Ok)?.json?.optJSONArray("matches")?.let { arr ->
                    liveById.clear()
                    // Rows are keyed by matchId, else by id, and rows with neither are dropped. A
                    // failed matches read leaves the previous rows in place, because clear() runs
                    // only when an array came.
                    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o -> (str(o, "matchId") ?: str(o, "id"))?.let { liveById[it] = o } }
                }
                // These two id lists are what the poll compares its snapshot against to decide on
                // a reload.
                loadedLive = liveById.filterValues { str(it, "status") == "in_progress" }.keys.toList()
                loadedDone = liveById.filterValues { str(it, "status") == "completed" }.keys.toList()
                // The table, each group's standings and, once the bracket is drawn, its state and the places.
                var pending = 6
                // Six reads follow: final standings, groups, playoff, recap, golden legs and lucky
                // losers. Each path calls tick exactly once, and the sixth call redraws. A newer
                // load makes the generation check fail first, so pending is never decremented and
                // a stale load never redraws.
                fun tick() { if (g == loadGen && --pending == 0) redraw() }
                // A failed read leaves the standings null, and the single-table view then shows
                // "No standings yet.".
                Api.tournamentFinalStandings(ctx, eventId) { s ->
                    standings = (s as? Api.Res.Ok)?.json?.optJSONArray("standings")
                    tick()
                }
                loadGroups { tick() }
                // loadPlayoff reads liveById, which was refilled just above, so it sees this
                // load's knockout rows.
                loadPlayoff { tick() }
                // A closed evening's recap: its places and its best in each board.
                if (ev?.let { str(it, "status") } != "completed") { recap = null; tick() }
                else Api.tournamentNightRecap(ctx, eventId) { n ->
                    recap = (n as? Api.Res.Ok)?.json ?: (n as? Api.Res.Err)?.let { JSONObject().put("error", humanRecapFailure(it.reason, it.code)) }
                    tick()
                }
                // A failed golden-leg read empties the list rather than keeping the last one; the
                // lucky-loser read below does the same.
                Api.tieLegs(ctx, eventId) { t ->
                    tieLegs = (t as? Api.Res.Ok)?.json?.optJSONArray("tieLegs")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
                    tick()
                }
                Api.luckyLosers(ctx, eventId) { l ->
                    llLines = (l as? Api.Res.Ok)?.json?.optJSONArray("luckyLosers")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
                    tick()
                }
            }
        }
    }

    /** The groups, then all their standings in one read; where the batch read is missing, the standings each group carries. */
    private fun loadGroups(then: () -> Unit) {
        // The groups may arrive as a bare array or under "groups"; a failed read gives no groups.
        Api.tournamentGroups(ctx, eventId) { r ->
            val arr = (r as? Api.Res.Ok)?.let { it.array ?: it.json?.optJSONArray("groups") }
            groups = arr?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
            // With no groups there are no per-group rows, and the batch standings call is skipped.
            if (groups.isEmpty()) { groupRows = emptyMap(); then(); return@tournamentGroups }
            // One batch call covers every group id; group objects without an id are left out of
            // it.
            Api.groupStandingsAll(ctx, eventId, groups.mapNotNull { str(it, "id") }) { s ->
                groupRows = when {
                    // An Ok answer that groupStandingsBatchRows cannot read also gives an empty
                    // map.
                    s is Api.Res.Ok -> groupStandingsBatchRows(s.json) ?: emptyMap()
                    // Only error codes the fallback helper accepts switch to the standings each
                    // group object carries; any other error leaves no group rows.
                    s is Api.Res.Err && groupStandingsBatchFallback(s.code) ->
                        groups.mapNotNull { g -> str(g, "id")?.let { id -> g.optJSONArray("standings")?.let { id to it } } }.toMap()
                    else -> emptyMap()
                }
                then()
            }
        }
    }

    /** The knockout stage's state and, once the evening is finished, the places from its bracket. */
    private fun loadPlayoff(then: () -> Unit) {
        // With no knockout row among the matches, the finished flag, places and bracket reset, and
        // no stage is read.
        if (liveById.values.none { isKnockout(it) }) { playoffFinished = false; placements = null; bracket = null; then(); return }
        Api.tournamentStages(ctx, eventId) { r ->
            val arr = (r as? Api.Res.Ok)?.let { it.array ?: it.json?.optJSONArray("stages") }
            // The first stage whose stageType is "knockout" is taken as the playoff.
            koStageId = arr?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
                ?.firstOrNull { str(it, "stageType") == "knockout" }?.let { str(it, "id") }
            // Without a knockout stage, the chain ends here and reports done.
            val stageId = koStageId ?: run { then(); return@tournamentStages }
            // The bracket may arrive bare or under "matches". A failed read sets it to null, and
            // the Bracket tab then falls back to the knockout rows in liveById.
            Api.playoffBracket(ctx, eventId, stageId) { b ->
                bracket = (b as? Api.Res.Ok)?.let { it.array ?: it.json?.optJSONArray("matches") }?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
                Api.playoffStatus(ctx, eventId, stageId) { st ->
                    playoffFinished = (st as? Api.Res.Ok)?.json?.optBoolean("finished") == true
                    // Places are read only once finished() holds, which needs the playoffFinished
                    // just set or a completed event.
                    if (!finished()) { placements = null; then(); return@playoffStatus }
                    Api.tournamentFinalPlacement(ctx, eventId) { p ->
                        placements = (p as? Api.Res.Ok)?.json?.optJSONArray("placements")
                        then()
                    }
                }
            }
        }
    }

    /**
     * A row without a revision counts as revision 0.
     */
    fun liveRev(m: JSONObject): Long = m.optLong("rev", 0L)

    /** Whether an incoming revision of a row replaces the one held. */
    fun takeRow(id: String, known: Long, incoming: Long): Boolean = liveById.containsKey(id) && liveRowIsNewer(known, incoming)

    /**
     * Merges polled rows over the held ones by id, adding ids not seen before, then redraws at
     * once.
     */
    fun applyLiveRows(b: Map<String, JSONObject>) {
        liveById.putAll(b)
        redraw()
    }

    /** Every match of the evening is decided. */
    fun eveningDone(): Boolean = liveById.isNotEmpty() && liveById.values.all { str(it, "status") == "completed" }

    /**
     * Anything but an explicit true, including an event not yet loaded, means the viewer may not
     * manage it.
     */
    private fun canManage(): Boolean = event?.optBoolean("canManage", false) == true

    /** The evening is over once it is closed or its final is played. */
    private fun finished(): Boolean = eveningFinished(event?.let { str(it, "status") }, playoffFinished)

    /** The tabs this board draws: a finished evening's result tabs, else the live ones, the bracket once it has matches. */
    private fun available(): List<String> {
        // ko is the number of knockout rows among the matches; it decides whether the Bracket tab
        // shows and whether a finished evening has a bracket.
        val ko = liveById.values.count { isKnockout(it) }
        // A finished evening gets the result tabs the helper picks, narrowed to those this screen
        // has names for.
        return if (finished()) finishedEveningTabs(finishedHasBracket(ko > 0, koStageId != null, true, event?.let { str(it, "format") }), hasStandings = true)
            .filter { it in TAB_NAMES }
        else TAB_NAMES.keys.filter { it != EV_PLAYOFF || showsPlayoffTab(ko, false) }.filter { it != LL_TAB || luckyLoserShowsTab(canManage(),
            event?.let { str(it, "status") } == "in_session", ko > 0, llLines.isNotEmpty(), llLines.any { it.optBoolean("announced") },
            llLines.any { it.optBoolean("generated") }, event?.let { str(it, "format") }) }
    }

    private fun drawTabs() {
        tabs.removeAllViews()
        val av = available()
        // For a finished evening, eveningTabFor chooses the tab and honours one the user picked.
        // Otherwise a tab that is no longer available falls back to Live.
        tab = if (finished()) eveningTabFor(tab, picked, true, av) else tab.takeIf { it in av } ?: EV_LIVE
        for (key in av) {
            tabs.addView(label(ctx, TAB_NAMES.getValue(key), 14f, if (key == tab) 0xFFF2F5F9.toInt() else 0x66FFFFFF).apply {
                setPadding(0, dp(ctx, 6), dp(ctx, 18), dp(ctx, 6))
                // A tap marks the choice as picked, so a finished evening keeps it instead of
                // jumping to its result tab.
                setOnClickListener { tab = key; picked = true; drawTabs(); redraw() }
            })
        }
    }

    private fun redraw() {
        // The body is cleared first, so with no event yet it simply stays empty.
        body.removeAllViews()
        val ev = event ?: return
        // The tabs are redrawn every time, since the available set can change with each load.
        drawTabs()
        share.removeAllViews()
        // The authority is built from the signed-in user and the event's organiser, organisation,
        // mode, type and visibility, plus whether the user takes part. isQuick stays null when the
        // event does not carry it.
        val door = BoardAuthority(Config.userId(ctx), false, str(ev, "organizerId"), str(ev, "organizationId"), str(ev, "mode"), str(ev, "offlineTournamentType"),
            str(ev, "visibility"), str(ev, "myParticipantId") != null, if (ev.has("isQuick")) ev.optBoolean("isQuick") else null)
        // The board door shows only in session, on a device not yet running this event's boards,
        // and where offersBoardDoor admits the user.
        boardDoor.visibility = if (str(ev, "status") == "in_session" && !Config.runsBoardsOf(ctx, eventId) && offersBoardDoor(door)) View.VISIBLE else View.GONE
        // The share pill is rebuilt on each redraw, and only for events that eventShareable
        // allows.
        if (eventShareable(ev)) share.addView(ctx.shareEventPill(eventId, str(ev, "name") ?: eventName), LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 8) })
        val live = liveById.values.filter { str(it, "status") == "in_progress" }
        // lives counts every match, and is the denominator of "N of M played".
        val lives = liveById.size
        val sig = Ref.ObjectRef<String>().apply { element = "" }
        StageTextRefresh(this, ev, parentTitle, live.size, live, Ref.IntRef(), liveById.values.count { str(it, "status") == "completed" },
            Ref.IntRef(), lives, sig, {}, null, Ref.IntRef(), stage).invoke()
        // mine is "" for a viewer with no participant id; every check below treats "" as having no
        // match of one's own.
        val mine = str(ev, "myParticipantId") ?: ""
        // Only a manager gets tappable rows, for every match not yet completed; for anyone else
        // the list is empty.
        val creditable = ArrayList(if (canManage()) liveById.values.filter { str(it, "status") != "completed" } else emptyList())
        when (tab) {
            TAB_LIVE -> {
                // Live shows the open matches that are not knockout; knockout matches belong to
                // the Bracket tab.
                val open = liveById.filterValues { str(it, "status") != "completed" && !isKnockout(it) }
                val places = roundRobinPlaces(open.values)
                // Live rows come first, then the rest by round-robin place. For example, places
                // {a:2, b:0} with neither live put b before a. A match without a place sorts as 0.
                val b = LinkedHashMap(open.toList().sortedWith(compareBy({ str(it.second, "status") != "in_progress" }, { places[it.first] ?: 0 })).toMap())
                // next0 is the index of the first row that is not live, which the section marks
                // "Next up"; it is null when every row is live.
                val next0 = b.values.indexOfFirst { str(it, "status") != "in_progress" }.takeIf { it >= 0 }
                RowsSectionBuilder(this, 0, b, parentTitle, ev, "On the boards and up next", live.size, creditable, next0, null, emptyList(), mine)
                    .invoke(body) { redraw() }
                // A golden leg still to play is up next too: its notice opens the leg, and "Every match is played." waits for it.
                val golden = tieLegs.filter { goldenLegPending(true, str(it, "status")) }.onEach { tieLegNotice(it) }
                // The empty note also waits for pending golden legs, so a tie-break still to play
                // keeps "Every match is played." off.
                if (b.isEmpty() && golden.isEmpty()) body.addView(label(ctx, if (eveningDone()) "Every match is played." else "No matches yet.", 13f, 0x99FFFFFF.toInt()))
            }
            TAB_STANDINGS -> {
                // A finished evening's podium and close button sit above the tables.
                if (finished()) finishBlock(ev)
                // Without group rows, the event-wide standings form the one table, which has no
                // group index.
                val tables = if (groupRows.isEmpty()) listOf(Triple<Int?, String, JSONArray?>(null, "STANDINGS", standings))
                    // The viewer's own group comes first.
                    else groups.indices.sortedWith(GroupsBlockComparator(JSONArray(groups), liveById.values.firstOrNull { mine.isNotEmpty() && str(it, "stage") == "group" &&
                        mine in listOf(str(it, "player1Id"), str(it, "player2Id")) }?.let { str(it, "groupId") }))
                        .mapNotNull { gi -> val g = groups[gi]; str(g, "id")?.let { id -> groupRows[id]?.let { Triple<Int?, String, JSONArray?>(gi, str(g, "name") ?: "Group ${gi + 1}", it) } } }
                // gi is null for the event-wide table; the group extras below need it and are
                // skipped without it.
                for ((gi, name, arr) in tables) {
                    val g = gi?.let { groups[it] }
                    // The group settings link shows only to managers, and passes the group's
                    // current row count as its size.
                    if (g != null && canManage()) body.addView(label(ctx, "Group settings", 12f, 0xFF22D3EE.toInt()).apply {
                        setPadding(0, dp(ctx, 10), 0, 0)
                        setOnClickListener { groupSettings(ev, g, arr?.length() ?: 0) }
                    })
                    // The grid toggle appears only where the helper allows it for this many rows.
                    // The choice is remembered on the context and read again on the redraw.
                    if (g != null && arr != null && groupGridToggleShows(false, false, arr.length())) {
                        val grid = ctx.groupGridPicked()
                        body.addView(label(ctx, if (grid) "Show the table" else "Show the grid", 12f, 0x99FFFFFF.toInt()).apply {
                            setPadding(0, dp(ctx, 10), 0, 0)
                            setOnClickListener { ctx.rememberGroupGrid(!grid); redraw() }
                        })
                    }
                    // A golden leg the group's tie calls for: its notice, opening the leg.
                    tieLegs.filter { g != null && str(it, "groupId") == str(g, "id") && str(it, "status") != "cancelled" }.forEach { tieLegNotice(it) }
                    // head is the index of the next view added, the table's column header, which
                    // gets the click handler below.
                    val head = body.childCount
                    // A group draws as a grid when that is picked and allowed, otherwise as a
                    // StandingsTable. A null from fill means nothing was drawn, and the note shows
                    // instead.
                    if (g != null && arr != null && groupGridShows(ctx.groupGridPicked(), false, false, arr.length())) groupGrid(ev, g, name, arr)
                    else if (arr == null || StandingsTable(ctx).fill(body, arr, name) == null) body.addView(label(ctx, "No standings yet.", 13f, 0x99FFFFFF.toInt()))
                    else body.getChildAt(head)?.setOnClickListener(ColumnHeaderClickListener(ArrayList(), 0, body, 0, this,
                        LinkedHashMap(liveById), liveById.values.toList(), stage, eventId, Ref.ObjectRef(), gi, ev))
                }
            }
            TAB_RESULTS -> {
                recap?.let { recapBlock(it) }
                // Completed matches, in the order FinishedComparator gives.
                val done = liveById.values.filter { str(it, "status") == "completed" }.sortedWith(FinishedComparator())
                if (done.isEmpty()) body.addView(label(ctx, "No results yet.", 13f, 0x99FFFFFF.toInt()))
                // Each result is built with its index, so the first one draws the "Results" head
                // with the total.
                done.forEachIndexed { i, m ->
                    MatchSectionBuilder(this, null, i, 0, false, Ref.IntRef(), Ref.IntRef(), Ref.IntRef(), mine, 0, m, eventId,
                        done, null, done.size).invoke(body) { redraw() }
                }
            }
            LL_TAB -> luckyLoserTab(mine)
            TAB_PLAYOFF -> {
                // The bracket's slots, each drawn match as its latest live row.
                val ko = bracket?.map { m -> (str(m, "matchId") ?: str(m, "id"))?.let { liveById[it] } ?: m } ?: liveById.values.filter { isKnockout(it) }
                // The distinct round numbers, ascending; a row without a round counts as round 1.
                val rounds = ko.map { it.optInt("round", 1) }.distinct().sorted()
                // The rounds still to come are counted from the first round's matches.
                val planned = plannedPlayoffRounds(ko.count { it.optInt("round", 1) == rounds.firstOrNull() }, rounds.size)
                // Before any knockout row exists, the tab holds one note. Otherwise the ladder
                // line that the helper builds from the planned rounds heads it.
                if (ko.isEmpty()) body.addView(label(ctx, "The bracket is drawn once the groups are done.", 13f, 0x99FFFFFF.toInt()))
                else body.addView(label(ctx, playoffLadderLine(planned), 12f, 0x99FFFFFF.toInt()))
                // ri is the round's index from 0. planned − ri == 2 flags the second-to-last
                // round, e.g. ri 1 of 3 planned. Within a round, the first match by position
                // carries the head.
                rounds.forEachIndexed { ri, round ->
                    ko.filter { it.optInt("round", 1) == round }.sortedBy { it.optInt("position", 0) }.forEachIndexed { pos, m ->
                        KnockoutSectionBuilder(this, bullStageRound(ri + 1, planned), bullStageRound(planned - 2, planned), planned - ri == 2, m, eventId,
                            pos, ri, planned, null, null, mine).invoke(body) { redraw() }
                    }
                }
            }
        }
    }

    /** A golden leg's notice, opening the leg of its group. */
    private fun tieLegNotice(leg: JSONObject) {
        // The tie's player names in order; entries without a display name are skipped.
        val names = leg.optJSONArray("players")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { p -> str(p, "displayName") } } }
        // Server statuses fold into three: "live" counts as in progress, and anything unknown
        // counts as pending.
        val status = when (str(leg, "status")) { "completed" -> "completed"; "in_progress", "live" -> "in_progress"; else -> "pending" }
        // No notice is drawn when the helper returns null for this state.
        goldenLegNotice(true, status, names?.getOrNull(0), names?.getOrNull(1), if (leg.isNull("boardNumber")) null else leg.optInt("boardNumber"), names)?.let { n ->
            body.addView(ctx.goldenLegNoticeView(n) { ctx.openTieLegOfGroup(nav, eventId, str(leg, "groupId"), eventName, canManage()) },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
        }
    }

    private fun isKnockout(m: JSONObject) = str(m, "stage") == "knockout"

    /**
     * The name comes from the embedded player object, else from the flat playerNName field.
     * bracketSlotName is also told whether the match is still open.
     */
    private fun sideName(m: JSONObject, side: Int): String =
        bracketSlotName(m.optJSONObject("player$side")?.let { str(it, "displayName") } ?: str(m, "player${side}Name"), str(m, "status") != "completed")

    /**
     * Legs won by side 1 or 2; 0 when the legs object or that side is missing.
     */
    private fun legs(m: JSONObject, side: Int): Int = m.optJSONObject("legs")?.optInt("player$side") ?: 0

    /**
     * Null when the legs object lacks this side, so a match without legs shows no score.
     */
    private fun score(m: JSONObject, side: Int): String? =
        m.optJSONObject("legs")?.let { if (it.has("player$side")) matchRowLegText(legs(m, side), side, winner(m), legs(m, 1), legs(m, 2)) else null }

    /**
     * The winner as a side number. Callers treat 0 as no winner yet and 1 or 2 as the winning
     * side.
     */
    private fun winner(m: JSONObject): Int =
        matchRowWinner(str(m, "status") == "completed", str(m, "winnerId"), str(m, "player1Id"), str(m, "player2Id"), legs(m, 1), legs(m, 2))

    /** A group as its wallchart: each pairing's cell, those going through marked, a cell opening its match. */
    private fun groupGrid(ev: JSONObject, g: JSONObject, name: String, arr: JSONArray) {
        // How many go through: the group's own setting, else the event presetting's
        // advancePerGroup.
        val go = groupAdvance({ g.opt(it) }, readGroupPresettings { ev.opt(it) }.advancePerGroup)
        // Rows ranked 1 through go are marked as going through; e.g. go 2 marks ranks 1 and 2, and
        // rank 0 never counts.
        val rows = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { r ->
            GroupGridRow(str(r, "participantId") ?: "", str(r, "participantName") ?: "", r.optInt("rank"), r.optInt("rank") in 1..go, null,
                "${r.optInt("wins")}-${r.optInt("losses")}", r.optInt("totalPoints"), false, r.optBoolean("isMe"), "${r.optInt("legsWon")}-${r.optInt("legsLost")}")
        }
        // Every match of this group, in any status, becomes input for a grid cell.
        val played = liveById.values.filter { str(it, "groupId") == str(g, "id") }.map { m ->
            GridMatch(str(m, "matchId") ?: str(m, "id") ?: "", str(m, "status") ?: "pending", str(m, "player1Id"), str(m, "player2Id"),
                legs(m, 1), legs(m, 2), null, null, m.optBoolean("golden"), str(m, "winnerId"))
        }
        body.addView(glSectionHead(ctx, name))
        // The screen width in dp minus 32, which is the column's 16dp side padding on each side.
        val width = ctx.resources.displayMetrics.let { it.widthPixels / it.density - 32.0 }
        // A tapped cell opens that match's page.
        body.addView(ctx.groupGridView(rows, GroupGrid(rows.map { it.participantId }, played), width) { openResult(it) }, LinearLayout.LayoutParams(-1, -2))
    }

    /** Participant ids out of the draw once the knockout is drawn: not in it, or beaten there; by the group they played in. */
    private fun outOfTheDraw(): Map<String, String> {
        val ko = liveById.values.filter { isKnockout(it) }
        // Before any knockout match exists, nobody is out of the draw.
        if (ko.isEmpty()) return emptyMap()
        val inKo = ko.flatMap { listOfNotNull(str(it, "player1Id"), str(it, "player2Id")) }.toSet()
        // The loser of each decided knockout match is the other side: 3 − 1 = 2 and 3 − 2 = 1.
        val beaten = ko.filter { winner(it) != 0 }.mapNotNull { str(it, "player${3 - winner(it)}Id") }.toSet()
        // Each group player maps to their group's name, or "" if the group is unknown. A player
        // found in several group matches keeps the group of the last one.
        return liveById.values.filter { str(it, "stage") == "group" }.flatMap { m -> listOf(1, 2).mapNotNull { side -> str(m, "player${side}Id")?.let { it to m } } }
            .filter { (pid, _) -> pid !in inKo || pid in beaten }
            .associate { (pid, m) -> pid to (groups.firstOrNull { str(it, "id") == str(m, "groupId") }?.let { str(it, "name") } ?: "") }
    }

    /** Each lucky-loser line: its pool, and for the organiser the sign-up to open, the players to add and the draw to start. */
    private fun luckyLoserTab(mine: String) {
        // A line's entries as objects; a missing array gives an empty list.
        val entriesOf = { l: JSONObject -> l.optJSONArray("entries").let { a -> (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) } } }
        // Works out which line number, if any, the viewer belongs to, from every line's number,
        // phase and entry statuses.
        val mineNo = luckyLoserMineNo(llLines.map { l -> Triple(l.optInt("no", 1), str(l, "phase") ?: "", entriesOf(l).map { (str(it, "participantId") ?: "") to (str(it, "status") ?: "") }) }, mine.ifEmpty { null })
        for (l in llLines) {
            val no = l.optInt("no", 1)
            val phase = luckyLoserPhaseOf(str(l, "phase"), l.optBoolean("enabled"), l.optBoolean("announced"), l.optBoolean("generated"))
            // Each line's heading marks the viewer's own line.
            body.addView(glSectionHead(ctx, luckyLoserPillLabel(no, phase, mineNo == no)))
            val entries = entriesOf(l)
            entries.forEach { e ->
                body.addView(LinearLayout(ctx).apply {
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    addView(label(ctx, str(e, "name") ?: "", 14f, 0xFFF2F5F9.toInt()), LinearLayout.LayoutParams(0, -2, 1f))
                    addView(uiStatusChip(ctx, luckyLoserStatusLabel(str(e, "status")), luckyLoserStatusTone(str(e, "status"))))
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
            }
            // Registered entries are what count toward the minimum needed to start the draw.
            val registered = entries.count { str(it, "status") == "registered" }
            // The viewer's own match of this line, while it is undecided.
            liveById.values.filter { str(it, "stage") == "lucky_loser" && it.optInt("luckyLoserNo", 1) == no && llMineInMatch(mine.ifEmpty { null }, str(it, "player1Id"), str(it, "player2Id"), str(it, "winnerId")) }
                .forEach { m -> body.addView(label(ctx, "Your match: ${sideName(m, 1)} – ${sideName(m, 2)}", 14f, 0xFF4ADE80.toInt(), bold = true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) }) }
            // A player still in the main event may sign up now, to play it once knocked out.
            val me = entries.firstOrNull { mine.isNotEmpty() && str(it, "participantId") == mine }
            // The helper answers "offer" or "signed"; any other answer draws nothing here.
            when (luckyLoserAdvanceState(phase == "signup", mine.ifEmpty { null }, mine in outOfTheDraw(), me?.let { str(it, "status") }, me?.optBoolean("advance") == true,
                me?.takeIf { it.has("stillPlaying") }?.optBoolean("stillPlaying"))) {
                "offer" -> body.addView(uiPrimary(ctx, "Join if I'm out") { Api.luckyLoserMine(ctx, eventId, "register", no, advance = true) { r -> llRefused(r); load(true, refresh = true) } },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
                "signed" -> body.addView(label(ctx, "Signed up · you play it if you're knocked out", 13f, 0xFF4ADE80.toInt()))
            }
            // Each round's match length for the organiser: the night's format unless set here, a leg more or less a tap.
            val fmt = l.optJSONObject("formats")
            // Match lengths show only to managers, and only when the line carries formats.
            if (canManage() && fmt != null) {
                // The default line states where the night's format comes from, with its legs and
                // sets.
                body.addView(label(ctx, llDefaultText(str(fmt, "from"), fmt.optInt("legsToWin"), fmt.optInt("setsToWin")), 12f, 0x99FFFFFF.toInt()))
                val rounds = fmt.optJSONArray("rounds")
                for (i in 0 until (rounds?.length() ?: 0)) {
                    // getJSONObject throws on an entry that is not an object, unlike the opt reads
                    // elsewhere.
                    val o = rounds!!.getJSONObject(i)
                    // Each round's format; its custom and locked flags feed the note and the step
                    // buttons.
                    val r = LlRoundFormat(o.optInt("playersInRound"), str(o, "label") ?: "", o.optInt("legsToWin"), o.optInt("setsToWin"), o.optBoolean("custom"), o.optBoolean("locked"))
                    body.addView(LinearLayout(ctx).apply {
                        gravity = android.view.Gravity.CENTER_VERTICAL
                        // The round note, when the helper gives one, is appended after a dash.
                        addView(label(ctx, "${r.label} · ${llRoundFormatText(r.legsToWin, r.setsToWin)}" + (llRoundNote(r, l.optBoolean("generated"))?.let { " — $it" } ?: ""), 13f), LinearLayout.LayoutParams(0, -2, 1f))
                        // Locked rounds get no step buttons. Each button sends only its own round,
                        // keyed by the round's player count, with its sets unchanged.
                        if (!r.locked) for ((word, delta) in listOf("−1 leg" to -1, "+1 leg" to 1)) addView(dsOutlinePill(ctx, word, 0xFFF2F5F9.toInt()) {
                            // A step the helper refuses gives null, and nothing is sent.
                            llLegsStep(r.legsToWin, delta)?.let { n ->
                                Api.luckyLoserFormats(ctx, eventId, JSONObject().put(r.playersInRound.toString(), JSONObject().put("legsToWin", n).put("setsToWin", r.setsToWin)), no) { x -> llRefused(x); load(true, refresh = true) }
                            }
                        })
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
                }
            }
            // The rest of a line is for a manager during sign-up only.
            if (!canManage() || phase != "signup") continue
            // The hint compares the registered count with minPlayers, which is 2 when the line
            // carries none.
            body.addView(label(ctx, luckyLoserStartHint(registered, l.optInt("minPlayers", 2)), 12f, 0x99FFFFFF.toInt()))
            // The entry fee as the organiser types it (12 or 12,50); an empty field plays it without one.
            val fee = EditText(ctx).apply { hint = "Entry fee"; setText(luckyLoserFeeInputValue(if (l.isNull("feeMinor")) null else l.optInt("feeMinor"))) }
            body.addView(fee, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            body.addView(uiSecondary(ctx, "Set the entry fee") {
                // luckyLoserFeeInput gives -1 for input it cannot read; any other value goes to
                // the server as the minor amount.
                val minor = luckyLoserFeeInput(fee.text.toString())
                if (minor == -1) ctx.windowSnack(luckyLoserRefusalText("lucky_loser_fee_invalid", ""), 0xFFF87171.toInt())
                else Api.luckyLoserFee(ctx, eventId, minor, null, no) { r -> llRefused(r); load(true, refresh = true) }
            }, LinearLayout.LayoutParams(-1, -2))
            // A line can be deleted only while its draw is not yet generated.
            if (!l.optBoolean("generated")) body.addView(uiSecondary(ctx, "Delete lucky loser $no") {
                Api.luckyLoserDelete(ctx, eventId, no) { r -> llRefused(r); load(true, refresh = true) }
            }, LinearLayout.LayoutParams(-1, -2))
            // The draw button shows only when the helper agrees, given the registered count, the
            // minimum and the generated flag.
            if (luckyLoserCanStart(registered, l.optInt("minPlayers", 2), l.optBoolean("generated"))) body.addView(uiPrimary(ctx, "Draw the lucky loser") {
                Api.luckyLoserStart(ctx, eventId, null, false, no) { r -> llRefused(r); load(true, refresh = true) }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            // Players to add: out of the draw first, then still playing, then those who said no or were taken out.
            val pool = entries.associate { (str(it, "participantId") ?: "") to (str(it, "status") ?: "") }
            val out = outOfTheDraw()
            // The roster is the event-wide standings; rows lacking an id or a name become "" in
            // that place.
            val roster = (0 until (standings?.length() ?: 0)).mapNotNull { standings!!.optJSONObject(it) }.map { (str(it, "participantId") ?: "") to (str(it, "participantName") ?: "") }
            val free = luckyLoserAvailable(roster, pool, out.keys)
            // Free players whose pool status is declined or cancelled make up the third list.
            val withdrew = free.filter { pool[it.participantId] in setOf("declined", "cancelled") }
            // The line number rides on the holder's tag, and the add rows read it back when
            // tapped.
            val holder = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; tag = no }
            val lp = LinearLayout.LayoutParams(-1, -2)
            val search = EditText(ctx).apply { hint = "Add a player" }
            // Each keystroke rebuilds the rows through the watcher, from the same three lists as
            // the first render below.
            search.addTextChangedListener(LlSignupTextWatcher(holder, free.filter { it.knockedOut && it !in withdrew }, free.filter { !it.knockedOut && it !in withdrew }, withdrew, out, this, lp))
            body.addView(search, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            body.addView(holder, LinearLayout.LayoutParams(-1, -2))
            // The first render uses an empty query, so every candidate shows.
            llSignupRenderAddRows(holder, free.filter { it.knockedOut && it !in withdrew }, free.filter { !it.knockedOut && it !in withdrew }, withdrew, out, this, lp, "")
        }
        // A new line is offered only when no line is in sign-up and still undrawn.
        if (canManage() && llLines.none { str(it, "phase") == "signup" && !it.optBoolean("generated") }) body.addView(uiSecondary(ctx, "Open a lucky loser") {
            Api.luckyLoserCreate(ctx, eventId) { r ->
                if (r is Api.Res.Err) { llRefused(r); return@luckyLoserCreate }
                // After a successful create, the line is enabled and announced in a second call; a
                // failed create stops before it.
                Api.luckyLoserEnableAndAnnounce(ctx, eventId) { a -> llRefused(a); load(true, refresh = true) }
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
    }

    /** Adds someone from outside the event to lucky loser [no] by their first and last name. */
    fun llAddOutsider(no: Int, first: String, last: String) {
        // Shows a refusal snack, then reloads quietly in either case.
        Api.luckyLoserAddOutsider(ctx, eventId, JSONObject().put("firstName", first).put("lastName", last), no) { r -> llRefused(r); load(true, refresh = true) }
    }

    /** A lucky-loser refusal in the organiser's words; nothing for a success. */
    fun llRefused(r: Api.Res) {
        // luckyLoserRefusalText receives both the error's reason and the server's message.
        if (r is Api.Res.Err) ctx.windowSnack(luckyLoserRefusalText(r.reason, r.message), 0xFFF87171.toInt())
    }

    /** Adds [pid] to lucky loser [no]; a player still busy tonight is added once the organiser confirms. */
    fun llAdd(no: Int, pid: String, name: String, confirmBusy: Boolean = false) {
        Api.luckyLoserAdmin(ctx, eventId, "add", pid, no, confirmBusy) { r ->
            val ask = (r as? Api.Res.Err)?.let { luckyLoserBusyQuestion(it.reason, name, eventName) }
            // A refusal the helper reads as busy becomes a confirm sheet, and agreeing calls again
            // with confirmBusy true.
            if (ask != null) uiConfirmSheet(ctx, "Add $name?", ask, "Add anyway", "Not now", false) { llAdd(no, pid, name, true) }
            else llRefused(r)
            // The reload runs on every answer, before any confirmation is given.
            load(true, refresh = true)
        }
    }

    /** The closed evening's result board: each player's place and how far they came, then the best of the night by each board. */
    private fun recapBlock(r: JSONObject) {
        // A recap that failed to load shows only its error text.
        str(r, "error")?.let { body.addView(label(ctx, it, 13f, 0x99FFFFFF.toInt())); return }
        val places = r.optJSONArray("placements")
        body.addView(glSectionHead(ctx, "The night"))
        // Each place shows its label, shared or not, then the name and how far they came.
        for (i in 0 until (places?.length() ?: 0)) places!!.optJSONObject(i)?.let { p ->
            body.addView(label(ctx, "${placeLabel(p.optInt("place"), p.optBoolean("shared"))} · ${str(p, "displayName") ?: ""} · ${placementBandName(str(p, "band"))}", 14f, 0xFFF2F5F9.toInt()))
        }
        val boards = r.optJSONArray("boards")
        // Each board shows its metric's name, the holder and the formatted value.
        for (i in 0 until (boards?.length() ?: 0)) boards!!.optJSONObject(i)?.let { b ->
            body.addView(label(ctx, "${metricName(str(b, "metric"))} · ${str(b, "displayName") ?: ""} · ${metricValueLabel(str(b, "metric"), b.optDouble("value"))}", 13f, 0x99FFFFFF.toInt()))
        }
    }

    /** A played knockout match for its organiser: open it, or take its result back (with the later rounds its winner reached). */
    private fun resetSheet(m: JSONObject) {
        val id = str(m, "matchId") ?: str(m, "id") ?: return
        val winnerId = str(m, "winnerId")
        // later is true when the winner already appears in a higher-round knockout match, so the
        // reset has to undo those rounds too.
        val later = liveById.values.any { isKnockout(it) && it.optInt("round") > m.optInt("round") && winnerId != null && winnerId in listOf(str(it, "player1Id"), str(it, "player2Id")) }
        uiFormSheet(ctx, "${sideName(m, 1)} vs ${sideName(m, 2)}") { sheet, close ->
            sheet.addView(uiSecondary(ctx, "Open the match") { close(); openResult(id) }, LinearLayout.LayoutParams(-1, -2))
            // Only the label changes with later; the same flag goes to the reset call.
            sheet.addView(uiPrimary(ctx, if (later) "Reset with the later rounds" else "Reset this match") {
                Api.bracketResetMatch(ctx, eventId, id, later) { r ->
                    close()
                    if (r is Api.Res.Err) ctx.windowSnack(r.message, 0xFFF87171.toInt())
                    load(true, refresh = true)
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        }
    }

    /** Asks for the event's PIN; once it opens, this device runs the evening's boards and hears their calls. */
    private fun pinSheet() {
        // The PIN field takes digits only, and the text sent is trimmed.
        val pin = EditText(ctx).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = "PIN" }
        uiFormSheet(ctx, "Run the boards here") { sheet, close ->
            sheet.addView(pin, LinearLayout.LayoutParams(-1, -2))
            sheet.addView(uiPrimary(ctx, "Open the boards") {
                // On success the board call starts and the event reloads. Otherwise the server's
                // message, or a wait of retryAfter seconds, shows on the field.
                Api.eventPin(ctx, eventId, title.text.toString(), pin.text.toString().trim()) { ok, retryAfter, message ->
                    if (ok) { close(); boardCall.start { load(true, refresh = true) }; load(true, refresh = true) }
                    else pin.error = message ?: "Too many tries — wait $retryAfter s."
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
        }
    }

    /** Each group's matches laid out round robin (circle order, back-to-back games spread apart), as their places in the evening. */
    private fun roundRobinPlaces(open: Collection<JSONObject>): Map<String, Int> = open.groupBy { str(it, "groupId") }.values.flatMap { ms ->
        val fixtures = ms.map { RoundRobinMatch(str(it, "matchId") ?: str(it, "id") ?: "", sideName(it, 1), sideName(it, 2), it.optInt("position"), str(it, "status") == "cancelled") }
        // The group's standings rows seat its roster; a group with no rows gives no seats.
        val rows = str(ms[0], "groupId")?.let { groupRows[it] }
        val seats = (0 until (rows?.length() ?: 0)).mapNotNull { rows!!.optJSONObject(it) }
            .mapIndexed { i, r -> RosterSeat(str(r, "participantId"), str(r, "displayName"), i, r.optBoolean("withdrawn")) }
        // Groups are laid out one after another, and the flattened index becomes each match's
        // place. For example, two matches in group A and then three in group B give places 0–1 and
        // 2–4.
        orderRoundRobin(fixtures, groupRosterNames(fixtures, ms.associate { (str(it, "matchId") ?: str(it, "id") ?: "") to (str(it, "player1Id") to str(it, "player2Id")) }, seats))
    }.withIndex().associate { it.value.id to it.index }

    /** The organiser's settings of one group: its board, its match length and how many go through; only changed fields are sent. */
    private fun groupSettings(ev: JSONObject, g: JSONObject, size: Int) {
        val gid = str(g, "id") ?: return
        val played = liveById.values.filter { str(it, "groupId") == gid }
        // A key that is absent or JSON null reads as null, not 0.
        fun num(o: JSONObject, k: String) = if (o.has(k) && !o.isNull(k)) o.optInt(k) else null
        val boardWas = num(g, "boardNumber")
        // Current legs: the group's own value, else the most common positive legsToWin among its
        // matches, else the event's.
        val legsWas = groupLegs({ g.opt(it) }, mostCommonPositive(played.mapNotNull { num(it, "legsToWin") }) ?: readTournamentLegs { ev.opt(it) })
        val advanceWas = groupAdvance({ g.opt(it) }, readGroupPresettings { ev.opt(it) }.advancePerGroup)
        // Three number fields, prefilled with the current values in the order groupEdit reads
        // them: board, legs, going through.
        val fields = listOf("Board" to boardWas, "First to (legs)" to legsWas, "Players going through" to advanceWas).map { (hint, was) ->
            EditText(ctx).apply { inputType = InputType.TYPE_CLASS_NUMBER; this.hint = hint; setText(was?.toString() ?: "") }
        }
        uiFormSheet(ctx, str(g, "name") ?: "Group") { sheet, close ->
            fields.forEach { sheet.addView(it, LinearLayout.LayoutParams(-1, -2)) }
            sheet.addView(uiPrimary(ctx, "Save") {
                // The group counts as locked once the helper reads its match statuses as a
                // finished group stage.
                val locked = groupStageFinished(listOf(played.map { str(it, "status") ?: "" }))
                // groupEdit compares each field with its current value. It either refuses with a
                // reason, shown on the first field, or gives just the changed fields to send.
                when (val edit = groupEdit(fields[0].text.toString(), boardWas, fields[1].text.toString(), legsWas, fields[2].text.toString(), advanceWas, size, locked)) {
                    is GroupEdit.Refused -> fields[0].error = edit.why
                    is GroupEdit.Body -> Api.groupSettings(ctx, eventId, gid, JSONObject(edit.fields.mapValues { it.value ?: JSONObject.NULL })) { r ->
                        if (r is Api.Res.Ok) { close(); load(true, refresh = true) } else fields[0].error = (r as? Api.Res.Err)?.message ?: "Could not save."
                    }
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
            // A group none of whose matches has begun may be deleted.
            if (played.all { str(it, "status") == "pending" && !it.has("openedOnBoardAt") }) sheet.addView(uiSecondary(ctx, "Delete this group") {
                // Deletion shows only while every match is pending and none has been opened on a
                // board.
                Api.groupDelete(ctx, eventId, gid) { r ->
                    if (r is Api.Res.Ok) { close(); load(true, refresh = true) } else fields[0].error = (r as? Api.Res.Err)?.message ?: "Could not delete."
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        }
    }

    /** The finished evening's podium from its places, and for its organiser the close while it is still open. */
    private fun finishBlock(ev: JSONObject) {
        // A local copy of placements, so every read below works on the same array.
        val arr = placements
        val seats = (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }.map { PodiumSeat(it.optInt("place"), str(it, "displayName") ?: "") }
        // Averages are keyed by display name, the same key the podium seats carry.
        val avg = (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }.associate { (str(it, "displayName") ?: "") to it.optDouble("average") }
        // No podium is drawn when podiumOf finds none among the seats.
        podiumOf(seats)?.let { p ->
            body.addView(ctx.podiumRow(p, { s, size -> ctx.faceWithFlag(s.name, size, null, null) }, { s -> podiumAverage(avg[s.name]) }),
                LinearLayout.LayoutParams(-1, dp(ctx, 230)).apply { bottomMargin = dp(ctx, 12) })
        }
        val stageId = koStageId
        // The close button needs a knockout stage id and the helper's go-ahead, which weighs
        // management rights, playoff state and status.
        if (stageId != null && shouldOfferFinalize(canManage(), playoffFinished, str(ev, "status"))) {
            body.addView(uiPrimary(ctx, "Close the evening") {
                Api.finalizePlayoffStage(ctx, eventId, stageId) { r ->
                    if (r is Api.Res.Err) ctx.windowSnack(humanFinalizeFailure(r.reason, r.code), 0xFFF87171.toInt())
                    // Reloads on failure as well as on success.
                    load(true, refresh = true)
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 12) })
        }
    }

    /** One section of match rows under [label]: live rows first, the next one marked, results entered from a row. */
    fun buildRowsSection(
        i: Int, b: LinkedHashMap<String, JSONObject>, backUrl: String, pin: JSONObject, label: String, playing: Int,
        creditable: ArrayList<JSONObject>, next0: Int?, addEmail: Int?, meta: List<Any?>, mine: String,
        layout: LinearLayout, onChange: () -> Unit,
    ) {
        // An empty section draws nothing, not even its head.
        if (b.isEmpty()) return
        // The head counts live matches, e.g. "On the boards and up next · 2 live".
        layout.addView(glSectionHead(ctx, if (playing > 0) "$label · $playing live" else label))
        val rows = b.values.mapIndexed { n, m ->
            val id = str(m, "matchId") ?: str(m, "id") ?: ""
            // The board label comes from the name and number; a JSON null number counts as no
            // number.
            val board = boardLabel(str(m, "boardName"), if (m.isNull("boardNumber")) null else m.optInt("boardNumber"))
            // The note joins the board, "Next up" and "Your match" with " · ". n == next0 marks
            // the first row that is not live.
            val note = listOfNotNull(board, if (n == next0) "Next up" else null,
                if (mine.isNotEmpty() && (str(m, "player1Id") == mine || str(m, "player2Id") == mine)) "Your match" else null).joinToString(" · ")
            // A row can be tapped only when its id is in creditable, which is empty for anyone who
            // cannot manage.
            val tap: (() -> Unit)? = if (creditable.any { (str(it, "matchId") ?: str(it, "id")) == id }) { { enterResult(m, onChange) } }
                else null
            ctx.glMatchRow(sideName(m, 1), sideName(m, 2), score(m, 1), score(m, 2), note.ifEmpty { null },
                live = str(m, "status") == "in_progress", winner = winner(m), onTap = tap)
        }
        layout.addView(glGroup(ctx, rows, 14), LinearLayout.LayoutParams(-1, -2))
    }

    /** One finished match as a result row; [rank] numbers it when given. */
    fun buildMatchSection(
        rank: Int?, i: Int, group: Int, banner: Boolean, balanceLoaded: Ref.IntRef, balanceCredits: Ref.IntRef,
        balanceSpent: Ref.IntRef, mine: String, callsign: Int, m: JSONObject, pin: String, prefillMatches: List<JSONObject>,
        next0: Int?, allDone: Int?, layout: LinearLayout, onChange: () -> Unit,
    ) {
        // Only the first result draws the head. Its total is allDone, or the list size when
        // allDone is null.
        if (i == 0) layout.addView(glSectionHead(ctx, "Results · ${allDone ?: prefillMatches.size}"))
        val id = str(m, "matchId") ?: str(m, "id") ?: ""
        val note = ArrayList<String>()
        val tv = label(ctx, "", 12f, 0x99FFFFFF.toInt())
        // Managers tap to edit the result; everyone else opens the match page.
        val row = ctx.glMatchRow(sideName(m, 1), sideName(m, 2), score(m, 1), score(m, 2), null, winner = winner(m),
            onTap = if (canManage()) { { enterResult(m, onChange) } } else { { openResult(id) } })
        layout.addView(glGroup(ctx, listOf(row), 14), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
        if (mine.isNotEmpty() && (str(m, "player1Id") == mine || str(m, "player2Id") == mine)) note.add("Your match")
        // The note view is added only if the refresh left text in it.
        NoteTextRefresh(this, m, pin, callsign, note, Ref.ObjectRef(), onChange, tv).invoke()
        if (tv.text.isNotEmpty()) layout.addView(tv)
    }

    /** One knockout match, headed by its round's name on the round's first match. */
    fun buildKnockoutSection(
        roundTitle: String, quarters: String, semis: Boolean, match: JSONObject, pin: String, position: Int, roundIndex: Int,
        roundCount: Int, rank: Int?, next0: Int?, email: String, layout: LinearLayout, onChange: () -> Unit,
    ) {
        // Position 0 is the round's first match, which carries the round's head.
        if (position == 0) layout.addView(glSectionHead(ctx, roundTitle))
        val id = str(match, "matchId") ?: str(match, "id") ?: ""
        // Taps: a manager enters an open match's result or gets the reset sheet for a played one.
        // Others can only open a played match.
        val done = str(match, "status") == "completed"
        // A slot of a round still to come is no match yet: nothing opens from it.
        val tap: (() -> Unit)? = if (id.isEmpty()) null else if (canManage() && !done) { { enterResult(match, onChange) } } else if (canManage()) { { resetSheet(match) } }
            else if (done) { { openResult(id) } } else null
        // The last round, at roundIndex roundCount − 1, is tagged "Final".
        layout.addView(glGroup(ctx, listOf(ctx.glMatchRow(sideName(match, 1), sideName(match, 2), score(match, 1), score(match, 2),
            if (roundIndex == roundCount - 1) "Final" else null, live = str(match, "status") == "in_progress", winner = winner(match), onTap = tap)), 14),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
    }

    /** Shows the stage line as a sticky note while it is scrolled out of sight. */
    fun onBodyScrolled(
        counted: String, cpR: Int, cpC: Int, lp: Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>,
        lp1: Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>, sticky: TextView, v: View, scrollX: Int, scrollY: Int,
        oldScrollX: Int, oldScrollY: Int,
    ) {
        // "Past" means scrolled further than the stage line's bottom edge, measured in the
        // scrolled column's coordinates.
        val past = scrollY > stage.bottom
        // The text is copied on every scroll, so the sticky note always matches the latest stage
        // line.
        sticky.text = stage.text
        sticky.visibility = if (past) View.VISIBLE else View.GONE
    }

    /** A tap on the standings head turns their order around. */
    fun onColumnHeaderClicked(
        col: ArrayList<TextView>, hdr: Int, headerEl: LinearLayout, off: Int, b: LinkedHashMap<String, JSONObject>,
        matches: List<JSONObject>, last: TextView, eventId: String, titles: Ref.ObjectRef<JSONArray?>, group: Int?,
        queued: JSONObject, v: View,
    ) {
        // group is an index into groups; with no group, the event-wide standings are reversed.
        val id = group?.let { groups.getOrNull(it) }?.let { str(it, "id") }
        val arr = (if (id != null) groupRows[id] else standings) ?: return
        // A reversed copy: ranks 1, 2, 3 become 3, 2, 1, and a second tap restores the order.
        val turned = JSONArray((0 until arr.length()).map { arr.get(it) }.reversed())
        // The reversed rows replace the held ones until the next load reads them fresh.
        if (id != null) groupRows = groupRows + (id to turned) else standings = turned
        redraw()
    }

    /** The note under a result: its lines joined, or nothing. */
    fun refreshNoteText(m: JSONObject, pin: String, email: Int, note: ArrayList<String>, callsign: Ref.ObjectRef<JSONArray?>, table: () -> Unit, tv: TextView) {
        // The match's own note is added only once, even if the same list is refreshed again.
        str(m, "note")?.let { if (it !in note) note.add(it) }
        tv.text = note.joinToString(" · ")
    }

    /** The stage line: the event's state, what is live and how far the evening is. */
    fun refreshStageText(
        event: JSONObject, backUrl: String, liveNum: Int, live: List<Any?>, addCallsign: Ref.IntRef, lastNum: Int,
        playerLL: Ref.IntRef, lives: Int, sig: Ref.ObjectRef<String>, set: () -> Unit, pinValue: Int?,
        outState: Ref.IntRef, thisStage: TextView,
    ) {
        // Known statuses get fixed words. Others show with underscores as spaces and a capital
        // first letter, so "on_hold" reads "On hold". A null status reads "Event".
        val status = when (str(event, "status")) {
            "completed" -> "Finished"
            "in_session" -> "In session"
            "registration", "open" -> "Registration open"
            else -> str(event, "status")?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "Event"
        }
        val text = buildString {
            append(status)
            if (liveNum > 0) append(" · $liveNum live")
            // For example, liveNum 3, lastNum 5 and lives 12 read "In session · 3 live · 5 of 12
            // played".
            if (lives > 0) append(" · $lastNum of $lives played")
        }
        // sig holds the last line written; the view and set() are touched only when the text has
        // changed.
        if (sig.element != text) { sig.element = text; thisStage.text = text; set() }
    }

    /** Asks for a match's legs and sends them; the event reloads on success. */
    /** A played match opens its match page over this board, as a match finished from it does. */
    private fun openResult(matchId: String) {
        // An empty id opens nothing.
        if (matchId.isNotEmpty()) openMatchPage(ctx, nav, matchId, eventId, backToTournamentTitle(eventName))
    }

    private fun enterResult(m: JSONObject, onChange: () -> Unit) {
        // A match without any id gets no sheet.
        val id = str(m, "matchId") ?: str(m, "id") ?: return
        val f1 = EditText(ctx).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = sideName(m, 1) }
        val f2 = EditText(ctx).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = sideName(m, 2) }
        uiFormSheet(ctx, "${sideName(m, 1)} vs ${sideName(m, 2)}") { sheet, close ->
            sheet.addView(label(ctx, "Legs won", 13f, 0x99FFFFFF.toInt()))
            sheet.addView(f1, LinearLayout.LayoutParams(-1, -2))
            sheet.addView(f2, LinearLayout.LayoutParams(-1, -2))
            sheet.addView(uiPrimary(ctx, "Save result") {
                val a = f1.text.toString().toIntOrNull(); val b = f2.text.toString().toIntOrNull()
                // Both legs must parse as numbers, and the error shows on the first field.
                if (a == null || b == null) { f1.error = "Enter both legs."; return@uiPrimary }
                // save is a local function, so the reopen path can call it again once the evening
                // has been reopened.
                fun save(): Unit = Api.matchEditResult(ctx, eventId, id, a, b, null, null) { r ->
                    if (r is Api.Res.Ok) { close(); load(true, refresh = true); onChange() }
                    // A closed evening is reopened first when its organiser agrees.
                    else if ((r as? Api.Res.Err)?.reopenable() == true) ctx.reopenThenRetry(eventId, "Reopen and save") { save() }
                    else f1.error = (r as? Api.Res.Err)?.message ?: "Could not save."
                }
                save()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
            // "Start on its board" is offered only for a pending match.
            if (str(m, "status") == "pending") sheet.addView(uiSecondary(ctx, "Start on its board") {
                // An empty text means the match started, and the sheet closes; otherwise the text
                // shows on the first field. The page reloads either way.
                startOnBoard(m) { text -> if (text.isEmpty()) close() else f1.error = text; load(true, refresh = true); onChange() }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            // The organiser gives either side a walkover, and moves the match to another board (blank takes it off its board).
            for (side in 1..2) str(m, "player${side}Id")?.let { pid -> sheet.addView(uiSecondary(ctx, "Walkover to ${sideName(m, side)}") {
                // A walkover names the winning player by id.
                Api.matchAdminResult(ctx, id, "walkover", pid) { r ->
                    if (r is Api.Res.Ok) { close(); load(true, refresh = true); onChange() } else f1.error = (r as? Api.Res.Err)?.message ?: "Could not save."
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) }) }
            // The board the match had, or null when it is absent or JSON null; moveBoard picks
            // assign, move or unassign from it.
            val had = if (m.isNull("boardNumber")) null else m.optInt("boardNumber")
            val board = EditText(ctx).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = "Board"; setText(had?.toString() ?: "") }
            sheet.addView(board, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            sheet.addView(uiSecondary(ctx, "Move to this board") {
                // A blank or non-numeric board reads as null and takes the match off its board.
                moveBoard(id, had, board.text.toString().toIntOrNull()) { err -> if (err == null) { close(); load(true, refresh = true); onChange() } else board.error = err }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        }
    }

    /** Puts a match on board [to], or off its board when null; a board another match is playing on is swapped once the organiser agrees. [done] gets the refusal, null once moved. */
    private fun moveBoard(id: String, had: Int?, to: Int?, swap: Boolean = false, done: (String?) -> Unit) {
        // A busy board asks whether to swap, and retries with swap true if agreed. Any other
        // answer passes its message to done, which is null on success.
        val then: (Api.Res) -> Unit = { r ->
            val e = r as? Api.Res.Err
            if (e?.reason == "board_busy" && to != null) uiConfirmSheet(ctx, "Board $to is in use", "Swap the boards of the two matches?", "Swap", "Keep", false) { moveBoard(id, had, to, true, done) }
            else done(e?.message)
        }
        when {
            // No target unassigns the board; no current board assigns one by number; otherwise the
            // match moves.
            to == null -> Api.matchUnassignBoard(ctx, eventId, id, then)
            had == null -> Api.matchAssignBoardNumber(ctx, eventId, id, to, then)
            else -> Api.matchMoveBoard(ctx, eventId, id, to, swap, then = then)
        }
    }

    /** Starts a match on its board: the group's board is assigned when it has none, the match opened there, then started; [done] gets the refusal's text, empty when it started. */
    private fun startOnBoard(m: JSONObject, done: (String) -> Unit) {
        val id = str(m, "matchId") ?: str(m, "id") ?: return
        val g = groups.firstOrNull { str(it, "id") == str(m, "groupId") }
        // The board number comes from the group first, then from the match itself, skipping JSON
        // null.
        val boardNo = listOfNotNull(g, m).firstOrNull { it.has("boardNumber") && !it.isNull("boardNumber") }?.optInt("boardNumber")
        // This start data feeds three helpers: whether to assign a board, whether to open the
        // match on it, and the refusal texts.
        val meta = MatchStartMeta(eventId, event?.let { str(it, "mode") }, str(m, "stageId"), str(m, "openedOnBoardAt"), str(m, "boardId"), str(m, "groupId"), boardNo)
        // Refusals turn into text through startOutcome and then startOutcomeText.
        fun refused(r: Api.Res.Err) = done(startOutcomeText(startOutcome(r.code, r.reason), sideName(m, 1), boardNo))
        fun start() = Api.matchStart(ctx, id) { r -> if (r is Api.Res.Err) refused(r) else done(startOutcomeText(StartOutcome.OK, sideName(m, 1), boardNo)) }
        // Opening on the board, when needed, comes before the start; a refusal at either step ends
        // the chain.
        fun open(meta: MatchStartMeta) = if (!shouldOpenOnBoard(meta)) start() else Api.matchOpenOnBoard(ctx, eventId, id) { r ->
            if (r is Api.Res.Err) refused(r) else start()
        }
        // With no board to assign, the chain goes straight to opening and starting.
        if (!shouldAssignBoard(meta)) return open(meta)
        Api.tournamentBoards(ctx, eventId) { r ->
            val arr = (r as? Api.Res.Ok)?.let { it.array ?: it.json?.optJSONArray("boards") }
            // Boards without an id are skipped.
            val boards = (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }.mapNotNull { b -> str(b, "id")?.let { BoardRow(it, b.optInt("boardNumber")) } }
            // When no board fits the group, done gets the no-board text and nothing is assigned.
            val board = pickBoardId(boards, meta.groupId, boardNo) ?: return@tournamentBoards done(startOutcomeText(StartOutcome.NO_BOARD, sideName(m, 1), boardNo))
            // After assigning, open runs with the chosen board id, so shouldOpenOnBoard sees the
            // new board.
            Api.matchAssignBoard(ctx, eventId, id, board) { a -> if (a is Api.Res.Err) refused(a) else open(meta.copy(boardId = board)) }
        }
    }

    companion object {
        private const val LL_TAB = "luckyloser"
        /**
         * The insertion order sets the tab order on screen; a key outside this map is never drawn.
         */
        private val TAB_NAMES = linkedMapOf(EV_LIVE to "Live", EV_STANDINGS to "Standings", EV_RESULTS to "Results", EV_PLAYOFF to "Bracket", LL_TAB to "Lucky loser")

        /** The lucky-loser candidates matching [q], as add rows in [holder]: knocked out first, then playing, then withdrawn. */
        fun llSignupRenderAddRows(
            holder: LinearLayout, outRows: List<LuckyLoserAvailable>, playingRows: List<LuckyLoserAvailable>,
            withdrewRows: List<LuckyLoserAvailable>, elimGroup: Map<String, String>, screen: LiveScreen,
            lp: LinearLayout.LayoutParams, q: String,
        ) {
            // The rows are rebuilt from scratch on each call.
            holder.removeAllViews()
            val ctx = holder.context
            // A blank query shows everyone. Otherwise the match is a trimmed, case-insensitive
            // substring of the name, so "an" matches "Dana".
            for (p in (outRows + playingRows + withdrewRows).filter { q.isBlank() || it.name.contains(q.trim(), ignoreCase = true) }) {
                // Under the name go the group the player went out of, then the helper's note.
                val sub = listOfNotNull(elimGroup[p.participantId], p.note.ifBlank { null }).joinToString(" · ")
                holder.addView(label(ctx, if (sub.isEmpty()) p.name else "${p.name} — $sub", 14f,
                    if (p.knockedOut) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt()).apply {
                    setPadding(0, dp(ctx, 8), 0, dp(ctx, 8))
                    // The line number comes back from the holder's tag, which luckyLoserTab set.
                    setOnClickListener { screen.llAdd(holder.tag as Int, p.participantId, p.name) }
                }, lp)
            }
            // A first and a last name that no player of the night bears: someone from outside the event.
            val words = q.trim().split(Regex("\\s+"))
            // Offered only for two or more words with no matching player. The first word becomes
            // the first name and the rest the last name, so "Ann Marie Lee" gives "Ann" and "Marie
            // Lee".
            if (words.size >= 2 && holder.childCount == 0) holder.addView(label(ctx, "Add ${q.trim()} as a guest", 14f).apply {
                setPadding(0, dp(ctx, 8), 0, dp(ctx, 8))
                setOnClickListener { screen.llAddOutsider(holder.tag as Int, words.first(), words.drop(1).joinToString(" ")) }
            }, lp)
        }
    }
}

/**
 * Durations here are in milliseconds.
 */
private const val PULSE_MS = 4_000L
private const val SOCKET_FLUSH_MS = 300L
// Re-poll the event once the evening is decided but the event isn't completed yet.
private const val FINISH_POLL_MS = 15_000L

private const val TAB_LIVE = "live"
private const val TAB_GROUPS = "groups"
private const val TAB_STANDINGS = "standings"
private const val TAB_RESULTS = "results"
private const val TAB_PLAYOFF = "playoff"
private const val TAB_ABOUT = "about"
private const val TAB_STATS = "stats"
private const val TAB_LUCKY = "lucky"

private const val STAT_EMPTY = "empty"
private const val STAT_NO_MATCHES = "no_matches"
private const val STAT_UNAVAILABLE = "unavailable"

/**
 * Full-alpha ARGB. toInt() is needed because the literal exceeds Int.MAX_VALUE.
 */
private const val KO_MINT = 0xFF00E68A.toInt()

private const val COL_RANK = 20
private const val COL_P = 20
private const val COL_WL = 38
private const val COL_LEGS = 40
private const val COL_AVG = 38
private const val COL_PTS = 26

/**
 * Same ARGB-to-Int conversion as KO_MINT.
 */
internal const val GOLD_TROPHY = 0xFFFBBF24.toInt()
