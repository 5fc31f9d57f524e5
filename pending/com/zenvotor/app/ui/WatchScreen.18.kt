package com.zenvotor.app.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.core.LegRound
import com.zenvotor.app.core.LegVisit
import com.zenvotor.app.core.PDart
import com.zenvotor.app.core.ScoreboardLayout
import com.zenvotor.app.core.editableVisits
import com.zenvotor.app.core.inkGap
import com.zenvotor.app.core.pairVisitsIntoRounds
import com.zenvotor.app.core.playedBoxHeight
import org.json.JSONObject

class WatchScreen : Screen() {

    private var live: JSONObject? = null
    private var padOpen = false
    private var typed = ""
    private var padNote: String? = null
    private var pendingFrom: Int? = null
    private var pendingDim = false
    private var askDarts: List<Int> = emptyList()

    /** A dart together with its key and the expected state. */
    private class PdKey(val dart: PDart, val key: String, val expect: JSONObject?)

    /** A visit to send again: its side, leg, total and optional dart. */
    private data class RedoVisit(val side: Int, val legKey: String, val total: Int, val dart: Int? = null)

    // ---- the leg card: a centred THIS LEG title above one glass box holding
    // the played rows and the current row
    private fun legCard(layout: ScoreboardLayout, m: JSONObject, side: Int): View {
        // only this leg's visits
        val visits = m.optJSONArray("currentLegVisits")?.let { a ->
            buildList {
                for (i in 0 until a.length()) {
                    // Entries that are not objects are skipped. A missing visitNumber falls back
                    // to the 1-based array position.
                    val o = a.optJSONObject(i) ?: continue
                    add(LegVisit(
                        o.optInt("visitNumber", i + 1),
                        if (o.isNull("player1Score")) null else o.optInt("player1Score"),
                        if (o.isNull("player2Score")) null else o.optInt("player2Score"),
                        o.optBoolean("isCurrent", false)))
                }
            }
        } ?: emptyList()
        val rounds = visits.pairVisitsIntoRounds()
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // THIS LEG, centred above the box
        col.addView(text("THIS LEG", layout.legTitle, 0xFF8A94AD.toInt(), 700).apply {
            letterSpacing = 0.15f
            gravity = Gravity.CENTER
            setPadding(0, dpOf(inkGap(layout.scale * 18.0, 0.0, layout.legTitle)), 0,
                dpOf(inkGap(layout.scale * 12.9, layout.legTitle, 0.0)))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        // the glass box that holds the rows
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.dsGlass(13)
            setPadding(0, dpOf(layout.scale * 11.0), 0, dpOf(8.7 * layout.scale))
        }
        col.addView(box, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // With no rounds the box shows a placeholder line instead of the played and live rows.
        if (rounds.isEmpty()) {
            box.addView(text("Nobody has thrown in this leg yet.",
                0.95 * layout.legTitle, 0xFF8A94AD.toInt(), 500).apply {
                gravity = Gravity.CENTER
                setPadding(ctx.dp(12), 0, ctx.dp(12), dpOf(layout.rowHeight * 0.4))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
            // No throws yet this leg: still let a visit be entered.
            if (mayScore && side != 0 && !padOpen) box.addView(
                uiSecondary(ctx, "Enter a visit  →") { padOpen = true; typed = ""; askDarts = emptyList(); redraw() },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    // The entry button keeps a 12dp inset on the sides and bottom so it stays
                    // inside the rounded glass box.
                    leftMargin = ctx.dp(12); rightMargin = ctx.dp(12)
                    bottomMargin = ctx.dp(12)
                })
        } else {
            val played = rounds.filter { !it.isCurrent }
            if (played.isNotEmpty()) {
                // the played rows scroll inside a fixed-height viewport
                val pBox = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    background = flat(ctx.dpf(11), 0x12FFFFFF, 0)
                }
                // Dividers go only between rows, never above the first one.
                played.forEachIndexed { i, r ->
                    if (i > 0) pBox.addView(View(ctx).apply { setBackgroundColor(
                        0xFF182835.toInt()) },
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            Math.max(1, ctx.dp(0.5))))
                    pBox.addView(legRow(layout, r, side))
                }
                // The scroll view hides bars, fading edges and overscroll glow so the played rows
                // read as part of the box. The scroll to the newest row is posted because pBox has
                // no height until layout has run.
                val scroll = ScrollView(ctx).apply {
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                    isVerticalFadingEdgeEnabled = false
                    overScrollMode = View.OVER_SCROLL_NEVER
                    addView(pBox, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT))
                }
                // start scrolled to the newest row at the bottom
                scroll.post { scroll.scrollTo(0, pBox.height) }
                // The viewport height adds one divider per gap between visible rows, so the
                // dividers do not eat into row space. For example, if playedBoxHeight covers 3
                // rows, visRows is 3 and divPx is two dividers of at least 1px each.
                val visRows = Math.round(playedBoxHeight(layout, played.size) / layout.rowHeight).toInt()
                val divPx = Math.max(1, ctx.dp(0.5)) * Math.max(0, visRows - 1)
                box.addView(scroll, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpOf(playedBoxHeight(layout, played.size)) + divPx))
            }
            // the current row, if any
            val cur = rounds.find { it.isCurrent }
            // The current row is passed the active side so its throwing cell shows the dart-turn
            // marker.
            if (cur != null) box.addView(legRow(layout, cur, totalSides = side))
        }
        return col
    }

    private fun legRow(layout: ScoreboardLayout, r: LegRound, totalSides: Int): View {
        val side = totalSides
        // Tapping the live row opens the pad, or notes that nobody is at the board.
        val row = hrow(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            if (r.isCurrent && mayScore) {
                isClickable = true
                setOnClickListener {
                    // Side 0 means nobody is at the board, so only the note is shown. Otherwise
                    // the note is cleared and the pad opens with empty input and no dart prompts.
                    padNote = if (side == 0) "Nobody is at the board right now." else null
                    if (side != 0) { padOpen = true; typed = ""; askDarts = emptyList() }
                    redraw()
                }
            }
        }
        // the live row is taller, inset and outlined
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpOf(layout.rowHeight)).apply {
            if (r.isCurrent) {
                row.background = boardFill(
                    ctx, 14.0f,
                    0xFF01231E.toInt(), 0xFF01231E.toInt(), 0xFF00E68A.toInt(),
                    2.0f, true)
                // The live row is 1.21 times a played row and is inset on both sides, so its
                // outline sits inside the glass box.
                height = dpOf(layout.rowHeight * 1.21)
                leftMargin = dpOf(layout.scale * 6.4)
                rightMargin = dpOf(layout.scale * 6.4)
                topMargin = 0
            }
        }
        // which entry-order visits may be edited
        val sides = if (r.isCurrent) emptyList() else legSides()
        // In an event match every entry-order visit may be edited. Otherwise editableVisits
        // decides which ones may be.
        val editable = if (eventMatch) sides.indices.toSet() else editableVisits(sides)
        val o1 = r.order1
        val o2 = r.order2
        // visits from the pending edit on are still being sent: they can't be
        // edited, and when dimmed the round number reads "sending"
        val pend = pendingFrom
        // A negative entry order means this slot has no visit to edit. Visits at or after
        // pendingFrom are still being sent, so they stay locked. They are only dimmed while
        // pendingDim is set.
        val p1Other = pend != null && !r.isCurrent && o1 >= 0 && o1 >= pend
        val p2Other = pend != null && !r.isCurrent && o2 >= 0 && o2 >= pend
        val p1Send = p1Other && pendingDim
        val p2Send = p2Other && pendingDim
        val p1 = scoreCell(layout, r.p1, r.isCurrent && side == 1, left = true)
        if (p1Send) p1.alpha = 0.5f
        if (mayEdit() && !r.isCurrent && !p1Other && o1 >= 0 && editable.contains(o1))
            p1.run { isClickable = true; setOnClickListener { startEdit(o1, r.p1) } }
        row.addView(p1, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        // the round number sits in the centre
        val num = when {
            // Either side sending replaces the round number with "sending", even if the other cell
            // is not dimmed.
            p1Send || p2Send -> text("sending", 0.85 * layout.statLabel, 0xFF8A94AD.toInt(), 600)
                .apply { gravity = Gravity.CENTER; maxLines = 1 }
            else -> number(r.number.toString(),
                if (r.isCurrent) layout.throwNumber * 1.2 else layout.throwNumber,
                if (r.isCurrent) 0xFF00E68A.toInt() else 0xFF8A94AD.toInt()).apply { gravity = Gravity.CENTER }
        }
        row.addView(num, LinearLayout.LayoutParams(dpOf(layout.throwNumber * 2.3), LinearLayout.LayoutParams.MATCH_PARENT))
        // solo practice has a single score: no second player cell
        if (!isSoloPractice(live)) {
            val p2 = scoreCell(layout, r.p2, r.isCurrent && side == 2, left = false)
            if (p2Send) p2.alpha = 0.5f
            if (mayEdit() && !r.isCurrent && !p2Other && o2 >= 0 && editable.contains(o2))
                p2.run { isClickable = true; setOnClickListener { startEdit(o2, r.p2) } }
            row.addView(p2, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        row.layoutParams = params
        return row
    }

    /** One score slot; on the live row the throwing side also shows the
     * dart-turn marker beside its score. */
    private fun scoreCell(layout: ScoreboardLayout, value: Int?, dart: Boolean, left: Boolean): View {
        // When the marker is shown, the outer padding shrinks from 1.15 to 0.55 of the score size
        // to leave room for it.
        val padX = dpOf(layout.throwScore * (if (dart) 0.55 else 1.15))
        val cell = hrow(ctx).apply {
            gravity = (if (left) Gravity.START else Gravity.END) or Gravity.CENTER_VERTICAL
            setPadding(if (left) padX else 0, 0, if (left) 0 else padX, 0)
        }
        val num = number(value?.toString() ?: "—", layout.throwScore, 0xFFF2F5F9.toInt())
        val triple = DartTurnView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                dpOf(layout.throwScore * 1.28), dpOf(layout.throwScore * 0.73))
        }
        // On the left cell the marker sits before the score, and on the right cell it sits after.
        // The 0.55 padding always lies between marker and score.
        if (dart && left) { cell.addView(triple); num.setPadding(dpOf(layout.throwScore*0.55), 0, 0, 0); cell.addView(num) }
        else if (dart) { num.setPadding(0, 0, dpOf(layout.throwScore*0.55), 0); cell.addView(num); cell.addView(triple) }
        else { cell.addView(num) }
        return cell
    }

    // ---- helpers

    private fun dpOf(v: Double): Int = ctx.dp(v.toFloat())

    /** A row whose children are not aligned by baseline. */
    private fun hrow(ctx: Context, padPx: Int = 0, gapPx: Int = 0) = ctx.row(padPx, gapPx)
        .apply { isBaselineAligned = false }

    /** [weight] of 700 or more uses the strong face, anything lighter the medium one. */
    private fun text(s: String, sizeDp: Double, color: Int, weight: Int): TextView =
        TextView(ctx).apply {
            text = s; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp.toFloat())
            this.typeface = if (weight >= 700) Fonts.strong else Fonts.medium
            // Without font padding the text box matches the glyphs, so the inkGap padding above
            // sets the visible gap.
            includeFontPadding = false
        }

    private fun number(s: String, sizeDp: Double, color: Int): TextView =
        TextView(ctx).apply {
            text = s; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp.toFloat())
            typeface = Fonts.bold
            // Tabular figures keep every digit the same width, so scores do not shift as they
            // change.
            paint.fontFeatureSettings = "tnum"; letterSpacing = -0.02f; includeFontPadding = false
        }

    /** Height in dp of the pad at a given key size: per-dart is 52 + 7 scaled
     * keys + 44 + 40; numeric is 5 keys + 93. */
    private fun dockPadDp(keyDp: Double, perDart: Boolean): Double = if (perDart) {
        // For example, a 60dp key gives 52 + 327.6 + 44 + 40 = 463.6 per dart, and 5 × 60 + 93 =
        // 393 numeric.
        52 + 7 * keyDp * 0.78 + 44 + 40
    } else 5 * keyDp + 93

    /** Whether [remaining] lies in 2..200. */
    private fun leftAllowed(remaining: Int) = remaining in 2..200

    /**
     * At scale 1 this is 62 + 179.2 = 241.2.
     */
    private fun legBlockDp(scale: Double): Double = 62 * scale + scale * 56 * 3.2

}
