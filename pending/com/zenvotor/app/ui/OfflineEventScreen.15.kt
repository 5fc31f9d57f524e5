package com.zenvotor.app.ui

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.canAddAgain
import com.zenvotor.app.core.entryAmountMinor
import com.zenvotor.app.core.guardRefusalText
import com.zenvotor.app.core.moneyMinor
import com.zenvotor.app.core.rosterStateIsIn
import com.zenvotor.app.core.rosterStateLabel
import com.zenvotor.app.core.rosterStateNeedsCall
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

// Guest rows, the bots section, the paid, junior and remove actions, the
// directory lookup and the player search hits. Members used here but declared
// elsewhere in the class:
//   private val canManage: Boolean
//   private fun gap(top: Int): LinearLayout.LayoutParams
//   private fun tell(text: String)
//   private fun fail(text: String)
//   private fun personLine(index: Int?, face: View, name: View, sub: CharSequence, right: List<View>): LinearLayout
//   private fun glList(rows: List<View>): LinearLayout
//   private fun nameLabel(who: String, isMe: Boolean): View
//   private fun markPaid(pid: String, who: String, paid: Boolean)
//   private fun markParticipantJunior(pid: String, who: String, junior: Boolean)
//   private fun stateOf(userId: String): String
//   private fun addPlayer(uid: String, who: String)
//   private fun hint(text: String): View
//   private fun suggestions(query: String): List<JSONObject>
//   private fun doSearch()
class OfflineEventScreen(private val eventId: String) : ApiScreen() {

    private var event: JSONObject? = null
    private var me: String? = null
    private var people: JSONArray? = null
    private var fees: JSONObject? = null

