package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.EntryTone
import com.zenvotor.app.core.averageRangeLabel
import com.zenvotor.app.core.balancedGroupSizes
import com.zenvotor.app.core.bracketOpensWith
import com.zenvotor.app.core.computePlayoffShape
import com.zenvotor.app.core.describeGroupSizes
import com.zenvotor.app.core.myEntryStrip
import com.zenvotor.app.core.proposeGroupCount
import com.zenvotor.app.core.shapeForFormat
import com.zenvotor.app.net.str
import org.json.JSONObject

class OfflineEventScreen(val ctx: Context) : ApiScreen() {

    /** The signed-in user; null when logged out. */
    private var me: String? = null

    /** My sign-up row, or null if I'm not signed up. */
    private var myReg: JSONObject? = null

    /** The sign-up note: my entry strip when I'm in, otherwise what signing up looks like right now. */
    private fun entryNote(into: LinearLayout, e: JSONObject) {
        // Nothing is shown when logged out or once the event is decided.
        if (me == null || decided(e)) return
        val already = amIIn()
        if (already != null) {
            // Already signed up: show the entry strip instead.
            inStrip(into, already)
            return
        }
        // While a seat is pending, no note is shown at all.
        if (awaitingSeat()) return

        val open = str(e, "registrationStatus") == "open"
        val line: String? = if (open) {
            avgBlock(e)
        } else null
        // An average-window line from avgBlock replaces the seat count. It only exists while
        // sign-ups are open, so closed events always get the status sentence.
        val note = line ?: when (!open) {
            // Sign-ups not open.
            true -> "Sign-ups are ${humanEnum(str(e, "registrationStatus")).lowercase()} — nobody can join right now."
            // Open: say how many seats are left.
            else -> when (val left = seatsLeft(e)) {
                null -> "No seat limit on this event."
                else -> if (left > 0 && e.optBoolean("waitlistEnabled", false)) {
                    val seats = if (left == 1) "seat" else "seats"
                    "$left $seats left. After that it's the waiting list."
                } else if (left > 0) {
                    val seats = if (left == 1) "seat" else "seats"
                    "$left $seats left, and there's no waiting list after them."
                } else {
                    if (e.optBoolean("waitlistEnabled", false)) {
                        "All ${seatCap(e)} seats are taken. You'll be told if one frees up."
                    } else {
                        "All ${seatCap(e)} seats are taken, and this event has no waiting list."
                    }
                }
            }
        }

        // Lock icon unless sign-up is open with no average window to mention.
        val locked = !(open && line == null)
        val row = ctx.glRow(
            if (locked) R.drawable.ic_lock else R.drawable.ic_people,
            if (locked) GL.SLATE else 0xFF9B6BFF.toInt(),
            note,
            chevron = false,
        ).glLines(3)
        into.addView(ctx.glGroup(listOf(row)), gap(16))
    }

    /** Limits the title and subtitle lines of the first vertical text column in a row. */
    private fun LinearLayout.glLines(title: Int, sub: Int = 3): LinearLayout {
        // Only the first vertical column is changed: child 0 is treated as the title and child 1
        // as the subtitle. Later columns are left as they are.
        for (i in 0 until childCount) {
            val column = getChildAt(i) as? LinearLayout
            if (column == null || column.orientation != LinearLayout.VERTICAL) continue
            (column.getChildAt(0) as? TextView)?.maxLines = title
            (column.getChildAt(1) as? TextView)?.maxLines = sub
            break
        }
        return this
    }

