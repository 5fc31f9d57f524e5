package com.zenvotor.app.ui

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvotor.app.core.LegVisit
import com.zenvotor.app.core.PDart
import com.zenvotor.app.core.ScoreboardLayout
import com.zenvotor.app.core.editedVisitStart
import com.zenvotor.app.core.openedInQuestion
import com.zenvotor.app.core.padCurrentRowHeight
import com.zenvotor.app.core.padKeyHeightPx
import com.zenvotor.app.core.pairVisitsIntoRounds
import com.zenvotor.app.core.visitStartInLeg
import org.json.JSONObject
import java.util.Locale

internal class WatchScreen(
    private val practice: WatchPractice?,
    private val online: Boolean,
    private val tablet: Boolean,
) : Screen() {

    // Score-entry pad. `editing` holds the visit being corrected; null while entering a new visit.
    private var typed = ""
    private var busy = false
    private var editing: Int? = null
    private var askOpened = false
    private var openedAnswer: Boolean? = null
    private var askDarts: List<Int> = emptyList()
    private val pdDarts = ArrayList<PDart>()
    private val pdRecorded = ArrayList<PDart>()
    private var pdSide = 0
    private var padRemaining = 0
    // LEFT toggle: the field takes the score left rather than the visit score. It drops back to the
    // visit-score default when the side changes, a visit is being edited or the remaining doesn't allow it.
    private var leftMode = false
    private var leftSide = 0
    // The sheet holding the keypad; its height sizes the keys.
    private var sheet: ScrollView? = null
    // Parts of the current pad; null when it has none.
    private var padField: TextView? = null
    private var padHint: TextView? = null
    private var padEnter: TextView? = null
    // Enter's default background and typeface, read before styleEnter restyles it.
    private var padEnterBg: Drawable? = null
    private var padEnterFace: Typeface? = null
    private var padNote: String? = null

    // Builds the score-entry panel for `side`; it is docked when `dockKeyPx` > 0.
    private fun inputPanel(layout: ScoreboardLayout, m: JSONObject, side: Int, dockKeyPx: Int): View {
        val docked = dockKeyPx > 0

        // The remaining score comes from the board; while editing, from the start of the edited visit.
        val fromBoard = m.optInt(if (side == 2) "remainingP2" else "remainingP1", 0)
        val ev = editing
        // While editing, the start of the edited visit comes from the board remainings first. The
        // leg's starting score is used only in an event match. Otherwise it falls back to the
        // board value.
        val remaining = if (ev != null) {
            editedVisitStart(
                legSides(),
                legScores(),
                ev,
                m.optInt("remainingP1", 0),
                m.optInt("remainingP2", 0)
            )
                ?: visitStartInLeg(legSides(), legScores(), ev, m.optInt("startingScore", 0))
                    ?.takeIf { getEventMatch() }
                ?: fromBoard
        } else fromBoard
        padRemaining = remaining

        // LEFT is cleared against the remaining just worked out, so an edit or a remaining that
        // rules it out drops back to visit-score entry before the field is drawn.
        if (leftSide != side || editing != null || !leftAllowed(remaining)) leftMode = false
        leftSide = side

        val pad = LinearLayout(getCtx())
        pad.setOrientation(LinearLayout.VERTICAL)
        pad.setBackground(boardFill(getCtx(), 13f, 0xFF040C13.toInt(), 0xFF030B11.toInt(), 0xFF00E68A.toInt(), 2f, true))
        // Docked padding is in fixed dp. Otherwise it follows layout.scale.
        if (docked) pad.setPadding(dp(getCtx(), 12), dp(getCtx(), 10), dp(getCtx(), 12), dp(getCtx(), 10)) else pad.setPadding(dpOf(layout.scale * 12.0), dpOf(layout.scale * 10.0), dpOf(layout.scale * 12.0), dpOf(layout.scale * 10.0))

        // Header: whose throw it is, plus a close button off the tablet.
        val r = getCtx().hrow(0, 0).apply { gravity = Gravity.CENTER_VERTICAL }
        val throwerName = pairThrowerName(m.optJSONObject(if (side == 2) "player2" else "player1"))
        r.addView(
            text(if (throwerName != null) "${throwerName.uppercase(Locale.ROOT)} THROWS" else "THIS LEG", layout.legTitle, if (throwerName != null) 0xFF00E68A.toInt() else 0xFF8A94AD.toInt(), 700).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END; letterSpacing = 0.15f; gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(0, -2, 1f)
        )
        if (!this.tablet) r.addView(text("✕", layout.legTitle * 1.15, 0xFF8A94AD.toInt(), 700).apply {
            gravity = Gravity.CENTER
            setPadding(dp(getCtx(), 10), dp(getCtx(), 4), dp(getCtx(), 2), dp(getCtx(), 4))
            isClickable = true; setOnClickListener { closePad() }
        }, LinearLayout.LayoutParams(-2, -2))
        // When docked with no thrower name, the whole header, close button included, is left out.
        if (!docked || throwerName != null) pad.addView(r, LinearLayout.LayoutParams(-1, -2))

        // The current round of this leg (or the last one), shown only when not docked.
        val visits = m.optJSONArray("currentLegVisits")
        val rounds = pairVisitsIntoRounds(buildList {
            if (visits != null) for (i in 0 until visits.length()) {
                val v = visits.optJSONObject(i) ?: continue
                // isNull is checked first so a missing score stays null and shows "—" rather than
                // 0. A visit with no number takes its position plus one.
                add(
                    LegVisit(
                        v.optInt("visitNumber", i + 1),
                        if (v.isNull("player1Score")) null else v.optInt("player1Score"),
                        if (v.isNull("player2Score")) null else v.optInt("player2Score"),
                        v.optBoolean("isCurrent", false)
                    )
                )
            }
        })
        // Prefers the last round flagged current, else the last round. An empty leg shows no row.
        val cur = rounds.lastOrNull { it.isCurrent } ?: rounds.lastOrNull()
        if (cur != null && !docked) {
            val r = getCtx().hrow(0, 0).apply { gravity = Gravity.CENTER_VERTICAL; background = flat(dpf(getCtx(), 11), 0x12FFFFFF, 0) }
            val p1sc = cur.p1?.toString() ?: "—"
            r.addView(
                number(p1sc, layout.throwScore * 0.8, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(0, -1, 1f)
            )
            r.addView(
                number("${cur.number}", layout.throwNumber, if (cur.isCurrent) 0xFF00E68A.toInt() else 0xFF8A94AD.toInt()).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(dpOf(layout.throwNumber * 2.3), -1)
            )
            val p2sc = cur.p2?.toString() ?: "—"
            r.addView(
                number(p2sc, layout.throwScore * 0.8, 0xFFF2F5F9.toInt()).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(0, -1, 1f)
            )
            // The turn marker is flipped for side 1.
            r.addView(DartTurnView(getCtx()).apply { rotation = if (side == 1) 180f else 0f }, LinearLayout.LayoutParams(dpOf(layout.throwScore * 1.1), dpOf(layout.throwScore * 0.6)).apply { gravity = Gravity.CENTER_VERTICAL; rightMargin = dp(getCtx(), 8) })
            pad.addView(r, LinearLayout.LayoutParams(-1, dpOf(padCurrentRowHeight(layout))).apply { topMargin = dpOf(layout.scale * 8.0) })
        }

        // Reset the per-dart visit when this keypad opens for a different side.
        if (pdSide != side) { pdResetVisit(); pdSide = side }
        val pd = perDart(m, side)

        // The per-visit / per-dart choice is offered offline, for a non-bot side, while nothing is pending.
        val botSide = this.practice?.botSide ?: 0
        // With no practice, botSide is 0, so neither side 1 nor side 2 is excluded. Off the tablet
        // the choice also hides once digits are typed.
        val seg = if (!this.online && side != botSide && this.editing == null && this.askDarts.isEmpty() && this.pdDarts.isEmpty() && this.pdRecorded.isEmpty() && (this.tablet || this.typed.isEmpty())) {
            uiSegment(getCtx(), listOf("Per visit", "Per dart"), if (pd) 1 else 0) { v ->
                typed = ""; setInputMode(side, v == 1)
            }
        } else null
        // When docked in per-visit mode, the segment goes beside the field further down instead of
        // here.
        if (seg != null && (!docked || pd)) {
            pad.addView(seg, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpOf(layout.scale * 8.0) })
        }

        // Cleared on every build. The per-visit path below sets them again.
        padField = null
        padHint = null
        padEnter = null
        if (pd) {
            perDartPad(pad, layout, side, dockKeyPx)
            return pad
        }

        val typedNum = typed.toIntOrNull()
        val ok = typedOk()
        // Docked, the key height in px is turned into dp and scaled. For example, 100 px at
        // density 2.5 is 40 dp, giving a field size of 24.8.
        val fieldSize = if (docked) (dockKeyPx / getCtx().resources.displayMetrics.density).toDouble() * 0.62 else layout.remaining * 0.52
        val field = number(fieldText(), fieldSize, if (!ok) 0xFFF87171.toInt() else 0xFFF2F5F9.toInt()).apply {
            gravity = Gravity.CENTER
            background = flat(dpf(getCtx(), 12), T.alpha(fieldInk(), 0.07), if (ok) fieldInk() else 0xFFF87171.toInt(), dp(getCtx(), 1.5))
        }
        // Amber marks LEFT mode only for a valid entry. An invalid one stays red.
        if (leftMode && ok) field.setTextColor(0xFFFBBF24.toInt())
        padField = field
        if (docked) {
            val row = getCtx().hrow(0, dp(getCtx(), 8)).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(field, LinearLayout.LayoutParams(0, dockKeyPx, 1.6f))
            if (seg != null) row.addView(seg, LinearLayout.LayoutParams(0, -2, 1f))
            pad.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(getCtx(), 4) })
        } else {
            pad.addView(field, LinearLayout.LayoutParams(-1, dpOf(layout.scale * 46.0)).apply { topMargin = dpOf(layout.scale * 8.0) })
        }

        val hintText = padHintText()
        // A blank hint becomes one space so the line keeps its height and the keys below don't
        // shift.
        val hint = text(if (hintText.isEmpty()) " " else hintText, if (docked) 13.5 else layout.statLabel * 0.92, if (ok) 0xFF8A94AD.toInt() else 0xFFF87171.toInt(), 600).apply {
            gravity = Gravity.CENTER
            maxLines = 1
            setPadding(0, dp(getCtx(), 4), 0, 0)
        }
        padHint = hint
        pad.addView(hint, LinearLayout.LayoutParams(-1, -2))

        // Before the sheet is laid out its height reads as 0, and padKeyHeightPx has to cope with
        // that.
        val keyH = if (docked) dockKeyPx else padKeyHeightPx(
            sheet?.height ?: 0,
            dpOf(layout.scale * 168.0 + padCurrentRowHeight(layout)) + dpOf(layout.scale * 119.7),
            dpOf(layout.scale * 30.0),
            dpOf(46.0 * layout.scale)
        )

        // Yes submits the typed score. No submits 0, matching the note shown below the buttons.
        if (askOpened && typedNum != null) {
            // Whether the visit opened the leg.
            pad.addView(text(openedInQuestion(liveInMode(m)).uppercase(Locale.ROOT), layout.statLabel, 0xFF00E68A.toInt(), 700).apply {
                letterSpacing = 0.08f; gravity = Gravity.CENTER
                setPadding(0, dp(getCtx(), 10), 0, dp(getCtx(), 6))
            }, LinearLayout.LayoutParams(-1, -2))
            val row = getCtx().hrow(0, dp(getCtx(), 8))
            for ((label, yes) in listOf("Yes" to true, "No" to false)) {
                val btn = uiSecondary(getCtx(), label) {
                    // The question is cleared before submitting so a redraw doesn't ask again.
                    askOpened = false
                    openedAnswer = yes
                    submitVisit(if (yes) typedNum else 0, null)
                }
                btn.minHeight = 0
                if (yes) {
                    btn.background = flat(dpf(getCtx(), 12), T.alpha(0xFF00E68A.toInt(), 0.16), 0xFF00E68A.toInt())
                    btn.setTextColor(0xFF00E68A.toInt())
                }
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                // Answer buttons are two key-heights tall.
                row.addView(btn, LinearLayout.LayoutParams(0, keyH * 2, 1f))
            }
            pad.addView(row, LinearLayout.LayoutParams(-1, -2))
            pad.addView(text(if (liveInMode(m) == "master")
                "No — the visit scores 0 until a double, treble or the bull."
            else "No — the visit scores 0 until a double.", 13.5, 0xFF8A94AD.toInt(), 600).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(getCtx(), 6), 0, 0)
            }, LinearLayout.LayoutParams(-1, -2))
        } else if (askDarts.isNotEmpty() && typedNum != null) {
            // Which dart of the visit finished the leg.
            pad.addView(text("WHICH DART FINISHED IT?", layout.statLabel, 0xFF00E68A.toInt(), 700).apply {
                letterSpacing = 0.08f; gravity = Gravity.CENTER
                setPadding(0, dp(getCtx(), 10), 0, dp(getCtx(), 6))
            }, LinearLayout.LayoutParams(-1, -2))
            val row = getCtx().hrow(0, dp(getCtx(), 8))
            for (n in askDarts) {
                // Submits the typed score together with the chosen dart number.
                val btn = uiSecondary(getCtx(), n.toString()) { submitVisit(typedNum, n) }
                btn.minHeight = 0
                btn.background = flat(dpf(getCtx(), 12), T.alpha(0xFF00E68A.toInt(), 0.16), 0xFF00E68A.toInt())
                btn.setTextColor(0xFF00E68A.toInt())
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                row.addView(btn, LinearLayout.LayoutParams(0, keyH * 2, 1f))
            }
            pad.addView(row, LinearLayout.LayoutParams(-1, -2))
        } else {
            // Digit keys: four per row when docked, three otherwise.
            val cols = if (docked) 4 else 3
            // Both lists hold 12 keys, so every row fills: three rows of four docked, four rows of
            // three otherwise.
            val keys = if (docked) listOf("1", "2", "3", "⌫", "4", "5", "6", "C", "7", "8", "9", "0")
            else listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "C")
            var keyRow: LinearLayout? = null
            for ((idx, k) in keys.withIndex()) {
                // A new row starts every `cols` keys.
                if (idx % cols == 0) {
                    val newRow = getCtx().hrow(0, dp(getCtx(), 7))
                    pad.addView(newRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(getCtx(), 7) })
                    keyRow = newRow
                }
                keyRow?.addView(uiSecondary(getCtx(), k) { tapKey(k) }.apply {
                    minHeight = 0
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                    setPadding(0, 0, 0, 0)
                }, LinearLayout.LayoutParams(0, keyH, 1f))
            }
        }

        // Footer: Cancel (not docked), the LEFT/SCORE toggle and Enter.
        val footer = getCtx().hrow(0, dp(getCtx(), 8))
        // Footer keys use the docked key height when docked, else a scaled 38.
        val keyPx = if (!docked) dpOf(layout.scale * 38.0) else dockKeyPx
        if (!docked) {
            val cancel = uiSecondary(getCtx(), "Cancel") { closePad() }
            cancel.minHeight = 0
            footer.addView(cancel, LinearLayout.LayoutParams(0, keyPx, 1f))
        }
        // The toggle checks the board remaining, not the edited start. Editing hides it anyway, so
        // the two agree whenever it shows.
        if (getEventMatch() && this.editing == null && askDarts.isEmpty() && leftAllowed(fromBoard)) {
            val toggle = uiSecondary(getCtx(), if (leftMode) "SCORE" else "LEFT") {
                leftMode = !leftMode
                // The typed digits and any note are cleared because the same number would mean a
                // score left in one mode and a visit score in the other.
                typed = ""
                padNote = null
                redraw()
            }
            toggle.minHeight = 0
            if (leftMode) {
                toggle.setTextColor(0xFFFBBF24.toInt())
                toggle.background = flat(dpf(getCtx(), 12), T.alpha(0xFFFBBF24.toInt(), 0.12), 0xFFFBBF24.toInt())
            }
            footer.addView(toggle, LinearLayout.LayoutParams(0, keyPx, 0.9f))
        }
        // Shows "…" while busy.
        val enter = uiSecondary(getCtx(), if (busy) "…" else "Enter") {}
        enter.minHeight = 0
        padEnterBg = enter.background
        padEnterFace = enter.typeface
        padEnter = enter
        styleEnter(enter)
        footer.addView(enter, LinearLayout.LayoutParams(0, keyPx, 1.4f))
        pad.addView(footer, LinearLayout.LayoutParams(-1, -2).apply { topMargin = if (docked) dp(getCtx(), 7) else dpOf(layout.scale * 10.0) })
        return pad
    }

}
