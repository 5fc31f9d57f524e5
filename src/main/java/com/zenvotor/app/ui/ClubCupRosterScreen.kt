/*
 * Shows and edits one club's roster in a club competition. load fetches the competition roster and
 * then the club's member list, storing both in fields. fill keeps only this club's entries, counts
 * the active main players and substitutes against the number of games, and draws one section for
 * each kind, with per-player actions. Adding a player, switching a player's kind and removing a
 * player all go through act. act lets one request run at a time, then shows a message and reloads
 * on success.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.clubRosterAdditionsLine
import com.zenvotor.app.core.clubRosterEntryLine
import com.zenvotor.app.core.clubRosterHeadline
import com.zenvotor.app.core.clubRosterLimits
import com.zenvotor.app.core.clubRosterNeedChip
import com.zenvotor.app.core.clubRosterRemoveBody
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * One club's roster in a club competition: its main players and substitutes, how many the
 * format needs, and, while additions are open, adding club members, moving a player between
 * main and substitute, and taking one off.
 */
class ClubCupRosterScreen(
    ctx: Context,
    nav: Nav,
    private val cupId: String,
    private val clubId: String,
    private val clubName: String,
) : ApiScreen(ctx, "", "", nav) {

    override val parentTitle = "competition"
    override val showsStatus = false

    /**
     * Set from every roster answer, so a failed reload clears it to null.
     */
    private var roster: JSONObject? = null
    /**
     * Null when the club call fails; the add sheet then offers nobody.
     */
    private var members: JSONArray? = null
    private var busy = false

    override fun load(then: (Api.Res) -> Unit) {
        Api.clubCupRoster(ctx, cupId) { r ->
            roster = (r as? Api.Res.Ok)?.json
            // A roster failure ends load here without fetching members; a failed member fetch does
            // not fail the screen.
            if (r !is Api.Res.Ok) { then(r); return@clubCupRoster }
            Api.club(ctx, clubId) { rc ->
                members = (rc as? Api.Res.Ok)?.json?.optJSONArray("members")
                then(r)
            }
        }
    }

    override fun fill(into: LinearLayout, ok: Api.Res.Ok): String? {
        // Reads the stored roster rather than ok, although both come from the same answer.
        val j = roster ?: return null
        val all = j.optJSONArray("roster") ?: JSONArray()
        // The roster covers every club in the competition, so only entries whose clubId matches
        // this club are kept.
        val entries = (0 until all.length()).mapNotNull { all.optJSONObject(it) }.filter { it.str("clubId") == clubId }
        // An entry counts as active unless "active" is explicitly false; inactive entries are
        // still listed below but not counted.
        val active = entries.filter { it.optBoolean("active", true) }
        val main = active.count { it.str("kind") == "main" }
        val subs = active.count { it.str("kind") == "substitute" }
        // Fallbacks when a field is missing: 6 games, not editable, additions open, before
        // schedule.
        val games = j.optInt("games", 6)
        val canEdit = j.optBoolean("canEdit", false)
        val open = j.optBoolean("additionsOpen", true)
        val beforeSchedule = j.optBoolean("beforeSchedule", true)

        into.addView(ctx.dsPageTitle("Roster", clubName))
        into.addView(ctx.row(0, ctx.dp(10)).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ctx.label(clubRosterHeadline(main, subs, games), 15f, 0xFFF2F5F9.toInt(), bold = true), LinearLayout.LayoutParams(0, -2, 1f))
            val (chip, tone) = clubRosterNeedChip(main, games)
            addView(ctx.uiStatusChip(chip, tone))
        }, gap(16))
        // A JSON null limit is passed on as null rather than as optInt's 0, and the line is
        // skipped when clubRosterLimits returns null.
        clubRosterLimits(if (j.isNull("mainMax")) null else j.optInt("mainMax"), if (j.isNull("subsMax")) null else j.optInt("subsMax"))
            ?.let { into.addView(ctx.label(it, 13.5f, 0x99FFFFFF.toInt()), gap(6)) }
        // The pair gives the text and whether additions are closed; closed text is drawn in amber.
        clubRosterAdditionsLine(open, if (j.isNull("closeAtRound")) null else j.optInt("closeAtRound"))?.let { (text, closed) ->
            into.addView(ctx.label(text, 13.5f, if (closed) 0xFFE0A800.toInt() else 0x99FFFFFF.toInt()), gap(6))
        }

        // These lists come from entries, not active, so inactive players appear in their section
        // too.
        for ((kind, head) in listOf("main" to "Main players", "substitute" to "Substitutes")) {
            val list = entries.filter { it.str("kind") == kind }
            into.addView(ctx.dsCountHead(head, list.size))
            if (list.isEmpty()) into.addView(ctx.label("Nobody yet.", 13.5f, 0x52FFFFFF))
            // The first row of a section has no top gap and each later one gets 8dp.
            list.forEachIndexed { i, e -> into.addView(entryRow(e, canEdit, beforeSchedule), gap(if (i == 0) 0 else 8)) }
        }
        if (canEdit && open) into.addView(ctx.createBox("Add a player") { addSheet(entries) }, gap(16))
        return ""
    }

    /**
     * Builds one player card; the status line turns amber when clubRosterEntryLine flags the
     * player as waiting.
     */
    private fun entryRow(e: JSONObject, canEdit: Boolean, beforeSchedule: Boolean): View {
        val name = e.str("displayName") ?: "Player"
        val uid = e.str("userId")
        val (line, waiting) = clubRosterEntryLine(e.optBoolean("active", true), e.optBoolean("eligibleNow", true),
            parseIso(e.str("eligibleFrom")), e.str("endReason"))
        return ctx.row(0, ctx.dp(12)).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ctx.dp(64)
            setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(4), ctx.dp(10))
            background = ctx.dsGlass(16)
            addView(ctx.markSquare(name, 40, 20, e.str("avatarUrl")))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(ctx.label(name, 15f, 0xFFF2F5F9.toInt(), bold = true).apply { maxLines = 1 })
                addView(ctx.label(line, 12f, if (waiting) 0xFFE0A800.toInt() else 0x99FFFFFF.toInt()).apply { setPadding(0, ctx.dp(2), 0, 0) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // Actions are offered only to an editor, only for a player with a user id, and only
            // while that entry is active.
            if (canEdit && uid != null && e.optBoolean("active", true)) {
                // Any kind other than "main" is treated as a substitute, so the action offered
                // moves it to main.
                val other = if (e.str("kind") == "main") "substitute" else "main"
                addView(ctx.uiOverflow(listOf(
                    (if (other == "main") "Make main player" else "Make substitute") to { setKind(uid, name, other) },
                    "Take off the roster" to { remove(uid, name, beforeSchedule) },
                ), destructive = setOf("Take off the roster")))
            }
        }
    }

    private fun addSheet(entries: List<JSONObject>) {
        // Members already on the roster and active are left out, so a member whose entry is
        // inactive can be offered again.
        val on = entries.filter { it.optBoolean("active", true) }.mapNotNull { it.str("userId") }.toSet()
        val pool = (0 until (members?.length() ?: 0)).mapNotNull { members?.optJSONObject(it) }
            .filter { it.str("userId") != null && it.str("userId") !in on }
            .map { UiPersonOption(it.str("userId"), it.str("displayName") ?: "Player", it.str("avatarUrl"), null, false, true, false) }
        ctx.uiPeopleSheet("Add a player", pool, "Every club member is on the roster.") { o ->
            val uid = o.key ?: return@uiPeopleSheet
            // New players always join as main players; they can be switched to substitute
            // afterwards.
            act("${o.name} is on the roster.") { cb -> Api.clubCupRosterAdd(ctx, cupId, clubId, uid, "main", cb) }
        }
    }

    private fun setKind(uid: String, name: String, kind: String) =
        act(if (kind == "main") "$name is a main player." else "$name is a substitute.") { cb ->
            Api.clubCupRosterKind(ctx, cupId, uid, kind, cb)
        }

    private fun remove(uid: String, name: String, beforeSchedule: Boolean) {
        // Asks before removing; the wording of the body depends on whether the schedule has been
        // made.
        ctx.uiConfirmSheet("Take $name off the roster?", clubRosterRemoveBody(name, beforeSchedule), "Take off", "Cancel") {
            act("$name is off the roster.") { cb -> Api.clubCupRosterRemove(ctx, cupId, uid, cb) }
        }
    }

    /** Runs one change at a time; on success tells [done] and reloads, else shows the error. */
    private fun act(done: String, call: ((Api.Res) -> Unit) -> Unit) {
        // A tap while a change is pending is ignored without any message.
        if (busy) return
        busy = true
        call { r ->
            busy = false
            when (r) {
                is Api.Res.Ok -> { snack(done); reload() }
                is Api.Res.Err -> snack(r.message, 0xFFF87171.toInt())
            }
        }
    }

    private fun gap(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(top) }
}
