package com.zenvotor.app.ui

import android.view.Gravity
import android.widget.LinearLayout
import com.zenvotor.app.core.guardRefusalText
import com.zenvotor.app.core.juniorRefusalText
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/** Offline event screen: groups, payments, junior fees and no-shows. */
class OfflineEventScreen : ApiScreen() {
    private lateinit var eventId: String
    private lateinit var event: JSONObject
    private var people: JSONArray? = null
    private var groupsArr: JSONArray? = null
    private var bracketExists = false
    private var busy = false

    /**
     * Only managers of doubles events see this, and only once groups exist and before a bracket
     * does. The list holds pair sides that are active or withdrawn and sit in no group.
     */
    private fun pairSidesWithoutGroup(into: LinearLayout, groupOf: Map<String, Triple<String, String, String>>) {
        if (!canManage || !doubles(event)) return
        val g = groupsArr ?: return
        if (g.length() == 0 || bracketExists) return
        val pArr = people ?: return
        val unplaced = ArrayList<LinearLayout>()
        for (i in 0 until pArr.length()) {
            val p = pArr.optJSONObject(i) ?: continue
            if (!p.optBoolean("isPairSide", false)) continue
            val id = str(p, "id") ?: continue
            if (groupOf.containsKey(id)) continue
            // A missing status counts as active.
            val st = str(p, "status") ?: "active"
            if (st != "active" && st != "withdrawn") continue
            val label = str(p, "displayName") ?: "Pair"
            val row = row(ctx, 0, ctx.dp(12)).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ctx.dp(64)
                setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(4), ctx.dp(10))
            }
            row.addView(ctx.pairSideRowsOrNull(label, 24, 14f)
                ?: nameLabel(label, false), LinearLayout.LayoutParams(0, -2, 1f))
            // Withdrawn sides get a "back" label, but the same late entry puts them in.
            val pickLabel = if (st == "withdrawn") "Put back in a group" else "Put in a group"
            row.addView(ctx.uiOverflow(listOf(
                pickLabel to { groupSheet(id, label) })))
            unplaced.add(row)
        }
        if (unplaced.isEmpty()) return
        into.addView(glSectionHead(ctx, "Pairs without a group · ${unplaced.size}"),
            LinearLayout.LayoutParams(-1, -2))
        into.addView(glList(unplaced), LinearLayout.LayoutParams(-1, -2))
    }

    /** participantId -> (groupId, groupName, membershipId) from the saved groups. */
    private fun groupsByParticipant(): Map<String, Triple<String, String, String>> {
        val out = HashMap<String, Triple<String, String, String>>()
        val g = groupsArr ?: return out
        for (i in 0 until g.length()) {
            val gr = g.optJSONObject(i) ?: continue
            val gid = str(gr, "id") ?: continue
            // One-based position in the groups array, with skipped entries still counted: an
            // unnamed third entry reads "Group 3". groupSheet and moveSheet use the same fallback,
            // so the names match.
            val gname = str(gr, "name") ?: ("Group " + (i + 1))
            val ps = gr.optJSONArray("participants") ?: continue
            for (j in 0 until ps.length()) {
                val pr = ps.optJSONObject(j) ?: continue
                val pid = str(pr, "participantId") ?: continue
                // If a participant appears in several groups, the last group read wins. A missing
                // membershipId is stored as "".
                out[pid] = Triple(gid, gname, str(pr, "membershipId") ?: "")
            }
        }
        return out
    }

    private fun groupSheet(pid: String, who: String) {
        val g = groupsArr ?: return
        val opts = ArrayList<UiSheetOption>()
        for (i in 0 until g.length()) {
            val gr = g.optJSONObject(i) ?: continue
            val gid = str(gr, "id") ?: continue
            val gname = str(gr, "name") ?: ("Group " + (i + 1))
            // The size is null when a group has no participants array.
            opts.add(UiSheetOption(gid, gname, gr.optJSONArray("participants")?.length(), null, false))
        }
        ctx.uiChoiceSheet("Put $who in a group", "Search groups", opts,
            "They get catch-up matches against everyone in the group.") { picked ->
            val gid = picked.key ?: return@uiChoiceSheet
            lateEntry(pid, who, gid, picked.label)
        }
    }

    /** Moves a participant to another group after confirmation: removes them
     *  from the current group, then enters them late into the picked one. */
    private fun moveSheet(pid: String, who: String, fromGroupId: String) {
        val g = groupsArr ?: return
        val opts = ArrayList<UiSheetOption>()
        for (i in 0 until g.length()) {
            val gr = g.optJSONObject(i) ?: continue
            val gid = str(gr, "id") ?: continue
            // The current group is never offered as a target.
            if (gid == fromGroupId) continue
            opts.add(UiSheetOption(gid, str(gr, "name") ?: ("Group " + (i + 1)),
                gr.optJSONArray("participants")?.length(), null, false))
        }
        ctx.uiChoiceSheet("Move $who to…", "Search groups", opts,
            "Their results in this group are removed; in the new group they play everyone.") { picked ->
            val toGid = picked.key ?: return@uiChoiceSheet
            ctx.uiConfirmSheet("Move $who to ${picked.label}?",
                "Their results in this group are removed and the others move up. In " +
                    "${picked.label} they play everyone from scratch. This can't be undone.",
                "Move", "Keep") {
                if (busy) return@uiConfirmSheet
                busy = true
                // busy is cleared before lateEntry runs, because lateEntry checks the same flag
                // and would return without adding them. If the removal is refused, nothing is
                // entered and the screen reloads.
                Api.groupRemoveParticipant(ctx, eventId, fromGroupId, pid) { r ->
                    busy = false
                    if (r is Api.Res.Err) {
                        fail(guardRefusalText(r.reason) ?: r.message)
                        refreshInPlace(); return@groupRemoveParticipant
                    }
                    lateEntry(pid, who, toGid, picked.label)
                }
            }
        }
    }

    /** Puts a participant into a group as a late entry, then refreshes. */

    private fun lateEntry(pid: String, who: String, groupId: String, groupName: String) {
        // One request at a time: a second tap while a call is in flight is dropped, not queued.
        // The flag is cleared in the callback before any follow-up, such as an undo, can start
        // another call.
        if (busy) return
        busy = true
        addToGroupWithNextStep(ctx, eventId, groupId, groupName, pid, who) { _, s ->
            busy = false
            if (s != null) fail(s)
            refreshInPlace()
        }
    }

    /** Withdraw a participant from the event, or only from one group with groupId. */
    private fun withdraw(pid: String, who: String, groupId: String? = null) {
        if (busy) return
        busy = true
        val cb: (Api.Res) -> Unit = { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    tell(if (groupId != null) "$who is out of the group." else "$who is withdrawn.")
                    refreshInPlace()
                }
                is Api.Res.Err -> {
                    // A refused group removal may offer withdrawing from the whole event instead.
                    val offered = groupId != null && offerWithdrawFromEvent(ctx, eventId, pid, who, r) {
                        refreshInPlace()
                    }
                    if (!offered) fail(guardRefusalText(r.reason) ?: r.message)
                }
            }
        }
        // Both paths share one callback. groupId picks the endpoint and the message.
        if (groupId != null) Api.groupRemoveParticipant(ctx, eventId, groupId, pid, cb)
        else Api.participantWithdraw(ctx, eventId, pid, cb)
    }

    private fun markPaid(pid: String, who: String, paid: Boolean) {
        if (busy) return
        busy = true
        Api.markPaid(ctx, eventId, pid, paid) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // Toggle confirmation with an undo that flips it back.
                    snack(if (paid) "$who has paid." else "$who is marked as not paid.",
                        0xFFF2F5F9.toInt(), "Undo") { markPaid(pid, who, !paid) }
                    refreshInPlace()
                }
                is Api.Res.Err -> fail(r.message)
            }
        }
    }

    // Marks a registration as paid or not, with the same undo toggle.
    private fun markRegPaid(uid: String, who: String, paid: Boolean) {
        if (busy) return
        busy = true
        Api.markRegistrationPaid(ctx, eventId, uid, paid) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    snack(if (paid) "$who has paid." else "$who is marked as not paid.",
                        0xFFF2F5F9.toInt(), "Undo") { markRegPaid(uid, who, !paid) }
                    refreshInPlace()
                }
                is Api.Res.Err -> fail(r.message)
            }
        }
    }

    /** Sets whether a registered player pays the junior fee; refusals are
     *  shown through juniorRefusalText instead of the raw server reason. */
    private fun markJunior(uid: String, who: String, junior: Boolean) {
        if (busy) return
        busy = true
        Api.markJunior(ctx, eventId, uid, junior) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    // Toggle confirmation with an undo that flips it back.
                    snack(if (junior) "$who pays the junior fee." else "$who pays the full fee.",
                        0xFFF2F5F9.toInt(), "Undo") { markJunior(uid, who, !junior) }
                    refreshInPlace()
                }
                is Api.Res.Err -> {
                    // A "code" field in the error body is preferred over r.reason when choosing
                    // the refusal text.
                    val code = r.body?.let { str(it, "code") } ?: r.reason
                    fail(juniorRefusalText(code, r.message))
                }
            }
        }
    }

    /** markJunior for an entry on the participant list. Same refusal texts. */
    private fun markParticipantJunior(pid: String, who: String, junior: Boolean) {
        if (busy) return
        busy = true
        Api.markParticipantJunior(ctx, eventId, pid, junior) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> {
                    snack(if (junior) "$who pays the junior fee." else "$who pays the full fee.",
                        0xFFF2F5F9.toInt(), "Undo") { markParticipantJunior(pid, who, !junior) }
                    refreshInPlace()
                }
                is Api.Res.Err -> {
                    val code = r.body?.let { str(it, "code") } ?: r.reason
                    fail(juniorRefusalText(code, r.message))
                }
            }
        }
    }

    private fun noShow(uid: String, who: String) {
        // An empty uid returns before busy is set, so nothing is sent and the flag is untouched.
        if (busy || uid.isEmpty()) return
        busy = true
        Api.markNoShow(ctx, eventId, uid) { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> { tell("$who is marked as a no-show; the seat is free."); refreshInPlace() }
                is Api.Res.Err -> fail(r.message)
            }
        }
    }

}
