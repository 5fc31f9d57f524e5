package com.zenvotor.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zenvotor.app.core.payloadSig
import com.zenvotor.app.core.quietPollMs
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

internal class OfflineEventScreen(ctx: Context, nav: Nav, private val eventId: String, private val eventName: String, private val backTo: String = "league") : ApiScreen(ctx, "", "Nothing to show for this event yet", nav) {

    override val parentTitle = backTo

    private val MIN_QUERY = 2
    private val SUGGEST_LIMIT = 8

    private var event: JSONObject? = null
    private var groupsArr: JSONArray? = null
    private var people: JSONArray? = null
    private var regs: JSONArray? = null
    private var fees: JSONObject? = null
    private var found: JSONArray? = null
    private var me: String? = null
    private var brandRoleOf: String? = null
    private var brandManager = false
    private var bracketExists = false

    override val boardEventId = eventId

    override val showsStatus = false

    override val noAccessBody = "This event may have been removed, or it isn't open to you."

    /**
     * The gear appears only for organiser, brand manager or club staff, and only after the event
     * has loaded.
     */
    override val headerGear: (() -> Unit)?
        get() = if (canManage && event != null) ({ openSettings() }) else null

    private var cancellingRequest: String? = null
    private var primaryAction: (() -> Unit)? = null
    private var asPlayer = false
    private var inviteLink: JSONObject? = null
    private var inviteAsked = false
    private var directory: JSONArray? = null
    private var directoryAsked = false

    private var tab = "info"

    private var attend: Map<String, JSONObject> = emptyMap()
    private var pubRoster: JSONArray? = null
    private var addRequests: JSONArray? = null
    private var adding: String? = null

    private var myReg: JSONObject? = null
    private var myRegStatus: String? = null
    private var myCheck: Pair<String, Long>? = null
    private var dups: JSONObject? = null
    private var dupNote: Triple<String, String, Boolean>? = null
    private var dupKeepInstead: Triple<String, String, String>? = null

    private val pairs = PairsPanel(ctx, eventId) { redraw() }

    private fun doubles(e: JSONObject?): Boolean = e?.optJSONObject("gameConfig")?.optBoolean("pairs") == true

