package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

class OfflineEventScreen(context: Context, private val eventId: String) : ApiScreen(context) {

    /**
     * second is sent as keep_key and third is the name shown on the keep-instead button.
     */
    private var dupKeepInstead: Triple<String, String, String>? = null
    /**
     * Stored per group so the note is drawn only on that group's card.
     */
    private var dupNote: Triple<String, String, Boolean>? = null   // group id, message, isError

    /** Possible-duplicate callouts: one card per group, nothing when there are none. */
    private fun possibleDuplicatesBlock(into: LinearLayout, groups: List<JSONObject>) {
        // Empty input adds no header and no hint.
        if (groups.isEmpty()) return
        into.addView(label(ctx, "Possible duplicates · ${groups.size}", 10.5f, -210097, true).also {
            it.letterSpacing = 0.08f
            it.setPadding(dp(ctx, 2), 0, dp(ctx, 2), 0)
        })
        into.addView(label(ctx, "The same person may have signed up twice — check and keep one entry.",
            13.5f, -7695187).also { it.setPadding(dp(ctx, 2), dp(ctx, 4), dp(ctx, 2), dp(ctx, 8)) })
        for (grp in groups) {
            // Groups without an id are skipped, since every action below needs it.
            val gid = str(grp, "id") ?: continue
            val weak = str(grp, "strength") == "weak"
            // Array items that are not objects are dropped.
            val entries = (0 until (grp.optJSONArray("entries")?.length() ?: 0)).mapNotNull { grp.optJSONArray("entries")?.optJSONObject(it) }
            // Falls back to the first entry when no entry's key matches suggestedKeepKey.
            val keep = entries.firstOrNull { str(it, "key") == str(grp, "suggestedKeepKey") } ?: entries.first()
            // Entries other than the suggested keep. Anyone who has played, or is
            // placed once the event has started, stays put.
            val rest = entries.filter { it !== keep }
            // An entry is locked once played, or once placed after the event has started. A placed
            // entry before the start can still leave.
            fun locked(e: JSONObject) = e.optBoolean("played", false) || (started() && e.optBoolean("placed", false))
            val leaving = rest.filter { !locked(it) }
            val staying = rest.filter { locked(it) }
            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
                background = GradientDrawable().apply {
                    cornerRadius = dpf(ctx, 12)
                    setColor(T.alpha(if (weak) -854535 else -210097, if (weak) .04 else .08))
                    // At least one pixel, so the outline stays visible on low-density screens.
                    setStroke(maxOf(1, dp(ctx, 1)), if (weak) 452984831 else T.alpha(-210097, .5))
                }
            }
            // reason chips (scrolling if many)
            val chipRow = row(ctx, 0, dp(ctx, 6)).apply { gravity = Gravity.CENTER_VERTICAL }
            if (weak) chipRow.addView(uiStatusChip(ctx, "MAYBE", ChipTone.TEXT3))
            val reasons = grp.optJSONArray("reasons"); val rn = reasons?.length() ?: 0
            // Only reasons that dupReasonLabel maps to a label become chips.
            for (i in 0 until rn) dupReasonLabel(reasons?.optString(i) ?: "")?.let {
                chipRow.addView(uiStatusChip(ctx, it.uppercase(), if (weak) ChipTone.TEXT3 else ChipTone.AMBER))
            }
            card.addView(HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(chipRow) })
            for (e in entries) {
                // The KEEPS chip shows only when something actually leaves; if every other entry
                // is locked, nothing merges into the keep.
                val isKeep = e === keep && leaving.isNotEmpty()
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
                val tag2 = if (!isGuest) "Account" else "No account"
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
            if (becomesPaid) card.addView(
                label(ctx, "Paid and Junior move to the entry that stays.", 12f, -7695187)
                    .also { it.setPadding(0, dp(ctx, 6), 0, 0) }
            )
            // actions: merge, remove, dismiss
            val actions = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            val keepName = str(keep, "displayName") ?: "player"
            if (leaving.isNotEmpty()) {
                actions.addView(uiSecondary(ctx, if (str(keep, "kind") != "guest") "Merge into the account" else "Merge into $keepName", {
                    val leavingNames = leaving.joinToString(", ") { str(it, "displayName") ?: "player" }
                    uiConfirmSheet(ctx, "Merge these entries?",
                        "$leavingNames is taken off the list. $keepName stays — Paid and Junior move over.",
                        "Merge", "Keep both", false, null) {
                        // Only leaving entries are merged away. Locked ones are left as they are.
                        dupMerge(gid, str(keep, "key") ?: "", leaving.mapNotNull { str(it, "key") }, keepName, entries)
                    }
                }).also { it.layoutParams = LinearLayout.LayoutParams(-1, -2).also { l -> l.topMargin = dp(ctx, 10) } })
            }
            // When an account is kept, only the leaving guest entries are offered for removal.
            val guests = leaving.filter { str(it, "kind") == "guest" }
            // With an account kept and at least one leaving guest, only those guests get a remove
            // button. Otherwise every leaving entry does.
            val removable = if (str(keep, "kind") != "guest" && guests.isNotEmpty()) guests else leaving
            for (e in removable) {
                val who = str(e, "displayName") ?: "player"
                val lbl = when {
                    // Identity check: true only when the guests branch above was taken, so the
                    // generic label is used when no account is kept.
                    removable === guests && guests.size == 1 -> "Remove the guest entry"
                    else -> "Remove $who"
                }
                actions.addView(uiTertiary(ctx, lbl) {
                    dupRemove(gid, str(e, "key") ?: "", who)
                }.also { it.gravity = Gravity.START or Gravity.CENTER_VERTICAL; it.layoutParams = LinearLayout.LayoutParams(-1, -2) })
            }
            actions.addView(uiTertiary(ctx, "Not the same person") {
                // Dismiss sends the keys of every entry, the keep included, so the whole group is
                // cleared as one.
                dupCall(gid, "/tournaments/$eventId/possible-duplicates/dismiss",
                    JSONObject().put("keys", JSONArray(entries.mapNotNull { str(it, "key") })), "Got it — this pair won't be shown again.")
            }.also { it.gravity = Gravity.START or Gravity.CENTER_VERTICAL; it.layoutParams = LinearLayout.LayoutParams(-1, -2) })
            card.addView(actions)

            // A note belongs to one group and is drawn only on the card whose id matches.
            val note = dupNote?.takeIf { it.first == gid }
            if (note != null) {
                card.addView(label(ctx, note.second, 12f, if (note.third) -210097 else -1711276033)
                    .also { it.setPadding(0, dp(ctx, 6), 0, 0) })
                // The keep-instead offer appears only under an error note. Success or info notes
                // never show it.
                val keepOnly = dupKeepInstead?.takeIf { note.third }
                if (keepOnly != null) card.addView(uiTertiary(ctx, "Keep ${keepOnly.third} instead") {
                    dupCall(gid, "/tournaments/$eventId/possible-duplicates/merge",
                        JSONObject().put("keep_key", keepOnly.second),
                        "Kept ${keepOnly.third} ✓", "Couldn't merge duplicates", null) { dupNote = null; dupKeepInstead = null }
                }.also { it.gravity = Gravity.START or Gravity.CENTER_VERTICAL; it.layoutParams = LinearLayout.LayoutParams(-1, -2) })
            }
            into.addView(card, LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = dp(ctx, 10) })
        }
    }
}
