/*
 * Shows the club's threads with other clubs, plus a search field that finds a club to start a
 * thread with. load fetches the list with Api.clubTalks and keeps the JSON in data, or sets closed
 * on a client error. fill then paints one of three things: the access note, an empty state, or a
 * card of rows built by threadRow. Each keystroke goes to onQuery, which hides content, queries
 * the club directory and passes only the latest reply to paintResults. Tapping a thread row or a
 * search result pushes ClubTalksThreadScreen for that club.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout

import com.zenvotor.app.R
import com.zenvotor.app.core.clubChatDay
import com.zenvotor.app.core.clubChatStamp
import com.zenvotor.app.core.clubTalksClubSub
import com.zenvotor.app.core.clubTalksLastLine
import com.zenvotor.app.core.clubTalksPickable
import com.zenvotor.app.core.clubTalksQuery
import com.zenvotor.app.core.clubTalksUnreadBadge
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.AppVisible
import com.zenvotor.app.net.str

import org.json.JSONArray
import org.json.JSONObject

/**
 * Club Talks — your club's conversations with other clubs: the list of
 * threads (name + last line + stamp + unread highlight) plus the instant
 * club search that starts one. A club without access just shows the note
 * below instead.
 *
 * The list polls silently every 20s while the app is visible; polling
 * pauses while the club search is open or access is closed, and stops
 * when the screen is hidden.
 */
class ClubTalksScreen(ctx: Context, nav: Nav) : ApiScreen(ctx, "", "", nav) {
    override val parentTitle = "clubs"
    override val showsStatus = false
    // While the keyboard is up over this list, a drag dismisses it.
    override val hideKeyboardOnDrag: Boolean = true