    private fun guestRow(g: JSONObject, index: Int?): View {
        // An explicit null check keeps "no fee set" apart from a fee of 0, because optInt would
        // turn a missing or JSON-null value into 0.
        val feeMinor = event?.let { if (it.has("entryFeeMinor") && !it.isNull("entryFeeMinor")) it.optInt("entryFeeMinor") else null }
        val juniorMinor = event?.let { if (it.has("juniorEntryFeeMinor") && !it.isNull("juniorEntryFeeMinor")) it.optInt("juniorEntryFeeMinor") else null }
        val feePerson = fees?.optJSONArray("participants")?.let { parts ->
            (0 until parts.length()).mapNotNull { parts.optJSONObject(it) }
                .firstOrNull { str(it, "participantId") == str(g, "id") }
        }
        val isGuest = str(g, "userId") == null
        // Paid and junior tagging appear only for managers, and only when at least one of the two
        // fees exists.
        val canTag = canManage && (feeMinor != null || juniorMinor != null)
        val name = str(g, "displayName") ?: "Player"
        val pid = str(g, "id").orEmpty()
        // The participant's record in fees wins over the flags on the guest row itself. The row's
        // flags apply only when fees has no entry with a matching participantId.
        val isPaid = feePerson?.optBoolean("paid", false) ?: g.optBoolean("paid", false)
        val isJunior = feePerson?.optBoolean("isJunior", false) ?: g.optBoolean("isJunior", false)
        val tags = mutableListOf<View>()
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        // This default line is kept only for rows without a userId. When tagging applies, it is
        // replaced by the junior label and the amount owed.
        var subs: List<String> = listOf("plays as a plain name")
        if (canTag && pid.isNotEmpty()) {
            tags += uiStatusChip(ctx, if (isPaid) "PAID" else "NOT PAID", if (isPaid) ChipTone.TEXT2 else ChipTone.AMBER)
            actions.add((if (isPaid) "Mark as unpaid" else "Mark as paid") to { markGuestPaid(pid, name, !isPaid) })
            if (juniorMinor != null) {
                actions.add((if (isJunior) "Not a junior" else "Mark as junior") to { markGuestJunior(pid, name, !isJunior) })
            }
            val minorNow = entryAmountMinor(isJunior, feeMinor, juniorMinor)
            subs = listOfNotNull(if (isJunior) "Junior" else null, minorNow?.let { moneyMinor(it) })
        }
        // Seated players drop the guest-only text. They keep any junior or amount entries.
        if (!isGuest) subs = subs.filter { it != "plays as a plain name" }
        val head = if (isGuest) "No account" else "Seated"
        val subText = SpannableStringBuilder(head)
        subText.setSpan(ForegroundColorSpan(0xFF22D3EE.toInt()), 0, head.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (subs.isNotEmpty()) subText.append(" · " + subs.joinToString(" · "))
        actions.add("Remove" to { uiConfirmSheet(ctx, "Remove $name?", "They leave the event before it starts.", "Remove", "Keep") { removeGuest(pid, name) } })
        // Without a participant id the row gets no overflow menu, so none of the queued actions
        // can be reached.
        if (pid.isNotEmpty()) tags += uiOverflow(ctx, actions, setOf("Remove"))
        return personLine(index, faceWithFlag(ctx, name, 36, str(g, "avatarUrl"), str(g, "countryCode")),
            nameLabel(name, !isGuest && str(g, "userId") == me), subText, tags)
    }

    // ── Bots ──────────────────────────────────────────────────────────────

    /** Lists the event's bots under their own section head. */
    private fun botsBlock(into: LinearLayout) {
        // Pair-side entries are left out, as are entries without a botId.
        val bots = (0 until (people?.length() ?: 0)).mapNotNull { people?.optJSONObject(it) }
            .filter { !it.optBoolean("isPairSide") && str(it, "botId") != null }
        if (bots.isEmpty()) return
        into.addView(glSectionHead(ctx, "Bots · ${bots.size}"))
        into.addView(glList(bots.map { b ->
            val name = str(b, "displayName") ?: "Bot"
            personLine(null, faceWithFlag(ctx, name, 36, null, null), nameLabel(name, false), "bot", mutableListOf())
        }), LinearLayout.LayoutParams(-1, -2))
    }

    // ── Bucket actions ────────────────────────────────────────────────────

    private var busy = false

    private fun markGuestPaid(pid: String, who: String, paid: Boolean) {
        // There is one request at a time across paid, junior and remove. A tap made while another
        // request is pending is dropped without any message.
        if (busy) return
        busy = true
        Api.markPaid(ctx, eventId, pid, paid) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> {
                    // Undo sends the opposite value through this same method. It is ignored if
                    // another request is still running.
                    snack(who + (if (paid) " has paid." else " is marked as not paid."),
                        0xFFF2F5F9.toInt(), "Undo") { markGuestPaid(pid, who, !paid) }
                    refreshInPlace()
                }
                is Api.Res.Err -> fail(res.message)
            }
        }
    }

    private fun markGuestJunior(pid: String, who: String, junior: Boolean) {
        if (busy) return
        busy = true
        Api.markParticipantJunior(ctx, eventId, pid, junior) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> {
                    snack(who + (if (junior) " pays the junior fee." else " is not a junior."),
                        0xFFF2F5F9.toInt(), "Undo") { markGuestJunior(pid, who, !junior) }
                    refreshInPlace()
                }
                // A 409 means no junior fee is set.
                is Api.Res.Err -> fail(if (res.code == 409) "Set the junior fee first." else res.message)
            }
        }
    }

    /** Takes a participant off the event. */
    private fun removeGuest(pid: String, who: String) {
        // Rows with an empty id cannot be removed. The call returns before any request is made.
        if (busy || pid.isEmpty()) return
        busy = true
        Api.eventRemoveParticipant(ctx, eventId, pid) { res ->
            busy = false
            when (res) {
                is Api.Res.Ok -> { tell("$who is removed."); refreshInPlace() }
                is Api.Res.Err -> fail(guardRefusalText(res.reason) ?: res.message)
            }
        }
    }

    // ── Seat search ───────────────────────────────────────────────────────

    /** All lobby users, loaded once. */
    private var directory: JSONArray? = null
    private var directoryAsked = false
    private var found: JSONArray? = null
    private var adding: String? = null

    private val MIN_QUERY: Int
    private val search: UiSearchField
    private val hitRows: LinearLayout

    private fun askDirectory() {
        if (directoryAsked) return
        // The flag is set before the reply arrives, so the directory is requested at most once. If
        // that request fails, it is not retried, and directory stays null.
        directoryAsked = true
        Api.lobbyUsers(ctx) { res ->
            directory = (res as? Api.Res.Ok)?.let { it.array ?: it.json?.optJSONArray("users") }
            fillHits()
        }
    }

    private fun fillHits() {
        hitRows.removeAllViews()
        val q = search.input.text?.toString()?.trim().orEmpty()
        // Queries shorter than MIN_QUERY, counted after trimming, show a hint instead of results.
        if (q.length < MIN_QUERY) {
            hitRows.addView(hint(if (q.isEmpty()) "Find anyone by name." else "One more letter."))
            return
        }
        val server = suggestions(q)
        if (server.isEmpty()) {
            // Nothing loaded yet: show a placeholder rather than "nobody".
            if (directory == null && found == null) {
                hitRows.addView(uiSkeleton(ctx, 56, 16), gap(10))
                return
            }
            hitRows.addView(hint("Nobody by that name."))
            // The wider search is offered only until a search result has been stored in found.
            if (found == null) hitRows.addView(uiTertiary(ctx, "Search everyone") { doSearch() }.apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL; setPadding(dp(ctx, 2), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
            }, LinearLayout.LayoutParams(-2, -2))
            return
        }
        val list = server
        val rows = list.mapNotNull { r ->
            val id = str(r, "id") ?: return@mapNotNull null
            val name = str(r, "displayName") ?: str(r, "username") ?: "player"
            row(ctx, 0, dp(ctx, 12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(ctx, 64)
                setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
                addView(faceWithFlag(ctx, name, 36, str(r, "avatarUrl"), str(r, "countryCode")))
                val txt = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(nameLabel(name, false))
                    val meta = mutableListOf<View>()
                    str(r, "username")?.let { meta.add(dsMeta(ctx, R.drawable.ic_person, "@$it")) }
                    // A careerAverage that is JSON null is left out rather than shown.
                    r.opt("careerAverage")?.takeIf { it != JSONObject.NULL }?.let { meta.add(dsMeta(ctx, R.drawable.ic_target, fmtNum(it))) }
                    if (meta.isNotEmpty()) addView(UiFlowRow(ctx, dp(ctx, 12), dp(ctx, 4)).also { fr -> meta.forEach { fr.addView(it) } },
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 5) })
                }
                addView(txt, LinearLayout.LayoutParams(0, -2, 1f))
                // Roster state on every row.
                val s = stateOf(id)
                rosterStateLabel(s)?.let { label ->
                    addView(uiStatusChip(ctx, label.uppercase(),
                        if (rosterStateIsIn(s)) ChipTone.TEXT2 else if (rosterStateNeedsCall(s)) ChipTone.AMBER else ChipTone.TEXT3))
                }
                // The pill shows "…" while this player is the one being added. It appears only for
                // roster states that allow another add.
                if (canAddAgain(s)) addView(dsOutlinePill(ctx, if (adding == id) "…" else "Add", 0xFF22D3EE.toInt()) {
                    addPlayer(id, name)
                })
            }
        }
        hitRows.addView(glList(rows), gap(10))
    }

}
