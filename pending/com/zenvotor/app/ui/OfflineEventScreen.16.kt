package com.zenvotor.app.ui

import android.view.View
import com.zenvotor.app.core.bypassReason
import com.zenvotor.app.core.humanAddFailure
import com.zenvotor.app.core.playerNameMatch
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class OfflineEventScreen : ApiScreen() {
    private var adding: String? = null
    private var bracketExists = false
    private var busy = false
    private var directory: JSONArray? = null
    private var event: JSONObject? = null
    private var found: JSONArray? = null
    private var groupsArr: JSONArray? = null
    private var people: JSONArray? = null
    private var pubRoster: JSONArray? = null
    private var regs: JSONArray? = null
    private val eventId: String
    private val MIN_QUERY: Int
    private val SUGGEST_LIMIT: Int
    private val search: UiSearchField

    // "at_board" for a seated player, else the registration status (or null if unknown).
    private fun stateOf(userId: String): String? {
        people?.let { arr ->
            for (i in 0 until arr.length()) {
                // Being seated takes precedence over any registration status.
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

    private fun addPlayer(uid: String, who: String) {
        // Taps are dropped while a request is in flight; busy is cleared in the callback whatever
        // the result.
        if (busy) return
        val e = event
        // Once decided(e) holds, sign-up is skipped and the player is seated directly.
        if (e != null && decided(e)) { seat(uid, who); return }
        busy = true
        adding = uid
        fillHits()
        Api.eventRegisterUser(ctx, eventId, uid) { r ->
            busy = false
            adding = null
            when (r) {
                is Api.Res.Ok -> {
                    // A consent_pending reply shows no message, but the screen is still refreshed.
                    if (r.json?.str("code") != "consent_pending") {
                        val msg = if (r.json?.str("status") == "waitlist") "The event is full \u2014 $who is on the waiting list."
                        else "$who is in."
                        snack(msg, -854535, "Undo") { cancelReg(uid, who) }
                    }
                    refreshInPlace()
                }
                is Api.Res.Err -> {
                    val code = r.body?.str("code")
                    val reason = bypassReason(code)
                    fillHits()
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

    private fun hint(text: String): View {
        val view = label(ctx, text, 13.5f, -7695187)
        view.setPadding(dp(ctx, 2), dp(ctx, 10), 0, 0)
        return view
    }

    // Matches from the directory and search results, de-duplicated by id; match level 2 ranks before level 1.
    private fun suggestions(query: String): List<JSONObject> {
        if (query.trim().length < MIN_QUERY) return emptyList()
        val top = ArrayList<JSONObject>()
        val rest = ArrayList<JSONObject>()
        val seen = HashSet<String>()
        for (arr in listOfNotNull(directory, found)) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.str("id")
                // The first occurrence of an id wins, and the directory is read before search
                // results.
                if (id == null || !seen.add(id)) continue
                when (playerNameMatch(query, o.str("displayName"), o.str("liveEventName"), o.str("username"))) {
                    1 -> rest.add(o)
                    2 -> top.add(o)
                }
            }
        }
        // With a limit of 5, three level-2 and four level-1 matches give all three level-2 matches
        // and the first two level-1 matches.
        return (top + rest).take(SUGGEST_LIMIT)
    }

    private fun doSearch() {
        val q = search.input.text?.toString()?.trim() ?: ""
        if (q.length < MIN_QUERY) { fail("Two letters at least."); return }
        Api.searchUsers(ctx, q) { r ->
            found = (r as? Api.Res.Ok)?.json?.optJSONArray("users") ?: (r as? Api.Res.Ok)?.array ?: JSONArray()
            fillHits()
        }
    }

    private fun seat(uid: String, who: String) {
        if (busy) return
        busy = true
        val status = event?.str("status")
        // Only these two statuses count as live when adding a participant.
        val live = status == "in_session" || status == "making_bracket"
        Api.eventAddParticipant(ctx, eventId, uid, live) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    if (r.json?.str("code") != "consent_pending") {
                        val pid = r.json?.str("id") ?: r.json?.optJSONObject("participant")?.str("id")
                        // The group sheet only opens for a live event that has groups, no bracket
                        // yet, is not doubles, and returned a participant id.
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
     * Takes the larger of the local roster and the server's confirmed count, so whichever source
     * lags does not lower the count.
     */
    private fun signedUpCount(): Int =
        maxOf(roster().size, event?.optInt("registrationConfirmedCount", 0) ?: 0)

    // Seated players, then confirmed registrations (or the public roster when registrations aren't loaded),
    // de-duplicated by user id, or by lower-cased name when there is no id.
    private fun roster(): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        val seenIds = HashSet<String>()
        val seenNames = HashSet<String>()

        fun add(name: String?, avatar: String?, country: String?, userId: String?, avg: Double? = null) {
            val n = name?.takeIf { it.isNotBlank() } ?: return
            // Entries with a user id also record their lower-cased name, so a later id-less entry
            // with the same name is skipped. An id-less "Ann" followed by "ann" with an id still
            // yields two rows.
            if (userId != null && !seenIds.add(userId)) return
            if (userId == null && !seenNames.add(n.lowercase(Locale.ROOT))) return
            if (userId != null) seenNames.add(n.lowercase(Locale.ROOT))
            out.add(JSONObject().put("displayName", n)
                .put("avatarUrl", avatar ?: JSONObject.NULL)
                .put("countryCode", country ?: JSONObject.NULL)
                .put("average", avg ?: JSONObject.NULL))
        }

        people?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Pair sides are skipped so each seated player is listed once.
                if (o.optBoolean("isPairSide", false)) continue
                add(o.str("displayName"), o.str("avatarUrl"), o.str("countryCode"), o.str("userId"))
            }
        }
        val regs = regs
        if (regs != null) {
            for (i in 0 until regs.length()) {
                val o = regs.optJSONObject(i) ?: continue
                if (o.str("status") != "confirmed") continue
                add(o.str("displayName"), o.str("avatarUrl"), o.str("countryCode"), o.str("userId"),
                    if (o.has("offlineThreeDartAverage") && !o.isNull("offlineThreeDartAverage")) o.optDouble("offlineThreeDartAverage") else null)
            }
        } else {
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
        // org.json's isNull is also true for a missing key, so the order is
        // registrationSeatCapacity, then entryCapacity, then maxPlayers, and 0 when none is set.
        if (!e.isNull("registrationSeatCapacity")) return e.optInt("registrationSeatCapacity", 0)
        if (!e.isNull("entryCapacity")) return e.optInt("entryCapacity", 0)
        return e.optInt("maxPlayers", 0)
    }

    private fun seatsLeft(e: JSONObject): Int? {
        val cap = seatCap(e)
        if (cap <= 0) return null
        // Never negative: a cap of 16 with 18 signed up gives 0. A cap of 0 or less means no limit
        // and gives null.
        return (cap - signedUpCount()).coerceAtLeast(0)
    }

    // Amount in minor units as a plain label: "free", whole units, or two decimals.
    private fun feeLabel(minor: Int): String = when {
        minor == 0 -> "free"
        // 1500 gives "15", 1550 gives "15.50", and 0 gives "free".
        minor % 100 == 0 -> (minor / 100).toString()
        else -> String.format(Locale.ROOT, "%.2f", minor / 100.0)
    }

    companion object
}
