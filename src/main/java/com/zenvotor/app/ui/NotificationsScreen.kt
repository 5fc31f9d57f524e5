/*
 * Shows the notifications inbox: it loads the feed through Api.notifications, turns each JSON
 * entry into a row, and groups the rows under day headings. For each entry, fill works out a
 * label, a NotificationDoor, and an optional board PIN or board call notice from the payload. It
 * then builds a row whose tap marks the entry read before running the action that openOf returns.
 * openOf puts a sheet in front of the door for board PIN and board call notices. openDoor turns
 * each door into a push, a tab switch or a request, and its navigation goes through a DoorNav, so
 * this screen is popped first when it is on top. A pending openId is cleared on its first match
 * and opened after layout.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.BoardCallNotice
import com.zenvotor.app.core.BoardPinNotice
import com.zenvotor.app.core.CoreZone
import com.zenvotor.app.core.NotificationDoor
import com.zenvotor.app.core.boardCallNotice
import com.zenvotor.app.core.boardPinNotice
import com.zenvotor.app.core.notificationAgo
import com.zenvotor.app.core.notificationDoor
import com.zenvotor.app.core.notificationIcon
import com.zenvotor.app.core.notificationLabel
import com.zenvotor.app.core.notificationToday
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * Notifications inbox, grouped by day. Opening a row marks it read and goes to
 * its door through the core.notificationDoor switch. The header gear pushes
 * NotificationSettingsScreen.
 */
