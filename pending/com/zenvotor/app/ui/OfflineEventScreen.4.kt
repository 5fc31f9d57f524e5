package com.zenvotor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.Config
import com.zenvotor.app.R
import com.zenvotor.app.core.brandFeedEntryFee
import com.zenvotor.app.core.drawButtonText
import com.zenvotor.app.core.eventShareText
import com.zenvotor.app.core.promotionAwaitsConfirm
import com.zenvotor.app.core.startRulesChips
import com.zenvotor.app.core.startRulesFromGameConfig
import com.zenvotor.app.core.venueBoardsLine
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject

class OfflineEventScreen(
    ctx: Context,
    nav: Nav?,
    private val eventId: String,
    private val eventName: String,
) : ApiScreen(ctx, nav) {

    private var event: JSONObject? = null
    private var tab = "info"

    /** The current user's registration for this event, if any. */
    private var myReg: JSONObject? = null

    /** That registration's status. */
    private var myRegStatus: String? = null

    /** The current user, when known; gates signing up. */
    private var me: String? = null

    /** The primary button's current action, set on every paint. */
    private var primaryAction: (() -> Unit)? = null

    /** Whether the screen is showing; late responses only redraw while it is. */
    private var shown = false

    /** Organizer's view-as-player override. */
    private var asPlayer = false
    private val bar: LinearLayout
    private val primary: UiPrimaryButton
    private val orgSignUp: TextView

    // The invite link response, cached after the first load.
    private var inviteLink: JSONObject? = null

    // Set once the invite link was requested, whatever the outcome, so tab switches
    // don't fetch it again.
    private var inviteAsked = false

    private fun announceTab(into: LinearLayout, e: JSONObject) {
        val filled = signedUpCount()
        val cap = seatCap(e)
        // Absent and JSON-null fees both become null; a fee of 0 or below is then dropped on the
        // next line, so the row reads "Free".
        val feeMinor = e.optLong("entryFeeMinor", 0L).takeIf { e.has("entryFeeMinor") && !e.isNull("entryFeeMinor") }
        val feeLabel = brandFeedEntryFee(feeMinor?.takeIf { it > 0 })
        val gc = e.optJSONObject("gameConfig")
        val startRules = startRulesFromGameConfig(gc)
        // Any positive sets_to_win counts as staged play; a missing config or 0 does not.
        val staged = (gc?.optInt("sets_to_win", 0) ?: 0) > 0
        // With no start-rule chips and no handicap the list stays empty, and the row falls back to
        // "Alternate · no handicap".
        val rulesLabel = buildList { addAll(startRulesChips(startRules, staged)); if (gc?.optBoolean("handicap", false) == true) add("Handicap") }
        // A missing or null board count stays null rather than 0, so venueBoardsLine can tell
        // "unknown" from "none".
        val boards = if (e.has("venueBoardCount") && !e.isNull("venueBoardCount")) e.optInt("venueBoardCount") else null

        into.addView(ctx.glSectionHead("Set up"))
        into.addView(ctx.glGroup(listOf(
            ctx.glRow(R.drawable.ic_people, -6591489, "Players", sub = if (cap > 0) "$filled of $cap" else filled.toString()) { goTab("people") },
            ctx.glRow(R.drawable.ic_cash, -210097, "Entry", sub = feeLabel ?: "Free", tint = if (feeLabel != null) -210097 else -1711276033) { openSettings() },
            ctx.glRow(R.drawable.ic_target, -6591489, "Rules", sub = rulesLabel.joinToString(" · ").ifEmpty { "Alternate · no handicap" }) { openRules(e) },
            ctx.glRow(R.drawable.ic_board, -14494738, "Boards & screens", sub = venueBoardsLine(boards)) { openSettings() },
        )), LinearLayout.LayoutParams(-1, -2))

        // Escape hatches out of the organizer view and out of the event.
        val escapes = row(ctx, 0, dp(ctx, 12))
        escapes.gravity = Gravity.CENTER_VERTICAL
        escapes.addView(label(ctx, "See as a player", 13.5f, -14494738, true).apply {
            minHeight = dp(ctx, 44)
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            // Already on the info tab a redraw is enough to apply the override; from another tab,
            // switching to info repaints it.
            setOnClickListener { asPlayer = true; if (tab == "info") redraw() else goTab("info") }
        }, LinearLayout.LayoutParams(0, -2, 1f))
        escapes.addView(label(ctx, "Cancel or delete the event", 13.5f, -1711276033, true).apply {
            minHeight = dp(ctx, 44)
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            isClickable = true
            setOnClickListener { openSettings() }
        }, LinearLayout.LayoutParams(-2, -2))
        into.addView(escapes, gap(8))
    }

    /** Rules sheet: the match rules, or the match format per stage. */
    private fun openRules(e: JSONObject) {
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
        into.addView(ctx.glSectionHead("Invite link"))
        val link = inviteLink
        if (link == null) {
            // Placeholder while the link loads; it is requested only once.
            into.addView(ctx.glSkeletonGroup(2), LinearLayout.LayoutParams(-1, -2))
            // The flag is set before the request so every repaint during loading shows the
            // skeleton instead of firing another call.
            if (!inviteAsked) {
                inviteAsked = true
                Api.eventInviteLink(ctx, eventId) { r ->
                    inviteLink = (r as? Api.Res.Ok)?.json
                        ?: JSONObject().put("error", (r as? Api.Res.Err)?.message ?: "Couldn't load the invite link.")
                    // The response may come back after the user left the tab or the screen; it
                    // only repaints while both still hold.
                    if (shown && tab == "invite") redraw()
                }
            }
            return
        }
        if (link.has("error")) {
            // Retry clears the cached response and the flag together; clearing only one would
            // either never refetch or never leave the error view.
            into.addView(ctx.glEmpty(link.optString("error"), "Try again") { inviteLink = null; inviteAsked = false; redraw() }, LinearLayout.LayoutParams(-1, -2))
            return
        }
        // No link available: explain why instead.
        if (!link.optBoolean("available", false)) {
            val msg = when (str(link, "reason")) {
                "registration_not_open" -> "The invite link appears once registration is open or scheduled."
                "started" -> "The event has started — the invite link is off."
                "registration_closed" -> "Registration is closed, so the invite link is off."
                else -> "There's no invite link for this event."
            }
            into.addView(ctx.glEmpty(msg), LinearLayout.LayoutParams(-1, -2))
            return
        }
        // A server path wins; a bare token is turned into "/join/<token>". With neither, the tab
        // shows just its heading.
        val path = link.optJSONObject("link")?.let { str(it, "path") }
            ?: link.optJSONObject("link")?.let { str(it, "token")?.let { tok -> "/join/$tok" } }
            ?: return
        // Trimming avoids a double slash: a base ending in "/" plus "/join/ab12" joins with one
        // slash.
        val url = (Config.siteBase(ctx).trimEnd('/') + path)
        // The link row carries its own Copy action.
        into.addView(ctx.glGroup(listOf(
            ctx.glRow(R.drawable.ic_share, -14494738, url,
                action = ctx.uiTertiary("Copy") {
                    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(ClipData.newPlainText("Invite link", url))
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
                val i = Intent(Intent.ACTION_SEND)
                i.type = "text/plain"
                val name = event?.let { str(it, "name") } ?: eventName
                i.putExtra(Intent.EXTRA_TEXT, "${eventShareText(name)}\n$url")
                // A plain Context can start an activity only with FLAG_ACTIVITY_NEW_TASK.
                ctx.startActivity(Intent.createChooser(i, "Share the invite link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Throwable) { windowSnack(ctx, "Couldn't open sharing.", -495247) }
        }, gap(14))
        into.addView(ctx.glFoot("QR code and poster are on the website."))
    }

    private fun openSettings() {
        // Settings do nothing until the event has loaded or when there is no navigator.
        val e = event ?: return
        val n = nav ?: return
        n.push(EveningSettingsScreen(ctx, n, eventId, e, mine, signedUpCount(),
            onChanged = { markStale() },
            onDestroyed = { if (n.isTop(this@OfflineEventScreen)) n.pop() }))
    }

    /** Sets the bottom bar's primary button for the event's state, or hides the bar. */
    private fun paintPrimary(e: JSONObject) {
        val status = str(e, "status")
        // Order matters: cancelled beats decided, and a pending seat confirmation beats organizer
        // controls, so an organizer who was promoted still sees "Keep my seat".
        var cta: Pair<String, () -> Unit>? = when {
            // Cancelled events get no button.
            status == "cancelled" -> null
            decided(e) -> {
                val winnerView = status == "completed"
                "${if (winnerView) "See the result" else "Open the event"}" to {
                    nav?.push(LiveScreen(ctx, nav, eventId, str(e, "name") ?: eventName))
                }
            }
            // A promoted waitlister confirms the seat first.
            awaitingSeat() -> "Keep my seat" to { confirmSeat() }
            canManage -> drawButtonText(str(e, "format")) to {
                nav?.push(DrawScreen(ctx, nav, eventId, str(e, "name") ?: "This event", onChanged = { markStale() }))
            }
            // An average block hides the button; this must stay above the sign-up case, which
            // would otherwise match.
            me != null && amIIn() == null && str(e, "registrationStatus") == "open" && avgBlock(e) != null -> null
            me != null && amIIn() == null && str(e, "registrationStatus") == "open" -> {
                // When full, the same sign-up joins the waiting list if the event has one.
                val full = seatsLeft(e)?.let { it <= 0 } == true
                val waitlist = full && e.optBoolean("waitlistEnabled", false)
                val label = if (waitlist) "Join the waiting list" else "Sign up"
                // A full event without a waiting list gets no button, which hides the bar.
                if (full && !waitlist) null else label to { signMeUp() }
            }
            else -> null
        }
        if (cta == null) {
            primaryAction = null
            bar.visibility = View.GONE
            return
        }
        // Organizers who are not yet in the event may sign themselves up while it is still open.
        val orgEscape = canManage && me != null && amIIn() == null
            && !decided(e) && status != "making_bracket"
        orgSignUp.visibility = if (orgEscape) View.VISIBLE else View.GONE
        primary.text = cta.first
        primary.setReady(true)
        primaryAction = cta.second
        bar.visibility = View.VISIBLE
    }

    /** Promoted from the waiting list but not yet confirmed. */
    private fun awaitingSeat(): Boolean =
        promotionAwaitsConfirm(
            registrationStatus = myRegStatus,
            deadlineAtMs = isoMs(myReg?.let { str(it, "promotionConfirmDeadlineAt") }),
            confirmedAtMs = isoMs(myReg?.let { str(it, "promotionConfirmedAt") }),
            nowMs = System.currentTimeMillis(),
        )

    /**
     * "cancelled" is included here too, but paintPrimary handles it first.
     */
    private fun decided(e: JSONObject): Boolean =
        str(e, "status") in listOf("in_session", "completed", "cancelled")
}
