/*
 * Builds the screen for one offline darts event: a hero with artwork, status chip and number
 * tiles, then Event, Players, Pairs and Invite tabs whose content depends on whether the viewer
 * may manage the event. load() starts five base requests and counts them down; the last to finish
 * calls afterBase, which settles the brand role and then loadOrganizerExtras, whose own counter
 * ends in the caller's callback. The fetched JSON lives in private fields that draw() reads on
 * every repaint, and each action sets busy, calls the API and ends in refreshInPlace or redraw.
 * While the screen is shown, a handler poll and, for a running event, a socket subscription start
 * quiet reloads that repaint only when the loaded data changed.
 */
package com.zenvotor.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.EntryTone
import com.zenvotor.app.core.attendanceLabel
import com.zenvotor.app.core.attendanceWindowOpen
import com.zenvotor.app.core.averageRangeLabel
import com.zenvotor.app.core.averageRangeRefusalText
import com.zenvotor.app.core.balancedGroupSizes
import com.zenvotor.app.core.bracketOpensWith
import com.zenvotor.app.core.brandFeedEntryFee
import com.zenvotor.app.core.bypassReason
import com.zenvotor.app.core.canAddAgain
import com.zenvotor.app.core.cashLines
import com.zenvotor.app.core.cashTally
import com.zenvotor.app.core.clubCalendarParts
import com.zenvotor.app.core.clubClock
import com.zenvotor.app.core.clubDayTime
import com.zenvotor.app.core.computePlayoffShape
import com.zenvotor.app.core.describeGroupSizes
import com.zenvotor.app.core.drawButtonText
import com.zenvotor.app.core.entryAmountMinor
import com.zenvotor.app.core.eventShareText
import com.zenvotor.app.core.eventShareable
import com.zenvotor.app.core.fmtFixed
import com.zenvotor.app.core.formatRangeBound
import com.zenvotor.app.core.guardRefusalText
import com.zenvotor.app.core.humanAddFailure
import com.zenvotor.app.core.isGuestParticipant
import com.zenvotor.app.core.isLuckyLoserStage
import com.zenvotor.app.core.juniorRefusalText
import com.zenvotor.app.core.lateAnswerOpen
import com.zenvotor.app.core.moneyMinor
import com.zenvotor.app.core.myEntryStrip
import com.zenvotor.app.core.noShowAllowed
import com.zenvotor.app.core.organizerAnnounceShown
import com.zenvotor.app.core.payloadSig
import com.zenvotor.app.core.playerNameMatch
import com.zenvotor.app.core.promotionAwaitsConfirm
import com.zenvotor.app.core.proposeGroupCount
import com.zenvotor.app.core.quietPollMs
import com.zenvotor.app.core.registrationAverageCell
import com.zenvotor.app.core.rosterStateIsIn
import com.zenvotor.app.core.rosterStateLabel
import com.zenvotor.app.core.rosterStateNeedsCall
import com.zenvotor.app.core.shapeForFormat
import com.zenvotor.app.core.startRulesChips
import com.zenvotor.app.core.startRulesFromGameConfig
import com.zenvotor.app.core.venueBoardsLine
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.Images
import com.zenvotor.app.net.str
import java.text.Collator
import java.time.Instant
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

const val OFF_THE_RECORD_LINE = "Off the record — matches here don't count toward stats or history"

/** True when the banner's file name (query and fragment dropped) ends in `-cut.<ext>`,
    which marks a crest image rather than a full banner. */
fun eventBannerIsCrest(url: String): Boolean {
    // Query and fragment go first so the last path segment is the bare file name; for
    // "/img/club-cut.PNG?v=2#top" the name is "club-cut.PNG".
    val name = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
    // IGNORE_CASE lets ".PNG" match. The extension must be letters or digits up to the end of the
    // name, so "x-cut.png" matches while "x-cut.png.bak" and "cut.png" (no hyphen) do not.
    return Regex("-cut\\.[a-z0-9]+$", RegexOption.IGNORE_CASE).containsMatchIn(name)
}

private const val CREST_DP = 108


/**
 * eventName is the title used whenever the loaded event has no name of its own; backTo is exposed
 * as parentTitle and defaults to "league".
 */
internal class OfflineEventScreen(ctx: Context, nav: Nav, private val eventId: String, private val eventName: String, private val backTo: String = "league") : ApiScreen(ctx, "", "Nothing to show for this event yet", nav) {
    override val parentTitle = backTo
    /**
     * The search needs at least two characters after trimming; shorter input shows a hint instead
     * of rows, and SUGGEST_LIMIT caps the merged suggestion list at eight.
     */
    private val MIN_QUERY = 2
    private val SUGGEST_LIMIT = 8
    /**
     * The last event JSON. A failed reload keeps the previous value, so the screen stays drawn
     * after a network error.
     */
    private var event: JSONObject? = null
    /**
     * Saved groups, filled only for managers; groupsByParticipant, groupSheet and moveSheet read
     * group ids, names and participants from it.
     */
    private var groupsArr: JSONArray? = null
    /**
     * Participants already at the board, including pair sides and bots; most roster helpers skip
     * pair sides explicitly.
     */
    private var people: JSONArray? = null
    /**
     * The organizer's full registration list. It stays null for viewers who cannot manage, which
     * also switches rosterBlock and roster() to their public variants.
     */
    private var regs: JSONArray? = null
    /**
     * Entry-fee payload; its "participants" entries carry per-participant paid and junior flags,
     * and "tally" feeds the paid pill on the board view.
     */
    private var fees: JSONObject? = null
    /**
     * Results of the explicit "Search everyone" call; null until that search runs, which is how
     * fillHits knows whether to offer the button.
     */
    private var found: JSONArray? = null
    /**
     * The viewer's user id, taken from Config or the profile call; null for a signed-out viewer.
     */
    private var me: String? = null
    /**
     * Organization id whose brand role was already resolved, so afterBase asks for the role again
     * only when the event moves to another organization.
     */
    private var brandRoleOf: String? = null
    /**
     * True when the brand-role call returned a role; one of the three sources of canManage.
     */
    private var brandManager = false
    /**
     * True when the stages include a real knockout or the game config defines swiss rounds. While
     * true, no one is offered a place in a group.
     */
    private var bracketExists = false
    override val boardEventId = eventId
    override val showsStatus = false
    override val noAccessBody = "This event may have been removed, or it isn't open to you."

    /**
     * The header gear appears only for managers and only after the event has loaded, because
     * openSettings needs the event JSON.
     */
    override val headerGear: (() -> Unit)?
        get() = if (canManage && event != null) ({ openSettings() }) else null
    /**
     * Id of the add request whose cancel call is in flight; while set, every Cancel pill in the
     * consent list ignores taps.
     */
    private var cancellingRequest: String? = null

    /** The primary button's current action, set on every paint. */
    private var primaryAction: (() -> Unit)? = null

    /** Organizer's view-as-player override. */
    private var asPlayer = false

    // The invite link response, cached after the first load.
    private var inviteLink: JSONObject? = null

    // Set once the invite link was requested, whatever the outcome, so tab switches
    // don't fetch it again.
    private var inviteAsked = false
    /**
     * Lobby user list used for local name suggestions; null until loaded, or when the call failed.
     */
    private var directory: JSONArray? = null
    /**
     * Set before the lobby call so redraws of the add block do not start it again.
     */
    private var directoryAsked = false
    /**
     * Selected tab key: "info", "people", "pairs" or "invite".
     */
    private var tab = "info"
    /**
     * Attendance answers keyed by user id; empty for non-managers and once the event is decided.
     */
    private var attend: Map<String, JSONObject> = emptyMap()
    /**
     * The public "confirmed" list, used by roster() only when the organizer registrations are not
     * loaded.
     */
    private var pubRoster: JSONArray? = null
    /**
     * Pending add requests awaiting the player's consent; a failed reload keeps the previous list.
     */
    private var addRequests: JSONArray? = null
    /**
     * User id whose Add call is in flight; its row shows "…" instead of "Add".
     */
    private var adding: String? = null
    /**
     * The viewer's own registration JSON, null when signed out or when the call fails.
     */
    private var myReg: JSONObject? = null
    /**
     * Status copied out of myReg; amIIn falls back to it when neither the board nor the
     * registration list mentions the viewer.
     */
    private var myRegStatus: String? = null

    /** Our own check-in — status and the expected arrival time. */
    private var myCheck: Pair<String, Long?>? = null

    /** Groups of possible duplicate registrations. */
    private var dups: JSONObject? = null
    /**
     * Note under one duplicate card: (group id, text, is error). Only the card whose id matches
     * shows it.
     */
    private var dupNote: Triple<String, String, Boolean>? = null
    /**
     * After a refused merge: (key to keep, key to remove, display name) for the "Keep … instead"
     * button; shown only while the note is an error.
     */
    private var dupKeepInstead: Triple<String, String, String>? = null
    /**
     * The pairs panel owns its own loading and fingerprint; its callback repaints this screen.
     */
    private val pairs = PairsPanel(ctx, eventId) { redraw() }
    /**
     * Null-safe, so calls before the event loads read as singles.
     */
    private fun doubles(e: JSONObject?): Boolean = e?.optJSONObject("gameConfig")?.optBoolean("pairs") == true
    private fun handicapNight(): Boolean = event?.optJSONObject("gameConfig")?.optBoolean("handicap") == true
    /**
     * Handicap payload with "participants" and "registrations" arrays; null unless the event is a
     * handicap night and the viewer manages it.
     */
    private var handicaps: JSONObject? = null

    /**
     * Returns (start score, legs) for one player. With a participant id only the participants
     * array is searched, and that answer, even null, is final; with a user id alone, participants
     * are tried first, then registrations.
     */
    private fun handicapOf(pid: String?, uid: String?): Pair<Int?, Int?>? {
        val h = handicaps ?: return null
        val arr = h.optJSONArray("participants")
        if (pid != null) return pickHandicap(arr) { it.str("participantId") == pid }
        if (uid != null) {
            pickHandicap(arr) { it.str("userId") == uid }?.let { return it }
            val regsArr = h.optJSONArray("registrations")
            pickHandicap(regsArr) { it.str("userId") == uid }?.let { return it }
        }
        return null
    }