    private fun handicapNight(): Boolean = event?.optJSONObject("gameConfig")?.optBoolean("handicap") == true
    private var handicaps: JSONObject? = null
    private fun handicapOf(pid: String?, uid: String?): Pair<Int?, Int?>? {
        val h = handicaps ?: return null
        val arr = h.optJSONArray("participants")
        // A given pid decides alone: with no match, the uid is not tried.
        if (pid != null) return pickHandicap(arr) { it.str("participantId") == pid }
        // For a uid, participant entries win over registration entries.
        if (uid != null) {
            pickHandicap(arr) { it.str("userId") == uid }?.let { return it }
            val regsArr = h.optJSONArray("registrations")
            pickHandicap(regsArr) { it.str("userId") == uid }?.let { return it }
        }
        return null
    }
    private fun pickHandicap(arr: JSONArray?, match: (JSONObject) -> Boolean): Pair<Int?, Int?>? {
        arr ?: return null
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            // JSON nulls stay null here, because optInt would turn them into 0.
            if (match(a)) return Pair(
                if (a.isNull("startScore")) null else a.optInt("startScore"),
                if (a.isNull("legs")) null else a.optInt("legs"))
        }
        return null
    }

    private fun handicapPill(pid: String?, uid: String?, name: String?): View {
        val h = handicapOf(pid, uid)
        // A set start score, or a positive leg head start, counts as a handicap.
        val has = h != null && (h.first != null || (h.second ?: 0) > 0)
        return dsOutlinePill(
            ctx,
            com.zenvotor.app.core.handicapRosterLabel(h?.first, h?.second),
            if (has) 0xFF9B6BFF.toInt() else 0xFFFCCB4F.toInt(),
        ) { openPlayerHandicapSheet(ctx, eventId, pid, uid, name) { refreshInPlace() } }
    }

    private val mine get() = me != null && me == event?.str("organizerId")
    private val clubStaff get() = event?.optBoolean("viewerIsClubStaff") == true
    private val canManage get() = mine || brandManager || clubStaff
    private val sortPrefs = ctx.getSharedPreferences("zenvotor.registrationSort", android.content.Context.MODE_PRIVATE)
    /**
     * Any stored value other than "az" or "paid" falls back to "newest".
     */
    private var regSort = sortPrefs.getString("mode", "newest").let { if (it == "az" || it == "paid") it else "newest" }

    private val search = UiSearchField(ctx, "Search for a player…") { fillHits() }

    private val hitRows = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    private val bar = uiPinnedBar(ctx)
    private val primary = UiPrimaryButton(ctx, "Sign up") { primaryAction?.invoke() }

    private val orgSignUp = uiSecondary(ctx, "Sign up") { signMeUp() }

    private var busy = false
    private var shown = false

    private val main = Handler(Looper.getMainLooper())
    private val poll = object : Runnable {
        override fun run() {
            // Once hidden, the runnable returns without re-posting, which ends the chain.
            if (!shown) return
            if (com.zenvotor.app.net.AppVisible.skipTick(main, this, pollMs())) return
            syncSocket()
            quietRefresh()
            main.postDelayed(this, pollMs())
        }
    }
    private var eventSub: com.zenvotor.app.net.EventSocket.Subscription? = null
    /**
     * A socket-driven refresh resets the quiet streak, so polling drops back to its base interval.
     */
    private val socketRefresh = Runnable { if (shown) { quietStreak = 0; quietRefresh() } }

    // Live events poll faster; unchanged reloads back off, and a connected socket relaxes polling.
    private fun pollMs(): Long =
        com.zenvotor.app.core.livePollIntervalMs(
            eventSub?.connected == true,
            quietPollMs(if (event?.let { decided(it) } == true) LIVE_POLL_MS else IDLE_POLL_MS, quietStreak, IDLE_POLL_MS),
            IDLE_POLL_MS,
        )
    private var quietStreak = 0
    private var quietLoad = false
    /**
     * Keyed per request. fingerprint() sorts the entries by key, so HashMap iteration order cannot
     * make identical states compare unequal.
     */
    private val rawSig = HashMap<String, String>()
    /**
     * A non-Ok response is stored as the signature of null, so its key still takes part in the
     * fingerprint.
     */
    private fun sigOf(key: String, r: Api.Res) { rawSig[key] = payloadSig(((r as? Api.Res.Ok))?.raw) }

    override fun view(): View {
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(super.view(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        bar.removeAllViews()
        val btns = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        (orgSignUp.parent as? ViewGroup)?.removeView(orgSignUp)
        btns.addView(orgSignUp, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(ctx, 8) })
        btns.addView(primary.free(), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        orgSignUp.visibility = View.GONE
        bar.addView(btns, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        bar.visibility = View.GONE
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return root
    }

    /**
     * Removing the callback first keeps repeated onShow calls from starting a second poll chain.
     */
    override fun onShow() { super.onShow(); shown = true; main.removeCallbacks(poll); main.postDelayed(poll, pollMs()); syncSocket() }
    override fun onHide() { shown = false; main.removeCallbacks(poll); closeSocket() }

    private fun syncSocket() {
        val e = event
        // The socket is wanted only while the screen is shown, the event is loaded and decided,
        // and its status is neither completed nor cancelled. Otherwise an open socket is closed.
        val want = shown && e != null && decided(e) && e.str("status") != "completed" && e.str("status") != "cancelled"
        if (want && eventSub == null) {
            eventSub = com.zenvotor.app.net.EventSocket.subscribe(ctx, eventId) { onEventSocket(it) }
        } else if (!want && eventSub != null) {
            closeSocket()
        }
    }

    private fun closeSocket() {
        // Drops any pending debounced refresh so nothing fires after the socket is gone.
        main.removeCallbacks(socketRefresh)
        eventSub?.close()
        eventSub = null
    }

    private fun onEventSocket(e: com.zenvotor.app.core.LiveSocketEvent) {
        if (!shown) return
        when (com.zenvotor.app.core.liveSocketAction(e)) {
            com.zenvotor.app.core.LiveAction.RELOAD_EVENT,
            com.zenvotor.app.core.LiveAction.RELOAD_MATCH,
            com.zenvotor.app.core.LiveAction.RELOAD_MATCH_LIST -> {
                main.removeCallbacks(socketRefresh)
                // Socket events are debounced: a burst within 500 ms collapses into one refresh.
                main.postDelayed(socketRefresh, 500)
            }
            else -> {}
        }
    }

    /**
     * The side-loaded arrays are part of the signature, so a change in them counts as a change
     * even when the main payload is identical.
     */
    override fun refreshSignature(ok: Api.Res.Ok): String =
        listOf(ok.raw, people?.toString(), regs?.toString(), pubRoster?.toString(), myReg?.toString(), groupsArr?.toString(), fees?.toString(), handicaps?.toString(), attend.toString(), addRequests?.toString()).joinToString("|")

    private fun quietRefresh() {
        val status = event?.str("status")
        // Quiet reloads are skipped while an action is running, once the event is completed or
        // cancelled, and while the search field has focus or text, so a redraw never replaces what
        // the user is typing.
        if (busy || status == "completed" || status == "cancelled" || search.input.hasFocus() || search.input.text?.isNotEmpty() == true) return
        val before = fingerprint()
        quietLoad = true
        // A quiet reload redraws only if the fingerprint changed while the screen is shown and not
        // busy. Each unchanged successful reload lengthens quietStreak, which backs off polling,
        // and any change or failure resets it to 0.
        load { res -> val same = fingerprint() == before; quietStreak = if (same && res is Api.Res.Ok) quietStreak + 1 else 0; if (res is Api.Res.Ok && shown && !busy && !same) redraw() }
    }

    // Summarises the loaded state so a quiet reload can tell whether anything changed.
    private fun fingerprint() = listOf(rawSig.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }, me, canManage, bracketExists, brandManager, pairs.fingerprint()).joinToString("|")

    private fun goTab(k: String) { if (tab == k) return; tab = k; redraw() }

    private fun gap(top: Int) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, top) }

    private fun tell(msg: String) = snack(msg)
    /**
     * Clears the busy state and the button spinner, so the user can retry after an error.
     */
    private fun fail(msg: String) { busy = false; primary.setBusy(false); snack(msg, 0xFFF87171.toInt()) }

    override fun loading(into: LinearLayout) {
        into.addView(uiSkeletonLine(ctx, 0.22f, 12, 8))
        into.addView(uiSkeletonLine(ctx, 0.7f, 28, 10))
        into.addView(uiSkeletonLine(ctx, 0.85f, 14, 10))
        into.addView(uiSkeletonLine(ctx, 0.45f, 26, 14))
        into.addView(uiSkeleton(ctx, 56, 12), gap(18))
        into.addView(uiSkeleton(ctx, 120, 16), gap(18))
        into.addView(uiSkeleton(ctx, 120, 16), gap(12))
    }

    companion object {
        const val IDLE_POLL_MS = 30_000L
        const val LIVE_POLL_MS = 10_000L
        const val SOCKET_REFRESH_MS = 500L
    }

}
