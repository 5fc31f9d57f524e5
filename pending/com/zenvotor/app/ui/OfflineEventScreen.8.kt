package com.zenvotor.app.ui

import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.attendanceLabel
import com.zenvotor.app.core.entryAmountMinor
import com.zenvotor.app.core.fmtFixed
import com.zenvotor.app.core.formatRangeBound
import com.zenvotor.app.core.moneyMinor
import com.zenvotor.app.core.noShowAllowed
import com.zenvotor.app.core.registrationAverageCell
import com.zenvotor.app.net.str
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Screen for an offline (venue) event. */
class OfflineEventScreen(private val eventId: String) : ApiScreen() {

    private var me: String? = null
    private var event: JSONObject? = null

    private var regs: JSONArray? = null
    private var attend: Map<String, JSONObject> = emptyMap()

    // ---- Answer chips ------------------------------------------------------

    private fun answerChip(status: String?, eta: Long?): View? = when (status) {
        "absent" -> uiStatusChip(ctx, "CAN'T COME", ChipTone.TEXT3)

        "late" -> uiStatusChip(ctx, lateChipText(eta), ChipTone.AMBER)

        "on_site" -> uiStatusChip(ctx, "✓ ON SITE", ChipTone.TEXT2)

        else -> null
    }

    /** LATE · N MIN for 1–120 minutes past the later of the start and now; otherwise the full label. */
    private fun lateChipText(eta: Long?): String {
        if (eta == null) return "LATE"
        val scheduledMs = isoMs(event?.str("scheduledStartAt"))
        val base = if (scheduledMs != null && scheduledMs > System.currentTimeMillis()) scheduledMs else System.currentTimeMillis()
        // The base is the later of the scheduled start and now, and negatives clamp to 0. With the
        // start at 19:00, now 18:30 and an ETA of 19:45, this gives 45. That is in range, so the
        // chip reads "LATE · 45 MIN". A result of 0 or over 120 falls back to the uppercased
        // attendanceLabel.
        val minutes = ((eta - base) / 60_000L).coerceAtLeast(0L)
        return if (minutes in 1..120L) "LATE · $minutes MIN" else attendanceLabel("late", eta).uppercase()
    }