    // Instant club search; a non-empty query switches the screen below the
    // field to results.
    private val search = UiSearchField(ctx, "Write to a club\u2026") { onQuery(it) }
    /**
     * Sits below the search field and takes the place of content while a query is active, so the
     * thread list and the results are never shown together.
     */
    private val results = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
    }

    /**
     * Last successful clubTalks JSON; fill reads its threads and paintResults reads myClubId from
     * it, and it is set to null when access turns out to be closed.
     */
    private var data: JSONObject? = null
    /**
     * Set by load on a client error, cleared on success; it hides the search field and stops the
     * poll condition in onShow from passing.
     */
    private var closed = false
    /**
     * Normalized query from clubTalksQuery, or null when there is no search; it decides whether
     * content or results are visible and whether polling may run.
     */
    private var query: String? = null
    /**
     * Bumped on every call to onQuery; each request keeps its own value, so if "ab" (seq 1)
     * answers after "abc" (seq 2), the seq 1 reply fails the check and is ignored.
     */
    private var searchSeq = 0

    // After the first show, re-entry refreshes in place.
    private var shownOnce = false

    override fun header(into: LinearLayout) {
        into.addView(dsPageTitle(ctx, "Talks", "Your club with other clubs: friendlies, dates, venues."))
        into.addView(search, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 14) })
        into.addView(results, LinearLayout.LayoutParams(-1, -2))
    }

    override fun onShow() {
        // shownOnce is set only after this branch, so the very first call still takes
        // super.onShow.
        if (shownOnce) refreshInPlace() else super.onShow()
        shownOnce = true
        // The condition is a lambda rather than a value, so it reads visibility, query and closed
        // each time it is invoked, not once when it is registered.
        autoRefresh(LIST_POLL_MS) { AppVisible.visible && query == null && !closed }
    }

    override fun onHide() {
        stopAutoRefresh()
        super.onHide()
    }

    override fun loading(into: LinearLayout) {
        // Three placeholder rows; the first gets an 18dp top margin and the rest 8dp, matching the
        // gap above the real card.
        repeat(3) { i ->
            into.addView(uiSkeleton(ctx, 72, 16),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, if (i == 0) 18 else 8) })
        }
    }

    override fun failed(into: LinearLayout, err: Api.Res.Err): Boolean {
        // The retry button calls reload(), so a failed load can be retried from this state.
        into.addView(uiErrorState(ctx) { reload() }, LinearLayout.LayoutParams(-1, -2))
        return true
    }

    override fun load(then: (Api.Res) -> Unit) {
        Api.clubTalks(ctx) { res ->
            if (res is Api.Res.Ok) {
                closed = false
                data = res.json
                then(res)
            } else if (res is Api.Res.Err && res.code in 400..499 && res.code != 401) {
                // Any client error but 401 means no access: calm note as a
                // success, so ApiScreen's red error path never fires.
                closed = true
                data = null
                // The substitute Ok carries no JSON, so fill relies on the closed flag rather than
                // on ok; for example 403 or 404 land here, while 401 and 5xx still pass through as
                // errors.
                then(Api.Res.Ok(null, null, "closed"))
            } else then(res)
        }
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String {
        search.visibility = if (closed) View.GONE else View.VISIBLE
        if (closed) {
            // Results are hidden and content is forced visible, so the note still shows even if a
            // search was open when access closed.
            results.visibility = View.GONE; content.visibility = View.VISIBLE
            into.addView(label(ctx,
                "Talks are for club captains and officers. Ask yours to write to another club.",
                14f, 0xFF8A94AD.toInt()).apply { setPadding(dp(ctx, 2), dp(ctx, 16), dp(ctx, 2), 0) })
            return ""
        }
        // A poll or refresh that repaints while a query is active keeps the list hidden behind the
        // results.
        content.visibility = if (query == null) View.VISIBLE else View.GONE

        // A missing threads array counts as empty and leads to the empty state.
        val threads = data?.optJSONArray("threads") ?: JSONArray()
        val rows = (0 until threads.length()).mapNotNull { i ->
            threads.optJSONObject(i)?.let { threadRow(it) }
        }
        if (rows.isEmpty()) {
            into.addView(uiEmptyState(ctx, R.drawable.ic_comment,
                "Arrange friendlies with other clubs",
                "Write to a captain, agree on a date and venue, and send a friendly proposal — it lands in both clubs' fixtures."), LinearLayout.LayoutParams(-1, -2))
        } else {
            into.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 16) })
        }
        return ""
    }

    /** Thread row: club mark, name (bold when unread), last line, and a
     *  trailing column with the stamp and the unread badge. */
    private fun threadRow(t: JSONObject): View? {
        // A thread without a club object or club id yields null, and mapNotNull in fill drops it
        // from the list.
        val club = t.optJSONObject("club") ?: return null
        val clubId = club.str("id") ?: return null
        val name = club.str("name") ?: "Club"
        val unread = t.optInt("unread", 0)
        // Taken once per row so that the day label and the stamp are computed against the same
        // instant.
        val now = System.currentTimeMillis()

        val root = row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 72)
            setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
            isClickable = true
            background = rectRipple(ctx, 0f, null)
            setOnClickListener {
                // Without a nav the tap does nothing.
                val n = nav ?: return@setOnClickListener
                n.push(ClubTalksThreadScreen(ctx, n, clubId, null, name))
            }
        }
        root.addView(clubMarkWithLock(ctx, name, club, 44, club.str("visibility") == "closed"))

        val copy = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        copy.addView(label(ctx, name, 15f, 0xFFF2F5F9.toInt(), unread > 0).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        val last = t.optJSONObject("lastMessage")
        val lastLine = last?.let {
            clubTalksLastLine(
                mine = it.optBoolean("mine", false),
                kind = it.str("kind"),
                text = it.str("text") ?: it.optJSONObject("invitation")?.str("name"),
                friendlyStatus = it.optJSONObject("friendly")?.str("status"),
                friendlyDay = parseIso(it.optJSONObject("friendly")?.str("scheduledStartAt"))
                    ?.let { f -> clubChatDay(f, now) },
            )
        } ?: ""
        copy.addView(label(ctx, lastLine, 13.5f, if (unread > 0) 0xFFF2F5F9.toInt() else 0xFF8A94AD.toInt()).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(ctx, 3), 0, 0)
        })
        root.addView(copy, LinearLayout.LayoutParams(0, -2, 1f))

        val trail = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.END
        }
        // The thread-level lastMessageAt wins over the message's own at; if neither parses, no
        // stamp label is added.
        val stamp = t.str("lastMessageAt") ?: last?.str("at")
        parseIso(stamp)?.let { at ->
            trail.addView(label(ctx, clubChatStamp(at, now), 12f, if (unread > 0) 0xFF22D3EE.toInt() else 0xFF8A94AD.toInt()).apply { maxLines = 1 })
        }
        // The badge appears only when clubTalksUnreadBadge returns a value, and the same value
        // feeds the spoken "unread" part below.
        clubTalksUnreadBadge(unread)?.let { count ->
            trail.addView(uiBadge(ctx, count, 0xFF22D3EE.toInt()), LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = dp(ctx, 6); gravity = Gravity.END
            })
        }
        // The trailing column is attached only when it holds a stamp or a badge.
        if (trail.childCount > 0) root.addView(trail)

        // For example, the name "Lions", the last line "See you" and a badge of 3 are read out as
        // "Lions, See you, 3 unread".
        root.contentDescription = listOfNotNull(name, lastLine, clubTalksUnreadBadge(unread)?.let { "$it unread" }).joinToString(", ")
        return root
    }

    // --- club search -> write to a club

    private fun onQuery(raw: String) {
        val q = clubTalksQuery(raw)
        query = q
        searchSeq++
        val seq = searchSeq
        if (q == null) {
            // Emptying results means the next search starts from placeholders again.
            results.removeAllViews(); results.visibility = View.GONE; content.visibility = View.VISIBLE
            return
        }
        content.visibility = View.GONE; results.visibility = View.VISIBLE
        // Placeholders are added only to an empty container, so while the user keeps typing, the
        // previous results stay on screen until the new reply arrives.
        if (results.childCount == 0) repeat(2) { i ->
            results.addView(uiSkeleton(ctx, 64, 16),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, if (i == 0) 16 else 8) })
        }
        // Only the query argument is passed; the other filters are null.
        Api.clubDirectory(ctx, null, null, null, q, null) { res ->
            // Drop answers to queries that were superseded meanwhile.
            if (seq != searchSeq) return@clubDirectory
            // Clears the placeholders or the previous results before painting the reply.
            results.removeAllViews()
            when (res) {
                is Api.Res.Ok -> paintResults(q, res.json?.optJSONArray("clubs") ?: JSONArray())
                is Api.Res.Err -> results.addView(
                    label(ctx, "Couldn't search clubs. Check your connection.", 13.5f, 0xFFF87171.toInt())
                        .apply { setPadding(dp(ctx, 2), dp(ctx, 16), dp(ctx, 2), 0) })
            }
        }
    }

    private fun paintResults(q: String, arr: JSONArray) {
        // Taken from the last thread list; if data is null this is null, and the pick check gets
        // no own-club id.
        val myId = data?.str("myClubId")
        val hits = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { clubTalksPickable(it.str("id"), myId, it.str("viewerRelation")) }
        if (hits.isEmpty()) {
            // The message quotes the normalized query, not the raw text that was typed.
            results.addView(label(ctx, "No clubs match \u201c$q\u201d.", 13.5f, 0xFF8A94AD.toInt())
                .apply { setPadding(dp(ctx, 2), dp(ctx, 16), dp(ctx, 2), 0) })
            return
        }
        results.addView(label(ctx, "CLUBS", 12f, 0xFF8A94AD.toInt(), true).apply {
            letterSpacing = 0.08f
            setPadding(dp(ctx, 2), dp(ctx, 16), 0, dp(ctx, 8))
        })
        results.addView(uiSettingCard(ctx, hits.map { resultRow(it) }),
            LinearLayout.LayoutParams(-1, -2))
    }

    /** Tappable search result; a tap opens the thread with that club. */
    private fun resultRow(c: JSONObject): View {
        // A missing id becomes an empty string, and writeTo returns early on a blank id, so
        // tapping such a row does nothing.
        val clubId = c.str("id") ?: ""
        val name = c.str("name") ?: "Club"
        // A member count of zero or less, or a missing one, becomes null, so neither the sub line
        // nor the thread screen gets a count.
        val players = c.optInt("memberCount", 0).takeIf { it > 0 }
        return row(ctx, 0, dp(ctx, 12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ctx, 64)
            setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            isClickable = true
            background = rectRipple(ctx, 0f, null)
            contentDescription = "Write to $name"
            setOnClickListener { writeTo(clubId, name, players) }
        }.also { r ->
            r.addView(clubMarkWithLock(ctx, name, c, 40, false))
            r.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(oneLine(label(ctx, name, 15f, 0xFFF2F5F9.toInt(), true)))
                // The sub line is added only when clubTalksClubSub returns text for this city and
                // count.
                clubTalksClubSub(c.str("city"), players)?.let {
                    addView(oneLine(label(ctx, it, 13.5f, 0xFF8A94AD.toInt())).apply { setPadding(0, dp(ctx, 2), 0, 0) })
                }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            r.addView(label(ctx, "Write ›", 14f, 0xFF22D3EE.toInt(), true).apply { maxLines = 1 })
        }
    }

    /** Collapse the search and open the thread with the club. */
    private fun writeTo(id: String, name: String, players: Int?) {
        if (id.isBlank()) return
        (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(search.windowToken, 0)
        search.set("")
        // Called directly so that query becomes null, the results are cleared and searchSeq moves
        // on, which makes any pending directory reply stale.
        onQuery("")
        val n = nav ?: return
        n.push(ClubTalksThreadScreen(ctx, n, id, null, name, false, players, true))
    }

    private companion object {
        /** Poll interval of the thread list. */
        const val LIST_POLL_MS = 20_000L
    }
}
