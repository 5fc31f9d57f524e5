/*
 * Builds the online lobby as one scrollable, pull-to-refresh view whose sections are created once
 * in view() and then placed by arrangeLobby, which runs again on every layout change. Data flows
 * through reload(): it increments a generation counter and starts five independent requests
 * (availability, challenges, players, invites, chat). Each callback first checks that its captured
 * generation is still current, so a response from an older reload never overwrites newer content.
 * While the screen is shown, a 3-second main-thread poll refreshes invites, and lobby presence is
 * held from onShow until onHide. The invites overview also drives navigation: followActive pushes
 * the prep or match screen for an active game, and remembered ids stop repeated polls from pushing
 * it twice.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.prepMatchToOpen
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.AppVisible
import com.zenvotor.app.net.LobbyPresence
import com.zenvotor.app.net.Perf
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/// The online lobby: your availability, the create button, open challenges,
/// online players, and two foldable cards (invites, chat). On tablet the
/// sections split over two columns; phone keeps one column.
class LobbyScreen(ctx: Context, private val nav: Nav?) : Screen(ctx) {
    private var pull: PullRefresh? = null
    /**
     * Incremented only by reload(). Sort changes, polls and chat sends reuse the current value, so
     * their responses are kept until the next reload begins.
     */
    private var generation = 0
    /**
     * Sorting of open challenges happens on the client in sortedChallenges; this value never goes
     * to the server.
     */
    private var openSort = "avg"      // avg | new
    /**
     * Unlike openSort, this value is sent to the server through Api.lobbyPlayers.
     */
    private var onlineSort = "average" // average | name | friends
    /**
     * Set at the start of reload(), before any response arrives.
     */
    private var loadedOnce = false
    /**
     * Stamped only when a challenges response (success or error) arrives. onShow compares it
     * against 90 seconds; while it is still 0, any show counts as stale.
     */
    private var loadedAt = 0L
    /**
     * Id of the last prep screen pushed. A poll that reports the same prep id does not push it
     * again.
     */
    private var openedPrep: String? = null
    /**
     * Id of the last match pushed, or of a match marked as already opened or left to the lobby.
     */
    private var openedMatch: String? = null
    /**
     * Fetched lazily from the profile. It stays null if that request fails, so onShow tries again
     * on the next show.
     */
    private var myUserId: String? = null

    // Status bar
    private val youState = label(ctx, "Available", 13.5f, 0xFFF2F5F9.toInt(), true)
    /**
     * Holds the green dot and youState; skinAvailability swaps its background.
     */
    private val availPill = row(ctx, 0, dp(ctx, 6)).apply { gravity = Gravity.CENTER_VERTICAL }
    private val unavailLabel = label(ctx, "Unavailable", 13.5f, 0x99FFFFFF.toInt())
    private val youNote = label(ctx, "", 12f, 0xFF8A94AD.toInt())

    // Open challenges
    private val openCount = label(ctx, "", 10.5f, 0x99FFFFFF.toInt(), true).apply { visibility = View.GONE }
    private val openSortLabel = label(ctx, "AVG", 13.5f, 0xFFF2F5F9.toInt(), true)
    private val openBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    // Online players
    private val onlineCount = label(ctx, "", 10.5f, 0x99FFFFFF.toInt(), true).apply { visibility = View.GONE }
    private val onlineSortLabel = label(ctx, "AVG", 13.5f, 0xFFF2F5F9.toInt(), true)
    private val onlineBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    // Folds
    private val invitesSub = label(ctx, "No invites right now.", 13.5f, 0xFF8A94AD.toInt())
    private val invitesBody = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * The card views below stay null until view() creates them. arrangeLobby does nothing until
     * every one exists.
     */
    private var invitesCard: View? = null
    private val chatSub = label(ctx, "No messages yet.", 13.5f, 0xFF8A94AD.toInt())
    private val chatBody = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private var chatCard: View? = null
    private var youView: View? = null
    private var createView: View? = null
    private var openBar: View? = null
    private var onlineBar: View? = null

    // Layout holder — the play/ambient column split reshapes on rotation.
    private val lobbyHolder = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Re-parents the same view instances on every call, so texts, row lists and fold states carry
     * over across rotation. Phone order is: you, create, open bar, open list, online bar, online
     * list, invites, chat. Tablet splits the same eight views into two columns.
     */
    private fun arrangeLobby() {
        // Guards calls that arrive before view() has built the sections.
        val youV = youView ?: return; val createV = createView ?: return
        val openB = openBar ?: return; val onlineB = onlineBar ?: return
        val invV = invitesCard ?: return; val chatV = chatCard ?: return
        lobbyHolder.removeAllViews()
        // Views may still sit in a previous container (rotation): free them all
        // before re-adding under the new orientation.
        listOf(youV, createV, openB, openBox, onlineB, onlineBox, invV, chatV).forEach(::free)
        // Left column: availability card, create button, open challenges and invites. Right
        // column: online players and chat.
        if (isTablet(ctx)) {
            val columns = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
            }
            val play = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            val noise = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            fun gap(v: View, top: Int) = play.addView(v, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, top) })
            fun ngap(v: View, top: Int) = noise.addView(v, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, top) })
            gap(youV, 0); gap(createV, 12); play.addView(openB); gap(openBox, 0); gap(invV, 24)
            noise.addView(onlineB); ngap(onlineBox, 0); ngap(chatV, 24)
            // Width 0 with weight 1f on each column splits the width equally. Only the right
            // column gets a leading margin: 24dp when tabletSplit holds, 16dp otherwise.
            columns.addView(play, LinearLayout.LayoutParams(0, -2, 1f))
            columns.addView(noise, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(ctx, if (tabletSplit(ctx)) 24 else 16) })
            lobbyHolder.addView(columns, LinearLayout.LayoutParams(-1, -2))
        } else {
            fun gap(v: View, top: Int) = lobbyHolder.addView(v, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, top) })
            // On phone the invites and chat cards come last, below the online list, 24dp and 10dp
            // apart.
            gap(youV, 0); gap(createV, 12); lobbyHolder.addView(openB); gap(openBox, 0)
            lobbyHolder.addView(onlineB); gap(onlineBox, 0); gap(invV, 24); gap(chatV, 10)
        }
    }

    /**
     * The visible flag is ignored. Each layout change rebuilds the arrangement.
     */
    override fun onLayoutChanged(visible: Boolean) = arrangeLobby()

    init {
        // The lobby is reachable again; clear the arrival contract.
        OnlineMatchOpened.leftToLobby = null
        // followActive reads both fields to skip reopening a match. They are reset each time a
        // lobby is constructed, so only marks set after this point suppress a push.
        OnlineMatchOpened.matchId = null
    }

    /**
     * Creates every section once and stores it in its field so arrangeLobby and the loaders can
     * reach it. It then shows loading placeholders and wraps everything in PullRefresh, whose
     * refresh gesture calls reload().
     */
    override fun view(): View {
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        val hero = dsHeroHeader(ctx, "Online lobby",
            "Who's here to play and the challenges they've posted.", R.drawable.match_bg_1)
        body.addView(hero, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 6) })

        youView = youCard()
        createView = createButton()
        openBar = sectionBar("Open challenges", openCount, openSortLabel) { cycleOpenSort() }
        onlineBar = sectionBar("Online now", onlineCount, onlineSortLabel) { cycleOnlineSort() }
        invitesCard = foldCard(R.drawable.ic_bell, "Invites", invitesSub, invitesBody)
        chatCard = foldCard(R.drawable.ic_comment, "Lobby chat", chatSub, chatBody)
        body.addView(lobbyHolder, LinearLayout.LayoutParams(-1, -2))
        arrangeLobby()

        // These placeholders stay until the first challenges and players responses replace them.
        showOpenEmpty("Loading…", "")
        showOnlineEmpty("Loading…")

        // The PullRefresh is kept in pull so loadChallenges can end the refresh indicator. No
        // other loader ends it.
        val p = PullRefresh(ctx, screenScroll(ctx, body)).also {
            it.setOnRefresh { reload() }
            pull = it
        }
        Perf.tagScreen(p, "Lobby")
        return p
    }

    // MARK: lifecycle — presence + invite poll while visible
    private var holdingPresence = false
    private var polling = false
    private val invitePoll = Handler(Looper.getMainLooper())
    /**
     * The posted runnable checks polling first, so a tick already queued when onHide runs does
     * nothing.
     */
    private val pollTick = object : Runnable {
        override fun run() {
            if (!polling) return
            // When skipTick returns true, this tick ends without loading and without re-posting
            // itself. skipTick receives the handler, this runnable and the 3000 ms delay.
            if (AppVisible.skipTick(invitePoll, this, 3000)) return
            // Uses the current generation, so a reload that starts while this request is pending
            // makes the response be dropped.
            loadInvites(generation)
            invitePoll.postDelayed(this, 3000)
        }
    }

    /**
     * Order on show: take presence, resolve the user id if it is still unknown, start the invite
     * poll, then reload only if the data is stale. For example, returning 60 s after the last
     * challenges response keeps the shown data, while returning after 95 s triggers reload().
     */
    override fun onShow() {
        // holdingPresence keeps hold and release paired when onShow or onHide is called
        // repeatedly.
        if (!holdingPresence) {
            holdingPresence = true; LobbyPresence.hold(ctx)
        }
        if (myUserId == null) Api.myProfile(ctx) { r ->
            myUserId = (r as? Api.Res.Ok)?.json?.let { str(it, "userId") }
        }
        // The polling flag stops a second onShow from posting a second tick chain. The first poll
        // runs 3 s after the screen is shown.
        if (!polling) { polling = true; invitePoll.postDelayed(pollTick, 3000) }
        val fresh = System.currentTimeMillis() - loadedAt
        // Reload on first show or when the data is older than 90 seconds.
        if (!loadedOnce || fresh > 90_000) reload()
    }

    /**
     * Stops the poll and drops any queued tick before giving presence back. Requests already in
     * flight are not cancelled here.
     */
    override fun onHide() {
        polling = false
        invitePoll.removeCallbacks(pollTick)
        if (holdingPresence) { holdingPresence = false; LobbyPresence.release() }
    }

    // MARK: sections

    private fun youCard(): View = card(ctx).apply {
        // Builds the availability card: a "You" title, a spacer, then the two-segment control.
        // availPill and unavailLabel are fields, so skinAvailability can restyle them later. The
        // card starts in the available state until reload's availability response says otherwise.
        setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 14), dp(ctx, 12))
        addView(row(ctx, 0, dp(ctx, 10)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label(ctx, "You", 15f, 0xFFF2F5F9.toInt(), true))
            addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
            // Segmented availability control: both segments sit in the track
            // well; the selected one gets the gradient fill.
            addView(row(ctx, 0, dp(ctx, 2)).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(ctx, 3), dp(ctx, 3), dp(ctx, 3), dp(ctx, 3))
                background = homeWell(ctx, 999)   // the track well
                availPill.minimumHeight = dp(ctx, 34)
                availPill.setPadding(dp(ctx, 14), 0, dp(ctx, 14), 0)
                availPill.addView(dot(0xFF22C55E.toInt()))
                availPill.addView(free(youState))
                availPill.setOnClickListener { setAvailable(true) }
                addView(availPill, LinearLayout.LayoutParams(-2, dp(ctx, 34)))
                unavailLabel.gravity = Gravity.CENTER
                unavailLabel.setPadding(dp(ctx, 14), 0, dp(ctx, 14), 0)
                unavailLabel.setOnClickListener { setAvailable(false) }
                addView(free(unavailLabel), LinearLayout.LayoutParams(-2, dp(ctx, 34)))
            })
        }, LinearLayout.LayoutParams(-1, -2))
        // youNote shows setAvailable's result messages under the control.
        youNote.setPadding(dp(ctx, 2), dp(ctx, 8), 0, 0)
        addView(free(youNote))
        skinAvailability(true)
    }

    /**
     * Returns a new drawable on each call, and only the selected segment receives one. The stroke
     * width is at least 1px even on low-density screens.
     */
    private fun pickFill(): Drawable = GradientDrawable(GradientDrawable.Orientation.TL_BR, DS.PICK).apply {
        cornerRadius = dpf(ctx, 999)
        setStroke(max(1, dp(ctx, 1)), 0xFF8B7BFF.toInt())
    }

    /**
     * Exactly one segment carries the fill. The text colours swap so the selected label is bright
     * and the other is dim.
     */
    private fun skinAvailability(available: Boolean) {
        availPill.background = if (available) pickFill() else null
        unavailLabel.background = if (!available) pickFill() else null
        youState.setTextColor(if (available) 0xFFF2F5F9.toInt() else 0x99FFFFFF.toInt())
        unavailLabel.setTextColor(if (available) 0x99FFFFFF.toInt() else 0xFFF2F5F9.toInt())
    }

    /**
     * Optimistic update: the new state is drawn at once. On Err it reverts to the opposite state
     * and shows the server message. On Ok the note is set only when going hidden. Any other result
     * type leaves the UI as drawn.
     */
    private fun setAvailable(available: Boolean) {
        skinAvailability(available)
        youNote.text = ""
        Api.osgSetAvailability(ctx, available) { r ->
            when (r) {
                is Api.Res.Ok -> youNote.text = if (available) "" else "Hidden from challenges until you switch back."
                is Api.Res.Err -> { skinAvailability(!available); youNote.text = r.message }
                else -> {}
            }
        }
    }

    /**
     * The tap does nothing when nav is null.
     */
    private fun createButton(): View =
        UiPrimaryButton(ctx, "Create challenge") { nav?.push(CreateChallengeScreen(ctx, nav)) }
            .hero(R.drawable.ic_plus)

    /**
     * count and sortLabel are the shared field TextViews; they are styled here and placed into
     * this bar. onSort runs when the glass sort button is tapped.
     */
    private fun sectionBar(
        title: String,
        count: TextView,
        sortLabel: TextView,
        onSort: () -> Unit,
    ): View = row(ctx, 0, dp(ctx, 8)).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, 2), dp(ctx, 24), 0, dp(ctx, 10))
        val t = label(ctx, title, 19f, 0xFFF2F5F9.toInt(), true).also { uiFitOneLine(it, 15f) }
        addView(t, LinearLayout.LayoutParams(-2, -2, 0f))
        (free(count) as TextView).apply {
            // minWidth of 24dp keeps a one-digit count pill roughly round.
            maxLines = 1; gravity = Gravity.CENTER; minWidth = dp(ctx, 24)
            setPadding(dp(ctx, 8), dp(ctx, 2), dp(ctx, 8), dp(ctx, 2))
            background = GradientDrawable().apply {
                cornerRadius = dpf(ctx, 999); setColor(T.alpha(0xFFFFFFFF.toInt(), 0.07))
                setStroke(max(1, dp(ctx, 0.75)), T.alpha(0xFFFFFFFF.toInt(), 0.12))
            }
        }.also { addView(it) }
        // This weight-1 spacer pushes the sort button to the trailing edge.
        addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
        // A translucent glass mini-button for the sort cycle; with big fonts
        // the "Sort by" prefix is dropped.
        row(ctx, 0, dp(ctx, 6)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 36)
            setPadding(dp(ctx, 12), 0, dp(ctx, 10), 0)
            background = rectRipple(ctx, dpf(ctx, 999), LiquidGlass(
                dpf(ctx, 999),
                max(1f, dpf(ctx, 0.75f)),
            ))
            isClickable = true
            if (!uiBigFont(ctx)) addView(label(ctx, "Sort by", 13.5f, 0xFF8A94AD.toInt()).apply { maxLines = 1 })
            addView((free(sortLabel) as TextView).apply { maxLines = 1 })
            addView(icon(ctx, R.drawable.ic_chevron_down, 0x99FFFFFF.toInt(), 16), LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16)))
            setOnClickListener { onSort() }
        }.also { addView(it) }
    }

    /**
     * Toggles between avg and new and refetches challenges. The new order is applied in
     * sortedChallenges when that response arrives.
     */
    private fun cycleOpenSort() {
        openSort = if (openSort == "avg") "new" else "avg"
        openSortLabel.text = if (openSort == "avg") "AVG" else "NEW"
        loadChallenges(generation)
    }

    /**
     * Three-step cycle: average → name → friends → average. Any unexpected value restarts at
     * average. The new order comes from the server through loadPlayers.
     */
    private fun cycleOnlineSort() {
        onlineSort = when (onlineSort) {
            "average" -> "name"
            "name" -> "friends"
            else -> "average"
        }
        onlineSortLabel.text = when (onlineSort) {
            "average" -> "AVG"
            "name" -> "NAME"
            else -> "FRIENDS"
        }
        loadPlayers(generation)
    }

    /**
     * Sets loadedOnce, then captures the incremented generation in g. It starts all five requests
     * together, and each callback compares against g.
     */
    fun reload() {
        loadedOnce = true
        val g = ++generation
        Api.osgAvailability(ctx) { r ->
            if (g != generation) return@osgAvailability
            (r as? Api.Res.Ok)?.json?.let { str(it, "state") }?.let { skinAvailability(it != "online_unavailable") }
        }
        // Every state other than online_unavailable is drawn as available. A missing state leaves
        // the current skin unchanged.
        loadChallenges(g)
        loadPlayers(g)
        loadInvites(g)
        loadChat(g)
    }

    /**
     * The last activePrepOrMatch object passed to followActive; null when the overview had none.
     */
    private var activeRow: JSONObject? = null

    /**
     * Ends the pull refresh and stamps loadedAt even when the response is an error. An error hides
     * the count and shows the message as an empty state. Otherwise the count shows the number of
     * sorted rows, and the rows are stacked 10dp apart.
     */
    private fun loadChallenges(g: Int) {
        Api.challenges(ctx) { r ->
            if (g != generation) return@challenges
            pull?.done()
            loadedAt = System.currentTimeMillis()
            openBox.removeAllViews()
            if (r is Api.Res.Err) {
                openCount.visibility = View.GONE
                showOpenEmpty("Could not load challenges.", r.message)
                return@challenges
            }
            // A missing body or array gives an empty list, which shows count 0 and the empty
            // state.
            val rows = sortedChallenges(((r as Api.Res.Ok).json)?.optJSONArray("challenges"))
            openCount.text = rows.size.toString()
            openCount.visibility = View.VISIBLE
            if (rows.isEmpty()) { showOpenEmpty("No open challenges yet.", "Post one and the room can answer it."); return@challenges }
            rows.forEachIndexed { i, c ->
                openBox.addView(challengeRow(c), LinearLayout.LayoutParams(-1, -2).apply {
                    if (i > 0) topMargin = dp(ctx, 10)
                })
            }
        }
    }

    /**
     * Entries that are not objects are skipped. In avg mode, a missing or non-numeric ownerAverage
     * counts as -1.0. For example, averages 32.5, none and 45.1 come out as 45.1, 32.5, none. In
     * new mode, createdAt strings compare as text, highest first, and a missing value sorts after
     * every non-empty one.
     */
    private fun sortedChallenges(arr: JSONArray?): List<JSONObject> {
        val list = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
        return if (openSort == "avg") list.sortedByDescending { (it.opt("ownerAverage") as? Number)?.toDouble() ?: -1.0 }
        else list.sortedByDescending { str(it, "createdAt") ?: "" }
    }

    /**
     * Players are read from the top-level array when the response carries one, otherwise from
     * json.players. The header count is the raw array length. Entries that are not objects are
     * skipped when rows are built.
     */
    private fun loadPlayers(g: Int) {
        Api.lobbyPlayers(ctx, onlineSort) { r ->
            if (g != generation) return@lobbyPlayers
            onlineBox.removeAllViews()
            // On error the count is hidden and the server message becomes the empty-state title.
            if (r is Api.Res.Err) { onlineCount.visibility = View.GONE; showOnlineEmpty(r.message); return@lobbyPlayers }
            val players = (r as Api.Res.Ok).array ?: r.json?.optJSONArray("players")
            val n = players?.length() ?: 0
            onlineCount.text = n.toString()
            onlineCount.visibility = View.VISIBLE
            if (n == 0) { showOnlineEmpty("No players in lobby."); return@lobbyPlayers }
            for (i in 0 until n) {
                val p = players?.optJSONObject(i) ?: continue
                onlineBox.addView(playerRow(p), LinearLayout.LayoutParams(-1, -2).apply {
                    if (i > 0) topMargin = dp(ctx, 10)
                })
            }
        }
    }

    /// Follows an accepted prep or a live match: the prep screen opens once per
    /// prep, the match screen once per match unless it was already opened or
    /// left back to the lobby.
    private fun followActive(ap: JSONObject?) {
        // Runs on every invites response, including each 3-second poll. openedPrep and openedMatch
        // stop a push from repeating. The prep branch returns before the match branch is checked,
        // so an accepted prep never reaches the match lookup. prepMatchToOpen decides from status
        // and matchId whether a match should open; a null result means nothing is pushed.
        activeRow = ap
        val n = nav ?: return
        if (ap == null) return
        val status = str(ap, "status")
        // openedPrep is set only inside open(), when the push actually happens.
        if (status == "accepted_prep" && openedPrep != ap.optString("id")) {
            val open = {
                openedPrep = ap.optString("id")
                n.push(OsgPrepScreen(ctx, n, ap, myUserId))
            }
            // open() runs after the profile reply whether or not it succeeded, so the prep screen
            // may receive a null user id.
            if (myUserId == null) Api.myProfile(ctx) { r ->
                myUserId = (r as? Api.Res.Ok)?.json?.let { str(it, "userId") }
                open()
            } else open()
            return
        }
        val matchId = prepMatchToOpen(status, str(ap, "matchId")) ?: return
        // Marks set elsewhere are copied into openedMatch, so this instance treats that match as
        // already handled.
        if (OnlineMatchOpened.matchId == matchId || OnlineMatchOpened.leftToLobby == matchId) {
            openedMatch = matchId // already opened, or left back to the lobby
        }
        if (openedMatch == matchId) return
        openedMatch = matchId
        n.push(onlineMatchScreen(ctx, n, matchId, opponentOf(ap), ap))
    }

    /**
     * If the current user sent the request, the other side is the receiver; otherwise it is the
     * sender. With myUserId unknown, the sender's name is always used. A missing name falls back
     * to "opponent".
     */
    private fun opponentOf(ap: JSONObject): String =
        if (myUserId != null && ap.optString("senderId") == myUserId)
            ap.optString("receiverDisplayName", "opponent")
        else ap.optString("senderDisplayName", "opponent")

    // MARK: invites fold

    private var lastInvitesRaw: String? = null

    /**
     * followActive runs before the duplicate check, so navigation still happens when the payload
     * has not changed. An identical raw body skips the rebuild. An error has null raw, which
     * always rebuilds and ends with "No invites right now." because no incoming array exists.
     */
    private fun loadInvites(g: Int) {
        Api.osgInvitesOverview(ctx) { r ->
            if (g != generation) return@osgInvitesOverview
            val ok = r as? Api.Res.Ok
            val ap = ok?.json?.optJSONObject("activePrepOrMatch")
            followActive(ap)
            val raw = ok?.raw
            if (raw != null && raw == lastInvitesRaw) return@osgInvitesOverview
            lastInvitesRaw = raw
            invitesBody.removeAllViews()
            // An active prep or match gets a way back into it.
            ap?.let { active ->
                prepMatchToOpen(str(active, "status"), str(active, "matchId"))?.let { target ->
                    val n = nav
                    // Pushes the match directly without checking openedMatch, so the user can
                    // always re-enter it by hand.
                    if (n != null) invitesBody.addView(uiPrimary(ctx, "Back to your match") {
                        n.push(onlineMatchScreen(ctx, n, target, opponentOf(active), active))
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
                }
            }
            val arr = ok?.json?.optJSONArray("incoming")
            val n = arr?.length() ?: 0
            // For example, 3 incoming invites give "3 invites waiting", and one gives "1 invite
            // waiting".
            invitesSub.text = when {
                n == 0 -> "No invites right now."
                n == 1 -> "1 invite waiting"
                else -> "$n invites waiting"
            }
            for (i in 0 until n) {
                val inv = arr?.optJSONObject(i) ?: continue
                invitesBody.addView(inviteRow(inv), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            }
        }
    }

    // MARK: chat fold

    private fun loadChat(g: Int) {
        // Shows at most the last six messages, while the subtitle counts all of them. When posting
        // is allowed, a send field follows the messages. When it is not and messages exist, a hint
        // follows instead. An error or missing list shows "No messages yet." and an empty body.
        Api.lobbyChat(ctx) { r ->
            if (g != generation) return@lobbyChat
            chatBody.removeAllViews()
            val json = (r as? Api.Res.Ok)?.json
            val msgs = json?.optJSONArray("messages")
            val n = msgs?.length() ?: 0
            chatSub.text = when {
                n == 0 -> "No messages yet."
                n == 1 -> "1 recent message"
                else -> "$n recent messages"
            }
            // For example, 10 messages give from = 4, so indexes 4 to 9 are shown and the subtitle
            // reads "10 recent messages".
            val from = if (n > 6) n - 6 else 0
            for (i in from until n) {
                val m = msgs?.optJSONObject(i) ?: continue
                chatBody.addView(chatLine(m), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
            }
            if (json != null && json.optBoolean("canPost", false)) {
                chatBody.addView(chatSender(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
            } else if (n > 0) {
                chatBody.addView(label(ctx, "Join the lobby to post.", 12f, 0xFF8A94AD.toInt()).apply {
                    setPadding(0, dp(ctx, 10), 0, 0)
                })
            }
        }
    }

    // MARK: challenge row

    private val inFlight = HashSet<String>()

    /**
     * The title is "Cricket" for cricket. Otherwise it is the starting score, shown as an integer
     * when numeric and as "x01" when absent. The trailing slot holds Join when the challenge can
     * be taken, Withdraw when it is the user's own, and otherwise the reason text. The hidden
     * answer line below shows progress and errors for those actions.
     */
    private fun challengeRow(o: JSONObject): View {
        val line = row(ctx, 0, dp(ctx, 10)).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12)) }
        line.addView(dsIconTile(ctx, R.drawable.ic_target, 0xFF9B6BFF.toInt(), 48, 24), LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48)))
        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val gameType = str(o, "gameType")
        val structure = if (gameType == "cricket") "Cricket" else when (val s = o.opt("startingScore")) {
            null, JSONObject.NULL -> "x01"
            else -> (s as? Number)?.toInt()?.toString() ?: s.toString()
        }
        // Best-of comes from legs to win: 3 legs gives BO5, and a missing value gives 1 leg, which
        // is BO1.
        val bestOf = o.optInt("legsToWin", 1) * 2 - 1
        text.addView(label(ctx, "$structure \u00b7 BO$bestOf", 15f, 0xFFF2F5F9.toInt(), true).also { uiFitOneLine(it, 13.5f) })
        val owner = row(ctx, 0, dp(ctx, 6)).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(ctx, 4), 0, 0) }
        owner.addView(icon(ctx, R.drawable.ic_person, 0xFF8A94AD.toInt(), 15), LinearLayout.LayoutParams(dp(ctx, 15), dp(ctx, 15)))
        owner.addView(label(ctx, str(o, "ownerDisplayName") ?: "a player", 13.5f, 0x99FFFFFF.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        flagOf(str(o, "ownerCountryCode"))?.let { owner.addView(it, LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 12))) }
        text.addView(owner, LinearLayout.LayoutParams(-1, -2))
        line.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
        line.addView(avgColumn(o.opt("ownerAverage")))
        val eligibility = o.optJSONObject("eligibility")
        // True only when the eligibility object exists and its canTake is true.
        val canTake = eligibility?.optBoolean("canTake", false) == true
        val challengeId = o.optString("id")
        val answer = answerLine()
        when {
            canTake && challengeId.isNotBlank() -> line.addView(actionPill("Join", 0xFF22D3EE.toInt()) { take(challengeId, answer) })
            // Both actions need a non-blank id; a row without one falls through to the reason
            // label.
            eligibility?.let { str(it, "reason") } == "own_challenge" && challengeId.isNotBlank() ->
                line.addView(actionPill("Withdraw", 0xFFE0A800.toInt()) { withdraw(challengeId, answer) })
            else -> line.addView(label(ctx, whyNot(eligibility?.let { str(it, "reason") }), 12f, 0xFF8A94AD.toInt()).apply {
                maxWidth = dp(ctx, 96); maxLines = 2; gravity = Gravity.END
            })
        }
        // Rows are rebuilt on each challenges load, so any answer text is cleared by the next
        // reload.
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = dsGlass(ctx, 18); addView(line, LinearLayout.LayoutParams(-1, -2))
            answer.visibility = View.GONE; addView(answer)
        }
    }

    /**
     * null and "blocked" both read "unavailable". Reasons not listed are shown as the server sent
     * them.
     */
    private fun whyNot(reason: String?) = when (reason) {
        "blocked", null -> "unavailable"; "outside_band" -> "outside the band"; "unrated" -> "no average yet"
        "own_challenge" -> "yours"; "not_open" -> "taken"; else -> reason
    }

    /**
     * The key "take:<id>" in inFlight ignores further taps while the request is pending and is
     * removed when the result arrives. On success, reload refreshes every section, including the
     * invites overview that followActive reads.
     */
    private fun take(challengeId: String, answer: TextView) {
        if (!inFlight.add("take:$challengeId")) return
        answer.visibility = View.VISIBLE; answer.text = "Taking it…"; answer.setTextColor(0xFFE0A800.toInt())
        Api.takeChallenge(ctx, challengeId) { r ->
            inFlight.remove("take:$challengeId")
            when (r) {
                is Api.Res.Ok -> { answer.text = "Taken — opening match prep…"; answer.setTextColor(0xFFE0A800.toInt()); reload() }
                is Api.Res.Err -> { answer.text = r.message; answer.setTextColor(0xFFF87171.toInt()) }
                else -> {}
            }
        }
    }

    /**
     * Uses its own key prefix, so a withdraw is not blocked by a pending take of the same id.
     * Success shows no text because reload rebuilds the list.
     */
    private fun withdraw(challengeId: String, answer: TextView) {
        if (!inFlight.add("cancel:$challengeId")) return
        answer.visibility = View.VISIBLE; answer.text = "Withdrawing…"; answer.setTextColor(0xFFE0A800.toInt())
        Api.cancelChallenge(ctx, challengeId) { r ->
            inFlight.remove("cancel:$challengeId")
            when (r) {
                is Api.Res.Ok -> reload()
                is Api.Res.Err -> { answer.text = r.message; answer.setTextColor(0xFFF87171.toInt()) }
                else -> {}
            }
        }
    }

    // MARK: player row + invite

    private fun playerRow(o: JSONObject): View {
        // A busy player gets a red status dot on the avatar; everyone else gets green.
        val busy = str(o, "osgAvailabilityState") == "busy_in_match"
        val line = row(ctx, 0, dp(ctx, 10)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 68); setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
        }
        val avatar = FrameLayout(ctx).apply {
            addView(faceWithFlag(ctx, nameOf(o), 44, null, str(o, "countryCode"), null), FrameLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)))
            addView(View(ctx).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(if (busy) 0xFFFE5C5D.toInt() else 0xFF22C55E.toInt()); setStroke(dp(ctx, 2), 0xFF10131C.toInt()) }
            }, FrameLayout.LayoutParams(dp(ctx, 12), dp(ctx, 12), Gravity.END or Gravity.TOP))
        }
        line.addView(avatar, LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)))
        val texts = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(label(ctx, nameOf(o), 15f, 0xFFF2F5F9.toInt(), true).also { uiFitOneLine(it, 12f) }, LinearLayout.LayoutParams(-1, -2))
        val id = o.optString("id")
        val inviteable = o.optBoolean("osgInviteEligible", false)
        // Checked in order: busy wins, then "In the lobby" needs both an id and osgInviteEligible,
        // and anything else reads "Not taking challenges".
        val availability = when {
            busy -> "In a match"
            id.isNotBlank() && inviteable -> "In the lobby"
            else -> "Not taking challenges"
        }
        texts.addView(label(ctx, availability, 13.5f, 0xFF8A94AD.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(ctx, 3), 0, 0) })
        line.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        line.addView(avgColumn(o.opt("onlineAverage")))
        val answer = answerLine()
        // The Challenge pill uses the same three conditions as the status text, minus busy.
        // Without it, a chevron shows that the row opens the player page.
        if (!busy && id.isNotBlank() && inviteable) line.addView(actionPill("Challenge", 0xFF22D3EE.toInt()) { invite(id, nameOf(o), answer) })
        else line.addView(chevronCircle(ctx))
        // A tap on the row opens the player screen only for a non-blank id. A tap on the pill is
        // handled by the pill's own listener.
        line.setOnClickListener { if (id.isNotBlank()) nav?.push(PlayerScreen(ctx, nav, id, nameOf(o))) }
        line.background = rectRipple(ctx, dpf(ctx, 18), null)
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = dsGlass(ctx, 18); addView(line, LinearLayout.LayoutParams(-1, -2))
            answer.visibility = View.GONE; addView(answer)
        }
    }

    /**
     * The local starting score must be 170, 301 or 501 before any request is sent. For example,
     * 701 shows the Settings hint and returns. The answer line is shown first, so it stays visible
     * even when a repeated tap is ignored by the inFlight key.
     */
    private fun invite(userId: String, name: String, answer: TextView) {
        answer.visibility = View.VISIBLE
        val startingScore = Config.startingScore(ctx)
        if (startingScore != 170 && startingScore != 301 && startingScore != 501) {
            answer.text = "Challenges are played from 170, 301 or 501 — change the starting score in Settings."
            answer.setTextColor(0xFFE0A800.toInt()); return
        }
        if (!inFlight.add("invite:$userId")) return
        answer.text = "Inviting $name…"; answer.setTextColor(0xFFE0A800.toInt())
        // Score and legs are read from Config again at send time.
        Api.osgInvite(ctx, userId, Config.startingScore(ctx), Config.legsToWin(ctx)) { r ->
            inFlight.remove("invite:$userId")
            when (r) {
                is Api.Res.Ok -> { answer.text = "Invited $name — waiting for them to accept."; answer.setTextColor(0xFFE0A800.toInt()) }
                is Api.Res.Err -> { answer.text = r.message; answer.setTextColor(0xFFF87171.toInt()) }
                else -> {}
            }
        }
    }

    // MARK: invite row (incoming)

    private fun inviteRow(o: JSONObject): View {
        // The name falls back from sender to other to "a player". Score and legs prefer the
        // osg-prefixed fields. For example, a score of 501 with 3 legs gives "501 · BO5". An
        // absent or JSON-null score shows "wants to play".
        val line = row(ctx, 0, dp(ctx, 8)).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10)) }
        val name = str(o, "senderDisplayName") ?: str(o, "otherDisplayName") ?: "a player"
        val texts = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(label(ctx, name, 14f, 0xFFF2F5F9.toInt(), true).also { uiFitOneLine(it, 12f) })
        val starting = o.opt("osgStartingScore") ?: o.opt("startingScore")
        val bestOf = o.optInt("osgLegsToWin", o.optInt("legsToWin", 1)) * 2 - 1
        val caption = when (starting) {
            null, JSONObject.NULL -> "wants to play"
            else -> "${(starting as? Number)?.toInt()?.toString() ?: starting.toString()} · BO$bestOf"
        }
        texts.addView(label(ctx, caption, 12f, 0xFF8A94AD.toInt()).apply { setPadding(0, dp(ctx, 3), 0, 0) })
        line.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        val answer = answerLine()
        val inviteId = o.optString("id")
        line.addView(actionPill("Accept", 0xFF22D3EE.toInt()) {
            // A repeated Accept tap is ignored while its request is pending. Every non-Err result
            // is treated as success and triggers reload.
            if (!inFlight.add("accept:$inviteId")) return@actionPill
            answer.visibility = View.VISIBLE; answer.text = "Accepting…"; answer.setTextColor(0xFFE0A800.toInt())
            Api.osgInviteAccept(ctx, inviteId) { r ->
                inFlight.remove("accept:$inviteId")
                when (r) {
                    // On success the reloaded overview opens the prep.
                    is Api.Res.Err -> { answer.text = r.message; answer.setTextColor(0xFFF87171.toInt()) }
                    else -> { answer.text = "Accepted — opening match prep…"; reload() }
                }
            }
        })
        // Decline has no pending guard, and every result triggers a full reload.
        line.addView(actionPill("Decline", 0x99FFFFFF.toInt()) {
            Api.osgInviteDecline(ctx, inviteId) { reload() }
        })
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = homeWell(ctx, 14); addView(line, LinearLayout.LayoutParams(-1, -2))
            answer.visibility = View.GONE; addView(answer)
        }
    }

    // MARK: chat

    private fun chatLine(m: JSONObject): View {
        // The author falls back to "—". The message is limited to two lines and ellipsized.
        val line = row(ctx, 0, dp(ctx, 8)).apply { gravity = Gravity.TOP }
        val author = str(m, "authorDisplayName") ?: "—"
        line.addView(label(ctx, "$author:", 13.5f, 0x99FFFFFF.toInt(), true).apply { maxLines = 1 })
        line.addView(label(ctx, str(m, "text") ?: "", 13.5f, 0xFFF2F5F9.toInt()).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, -2, 1f))
        return line
    }

    /**
     * The trimmed text is sent. Blank input is ignored. The field is disabled while sending and
     * re-enabled on every result. Success clears the field and reloads chat with the current
     * generation. An error is shown in the fold subtitle until the next chat load replaces it.
     */
    private fun chatSender(): View {
        val line = row(ctx, 0, dp(ctx, 8))
        val field = EditText(ctx).apply {
            hint = "Say something"
            setTextColor(0xFFF2F5F9.toInt()); setHintTextColor(0x52FFFFFF)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            background = fieldGlass(ctx, T.alpha(0xFFFFFFFF.toInt(), 0.08))
            minimumHeight = dp(ctx, 44)
            setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10)); maxLines = 2
        }
        line.addView(field, LinearLayout.LayoutParams(0, -2, 1f))
        line.addView(actionPill("Send", 0xFF22D3EE.toInt()) {
            val text = field.text.toString().trim()
            if (text.isEmpty()) return@actionPill
            field.isEnabled = false
            Api.lobbyChatSend(ctx, text) { r ->
                field.isEnabled = true
                when (r) {
                    is Api.Res.Ok -> { field.setText(""); loadChat(generation) }
                    is Api.Res.Err -> chatSub.text = r.message
                    else -> {}
                }
            }
        })
        return line
    }

    // MARK: shared pieces

    private fun avgColumn(avg: Any?): View = LinearLayout(ctx).apply {
        // A missing or JSON-null average shows a dim "—". Any other value goes to fmtNum with one
        // decimal place.
        orientation = LinearLayout.VERTICAL; gravity = Gravity.END
        addView(caption(ctx, "AVG", 0xFF8A94AD.toInt(), 10f))
        val has = avg != null && avg != JSONObject.NULL
        addView(number(ctx, if (has) fmtNum(avg, 1) else "—", 15f, if (has) 0xFFF2F5F9.toInt() else 0x52FFFFFF.toInt()).also {
            it.setPadding(0, dp(ctx, 3), 0, 0)
        })
    }

    /**
     * An 8dp circle. Its layout params are set here so it keeps that size when added without
     * params.
     */
    private fun dot(color: Int): View =
        View(ctx).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
        }.also { it.layoutParams = LinearLayout.LayoutParams(dp(ctx, 8), dp(ctx, 8)) }

    // A small secondary action: translucent fill and hairline of its tint,
    // with the shared press ripple.
    private fun actionPill(text: String, tint: Int, onTap: () -> Unit): View =
        TextView(ctx).apply {
            // The tint colours the text and, through T.alpha at 0.06 and 0.75, the fill and the
            // outline.
            this.text = text; setTextColor(tint)
            gravity = Gravity.CENTER; maxLines = 1
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            typeface = Fonts.strong
            includeFontPadding = false
            minHeight = dp(ctx, 32)
            background = rectRipple(
                ctx, dpf(ctx, 999),
                flat(dpf(ctx, 999), T.alpha(tint, 0.06), T.alpha(tint, 0.75)),
            )
            setPadding(dp(ctx, 14), 0, dp(ctx, 14), 0)
            setOnClickListener { onTap() }
        }

    /**
     * Starts empty; every caller hides it until an action writes into it.
     */
    private fun answerLine(): TextView =
        label(ctx, "", 12f, 0x52FFFFFF.toInt()).apply { setPadding(dp(ctx, 14), 0, dp(ctx, 14), dp(ctx, 10)) }

    /**
     * May return null, in which case challengeRow adds no flag.
     */
    private fun flagOf(cc: String?): View? = flagBadge(ctx, cc, 13)

    /**
     * Clearing first makes the placeholder replace any rows. An empty sub is passed on as null.
     */
    private fun showOpenEmpty(title: String, sub: String) {
        openBox.removeAllViews()
        openBox.addView(emptyBox(title, sub), LinearLayout.LayoutParams(-1, -2))
    }
    private fun showOnlineEmpty(title: String) {
        onlineBox.removeAllViews()
        onlineBox.addView(uiPartEmpty(ctx, R.drawable.ic_people, title), LinearLayout.LayoutParams(-1, -2))
    }
    private fun emptyBox(title: String, sub: String): View =
        uiPartEmpty(ctx, R.drawable.ic_target, title, sub.ifEmpty { null })

    /// A foldable glass card in the section family: icon tile, title, quiet
    /// summary, and a trailing disclosure chevron. Tapping anywhere on the
    /// header folds/unfolds the body; the chevron turns over when open.
    private fun foldCard(iconRes: Int, title: String, sub: TextView, body: LinearLayout): View {
        // The body starts collapsed and is filled later by loadInvites or loadChat, even while
        // folded. The fold state is held only in the body's visibility, so arrangeLobby
        // re-parenting the card keeps it.
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = dsGlass(ctx, 18)
            setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))
        }
        val header = row(ctx, 0, dp(ctx, 12)).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(dsIconTile(ctx, iconRes, 0xFF9B6BFF.toInt(), 44, 22), LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)))
        header.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(ctx, title, 15f, 0xFFF2F5F9.toInt(), true))
            addView(free(sub).apply { setPadding(0, dp(ctx, 4), 0, 0) })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        val disclosure = FrameLayout(ctx).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(T.alpha(0xFFFFFFFF.toInt(), 0.07)) }
            addView(icon(ctx, R.drawable.ic_chevron_down, 0xFFF2F5F9.toInt(), 14), FrameLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14), Gravity.CENTER))
        }
        header.addView(disclosure, LinearLayout.LayoutParams(dp(ctx, 26), dp(ctx, 26)))
        card.addView(header, LinearLayout.LayoutParams(-1, -2))
        body.visibility = View.GONE
        body.setPadding(0, dp(ctx, 12), 0, 0)
        card.addView(body, LinearLayout.LayoutParams(-1, -2))
        header.isClickable = true
        header.setOnClickListener {
            // The current visibility decides the direction. Opening rotates the chevron 180°, and
            // closing returns it to 0°.
            val opening = body.visibility == View.GONE
            body.visibility = if (opening) View.VISIBLE else View.GONE
            disclosure.rotation = if (opening) 180f else 0f
        }
        return card
    }

}