    /** Sheet for picking how many minutes late. */
    private fun lateSheet() {
        val scheduledMs = isoMs(event?.str("scheduledStartAt"))
        val anchored = scheduledMs != null && scheduledMs > System.currentTimeMillis()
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
            // This ETA always counts from now. Before the start, the third argument counts from
            // the scheduled start instead. With the start 10 minutes away and 30 picked, etaMs is
            // now+30 min and storedEtaMs is now+40 min.
            val etaMs = System.currentTimeMillis() + minutes * 60_000L
            // Before the start, the stored ETA is counted from the scheduled start.
            val storedEtaMs = if (anchored) scheduledMs!! + minutes * 60_000L else null
            checkIn("late", Instant.ofEpochMilli(etaMs).toString(), storedEtaMs)
        }
    }

    // ---- Admin triage -------------------------------------------------------

    private fun triageBlock(into: LinearLayout, e: JSONObject) {
        val list = regs ?: return
        val pending = mutableListOf<JSONObject>()
        for (i in 0 until list.length()) {
            val r = list.optJSONObject(i) ?: continue
            val status = r.str("status") ?: continue
            if (status == "waitlist" || status == "pending") pending += r
        }
        if (pending.isEmpty()) return

        // Waiting list in position order; entries without a position go last.
        pending.sortWith(compareBy { it.optInt("waitlistPosition", Int.MAX_VALUE) })

        val waitlistOn = e.optBoolean("waitlistEnabled", false)
        into.addView(glSectionHead(ctx, "Sign-ups · ${pending.size}"))
        val rows = pending.map { regRow(it, waitlistOn) }
        into.addView(
            glList(rows),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
    }

    /** One person row: optional index, face, name with a sub line, then the right-hand views. */
    private fun personLine(index: Int?, face: View, name: View, sub: CharSequence?, right: List<View>): LinearLayout {
        val line = row(ctx, 0, dp(ctx, 12))
        line.gravity = Gravity.CENTER_VERTICAL
        line.minimumHeight = dp(ctx, 56)
        // The right padding drops to 4dp when there are right-hand views. Without them, it stays
        // 14dp to match the left.
        line.setPadding(dp(ctx, 14), dp(ctx, 7), dp(ctx, if (right.isNotEmpty()) 4 else 14), dp(ctx, 7))
        if (index != null) {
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
            val subView = ctx.label("", 12.5f, 0x52FFFFFF)
            subView.text = sub
            subView.maxLines = 1
            subView.ellipsize = TextUtils.TruncateAt.END
            subView.setPadding(0, dp(ctx, 2), 0, 0)
            text.addView(subView)
        }
        line.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        for (view in right) {
            line.addView(view)
        }
        return line
    }

    private fun glList(rows: List<View>): LinearLayout = glGroup(ctx, rows, 14)

    private fun nameLabel(who: String, isMe: Boolean): View {
        val view = oneLine(ctx.label(who, 16f, if (isMe) 0xFF22D3EE.toInt() else 0xFFF2F5F9.toInt()))
        view.typeface = Fonts.medium
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, ctx.uiCappedSp(16f))
        return view
    }

    private fun regRow(r: JSONObject, waitlistOn: Boolean, index: Int? = null): View {
        // An empty uid turns off the fee toggles, the handicap entry and the overflow menu below.
        val uid = r.str("userId").orEmpty()

        val name = r.str("displayName") ?: r.str("username") ?: "player"
        // A confirmed seat with promotionLapsedAt set: the offered free seat went unanswered.
        val lapsed = !r.isNull("promotionLapsedAt") && r.str("status") == "confirmed"

        val status = r.str("status").orEmpty()
        val sub: String? = when {
            // The isNull guard stops a missing position from showing as "Waiting #0", since optInt
            // defaults to 0.
            status == "waitlist" && !r.isNull("waitlistPosition") -> "Waiting #${r.optInt("waitlistPosition")}"
            // If createdAt is missing or unparseable, only the word "Applied" shows.
            status == "pending" -> "Applied ${isoMs(r.str("createdAt"))?.let { deadlineLabel(it) }.orEmpty()}"
            lapsed -> "No answer to the free seat"
            else -> null
        }

        val chips = mutableListOf<View>()
        // Attendance answers are only looked up for confirmed seats, so no-show needs a confirmed
        // seat too.
        val answer = if (status == "confirmed") attend[uid] else null
        // Attendance answers show from an hour before the scheduled start.
        val scheduledMs = isoMs(event?.str("scheduledStartAt"))
        // This stays true after the start, when the difference goes negative.
        val imminent = scheduledMs != null && scheduledMs - System.currentTimeMillis() <= 3_600_000L
        // No-show is offered only once the scheduled start has passed.
        val started = scheduledMs != null && System.currentTimeMillis() >= scheduledMs
        if (status == "waitlist" || status == "pending") {
            chips += uiStatusChip(ctx, "WAITING", ChipTone.AMBER)
        } else if (answer != null && imminent) {
            answerChip(answer.str("status"), isoMs(answer.str("etaAt")))?.let { chips += it }
        }

        val actions = ArrayList<Pair<String, () -> Unit>>()
        val danger = HashSet<String>()
        if (status == "waitlist") {
            actions += "To confirmed" to { move(uid, name, "confirmed") }
        }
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
        if (answer != null && started && noShowAllowed(answer.str("status"))) {
            actions += "No-show" to {
                ctx.uiConfirmSheet(
                    "Mark $name as a no-show?",
                    "They're taken off and the seat is freed.",
                    "Mark no-show",
                    "Keep",
                ) { noShow(uid, name) }
            }
            danger += "No-show"
        }

        // Entry fee: paid / junior toggles and the amount owed, only when the event has a fee.
        var ledgerDue: String? = null
        // This local copy of the mutable property lets the null checks below smart-cast it.
        val event = event
        // has plus isNull keeps an absent or JSON-null fee as Kotlin null. Without it, optInt
        // would turn it into a fee of 0.
        val entryMinor = if (event != null && event.has("entryFeeMinor") && !event.isNull("entryFeeMinor")) event.optInt("entryFeeMinor") else null
        val juniorMinor = if (event != null && event.has("juniorEntryFeeMinor") && !event.isNull("juniorEntryFeeMinor")) event.optInt("juniorEntryFeeMinor") else null
        val paid = r.optBoolean("paid", false)
        val isJunior = r.optBoolean("isJunior", false)
        if (status == "confirmed" && canManage && (entryMinor != null || juniorMinor != null) && uid.isNotEmpty()) {
            // Inserting at index 0 puts the paid toggle ahead of the move and no-show actions. The
            // junior toggle goes at 1, right after it.
            actions.add(0, (if (paid) "Mark as unpaid" else "Mark as paid") to { markRegPaid(uid, name, !paid) })
            if (juniorMinor != null) {
                actions.add(1, (if (isJunior) "Not a junior" else "Mark as junior") to { markRegJunior(uid, name, !isJunior) })
            }
            chips.add(0, uiStatusChip(ctx, if (paid) "PAID" else "NOT PAID", if (paid) ChipTone.TEXT2 else ChipTone.AMBER))
            val owed = entryAmountMinor(isJunior, entryMinor, juniorMinor)
            // For a junior owing a fee this gives "Junior · <amount>". It becomes null when the
            // player is not a junior and no amount is owed.
            ledgerDue = listOfNotNull(if (isJunior) "Junior" else null, owed?.let { moneyMinor(it) }).joinToString(" · ").ifEmpty { null }
        }

        // Warning when the player's average is outside the allowed range.
        val handicapLine: String? = r.optJSONObject("averageRangeFlag")?.let { flag ->
            val avg = if (flag.has("playerAverage") && !flag.isNull("playerAverage")) flag.optDouble("playerAverage") else null
            when (flag.str("reason")) {
                "below_min" -> "Avg ${avg?.let { fmtFixed(it, 1) } ?: "—"} · below ${formatRangeBound(flag.optDouble("min"))}"
                "above_max" -> "Avg ${avg?.let { fmtFixed(it, 1) } ?: "—"} · above ${formatRangeBound(flag.optDouble("max"))}"
                "no_average" -> "No average"
                else -> null
            }
        }
        if (canManage && status == "confirmed" && uid.isNotEmpty() && handicapNight()) {
            actions.add("Handicap" to { openPlayerHandicapSheet(ctx, eventId, null, uid, name) { refreshInPlace() } })
            chips.add(handicapPill(null, uid, name))
        }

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
        // 0x99FFFFFF overflows Int as a literal and needs toInt(). 0x52FFFFFF already fits in Int.
        val readout = number(ctx, declaredReadout, 12.5f, if (declaredReadout == "—") 0x52FFFFFF else 0x99FFFFFF.toInt()).apply {
            minWidth = dp(ctx, 46); gravity = Gravity.END
        }

        // The average readout is inserted at 0 after the paid chip, so it ends up first. Next come
        // the paid chip, then the waiting or answer chips, then the handicap pill, and the
        // overflow menu is always last.
        chips.add(0, readout)

        // The actions list is always built, but the overflow menu is only shown to managers when a
        // userId is present.
        if (uid.isNotEmpty() && canManage) {
            chips += uiOverflow(ctx, actions, danger)
        }

        val metadata = listOfNotNull(sub, ledgerDue, handicapLine).joinToString(" · ").ifEmpty { null }
        return personLine(
            index,
            ctx.faceWithFlag(name, 36, r.str("avatarUrl"), r.str("countryCode")),
            nameLabel(name, uid == me),
            metadata,
            chips,
        )
    }
}
