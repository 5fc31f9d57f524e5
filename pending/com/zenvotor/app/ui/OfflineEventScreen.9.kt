package com.zenvotor.app.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.core.cashLines
import com.zenvotor.app.core.cashTally
import com.zenvotor.app.core.isGuestParticipant
import com.zenvotor.app.core.registrationAverageCell
import com.zenvotor.app.net.str
import java.text.Collator
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class OfflineEventScreen : ApiScreen() {
    private var event: JSONObject? = null
    private var fees: JSONObject? = null
    private var me: String? = null
    private var people: JSONArray? = null

    /** The public roster; rows may carry a `runningLate` object. */
    private var pubRoster: JSONArray? = null

    /** All registrations (organizer view). Null = not loaded. */
    private var regs: JSONArray? = null

    private var regSort = "signedDate"

    /** Roster section: the organizer's registrations-and-guests list, or the public player list. */
    private fun rosterBlock(into: LinearLayout, e: JSONObject) {
        // Local copy so the mutable property can be smart-cast after the null check.
        val regs = regs
        if (canManage && regs != null) {
            val confirmed = (0 until regs.length()).mapNotNull { regs.optJSONObject(it) }
                .filter { it.str("status") == "confirmed" }
            into.addView(glSectionHead(ctx, "Confirmed · ${confirmed.size}"))
            // Payment tally from the event's adult and junior entry fees; nothing fetched.
            val fee = if (e.has("entryFeeMinor") && !e.isNull("entryFeeMinor")) e.optInt("entryFeeMinor") else null
            val jfee = if (e.has("juniorEntryFeeMinor") && !e.isNull("juniorEntryFeeMinor")) e.optInt("juniorEntryFeeMinor") else null
            // The tally is shown only with at least one confirmed registration and at least one
            // fee set.
            if (confirmed.isNotEmpty() && (fee != null || jfee != null)) {
                val tally = cashTally(
                    confirmed.map { it.optBoolean("paid", false) to it.optBoolean("isJunior", false) },
                    fee,
                    jfee,
                )
                val (head, note) = cashLines(tally, fee, jfee)
                into.addView(label(ctx, listOfNotNull(head, note).joinToString(" · "), 13.5f, 0xFFFCCB4F.toInt()).apply {
                    setPadding(dp(ctx, 2), 0, dp(ctx, 2), dp(ctx, 8))
                }, LinearLayout.LayoutParams(-1, -2))
            }
            // Guests and seated players without a registration are listed next to
            // the confirmed registrations.
            val everyone = guestPeople() + seatedWithoutRegistration(regs)
            if (confirmed.isEmpty() && everyone.isEmpty()) {
                // Any person who isn't a pair side means the group isn't empty, so the
                // "Nobody signed up" line is skipped.
                val ghosts = people?.let { p -> (0 until p.length()).any { p.optJSONObject(it)?.optBoolean("isPairSide", false) == false } } ?: false
                if (!ghosts) into.addView(glEmpty(ctx, "Nobody signed up yet · add players above or wait for sign-ups"))
                botsBlock(into)
                pendingConsentBlock(into)
                // The early return skips the sort control, the list and the seats footnote.
                return
            }
            val waitlistOn = e.optBoolean("waitlistEnabled", false)
            // Each row carries a timestamp: registrations by registeredAt, guests by createdAt.
            fun whenMs(iso: String?): Long = isoMs(iso) ?: Long.MIN_VALUE
            val entries = confirmed.map { Triple(false, it, whenMs(it.str("registeredAt"))) } +
                everyone.map { Triple(true, it, whenMs(it.str("createdAt"))) }
            // Possible-duplicate groups: each row key maps to its first group index and
            // that group's strength (used for the row tint).
            val dups = dupGroups()
            possibleDuplicatesBlock(into, dups)
            val dupByKey = HashMap<String, Pair<Int, String>>()
            dups.forEachIndexed { di, d ->
                val ents = d.optJSONArray("entries")
                for (x in 0 until (ents?.length() ?: 0)) {
                    val k = ents?.optJSONObject(x)?.str("key") ?: continue
                    // A key listed in several groups keeps only its first group, so each row
                    // belongs to at most one group and the ordering pass emits it once.
                    if (k !in dupByKey) dupByKey[k] = di to (d.str("strength") ?: "medium")
                }
            }
            // Row key as used by the duplicate-group entries: a real user id, otherwise
            // "guest:<id>" for guests.
            fun keyOf(guest: Boolean, o: JSONObject): String =
                if (guest) o.str("userId")?.takeIf {
                    !isGuestParticipant(if (o.has("isGuest")) o.optBoolean("isGuest") else null, it, o.str("botId"), false)
                } ?: "guest:${o.str("id") ?: ""}"
                else (o.str("userId") ?: "")
            // A guest's paid flag comes from the matching fee participant when there is one.
            fun paidOf(guest: Boolean, o: JSONObject): Boolean {
                if (!guest) return o.optBoolean("paid", false)
                // Without a fee participants list, or without a matching participantId, the guest
                // row's own paid flag is used.
                val ps = fees?.optJSONArray("participants") ?: return o.optBoolean("paid", false)
                val linked = (0 until ps.length()).mapNotNull { ps.optJSONObject(it) }
                    .firstOrNull { it.str("participantId") == o.str("id") }
                return linked?.optBoolean("paid", false) ?: o.optBoolean("paid", false)
            }
            into.addView(registrationSortControl(), LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(ctx, 8) })
            val plCollator = Collator.getInstance(Locale("pl")).apply { strength = Collator.PRIMARY }
            fun nameOf(o: JSONObject) = o.str("displayName") ?: o.str("username") ?: ""
            // The final tie-break on original index keeps equal rows in input order: confirmed
            // registrations before guests.
            val sorted = entries.withIndex().sortedWith(
                when (regSort) {
                    // Name A→Z with Polish collation, then exact string order, then newest first.
                    "az" -> Comparator<IndexedValue<Triple<Boolean, JSONObject, Long>>> { a, b ->
                        val (_, ao, at) = a.value; val (_, bo, bt) = b.value
                        val byName = plCollator.compare(nameOf(ao), nameOf(bo))
                        // PRIMARY strength ignores case and accents, so names differing only in
                        // those fall through to exact string order.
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
                val out = ArrayList<Triple<Boolean, JSONObject, Long>>()
                val done = HashSet<Int>()
                sorted.forEach { e2 ->
                    val gi = dupByKey[keyOf(e2.first, e2.second)]?.first
                    if (gi == null) { out.add(e2); return@forEach }
                    // done.add returns true only for a group's first row in sorted order, so the
                    // whole group is emitted there, in sorted order. Later members are skipped
                    // because the group is already in done.
                    if (done.add(gi)) sorted.forEach { e3 -> if (dupByKey[keyOf(e3.first, e3.second)]?.first == gi) out.add(e3) }
                }
                out
            }
            val rows = ArrayList<View>()
            // Position numbers follow the grouped order, not the sorted order.
            ordered.forEachIndexed { i, (guest, o) ->
                val row = if (guest) guestRow(o, i + 1) else regRow(o, waitlistOn, i + 1)
                // The tint uses the strength of the row's first group, with "medium" when that
                // group has none.
                dupByKey[keyOf(guest, o)]?.let { (_, strength) -> row.background = dupRowTint(strength) }
                rows.add(row)
            }
            into.addView(glList(rows), LinearLayout.LayoutParams(-1, -2))
            botsBlock(into)
            seatsFootnote(into, e)
            pendingConsentBlock(into)
            return
        }
        val roster = roster()
        into.addView(glSectionHead(ctx, "Players · ${signedUpCount()}"))
        if (roster.isEmpty()) {
            into.addView(glEmpty(ctx, "Nobody signed up yet · be the first"))
            return
        }
        // Running-late overlay: one lowercase-name map per render, not a scan per row.
        val myName = myDisplayName()
        val lateMap = HashMap<String, JSONObject>()
        pubRoster?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val rl = o.optJSONObject("runningLate") ?: continue
                val nm = o.str("displayName") ?: continue
                // Locale.ROOT keeps the lowercase key independent of the device locale. A later
                // roster row with the same name replaces an earlier one.
                lateMap[nm.lowercase(Locale.ROOT)] = rl
            }
        }
        val rows = ArrayList<View>()
        roster.forEachIndexed { i, p ->
            val name = p.str("displayName") ?: "player"
            // My row is matched by display name, ignoring case, and shows my own answer instead of
            // a running-late chip.
            val isMe = myName != null && name.equals(myName, ignoreCase = true)
            val trailing = ArrayList<View>()
            if (isMe) {
                me?.let { myAnswer(it) }?.let { trailing.add(it) }
            } else {
                lateMap[name.lowercase(Locale.ROOT)]?.let { rl ->
                    answerChip("late", isoMs(rl.str("etaAt")))?.let { trailing.add(it) }
                }
            }
            // Average cell, shown only when there is something other than the em dash.
            val eventMode = event?.str("mode")
            val pb = registrationAverageCell(
                eventMode != "online",
                if (p.has("average") && !p.isNull("average")) p.optDouble("average") else null,
                null,
            )
            // Inserted at index 0 so the average sits before any answer chip.
            if (pb != "—") trailing.add(0, number(ctx, pb, 12.5f, 0x99FFFFFF.toInt()).apply {
                minWidth = dp(ctx, 46)
                gravity = Gravity.END
            })
            rows.add(personLine(i + 1, faceWithFlag(ctx, name, 36, p.str("avatarUrl"), p.str("countryCode")), nameLabel(name, isMe), null, trailing))
        }
        into.addView(glList(rows), LinearLayout.LayoutParams(-1, -2))
        seatsFootnote(into, e)
    }
}