    /**
     * First entry the predicate accepts wins. A JSON null maps to a Kotlin null rather than
     * optInt's 0, so "no start score" stays distinct from a score of 0.
     */
    private fun pickHandicap(arr: JSONArray?, match: (JSONObject) -> Boolean): Pair<Int?, Int?>? {
        arr ?: return null
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            if (match(a)) return Pair(
                if (a.isNull("startScore")) null else a.optInt("startScore"),
                if (a.isNull("legs")) null else a.optInt("legs"))
        }
        return null
    }

    /**
     * Outline pill in a roster row; tapping it opens the per-player handicap sheet and calls
     * refreshInPlace after a change.
     */
    private fun handicapPill(pid: String?, uid: String?, name: String?): View {
        val h = handicapOf(pid, uid)
        // A set start score, or a positive leg head start, counts as a handicap.
        val has = h != null && (h.first != null || (h.second ?: 0) > 0)
        // Purple when a handicap is set, amber otherwise. For example (null, 2) counts as set,
        // while (null, 0) or no entry at all shows amber.
        return dsOutlinePill(
            ctx,
            com.zenvotor.app.core.handicapRosterLabel(h?.first, h?.second),
            if (has) 0xFF9B6BFF.toInt() else 0xFFFCCB4F.toInt(),
        ) { openPlayerHandicapSheet(ctx, eventId, pid, uid, name) { refreshInPlace() } }
    }
    /**
     * Organizer check: the viewer's id equals the event's organizerId; false while either is
     * unknown.
     */
    private val mine get() = me != null && me == event?.str("organizerId")
    /**
     * Taken from the event payload, so it changes only when the event reloads.
     */
    private val clubStaff get() = event?.optBoolean("viewerIsClubStaff") == true
    /**
     * Gates every organizer fetch and control. Because it reads me, event and brandManager, it can
     * change after each load, and loadOrganizerExtras checks it afresh each time.
     */
    private val canManage get() = mine || brandManager || clubStaff

    /** Where the sort of the signed-up list (`newest` / `az` / `paid`) is
     *  stored, so the last choice comes back. */
    private val sortPrefs = ctx.getSharedPreferences("zenvotor.registrationSort", android.content.Context.MODE_PRIVATE)

    /**
     * Only "az" and "paid" are accepted from storage; a missing or unknown value starts as
     * "newest".
     */
    private var regSort = sortPrefs.getString("mode", "newest").let { if (it == "az" || it == "paid") it else "newest" }

    // ── Manage people ──
    private val search = UiSearchField(ctx, "Search for a player…") { fillHits() }
    /**
     * Search result rows; kept as a field and reused across redraws, so addBlock detaches it with
     * free() before adding it again.
     */
    private val hitRows = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Pinned bottom bar holding the two sign-up buttons; view() builds its content and
     * paintPrimary shows or hides it.
     */
    private val bar = uiPinnedBar(ctx)
    /**
     * The button always runs whatever primaryAction holds at tap time, so paintPrimary can
     * retarget it without rebuilding the view.
     */
    private val primary = UiPrimaryButton(ctx, "Sign up") { primaryAction?.invoke() }
    /**
     * Secondary button for an organizer who is not in the event; paintPrimary decides its
     * visibility.
     */
    private val orgSignUp = uiSecondary(ctx, "Sign up") { signMeUp() }
    /**
     * One flag guards every mutating call: each action returns at once while it is set, quiet
     * reloads are skipped, and every callback clears it before handling the result.
     */
    private var busy = false

    /** Whether the screen is showing; late responses only redraw while it is. */
    private var shown = false
    /**
     * Main-thread handler for the poll and the debounced socket refresh; both are removed in
     * onHide.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Self-rescheduling poll. It stops as soon as the screen is hidden, because onHide clears
     * shown and removes the pending callback.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (!shown) return
            // When skipTick returns true this run ends here, without refreshing or posting itself
            // again.
            if (com.zenvotor.app.net.AppVisible.skipTick(main, this, pollMs())) return
            syncSocket()
            quietRefresh()
            // The delay is recomputed on every tick, so it follows the live status, the socket
            // state and the current quiet streak.
            main.postDelayed(this, pollMs())
        }
    }
    /**
     * Live socket subscription; non-null only while syncSocket wants one.
     */
    private var eventSub: com.zenvotor.app.net.EventSocket.Subscription? = null

    /**
     * A socket push resets the quiet streak so the next poll delay drops back to the short
     * interval.
     */
    private val socketRefresh = Runnable { if (shown) { quietStreak = 0; quietRefresh() } }

    // Live events poll faster; unchanged reloads back off, and a connected socket relaxes polling.
    private fun pollMs(): Long =
        com.zenvotor.app.core.livePollIntervalMs(
            eventSub?.connected == true,
            quietPollMs(if (event?.let { decided(it) } == true) LIVE_POLL_MS else IDLE_POLL_MS, quietStreak, IDLE_POLL_MS),
            IDLE_POLL_MS,
        )
    /**
     * Count of consecutive quiet reloads that succeeded and changed nothing; it lengthens the poll
     * interval through quietPollMs.
     */
    private var quietStreak = 0
    /**
     * Set by quietRefresh just before load(); load reads and clears it at once, so only that one
     * load counts as quiet.
     */
    private var quietLoad = false

    /**
     * Per-source payload signatures keyed by "event", "people", "pub", "myReg", "regs", "stages"
     * and so on; fingerprint() joins them in key order.
     */
    private val rawSig = HashMap<String, String>()
    /**
     * Errors store the signature of a null body, so a source flipping between success and failure
     * also changes the fingerprint.
     */
    private fun sigOf(key: String, r: Api.Res) { rawSig[key] = payloadSig(((r as? Api.Res.Ok))?.raw) }

    /**
     * Wraps the base screen content, weighted to fill the height, above the pinned bar, which
     * starts hidden until the first paint.
     */
    override fun view(): View {
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(super.view(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        bar.removeAllViews()
        val btns = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        (orgSignUp.parent as? ViewGroup)?.removeView(orgSignUp)
        // orgSignUp was detached from any earlier parent just above, because view() can run again
        // and a view may have only one parent; both buttons share the row width equally.
        btns.addView(orgSignUp, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(ctx, 8) })
        btns.addView(primary.free(), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Hidden here; paintPrimary shows it only for a manager who is not yet in an undecided
        // event.
        orgSignUp.visibility = View.GONE
        bar.addView(btns, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        bar.visibility = View.GONE
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return root
    }

    /**
     * Removing pending callbacks before posting keeps a single poll chain even when onShow runs
     * twice without onHide.
     */
    override fun onShow() { super.onShow(); shown = true; main.removeCallbacks(poll); main.postDelayed(poll, pollMs()); syncSocket() }
    /**
     * Stops polling and drops the socket; late responses then skip their redraw because shown is
     * false.
     */
    override fun onHide() { shown = false; main.removeCallbacks(poll); closeSocket() }

    /**
     * Subscribes only while the screen is shown and the event is decided but neither completed nor
     * cancelled, which leaves in_session; any other state closes an open subscription.
     */
    private fun syncSocket() {
        val e = event
        val want = shown && e != null && decided(e) && e.str("status") != "completed" && e.str("status") != "cancelled"
        // The eventSub null checks make repeated calls harmless: a second subscription is never
        // opened and closing happens once.
        if (want && eventSub == null) {
            eventSub = com.zenvotor.app.net.EventSocket.subscribe(ctx, eventId) { onEventSocket(it) }
        } else if (!want && eventSub != null) {
            closeSocket()
        }
    }

    /**
     * Also cancels a pending debounced refresh so nothing fires after the socket is gone.
     */
    private fun closeSocket() {
        main.removeCallbacks(socketRefresh)
        eventSub?.close()
        eventSub = null
    }

    /**
     * Reload-type socket actions are debounced: each push cancels the pending refresh and posts it
     * 500 ms out again, so three pushes within half a second cause a single reload.
     */
    private fun onEventSocket(e: com.zenvotor.app.core.LiveSocketEvent) {
        if (!shown) return
        when (com.zenvotor.app.core.liveSocketAction(e)) {
            com.zenvotor.app.core.LiveAction.RELOAD_EVENT,
            com.zenvotor.app.core.LiveAction.RELOAD_MATCH,
            com.zenvotor.app.core.LiveAction.RELOAD_MATCH_LIST -> {
                main.removeCallbacks(socketRefresh)
                main.postDelayed(socketRefresh, 500)
            }
            else -> {}
        }
    }

    /**
     * Joins the event body with the string form of every secondary payload, so a change in any of
     * them gives a different signature.
     */
    override fun refreshSignature(ok: Api.Res.Ok): String =
        listOf(ok.raw, people?.toString(), regs?.toString(), pubRoster?.toString(), myReg?.toString(), groupsArr?.toString(), fees?.toString(), handicaps?.toString(), attend.toString(), addRequests?.toString()).joinToString("|")

    /**
     * Background reload. It is skipped while an action runs, for finished or cancelled events, and
     * while the search field has focus or text, so a repaint never rebuilds the add block under
     * someone typing.
     */
    private fun quietRefresh() {
        val status = event?.str("status")
        if (busy || status == "completed" || status == "cancelled" || search.input.hasFocus() || search.input.text?.isNotEmpty() == true) return
        // fingerprint() joins the sorted payload signatures with me, canManage, bracketExists,
        // brandManager and the pairs panel fingerprint; comparing it before and after tells
        // whether the reload changed anything.
        val before = fingerprint()
        quietLoad = true
        // The streak grows only for a successful reload with an unchanged fingerprint; any change
        // or error resets it. The repaint happens only when something changed, the screen is shown
        // and no action is running.
        load { res -> val same = fingerprint() == before; quietStreak = if (same && res is Api.Res.Ok) quietStreak + 1 else 0; if (res is Api.Res.Ok && shown && !busy && !same) redraw() }
    }

    // Summarises the loaded state so a quiet reload can tell whether anything changed.
    private fun fingerprint() = listOf(rawSig.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }, me, canManage, bracketExists, brandManager, pairs.fingerprint()).joinToString("|")
    /**
     * Re-selecting the current tab does nothing.
     */
    private fun goTab(k: String) { if (tab == k) return; tab = k; redraw() }
    /**
     * Full-width, wrap-height layout params with the given top margin in dp.
     */
    private fun gap(top: Int) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, top) }
    private fun tell(msg: String) = snack(msg)

    /**
     * Clears busy and the primary spinner before showing the red message, so every error path
     * leaves the screen usable again.
     */
    private fun fail(msg: String) { busy = false; primary.setBusy(false); snack(msg, 0xFFF87171.toInt()) }

    /**
     * Placeholder bars shaped like the hero, the numbers row and two cards, shown while the first
     * load runs.
     */
    override fun loading(into: LinearLayout) {
        into.addView(uiSkeletonLine(ctx, 0.22f, 12, 8))
        into.addView(uiSkeletonLine(ctx, 0.7f, 28, 10))
        into.addView(uiSkeletonLine(ctx, 0.85f, 14, 10))
        into.addView(uiSkeletonLine(ctx, 0.45f, 26, 14))
        into.addView(uiSkeleton(ctx, 56, 12), gap(18))
        into.addView(uiSkeleton(ctx, 120, 16), gap(18))
        into.addView(uiSkeleton(ctx, 120, 16), gap(12))
    }

    /**
     * Poll intervals for a quiet event and for a decided one, and the socket debounce delay.
     */
    companion object {
        const val IDLE_POLL_MS = 30_000L
        const val LIVE_POLL_MS = 10_000L
        const val SOCKET_REFRESH_MS = 500L
    }

  /**
   * Five base requests run in parallel; each callback stores its field and signature, then counts
   * down one shared counter.
   */
  override fun load(then: (Api.Res) -> Unit) {
    // The stored user id is read once; after that me is kept for the life of the screen.
    if (me == null) me = Config.userId(ctx)
    // quietLoad is captured and cleared at once so the next load counts as non-quiet unless
    // quietRefresh sets it again.
    val quiet = quietLoad
    quietLoad = false
    // Any user-driven or first load resets the back-off so polling returns to its base interval.
    if (!quiet) quietStreak = 0

    // Placeholder error; only the event request overwrites it, so the 404 check below is about the
    // event itself.
    var last: Api.Res = Api.Res.Err(-1, "")
    // One per base request: event, participants, public roster, the viewer's id and the viewer's
    // registration. Each path below ticks exactly once, including the signed-out shortcut.
    var pending = 5

    // Each of the five base loads reports here; the last one to finish moves on.
    val tick = object {
      // Runs once, when the last of the five callbacks arrives, whatever order they finish in.
      fun check() {
        if (--pending != 0) return
        // Leaves for home only when no event was ever loaded and the event call answered 404; an
        // event already on screen survives a later 404 and goes on to afterBase.
        if (event == null && (last as? Api.Res.Err)?.code == 404) { nav?.go("home"); return }
        // last is the event response, so the base screen receives the event's result even when
        // another request failed.
        afterBase(last, quiet, then)
      }
    }

    Api.tournamentOne(ctx, eventId) { r ->
      last = r
      // On error the previous event is kept; the signature is updated only on success.
      event = (r as? Api.Res.Ok)?.json ?: event
      if (r is Api.Res.Ok) sigOf("event", r)
      tick.check()
    }
    Api.tournamentParticipants(ctx, eventId) { r ->
      people = (r as? Api.Res.Ok)?.json?.optJSONArray("participants")
      // The signature is stored on error too, so losing the participant list counts as a change.
      sigOf("people", r)
      tick.check()
    }
    Api.eventRegistrationsPublic(ctx, eventId) { r ->
      pubRoster = (r as? Api.Res.Ok)?.json?.optJSONArray("confirmed")
      // An error leaves pubRoster null, which roster() treats as an empty public list.
      sigOf("pub", r)
      tick.check()
    }
    // Answers the profile question without a network call when the id is known, or with an empty
    // object when signed out; only a signed-in viewer with no stored id calls myProfile.
    fun fetchMe(k: (Api.Res) -> Unit) {
      if (me != null) k(Api.Res.Ok(JSONObject().put("userId", me), null, ""))
      else if (!Config.signedIn(ctx)) k(Api.Res.Ok(JSONObject(), null, ""))
      else Api.myProfile(ctx, k)
    }
    fetchMe { r ->
      (r as? Api.Res.Ok)?.json?.let { str(it, "userId") }?.let { me = it }
      // Missing ids leave me unchanged, so a failed profile call does not clear a known id.
      tick.check()
    }
    // Signed out: no registration exists, so the field, its status and its signature are cleared
    // and the counter ticks at once.
    if (!Config.signedIn(ctx)) {
      myReg = null; myRegStatus = null
      rawSig.remove("myReg"); tick.check()
    } else {
      Api.myRegistration(ctx, eventId) { r ->
        myReg = (r as? Api.Res.Ok)?.json
        // The status is cached separately because amIIn and awaitingSeat read it on every paint.
        myRegStatus = myReg?.let { str(it, "status") }
        sigOf("myReg", r)
        tick.check()
      }
    }
  }

  /**
   * Second phase: decides brandManager for the event's organization, then runs the organizer
   * extras and finally the caller's callback with the event result.
   */
  private fun afterBase(r0: Api.Res, quiet: Boolean, then: (Api.Res) -> Unit) {
    // Events without an organization skip the brand-role call entirely.
    val orgId = event?.let { str(it, "organizationId") }

    fun extras() {
      // headerChanged runs after the extras so the header gear reflects the final canManage.
      loadOrganizerExtras(quiet) { headerChanged(); then(r0) }
    }
    // Without an organization or a known viewer there is no brand role to ask about.
    if (orgId == null || me == null) { brandManager = false; extras(); return }
    // Role already known for this organization; brandManager keeps its earlier value.
    if (brandRoleOf == orgId) { extras(); return }
    Api.brandRole(ctx, orgId) { rr ->
      val known = rr is Api.Res.Ok
      // Any returned role makes the viewer a brand manager; an error or missing role means false.
      brandManager = ((rr as? Api.Res.Ok)?.json?.let { str(it, "role") }) != null
      // Only a successful answer is cached, so a failed role call is asked again on the next load.
      if (known) brandRoleOf = orgId
      extras()
    }
  }

  /**
   * Organizer-only data: registrations and duplicates, stages, groups, fees, and, for undecided
   * events, add requests and attendance, plus handicaps and pairs when enabled. A shared counter
   * calls then once after the last of them.
   */
  private fun loadOrganizerExtras(quiet: Boolean, then: () -> Unit) {
    // A local copy so the checks below all read the same event even if a response replaces the
    // field meanwhile.
    val event = this.event
    val wantPairs = doubles(event)
    // Viewers who cannot manage get none of this data; the fields and their signatures are cleared
    // so stale organizer data neither shows nor keeps the fingerprint apart.
    if (!canManage) {
      regs = null; dups = null; groupsArr = null; fees = null
      handicaps = null; attend = emptyMap(); addRequests = null
      for (k in listOf("regs", "stages", "groups", "fees", "addReq", "attend", "hcp")) rawSig.remove(k)
      // The pairs panel still loads for non-managers on doubles events, because players see its
      // partner panel too.
      if (wantPairs) pairs.load { then() } else then()
      return
    }
    // Decided means in session, completed or cancelled.
    val decidedEv = event != null && decided(event)
    val handi = handicapNight()
    // A quiet reload of a decided event that already has a bracket skips the stages call;
    // bracketExists keeps its last value, since a bracket once found is not expected to go away.
    val skipStaticReads = quiet && decidedEv && bracketExists
    // One count for every load started below.
    var pending = 3 + (if (decidedEv) 0 else 2) + (if (handi) 1 else 0) +
      (if (wantPairs) 1 else 0) + (if (skipStaticReads) 0 else 1)
    // The count matches the loads started below. Example: an undecided singles handicap night on a
    // full load is 3 (registrations, groups, fees) + 2 (add requests, attendance) + 1 (handicaps)
    // + 0 (pairs) + 1 (stages) = 7.
    fun tick() { if (--pending == 0) then() }

    Api.eventRegistrations(ctx, eventId) { r ->
      val j = (r as? Api.Res.Ok)?.json
      // Registrations and the duplicate groups come from the same response.
      regs = j?.optJSONArray("registrations")
      dups = j?.optJSONObject("possibleDuplicates")
      sigOf("regs", r)
      tick()
    }
    if (!skipStaticReads) {
      Api.tournamentStages(ctx, eventId) { r ->
        sigOf("stages", r)
        // The body may be a bare array or an object with a "stages" array.
        val arr = (r as? Api.Res.Ok)?.array ?: (r as? Api.Res.Ok)?.json?.optJSONArray("stages")
        // Recomputed from scratch on every stages load, so a removed bracket clears the flag.
        bracketExists = false
        if (arr != null) for (i in 0 until arr.length()) {
          val s = arr.optJSONObject(i) ?: continue
          // Only knockout stages can count as a bracket.
          if (str(s, "stageType") != "knockout") continue
          val cfg = s.optJSONObject("config")
          val prov = cfg?.let { str(it, "luckyLoserProvenance") }
          // Knockouts carrying either progressive-league marker, or a lucky-loser provenance, do
          // not count as a bracket.
          if (cfg?.has("offlineLeagueProgressiveV1") != true &&
            cfg?.has("offlineLeagueProgressiveV2") != true &&
            !isLuckyLoserStage(prov)
          ) bracketExists = true
        }
        // Without a counted knockout, a swiss setup with rounds still counts as a bracket.
        if (!bracketExists) {
          val swiss = event?.optJSONObject("gameConfig")?.optJSONObject("swiss")
          if (swiss?.has("rounds") == true) bracketExists = true
        }
        tick()
      }
    }
    Api.tournamentGroups(ctx, eventId) { r ->
      val j = (r as? Api.Res.Ok)?.json
      // Same two shapes as stages: a bare array or a "groups" key.
      groupsArr = (r as? Api.Res.Ok)?.array ?: j?.optJSONArray("groups")
      sigOf("groups", r)
      tick()
    }
    Api.entryFees(ctx, eventId) { r ->
      fees = (r as? Api.Res.Ok)?.json
      // The whole fees object is kept; boardBlock, guestRow and paidOf each read parts of it.
      sigOf("fees", r)
      tick()
    }
    // Decided events no longer need attendance or add requests, so both are cleared along with
    // their signatures.
    if (decidedEv) {
      attend = emptyMap(); addRequests = null
      rawSig.remove("addReq"); rawSig.remove("attend")
    } else {
      Api.call(ctx, "/tournaments/$eventId/add-requests") { r ->
        addRequests = (r as? Api.Res.Ok)?.json?.optJSONArray("requests") ?: addRequests
        // The signature is updated only on success, matching the list kept on error above.
        if (r is Api.Res.Ok) sigOf("addReq", r)
        tick()
      }
      Api.attendance(ctx, eventId) { r ->
        sigOf("attend", r)
        // Entries without a userId are skipped; if two entries share a user, the later one wins.
        val map = HashMap<String, JSONObject>()
        ((r as? Api.Res.Ok)?.json)?.optJSONArray("entrants")?.let { arr ->
          for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val uid = str(e, "userId") ?: continue
            map[uid] = e
          }
        }
        attend = map
        tick()
      }
    }
    // Handicaps load only on handicap nights; otherwise the data and its signature are dropped.
    if (handi) {
      Api.eventHandicaps(ctx, eventId) { r ->
        handicaps = (r as? Api.Res.Ok)?.json
        sigOf("hcp", r)
        tick()
      }
    } else { handicaps = null; rawSig.remove("hcp") }
    // Pairs load last; its callback ticks the shared counter like every other load.
    if (wantPairs) pairs.load { tick() }
  }

  /**
   * Each successful base fill draws the screen and then rechecks the socket, since the event
   * status may have changed.
   */
  override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
    draw(into); syncSocket(); return ""
  }
  /**
   * Rebuilds the current content from the fields without any network call.
   */
  private fun redraw() { content.removeAllViews(); draw(content) }
  /**
   * A layout change, such as a switch between one and two columns, rebuilds the page once the
   * event is known.
   */
  override fun onLayoutChanged(visible: Boolean) { if (event != null) redraw() }

  /**
   * Does nothing until the event is loaded. Order: hero, tab strip, the chosen tab's body, a
   * bottom spacer, then the bottom bar.
   */
  private fun draw(into: LinearLayout) {
    val e = event ?: return
    heroBlock(into, e)
    // The pairs panel draws into this container when it repaints itself.
    pairs.anchor = into
    // The player count in the tab title uses signedUpCount, the larger of the local roster and the
    // server count.
    val tabs = arrayListOf("info" to "Event", "people" to "Players (${signedUpCount()})")
    if (doubles(e)) tabs += "pairs" to "Pairs"
    // The Invite tab exists only in the organizer's announce view.
    val onPanel = announceView(e)
    if (onPanel) tabs += "invite" to "Invite"
    into.addView(UiTopTabs(ctx, tabs, tab) { goTab(it) }.also(::glTabText), gap(20))
    // When Invite is selected but the announce view is off, for example after "See as a player",
    // the info tab shows instead; in the announce view, "info" shows the organizer panel.
    when (if (onPanel || tab != "invite") tab else "info") {
      "pairs" -> pairs.drawList(into)
      "people" -> peopleTab(into, e)
      "invite" -> inviteTab(into)
      else -> if (onPanel) announceTab(into, e) else infoTab(into, e)
    }
    // Fixed 24 dp blank space at the end of the page.
    into.addView(View(ctx), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 24)))
    // The bottom button is recomputed on every draw, so it always follows the current state.
    paintPrimary(e)
  }

  /**
   * Managers see the announce panel unless they switched to the player view and
   * organizerAnnounceShown accepts the status, mode and quick flag.
   */
  private fun announceView(e: JSONObject): Boolean =
    canManage && !asPlayer &&
      organizerAnnounceShown(str(e, "status"), str(e, "mode"), e.optBoolean("isQuick", false))

    /**
     * Organizer "Set up" panel: players, entry fee, rules and boards, each row opening the place
     * where it is changed, followed by two escape links.
     */
    private fun announceTab(into: LinearLayout, e: JSONObject) {
        val filled = signedUpCount()
        val cap = seatCap(e)
        // Null when the key is missing or JSON null, so "not set" is kept apart from zero.
        val feeMinor = e.optLong("entryFeeMinor", 0L).takeIf { e.has("entryFeeMinor") && !e.isNull("entryFeeMinor") }
        // A zero fee is passed as null, the same as an unset one, so the entry row reads "Free".
        val feeLabel = brandFeedEntryFee(feeMinor?.takeIf { it > 0 })
        val gc = e.optJSONObject("gameConfig")
        val startRules = startRulesFromGameConfig(gc)
        // Any positive sets_to_win counts as a set-based format for the rule chips.
        val staged = (gc?.optInt("sets_to_win", 0) ?: 0) > 0
        // Example: start-rule chips plus "Handicap" when the handicap flag is on; an empty list
        // shows "Alternate · no handicap".
        val rulesLabel = buildList { addAll(startRulesChips(startRules, staged)); if (gc?.optBoolean("handicap", false) == true) add("Handicap") }
        // Null when unset, which venueBoardsLine turns into its own wording.
        val boards = if (e.has("venueBoardCount") && !e.isNull("venueBoardCount")) e.optInt("venueBoardCount") else null

        into.addView(ctx.glSectionHead("Set up"))
        // Players sub example: 12 signed up with a cap of 16 reads "12 of 16"; without a cap, just
        // "12".
        into.addView(ctx.glGroup(listOf(
            ctx.glRow(R.drawable.ic_people, -6591489, "Players", sub = if (cap > 0) "$filled of $cap" else filled.toString()) { goTab("people") },
            ctx.glRow(R.drawable.ic_cash, -210097, "Entry", sub = feeLabel ?: "Free", tint = if (feeLabel != null) -210097 else -1711276033) { openSettings() },
            ctx.glRow(R.drawable.ic_target, -6591489, "Rules", sub = rulesLabel.joinToString(" · ").ifEmpty { "Alternate · no handicap" }) { openRules(e) },
            ctx.glRow(R.drawable.ic_board, -14494738, "Boards & screens", sub = venueBoardsLine(boards)) { openSettings() },
        )), LinearLayout.LayoutParams(-1, -2))

        // Escape hatches out of the organizer view and out of the event.
        val escapes = row(ctx, 0, dp(ctx, 12))
        // Left link fills the width and right link wraps its text; both get a 44 dp minimum touch
        // height.
        escapes.gravity = Gravity.CENTER_VERTICAL
        escapes.addView(label(ctx, "See as a player", 13.5f, -14494738, true).apply {
            minHeight = dp(ctx, 44)
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            // The player view sticks: asPlayer is never set back in this screen. goTab would do
            // nothing when Info is already selected, so redraw is called directly.
            setOnClickListener { asPlayer = true; if (tab == "info") redraw() else goTab("info") }
        }, LinearLayout.LayoutParams(0, -2, 1f))
        escapes.addView(label(ctx, "Cancel or delete the event", 13.5f, -1711276033, true).apply {
            minHeight = dp(ctx, 44)
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            isClickable = true
            // Cancelling and deleting both live in the settings screen.
            setOnClickListener { openSettings() }
        }, LinearLayout.LayoutParams(-2, -2))
        into.addView(escapes, gap(8))
    }

    /** Rules sheet: the match rules, or the match format per stage. */
    private fun openRules(e: JSONObject) {
        // Two choices, each opening its own sheet; either sheet calls reload after a change.
        ctx.uiChoiceSheet("Rules", "", listOf(
            UiSheetOption("rules", "Match rules", null, null, false, "Who starts, bull-off, handicap"),
            UiSheetOption("stages", "Match format by stage", null, null, false, "Groups, playoff rounds, final — first to how many legs"),
        ), null, onPick = { o ->
            val gc = e.optJSONObject("gameConfig")
            when (o.key) {
                "rules" -> ctx.openEventRulesSheet(eventId, startRulesFromGameConfig(gc), gc?.optBoolean("handicap", false) == true, (gc?.optInt("sets_to_win", 0) ?: 0) > 0) { _, _ -> reload() }
                "stages" -> ctx.openStageFormatsSheet(eventId) { reload() }
                else -> {}
            }
        })
    }

    /** Invite tab: the join link and its code, with copy and share. */
    private fun inviteTab(into: LinearLayout) {
        // Organizer invite panel: a placeholder until the link arrives, then an error, an
        // explanation, or the link with copy and share.
        into.addView(ctx.glSectionHead("Invite link"))
        // null means not loaded yet; an object with "error" means the request failed.
        val link = inviteLink
        if (link == null) {
            // Placeholder while the link loads; it is requested only once.
            into.addView(ctx.glSkeletonGroup(2), LinearLayout.LayoutParams(-1, -2))
            // inviteAsked blocks a second request while the first is in flight or after it
            // answered.
            if (!inviteAsked) {
                inviteAsked = true
                Api.eventInviteLink(ctx, eventId) { r ->
                    inviteLink = (r as? Api.Res.Ok)?.json
                        ?: JSONObject().put("error", (r as? Api.Res.Err)?.message ?: "Couldn't load the invite link.")
                    // The repaint happens only if the Invite tab is still on screen; otherwise the
                    // stored result is used on the next visit.
                    if (shown && tab == "invite") redraw()
                }
            }
            return
        }
        if (link.has("error")) {
            // "Try again" clears both the result and the asked flag, so the next draw requests the
            // link again.
            into.addView(ctx.glEmpty(link.optString("error"), "Try again") { inviteLink = null; inviteAsked = false; redraw() }, LinearLayout.LayoutParams(-1, -2))
            return
        }
        // No link available: explain why instead.
        if (!link.optBoolean("available", false)) {
            // Reason codes map to fixed sentences; any unknown or missing reason gets the generic
            // one.
            val msg = when (str(link, "reason")) {
                "registration_not_open" -> "The invite link appears once registration is open or scheduled."
                "started" -> "The event has started — the invite link is off."
                "registration_closed" -> "Registration is closed, so the invite link is off."
                else -> "There's no invite link for this event."
            }
            into.addView(ctx.glEmpty(msg), LinearLayout.LayoutParams(-1, -2))
            return
        }
        // The link's "path" is preferred; otherwise "/join/<token>" is built; with neither,
        // nothing more is drawn.
        val path = link.optJSONObject("link")?.let { str(it, "path") }
            ?: link.optJSONObject("link")?.let { str(it, "token")?.let { tok -> "/join/$tok" } }
            ?: return
        // The trailing slash is trimmed because the path starts with one; a base ending in "/"
        // plus "/join/abc" gives a single slash.
        val url = (Config.siteBase(ctx).trimEnd('/') + path)
        // The link row carries its own Copy action.
        into.addView(ctx.glGroup(listOf(
            ctx.glRow(R.drawable.ic_share, -14494738, url,
                action = ctx.uiTertiary("Copy") {
                    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(ClipData.newPlainText("Invite link", url))
                    // The snackbar is shown from the tab container.
                    into.uiSnackbar("Link copied.")
                }).glLines(2).apply { contentDescription = "Invite link $url" },
        ).let { rows ->
            // The code row shows only when the link has a code.
            rows + listOfNotNull(link.optJSONObject("link")?.let { str(it, "code") }?.let { ctx.glRow(null, 0, "Code", sub = it) })
        }), LinearLayout.LayoutParams(-1, -2))
        into.addView(ctx.glFoot("Players who open this link are verified for your brand straight away and land on the event page to register."))
        into.addView(ctx.uiSecondary("Share") {
            // Starting the share sheet may fail; tell the user instead.
            try {
                // ACTION_SEND with plain text: the share message followed by the URL on a new
                // line.
                val i = Intent(Intent.ACTION_SEND)
                i.type = "text/plain"
                // Falls back to the constructor name when the event has no name.
                val name = event?.let { str(it, "name") } ?: eventName
                i.putExtra(Intent.EXTRA_TEXT, "${eventShareText(name)}\n$url")
                // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when ctx is not an Activity.
                ctx.startActivity(Intent.createChooser(i, "Share the invite link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Throwable) { windowSnack(ctx, "Couldn't open sharing.", -495247) }
        }, gap(14))
        into.addView(ctx.glFoot("QR code and poster are on the website."))
    }

    /**
     * Settings need both the event and a navigator; without either, the tap does nothing.
     */
    private fun openSettings() {
        val e = event ?: return
        val n = nav ?: return
        // onChanged calls markStale; onDeleted pops only while this screen is still on top, so a
        // delete never pops some other screen.
        n.push(EveningSettingsScreen(ctx, n, eventId, e, mine, signedUpCount(),
            onChanged = { markStale() },
            onDeleted = { if (n.isTop(this@OfflineEventScreen)) n.pop() }))
    }

    /** Sets the bottom bar's primary button for the event's state, or hides the bar. */
    private fun paintPrimary(e: JSONObject) {
        // The first matching case wins, so the order matters: cancelled, decided, seat offer,
        // manager, then the viewer's own sign-up.
        val status = str(e, "status")
        // null means no button: the bar is hidden and the primary action cleared.
        var cta: Pair<String, () -> Unit>? = when {
            // Cancelled events get no button.
            status == "cancelled" -> null
            // Decided and not cancelled: in session or completed, both opening the live screen.
            decided(e) -> {
                // Completed events say "See the result", in-session ones "Open the event".
                val winnerView = status == "completed"
                "${if (winnerView) "See the result" else "Open the event"}" to {
                    nav?.push(LiveScreen(ctx, nav, eventId, str(e, "name") ?: eventName))
                }
            }
            // A promoted waitlister confirms the seat first.
            awaitingSeat() -> "Keep my seat" to { confirmSeat() }
            // Managers get the draw button, labelled from the event format, before any sign-up
            // case; a manager not in the event signs up through orgSignUp instead.
            canManage -> drawButtonText(str(e, "format")) to {
                // onStarted calls markStale once the draw screen starts the event.
                nav?.push(DrawScreen(ctx, nav, eventId, str(e, "name") ?: "This event", onStarted = { markStale() }))
            }
            // Open sign-ups with an average refusal show no button; entryNote shows the refusal
            // text instead.
            me != null && amIIn() == null && str(e, "registrationStatus") == "open" && avgBlock(e) != null -> null
            // Only a signed-in viewer who is not in the event, with sign-ups open, gets sign-up.
            me != null && amIIn() == null && str(e, "registrationStatus") == "open" -> {
                // When full, the same sign-up joins the waiting list if the event has one.
                val full = seatsLeft(e)?.let { it <= 0 } == true
                val waitlist = full && e.optBoolean("waitlistEnabled", false)
                val label = if (waitlist) "Join the waiting list" else "Sign up"
                // Full with no waiting list gives no button. Example: cap 16, 16 signed up,
                // waitlist off, so the bar is hidden.
                if (full && !waitlist) null else label to { signMeUp() }
            }
            else -> null
        }
        // Hidden bar and cleared action, so a stale tap cannot run an old action.
        if (cta == null) {
            primaryAction = null
            bar.visibility = View.GONE
            return
        }
        // Organizers who are not yet in the event may sign themselves up while it is still open.
        val orgEscape = canManage && me != null && amIIn() == null
            && !decided(e) && status != "making_bracket"
        // orgEscape also excludes making_bracket, so a manager cannot join while the draw is being
        // made.
        orgSignUp.visibility = if (orgEscape) View.VISIBLE else View.GONE
        primary.setText(cta.first)
        primary.setReady(true)
        primaryAction = cta.second
        // Text, ready state and action are all set before the bar is shown.
        bar.visibility = View.VISIBLE
    }

    /** Promoted from the waiting list but not yet confirmed. */
    private fun awaitingSeat(): Boolean =
        promotionAwaitsConfirm(
            status = myRegStatus,
            deadlineMs = isoMs(myReg?.let { str(it, "promotionConfirmDeadlineAt") }),
            confirmedMs = isoMs(myReg?.let { str(it, "promotionConfirmedAt") }),
            nowMs = System.currentTimeMillis(),
        )

    /**
     * Decided states are in_session, completed and cancelled; making_bracket is not one of them.
     */
    private fun decided(e: JSONObject): Boolean =
        str(e, "status") in listOf("in_session", "completed", "cancelled")

    /** The page's hero — title, chips and artwork — followed by the numbers row. */
    private fun heroBlock(into: LinearLayout, e: JSONObject) {
        // The title block; artwork, when there is any, sits on the end side.
        val heroTitle = LinearLayout(ctx).apply {
            // Left and right padding change below according to the artwork.
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 2), dp(ctx, 8), dp(ctx, 2), 0)
        }
        // Small spaced caption above the title.
        heroTitle.addView(caption(ctx, "EVENT", 0xFF22D3EE.toInt(), 10.5f).also { it.letterSpacing = 0.14f })
        // Up to three lines of title, ellipsized after that.
        heroTitle.addView(ctx.label(e.str("name") ?: eventName, 28f, 0xFFF2F5F9.toInt(), true).apply {
            maxLines = 3; ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(ctx, 6), 0, 0)
        })
        // Start time, venue and city, with missing or blank parts dropped and the rest joined by "
        // · ".
        val line = listOf(isoMs(e.str("scheduledStartAt"))?.let { clubDayTime(it) },
            e.str("venueName")?.takeIf { it.isNotBlank() }, e.str("city")?.takeIf { it.isNotBlank() })
            .filterNotNull().joinToString(" · ")
        // Omitted entirely when all three parts are missing.
        if (line.isNotEmpty()) heroTitle.addView(ctx.label(line, 15f, 0xFF8A94AD.toInt())
            .apply { setPadding(0, dp(ctx, 6), 0, 0) })
        // The event's announcement, if it has one.
        eventAnnouncementView(ctx, eventId, e.str("announcement"), canManage) { reload() }
            ?.let { heroTitle.addView(it, gap(10)) }
        // Status chip, ranked or friendly chip, and a share icon when eventShareable allows it,
        // wrapping onto more lines as needed.
        heroTitle.addView(UiFlowRow(ctx, dp(ctx, 8), dp(ctx, 8)).apply {
            val (txt, tone) = heroChip(e)
            addView(uiStatusChip(ctx, txt, tone))
            addView(uiQuietChip(ctx, if (e.optBoolean("isRanked", false)) "RANKED" else "FRIENDLY"))
            if (eventShareable(e)) addView(ctx.shareEventIcon(
                eventId, e.str("name") ?: eventName))
        }, gap(12))

        // The artwork: a crest hangs as a panel to the right of the title on a
        // soft amber glow; any other banner fills the end side behind the title.
        val artwork = e.str("bannerUrl")?.trim()?.takeIf { it.isNotEmpty() }
        // Decided purely by the file name, through eventBannerIsCrest.
        val isCrest = artwork != null && eventBannerIsCrest(artwork)
        val band = FrameLayout(ctx)
        // A crest gets a row of its own: the title takes the remaining width and the crest a fixed
        // 108 dp square on the end side.
        if (isCrest) {
            heroTitle.setPadding(dp(ctx, 2), dp(ctx, 8), 0, dp(ctx, 4))  // the crest supplies the side space
            val split = row(ctx, 0, dp(ctx, 14)).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 0, dp(ctx, 4), dp(ctx, 10))  // a breath above the rule beneath the hero
                addView(heroTitle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // artwork is non-null whenever isCrest is true.
                addView(crestBox(artwork!!), LinearLayout.LayoutParams(dp(ctx, 108), dp(ctx, 108)))
            }
            // A soft amber radial glow behind the crest.
            band.background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                T.alpha(0xFFFCCB4F.toInt(), 0.22), T.alpha(0xFFFCCB4F.toInt(), 0.0))
            ).apply {
                // The radial gradient is centred 84% across the band, near the crest, fading out
                // over a 144 dp radius.
                gradientType = GradientDrawable.RADIAL_GRADIENT
                setGradientCenter(0.84f, 0.5f); gradientRadius = dpf(ctx, 144)
            }
            // The row sits on top of the glow background; the one-pixel rule is pinned to the
            // bottom edge after it.
            band.addView(split, FrameLayout.LayoutParams(-1, -2))
            // A fading amber rule along the band's bottom edge.
            band.addView(View(ctx).apply {
                // Amber fading in and out again across the width.
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                    T.alpha(0xFFFCCB4F.toInt(), 0.0), T.alpha(0xFFFCCB4F.toInt(), 0.65),
                    T.alpha(0xFFFCCB4F.toInt(), 0.0))
                )
            }, FrameLayout.LayoutParams(-1, maxOf(1, dp(ctx, 1)), Gravity.BOTTOM))
        } else if (artwork != null) {
            // Other banners fill the end side behind the title, which keeps 16 dp on its end side.
            heroTitle.setPadding(dp(ctx, 2), dp(ctx, 8), dp(ctx, 16), dp(ctx, 4))       // the banner takes the end side
            // Both the view and the image request use 64% of the content width; for 1000 px of
            // content that is 640 px.
            val w = contentWidthPx(ctx)
            // Invisible until the image arrives, so no empty frame shows while it loads.
            val fade = EventBannerFade(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.INVISIBLE }
            band.addView(fade,
                FrameLayout.LayoutParams((w * 0.64f).toInt(), -1, Gravity.END))
            Images.into(fade, artwork, (w * 0.64f).toInt()) { fade.visibility = View.VISIBLE }
            // The title is added after the banner, so it draws on top of it.
            band.addView(heroTitle, FrameLayout.LayoutParams(-1, -2))
        } else {
            // No artwork: a stock backdrop behind the title.
            heroTitle.setPadding(dp(ctx, 2), dp(ctx, 8), dp(ctx, 16), dp(ctx, 4))
            // Stock backdrop filling the band behind the title when the event has no artwork.
            band.addView(HeroBackdrop(ctx, R.drawable.tour_bg_2),
                FrameLayout.LayoutParams(-1, -1))
            band.addView(heroTitle, FrameLayout.LayoutParams(-1, -2))
        }
        into.addView(band, LinearLayout.LayoutParams(-1, -2))
        // The number tiles follow the hero with a 16 dp gap.
        into.addView(numbersRow(e), gap(16))
    }

    /** The event's crest image, fitted and centred inside its box. */
    private fun crestBox(url: String): View = FrameLayout(ctx).apply {
        // Hidden until the load callback, like the banner.
        val img = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.INVISIBLE
            contentDescription = "Event crest"
        }
        addView(img, FrameLayout.LayoutParams(-1, -1))
        // Requested at the same 108 dp size as its box.
        Images.into(img, url, dp(ctx, 108)) { img.visibility = View.VISIBLE }
    }

    /** The hero's status chip: its label and tone. */
    private fun heroChip(e: JSONObject): Pair<String, ChipTone> {
        // The paused check runs before the raw status; after that come live, final and cancelled,
        // then the viewer's own standing, then capacity and the sign-up state.
        val status = e.str("status"); val open = e.str("registrationStatus") == "open"
        val left = seatsLeft(e)
        val mine = amIIn()
        return when {
            // A paused event shows as paused whatever its status.
            shownStatus(e) == "paused" -> "ON PAUSE" to ChipTone.TEXT2
            // Any in-session event shows LIVE unless it is paused.
            status == "in_session" -> "● LIVE" to ChipTone.GREEN
            status == "completed" -> "FINAL" to ChipTone.TEXT2
            status == "cancelled" -> "CANCELLED" to ChipTone.TEXT3
            // The viewer's own standing outranks generic capacity copy.
            mine == "signed up" || mine == "at the board" -> "YOU'RE IN" to ChipTone.ACCENT
            // The viewer's waiting-list place beats a generic FULL chip.
            mine == "on the waiting list" -> "WAITING LIST" to ChipTone.AMBER
            mine == "waiting for the organizer" -> "WAITING" to ChipTone.AMBER
            // Zero seats left with sign-ups open reads FULL; an event without a cap never does.
            open && left != null && left == 0 -> "FULL" to ChipTone.TEXT2
            // Open with seats, or open with no cap.
            open -> "SIGN-UPS OPEN" to ChipTone.ACCENT
            else -> when (e.str("registrationStatus")) {
                "closed" -> "SIGN-UPS CLOSED" to ChipTone.TEXT2
                else -> "SIGN-UPS NOT OPEN" to ChipTone.TEXT3
            }
        }
    }

    /** Players / Entry / start-time KPI tiles. */
    private fun numbersRow(e: JSONObject): View {
        // Three tiles: players, entry and start.
        val players = signedUpCount()
        val status = e.str("status")
        // Seats left are hidden once the event is in session, making its bracket, completed or
        // cancelled, so those states show a plain count.
        val left = if (status == "in_session" || status == "making_bracket" || status == "completed" || status == "cancelled") null else seatsLeft(e)
        val cap = seatCap(e)
        val tiles = ArrayList<Triple<String, String, String?>>()
        // Examples: completed with 14 shows "14" over "played"; an open event with cap 16 and 3
        // seats left shows "of 16 · 3 left", or "of 16 · full" at zero.
        if (left == null) tiles += Triple("players", "$players", if (status == "completed") "played" else if (cap > 0) "of $cap" else null)
        else tiles += Triple("players", "$players", if (cap > 0) "of $cap · ${if (left == 0) "full" else "$left left"}" else "signed up")
        // Entry tile — fee, "—" when unset. The "no fee" note only applies
        // when the club has actually set a fee of zero; entryFeeMinor is NULL for
        // "not set yet", and that must NOT read as a free night.
        val fee = if (e.isNull("entryFeeMinor")) null else e.optInt("entryFeeMinor", 0)
        // Examples: 1500 gives "15", 1250 gives "12.50", 0 gives "free"; null shows "—".
        val feeStr = fee?.let { feeLabel(it) } ?: "—"
        // The hint is empty when unset, "no fee" for zero and "per player" for any amount.
        tiles += Triple("entry", feeStr, when { fee == null -> null; fee == 0 -> "no fee"; else -> "per player" })
        // Start tile — the club calendar day + time, or a pending note.
        val startAt = isoMs(e.str("scheduledStartAt"))
        // Without a start time the tile reads "—" with "time to be set".
        if (startAt != null) {
            val (day, date, month) = clubCalendarParts(startAt)
            // Day and month are lowercased, then their first letter is capitalised, so each reads
            // like "Fri", whatever case clubCalendarParts returns.
            tiles += Triple("start", clubClock(startAt), "${day.lowercase().replaceFirstChar { it.uppercase() }} $date ${month.lowercase().replaceFirstChar { it.uppercase() }}")
        } else tiles += Triple("start", "—", "time to be set")
        // Each tile's value is fitted to a single line.
        return glKpiRow(ctx, tiles.map { (label, value, hint) ->
            ctx.glKpiTile(label, value, hint).also { tile ->
                (tile.getChildAt(1) as? TextView)?.uiFitOneLine(14f)
            }
        })
    }

    /** The info tab: entry, partner panel, about and how it runs, then who's
     * coming and the start. */
    private fun infoTab(into: LinearLayout, e: JSONObject) {
        // Wide screens split the page into two columns; phones get the plain
        // single column.
        val cols = ctx.tabletCols(into, 1.2f, 1.0f)
        // On a phone the left column is the page itself.
        val left = cols.left
        // Entry note first, then the partner panel for undecided doubles events, the description
        // and how it runs.
        entryNote(left, e)
        // The partner panel disappears once the event is decided.
        if (doubles(e) && !decided(e)) pairs.drawPlayer(left)
        // The description shows only when it is not blank.
        e.str("description")?.takeIf { it.isNotBlank() }?.let {
            left.addView(glSectionHead(ctx, "About"))
            left.addView(ctx.glGroup(listOf(
                ctx.uiAbout(it, 16f, color = 0xFFF2F5F9.toInt()).apply {
                    setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 10)) })),
                LinearLayout.LayoutParams(-1, -2))
        }
        // howItRuns may add nothing, when it has too few facts.
        howItRuns(left, e)

        // Split layout: the start block under the left column and the faces on the right. Single
        // column: faces first, then the start block.
        if (cols.split) { startBlock(left, e); whoIsComing(cols.right, e) }
        else { whoIsComing(into, e); startBlock(into, e) }
    }

    /** The sign-up note: my entry strip when I'm in, otherwise what signing up looks like right now. */
    private fun entryNote(into: LinearLayout, e: JSONObject) {
        // Signed-out viewers and decided events get no note.
        if (me == null || decided(e)) return
        // Any standing, from the board to a pending application, replaces the note with the entry
        // strip.
        val already = amIIn()
        if (already != null) {
            // Already signed up: show the entry strip instead.
            inStrip(into, already)
            return
        }
        // A seat offer is shown by meBlock and the primary button, so the note stays away.
        if (awaitingSeat()) return

        val open = str(e, "registrationStatus") == "open"
        // With sign-ups open, an average refusal takes the place of the seat sentence.
        val line: String? = if (open) {
            avgBlock(e)
        } else null
        // Seat wording when sign-ups are open, otherwise the registration status spelled out
        // through humanEnum.
        val note = line ?: when (!open) {
            // Sign-ups not open.
            true -> "Sign-ups are ${humanEnum(str(e, "registrationStatus")).lowercase()} — nobody can join right now."
            // Open: say how many seats are left.
            else -> when (val left = seatsLeft(e)) {
                // seatsLeft is null only when the event has no cap.
                null -> "No seat limit on this event."
                else -> if (left > 0 && e.optBoolean("waitlistEnabled", false)) {
                    // Singular for exactly one: "1 seat left. After that it's the waiting list."
                    val seats = if (left == 1) "seat" else "seats"
                    "$left $seats left. After that it's the waiting list."
                } else if (left > 0) {
                    // Same count without a waiting list.
                    val seats = if (left == 1) "seat" else "seats"
                    "$left $seats left, and there's no waiting list after them."
                } else {
                    // Zero seats left: the text names the total cap and says whether a waiting
                    // list exists.
                    if (e.optBoolean("waitlistEnabled", false)) {
                        "All ${seatCap(e)} seats are taken. You'll be told if one frees up."
                    } else {
                        "All ${seatCap(e)} seats are taken, and this event has no waiting list."
                    }
                }
            }
        }

        // Lock icon unless sign-up is open with no average window to mention.
        val locked = !(open && line == null)
        // Purple people icon when sign-up is open without a refusal; slate lock otherwise.
        val row = ctx.glRow(
            if (locked) R.drawable.ic_lock else R.drawable.ic_people,
            if (locked) GL.SLATE else 0xFF9B6BFF.toInt(),
            note,
            chevron = false,
        ).glLines(3)
        // Wrapped as a one-row group with a 16 dp top gap.
        into.addView(ctx.glGroup(listOf(row)), gap(16))
    }

    /** Limits the title and subtitle lines of the first vertical text column in a row. */
    private fun LinearLayout.glLines(title: Int, sub: Int = 3): LinearLayout {
        // Scans direct children for the first vertical LinearLayout and treats its first two
        // children as the title and the sub line.
        for (i in 0 until childCount) {
            val column = getChildAt(i) as? LinearLayout
            if (column == null || column.orientation != LinearLayout.VERTICAL) continue
            (column.getChildAt(0) as? TextView)?.maxLines = title
            (column.getChildAt(1) as? TextView)?.maxLines = sub
            // Only the first such column is changed.
            break
        }
        // Returns the row itself so it chains inside expressions.
        return this
    }

    /** The card shown when I'm signed up: status, waiting-list place and a cancel action. */
    private fun inStrip(into: LinearLayout, already: String) {
        // Read once so the whole card uses one snapshot.
        val reg = myReg
        // A waiting-list place is passed only when present and positive.
        val waitingAt = if (reg != null && !reg.isNull("waitlistPosition")) {
            reg.optInt("waitlistPosition").takeIf { it > 0 }
        } else null
        // myEntryStrip turns the standing and the place into a title, a sub line and a tone.
        val strip = myEntryStrip(already, waitingAt)
        // The IN tone picks the accent card and the check icon; any other tone, the waiting card
        // and the clock.
        val inside = strip.tone == EntryTone.IN
        val card = ctx.uiToneCard(if (inside) UiCardTone.ACCENT else UiCardTone.WAITING)
        card.setPadding(ctx.dp(14), ctx.dp(14), ctx.dp(14), ctx.dp(14))
        // Inside, the title is always "You're in", whatever the strip says.
        val title = if (inside) "You're in" else strip.title
        // The sub line gets a capital and a closing full stop below.
        val sub = strip.sub.replaceFirstChar { it.uppercase() }
        card.addView(meHead(inside, title, "$sub.", null))
        // A player already at the board cannot cancel from here.
        if (already != "at the board") {
            val cancel = ctx.dsOutlinePill("Cancel sign-up", 0xFF22D3EE.toInt()) {
                // A confirm sheet comes first; cancelMine runs only on confirmation.
                ctx.uiConfirmSheet(
                    "Cancel your sign-up?",
                    "Your seat goes to the next person on the waiting list.",
                    "Cancel sign-up",
                    "Keep",
                ) {
                    cancelMine()
                }
            }
            card.addView(cancel, LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = ctx.dp(12)
                // 62 dp is the 48 dp icon tile plus the 14 dp row gap, so the pill lines up with
                // the text column.
                leftMargin = ctx.dp(62)
            })
        }
        // Placed with a 16 dp top gap, like the note it replaces.
        into.addView(card, gap(16))
    }

    /** Status icon tile, headline and one line of fact, with an optional chip at the end. */
    private fun meHead(
        inside: Boolean,
        title: String,
        sub: String,
        chip: View?,
    ): View {
        // Row with a 14 dp gap between its children, vertically centred.
        val r = ctx.row(0, ctx.dp(14))
        r.gravity = Gravity.CENTER_VERTICAL
        // 48 dp tile with a 26 dp glyph: check and cyan inside, clock and amber otherwise.
        r.addView(
            ctx.dsIconTile(
                if (inside) R.drawable.ic_check else R.drawable.ic_clock,
                if (inside) 0xFF22D3EE.toInt() else 0xFFFCCB4F.toInt(),
                48,
                26,
            ),
            LinearLayout.LayoutParams(ctx.dp(48), ctx.dp(48)),
        )
        // The text column takes the remaining width through weight 1.
        val lines = LinearLayout(ctx)
        lines.orientation = LinearLayout.VERTICAL
        // The title is cyan when inside, near-white otherwise.
        lines.addView(ctx.label(title, 16f, if (inside) 0xFF22D3EE.toInt() else 0xFFF2F5F9.toInt(), true))
        val meta = ctx.label(sub, 13.5f, 0xFF8A94AD.toInt())
        meta.setPadding(0, ctx.dp(4), 0, 0)
        lines.addView(meta)
        r.addView(lines, LinearLayout.LayoutParams(0, -2, 1f))
        // An optional trailing view, such as the attendance chip.
        if (chip != null) r.addView(chip)
        return r
    }

    /** The "How it runs" card: format, playoff, game, boards and who can join, as icon rows. */
    private fun howItRuns(into: LinearLayout, e: JSONObject) {
        // Seat cap when set, otherwise the current sign-ups.
        val cap = seatCap(e).takeIf { it > 0 } ?: signedUpCount()
        // Facts are collected first and the card is built only if enough of them exist.
        val facts = mutableListOf<HowItRunsFact>()
        // shapeForFormat maps the format into the shape names compared below; only "playoff_only"
        // counts as knockout.
        val fmt = shapeForFormat(str(e, "format"))
        val knockout = fmt == "playoff_only"
        // Pairs events count one entry per pair.
        val gc = e.optJSONObject("gameConfig")
        // Despite the name, this is the entry count fed to group sizing: the cap, or current
        // sign-ups when there is none, halved for pairs, so 16 seats on a pairs night give 8.
        val boards = if (gc != null && gc.optBoolean("pairs", false)) cap / 2 else cap
        val draft = decided(e)
        // Before the event is decided, the format line starts with "Planned: ".
        val lead = if (draft) "" else "Planned: "
        // eveningLegs reads the leg target from the game config.
        val legs = eveningLegs(e.optJSONObject("gameConfig"))
        val legLabel = if (legs == 1) "leg" else "legs"
        // Example: 3 legs gives "first to 3 legs"; 1 gives "first to 1 leg".
        val legsPhrase = "first to $legs $legLabel"
        // Knockout shows one format fact and skips the group facts and the Boards row.
        if (knockout) {
            val sub = "${lead}bracket, no groups · $legsPhrase"
            // The sub line is capitalised, so "Planned: bracket…" or "Bracket…".
            facts.add(HowItRunsFact(R.drawable.ic_trophy, 0xFFFCCB4F.toInt(), "Format", "Knockout", sub.replaceFirstChar { it.uppercase() }))
        } else if (boards >= 3) {
            // Group facts need at least three entries; with fewer, no format fact is added.
            val presets = presettingsOf(e.optJSONObject("gameConfig"))
            // The proposed group count comes from the entry count and the configured group size
            // and advancing count.
            val groups = proposeGroupCount(boards, presets.desiredGroupSize, presets.advancePerGroup)
            // The entries are spread over those groups by balancedGroupSizes and described as
            // text.
            val sizes = describeGroupSizes(balancedGroupSizes(boards, groups))
            facts.add(
                HowItRunsFact(
                    R.drawable.ic_people,
                    0xFF9B6BFF.toInt(),
                    "Format",
                    if (fmt == "groups_playoff") "Groups + playoff" else "Groups",
                    "$lead$sizes · $legsPhrase",
                ),
            )
            // Only the groups-plus-playoff format adds a playoff fact.
            if (fmt == "groups_playoff") {
                // The bracket size follows from the group count and the number advancing from each
                // group.
                val shape = computePlayoffShape(groups, presets.advancePerGroup)
                facts.add(
                    HowItRunsFact(
                        R.drawable.ic_trophy,
                        0xFFFCCB4F.toInt(),
                        "Playoff",
                        bracketOpensWith(shape.bracketSize).replaceFirstChar { it.uppercase() },
                        "Top ${presets.advancePerGroup} from each group go through",
                    ),
                )
            }
        }
        // Game fact: cricket has fixed wording; other configs describe the start score and in/out
        // rules.
        val gameConfig = e.optJSONObject("gameConfig")
        if (gameConfig?.optString("game_type") == "cricket") {
            // Cricket is described the same way whatever else the config holds.
            facts.add(HowItRunsFact(R.drawable.ic_dart, 0xFF22D3EE.toInt(), "Game", "Cricket", "20–15 and the bull, scored dart by dart"))
        } else if (gameConfig != null) {
            // A missing or zero starting score leaves only the in/out wording.
            val start = gameConfig.optInt("starting_score", 0)
            val noun = mutableListOf<String>()
            // "double in" only when the key is present and true.
            if (gameConfig.has("double_in") && gameConfig.optBoolean("double_in", false)) noun.add("double in")
            // double_out is mentioned only when the key is present: true gives "double out", false
            // "straight out".
            if (gameConfig.has("double_out")) noun.add(if (gameConfig.optBoolean("double_out", true)) "double out" else "straight out")
            // Examples: 501 with double_out true gives "501 · double out"; start 0 with double_out
            // false gives "Straight out"; no start and no rules gives no Game fact.
            when {
                start > 0 -> {
                    val rules = if (noun.isEmpty()) "" else " · " + noun.joinToString(" · ")
                    // With a start score the value is the number plus the rules joined by " · ".
                    facts.add(HowItRunsFact(R.drawable.ic_dart, 0xFF22D3EE.toInt(), "Game", start.toString() + rules))
                }
                noun.isNotEmpty() ->
                    facts.add(HowItRunsFact(R.drawable.ic_dart, 0xFF22D3EE.toInt(), "Game", noun.joinToString(" · ").replaceFirstChar { it.uppercase() }))
            }
        }
        // Group formats add the board rule, because each group plays on its own board number.
        if (!knockout) facts.add(HowItRunsFact(R.drawable.ic_board, 0xFF22D3EE.toInt(), "Boards", "Group number", "Your group number is your board number"))
        // Missing, null or NaN ends of the average window count as open.
        val avgMin = if (e.has("registrationAverageMin") && !e.isNull("registrationAverageMin")) e.optDouble("registrationAverageMin").takeIf { !it.isNaN() } else null
        // Each end of the window is present only when the key holds a real number;
        // averageRangeLabel returns null when there is nothing to say.
        val avgMax = if (e.has("registrationAverageMax") && !e.isNull("registrationAverageMax")) e.optDouble("registrationAverageMax").takeIf { !it.isNaN() } else null
        averageRangeLabel(avgMin, avgMax)?.let { average ->
            facts.add(HowItRunsFact(R.drawable.ic_people, 0xFF9B6BFF.toInt(), "Who can join", average.removePrefix("Average ").replaceFirstChar { it.uppercase() }))
        }
        // A non-knockout list with only one fact is not worth a card. For example, too few entries
        // for groups and no game config leaves just the Boards row, and the section is skipped.
        if (facts.size <= 1 && !knockout) return
        // A knockout with no facts at all still has nothing to show.
        if (facts.isEmpty()) return
        into.addView(ctx.glSectionHead("How it runs"))
        // Each fact is a non-tappable row limited to two title lines.
        val rows = facts.map { f ->
            ctx.glRow(f.iconRes, f.fill, f.title, f.sub, f.value, chevron = false).glLines(2).apply {
                // Rows with a sub line align to the top so the icon stays beside the title.
                if (f.sub != null) gravity = Gravity.TOP
            }
        }
        // glTone gives the card its rounded, clipped background.
        into.addView(ctx.uiSettingCard(rows).glTone(), LinearLayout.LayoutParams(-1, -2))
    }

    /** Rounded card background, no padding, children clipped to the outline. */
    private fun LinearLayout.glTone(): LinearLayout {
        // 16 dp corners on the card colour.
        background = GradientDrawable().apply {
            cornerRadius = ctx.dpf(16)
            setColor(GL.CARD)
        }
        // The rows bring their own padding.
        setPadding(0, 0, 0, 0)
        // Clipping keeps row backgrounds inside the rounded corners.
        clipToOutline = true
        return this
    }

    /**
     * "Who's coming" — a glass, tappable summary row: up to five faces,
     * "+N" and "Show all N". Tapping it jumps to the People tab.
     */
    private fun whoIsComing(into: LinearLayout, e: JSONObject) {
        // roster() merges seated players and confirmed registrations, so the faces match the
        // player count closely.
        val r = roster()
        // No roster, no section.
        if (r.isEmpty()) return
        // The count can exceed the roster size when the server's confirmed count is larger.
        val n = signedUpCount()
        into.addView(glSectionHead(ctx, "Who's coming · $n"))

        val box = row(ctx, 0, 0)
        box.gravity = Gravity.CENTER_VERTICAL
        box.background = dsGlass(ctx, 16, 0, 0, GL.CARD, GL.CARD)
        box.minimumHeight = dp(ctx, 68)
        box.setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))

        val faces = row(ctx, 0, dp(ctx, 6))
        faces.gravity = Gravity.CENTER_VERTICAL
        // At most five faces. Example: 4 faces in the roster with a count of 9 shows four faces
        // and "+5".
        val shown = minOf(r.size, 5)
        for (s in r.take(shown)) {
            faces.addView(
                ctx.faceWithFlag(
                    s.str("displayName") ?: "player", 36,
                    s.str("avatarUrl"), s.str("countryCode"),
                ),
            )
        }
        // The extra bubble appears only when the count exceeds the faces shown.
        if (n > shown) {
            val more = FrameLayout(ctx)
            more.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // T.alpha with -1 as the base colour.
                setColor(T.alpha(-1, 0.07))
                setStroke(maxOf(1, dp(ctx, 0.75)), T.alpha(-1, 0.12))
            }
            more.addView(
                ctx.label("+${n - shown}", 13f, 0x99FFFFFF.toInt(), true),
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
            )
            // 36 dp, the same size as the faces.
            faces.addView(more, LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36)))
        }
        box.addView(faces, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        box.addView(ctx.label("Show all", 15.5f, 0x99FFFFFF.toInt()).apply {
            setPadding(0, 0, dp(ctx, 6), 0)
        })
        box.addView(glChevron(ctx))

        // The whole box = one jump to the People segment.
        box.foreground = rectRipple(ctx, dpf(ctx, 16), null)
        // The ripple's 16 dp radius matches the glass corner radius.
        box.isClickable = true
        box.contentDescription = "Show all $n"
        // A light haptic, then the People tab.
        box.setOnClickListener { uiHaptic(box, Haptic.LIGHT); goTab("people") }
        into.addView(box, LinearLayout.LayoutParams(-1, -2))
    }

    /** "Running the event" for organisers: the state under its own head. */
    private fun startBlock(into: LinearLayout, e: JSONObject) {
        // Managers only.
        if (!canManage) return
        val st = e.str("status")
        // Full sentence per status; anything not listed, such as a scheduled event, gets the draw
        // advice with the current count.
        val s = when (st) {
            "cancelled" -> "Cancelled. Nobody can join."
            "in_session" -> "Under way. Boards, group tables and what's playing are in the event."
            "completed" -> "Finished. Places, points and statistics are in the result."
            else -> {
                // Example: 1 gives "1 player in so far", 5 gives "5 players in so far".
                val n = signedUpCount()
                "The draw comes first: you see the groups and their boards, and only then start. " +
                    "$n ${if (n == 1) "player" else "players"} in so far."
            }
        }
        // Icon and tint follow the same statuses.
        val (ic, tint) = when (st) {
            "in_session" -> R.drawable.ic_board to 0xFF22D3EE.toInt()
            "completed" -> R.drawable.ic_trophy to 0xFFFCCB4F.toInt()
            "cancelled" -> R.drawable.ic_close to GL.SLATE
            else -> R.drawable.ic_board to 0xFF9B6BFF.toInt()
        }
        into.addView(glSectionHead(ctx, "Running the event"))
        // The title is the lead phrase and the sub line is the sentence with that phrase stripped.
        // In session gives "Under way" over "Boards, group tables…". For the default, the first
        // removePrefix does not match (colon, not full stop), so the second strips "The draw comes
        // first: " and the rest is capitalised.
        val t = ctx.glRow(ic, tint, when (st) {
            "in_session" -> "Under way"
            "completed" -> "Finished"
            "cancelled" -> "Cancelled"
            else -> "The draw comes first"
        }, s.removePrefix(when (st) {
            "in_session" -> "Under way"
            "completed" -> "Finished"
            "cancelled" -> "Cancelled"
            else -> "The draw comes first"
        } + ". ").removePrefix("The draw comes first: ").replaceFirstChar { it.uppercase() })
            .glLines(1, 4).apply { gravity = Gravity.TOP }
        // Single-row group; the sub line may take up to four lines.
        into.addView(ctx.glGroup(listOf(t)), LinearLayout.LayoutParams(-1, -2))
    }

    // ───────── People tab ─────────
    // Me, triage and adding (left) + roster or boards (right), side by side on a tablet.
    private fun peopleTab(outer: LinearLayout, e: JSONObject) {
        // Narrower left column and wider right column on tablets.
        val cols = ctx.tabletCols(outer, 1f, 1.2f)
        val a = cols.left
        val isDecided = decided(e)
        // live is the in-session state; decided also covers completed and cancelled.
        val live = e.str("status") == "in_session"
        // Passing isDecided hides the check-in buttons once the event is decided.
        meBlock(a, isDecided)
        // Waiting-list and pending sign-ups matter only before the event is decided.
        if (canManage && !isDecided) triageBlock(a, e)
        // Adding stays open before the event is decided and during a live event, not after it ends
        // or is cancelled.
        if (canManage && (!isDecided || live)) addBlock(a)
        if (canManage && live) a.addView(
            ctx.label("A late player: add them above, then put them in a group from ⋮ — they get catch-up matches.", 13.5f, 0xFF8A94AD.toInt())
                .apply { setPadding(dp(ctx, 2), dp(ctx, 10), dp(ctx, 2), 0) },
        )
        // Before the event is decided: registrations or the public list; after: the board list.
        if (!isDecided) rosterBlock(cols.right, e) else boardBlock(cols.right, live)
    }

    // ── My own entry: a seat offer, my registration, or an organiser's note ──
    private fun meBlock(into: LinearLayout, started: Boolean = false) {
        // Signed-out viewers see nothing here.
        val meId = me ?: return
        val st = amIIn()
        // The offer needs its deadline; without one the offer card is skipped and the normal cases
        // run.
        val deadline = isoMs(myReg?.str("promotionConfirmDeadlineAt"))
        // Offered a seat: the headline, above everything else.
        if (awaitingSeat() && deadline != null) {
            val offer = uiToneCard(ctx, UiCardTone.WAITING)
            offer.setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))
            offer.addView(
                meHead(
                    false, "A seat opened up for you",
                    "Keep it by ${deadlineLabel(deadline)} — if you don't answer, it goes to the next player and you go back to the end of the waiting list.",
                    null,
                ),
            )
            // The offer card is the only card in that case.
            into.addView(offer, gap(16)); return
        }
        if (st != null) {
            // Same positive-place rule as inStrip.
            val waitPos = if (myReg?.isNull("waitlistPosition") == false) myReg?.optInt("waitlistPosition")?.takeIf { it > 0 } else null
            val strip = myEntryStrip(st, waitPos)
            val isIn = strip.tone == EntryTone.IN
            val card = uiToneCard(ctx, if (isIn) UiCardTone.ACCENT else UiCardTone.WAITING)
            card.setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 12))
            // The attendance chip, when any, sits at the end of the head row.
            card.addView(meHead(isIn, if (isIn) "You're in" else strip.title, "${strip.sub.replaceFirstChar { it.uppercase() }}.", myAnswer(meId)))
            // Both attendance windows are measured against the scheduled start.
            val start = isoMs(event?.str("scheduledStartAt"))
            // "I'm here": confirmed, the attendance window is open and the
            // event hasn't started yet.
            if (!started && myRegStatus == "confirmed" && attendanceWindowOpen(start, System.currentTimeMillis())) {
                // Question, two buttons and a third "Can't come" action, all inside the entry
                // card.
                card.addView(ctx.label("The event starts soon — will you be there?", 13.5f, 0xFFF2F5F9.toInt()).apply {
                    background = homeWell(ctx, 12)
                    setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 14) })
                card.addView(ctx.uiButtonPair(
                    uiAccentSecondary(ctx, "I'm here") { checkIn("on_site", null) },
                    uiSecondary(ctx, "Running late") { lateSheet() },
                ), LinearLayout.LayoutParams(-1, -2))
                // Saying "Can't come" needs confirmation, since it frees the seat.
                card.addView(uiTertiary(ctx, "Can't come") {
                    ctx.uiConfirmSheet("Tell the organiser you can't come?", "Your seat is freed for someone else.", "Can't come", "Keep") { checkIn("absent", null) }
                }, LinearLayout.LayoutParams(-1, -2))
            } else if (!started && myRegStatus == "confirmed" && lateAnswerOpen(start, System.currentTimeMillis())) {
                // Late-answer window: a confirmed player can still say they're
                // running late, or change the time they gave.
                val late = myCheck?.first == "late" || attend[meId]?.str("status") == "late"
                // "Change the time" when either the local answer or the server record already says
                // late.
                card.addView(uiTertiary(ctx, if (late) "Change the time" else "Running late") { lateSheet() },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
            }
            // Only one card for the viewer.
            into.addView(card, gap(16)); return
        }
        // After the start, a viewer who is not in gets a plain line.
        if (started) { into.addView(ctx.glEmpty("You're not in this event."), gap(16)); return }
        // Non-managers who are not in get nothing more.
        if (!canManage) return
        // Organiser who isn't signed up: a plain note with sign-up and seat buttons.
        val card = uiToneCard(ctx, UiCardTone.PLAIN)
        card.setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))
        val head = row(ctx, 0, dp(ctx, 14)); head.gravity = Gravity.CENTER_VERTICAL
        head.addView(dsIconTile(ctx, R.drawable.ic_person, 0xFF9B6BFF.toInt(), 48, 26), LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48)))
        head.addView(ctx.label("Running the event doesn't put you in it.", 15f, 0xFFF2F5F9.toInt(), true), LinearLayout.LayoutParams(0, -2, 1f))
        card.addView(head)
        val row2 = row(ctx, 0, dp(ctx, 8)).apply { setPadding(0, dp(ctx, 14), 0, 0); gravity = Gravity.CENTER_VERTICAL }
        row2.addView(uiSecondary(ctx, "Sign me up") { signMeUp() }, LinearLayout.LayoutParams(0, -2, 1f))
        // "Seat me" puts the organizer at the board, skipping registration.
        if (canManage) row2.addView(uiTertiary(ctx, "Seat me") { seat(meId, "you") })
        card.addView(row2, LinearLayout.LayoutParams(-1, -2))
        into.addView(card, gap(16))
    }

    /**
     * The local answer from checkIn wins over the server record, so a fresh answer shows before
     * the next reload.
     */
    private fun myAnswer(uid: String): View? {
        // A server entry without status yields an empty string, which answerChip maps to null.
        val s = myCheck ?: attend[uid]?.let { (it.str("status") ?: "") to isoMs(it.str("etaAt")) }
        return s?.let { answerChip(it.first, it.second) }
    }

    private fun answerChip(status: String?, eta: Long?): View? = when (status) {
        "absent" -> uiStatusChip(ctx, "CAN'T COME", ChipTone.TEXT3)

        "late" -> uiStatusChip(ctx, lateChipText(eta), ChipTone.AMBER)

        "on_site" -> uiStatusChip(ctx, "✓ ON SITE", ChipTone.TEXT2)

        else -> null
    }

    /** LATE · N MIN for 1–120 minutes past the later of the start and now; otherwise the full label. */
    private fun lateChipText(eta: Long?): String {
        // Without an arrival time only "LATE" is shown.
        if (eta == null) return "LATE"
        val scheduledMs = isoMs(event?.str("scheduledStartAt"))
        // Lateness counts from the scheduled start while it is still ahead, otherwise from now.
        val base = if (scheduledMs != null && scheduledMs > System.currentTimeMillis()) scheduledMs else System.currentTimeMillis()
        // Example: start at 19:00, now 18:30, arrival 19:20 gives 20 minutes and "LATE · 20 MIN".
        // An arrival before the base gives 0, and anything over 120 minutes falls back to
        // attendanceLabel.
        val minutes = ((eta - base) / 60_000L).coerceAtLeast(0L)
        return if (minutes in 1..120L) "LATE · $minutes MIN" else attendanceLabel("late", eta).uppercase()
    }

    /** Sheet for picking how many minutes late. */
    private fun lateSheet() {
        // Before the start, options read "Late by N min"; afterwards "In N minutes".
        val scheduledMs = isoMs(event?.str("scheduledStartAt"))
        val anchored = scheduledMs != null && scheduledMs > System.currentTimeMillis()
        // Four fixed choices: 15, 30, 45 and 60 minutes.
        val options = listOf(15, 30, 45, 60).map { minutes ->
            UiSheetOption(
                minutes.toString(),
                if (anchored) "Late by $minutes min" else "In $minutes minutes",
                null,
                null,
                false,
            )
        }
        ctx.uiChoiceSheet(
            "Running late",
            "",
            options,
            null,
        ) { choice ->
            val minutes = choice.key?.toLongOrNull() ?: return@uiChoiceSheet
            // The time sent to the server is now plus the chosen minutes.
            val etaMs = System.currentTimeMillis() + minutes * 60_000L
            // Before the start, the stored ETA is counted from the scheduled start.
            val storedEtaMs = if (anchored) scheduledMs!! + minutes * 60_000L else null
            // With anchoring, the local value is the scheduled start plus the minutes. Example:
            // start 19:00 and 15 chosen stores 19:15, so the chip reads "LATE · 15 MIN".
            checkIn("late", Instant.ofEpochMilli(etaMs).toString(), storedEtaMs)
        }
    }

    /**
     * Manager section listing waiting-list and pending sign-ups.
     */
    private fun triageBlock(into: LinearLayout, e: JSONObject) {
        val list = regs ?: return
        val pending = mutableListOf<JSONObject>()
        for (i in 0 until list.length()) {
            val r = list.optJSONObject(i) ?: continue
            // Rows without a status are skipped.
            val status = r.str("status") ?: continue
            if (status == "waitlist" || status == "pending") pending += r
        }
        if (pending.isEmpty()) return

        // Waiting list in position order; entries without a position go last.
        pending.sortWith(compareBy { it.optInt("waitlistPosition", Int.MAX_VALUE) })

        // Tells each row whether the move to the waiting list is offered.
        val waitlistOn = e.optBoolean("waitlistEnabled", false)
        into.addView(glSectionHead(ctx, "Sign-ups · ${pending.size}"))
        // Rows are unnumbered here, since index is left out.
        val rows = pending.map { regRow(it, waitlistOn) }
        into.addView(
            glList(rows),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
    }

    /** One person row: optional index, face, name with a sub line, then the right-hand views. */
    private fun personLine(index: Int?, face: View, name: View, sub: CharSequence?, right: List<View>): LinearLayout {
        // Row of optional number, face, text column and trailing views; 56 dp minimum height.
        val line = row(ctx, 0, dp(ctx, 12))
        line.gravity = Gravity.CENTER_VERTICAL
        line.minimumHeight = dp(ctx, 56)
        // The right padding drops to 4 dp when trailing views exist.
        line.setPadding(dp(ctx, 14), dp(ctx, 7), dp(ctx, if (right.isNotEmpty()) 4 else 14), dp(ctx, 7))
        if (index != null) {
            // The 18 dp minimum width keeps one- and two-digit numbers aligned.
            val num = number(ctx, index.toString(), 12.5f, 0xFF8A94AD.toInt())
            num.minWidth = dp(ctx, 18)
            num.gravity = Gravity.CENTER
            line.addView(num)
        }
        line.addView(face)
        val text = LinearLayout(ctx)
        text.orientation = LinearLayout.VERTICAL
        text.addView(
            name,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
        if (!sub.isNullOrEmpty()) {
            // Created empty and then assigned, so a styled CharSequence keeps its spans, such as
            // the coloured head from guestRow.
            val subView = ctx.label("", 12.5f, 0x52FFFFFF)
            subView.text = sub
            subView.maxLines = 1
            subView.ellipsize = TextUtils.TruncateAt.END
            subView.setPadding(0, dp(ctx, 2), 0, 0)
            text.addView(subView)
        }
        // The text column takes the remaining width.
        line.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        for (view in right) {
            line.addView(view)
        }
        return line
    }
    /**
     * Grouped list with 14 dp passed through to glGroup.
     */
    private fun glList(rows: List<View>): LinearLayout = glGroup(ctx, rows, 14)

    private fun nameLabel(who: String, isMe: Boolean): View {
        // The viewer's own name is cyan.
        val view = oneLine(ctx.label(who, 16f, if (isMe) 0xFF22D3EE.toInt() else 0xFFF2F5F9.toInt()))
        view.typeface = Fonts.medium
        // Text size capped through uiCappedSp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, ctx.uiCappedSp(16f))
        return view
    }

    /**
     * One manager row per registration: average cell, chips, a sub line joined from the waiting
     * info, fees and average warnings, and an overflow menu of actions.
     */
    private fun regRow(r: JSONObject, waitlistOn: Boolean, index: Int? = null): View {
        // Empty when missing; the actions that need a user id are skipped then.
        val uid = r.str("userId").orEmpty()

        // Display name, then username, then "player".
        val name = r.str("displayName") ?: r.str("username") ?: "player"
        // A confirmed seat with promotionLapsedAt set: the offered free seat went unanswered.
        val lapsed = !r.isNull("promotionLapsedAt") && r.str("status") == "confirmed"

        // A missing status becomes an empty string, which matches none of the cases.
        val status = r.str("status").orEmpty()
        val sub: String? = when {
            // Example: place 3 gives "Waiting #3"; a waiting entry without a place gets no sub
            // line.
            status == "waitlist" && !r.isNull("waitlistPosition") -> "Waiting #${r.optInt("waitlistPosition")}"
            // The application time goes through deadlineLabel: time alone for today, date and time
            // otherwise.
            status == "pending" -> "Applied ${isoMs(r.str("createdAt"))?.let { deadlineLabel(it) }.orEmpty()}"
            lapsed -> "No answer to the free seat"
            else -> null
        }

        val chips = mutableListOf<View>()
        // Attendance applies only to confirmed rows.
        val answer = if (status == "confirmed") attend[uid] else null
        // Attendance answers show from an hour before the scheduled start.
        val scheduledMs = isoMs(event?.str("scheduledStartAt"))
        // True from an hour before the start onward, the start itself included.
        val imminent = scheduledMs != null && scheduledMs - System.currentTimeMillis() <= 3_600_000L
        // No-show is offered only once the scheduled start has passed.
        val started = scheduledMs != null && System.currentTimeMillis() >= scheduledMs
        // Waiting and pending rows always show WAITING; confirmed rows show an attendance chip
        // only close to the start.
        if (status == "waitlist" || status == "pending") {
            chips += uiStatusChip(ctx, "WAITING", ChipTone.AMBER)
        } else if (answer != null && imminent) {
            answerChip(answer.str("status"), isoMs(answer.str("etaAt")))?.let { chips += it }
        }

        val actions = ArrayList<Pair<String, () -> Unit>>()
        val danger = HashSet<String>()
        // Only a waiting row can be moved in.
        if (status == "waitlist") {
            actions += "To confirmed" to { move(uid, name, "confirmed") }
        }
        // A confirmed row moves back only when the event has a waiting list.
        if (status == "confirmed" && waitlistOn) {
            actions += "To waiting list" to {
                ctx.uiConfirmSheet(
                    "Move $name to the waiting list?",
                    "Their seat goes to the next person on the waiting list, who is told.",
                    "Move",
                    "Keep",
                ) { move(uid, name, "waitlist") }
            }
        }
        // No-show needs an answer, a passed start and an answer status that noShowAllowed accepts.
        if (answer != null && started && noShowAllowed(answer.str("status"))) {
            actions += "No-show" to {
                ctx.uiConfirmSheet(
                    "Mark $name as a no-show?",
                    "They're taken off and the seat is freed.",
                    "Mark no-show",
                    "Keep",
                ) { noShow(uid, name) }
            }
            // The danger set marks which labels the overflow shows as destructive.
            danger += "No-show"
        }

        // Entry fee: paid / junior toggles and the amount owed, only when the event has a fee.
        var ledgerDue: String? = null
        // Shadows the field so the checks below read one snapshot.
        val event = event
        // Both fees are null when the key is missing or JSON null.
        val entryMinor = if (event != null && event.has("entryFeeMinor") && !event.isNull("entryFeeMinor")) event.optInt("entryFeeMinor") else null
        val juniorMinor = if (event != null && event.has("juniorEntryFeeMinor") && !event.isNull("juniorEntryFeeMinor")) event.optInt("juniorEntryFeeMinor") else null
        val paid = r.optBoolean("paid", false)
        val isJunior = r.optBoolean("isJunior", false)
        // Fee controls need a confirmed row, manager rights, at least one fee set and a user id.
        if (status == "confirmed" && canManage && (entryMinor != null || juniorMinor != null) && uid.isNotEmpty()) {
            // Inserted at the front, so the paid toggle leads the menu and the junior toggle comes
            // second.
            actions.add(0, (if (paid) "Mark as unpaid" else "Mark as paid") to { markRegPaid(uid, name, !paid) })
            if (juniorMinor != null) {
                actions.add(1, (if (isJunior) "Not a junior" else "Mark as junior") to { markJunior(uid, name, !isJunior) })
            }
            // The paid chip goes first for now; the average cell inserted later pushes it to
            // second.
            chips.add(0, uiStatusChip(ctx, if (paid) "PAID" else "NOT PAID", if (paid) ChipTone.TEXT2 else ChipTone.AMBER))
            // Example: adult 2000, junior 1000, junior flag on gives the junior amount, so the
            // line reads "Junior · " plus moneyMinor of it.
            val owed = entryAmountMinor(isJunior, entryMinor, juniorMinor)
            // Null when both parts are missing, so no empty segment joins the sub line.
            ledgerDue = listOfNotNull(if (isJunior) "Junior" else null, owed?.let { moneyMinor(it) }).joinToString(" · ").ifEmpty { null }
        }

        // Warning when the player's average is outside the allowed range.
        val handicapLine: String? = r.optJSONObject("averageRangeFlag")?.let { flag ->
            val avg = if (flag.has("playerAverage") && !flag.isNull("playerAverage")) flag.optDouble("playerAverage") else null
            // Unknown reasons add no line; "no_average" needs no numbers.
            when (flag.str("reason")) {
                "below_min" -> "Avg ${avg?.let { fmtFixed(it, 1) } ?: "—"} · below ${formatRangeBound(flag.optDouble("min"))}"
                "above_max" -> "Avg ${avg?.let { fmtFixed(it, 1) } ?: "—"} · above ${formatRangeBound(flag.optDouble("max"))}"
                "no_average" -> "No average"
                else -> null
            }
        }
        // Handicap entry and pill on handicap nights, for confirmed rows with a user id.
        if (canManage && status == "confirmed" && uid.isNotEmpty() && handicapNight()) {
            actions.add("Handicap" to { openPlayerHandicapSheet(ctx, eventId, null, uid, name) { refreshInPlace() } })
            chips.add(handicapPill(null, uid, name))
        }

        // Remove is always the last action and is marked as danger.
        actions += "Remove" to {
            ctx.uiConfirmSheet(
                "Remove $name from the list?",
                "They're told their sign-up was cancelled.",
                "Remove",
                "Keep",
            ) { cancelReg(uid, name) }
        }
        danger += "Remove"

        // Average column; an em dash when there is none.
        val declaredReadout = registrationAverageCell(
            event?.str("mode") != "online",
            if (r.has("offlineThreeDartAverage") && !r.isNull("offlineThreeDartAverage")) r.optDouble("offlineThreeDartAverage") else null,
            if (r.has("declaredThreeDartAverage") && !r.isNull("declaredThreeDartAverage")) r.optDouble("declaredThreeDartAverage") else null,
        )
        // The em dash is drawn dimmer than a real average.
        val readout = number(ctx, declaredReadout, 12.5f, if (declaredReadout == "—") 0x52FFFFFF else 0x99FFFFFF.toInt()).apply {
            minWidth = dp(ctx, 46); gravity = Gravity.END
        }

        // The average cell is always the first trailing view.
        chips.add(0, readout)

        if (uid.isNotEmpty() && canManage) {
            // Non-managers or rows without an id get no menu.
            chips += uiOverflow(ctx, actions, danger)
        }

        // Null when all parts are missing, so personLine adds no sub line.
        val metadata = listOfNotNull(sub, ledgerDue, handicapLine).joinToString(" · ").ifEmpty { null }
        return personLine(
            index,
            ctx.faceWithFlag(name, 36, r.str("avatarUrl"), r.str("countryCode")),
            nameLabel(name, uid == me),
            metadata,
            chips,
        )
    }

    /** Roster section: the organizer's registrations-and-guests list, or the public player list. */
    private fun rosterBlock(into: LinearLayout, e: JSONObject) {
        // Shadows the field so the whole block reads one snapshot.
        val regs = regs
        // Managers with loaded registrations get the full list; anyone else the public list below.
        if (canManage && regs != null) {
            // Only confirmed registrations are listed here; waiting and pending ones are in the
            // triage block.
            val confirmed = (0 until regs.length()).mapNotNull { regs.optJSONObject(it) }
                .filter { it.str("status") == "confirmed" }
            into.addView(glSectionHead(ctx, "Confirmed · ${confirmed.size}"))
            // Payment tally from the event's adult and junior entry fees; nothing fetched.
            val fee = if (e.has("entryFeeMinor") && !e.isNull("entryFeeMinor")) e.optInt("entryFeeMinor") else null
            val jfee = if (e.has("juniorEntryFeeMinor") && !e.isNull("juniorEntryFeeMinor")) e.optInt("juniorEntryFeeMinor") else null
            // The cash line needs at least one confirmed row and at least one fee.
            if (confirmed.isNotEmpty() && (fee != null || jfee != null)) {
                val tally = cashTally(
                    confirmed.map { it.optBoolean("paid", false) to it.optBoolean("isJunior", false) },
                    fee,
                    jfee,
                )
                val (head, note) = cashLines(tally, fee, jfee)
                // Head and note joined on one amber line.
                into.addView(label(ctx, listOfNotNull(head, note).joinToString(" · "), 13.5f, 0xFFFCCB4F.toInt()).apply {
                    setPadding(dp(ctx, 2), 0, dp(ctx, 2), dp(ctx, 8))
                }, LinearLayout.LayoutParams(-1, -2))
            }
            // Guests and seated players without a registration are listed next to
            // the confirmed registrations.
            val everyone = guestPeople() + seatedWithoutRegistration(regs)
            // Nothing confirmed and nobody extra: the empty state, then bots and pending consents.
            if (confirmed.isEmpty() && everyone.isEmpty()) {
                // Any person who isn't a pair side means the group isn't empty, so the
                // "Nobody signed up" line is skipped.
                val ghosts = people?.let { p -> (0 until p.length()).any { p.optJSONObject(it)?.optBoolean("isPairSide", false) == false } } ?: false
                // Seated people other than pair sides suppress the "Nobody signed up" line.
                if (!ghosts) into.addView(glEmpty(ctx, "Nobody signed up yet · add players above or wait for sign-ups"))
                botsBlock(into)
                pendingConsentBlock(into)
                return
            }
            // Passed to every registration row.
            val waitlistOn = e.optBoolean("waitlistEnabled", false)
            // Each row carries a timestamp: registrations by registeredAt, guests by createdAt.
            fun whenMs(iso: String?): Long = isoMs(iso) ?: Long.MIN_VALUE
            // Each entry is (is guest, object, time). A missing or unparsable time becomes
            // Long.MIN_VALUE, which sorts last under newest first.
            val entries = confirmed.map { Triple(false, it, whenMs(it.str("registeredAt"))) } +
                everyone.map { Triple(true, it, whenMs(it.str("createdAt"))) }
            // Possible-duplicate groups: each row key maps to its first group index and
            // that group's strength (used for the row tint).
            val dups = dupGroups()
            // The duplicate cards come before the sort control and the list.
            possibleDuplicatesBlock(into, dups)
            // Key to (first group index, strength). A key found in two groups keeps the first
            // group.
            val dupByKey = HashMap<String, Pair<Int, String>>()
            dups.forEachIndexed { di, d ->
                val ents = d.optJSONArray("entries")
                for (x in 0 until (ents?.length() ?: 0)) {
                    val k = ents?.optJSONObject(x)?.str("key") ?: continue
                    // A group without a strength is treated as "medium", which gets the stronger
                    // tint.
                    if (k !in dupByKey) dupByKey[k] = di to (d.str("strength") ?: "medium")
                }
            }
            // Row key as used by the duplicate-group entries: a real user id, otherwise
            // "guest:<id>" for guests.
            fun keyOf(guest: Boolean, o: JSONObject): String =
                if (guest) o.str("userId")?.takeIf {
                    // A listed object with a user id that isGuestParticipant does not call a guest
                    // is keyed by that user id; otherwise by "guest:" plus the participant id.
                    !isGuestParticipant(if (o.has("isGuest")) o.optBoolean("isGuest") else null, it, o.str("botId"), false)
                } ?: "guest:${o.str("id") ?: ""}"
                else (o.str("userId") ?: "")
            // A guest's paid flag comes from the matching fee participant when there is one.
            fun paidOf(guest: Boolean, o: JSONObject): Boolean {
                // Registrations read their own paid flag.
                if (!guest) return o.optBoolean("paid", false)
                // Guests fall back to their own flag when the fees payload is absent.
                val ps = fees?.optJSONArray("participants") ?: return o.optBoolean("paid", false)
                val linked = (0 until ps.length()).mapNotNull { ps.optJSONObject(it) }
                    .firstOrNull { it.str("participantId") == o.str("id") }
                // A matching fee participant decides; otherwise the guest's own flag.
                return linked?.optBoolean("paid", false) ?: o.optBoolean("paid", false)
            }
            // Newest, A–Z and Paid choices above the list.
            into.addView(registrationSortControl(), LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(ctx, 8) })
            // PRIMARY strength ignores case and accents when comparing names.
            val plCollator = Collator.getInstance(Locale("pl")).apply { strength = Collator.PRIMARY }
            fun nameOf(o: JSONObject) = o.str("displayName") ?: o.str("username") ?: ""
            // The final tie-break on the original index makes the order stable across repaints.
            val sorted = entries.withIndex().sortedWith(
                when (regSort) {
                    // Name A→Z with Polish collation, then exact string order, then newest first.
                    "az" -> Comparator<IndexedValue<Triple<Boolean, JSONObject, Long>>> { a, b ->
                        val (_, ao, at) = a.value; val (_, bo, bt) = b.value
                        // Names equal under collation fall back to plain string order, then to
                        // newest first.
                        val byName = plCollator.compare(nameOf(ao), nameOf(bo))
                        if (byName != 0) byName else compareValues(nameOf(ao), nameOf(bo)).let { if (it != 0) it else compareValues(bt, at) }
                    }
                    // By paid flag (unpaid first), then newest first.
                    "paid" -> compareBy<IndexedValue<Triple<Boolean, JSONObject, Long>>> { paidOf(it.value.first, it.value.second) }
                        .thenByDescending { it.value.third }
                    else -> compareByDescending<IndexedValue<Triple<Boolean, JSONObject, Long>>> { it.value.third }
                }.thenBy { it.index },
            ).map { it.value }
            // Twin rows stay adjacent: the first row of a duplicate group pulls the
            // whole group in right after it.
            val ordered = run {
                // Pulls duplicate groups together. Example: sorted [A, X1, B, X2] with X1 and X2
                // in one group becomes [A, X1, X2, B].
                val out = ArrayList<Triple<Boolean, JSONObject, Long>>()
                val done = HashSet<Int>()
                sorted.forEach { e2 ->
                    val gi = dupByKey[keyOf(e2.first, e2.second)]?.first
                    if (gi == null) { out.add(e2); return@forEach }
                    // done.add is true only for a group's first appearance, so each group is
                    // copied once; its later members are skipped in the outer loop.
                    if (done.add(gi)) sorted.forEach { e3 -> if (dupByKey[keyOf(e3.first, e3.second)]?.first == gi) out.add(e3) }
                }
                out
            }
            val rows = ArrayList<View>()
            ordered.forEachIndexed { i, (guest, o) ->
                val row = if (guest) guestRow(o, i + 1) else regRow(o, waitlistOn, i + 1)
                // Rows from any duplicate group get a tint by strength.
                dupByKey[keyOf(guest, o)]?.let { (_, strength) -> row.background = dupRowTint(strength) }
                rows.add(row)
            }
            // After the list: bots, the seats footnote and pending consents.
            into.addView(glList(rows), LinearLayout.LayoutParams(-1, -2))
            botsBlock(into)
            seatsFootnote(into, e)
            pendingConsentBlock(into)
            return
        }
        // Public list: no fee controls, no actions.
        val roster = roster()
        into.addView(glSectionHead(ctx, "Players · ${signedUpCount()}"))
        // An empty roster shows the invitation to sign up and stops here.
        if (roster.isEmpty()) {
            into.addView(glEmpty(ctx, "Nobody signed up yet · be the first"))
            return
        }
        // Running-late overlay: one lowercase-name map per render, not a scan per row.
        val myName = myDisplayName()
        // Late answers are matched by lowercased display name, since the public roster has no ids;
        // with two equal names the later entry wins.
        val lateMap = HashMap<String, JSONObject>()
        pubRoster?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val rl = o.optJSONObject("runningLate") ?: continue
                val nm = o.str("displayName") ?: continue
                lateMap[nm.lowercase(Locale.ROOT)] = rl
            }
        }
        val rows = ArrayList<View>()
        // Rows are numbered from 1.
        roster.forEachIndexed { i, p ->
            val name = p.str("displayName") ?: "player"
            // The viewer's own row is found by a case-insensitive name match.
            val isMe = myName != null && name.equals(myName, ignoreCase = true)
            val trailing = ArrayList<View>()
            if (isMe) {
                // The viewer sees their own answer, local or server.
                me?.let { myAnswer(it) }?.let { trailing.add(it) }
            } else {
                // Others show only a late chip.
                lateMap[name.lowercase(Locale.ROOT)]?.let { rl ->
                    answerChip("late", isoMs(rl.str("etaAt")))?.let { trailing.add(it) }
                }
            }
            // Average cell, shown only when there is something other than the em dash.
            val eventMode = event?.str("mode")
            // Manager registrations are not used here, so only the roster's own average feeds the
            // cell.
            val pb = registrationAverageCell(
                eventMode != "online",
                if (p.has("average") && !p.isNull("average")) p.optDouble("average") else null,
                null,
            )
            // Shown only when there is a real value.
            if (pb != "—") trailing.add(0, number(ctx, pb, 12.5f, 0x99FFFFFF.toInt()).apply {
                minWidth = dp(ctx, 46)
                gravity = Gravity.END
            })
            // No sub line in the public list.
            rows.add(personLine(i + 1, faceWithFlag(ctx, name, 36, p.str("avatarUrl"), p.str("countryCode")), nameLabel(name, isMe), null, trailing))
        }
        into.addView(glList(rows), LinearLayout.LayoutParams(-1, -2))
        // The seats footnote also closes the public list.
        seatsFootnote(into, e)
    }

    private fun seatsFootnote(into: LinearLayout, e: JSONObject) {
        // Open-seat count; nothing when seatsLeft has none to show.
        val left = seatsLeft(e) ?: return
        // Zero gives "0 seats left", since only exactly one uses the singular.
        into.addView(dsStatusPill(ctx, R.drawable.ic_people,
            if (left == 1) "1 seat left" else "$left seats left", 0xFF9B6BFF.toInt()),
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = ctx.dp(10) })
    }

    /** My display name for this event. */
    private fun myDisplayName(): String? {
        // Signed out, no name.
        val uid = me ?: return null
        // Registrations first, then seated people, then the viewer's own registration.
        regs?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                if (str(o, "userId") == uid) return str(o, "displayName")
            }
        }
        people?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                if (str(o, "userId") == uid) return str(o, "displayName")
            }
        }
        return myReg?.let { str(it, "displayName") }
    }

    // ── Players ─────────────────────────────────────────────────────────────
    private fun boardBlock(into: LinearLayout, live: Boolean) {
        // Pair sides are left out of the board list; they appear in their own section on a live
        // board.
        val roster = people?.let { a ->
            JSONArray().also { b -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { o -> if (!o.optBoolean("isPairSide", false)) b.put(o) } }
        }
        val n = roster?.length() ?: 0
        // An empty board shows a short empty state.
        if (roster == null || n == 0) {
            into.addView(glSectionHead(ctx, "At the board"))
            into.addView(ctx.glEmpty("Nobody at the board yet"))
            return
        }
        // Fee controls need manager rights and a fees payload that reports an entry fee.
        val feesOn = canManage && fees?.optBoolean("hasEntryFee", false) == true
        // participantId → paid/junior, parsed off the fees payload.
        val paidMap = HashMap<String, Boolean>()
        // Both maps are keyed by participant id.
        val juniorMap = HashMap<String, Boolean>()
        fees?.optJSONArray("participants")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val pid = str(o, "participantId") ?: continue
                paidMap[pid] = o.optBoolean("paid", false)
                juniorMap[pid] = o.optBoolean("isJunior", false)
            }
        }
        // The server tally is only a fallback for the pill text.
        val tally = fees?.optJSONObject("tally")
        // Null when missing or JSON null.
        val regularFee = event?.let { if (it.isNull("entryFeeMinor") || !it.has("entryFeeMinor")) null else it.optInt("entryFeeMinor") }
        val juniorFee = event?.let { if (!it.has("juniorEntryFeeMinor") || it.isNull("juniorEntryFeeMinor")) null else it.optInt("juniorEntryFeeMinor") }

        // Paid/junior flags of the active human players feed the cash summary.
        val lines = if (feesOn) {
            // Only active players without a bot id count toward the cash summary.
            val entries = ArrayList<Pair<Boolean, Boolean>>()
            for (i in 0 until n) {
                val o = roster.optJSONObject(i) ?: continue
                if (str(o, "status") != "active" || str(o, "botId") != null) continue
                val pid = str(o, "id") ?: continue
                entries.add((paidMap[pid] == true) to (juniorMap[pid] == true))
            }
            // cashLines returns a head and an optional second line.
            cashLines(cashTally(entries, regularFee, juniorFee), regularFee, juniorFee)
        } else null

        // Section head left, paid pill right.
        val head = row(ctx, 0, ctx.dp(8)).apply { gravity = Gravity.TOP }
        head.addView(glSectionHead(ctx, "At the board · $n"), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        if (feesOn && tally != null) {
            // Example fallback: "Paid 3 of 8" from the server tally when cashLines gave no head.
            val txt = lines?.first ?: ("Paid ${tally.optInt("paidCount")} of ${tally.optInt("expected")}")
            head.addView(dsStatusPill(ctx, R.drawable.ic_cash, txt, 0xFFFCCB4F.toInt()),
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = ctx.dp(20) })
        }
        into.addView(head, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Second cash line, right-aligned under the header.
        if (feesOn && lines != null && lines.second != null) {
            // Right-aligned under the header.
            into.addView(ctx.label(lines.second!!, 13.5f, 0xFF8A94AD.toInt()).apply {
                gravity = Gravity.END
                setPadding(ctx.dp(2), 0, ctx.dp(2), ctx.dp(8))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

        // Group membership per participant id, used for the group tag and actions.
        val glOf = groupsByParticipant()
        val rows = ArrayList<LinearLayout>(n)
        for (i in 0 until n) {
            val p = roster.optJSONObject(i) ?: continue
            val name = str(p, "displayName") ?: "player"
            val pid = str(p, "id") ?: ""
            val g = glOf[pid]
            val r = row(ctx, 0, ctx.dp(12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ctx.dp(64)
                setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(4), ctx.dp(10))
            }
            // When a pair view comes back, it replaces both the face and the name label.
            val pair = ctx.pairSideRowsOrNull(name, faceDp = 24, textSp = 14f)
            if (pair == null) r.addView(ctx.faceWithFlag(name, 36, str(p, "avatarUrl"), str(p, "countryCode")))
            val mid = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            // The viewer's own name is highlighted only when the row has a user id equal to me.
            mid.addView(pair ?: nameLabel(name, str(p, "userId") != null && str(p, "userId") == me), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Inline tags wrap onto further lines.
            val tags = ArrayList<View>(6)
            // Any status other than active is shown as text through humanEnum.
            val st = str(p, "status"); if (st != null && st != "active") tags.add(dsMeta(ctx, R.drawable.ic_info, humanEnum(st)))
            // The group name, when the player is in a group.
            g?.second?.let { tags.add(dsMeta(ctx, R.drawable.ic_board, it)) } // group tag
            // The seed only when present.
            if (!p.isNull("seed")) tags.add(dsMeta(ctx, R.drawable.ic_bars, "seed ${p.optInt("seed")}"))
            if (str(p, "botId") != null) tags.add(dsMeta(ctx, R.drawable.ic_mode_bot, "bot"))
            // "No account" follows isGuestParticipant for the row's fields.
            if (isGuestParticipant(if (p.has("isGuest")) p.optBoolean("isGuest") else null, str(p, "userId"), str(p, "botId"), false)) tags.add(dsMeta(ctx, R.drawable.ic_person, "No account"))
            // Fee tags for humans when fees are on.
            if (feesOn && pid.isNotEmpty() && str(p, "botId") == null) {
                val isJunior = juniorMap[pid] == true
                if (isJunior) tags.add(dsMeta(ctx, R.drawable.ic_person, "Junior"))
                // The amount owed under the junior and regular fees.
                val amt = entryAmountMinor(isJunior, regularFee, juniorFee)
                if (amt != null) tags.add(dsMeta(ctx, R.drawable.ic_cash, moneyMinor(amt)))
            }
            // Tags wrap with a 12 dp horizontal and 4 dp vertical gap.
            if (tags.isNotEmpty()) {
                val tagFlow = UiFlowRow(ctx, hGap = ctx.dp(12), vGap = ctx.dp(4))
                tags.forEach { tagFlow.addView(it) }
                mid.addView(tagFlow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(5) })
            }
            r.addView(mid, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

            // Most actions need an active participant.
            val active = str(p, "status") == "active"
            val acts = ArrayList<Pair<String, () -> Unit>>(4)
            val dangerIds = HashSet<String>()
            if (feesOn && active && pid.isNotEmpty()) {
                val isPaid = paidMap[pid] == true
                // The paid chip is added before any overflow.
                r.addView(uiStatusChip(ctx, if (isPaid) "PAID" else "NOT PAID", if (isPaid) ChipTone.TEXT2 else ChipTone.AMBER))
                acts.add((if (isPaid) "Mark as not paid" else "Mark as paid") to { markPaid(pid, name, !isPaid) })
                // Junior flag only when a junior fee is set, and never for bots.
                if (juniorFee != null && str(p, "botId") == null) {
                    val isJunior = juniorMap[pid] == true
                    acts.add((if (isJunior) "Not a junior" else "Mark as junior") to { markParticipantJunior(pid, name, !isJunior) })
                }
            }
            // Handicap: a pill in the row plus an overflow item opening the same sheet.
            if (canManage && active && pid.isNotEmpty() && handicapNight()) {
                // The same sheet as the pill; both call refreshInPlace after a change.
                acts.add("Handicap" to { openPlayerHandicapSheet(ctx, eventId, pid, null, name) { refreshInPlace() } })
                r.addView(handicapPill(pid, null, name), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = ctx.dp(6) })
            }
            // Replace player, on a live board only.
            if (canManage && live && active && pid.isNotEmpty() && !p.optBoolean("isPairSide", false)) {
                // Only active, non-pair-side participants on a live board can be replaced.
                acts.add("Replace player" to { openReplacePlayerSheet(ctx, eventId, pid) { refreshInPlace() } })
            }
            // Group actions on a live board; placing needs groups and no bracket yet.
            if (canManage && live && active && pid.isNotEmpty()) {
                // Placement requires existing groups.
                val hasGroups = groupsArr?.length()?.let { it > 0 } == true
                val isPair = event?.optJSONObject("gameConfig")?.optBoolean("pairs", false) == true
                // With pairs on, only pair sides are put in a group.
                if (g == null && hasGroups && !bracketExists && (!isPair || p.optBoolean("isPairSide", false)))
                    acts.add("Put in a group" to { groupSheet(pid, name) })
                if (g != null) {
                    // The group id is captured for the removal and move actions.
                    val glId = g.first
                    acts.add("Remove from the group" to {
                        ctx.uiConfirmSheet("Remove $name from the group?",
                            "Their results will be removed and the others move up. Unplayed matches are cancelled. This can't be undone.",
                            "Remove", "Keep")
                        { withdraw(pid, name, glId) }
                    })
                    dangerIds.add("Remove from the group")
                    // Moving needs at least one other group.
                    if ((groupsArr?.length() ?: 0) > 1)
                        acts.add("Move to another group" to { moveSheet(pid, name, glId) })
                }
            }
            // Undo a withdrawal; needs groups and no bracket yet.
            if (canManage && live && str(p, "status") == "withdrawn" && pid.isNotEmpty()
                && g == null && groupsArr?.length()?.let { it > 0 } == true && !bracketExists)
                // Withdrawn participants without a group can be placed back under the same group
                // and bracket conditions.
                acts.add("Put back in a group" to { groupSheet(pid, name) })
            // Without actions there is no overflow, so the right padding grows to match the left.
            if (acts.isNotEmpty()) r.addView(uiOverflow(ctx, acts, dangerIds))
            else r.setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(14), ctx.dp(10))
            rows.add(r)
        }
        into.addView(glList(rows), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Pair sides without a group are listed separately on a live board.
        if (live) pairSidesWithoutGroup(into, glOf)
    }

    /**
     * Managers only, doubles events only, with groups and no bracket yet.
     */
    private fun pairSidesWithoutGroup(into: LinearLayout, groupOf: Map<String, Triple<String, String, String>>) {
        if (!canManage || !doubles(event)) return
        val g = groupsArr ?: return
        if (g.length() == 0 || bracketExists) return
        val pArr = people ?: return
        val unplaced = ArrayList<LinearLayout>()
        for (i in 0 until pArr.length()) {
            val p = pArr.optJSONObject(i) ?: continue
            if (!p.optBoolean("isPairSide", false)) continue
            val id = str(p, "id") ?: continue
            if (groupOf.containsKey(id)) continue
            // A missing status counts as active.
            val st = str(p, "status") ?: "active"
            // Only active or withdrawn pair sides are offered.
            if (st != "active" && st != "withdrawn") continue
            val label = str(p, "displayName") ?: "Pair"
            val row = row(ctx, 0, ctx.dp(12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ctx.dp(64)
                setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(4), ctx.dp(10))
            }
            row.addView(ctx.pairSideRowsOrNull(label, 24, 14f)
                ?: nameLabel(label, false), LinearLayout.LayoutParams(0, -2, 1f))
            // The action wording follows the pair side's status.
            val pickLabel = if (st == "withdrawn") "Put back in a group" else "Put in a group"
            row.addView(ctx.uiOverflow(listOf(
                pickLabel to { groupSheet(id, label) })))
            unplaced.add(row)
        }
        // Nothing unplaced, no section.
        if (unplaced.isEmpty()) return
        into.addView(glSectionHead(ctx, "Pairs without a group · ${unplaced.size}"),
            LinearLayout.LayoutParams(-1, -2))
        into.addView(glList(unplaced), LinearLayout.LayoutParams(-1, -2))
    }

    /** participantId -> (groupId, groupName, membershipId) from the saved groups. */
    private fun groupsByParticipant(): Map<String, Triple<String, String, String>> {
        // Keyed by participant id; if one appears in two groups, the later group wins.
        val out = HashMap<String, Triple<String, String, String>>()
        val g = groupsArr ?: return out
        for (i in 0 until g.length()) {
            val gr = g.optJSONObject(i) ?: continue
            val gid = str(gr, "id") ?: continue
            // Unnamed groups are called by position, from "Group 1".
            val gname = str(gr, "name") ?: ("Group " + (i + 1))
            val ps = gr.optJSONArray("participants") ?: continue
            for (j in 0 until ps.length()) {
                val pr = ps.optJSONObject(j) ?: continue
                val pid = str(pr, "participantId") ?: continue
                // A missing membership id becomes an empty string.
                out[pid] = Triple(gid, gname, str(pr, "membershipId") ?: "")
            }
        }
        return out
    }

    /**
     * Lists every group with its participant count and enters the picked player late into it.
     */
    private fun groupSheet(pid: String, who: String) {
        val g = groupsArr ?: return
        val opts = ArrayList<UiSheetOption>()
        for (i in 0 until g.length()) {
            val gr = g.optJSONObject(i) ?: continue
            val gid = str(gr, "id") ?: continue
            val gname = str(gr, "name") ?: ("Group " + (i + 1))
            // The count comes from each group's participants array.
            opts.add(UiSheetOption(gid, gname, gr.optJSONArray("participants")?.length(), null, false))
        }
        ctx.uiChoiceSheet("Put $who in a group", "Search groups", opts,
            "They get catch-up matches against everyone in the group.") { picked ->
            val gid = picked.key ?: return@uiChoiceSheet
            // The picked label is passed as the group name for messages.
            lateEntry(pid, who, gid, picked.label)
        }
    }

    /** Moves a participant to another group after confirmation: removes them
     *  from the current group, then enters them late into the picked one. */
    private fun moveSheet(pid: String, who: String, fromGroupId: String) {
        // The current group is left out of the choices.
        val g = groupsArr ?: return
        val opts = ArrayList<UiSheetOption>()
        for (i in 0 until g.length()) {
            val gr = g.optJSONObject(i) ?: continue
            val gid = str(gr, "id") ?: continue
            if (gid == fromGroupId) continue
            opts.add(UiSheetOption(gid, str(gr, "name") ?: ("Group " + (i + 1)),
                gr.optJSONArray("participants")?.length(), null, false))
        }
        ctx.uiChoiceSheet("Move $who to…", "Search groups", opts,
            "Their results in this group are removed; in the new group they play everyone.") { picked ->
            val toGid = picked.key ?: return@uiChoiceSheet
            ctx.uiConfirmSheet("Move $who to ${picked.label}?",
                "Their results in this group are removed and the others move up. In " +
                    "${picked.label} they play everyone from scratch. This can't be undone.",
                "Move", "Keep") {
                // The confirm callback checks busy again, since another action may have started
                // while the sheets were open.
                if (busy) return@uiConfirmSheet
                busy = true
                // Removal comes first; on refusal the message shows and the screen refreshes
                // without entering the new group.
                Api.groupRemoveParticipant(ctx, eventId, fromGroupId, pid) { r ->
                    busy = false
                    if (r is Api.Res.Err) {
                        fail(guardRefusalText(r.reason) ?: r.message)
                        refreshInPlace(); return@groupRemoveParticipant
                    }
                    // busy was cleared just before, because lateEntry returns at once while busy
                    // is set.
                    lateEntry(pid, who, toGid, picked.label)
                }
            }
        }
    }

    /**
     * Adds a participant to a group through addToGroupWithNextStep, with busy held until it
     * answers.
     */
    private fun lateEntry(pid: String, who: String, groupId: String, groupName: String) {
        if (busy) return
        busy = true
        // A non-null second argument is an error text.
        addToGroupWithNextStep(ctx, eventId, groupId, groupName, pid, who) { _, s ->
            busy = false
            if (s != null) fail(s)
            // Refreshes on success and failure alike.
            refreshInPlace()
        }
    }

    /** Withdraw a participant from the event, or only from one group with groupId. */
    private fun withdraw(pid: String, who: String, groupId: String? = null) {
        // Group-only withdrawal when a group id is given, a full withdrawal otherwise.
        if (busy) return
        busy = true
        val cb: (Api.Res) -> Unit = { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // The message names what happened.
                    tell(if (groupId != null) "$who is out of the group." else "$who is withdrawn.")
                    refreshInPlace()
                }
                is Api.Res.Err -> {
                    // A refused group removal may offer withdrawing from the whole event instead.
                    val offered = groupId != null && offerWithdrawFromEvent(ctx, eventId, pid, who, r) {
                        refreshInPlace()
                    }
                    // Any other refusal shows guardRefusalText's wording, or the server message.
                    if (!offered) fail(guardRefusalText(r.reason) ?: r.message)
                }
            }
        }
        // Both calls share one callback.
        if (groupId != null) Api.groupRemoveParticipant(ctx, eventId, groupId, pid, cb)
        else Api.participantWithdraw(ctx, eventId, pid, cb)
    }

    /**
     * Toggles a participant's paid flag; the undo calls this again with the opposite value.
     */
    private fun markPaid(pid: String, who: String, paid: Boolean) {
        if (busy) return
        busy = true
        Api.markPaid(ctx, eventId, pid, paid) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // Toggle confirmation with an undo that flips it back.
                    snack(if (paid) "$who has paid." else "$who is marked as not paid.",
                        0xFFF2F5F9.toInt(), "Undo") { markPaid(pid, who, !paid) }
                    // Refreshes after the snack is posted.
                    refreshInPlace()
                }
                is Api.Res.Err -> fail(r.message)
            }
        }
    }

    // Marks a registration as paid or not, with the same undo toggle.
    private fun markRegPaid(uid: String, who: String, paid: Boolean) {
        // Same as markPaid, but for a registration by user id.
        if (busy) return
        busy = true
        Api.markRegistrationPaid(ctx, eventId, uid, paid) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    snack(if (paid) "$who has paid." else "$who is marked as not paid.",
                        0xFFF2F5F9.toInt(), "Undo") { markRegPaid(uid, who, !paid) }
                    refreshInPlace()
                }
                is Api.Res.Err -> fail(r.message)
            }
        }
    }

    /** Sets whether a registered player pays the junior fee; refusals are
     *  shown through juniorRefusalText instead of the raw server reason. */
    private fun markJunior(uid: String, who: String, junior: Boolean) {
        // Sets the junior flag on a registration.
        if (busy) return
        busy = true
        Api.markJunior(ctx, eventId, uid, junior) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // Toggle confirmation with an undo that flips it back.
                    snack(if (junior) "$who pays the junior fee." else "$who pays the full fee.",
                        0xFFF2F5F9.toInt(), "Undo") { markJunior(uid, who, !junior) }
                    refreshInPlace()
                }
                is Api.Res.Err -> {
                    // The error body's code is preferred over the response reason.
                    val code = r.body?.let { str(it, "code") } ?: r.reason
                    fail(juniorRefusalText(code, r.message))
                }
            }
        }
    }

    /** markJunior for an entry on the participant list. Same refusal texts. */
    private fun markParticipantJunior(pid: String, who: String, junior: Boolean) {
        // Same as markJunior, for a participant by id.
        if (busy) return
        busy = true
        Api.markParticipantJunior(ctx, eventId, pid, junior) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    snack(if (junior) "$who pays the junior fee." else "$who pays the full fee.",
                        0xFFF2F5F9.toInt(), "Undo") { markParticipantJunior(pid, who, !junior) }
                    refreshInPlace()
                }
                is Api.Res.Err -> {
                    val code = r.body?.let { str(it, "code") } ?: r.reason
                    fail(juniorRefusalText(code, r.message))
                }
            }
        }
    }

    /**
     * Needs a user id; the seat is freed on the server side.
     */
    private fun noShow(uid: String, who: String) {
        if (busy || uid.isEmpty()) return
        busy = true
        Api.markNoShow(ctx, eventId, uid) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> { tell("$who is marked as a no-show; the seat is free."); refreshInPlace() }
                is Api.Res.Err -> fail(r.message)
            }
        }
    }

    /** Move one registrant between Signed up and Waiting list. */
    private fun move(uid: String, who: String, status: String) {
        // Moves a registration to "confirmed" or "waitlist".
        if (busy || uid.isEmpty()) return
        busy = true
        Api.eventMoveRegistration(ctx, eventId, uid, status) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // The response may name a promoted user, which changes the message.
                    val promoted = r.json?.str("promotedUserId")
                    tell(
                        when {
                            status == "confirmed" -> "$who is in."
                            promoted != null ->
                                "$who is on the waiting list — the freed seat went to the next in line."
                            else -> "$who is on the waiting list."
                        }
                    )
                    refreshInPlace()
                }
                is Api.Res.Err -> fail(moveRefusal(r, who))
            }
        }
    }

    /** Say why a move was refused, in terms the organiser can act on; for
     *  any other code, the server's message. */
    private fun moveRefusal(r: Api.Res.Err, who: String): String = when (r.body?.str("code")) {
        "capacity_full" -> "The field is full — remove somebody first, or raise the seats."
        "waitlist_disabled" -> "This event has no waiting list, so there's nowhere to move $who."
        "registration_closed" -> "Sign-ups are closed — reopen them to move people."
        "tournament_started" -> "The event has started; the list is fixed."
        else -> r.message
    }

    /** Take a registrant off the list entirely. */
    private fun cancelReg(uid: String, who: String) {
        // Also used as the Undo for a fresh add from the search rows.
        if (busy || uid.isEmpty()) return
        busy = true
        Api.eventCancelRegistration(ctx, eventId, uid) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    tell("$who is off the list.")
                    refreshInPlace()
                }
                is Api.Res.Err -> fail(moveRefusal(r, who))
            }
        }
    }

    /** Withdraw my own registration. */
    private fun cancelMine() {
        // Cancels the viewer's own registration; refusals use the same wording as moves.
        if (busy) return
        busy = true
        Api.cancelRegistration(ctx, eventId) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    tell("You're off the list.")
                    refreshInPlace()
                }
                is Api.Res.Err -> fail(moveRefusal(r, "you"))
            }
        }
    }

    /** Where I stand on this event, in words, or null when I'm not on it. */
    private fun amIIn(): String? {
        // Order matters: the board beats registrations, and registrations beat the viewer's own
        // record.
        val uid = me ?: return null
        // The board first.
        people?.let { v -> for (i in 0 until v.length()) {
            // Any seated entry with the viewer's id counts as at the board, whatever its status.
            if (v.optJSONObject(i)?.str("userId") == uid) return "at the board"
        } }
        // Then the registration rows.
        regs?.let { v -> for (i in 0 until v.length()) {
            // Rows with other statuses keep the scan going.
            val row = v.optJSONObject(i) ?: continue
            if (row.str("userId") != uid) continue
            when (row.str("status")) {
                "confirmed" -> return "signed up"
                "waitlist" -> return "on the waiting list"
            }
        } }
        // Fall back to my own registration status.
        myRegStatus?.let { s ->
            return when (s) {
                "confirmed" -> "signed up"
                "waitlist" -> "on the waiting list"
                "pending" -> "waiting for the organizer"
                else -> null
            }
        }
        return null
    }

    /** ISO instant → epoch ms, or null when it isn't one. */
    private fun isoMs(iso: String?): Long? = try {
        // Instant.parse accepts only a full instant with zone, so a local time or any other format
        // gives null.
        if (iso.isNullOrBlank()) null else java.time.Instant.parse(iso).toEpochMilli()
    } catch (_: Exception) { null }

    /** A moment in words: the time alone for today, the date and time
     *  otherwise. */
    private fun deadlineLabel(ms: Long): String {
        // The system zone decides what "today" means.
        val tz = java.time.ZoneId.systemDefault()
        val t = java.time.Instant.ofEpochMilli(ms).atZone(tz)
        val today = java.time.LocalDate.now(tz)
        // Time alone for today, otherwise day, short month and time.
        val pattern = if (t.toLocalDate() == today) "HH:mm" else "d MMM, HH:mm"
        return t.format(java.time.format.DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))
    }

    /** I'm here, late, or not coming. [storedEtaMs] is used when given;
     *  otherwise the arrival time is parsed from [etaIso]. */
    private fun checkIn(status: String, etaIso: String?, storedEtaMs: Long? = null) {
        // Sends the check-in and remembers the answer locally on success.
        if (busy) return
        busy = true
        Api.checkIn(ctx, eventId, status, etaIso) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // The stored ETA wins over the parsed one, keeping the chip on the
                    // scheduled-start reading.
                    val eta = storedEtaMs ?: etaIso?.let { iso -> isoMs(iso) }
                    // Set before the message so lateChipText reads the new value.
                    myCheck = status to eta
                    // Late example: "LATE · 15 MIN" loses its prefix and becomes "15 min late"; a
                    // plain "LATE" becomes "late".
                    tell(
                        when (status) {
                            "on_site" -> "The organiser sees you're here."
                            "late" -> "We told the organiser you're ${
                                lateChipText(myCheck?.second).removePrefix("LATE · ")
                                    .lowercase(Locale.ROOT).let { if (it != "late") "$it late" else it }
                            }."
                            else -> "The organiser knows you can't come — thank you for saying so."
                        }
                    )
                    // A redraw without reload, since the local answer already reflects the change.
                    redraw()
                }
                is Api.Res.Err -> fail(r.message)
            }
        }
    }

    /** Take the seat that just opened. */
    private fun confirmSeat() {
        // Holds busy and the primary spinner for the call.
        if (busy) return
        busy = true
        primary.setBusy(true)
        // Both outcomes refresh, so the screen shows the current seat state.
        Api.confirmPromotion(ctx, eventId) { r ->
            busy = false
            primary.setBusy(false)
            when (r) {
                is Api.Res.Ok -> {
                    tell("The seat is yours.")
                    refreshInPlace()
                }
                // Refresh after a refusal too, so the screen shows the current state.
                is Api.Res.Err -> {
                    fail(r.message)
                    refreshInPlace()
                }
            }
        }
    }

    /** Sign up. First a look at what else I'm on at the same time; a clash
     *  is shown as a notice, and the user still decides. */
    private fun signMeUp() {
        // Checks for clashing registrations before signing up.
        if (busy) return
        busy = true
        primary.setBusy(true)
        // A failed clash check counts as no clashes.
        Api.sameTimeRegistrations(ctx, eventId) { r ->
            val clashes = (r as? Api.Res.Ok)?.json?.optJSONArray("clashes")
                ?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        val o = arr.optJSONObject(i)
                        // Clash entries without an id, name or start are skipped; a missing status
                        // reads as "confirmed".
                        val id = o?.str("tournamentId") ?: return@mapNotNull null
                        val name = o.str("name") ?: return@mapNotNull null
                        val start = o.str("scheduledStartAt") ?: return@mapNotNull null
                        com.zenvotor.app.core.SameTimeClash(
                            id, name, start, o.str("status") ?: "confirmed",
                        )
                    }
                }.orEmpty()
            // A null warning means nothing clashes.
            val warning = com.zenvotor.app.core.sameTimeWarningText(
                clashes, com.zenvotor.app.core.CoreZone.system(),
            )
            // No clash: busy stays set and registration goes ahead at once.
            if (warning == null) {
                registerOrPair()
                return@sameTimeRegistrations
            }
            // The sheet waits for a choice, so busy and the spinner are released meanwhile.
            busy = false
            primary.setBusy(false)
            com.zenvotor.app.ui.uiConfirmSheet(
                ctx, "Another event at the same time", warning, "Register too", "Cancel",
            ) {
                // Rechecked because another action may have started while the sheet was open.
                if (!busy) {
                    busy = true
                    primary.setBusy(true)
                    registerOrPair()
                }
            }
        }
    }

    /** Doubles events ask whether I sign up as a pair or alone; singles
     *  events register straight away. */
    private fun registerOrPair() {
        // Singles register straight away, with busy still held.
        if (!doubles(event)) { registerMe(); return }
        // Doubles release busy while the choice sheet is open.
        busy = false
        primary.setBusy(false)
        val options = listOf(
            UiSheetOption(
                "pair", "We are a pair", null, null, false,
                "Name your partner — on Zenvotor or without an account",
            ),
            UiSheetOption(
                "single", "I need a partner", null, null, false,
                "Sign up alone — the organizer pairs you",
            ),
        )
        // The pair option opens the pair sheet without taking busy; the single option takes busy
        // again and registers.
        uiChoiceSheet(ctx, "Sign up", "", options, null) { pick ->
            if (pick.key == "pair") {
                openPairSignupSheet(ctx, eventId, event?.str("name") ?: "The event") {
                    refreshInPlace()
                }
            } else if (!busy) {
                busy = true
                primary.setBusy(true)
                registerMe()
            }
        }
    }

    /** Duplicate groups that have at least two entries. */
    private fun dupGroups(): List<JSONObject> {
        // No duplicates payload, no groups.
        val arr = dups?.optJSONArray("groups") ?: return emptyList()
        val out = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        // A group with one entry is not a duplicate.
        return out.filter { (it.optJSONArray("entries")?.length() ?: 0) >= 2 }
    }

    /** Tint for a duplicate-group row — lighter for weak matches, stronger
     *  otherwise. */
    private fun dupRowTint(strength: String): android.graphics.drawable.Drawable =
        android.graphics.drawable.GradientDrawable().apply {
            // 8 dp corners; weak matches get a faint tint, the rest amber.
            cornerRadius = dpf(ctx, 8)
            setColor(
                if (strength == "weak") T.alpha(0xFFF2F5F9.toInt(), 0.04)
                else T.alpha(0xFFFCCB4F.toInt(), 0.08),
            )
        }

    /** Sort buttons for the signed-up list; the choice is saved in
     *  [sortPrefs]. */
    private fun registrationSortControl(): View {
        // Three choices; the current one is marked.
        val opts = listOf("newest" to "Newest", "az" to "A–Z", "paid" to "Paid")
        val row = ctx.row(0, dp(ctx, 6))
        row.gravity = Gravity.CENTER_VERTICAL
        for ((key, label) in opts) {
            row.addView(ctx.dsChoice(label, key == regSort) {
                if (key != regSort) {
                    // Same choice taps do nothing.
                    regSort = key
                    // Stored under "mode" in the "zenvotor.field" file.
                    sortPrefs.edit().putString("mode", key).apply()
                    // The list reorders at once from regSort; the stored value is read only when
                    // the screen is created.
                    redraw()
                }
            })
        }
        return row
    }

    /** A short label for a duplicate reason, or null for an unknown one. */
    private fun dupReasonLabel(r: String): String? = when (r) {
        "same_email" -> "Same email"
        "same_phone" -> "Same phone"
        "same_name" -> "Same name"
        "similar_name" -> "Similar name"
        "initial_surname" -> "Initial + surname"
        "same_surname" -> "Same surname"
        "nickname" -> "Nickname"
        "account_name" -> "Account name"
        "past_name" -> "Used before"
        "short_name" -> "Short name"
        else -> null
    }

    /** Possible-duplicate callouts: one card per group, nothing when there are none. */
    private fun possibleDuplicatesBlock(into: LinearLayout, groups: List<JSONObject>) {
        // No groups, no section.
        if (groups.isEmpty()) return
        // Heading with the group count.
        into.addView(label(ctx, "Possible duplicates · ${groups.size}", 10.5f, -210097, true).also {
            it.letterSpacing = 0.08f
            it.setPadding(dp(ctx, 2), 0, dp(ctx, 2), 0)
        })
        into.addView(label(ctx, "The same person may have signed up twice — check and keep one entry.",
            13.5f, -7695187).also { it.setPadding(dp(ctx, 2), dp(ctx, 4), dp(ctx, 2), dp(ctx, 8)) })
        for (grp in groups) {
            // Groups without an id are skipped.
            val gid = str(grp, "id") ?: continue
            val weak = str(grp, "strength") == "weak"
            // Entries without objects are dropped.
            val entries = (0 until (grp.optJSONArray("entries")?.length() ?: 0)).mapNotNull { grp.optJSONArray("entries")?.optJSONObject(it) }
            // The suggested keep key wins; otherwise the first entry. dupGroups passes only groups
            // with two or more entries, so first() has an element.
            val keep = entries.firstOrNull { str(it, "key") == str(grp, "suggestedKeepKey") } ?: entries.first()
            // Entries other than the suggested keep. Anyone who has played, or is
            // placed once the event has started, stays put.
            val rest = entries.filter { it !== keep }
            // An entry that has played is always locked; a placed one only once the event is
            // decided.
            fun locked(e: JSONObject) = e.optBoolean("played", false) || (started() && e.optBoolean("placed", false))
            // Leaving entries can be merged or removed; staying ones get an explanation instead.
            val leaving = rest.filter { !locked(it) }
            val staying = rest.filter { locked(it) }
            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
                background = GradientDrawable().apply {
                    cornerRadius = dpf(ctx, 12)
                    // Weak groups get a faint fill; others a stronger one.
                    setColor(T.alpha(if (weak) -854535 else -210097, if (weak) .04 else .08))
                    setStroke(maxOf(1, dp(ctx, 1)), if (weak) 452984831 else T.alpha(-210097, .5))
                }
            }
            // reason chips (scrolling if many)
            val chipRow = row(ctx, 0, dp(ctx, 6)).apply { gravity = Gravity.CENTER_VERTICAL }
            // MAYBE marks weak groups.
            if (weak) chipRow.addView(uiStatusChip(ctx, "MAYBE", ChipTone.TEXT3))
            val reasons = grp.optJSONArray("reasons"); val rn = reasons?.length() ?: 0
            // Unknown reason codes are skipped.
            for (i in 0 until rn) dupReasonLabel(reasons?.optString(i) ?: "")?.let {
                chipRow.addView(uiStatusChip(ctx, it.uppercase(), if (weak) ChipTone.TEXT3 else ChipTone.AMBER))
            }
            // Scrolls sideways when the reasons overflow.
            card.addView(HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(chipRow) })
            for (e in entries) {
                // KEEPS shows only when something is leaving.
                val isKeep = e === keep && leaving.isNotEmpty()
                // Guest entries come from the "kind" field.
                val isGuest = str(e, "kind") == "guest"
                val entryRow = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(ctx, 10), dp(ctx, 8), dp(ctx, 10), dp(ctx, 8))
                    background = homeWell(ctx, 10)
                }
                val top = row(ctx, 0, dp(ctx, 6)).apply { gravity = Gravity.CENTER_VERTICAL }
                top.addView(label(ctx, str(e, "displayName") ?: "player", 14f, -854535, true)
                    .also { it.maxLines = 1; it.ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, -2, 1f))
                if (isKeep) top.addView(uiStatusChip(ctx, "KEEPS", ChipTone.ACCENT))
                entryRow.addView(top)
                // Accounts show "@username"; guests their email when known.
                val tag2 = if (!isGuest) "Account" else "No account"
                // Missing parts are dropped from the line.
                val acctLine = listOfNotNull(tag2, if (!isGuest) str(e, "username")?.let { "@$it" } else str(e, "guestEmail")).joinToString(" · ")
                entryRow.addView(label(ctx, acctLine, 12f, -14494738).also {
                    it.maxLines = 1; it.ellipsize = TextUtils.TruncateAt.END
                })
                // status line: waitlist, paid, junior, played, group or placed
                val status = listOfNotNull(
                    if (str(e, "status") == "waitlist") "Waitlist" else null,
                    if (e.optBoolean("paid", false)) "Paid" else null,
                    if (e.optBoolean("isJunior", false)) "Junior" else null,
                    if (e.optBoolean("played", false)) "Played" else null,
                    str(e, "groupName")?.let { "In $it" } ?: if (e.optBoolean("placed", false)) "Placed" else null,
                )
                if (status.isNotEmpty()) {
                    // Omitted when no status applies.
                    entryRow.addView(label(ctx, status.joinToString(" · "), 12f, -1711276033))
                }
                card.addView(entryRow, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(ctx, 8) })
            }
            // Locked entries get a line saying why they stay.
            for (e in staying) {
                val who = str(e, "displayName") ?: "player"
                val why = if (e.optBoolean("played", false)) "has played — keep this entry."
                          else "is already placed — use Replace player in the group to swap, nothing is lost."
                card.addView(label(ctx, "$who $why", 12f, -1711276033)
                    .also { it.setPadding(0, dp(ctx, 8), 0, 0) })
            }
            // Paid / Junior on a leaving entry move to the one that stays.
            val becomesPaid = leaving.any { it.optBoolean("paid", false) || it.optBoolean("isJunior", false) }
            // The note shows when any leaving entry is paid or junior.
            if (becomesPaid) card.addView(
                label(ctx, "Paid and Junior move to the entry that stays.", 12f, -7695187)
                    .also { it.setPadding(0, dp(ctx, 6), 0, 0) }
            )
            // actions: merge, remove, dismiss
            val actions = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            // Used in the merge button and the confirm text.
            val keepName = str(keep, "displayName") ?: "player"
            // Merge needs at least one leaving entry.
            if (leaving.isNotEmpty()) {
                // An account keep reads "Merge into the account"; a guest keep names the guest.
                actions.addView(uiSecondary(ctx, if (str(keep, "kind") != "guest") "Merge into the account" else "Merge into $keepName", {
                    val leavingNames = leaving.joinToString(", ") { str(it, "displayName") ?: "player" }
                    uiConfirmSheet(ctx, "Merge these entries?",
                        "$leavingNames is taken off the list. $keepName stays — Paid and Junior move over.",
                        "Merge", "Keep both", false, null) {
                        // Merges each leaving key in turn into the keep key.
                        dupMerge(gid, str(keep, "key") ?: "", leaving.mapNotNull { str(it, "key") }, keepName, entries)
                    }
                }).also { it.layoutParams = LinearLayout.LayoutParams(-1, -2).also { l -> l.topMargin = dp(ctx, 10) } })
            }
            // When an account is kept, only the leaving guest entries are offered for removal.
            val guests = leaving.filter { str(it, "kind") == "guest" }
            // Example: keeping an account with leaving [guest G, account A2] offers only G,
            // labelled "Remove the guest entry"; keeping a guest offers every leaving entry.
            val removable = if (str(keep, "kind") != "guest" && guests.isNotEmpty()) guests else leaving
            for (e in removable) {
                val who = str(e, "displayName") ?: "player"
                val lbl = when {
                    // The identity check is true only when removable is the guests list itself.
                    removable === guests && guests.size == 1 -> "Remove the guest entry"
                    else -> "Remove $who"
                }
                actions.addView(uiTertiary(ctx, lbl) {
                    // A missing key becomes an empty string, which dupRemove ignores.
                    dupRemove(gid, str(e, "key") ?: "", who)
                }.also { it.gravity = Gravity.START or Gravity.CENTER_VERTICAL; it.layoutParams = LinearLayout.LayoutParams(-1, -2) })
            }
            // Dismiss sends every key in the group, the kept entry included.
            actions.addView(uiTertiary(ctx, "Not the same person") {
                dupCall(gid, "/tournaments/$eventId/possible-duplicates/dismiss",
                    JSONObject().put("keys", JSONArray(entries.mapNotNull { str(it, "key") })), "Got it — this pair won't be shown again.")
            }.also { it.gravity = Gravity.START or Gravity.CENTER_VERTICAL; it.layoutParams = LinearLayout.LayoutParams(-1, -2) })
            card.addView(actions)

            // The note appears only under the card it belongs to.
            val note = dupNote?.takeIf { it.first == gid }
            if (note != null) {
                card.addView(label(ctx, note.second, 12f, if (note.third) -210097 else -1711276033)
                    .also { it.setPadding(0, dp(ctx, 6), 0, 0) })
                // The "keep instead" offer shows only under an error note.
                val keepOnly = dupKeepInstead?.takeIf { note.third }
                if (keepOnly != null) card.addView(uiTertiary(ctx, "Keep ${keepOnly.third} instead") {
                    keepInsteadMerge(gid, keepOnly)
                }.also { it.gravity = Gravity.START or Gravity.CENTER_VERTICAL; it.layoutParams = LinearLayout.LayoutParams(-1, -2) })
            }
            // 10 dp between cards.
            into.addView(card, LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = dp(ctx, 10) })
        }
    }

    /**
     * False until the event is loaded.
     */
    private fun started(): Boolean {
        return decided(event ?: return false)
    }

    /** Merges a suggested pair: keeps the first key and removes the second. */
    private fun keepInsteadMerge(gid: String, keep: Triple<String, String, String>) {
        // Merges with the server's suggested keep and remove keys.
        dupCall(gid, "/tournaments/$eventId/possible-duplicates/merge",
            JSONObject().put("keepKey", keep.first).put("removeKey", keep.second),
            "Merged — ${keep.third} stays on the list.")
    }

    /**
     * One admin merge/remove call for the group's duplicates card.
     *
     * Success: runs [next] when given; otherwise remembers a note and refreshes.
     * Failure: shows the server's message and, when the server names both
     * keepInsteadKey and removeInsteadKey and the suggested entry is among
     * [entries], remembers an offer to keep that entry instead.
     */
    private fun dupCall(gid: String, path: String, body: JSONObject, okText: String,
                        method: String = "POST", entries: List<JSONObject> = emptyList(),
                        next: (() -> Unit)? = null) {
        // Shared call for merge, remove and dismiss; one at a time.
        if (busy) return
        busy = true
        // DELETE calls send no body.
        val sendBody = if (method == "DELETE") null else body
        Api.call(ctx, path, method, sendBody) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> if (next != null) next() else {
                    dupNote = Triple(gid, okText, false)
                    dupKeepInstead = null
                    tell(okText)
                    refreshInPlace()
                }
                is Api.Res.Err -> {
                    // Both keys must be present for the offer.
                    val redirect = r.body?.str("keepInsteadKey")
                    val removeInstead = r.body?.str("removeInsteadKey")
                    // The display name of the suggested entry comes from the group's own entries.
                    val handle = redirect?.let { redirect ->
                        entries.firstOrNull { it.str("key") == redirect }?.str("displayName")
                    }
                    // A blank server message falls back to fixed text.
                    dupNote = Triple(gid, r.message.ifBlank { "Could not change the list" }, true)
                    // The offer also needs the suggested entry's name from this group's entries.
                    dupKeepInstead = if (redirect != null && removeInstead != null && handle != null) {
                        Triple(redirect, removeInstead, handle)
                    } else null
                    // A redraw, not a reload, so the note shows at once.
                    redraw()
                }
            }
        }
    }

    /** Merge every non-kept copy into the kept handle, one merge call per removed key. */
    private fun dupMerge(gid: String, keepKey: String, removeKeys: List<String>,
                         keepName: String, entries: List<JSONObject>) {
        // Nothing to do without a keep key or a key to remove.
        if (keepKey.isEmpty() || removeKeys.isEmpty()) return
        // Each call merges one key. Example: removing [b, c] merges b first, and its success
        // triggers the merge for c.
        val rest = removeKeys.drop(1)
        dupCall(gid, "/tournaments/$eventId/possible-duplicates/merge",
            JSONObject().put("keepKey", keepKey).put("removeKey", removeKeys.first()),
            "Merged — $keepName stays on the list.",
            entries = entries,
            next = if (rest.isEmpty()) null else { { dupMerge(gid, keepKey, rest, keepName, entries) } })
    }

    /** Remove one copy — a registration delete for an account, a participant delete for a guest. */
    private fun dupRemove(gid: String, key: String, name: String) {
        // Empty keys are ignored.
        if (key.isEmpty()) return
        // "guest:" keys address a participant; any other key is a user's registration.
        val path = if (key.startsWith("guest:")) {
            "/tournaments/$eventId/participants/${key.removePrefix("guest:")}"
        } else {
            "/tournaments/$eventId/registrations/user/$key"
        }
        // A DELETE call, so the empty body is not sent.
        dupCall(gid, path, JSONObject(), "$name removed.", method = "DELETE")
    }

    /**
     * Called with busy and the spinner already set; the callback releases both.
     */
    private fun registerMe() {
        Api.eventRegisterMe(ctx, eventId) { r ->
            run {
                busy = false
                primary.setBusy(false)
                when (r) {
                    is Api.Res.Ok -> {
                        // The response status says whether the sign-up landed on the waiting list.
                        val status = r.json?.str("status")
                        tell(if (status == "waitlist") "The event is full — you're on the waiting list." else "You're in.")
                        refreshInPlace()
                    }
                    is Api.Res.Err -> fail(
                        if (r.body?.str("code") == "average_out_of_range")
                            event?.let { avgBlock(it) }
                                ?: "Your average is outside this event's range. Ask the organizer to add you."
                        else moveRefusal(r, "you"))
                }
            }
        }
    }

    /**
     * Returns the refusal text only when "allowed" is present and false; a missing flag or range
     * means no refusal.
     */
    private fun avgBlock(e: JSONObject): String? {
        // A present, non-null, non-NaN number, else null.
        fun num(o: JSONObject, k: String): Double? =
            if (o.has(k) && !o.isNull(k)) o.optDouble(k).takeIf { !it.isNaN() } else null

        // No range object, no refusal.
        val range = e.optJSONObject("viewerAverageRange") ?: return null
        if (range.has("allowed") && !range.optBoolean("allowed", true)) {
            // Min and max come from the event; the reason, the player average and the match count
            // from the range.
            return averageRangeRefusalText(
                num(e, "registrationAverageMin"),
                num(e, "registrationAverageMax"),
                range.str("reason"),
                num(range, "playerAverage"),
                range.optInt("matches", 0)
            )
        }
        return null
    }

    /**
     * Manager block: the search field, its results and the guest link.
     */
    private fun addBlock(into: LinearLayout) {
        into.addView(uiSectionHead(ctx, "Add a player"))
        // The search field is reused across redraws and detached by free() before re-adding.
        into.addView(free(search), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // The directory is requested only once.
        askDirectory()
        into.addView(free(hitRows), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Fills the results at once from what is already loaded.
        fillHits()
        // Read now, so the guest sheet knows whether the event is live.
        val inSession = event?.str("status") == "in_session"
        val addLink = uiTertiary(ctx, "+  Player without account") {
            // A guest added while live is offered a group when groups exist and no bracket does.
            openGuestPlayerSheet(ctx, eventId, inSession) { newPid, gname ->
                tell(gname + if (inSession) " is in — now put them in a group." else " is in.")
                if (inSession && newPid != null && (groupsArr?.length() ?: 0) > 0 && !bracketExists) {
                    groupSheet(newPid, gname)
                }
                refreshInPlace()
            }
        }
        addLink.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        addLink.setPadding(dp(ctx, 2), dp(ctx, 10), dp(ctx, 12), dp(ctx, 8))
        into.addView(addLink, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Shows requests still waiting for the player's consent.
     */
    private fun pendingConsentBlock(into: LinearLayout) {
        val reqs = addRequests ?: return
        val pending = (0 until reqs.length()).mapNotNull { reqs.optJSONObject(it) }
        // An empty list shows nothing.
        if (pending.isEmpty()) return
        into.addView(glSectionHead(ctx, "Waiting for confirmation · ${pending.size}"))
        val rows = pending.map { req ->
            val rid = req.optString("id")
            uiSettingRow(ctx, null, req.optString("targetName"), addRequestLine(req), null,
                dsOutlinePill(ctx, "Cancel", 0x99FFFFFF.toInt()) {
                    // Only one cancel at a time, across every row.
                    if (cancellingRequest == null && rid.isNotEmpty()) {
                        cancellingRequest = rid
                        Api.call(ctx, "/add-requests/$rid/cancel", "POST", JSONObject()) { r ->
                            run {
                                // Cleared before the error message and the refresh.
                                cancellingRequest = null
                                if (r is Api.Res.Err) snack(
                                    r.message.ifBlank { "Could not cancel the request — try again." }, 0xFFF87171.toInt())
                                refreshInPlace()
                            }
                        }
                    }
                })
        }
        into.addView(glList(rows), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * People without a registration; cancelled and rejected registrations do not count as one.
     */
    private fun seatedWithoutRegistration(own: JSONArray): List<JSONObject> {
        val people = people ?: return emptyList()
        val registered = HashSet<String>()
        for (i in 0 until own.length()) {
            val entry = own.optJSONObject(i) ?: continue
            // A seated player whose only registration was cancelled is listed here.
            if (entry.str("status") !in listOf("cancelled", "rejected")) entry.str("userId")?.let { registered.add(it) }
        }
        // Only account holders: pair sides, bots and people without a user id are skipped.
        return (0 until people.length())
            .mapNotNull { people.optJSONObject(it) }
            // Account holders only: pair sides and bots are skipped.
            .filter { !it.optBoolean("isPairSide", false) && it.str("botId") == null && it.str("userId")?.let { uid -> uid !in registered } == true }
    }

    /** Guest entries among the seated people, pair sides excluded. */
    private fun guestPeople(): List<JSONObject> {
        // Pair sides never count.
        val people = people ?: return emptyList()
        return (0 until people.length())
            .mapNotNull { people.optJSONObject(it) }
            .filter {
                !it.optBoolean("isPairSide", false) &&
                    isGuestParticipant(
                        it.let { o -> if (o.has("isGuest")) o.optBoolean("isGuest") else null },
                        it.str("userId"),
                        it.str("botId"),
                        false
                    )
            }
    }

    /**
     * Row for a person from the participant list: fee chip, junior toggle and removal.
     */
    private fun guestRow(g: JSONObject, index: Int?): View {
        val feeMinor = event?.let { if (it.has("entryFeeMinor") && !it.isNull("entryFeeMinor")) it.optInt("entryFeeMinor") else null }
        val juniorMinor = event?.let { if (it.has("juniorEntryFeeMinor") && !it.isNull("juniorEntryFeeMinor")) it.optInt("juniorEntryFeeMinor") else null }
        // The fee participant with the same id, if any.
        val feePerson = fees?.optJSONArray("participants")?.let { parts ->
            (0 until parts.length()).mapNotNull { parts.optJSONObject(it) }
                .firstOrNull { str(it, "participantId") == str(g, "id") }
        }
        // A guest here means no user id; seated account holders use this row too.
        val isGuest = str(g, "userId") == null
        // Fee controls need manager rights and at least one fee.
        val canTag = canManage && (feeMinor != null || juniorMinor != null)
        val name = str(g, "displayName") ?: "Player"
        val pid = str(g, "id").orEmpty()
        // The fee participant's flags win over the row's own.
        val isPaid = feePerson?.optBoolean("paid", false) ?: g.optBoolean("paid", false)
        val isJunior = feePerson?.optBoolean("isJunior", false) ?: g.optBoolean("isJunior", false)
        val tags = mutableListOf<View>()
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        // Default sub line for a guest without fee info.
        var subs: List<String> = listOf("plays as a plain name")
        // Fee data replaces the default with junior and amount.
        if (canTag && pid.isNotEmpty()) {
            tags += uiStatusChip(ctx, if (isPaid) "PAID" else "NOT PAID", if (isPaid) ChipTone.TEXT2 else ChipTone.AMBER)
            actions.add((if (isPaid) "Mark as unpaid" else "Mark as paid") to { markGuestPaid(pid, name, !isPaid) })
            if (juniorMinor != null) {
                actions.add((if (isJunior) "Not a junior" else "Mark as junior") to { markGuestJunior(pid, name, !isJunior) })
            }
            val minorNow = entryAmountMinor(isJunior, feeMinor, juniorMinor)
            subs = listOfNotNull(if (isJunior) "Junior" else null, minorNow?.let { moneyMinor(it) })
        }
        // Account holders never show the "plain name" line.
        if (!isGuest) subs = subs.filter { it != "plays as a plain name" }
        // Head word: "No account" for guests, "Seated" for accounts.
        val head = if (isGuest) "No account" else "Seated"
        val subText = SpannableStringBuilder(head)
        // The head is coloured cyan.
        subText.setSpan(ForegroundColorSpan(0xFF22D3EE.toInt()), 0, head.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (subs.isNotEmpty()) subText.append(" · " + subs.joinToString(" · "))
        // Remove needs confirmation.
        actions.add("Remove" to { uiConfirmSheet(ctx, "Remove $name?", "They leave the event before it starts.", "Remove", "Keep") { removeGuest(pid, name) } })
        // The overflow appears only with an id.
        if (pid.isNotEmpty()) tags += uiOverflow(ctx, actions, setOf("Remove"))
        return personLine(index, faceWithFlag(ctx, name, 36, str(g, "avatarUrl"), str(g, "countryCode")),
            nameLabel(name, !isGuest && str(g, "userId") == me), subText, tags)
    }

    /** Lists the event's bots under their own section head. */
    private fun botsBlock(into: LinearLayout) {
        // Bots are people with a bot id, pair sides excluded.
        val bots = (0 until (people?.length() ?: 0)).mapNotNull { people?.optJSONObject(it) }
            .filter { !it.optBoolean("isPairSide") && str(it, "botId") != null }
        // No bots, no section.
        if (bots.isEmpty()) return
        into.addView(glSectionHead(ctx, "Bots · ${bots.size}"))
        into.addView(glList(bots.map { b ->
            val name = str(b, "displayName") ?: "Bot"
            personLine(null, faceWithFlag(ctx, name, 36, null, null), nameLabel(name, false), "bot", mutableListOf())
        }), LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * The same paid endpoint as board participants.
     */
    private fun markGuestPaid(pid: String, who: String, paid: Boolean) {
        if (busy) return
        busy = true
        Api.markPaid(ctx, eventId, pid, paid) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> {
                    snack(who + (if (paid) " has paid." else " is marked as not paid."),
                        0xFFF2F5F9.toInt(), "Undo") { markGuestPaid(pid, who, !paid) }
                    refreshInPlace()
                }
                is Api.Res.Err -> fail(res.message)
            }
        }
    }

    /**
     * Junior toggle for a participant row.
     */
    private fun markGuestJunior(pid: String, who: String, junior: Boolean) {
        if (busy) return
        busy = true
        Api.markParticipantJunior(ctx, eventId, pid, junior) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> {
                    snack(who + (if (junior) " pays the junior fee." else " is not a junior."),
                        0xFFF2F5F9.toInt(), "Undo") { markGuestJunior(pid, who, !junior) }
                    refreshInPlace()
                }
                // A 409 means no junior fee is set.
                is Api.Res.Err -> fail(if (res.code == 409) "Set the junior fee first." else res.message)
            }
        }
    }

    /** Takes a participant off the event. */
    private fun removeGuest(pid: String, who: String) {
        // Removes one participant; guard refusals use guardRefusalText's wording.
        if (busy || pid.isEmpty()) return
        busy = true
        Api.eventRemoveParticipant(ctx, eventId, pid) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> { tell("$who is removed."); refreshInPlace() }
                is Api.Res.Err -> fail(guardRefusalText(res.reason) ?: res.message)
            }
        }
    }

    /**
     * Fetches the lobby user list once per screen.
     */
    private fun askDirectory() {
        if (directoryAsked) return
        directoryAsked = true
        Api.lobbyUsers(ctx) { res ->
            directory = (res as? Api.Res.Ok)?.let { it.array ?: it.json?.optJSONArray("users") }
            fillHits()
        }
    }

    /**
     * Rebuilds the result rows from the current query.
     */
    private fun fillHits() {
        hitRows.removeAllViews()
        val q = search.input.text?.toString()?.trim().orEmpty()
        // Example: "a" gives "One more letter."; empty gives "Find anyone by name."
        if (q.length < MIN_QUERY) {
            hitRows.addView(hint(if (q.isEmpty()) "Find anyone by name." else "One more letter."))
            return
        }
        // Local suggestions from the directory and any search results.
        val server = suggestions(q)
        if (server.isEmpty()) {
            // Nothing loaded yet: show a placeholder rather than "nobody".
            if (directory == null && found == null) {
                // Nothing loaded yet: a placeholder rather than "Nobody".
                hitRows.addView(uiSkeleton(ctx, 56, 16), gap(10))
                return
            }
            hitRows.addView(hint("Nobody by that name."))
            // "Search everyone" is offered until a search has run.
            if (found == null) hitRows.addView(uiTertiary(ctx, "Search everyone") { doSearch() }.apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL; setPadding(dp(ctx, 2), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
            }, LinearLayout.LayoutParams(-2, -2))
            return
        }
        val list = server
        // Rows without an id are skipped.
        val rows = list.mapNotNull { r ->
            val id = str(r, "id") ?: return@mapNotNull null
            val name = str(r, "displayName") ?: str(r, "username") ?: "player"
            row(ctx, 0, dp(ctx, 12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(ctx, 64)
                setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
                addView(faceWithFlag(ctx, name, 36, str(r, "avatarUrl"), str(r, "countryCode")))
                val txt = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(nameLabel(name, false))
                    val meta = mutableListOf<View>()
                    str(r, "username")?.let { meta.add(dsMeta(ctx, R.drawable.ic_person, "@$it")) }
                    // The career average shows only when not JSON null.
                    r.opt("careerAverage")?.takeIf { it != JSONObject.NULL }?.let { meta.add(dsMeta(ctx, R.drawable.ic_target, fmtNum(it))) }
                    if (meta.isNotEmpty()) addView(UiFlowRow(ctx, dp(ctx, 12), dp(ctx, 4)).also { fr -> meta.forEach { fr.addView(it) } },
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 5) })
                }
                addView(txt, LinearLayout.LayoutParams(0, -2, 1f))
                // Roster state on every row.
                val s = stateOf(id)
                // The chip tone says whether the person is in, needs a call or neither.
                rosterStateLabel(s)?.let { label ->
                    addView(uiStatusChip(ctx, label.uppercase(),
                        if (rosterStateIsIn(s)) ChipTone.TEXT2 else if (rosterStateNeedsCall(s)) ChipTone.AMBER else ChipTone.TEXT3))
                }
                // "…" while this person's add is in flight.
                if (canAddAgain(s)) addView(dsOutlinePill(ctx, if (adding == id) "…" else "Add", 0xFF22D3EE.toInt()) {
                    addPlayer(id, name)
                })
            }
        }
        hitRows.addView(glList(rows), gap(10))
    }

    // "at_board" for a seated player, else the registration status (or null if unknown).
    private fun stateOf(userId: String): String? {
        // Seated people win; otherwise the registration status; otherwise null.
        people?.let { arr ->
            for (i in 0 until arr.length()) {
                if (arr.optJSONObject(i)?.str("userId") == userId) return "at_board"
            }
        }
        regs?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.str("userId") == userId) return o.str("status")
            }
        }
        return null
    }

    /**
     * Before the event is decided: a registration. Afterwards: straight to the board.
     */
    private fun addPlayer(uid: String, who: String) {
        if (busy) return
        val e = event
        // A decided event seats the player directly.
        if (e != null && decided(e)) { seat(uid, who); return }
        busy = true
        adding = uid
        // Redrawn at once so the "…" shows.
        fillHits()
        Api.eventRegisterUser(ctx, eventId, uid) { r ->
            busy = false
            adding = null
            when (r) {
                is Api.Res.Ok -> {
                    // A pending consent gets no snack, since nothing changed yet.
                    if (r.json?.str("code") != "consent_pending") {
                        val msg = if (r.json?.str("status") == "waitlist") "The event is full \u2014 $who is on the waiting list."
                        else "$who is in."
                        // The undo cancels the new registration.
                        snack(msg, -854535, "Undo") { cancelReg(uid, who) }
                    }
                    refreshInPlace()
                }
                is Api.Res.Err -> {
                    // bypassReason names rules that can be skipped by seating directly.
                    val code = r.body?.str("code")
                    val reason = bypassReason(code)
                    // Redrawn to clear the "…".
                    fillHits()
                    // A bypassable refusal offers seating after confirmation.
                    if (reason != null) {
                        // offer to seat directly, skipping the sign-up rules
                        val cap = event?.let { seatCap(it) }?.takeIf { it > 0 }
                        uiConfirmSheet(ctx, "Seat $who anyway?",
                            "$reason. This skips the sign-up rules" + (cap?.let { " and takes one of $it seats." } ?: "."),
                            "Seat", "Cancel", onCancel = null) { seat(uid, who) }
                    } else fail(humanAddFailure(code, who, r.code))
                }
            }
        }
    }

    /**
     * Grey hint under the search field.
     */
    private fun hint(text: String): View {
        val view = label(ctx, text, 13.5f, -7695187)
        view.setPadding(dp(ctx, 2), dp(ctx, 10), 0, 0)
        return view
    }

    // Matches from the directory and search results, de-duplicated by id; match level 2 ranks before level 1.
    private fun suggestions(query: String): List<JSONObject> {
        // Short queries give nothing.
        if (query.trim().length < MIN_QUERY) return emptyList()
        val top = ArrayList<JSONObject>()
        val rest = ArrayList<JSONObject>()
        val seen = HashSet<String>()
        // Directory first, then search results; each id counts once.
        for (arr in listOfNotNull(directory, found)) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.str("id")
                if (id == null || !seen.add(id)) continue
                // Level 2 matches rank first, level 1 after; anything else is dropped.
                when (playerNameMatch(query, o.str("displayName"), o.str("liveEventName"), o.str("username"))) {
                    1 -> rest.add(o)
                    2 -> top.add(o)
                }
            }
        }
        // Capped at eight.
        return (top + rest).take(SUGGEST_LIMIT)
    }

    /**
     * Searches every user by name.
     */
    private fun doSearch() {
        val q = search.input.text?.toString()?.trim() ?: ""
        // Short queries get a red message.
        if (q.length < MIN_QUERY) { fail("Two letters at least."); return }
        Api.searchUsers(ctx, q) { r ->
            found = (r as? Api.Res.Ok)?.json?.optJSONArray("users") ?: (r as? Api.Res.Ok)?.array ?: JSONArray()
            fillHits()
        }
    }

    /**
     * Adds the person to the board, skipping registration.
     */
    private fun seat(uid: String, who: String) {
        if (busy) return
        busy = true
        val status = event?.str("status")
        // Live includes making_bracket here.
        val live = status == "in_session" || status == "making_bracket"
        Api.eventAddParticipant(ctx, eventId, uid, live) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // A pending consent gets no message.
                    if (r.json?.str("code") != "consent_pending") {
                        val pid = r.json?.str("id") ?: r.json?.optJSONObject("participant")?.str("id")
                        // A live singles event with groups and no bracket offers a group at once.
                        if (live && pid != null && (groupsArr?.length() ?: 0) > 0 && !bracketExists && !doubles(event)) {
                            tell("$who is in \u2014 now put them in a group.")
                            groupSheet(pid, who)
                        } else {
                            tell(if (who == "you") "You're at the board." else "$who is at the board.")
                        }
                    }
                    refreshInPlace()
                }
                is Api.Res.Err -> fail(r.message)
            }
        }
    }

    /**
     * The larger of the merged roster and the server's confirmed count. Example: roster 5, count 7
     * gives 7.
     */
    private fun signedUpCount(): Int =
        maxOf(roster().size, event?.optInt("registrationConfirmedCount", 0) ?: 0)

    // Seated players, then confirmed registrations (or the public roster when registrations aren't loaded),
    // de-duplicated by user id, or by lower-cased name when there is no id.
    private fun roster(): List<JSONObject> {
        // Seated people first, then confirmed registrations or the public list.
        val out = ArrayList<JSONObject>()
        val seenIds = HashSet<String>()
        val seenNames = HashSet<String>()

        fun add(name: String?, avatar: String?, country: String?, userId: String?, avg: Double? = null) {
            // Blank names are skipped.
            val n = name?.takeIf { it.isNotBlank() } ?: return
            // A known user id counts once.
            if (userId != null && !seenIds.add(userId)) return
            // Without an id, the lowercased name decides.
            if (userId == null && !seenNames.add(n.lowercase(Locale.ROOT))) return
            // An id entry also reserves its name, so a public entry with the same name is skipped.
            // Example: seated "Ann" blocks public "ANN".
            if (userId != null) seenNames.add(n.lowercase(Locale.ROOT))
            // Every entry gets the same four fields, with JSON null for missing values.
            out.add(JSONObject().put("displayName", n)
                .put("avatarUrl", avatar ?: JSONObject.NULL)
                .put("countryCode", country ?: JSONObject.NULL)
                .put("average", avg ?: JSONObject.NULL))
        }

        people?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Pair sides are not counted as players.
                if (o.optBoolean("isPairSide", false)) continue
                add(o.str("displayName"), o.str("avatarUrl"), o.str("countryCode"), o.str("userId"))
            }
        }
        val regs = regs
        if (regs != null) {
            for (i in 0 until regs.length()) {
                val o = regs.optJSONObject(i) ?: continue
                // Only confirmed registrations count.
                if (o.str("status") != "confirmed") continue
                add(o.str("displayName"), o.str("avatarUrl"), o.str("countryCode"), o.str("userId"),
                    if (o.has("offlineThreeDartAverage") && !o.isNull("offlineThreeDartAverage")) o.optDouble("offlineThreeDartAverage") else null)
            }
        } else {
            // The public list has no user ids, so names decide.
            pubRoster?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    add(o.str("displayName"), o.str("avatarUrl"), o.str("countryCode"), null,
                        if (o.has("average") && !o.isNull("average")) o.optDouble("average") else null)
                }
            }
        }
        return out
    }

    private fun seatCap(e: JSONObject): Int {
        // isNull is also true when the key is absent, so the fallbacks run in order; none set
        // gives 0.
        if (!e.isNull("registrationSeatCapacity")) return e.optInt("registrationSeatCapacity", 0)
        if (!e.isNull("entryCapacity")) return e.optInt("entryCapacity", 0)
        return e.optInt("maxPlayers", 0)
    }

    private fun seatsLeft(e: JSONObject): Int? {
        // 0 or less means no cap.
        val cap = seatCap(e)
        if (cap <= 0) return null
        // Never below zero. Example: cap 16 with 18 signed up gives 0.
        return (cap - signedUpCount()).coerceAtLeast(0)
    }

    // Amount in minor units as a plain label: "free", whole units, or two decimals.
    private fun feeLabel(minor: Int): String = when {
        // Zero reads "free".
        minor == 0 -> "free"
        // Whole amounts drop the decimals: 1500 gives "15"; 1250 gives "12.50".
        minor % 100 == 0 -> (minor / 100).toString()
        else -> String.format(Locale.ROOT, "%.2f", minor / 100.0)
    }
}

