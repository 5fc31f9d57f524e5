/*
 * Builds the ladder league screen into a caller-supplied LinearLayout from one ladder JSON object,
 * in this order: standings, open challenges, recent results, a manager-only board PIN and a rules
 * line. Players and managers share the same rendering, and the viewer flags in the JSON decide
 * which action pills each row gets. Every action (challenge, cancel, enter or edit score) calls
 * Api.call and then routes the response through after(). after() passes any returned "ladder"
 * object to onLadder and shows a snackbar. draw only appends views and never clears the container.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import com.zenvotor.app.R
import com.zenvotor.app.core.ladderChallengeTargets
import com.zenvotor.app.core.ladderChallenges
import com.zenvotor.app.core.ladderPlayers
import com.zenvotor.app.core.ladderResultLine
import com.zenvotor.app.core.ladderRulesLine
import com.zenvotor.app.core.ladderScoreValid
import com.zenvotor.app.net.Api
import com.zenvotor.app.net.str
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

/**
 * The league leaderboard. The same view for players and managers:
 * managers only get extra buttons per row (score, edit, cancel).
 */
class LadderLeagueView(
    private val ctx: Context,
    private val ladderId: String,
    /** Called with the updated ladder after a successful action. */
    private val onLadder: (JSONObject) -> Unit,
) {
    /**
     * Appends every section in a fixed order. Sections with nothing to show add no header, except
     * standings, which shows an empty state instead.
     */
    fun draw(into: LinearLayout, ladder: JSONObject) {
        val players = ladderPlayers(ladder)
        // Nullable. It is compared with each player's id to find the viewer's own row, and it is
        // also used to work out which players the viewer may challenge.
        val me = str(ladder, "viewerPlayerId")
        val isManager = ladder.optBoolean("viewerManages", false)
        val challengeable = ladderChallengeTargets(ladder, me)
        // Falls back to 3 when the ladder has no legsToWin. The value feeds both the "First to N"
        // label and the score check in scoreSheet.
        val legs = ladder.optInt("legsToWin", 3)

        // --- STANDINGS ---
        into.addView(
            ctx.dsCountHead("Standings", players.size),
        )
        // The empty-state hint differs by role: managers are told where to add players, and
        // everyone else is told the organizer does it.
        if (players.isEmpty()) {
            into.addView(
                ctx.uiPartEmpty(
                    R.drawable.ic_people, "Nobody on the ladder yet",
                    if (isManager) "Add players on the website: the league page → Manage."
                    else "The organizer adds the players.",
                ),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            )
        } else {
            val rows = players.map { p ->
                val mine = p.id == me
                // The viewer's own row gets the YOU badge instead of a Challenge pill, even if its
                // id were also among the challengeable targets.
                val actions = buildList<View> {
                    if (mine) add(uiBadge(ctx, "YOU", -14494738))
                    else if (p.id in challengeable) add(dsOutlinePill(ctx, "Challenge", -14494738) {
                        challenge(p.id, p.name)
                    })
                }
                // The ladder position fills the fixed number column, and mine tints the name in
                // the highlight colour.
                line(p.position.toString(), p.name, right = actions, mine = mine)
            }
            into.addView(uiSettingCard(ctx, rows), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

        // --- OPEN CHALLENGES (and the manager's score/cancel affordances) ---
        val all = ladderChallenges(ladder)
        // Only challenges with status exactly "open" land here. Of the rest, only "played" and
        // "walkover" are shown, in the results section below.
        val open = all.filter { str(it, "status") == "open" }
        if (open.isNotEmpty()) {
            into.addView(ctx.dsCountHead("Open challenges", open.size))
            into.addView(
                uiSettingCard(ctx, open.map { c ->
                    val id = str(c, "id").orEmpty()
                    val actions = buildList<View> {
                        // Both manager pills on an open challenge: Enter score opens scoreSheet
                        // with editing=false, so it posts to /result.
                        if (isManager) add(dsOutlinePill(ctx, "Enter score", -14494738) { scoreSheet(c, legs, false) })
                        if (isManager) add(dsOutlinePill(ctx, "Cancel", -107427) {
                            // Cancel first asks for confirmation. cancel(id) runs only if the
                            // manager confirms, and "Keep" does nothing.
                            ctx.uiConfirmSheet(
                                "Cancel this challenge?",
                                "${str(c, "challenger") ?: "Player"} vs ${str(c, "defender") ?: "Player"} — nobody moves.",
                                "Cancel challenge", "Keep",
                            ) { cancel(id) }
                        })
                    }
                    val deadline = deadlineText(str(c, "deadlineAt"))
                    line(
                        null,
                        "${str(c, "challenger") ?: "Player"} vs ${str(c, "defender") ?: "Player"}",
                        sub = deadline,
                        right = actions,
                    )
                }),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            )
        }

        // --- RECENT RESULTS (manager: edit buttons; edited marks visible to all) ---
        val played = all.filter {
            // Walkovers count as results. They are sorted by the resolvedAt string, newest first,
            // which orders correctly only while timestamps share one text format. A missing
            // resolvedAt sorts as empty, so those come last. Only the first 15 are kept.
            val s = str(it, "status"); s == "played" || s == "walkover"
        }.sortedByDescending { str(it, "resolvedAt").orEmpty() }.take(15)
        if (played.isNotEmpty()) {
            into.addView(ctx.dsCountHead("Recent results", played.size))
            into.addView(
                uiSettingCard(ctx, played.map { c ->
                    val actions = buildList<View> {
                        if (isManager) add(dsOutlinePill(ctx, "Edit result", -14494738) { scoreSheet(c, legs, true) })
                    }
                    // The subline joins the parts with " · ". An edited result seen by a manager
                    // with a log might read "Edited · was 1–2". A player sees just "Edited", and
                    // an unedited result gets a null tag and so no subline.
                    val edited = c.optBoolean("edited", false)
                    // Managers also see the previous score from the edit log.
                    val tag = listOfNotNull(
                        if (edited) "Edited" else null,
                        if (isManager) editLogText(c) else null,
                    ).joinToString(" · ").ifEmpty { null }
                    line(null, ladderResultLine(c), sub = tag, right = actions)
                }),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            )
        }

        // --- BOARD PIN (manager only) ---
        if (isManager) {
            val pin = str(ladder, "boardPin")
            // The PIN row appears only for managers and only when the ladder carries a boardPin.
            if (pin != null) {
                into.addView(ctx.dsCountHead("Board PIN", null))
                // The PIN is shown in groups of three characters: "123456" becomes "123 456", and
                // "1234567" becomes "123 456 7".
                into.addView(
                    uiSettingCard(ctx, listOf(
                        line(
                            null,
                            pin.chunked(3).joinToString(" "),
                            sub = "Play a challenge on a venue board: open the ladder board on the website, enter this PIN, find your match.",
                        ),
                    )),
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
                )
            }
        }

        // --- RULES + CLOSED LINE ---
        val line2 = ctx.label(
            ladderRulesLine(ladder) + if (ladder.optBoolean("closed", false)) " · closed" else "",
            13.5f, -7695187,
        ).apply { setPadding(dp(ctx, 4), dp(ctx, 12), dp(ctx, 4), 0) }
        // The rules summary is always added last, with " · closed" appended when the ladder's
        // closed flag is true.
        into.addView(line2)
    }

    // ====================================================================
    // Rows + text.
    // ====================================================================

    /** Row: optional number · title and subline · trailing action buttons. */
    private fun line(
        num: String?,
        name: String,
        sub: String? = null,
        right: List<View> = emptyList(),
        mine: Boolean = false,
    ): View {
        val layout = row(ctx, 0, dp(ctx, 12))
        layout.gravity = Gravity.CENTER_VERTICAL
        // The minimum height keeps rows with and without a subline or pills at the same height.
        layout.minimumHeight = dp(ctx, 56)
        layout.setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
        // Results and challenges pass no number, so their title starts at the left padding instead
        // of after a 26dp column.
        if (num != null) {
            layout.addView(
                number(ctx, num, 15f, -1711276033).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(dp(ctx, 26), WRAP_CONTENT),
            )
        }
        // This column has weight 1 with zero width, so it takes all remaining space and pushes the
        // action pills to the right edge.
        layout.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                ctx.label(name, 15f, if (mine) -14494738 else -854535, true).oneLine(),
            )
            // Both null and empty sublines are skipped, so no blank gap is added under the title.
            if (!sub.isNullOrEmpty()) addView(
                ctx.label(sub, 12f, -1711276033).apply { setPadding(0, dp(ctx, 2), 0, 0) },
            )
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // Each pill is added after the text column with a 6dp left gap, in the order the caller
        // listed them.
        right.forEach { b ->
            layout.addView(b, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(ctx, 6) })
        }
        return layout
    }

    /**
     * Returns null when there is no deadline or parsing fails, and either way the row simply gets
     * no subline. SimpleDateFormat uses the device's default time zone, and Locale.ENGLISH fixes
     * the weekday and month names whatever the phone's language.
     */
    private fun deadlineText(iso: String?): String? {
        if (iso == null) return null
        return try {
            val ms = Instant.parse(iso).toEpochMilli()
            val fmt = SimpleDateFormat("EEE d MMM", Locale.ENGLISH)
            "Play by ${fmt.format(Date(ms))}"
        } catch (e: Throwable) { null }
    }

    /** Last correction entry → "was 1–2". */
    private fun editLogText(c: JSONObject): String? {
        // Each missing piece (no log, an empty log, a non-object last entry, no "from") returns
        // null. Only the last correction is described.
        val log = c.optJSONArray("editLog") ?: return null
        if (log.length() == 0) return null
        val last = log.optJSONObject(log.length() - 1) ?: return null
        val from = last.optJSONObject("from") ?: return null
        // A previous walkover reads "was W/O". When both c and d were present it reads, for
        // example, "was 2–1". Anything else reads "was —".
        return "was " + when {
            from.optString("status") == "walkover" -> "W/O"
            !from.isNull("c") && !from.isNull("d") ->
                "${from.optInt("c")}–${from.optInt("d")}"
            else -> "—"
        }
    }

    // ====================================================================
    // Actions.
    // ====================================================================

    private fun challenge(defenderPlayerId: String, name: String) {
        // The POST is sent only after the viewer confirms, with the chosen player as the defender.
        // On success, after() refreshes the ladder and names the opponent in the snackbar.
        ctx.uiConfirmSheet(
            "Challenge $name?",
            "Play the match before the deadline. A challenge not played counts as your win.",
            "Challenge", "Not now",
        ) {
            Api.call(ctx, "/ladders/$ladderId/challenges", "POST",
                JSONObject().put("defenderPlayerId", defenderPlayerId),
            ) { after(it, "Challenge sent to $name.") }
        }
    }

    private fun cancel(cid: String) {
        // Cancelling sends an empty JSON body, because the challenge id in the path is all the
        // request needs.
        Api.call(ctx, "/ladders/$ladderId/challenges/$cid/cancel", "POST", JSONObject()) {
            after(it, "Challenge cancelled.")
        }
    }

    /** Score entry (open = enter, played/walkover = edit). */
    private fun scoreSheet(c: JSONObject, legs: Int, editing: Boolean) {
        // Without a challenge id the sheet never opens, because both endpoints need the id in
        // their path.
        val cid = str(c, "id") ?: return
        val pc = str(c, "challenger") ?: "Challenger"
        val pd = str(c, "defender") ?: "Defender"
        uiFormSheet(ctx, if (editing) "Edit result" else "Enter score") { v, close ->
            v.addView(ctx.label("First to $legs", 14f, -1711276033).apply {
                setPadding(0, dp(ctx, 6), 0, 0)
            })
            v.addView(ctx.uiCaption(pc))
            val cLegs = uiInput(ctx, "Legs", InputType.TYPE_CLASS_NUMBER).apply {
                // The fields are pre-filled only when editing and when the stored value is not
                // null, so entering a new score starts with empty fields.
                if (editing && !c.isNull("challengerLegs")) setText(c.optInt("challengerLegs").toString())
            }
            v.addView(cLegs, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            v.addView(ctx.uiCaption(pd))
            val dLegs = uiInput(ctx, "Legs", InputType.TYPE_CLASS_NUMBER).apply {
                if (editing && !c.isNull("defenderLegs")) setText(c.optInt("defenderLegs").toString())
            }
            v.addView(dLegs, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            val msg = ctx.label("", 13.5f, -107427).apply { setPadding(0, dp(ctx, 8), 0, 0) }
            v.addView(msg)
            v.addView(
                uiPrimary(ctx, if (editing) "Save · places are recalculated" else "Save result") {
                    // Blank or non-numeric input becomes null, and ladderScoreValid then decides
                    // whether the pair is acceptable for this legs target.
                    val a = cLegs.text.toString().trim().toIntOrNull()
                    val b = dLegs.text.toString().trim().toIntOrNull()
                    // An invalid score shows the message inside the sheet and returns without any
                    // network call, so the sheet stays open.
                    if (!ladderScoreValid(a, b, legs)) {
                        msg.text = "One player must reach $legs legs."
                        return@uiPrimary
                    }
                    // Editing posts to /edit and new scores go to /result. The challenge id, not
                    // the form, identifies the match.
                    val path = "/ladders/$ladderId/challenges/$cid" +
                        if (editing) "/edit" else "/result"
                    // The sheet closes only on success, so after an error the entered legs stay in
                    // place for another try. after() runs in both cases.
                    Api.call(
                        ctx, path, "POST",
                        JSONObject().put("challengerLegs", a).put("defenderLegs", b),
                    ) { r ->
                        if (r is Api.Res.Ok) close()
                        after(r, if (editing) "Result corrected — places recalculated."
                            else "Result saved — the ladder is updated.")
                    }
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 16) },
            )
        }
    }

    /**
     * On success, the ladder is passed to onLadder only if the response carries a "ladder" object,
     * and the snackbar shows in any case. On error, the server's message is shown in the error
     * colour and nothing is redrawn.
     */
    private fun after(r: Api.Res, ok: String) {
        when (r) {
            is Api.Res.Ok -> {
                (r.json?.optJSONObject("ladder"))?.let(onLadder)
                ctx.windowSnack(ok)
            }
            is Api.Res.Err -> ctx.windowSnack(r.message, -495247)
        }
    }
}
