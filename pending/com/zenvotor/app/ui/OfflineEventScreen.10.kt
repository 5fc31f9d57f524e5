package com.zenvotor.app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.ChipTone
import com.zenvotor.app.core.cashLines
import com.zenvotor.app.core.cashTally
import com.zenvotor.app.core.entryAmountMinor
import com.zenvotor.app.core.isGuestParticipant
import com.zenvotor.app.core.moneyMinor
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

class OfflineEventScreen(
    private val eventId: String,
) : ApiScreen() {

    private var event: JSONObject? = null
    private var regs: JSONArray? = null
    private var people: JSONArray? = null
    private var myReg: JSONObject? = null
    private var me: String? = null

    private var bracketExists = false
    private var groupsArr: JSONArray? = null
    private var fees: JSONObject? = null

    private fun seatsFootnote(into: LinearLayout, e: JSONObject) {
        // Open-seat count; nothing when seatsLeft has none to show.
        val left = seatsLeft(e) ?: return
        // Singular wording applies only at exactly one seat.
        into.addView(dsStatusPill(ctx, R.drawable.ic_people,
            if (left == 1) "1 seat left" else "$left seats left", 0xFF9B6BFF.toInt()),
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = ctx.dp(10) })
    }

    /** My display name for this event. */
    private fun myDisplayName(): String? {
        // Lookup order is regs, then people, then myReg. The first entry whose userId matches
        // wins, even when its displayName is null. Returns null when no user is signed in.
        val uid = me ?: return null
        regs?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                if (str(o, "userId") == uid) return str(o, "displayName")
            }
        }
        people?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                if (str(o, "userId") == uid) return str(o, "displayName")
            }
        }
        return myReg?.let { str(it, "displayName") }
    }

    // ── Players ─────────────────────────────────────────────────────────────
    private fun boardBlock(into: LinearLayout, live: Boolean) {
        // Pair-side entries are dropped, so n and the header count cover only the remaining
        // players.
        val roster = people?.let { a ->
            JSONArray().also { b -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { o -> if (!o.optBoolean("isPairSide", false)) b.put(o) } }
        }
        val n = roster?.length() ?: 0
        // An absent or empty roster still shows the section head, with an empty-state line instead
        // of rows.
        if (roster == null || n == 0) {
            into.addView(glSectionHead(ctx, "At the board"))
            into.addView(ctx.glEmpty("Nobody at the board yet"))
            return
        }
        val feesOn = canManage && fees?.optBoolean("hasEntryFee", false) == true
        // participantId → paid/junior, parsed off the fees payload.
        val paidMap = HashMap<String, Boolean>()
        val juniorMap = HashMap<String, Boolean>()
        fees?.optJSONArray("participants")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val pid = str(o, "participantId") ?: continue
                paidMap[pid] = o.optBoolean("paid", false)
                juniorMap[pid] = o.optBoolean("isJunior", false)
            }
        }
        val tally = fees?.optJSONObject("tally")
        // An absent key and an explicit JSON null both give null (no fee). Otherwise optInt would
        // turn a null into 0.
        val regularFee = event?.let { if (it.isNull("entryFeeMinor") || !it.has("entryFeeMinor")) null else it.optInt("entryFeeMinor") }
        val juniorFee = event?.let { if (!it.has("juniorEntryFeeMinor") || it.isNull("juniorEntryFeeMinor")) null else it.optInt("juniorEntryFeeMinor") }

        // Paid/junior flags of the active human players feed the cash summary.
        val lines = if (feesOn) {
            val entries = ArrayList<Pair<Boolean, Boolean>>()
            for (i in 0 until n) {
                val o = roster.optJSONObject(i) ?: continue
                // Only active human players are counted. Bots and inactive entries never enter the
                // cash summary.
                if (str(o, "status") != "active" || str(o, "botId") != null) continue
                val pid = str(o, "id") ?: continue
                // Each entry is (paid, junior). A player missing from the fees payload counts as
                // unpaid and not junior.
                entries.add((paidMap[pid] == true) to (juniorMap[pid] == true))
            }
            cashLines(cashTally(entries, regularFee, juniorFee), regularFee, juniorFee)
        } else null

        val head = row(ctx, 0, ctx.dp(8)).apply { gravity = Gravity.TOP }
        head.addView(glSectionHead(ctx, "At the board · $n"), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        if (feesOn && tally != null) {
            // The pill needs the tally object even when cash lines were computed. The computed
            // first line is preferred over the tally's "Paid x of y" fallback.
            val txt = lines?.first ?: ("Paid ${tally.optInt("paidCount")} of ${tally.optInt("expected")}")
            head.addView(dsStatusPill(ctx, R.drawable.ic_cash, txt, 0xFFFCCB4F.toInt()),
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = ctx.dp(20) })
        }
        into.addView(head, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Second cash line, right-aligned under the header.
        if (feesOn && lines != null && lines.second != null) {
            into.addView(ctx.label(lines.second!!, 13.5f, 0xFF8A94AD.toInt()).apply {
                gravity = Gravity.END
                setPadding(ctx.dp(2), 0, ctx.dp(2), ctx.dp(8))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

        val glOf = groupsByParticipant()
        val rows = ArrayList<LinearLayout>(n)
        for (i in 0 until n) {
            val p = roster.optJSONObject(i) ?: continue
            val name = str(p, "displayName") ?: "player"
            // A missing id becomes an empty string. Every fee, handicap and group action below
            // checks pid.isNotEmpty(), so such rows get tags only.
            val pid = str(p, "id") ?: ""
            val g = glOf[pid]
            val r = row(ctx, 0, ctx.dp(12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ctx.dp(64)
                setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(4), ctx.dp(10))
            }
            // A pair-side layout replaces both the avatar and the plain name label.
            val pair = ctx.pairSideRowsOrNull(name, sz = 24, sp = 14f)
            if (pair == null) r.addView(ctx.faceWithFlag(name, 36, str(p, "avatarUrl"), str(p, "countryCode")))
            val mid = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            mid.addView(pair ?: nameLabel(name, str(p, "userId") != null && str(p, "userId") == me), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Inline tags wrap onto further lines.
            val tags = ArrayList<View>(6)
            val st = str(p, "status"); if (st != null && st != "active") tags.add(dsMeta(ctx, R.drawable.ic_info, humanEnum(st)))
            g?.second?.let { tags.add(dsMeta(ctx, R.drawable.ic_board, it)) } // group tag
            if (!p.isNull("seed")) tags.add(dsMeta(ctx, R.drawable.ic_bars, "seed ${p.optInt("seed")}"))
            if (str(p, "botId") != null) tags.add(dsMeta(ctx, R.drawable.ic_mode_bot, "bot"))
            // isGuest is passed as null when the key is absent, so the helper can tell "not sent"
            // apart from false.
            if (isGuestParticipant(if (p.has("isGuest")) p.optBoolean("isGuest") else null, str(p, "userId"), str(p, "botId"), false)) tags.add(dsMeta(ctx, R.drawable.ic_person, "No account"))
            if (feesOn && pid.isNotEmpty() && str(p, "botId") == null) {
                val isJunior = juniorMap[pid] == true
                if (isJunior) tags.add(dsMeta(ctx, R.drawable.ic_person, "Junior"))
                val amt = entryAmountMinor(isJunior, regularFee, juniorFee)
                if (amt != null) tags.add(dsMeta(ctx, R.drawable.ic_cash, moneyMinor(amt)))
            }
            if (tags.isNotEmpty()) {
                val tagFlow = UiFlowRow(ctx, hgap = ctx.dp(12), vgap = ctx.dp(4))
                tags.forEach { tagFlow.addView(it) }
                mid.addView(tagFlow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(5) })
            }
            r.addView(mid, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

            val active = str(p, "status") == "active"
            val acts = ArrayList<Pair<String, () -> Unit>>(4)
            val dangerIds = HashSet<String>()
            if (feesOn && active && pid.isNotEmpty()) {
                val isPaid = paidMap[pid] == true
                // The paid chip and the toggle appear only for active players. Withdrawn players
                // keep their paid flag but can't change it here.
                r.addView(uiStatusChip(ctx, if (isPaid) "PAID" else "NOT PAID", if (isPaid) ChipTone.TEXT2 else ChipTone.AMBER))
                acts.add((if (isPaid) "Mark as not paid" else "Mark as paid") to { togglePaid(pid, name, isPaid) })
                // Junior flag only when a junior fee is set, and never for bots.
                if (juniorFee != null && str(p, "botId") == null) {
                    val isJunior = juniorMap[pid] == true
                    acts.add((if (isJunior) "Not a junior" else "Mark as junior") to { toggleJunior(pid, name, isJunior) })
                }
            }
            // Handicap: a pill in the row plus an overflow item opening the same sheet.
            if (canManage && active && pid.isNotEmpty() && handicapNight()) {
                acts.add("Handicap" to { openPlayerHandicapSheet(ctx, eventId, pid, null, name) { refreshInPlace() } })
                r.addView(handicapPill(pid, null, name), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = ctx.dp(6) })
            }
            // Replace player, on a live board only.
            if (canManage && live && active && pid.isNotEmpty() && !p.optBoolean("isPairSide", false)) {
                acts.add("Replace player" to { openReplacePlayerSheet(ctx, eventId, pid) { refreshInPlace() } })
            }
            // Group actions on a live board; placing needs groups and no bracket yet.
            if (canManage && live && active && pid.isNotEmpty()) {
                // A null groups array counts as no groups.
                val hasGroups = groupsArr?.length()?.let { it > 0 } == true
                val isPair = event?.optJSONObject("gameConfig")?.optBoolean("pairs", false) == true
                // With pairs on, only pair sides are put in a group.
                if (g == null && hasGroups && !bracketExists && (!isPair || p.optBoolean("isPairSide", false)))
                    acts.add("Put in a group" to { groupSheet(pid, name) })
                if (g != null) {
                    val glId = g.first
                    // The group id is captured now, so the confirmation acts on the group shown
                    // when the row was built.
                    acts.add("Remove from the group" to {
                        ctx.uiConfirmSheet("Remove $name from the group?",
                            "Their results will be removed and the others move up. Unplayed matches are cancelled. This can't be undone.",
                            "Remove", "Keep")
                        { withdraw(pid, name, glId) }
                    })
                    // dangerIds matches by label text. It must stay identical to the action label
                    // above.
                    dangerIds.add("Remove from the group")
                    // Moving only makes sense with at least one other group to move to.
                    if ((groupsArr?.length() ?: 0) > 1)
                        acts.add("Move to another group" to { moveSheet(pid, name, glId) })
                }
            }
            // Undo a withdrawal; needs groups and no bracket yet.
            if (canManage && live && str(p, "status") == "withdrawn" && pid.isNotEmpty()
                && g == null && groupsArr?.length()?.let { it > 0 } == true && !bracketExists)
                acts.add("Put back in a group" to { groupSheet(pid, name) })
            if (acts.isNotEmpty()) r.addView(uiOverflow(ctx, acts, dangerIds))
            else r.setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(14), ctx.dp(10))
            rows.add(r)
        }
        into.addView(glList(rows), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Pair sides without a group are listed separately on a live board.
        if (live) pairSidesWithoutGroup(into, glOf)
    }
}