class NotificationsScreen(
    ctx: Context,
    nav: Nav,
    private var openId: String? = null,
) : ApiScreen(ctx, "", "Nothing new", nav) {

    /**
     * Created once and kept across reloads: header hides it, and each fill sets its visibility
     * from the server's unread count.
     */
    private val markAll = dsOutlinePill(ctx, "Mark all as read", 0xFF22D3EE.toInt()) { markRead() }

    override val showsStatus = false
    /**
     * The getter builds a new lambda on each read; with no nav the gear tap does nothing.
     */
    override val headerGear: (() -> Unit)?
        get() = { nav?.let { n -> n.push(NotificationSettingsScreen(ctx, n)) } }

    override fun header(into: LinearLayout) {
        // Starts hidden so the pill doesn't show before fill knows the unread count.
        markAll.visibility = View.GONE
        into.addView(row(ctx, 0, dp(ctx, 8)).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The title's weight of 1 takes the leftover width, which pushes the pill to the end
            // of the row.
            addView(glTitle(ctx, "Notifications"), LinearLayout.LayoutParams(0, -2, 1f))
            addView(free(markAll))
        }, LinearLayout.LayoutParams(-1, -2))
    }

    override fun loading(into: LinearLayout) {
        into.addView(glSectionHead(ctx, "Today"))
        into.addView(glSkeletonGroup(ctx, 6, 62), LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * The request's result comes back through then into ApiScreen, which passes a successful
     * response to fill.
     */
    override fun load(then: (Api.Res) -> Unit) { Api.notifications(ctx, 30, then) }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // A missing body or a missing notifications array returns null, while a rendered list,
        // even an empty one, returns "".
        val root = ok.json ?: return null
        val batch = root.optJSONArray("notifications") ?: return null
        // Mark all as read shows only while something is unread.
        val unread = root.optInt("unreadCount", 0)
        markAll.visibility = if (unread > 0) View.VISIBLE else View.GONE
        // Syncs the nav's unread indicator with the server count on every load, including an empty
        // one.
        nav?.setUnread(unread > 0)

        // The pill state above is set before this check, so an empty list still reflects
        // unreadCount.
        if (batch.length() == 0) {
            into.addView(glEmpty(ctx, "You're all caught up"), LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(ctx, 16)
            })
            return ""
        }

        // Grouped by calendar day: Today, then day labels, computed in the
        // device zone against the current time. A pending openId opens its
        // notification after render.
        val zone = CoreZone.system()
        val now = System.currentTimeMillis()
        val byDay = LinkedHashMap<String, MutableList<View>>()   // insertion order keeps the feed's day order
        for (i in 0 until batch.length()) {
            // Entries that are not JSON objects are skipped and produce no row.
            val it = batch.optJSONObject(i) ?: continue
            val p = it.optJSONObject("payload")
            // JSON null is turned into Kotlin null, so the core helpers see absent and null keys
            // alike; without a payload every key reads as null.
            val payloadGet: (String) -> Any? = { k -> p?.let { pl ->
                pl.opt(k)?.takeIf { v -> v != JSONObject.NULL }
            } }
            val type = str(it, "eventType").orEmpty()
            val label = notificationLabel(type) { k -> payloadGet(k) }
            // The deep link is read from inside the payload, not from the top-level entry.
            val door = notificationDoor(type, payloadGet, p?.let { str(it, "deepLink") })
            val pin = boardPinNotice(type, payloadGet)
            val call = boardCallNotice(type, payloadGet)
            // Unread only when readAt is absent or JSON null; any other value counts as read.
            val unread = it.opt("readAt") == null || it.opt("readAt") == JSONObject.NULL
            val row = notificationRow(str(it, "id"), type, label.title, label.body,
                notificationAgo(str(it, "createdAt"), now, zone), unread, door, pin, call)
            // Only the first entry matching openId is opened, and openId is cleared even when that
            // entry has no action, so a reload never opens it again.
            if (openId != null && str(it, "id") == openId) {
                openId = null
                // Marks the entry read here because the tap handler is bypassed; nothing is marked
                // read when there is nothing to open.
                openOf(door, pin, call)?.let { open ->
                    str(it, "id")?.let { id -> if (unread) Api.readNotification(ctx, id) { } }
                    into.post { open() }                      // after render
                }
            }
            // The day key comes from the shared createdAt and clock, so all of today's entries
            // share the "Today" key.
            val day = if (notificationToday(str(it, "createdAt"), now, zone)) "Today"
                else notifDayLabel(str(it, "createdAt"), now)
            // getOrPut merges rows with the same label even when they are not next to each other;
            // each group keeps the position where its label first appeared.
            byDay.getOrPut(day) { mutableListOf() }.add(row)
        }
        // One section head followed by one grouped card for each day key.
        for ((day, rows) in byDay) {
            into.addView(glSectionHead(ctx, day))
            into.addView(glGroup(ctx, rows, 65), LinearLayout.LayoutParams(-1, -2))
        }
        return ""
    }

    /** Drawable for the notification type's icon kind. */
    private fun iconOf(type: String): Int = when (notificationIcon(type)) {
        "person" -> R.drawable.ic_person
        "people" -> R.drawable.ic_people
        "signal" -> R.drawable.ic_signal
        "trophy" -> R.drawable.ic_trophy
        "calendar" -> R.drawable.ic_calendar
        "key" -> R.drawable.ic_key
        "lock" -> R.drawable.ic_lock
        "board" -> R.drawable.ic_board
        "heart" -> R.drawable.ic_heart_line
        "comment" -> R.drawable.ic_comment
        "repost" -> R.drawable.ic_repost
        else -> R.drawable.ic_bell
    }

    /**
     * Builds one inbox row; its icon, tint and chevron come from the type and from whether an
     * action exists.
     */
    private fun notificationRow(
        id: String?, type: String, title: String?, body: String?, ago: String?,
        unread: Boolean, door: NotificationDoor,
        pinNotice: BoardPinNotice? = null, callNotice: BoardCallNotice? = null,
    ): View {
        val open = openOf(door, pinNotice, callNotice)
        // Rows without a door stay inert — UNLESS unread, which still marks on tap.
        val onTap: (() -> Unit)? = if (open == null && !unread) null else ({
            // Fire-and-forget: the empty callback ignores the result, and the dot stays until the
            // next reload.
            if (unread && id != null) Api.readNotification(ctx, id) { }   // mark on open
            open?.invoke()
        })
        // The chevron shows only when tapping leads somewhere.
        return notifInboxRow(ctx, iconOf(type), notifTypeFill(type),
            title, body, ago, unread, /*chevron*/ open != null, onTap)
    }

    /** Board pin and board call notices open through their own flow, then the door. */
    private fun openOf(d: NotificationDoor, pin: BoardPinNotice?,
                       call: BoardCallNotice? = null): (() -> Unit)? =
        if (pin != null) { val open = openDoor(d); { openBoardPinNotice(ctx, pin, open) } }
        else if (call != null) { val open = openDoor(d); { openBoardCallNotice(ctx, call, open) } }
        else openDoor(d)

    /** Maps a notification's door to the action that opens it; null without a nav or a door. */
    private fun openDoor(d: NotificationDoor): (() -> Unit)? {
        // Without a nav no door opens, so rows can at most mark themselves read.
        val n = nav ?: return null
        // Pushes first pop this screen when it is on top.
        val ownerNav = DoorNav(n, this)
        // Each branch returns an action to run later, not the navigation itself, so building rows
        // never navigates.
        return when (d) {
            is NotificationDoor.Match ->
                { { ownerNav.push(MatchPageScreen(ctx, ownerNav, d.tournamentId, d.matchId)) } }
            is NotificationDoor.OfflineMatch ->
                { { ownerNav.push(HeadToHeadScreen(ctx, ownerNav, d.tournamentId, d.matchId)) } }
            is NotificationDoor.Event -> {
                // If the event cannot be fetched, open its event card instead.
                { Api.tournamentOne(ctx, d.tournamentId) { r ->
                    val t = (r as? Api.Res.Ok)?.json
                    // Fallback when the fetch fails or returns no body: a minimal JSON object
                    // carrying only the id opens the event card.
                    if (t == null) openEventCard(ownerNav, ctx, JSONObject().put("id", d.tournamentId), "notifications")
                    else openTournament(ctx, ownerNav, d.tournamentId,
                        str(t, "name") ?: "event", str(t, "status"), str(t, "mode") ?: "offline", "notifications")
                } }
            }
            is NotificationDoor.NightCard ->
                { { ownerNav.push(NightCardScreen(ctx, ownerNav, d.tournamentId)) } }
            is NotificationDoor.Season ->
                { { ownerNav.push(SeasonScreen(ctx, ownerNav, d.seasonId, "")) } }
            is NotificationDoor.Club ->
                { { ownerNav.push(ClubScreen(ctx, ownerNav, d.clubId, "")) } }
            is NotificationDoor.Fixture ->
                { { ownerNav.push(ClubFixtureScreen(ctx, ownerNav, d.fixtureId)) } }
            is NotificationDoor.Cup ->
                { { ownerNav.push(ClubCupScreen(ctx, ownerNav, d.cupId, "Club competition")) } }
            is NotificationDoor.Talks ->
                { { ownerNav.push(ClubTalksThreadScreen(ctx, ownerNav, null, d.threadId, null)) } }
            is NotificationDoor.Trace ->
                { { ownerNav.push(FeedScreen(ctx, ownerNav, singleTraceId = d.traceId, openCommentsOnLoad = d.comments)) } }
            is NotificationDoor.Player ->
                { { ownerNav.push(PlayerScreen(ctx, ownerNav, d.userId, "", "notifications")) } }
            NotificationDoor.MyProfile ->
                { { ownerNav.push(EditProfileScreen(ctx, ownerNav) { }) } }
            NotificationDoor.Stats -> // plain tab → go
                { { ownerNav.go("stats") } }
            NotificationDoor.Achievements ->
                { { ownerNav.push(AchievementsScreen(ctx, ownerNav)) } }
            is NotificationDoor.Brand ->
                { { ownerNav.push(BrandScreen(ctx, ownerNav, d.orgId, d.name)) } }
            is NotificationDoor.BrandVerifications ->
                { { ownerNav.push(VerificationScreen(ctx, ownerNav, d.orgId, d.name)) } }
            NotificationDoor.MyAccount -> // plain tab → go
                { { ownerNav.go("profile") } }
            NotificationDoor.Assistant -> // plain tab → go
                { { ownerNav.go("assistant") } }
            NotificationDoor.Devices ->
                { { ownerNav.push(DevicesScreen(ctx, ownerNav)) } }
            NotificationDoor.Home -> // plain tab → go
                { { ownerNav.go("home") } }
            // Sends a request instead of navigating, then reports the result in a snackbar, green
            // on success and red on failure.
            NotificationDoor.ConfirmEmail ->
                { { Api.confirmEmailResend(ctx, null) { ok ->
                    uiSnackbar(content, if (ok) "We've emailed you a new confirmation link."
                        else "Couldn't send the link. Try again.",
                        if (ok) 0xFF22C55E.toInt() else 0xFFF87171.toInt()) } } }
            NotificationDoor.AddRequests ->
                { { ownerNav.push(AddRequestsScreen(ctx, ownerNav)) } }
            // None gives no action, which leaves the row inert unless it is unread.
            NotificationDoor.None -> null
        }
    }

    /** "Mark all as read" — disabled while the request runs; shows the error on failure. */
    private fun markRead() {
        // Disabled so repeated taps can't fire parallel requests; the callback re-enables it
        // whatever the outcome.
        markAll.isEnabled = false
        Api.readAllNotifications(ctx) { r ->
            markAll.isEnabled = true
            // On failure the list is not reloaded, so the dots and the pill stay as they were.
            if (r is Api.Res.Err) {
                uiSnackbar(content, r.message, 0xFFF87171.toInt())
            } else reload()                                     // clears the dots + hides the button
        }
    }
}

