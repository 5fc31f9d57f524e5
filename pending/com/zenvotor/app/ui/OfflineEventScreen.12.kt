package com.zenvotor.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.view.Gravity
import android.view.View
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class OfflineEventScreen(
    ctx: Context,
    nav: Nav,
    private val eventId: String,
) : ApiScreen(ctx, nav) {

    private var event: JSONObject? = null
    private var me: String? = null

    /** The people on this event's board. */
    private var people: JSONArray? = null
    /** Registration rows. */
    private var regs: JSONArray? = null

    /** Where the sort of the signed-up list (`newest` / `az` / `paid`) is
     *  stored, so the last choice comes back. */
    private val sortPrefs: SharedPreferences = ctx.getSharedPreferences("zenvotor.field", Context.MODE_PRIVATE)
    private var regSort: String = "newest"


    private var myRegStatus: String? = null
    private val primary: UiPrimaryButton = UiPrimaryButton(ctx)
    private var busy = false
    /** Our own check-in — status and the expected arrival time. */
    private var myCheck: Pair<String, Long?>? = null

    /** Groups of possible duplicate registrations. */
    private var dups: JSONObject? = null

    companion object

    /** Move one registrant between Signed up and Waiting list. */
    private fun move(uid: String, who: String, status: String) {
        // busy blocks a second tap while a request is in flight; it is cleared first in the
        // callback, so a refusal also unlocks the screen.
        if (busy || uid.isEmpty()) return
        busy = true
        Api.eventMoveRegistration(ctx, eventId, uid, status) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // promotedUserId only changes the wording when someone is sent to the waiting
                    // list; a move to confirmed always reads "is in."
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
        // Order matters: the board wins over registration rows, which win over my own stored
        // status. A row with any other status is skipped, and the search goes on.
        val uid = me ?: return null
        // The board first.
        people?.let { v -> for (i in 0 until v.length()) {
            if (v.optJSONObject(i)?.str("userId") == uid) return "at the board"
        } }
        // Then the registration rows.
        regs?.let { v -> for (i in 0 until v.length()) {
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
        // Blank input or a string Instant.parse rejects, such as one without an offset, gives null
        // rather than an exception.
        if (iso.isNullOrBlank()) null else java.time.Instant.parse(iso).toEpochMilli()
    } catch (_: Exception) { null }

    /** A moment in words: the time alone for today, the date and time
     *  otherwise. */
    private fun deadlineLabel(ms: Long): String {
        // "Today" is judged in the device zone, and month names are forced to English; for example
        // the same day gives "14:05", another day "3 Mar, 14:05".
        val tz = java.time.ZoneId.systemDefault()
        val t = java.time.Instant.ofEpochMilli(ms).atZone(tz)
        val today = java.time.LocalDate.now(tz)
        val pattern = if (t.toLocalDate() == today) "HH:mm" else "d MMM, HH:mm"
        return t.format(java.time.format.DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))
    }

    /** I'm here, late, or not coming. [storedEtaMs] is used when given;
     *  otherwise the arrival time is parsed from [etaIso]. */
    private fun checkIn(status: String, etaIso: String?, storedEtaMs: Long? = null) {
        if (busy) return
        busy = true
        Api.checkIn(ctx, eventId, status, etaIso) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // A stored time wins over parsing, so a re-sent check-in keeps the exact value
                    // it had.
                    val eta = storedEtaMs ?: etaIso?.let { iso -> isoMs(iso) }
                    // Must be set before tell(), because the "late" message reads myCheck.second.
                    myCheck = status to eta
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
                    redraw()
                }
                is Api.Res.Err -> fail(r.message)
            }
        }
    }

    /** Take the seat that just opened. */
    private fun confirmSeat() {
        if (busy) return
        busy = true
        // The button's spinner follows busy, so both are set and cleared together.
        primary.busy = true
        Api.confirmPromotion(ctx, eventId) { r ->
            busy = false
            primary.busy = false
            when (r) {
                is Api.Res.Ok -> {
                    tell("The seat is yours.")
                    refreshInPlace()
                }
                // Refresh after a refusal too, so the screen shows the current state.
                is Api.Res.Err -> {
                    fail(r.message)
                    // A refusal usually means the seat is gone or already taken; reloading
                    // replaces the stale offer.
                    refreshInPlace()
                }
            }
        }
    }

    /** Sign up. First a look at what else I'm on at the same time; a clash
     *  is shown as a notice, and the user still decides. */
    private fun signMeUp() {
        if (busy) return
        busy = true
        primary.busy = true
        // A failed lookup yields an empty clash list, the same as having no clashes, so sign-up is
        // never blocked by it.
        Api.sameTimeRegistrations(ctx, eventId) { r ->
            val clashes = (r as? Api.Res.Ok)?.json?.optJSONArray("clashes")
                ?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        val o = arr.optJSONObject(i)
                        // Clashes missing an id, name or start are dropped; a missing status
                        // counts as confirmed.
                        val id = o?.str("tournamentId") ?: return@mapNotNull null
                        val name = o.str("name") ?: return@mapNotNull null
                        val start = o.str("scheduledStartAt") ?: return@mapNotNull null
                        com.zenvotor.app.core.SameTimeClash(
                            id, name, start, o.str("status") ?: "confirmed",
                        )
                    }
                }.orEmpty()
            val warning = com.zenvotor.app.core.sameTimeWarningText(
                clashes, com.zenvotor.app.core.CoreZone.system(),
            )
            if (warning == null) {
                // busy stays held here; registerOrPair clears or keeps it.
                registerOrPair()
                return@sameTimeRegistrations
            }
            // Released while the sheet is open so the screen stays usable; the confirm action
            // re-checks busy since another request may have started meanwhile.
            busy = false
            primary.busy = false
            com.zenvotor.app.ui.uiConfirmSheet(
                ctx, "Another event at the same time", warning, "Register too", "Cancel",
            ) {
                if (!busy) {
                    busy = true
                    primary.busy = true
                    registerOrPair()
                }
            }
        }
    }

    /** Doubles events ask whether I sign up as a pair or alone; singles
     *  events register straight away. */
    private fun registerOrPair() {
        // Singles go straight on with busy still held from the caller.
        if (!doubles(event)) { registerMe(); return }
        // Cleared before the choice sheet; the pair path runs its own sheet and never sets busy
        // here.
        busy = false
        primary.busy = false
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
        uiChoiceSheet(ctx, "Sign up", "", options, null) { pick ->
            if (pick.key == "pair") {
                openPairSignupSheet(ctx, eventId, event?.str("name") ?: "The event") {
                    refreshInPlace()
                }
            } else if (!busy) {
                busy = true
                primary.busy = true
                registerMe()
            }
        }
    }

    /** Duplicate groups that have at least two entries. */
    private fun dupGroups(): List<JSONObject> {
        // No duplicate data or no groups array gives an empty list.
        val arr = dups?.optJSONArray("groups") ?: return emptyList()
        val out = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        // A group with one entry is not a duplicate.
        return out.filter { (it.optJSONArray("entries")?.length() ?: 0) >= 2 }
    }

    /** Tint for a duplicate-group row — lighter for weak matches, stronger
     *  otherwise. */
    private fun dupRowTint(strength: String): android.graphics.drawable.Drawable =
        android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = dpf(ctx, 8)
            // Only "weak" gets the lighter tint; any other strength, including an unknown one,
            // gets the stronger tint.
            setColor(
                if (strength == "weak") T.alpha(0xFFF2F5F9.toInt(), 0.04)
                else T.alpha(0xFFFCCB4F.toInt(), 0.08),
            )
        }

    /** Sort buttons for the signed-up list; the choice is saved in
     *  [sortPrefs]. */
    private fun registrationSortControl(): View {
        val opts = listOf("newest" to "Newest", "az" to "A–Z", "paid" to "Paid")
        val row = ctx.row(0, dp(ctx, 6))
        row.gravity = Gravity.CENTER_VERTICAL
        for ((key, label) in opts) {
            row.addView(ctx.dsChoice(label, key == regSort) {
                // Tapping the active choice does nothing, so there is no write and no redraw.
                if (key != regSort) {
                    regSort = key
                    // Stored under "mode" in the "zenvotor.field" file.
                    sortPrefs.edit().putString("mode", key).apply()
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

}
