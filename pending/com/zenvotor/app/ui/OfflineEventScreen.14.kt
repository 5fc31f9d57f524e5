package com.zenvotor.app.ui

import android.view.Gravity
import android.widget.LinearLayout
import com.zenvotor.app.core.averageRangeRefusalText
import com.zenvotor.app.core.isGuestParticipant
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

class OfflineEventScreen(private val eventId: String) : ApiScreen() {

    private var event: JSONObject? = null
    private var people: JSONArray? = null
    private var addRequests: JSONArray? = null
    private var busy = false
    private var cancellingRequest: String? = null

    private var groupsArr: JSONArray? = null
    private var bracketExists = false

    // ── Manage people ──
    private val search = UiSearchField(ctx, hint = "Name or @handle…")
    private val hitRows = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val primary = UiPrimaryButton(ctx, "Add").apply {
        isEnabled = false
        onTap = { add() }
    }

    private var dupNote: Triple<String, String, Boolean>? = null
    private var dupKeepInstead: Triple<String, String, String>? = null

    // ── Helpers ──

    private fun started(): Boolean {
        // With no event loaded yet, this counts as not started.
        return decided(event ?: return false)
    }

    /** Merges a suggested pair: keeps the first key and removes the second. */
    private fun keepInsteadMerge(gid: String, keep: Triple<String, String, String>) {
        dupCall(gid, "/tournaments/$eventId/possible-duplicates/merge",
            JSONObject().put("keepKey", keep.first).put("removeKey", keep.second),
            "Merged — ${keep.third} stays on the list.")
    }

    // ── Duplicate merge ──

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
        // A second call while one is in flight is dropped, not queued.
        if (busy) return
        busy = true
        // DELETE requests carry no body; the body argument is ignored for them.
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
                    val redirect = r.body?.str("keepInsteadKey")
                    val removeInstead = r.body?.str("removeInsteadKey")
                    // The display name of the suggested entry comes from the group's own entries.
                    val handle = redirect?.let { redirect ->
                        entries.firstOrNull { it.str("key") == redirect }?.str("displayName")
                    }
                    dupNote = Triple(gid, r.message.ifBlank { "Could not change the list" }, true)
                    // The keep-instead offer needs all three values. Otherwise any earlier offer
                    // is cleared.
                    dupKeepInstead = if (redirect != null && removeInstead != null && handle != null) {
                        Triple(redirect, removeInstead, handle)
                    } else null
                    redraw()
                }
            }
        }
    }

    /** Merge every non-kept copy into the kept handle, one merge call per removed key. */
    private fun dupMerge(gid: String, keepKey: String, removeKeys: List<String>,
                         keepName: String, entries: List<JSONObject>) {
        // Nothing happens without a kept key or at least one key to remove. Each call merges only
        // the first removed key and chains the rest through next, so merges run one after another.
        // For keys [a, b, c]: merge a, then b, then c. Only the last call writes the note and
        // refreshes, and a failure stops the chain with earlier merges already applied.
        if (keepKey.isEmpty() || removeKeys.isEmpty()) return
        val rest = removeKeys.drop(1)
        dupCall(gid, "/tournaments/$eventId/possible-duplicates/merge",
            JSONObject().put("keepKey", keepKey).put("removeKey", removeKeys.first()),
            "Merged — $keepName stays on the list.",
            entries = entries,
            next = if (rest.isEmpty()) null else { { dupMerge(gid, keepKey, rest, keepName, entries) } })
    }

    /** Remove one copy — a registration delete for an account, a participant delete for a guest. */
    private fun dupRemove(gid: String, key: String, name: String) {
        if (key.isEmpty()) return
        // A "guest:" key holds a participant id, so "guest:42" becomes …/participants/42. Any
        // other key is used as a user id.
        val path = if (key.startsWith("guest:")) {
            "/tournaments/$eventId/participants/${key.removePrefix("guest:")}"
        } else {
            "/tournaments/$eventId/registrations/user/$key"
        }
        dupCall(gid, path, JSONObject(), "$name removed.", method = "DELETE")
    }

    // ── Register ──

    private fun registerMe() {
        Api.eventRegisterMe(ctx, eventId) { r ->
            run {
                busy = false
                primary.setBusy(false)
                when (r) {
                    is Api.Res.Ok -> {
                        val status = r.json?.str("status")
                        // Only the "waitlist" status gets its own message; any other success reads
                        // as registered.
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

    private fun avgBlock(e: JSONObject): String? {
        // A present, non-null, non-NaN number, else null.
        fun num(o: JSONObject, k: String): Double? =
            if (o.has(k) && !o.isNull(k)) o.optDouble(k).takeIf { !it.isNaN() } else null

        // optDouble gives NaN for missing or non-numeric values, so num() turns those into null.
        val range = e.optJSONObject("viewerAverageRange") ?: return null
        // A missing "allowed" counts as allowed. Only an explicit false yields refusal text, and a
        // null result makes registerMe fall back to its generic message.
        if (range.has("allowed") && !range.optBoolean("allowed", true)) {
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

    // ── Add player ──

    private fun addBlock(into: LinearLayout) {
        into.addView(uiSectionHead(ctx, "Add a player"))
        into.addView(free(search), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        askDirectory()
        into.addView(free(hitRows), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        fillHits()
        val inSession = event?.str("status") == "in_session"
        val addLink = uiTertiary(ctx, "+  Player without account") {
            openGuestPlayerSheet(ctx, eventId, inSession) { newPid, gname ->
                tell(gname + if (inSession) " is in — now put them in a group." else " is in.")
                // The group sheet opens only mid-session, when a participant id came back, groups
                // exist and no bracket has been made.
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

    private fun pendingConsentBlock(into: LinearLayout) {
        val reqs = addRequests ?: return
        val pending = (0 until reqs.length()).mapNotNull { reqs.optJSONObject(it) }
        if (pending.isEmpty()) return
        into.addView(glSectionHead(ctx, "Waiting for confirmation · ${pending.size}"))
        val rows = pending.map { req ->
            val rid = req.optString("id")
            uiSettingRow(ctx, null, req.optString("targetName"), addRequestLine(req), null,
                dsOutlinePill(ctx, "Cancel", 0x99FFFFFF.toInt()) {
                    // Only one cancel may be in flight at a time, and rows without an id do
                    // nothing.
                    if (cancellingRequest == null && rid.isNotEmpty()) {
                        cancellingRequest = rid
                        Api.call(ctx, "/add-requests/$rid/cancel", "POST", JSONObject()) { r ->
                            run {
                                // Cleared before the refresh on both outcomes, so the row can be
                                // tapped again.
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

    private fun seatedWithoutRegistration(own: JSONArray): List<JSONObject> {
        val people = people ?: return emptyList()
        val registered = HashSet<String>()
        for (i in 0 until own.length()) {
            val entry = own.optJSONObject(i) ?: continue
            // Cancelled and rejected registrations do not count, so those users still show as
            // seated without registration. Entries without a userId are skipped.
            if (entry.str("status") !in listOf("cancelled", "rejected")) entry.str("userId")?.let { registered.add(it) }
        }
        // A person also needs a userId to be listed. Without one the filter is false.
        return (0 until people.length())
            .mapNotNull { people.optJSONObject(it) }
            // Account holders only: pair sides and bots are skipped.
            .filter { !it.optBoolean("isPairSide", false) && it.str("botId") == null && it.str("userId")?.let { uid -> uid !in registered } == true }
    }

    /** Guest entries among the seated people, pair sides excluded. */
    private fun guestPeople(): List<JSONObject> {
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
}