/** The board PIN a notice carries, large, for the event and board it opens; [open] goes on to its door. */
internal fun openBoardPinNotice(ctx: Context, n: BoardPinNotice, open: (() -> Unit)?) {
    // The sheet shows the PIN large, with a caption naming its event and board.
    uiFormSheet(ctx, "Board PIN") { panel, close ->
        panel.addView(ctx.label(listOfNotNull(n.eventName, n.board).joinToString(" · "), 14f, 0x99FFFFFF.toInt()))
        panel.addView(ctx.number(n.pin, 40f).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(14) })
        panel.addView(ctx.label("Type it on the board's device to open its scoring.", 13f, 0x99FFFFFF.toInt()).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
        // The button shows only when the notice has a door; it closes the sheet before opening the
        // event.
        if (open != null) panel.addView(uiPrimary(ctx, "Open the event") { close(); open() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
    }
}

/** A call to the board: where and against whom; [open] goes on to the match. */
internal fun openBoardCallNotice(ctx: Context, n: BoardCallNotice, open: (() -> Unit)?) {
    // The notice's title heads the sheet, with the board shown in large type.
    uiFormSheet(ctx, n.title) { panel, close ->
        panel.addView(ctx.number(n.board, 28f))
        // The opponent/stage line is left out when both are null, since the joined text is then
        // empty.
        listOfNotNull(n.opponent, n.stage).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
            panel.addView(ctx.label(it, 14f, 0x99FFFFFF.toInt()), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(6) })
        }
        // Like the PIN sheet: shown only with a door, and it closes the sheet before going to the
        // match.
        if (open != null) panel.addView(uiPrimary(ctx, "Go to the match") { close(); open() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(16) })
    }
}