    /** The card shown when I'm signed up: status, waiting-list place and a cancel action. */
    private fun inStrip(into: LinearLayout, already: String) {
        val reg = myReg
        // A missing or null position, or one of zero or below, means no waiting-list place is
        // shown.
        val waitingAt = if (reg != null && !reg.isNull("waitlistPosition")) {
            reg.optInt("waitlistPosition").takeIf { it > 0 }
        } else null
        val strip = myEntryStrip(already, waitingAt)
        // Any tone other than IN gets the waiting card and the strip's own title.
        val inside = strip.tone == EntryTone.IN
        val card = ctx.uiToneCard(if (inside) UiCardTone.ACCENT else UiCardTone.WAITING)
        card.setPadding(ctx.dp(14), ctx.dp(14), ctx.dp(14), ctx.dp(14))
        val title = if (inside) "You're in" else strip.title
        val sub = strip.sub.replaceFirstChar { it.uppercase() }
        card.addView(meHead(inside, title, "$sub.", null))
        if (already != "at the board") {
            val cancel = ctx.dsOutlinePill("Cancel sign-up", 0xFF22D3EE.toInt()) {
                ctx.uiConfirmSheet(
                    "Cancel your sign-up?",
                    "Your seat goes to the next person on the waiting list.",
                    "Cancel sign-up",
                    "Keep",
                ) {
                    cancelMine()
                }
            }
            card.addView(cancel, LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = ctx.dp(12)
                // 62dp lines the pill up with the text column: the 48dp icon tile plus 14dp.
                leftMargin = ctx.dp(62)
            })
        }
        into.addView(card, gap(16))
    }

    /** Status icon tile, headline and one line of fact, with an optional chip at the end. */
    private fun meHead(
        inside: Boolean,
        title: String,
        sub: String,
        chip: View?,
    ): View {
        val r = ctx.row(0, ctx.dp(14))
        r.gravity = Gravity.CENTER_VERTICAL
        r.addView(
            ctx.dsIconTile(
                if (inside) R.drawable.ic_check else R.drawable.ic_clock,
                if (inside) 0xFF22D3EE.toInt() else 0xFFFCCB4F.toInt(),
                48,
                26,
            ),
            LinearLayout.LayoutParams(ctx.dp(48), ctx.dp(48)),
        )
        val lines = LinearLayout(ctx)
        lines.orientation = LinearLayout.VERTICAL
        lines.addView(ctx.label(title, 16f, if (inside) 0xFF22D3EE.toInt() else 0xFFF2F5F9.toInt(), true))
        val meta = ctx.label(sub, 13.5f, 0xFF8A94AD.toInt())
        meta.setPadding(0, ctx.dp(4), 0, 0)
        lines.addView(meta)
        r.addView(lines, LinearLayout.LayoutParams(0, -2, 1f))
        if (chip != null) r.addView(chip)
        return r
    }

    /** The "How it runs" card: format, playoff, game, boards and who can join, as icon rows. */
    private fun howItRuns(into: LinearLayout, e: JSONObject) {
        // Seat cap when set, otherwise the current sign-ups.
        val cap = seatCap(e).takeIf { it > 0 } ?: signedUpCount()
        data class Fact(val iconRes: Int, val fill: Int, val title: String, val value: String, val sub: String? = null)
        val facts = mutableListOf<Fact>()
        val fmt = shapeForFormat(str(e, "format"))
        val knockout = fmt == "playoff_only"
        // Pairs events count one entry per pair.
        val gc = e.optJSONObject("gameConfig")
        // Pairs events halve the count with integer division, so 17 seats give 8 entries.
        val boards = if (gc != null && gc.optBoolean("pairs", false)) cap / 2 else cap
        val draft = decided(e)
        // A decided event states its format plainly; otherwise it is prefixed "Planned: ".
        val lead = if (draft) "" else "Planned: "
        val legs = eveningLegs(e.optJSONObject("gameConfig"))
        val legLabel = if (legs == 1) "leg" else "legs"
        val legsPhrase = "first to $legs $legLabel"
        if (knockout) {
            val sub = "${lead}bracket, no groups · $legsPhrase"
            facts.add(Fact(R.drawable.ic_trophy, 0xFFFCCB4F.toInt(), "Format", "Knockout", sub.replaceFirstChar { it.uppercase() }))
        } else if (boards >= 3) {
            val presets = presettingsOf(e.optJSONObject("gameConfig"))
            val groups = proposeGroupCount(boards, presets.desiredGroupSize, presets.advancePerGroup)
            val sizes = describeGroupSizes(balancedGroupSizes(boards, groups))
            facts.add(
                Fact(
                    R.drawable.ic_people,
                    0xFF9B6BFF.toInt(),
                    "Format",
                    if (fmt == "groups_playoff") "Groups + playoff" else "Groups",
                    "$lead$sizes · $legsPhrase",
                ),
            )
            if (fmt == "groups_playoff") {
                // The bracket size depends only on the group count and how many advance per group.
                val shape = computePlayoffShape(groups, presets.advancePerGroup)
                facts.add(
                    Fact(
                        R.drawable.ic_trophy,
                        0xFFFCCB4F.toInt(),
                        "Playoff",
                        bracketOpensWith(shape.bracketSize).replaceFirstChar { it.uppercase() },
                        "Top ${presets.advancePerGroup} from each group go through",
                    ),
                )
            }
        }
        val gameConfig = e.optJSONObject("gameConfig")
        // With no gameConfig the comparison is false and the else branch is skipped, so no Game
        // fact is added.
        if (gameConfig?.optString("game_type") == "cricket") {
            facts.add(Fact(R.drawable.ic_dart, 0xFF22D3EE.toInt(), "Game", "Cricket", "20–15 and the bull, scored dart by dart"))
        } else if (gameConfig != null) {
            val start = gameConfig.optInt("starting_score", 0)
            val noun = mutableListOf<String>()
            if (gameConfig.has("double_in") && gameConfig.optBoolean("double_in", false)) noun.add("double in")
            // double_out defaults to true when the key is present but not a boolean. A false value
            // reads as "straight out".
            if (gameConfig.has("double_out")) noun.add(if (gameConfig.optBoolean("double_out", true)) "double out" else "straight out")
            // With no starting score and no in/out rules, no Game fact is added.
            when {
                start > 0 -> {
                    val rules = if (noun.isEmpty()) "" else " · " + noun.joinToString(" · ")
                    facts.add(Fact(R.drawable.ic_dart, 0xFF22D3EE.toInt(), "Game", start.toString() + rules))
                }
                noun.isNotEmpty() ->
                    facts.add(Fact(R.drawable.ic_dart, 0xFF22D3EE.toInt(), "Game", noun.joinToString(" · ").replaceFirstChar { it.uppercase() }))
            }
        }
        if (!knockout) facts.add(Fact(R.drawable.ic_board, 0xFF22D3EE.toInt(), "Boards", "Group number", "Your group number is your board number"))
        // Missing, null or NaN ends of the average window count as open.
        val avgMin = if (e.has("registrationAverageMin") && !e.isNull("registrationAverageMin")) e.optDouble("registrationAverageMin").takeIf { !it.isNaN() } else null
        val avgMax = if (e.has("registrationAverageMax") && !e.isNull("registrationAverageMax")) e.optDouble("registrationAverageMax").takeIf { !it.isNaN() } else null
        averageRangeLabel(avgMin, avgMax)?.let { average ->
            facts.add(Fact(R.drawable.ic_people, 0xFF9B6BFF.toInt(), "Who can join", average.removePrefix("Average ").replaceFirstChar { it.uppercase() }))
        }
        // A groups event with only one fact, such as just the Boards row, gets no card. A knockout
        // still shows a single fact.
        if (facts.size <= 1 && !knockout) return
        if (facts.isEmpty()) return
        into.addView(ctx.glSectionHead("How it runs"))
        val rows = facts.map { f ->
            ctx.glRow(f.iconRes, f.fill, f.title, f.sub, f.value, chevron = false).glLines(2).apply {
                // Rows with a subtitle align to the top so the icon stays level with the first
                // line.
                if (f.sub != null) gravity = Gravity.TOP
            }
        }
        into.addView(ctx.uiSettingCard(rows).glTone(), LinearLayout.LayoutParams(-1, -2))
    }

    /** Rounded card background, no padding, children clipped to the outline. */
    private fun LinearLayout.glTone(): LinearLayout {
        background = GradientDrawable().apply {
            cornerRadius = ctx.dpf(16)
            setColor(GL.CARD)
        }
        // Zero padding lets the rows reach the card's edges.
        setPadding(0, 0, 0, 0)
        // This clips the rows to the rounded corners, using the outline taken from the
        // GradientDrawable.
        clipToOutline = true
        return this
    }
}
