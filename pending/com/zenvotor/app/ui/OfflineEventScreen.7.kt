package com.zenvotor.app.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.EntryTone
import com.zenvotor.app.core.attendanceWindowOpen
import com.zenvotor.app.core.lateAnswerOpen
import com.zenvotor.app.core.myEntryStrip
import com.zenvotor.app.net.str
import org.json.JSONObject

class OfflineEventScreen(activity: Activity) : ApiScreen(activity) {

    private var event: JSONObject? = null
    private var me: String? = null
    private var myCheck: Pair<String, Long?>? = null
    private var attend: Map<String, JSONObject> = emptyMap()
    private var myReg: JSONObject? = null
    private var myRegStatus: String? = null

    /**
     * "Who's coming" — a glass, tappable summary row: up to five faces,
     * "+N" and "Show all N". Tapping it jumps to the People tab.
     */
    private fun whoIsComing(into: LinearLayout, e: JSONObject) {
        val r = roster()
        // With an empty roster the whole section is skipped, head included, even if the count is
        // above zero.
        if (r.isEmpty()) return
        val n = signedUpCount()
        into.addView(glSectionHead(ctx, "Who's coming · $n"))

        val box = row(ctx, 0, 0)
        box.gravity = Gravity.CENTER_VERTICAL
        box.background = dsGlass(ctx, 16, 0, 0, GL.CARD, GL.CARD)
        box.minimumHeight = dp(ctx, 68)
        box.setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))

        val faces = row(ctx, 0, dp(ctx, 6))
        faces.gravity = Gravity.CENTER_VERTICAL
        // At most five faces are drawn. The "+N" counts against signedUpCount rather than the
        // roster size. For example, with 12 signed up and 8 in the roster, five faces show, then
        // "+7".
        val shown = minOf(r.size, 5)
        for (s in r.take(shown)) {
            faces.addView(
                ctx.faceWithFlag(
                    s.str("displayName") ?: "player", 36,
                    s.str("avatarUrl"), s.str("countryCode"),
                ),
            )
        }
        if (n > shown) {
            val more = FrameLayout(ctx)
            more.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(T.alpha(-1, 0.07))
                // The stroke is floored at one pixel so that 0.75dp still draws on low-density
                // screens, where it would round to zero.
                setStroke(maxOf(1, dp(ctx, 0.75)), T.alpha(-1, 0.12))
            }
            more.addView(
                ctx.label("+${n - shown}", 13f, 0x99FFFFFF.toInt(), true),
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
            )
            faces.addView(more, LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36)))
        }
        box.addView(faces, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        box.addView(ctx.label("Show all", 15.5f, 0x99FFFFFF.toInt()).apply {
            setPadding(0, 0, dp(ctx, 6), 0)
        })
        box.addView(glChevron(ctx))

        // The whole box = one jump to the People segment.
        box.foreground = rectRipple(ctx, dpf(ctx, 16), null)
        box.isClickable = true
        // The faces are images, so the count is spoken here for accessibility.
        box.contentDescription = "Show all $n"
        box.setOnClickListener { uiHaptic(box, Haptic.LIGHT); goTab("people") }
        into.addView(box, LinearLayout.LayoutParams(-1, -2))
    }

    /** "Running the event" for organisers: the state under its own head. */
    private fun startBlock(into: LinearLayout, e: JSONObject) {
        if (!canManage) return
        val st = e.str("status")
        val s = when (st) {
            "cancelled" -> "Cancelled. Nobody can join."
            "in_session" -> "Under way. Boards, group tables and what's playing are in the event."
            "completed" -> "Finished. Places, points and statistics are in the result."
            else -> {
                val n = signedUpCount()
                "The draw comes first: you see the groups and their boards, and only then start. " +
                    "$n ${if (n == 1) "player" else "players"} in so far."
            }
        }
        // Any status other than the three named is treated as not started yet.
        val (ic, tint) = when (st) {
            "in_session" -> R.drawable.ic_board to 0xFF22D3EE.toInt()
            "completed" -> R.drawable.ic_trophy to 0xFFFCCB4F.toInt()
            "cancelled" -> R.drawable.ic_close to GL.SLATE
            else -> R.drawable.ic_board to 0xFF9B6BFF.toInt()
        }
        into.addView(glSectionHead(ctx, "Running the event"))
        // The title is chosen by status. The body is the sentence above with that title's
        // "<title>. " removed, then "The draw comes first: " removed, then capitalised. So
        // "Cancelled. Nobody can join." becomes "Nobody can join.", and the pre-draw text becomes
        // "You see the groups…". Both prefix lists must stay in step with the sentences.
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
        into.addView(ctx.glGroup(listOf(t)), LinearLayout.LayoutParams(-1, -2))
    }

    // ───────── People tab ─────────
    // Me, triage and adding (left) + roster or boards (right), side by side on a tablet.
    private fun peopleTab(outer: LinearLayout, e: JSONObject) {
        val cols = ctx.tabletCols(outer, 1f, 1.2f)
        val a = cols.left
        val isDecided = decided(e)
        val live = e.str("status") == "in_session"
        meBlock(a, isDecided)
        if (canManage && !isDecided) triageBlock(a, e)
        // Adding stays open while the event is live so that late players can join.
        if (canManage && (!isDecided || live)) addBlock(a)
        if (canManage && live) a.addView(
            ctx.label("A late player: add them above, then put them in a group from ⋮ — they get catch-up matches.", 13.5f, 0xFF8A94AD.toInt())
                .apply { setPadding(dp(ctx, 2), dp(ctx, 10), dp(ctx, 2), 0) },
        )
        // Once the draw is decided, the right column shows boards instead of the roster.
        if (!isDecided) rosterBlock(cols.right, e) else boardBlock(cols.right, live)
    }

    // ── My own entry: a seat offer, my registration, or an organiser's note ──
    private fun meBlock(into: LinearLayout, started: Boolean = false) {
        // With no current user, nothing about "me" is shown.
        val meId = me ?: return
        val st = amIIn()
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
            into.addView(offer, gap(16)); return
        }
        if (st != null) {
            // A null or missing position, or one of zero or below, means no position. The isNull
            // check is there because optInt yields 0 for a JSON null. With no registration the
            // comparison is not false, so the result is null.
            val waitPos = if (myReg?.isNull("waitlistPosition") == false) myReg?.optInt("waitlistPosition")?.takeIf { it > 0 } else null
            val strip = myEntryStrip(st, waitPos)
            val isIn = strip.tone == EntryTone.IN
            val card = uiToneCard(ctx, if (isIn) UiCardTone.ACCENT else UiCardTone.WAITING)
            card.setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 12))
            card.addView(meHead(isIn, if (isIn) "You're in" else strip.title, "${strip.sub.replaceFirstChar { it.uppercase() }}.", myAnswer(meId)))
            val start = isoMs(event?.str("scheduledStartAt"))
            // "I'm here": confirmed, the attendance window is open and the
            // event hasn't started yet.
            if (!started && myRegStatus == "confirmed" && attendanceWindowOpen(start, System.currentTimeMillis())) {
                card.addView(ctx.label("The event starts soon — will you be there?", 13.5f, 0xFFF2F5F9.toInt()).apply {
                    background = homeWell(ctx, 12)
                    setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 14) })
                card.addView(ctx.uiButtonPair(
                    uiAccentSecondary(ctx, "I'm here") { checkIn("on_site", null) },
                    uiSecondary(ctx, "Running late") { lateSheet() },
                ), LinearLayout.LayoutParams(-1, -2))
                card.addView(uiTertiary(ctx, "Can't come") {
                    ctx.uiConfirmSheet("Tell the organiser you can't come?", "Your seat is freed for someone else.", "Can't come", "Keep") { checkIn("absent", null) }
                }, LinearLayout.LayoutParams(-1, -2))
            } else if (!started && myRegStatus == "confirmed" && lateAnswerOpen(start, System.currentTimeMillis())) {
                // Late-answer window: a confirmed player can still say they're
                // running late, or change the time they gave.
                val late = myCheck?.first == "late" || attend[meId]?.str("status") == "late"
                card.addView(uiTertiary(ctx, if (late) "Change the time" else "Running late") { lateSheet() },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
            }
            into.addView(card, gap(16)); return
        }
        // Once started, anyone not in the event sees only this note, organisers included.
        if (started) { into.addView(ctx.glEmpty("You're not in this event."), gap(16)); return }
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
        if (canManage) row2.addView(uiTertiary(ctx, "Seat me") { seat(meId, "you") })
        card.addView(row2, LinearLayout.LayoutParams(-1, -2))
        into.addView(card, gap(16))
    }

    private fun myAnswer(uid: String): View? {
        // The answer given on this device takes precedence over the server record. A record with
        // no status becomes "" while its ETA is still parsed. Without either, no chip is shown.
        val s = myCheck ?: attend[uid]?.let { (it.str("status") ?: "") to isoMs(it.str("etaAt")) }
        return s?.let { answerChip(it.first, it.second) }
    }

}
