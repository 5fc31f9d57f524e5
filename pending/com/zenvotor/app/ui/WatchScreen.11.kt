package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.core.PDart
import com.zenvotor.app.core.ScoreboardLayout
import com.zenvotor.app.core.VisitInput
import com.zenvotor.app.core.bullLegText
import com.zenvotor.app.core.leftEntryError
import com.zenvotor.app.core.leftEntryTotal
import com.zenvotor.app.core.MISS_DART
import com.zenvotor.app.core.notOpenedIn
import com.zenvotor.app.core.pdartLabel
import com.zenvotor.app.core.visitInput
import com.zenvotor.app.core.visitInputText
import com.zenvotor.app.core.visitOutcomeTextModes
import com.zenvotor.app.net.str
import org.json.JSONObject

class WatchScreen(ctx: Context) : Screen(ctx) {

    // ── Live state ──
    private val tablet = Info.isTablet(ctx)
    private var live: JSONObject? = null
    private var typed = ""          // what you punched into the score field
    private var busy = false        // a visit is in flight; ignore new input
    private var leftMode = false    // the field takes what is LEFT after the visit
    private var padRemaining = 0    // the score the typed entry is checked against
    private var padField: TextView? = null     // the LIVE field/hint/enter, so a key
    private var padHint: TextView? = null      // press can repaint them without
    private var padEnter: TextView? = null     // rebuilding the whole pad
    private var padEnterBg: Drawable? = null
    private var padEnterFace: Typeface? = null
    // Per-dart live tally: the current player's already-RECORDED darts, the
    // staged darts, the pad's modifier, and the count of confirms in flight.
    private val pdRecorded = ArrayList<PDart>()
    private val pdDarts = ArrayList<PDart>()
    private var pdMod = 1
    private var pdInFlight = 0
    // The staged-dart slot the pad is editing, the dart cells, and an
    // unselected modifier key's face.
    private var pdEditSlot: Int? = null
    private val pdCells = ArrayList<TextView>()
    private var pdKeyBg: Drawable? = null
    private var pdKeyFace: Typeface? = null
    // The modifier keys (SINGLE/DOUBLE/TREBLE) from the last perDartPad.
    private val pdModKeys = ArrayList<TextView>()
    // Darts held for a pending ask; empty when no ask is active.
    private var askDarts: List<Int> = emptyList()
    // While set, the ask stays shown and Enter stays disabled.
    private var askOpened = false
    private var bullLegNumber: Int? = null

    /** The visit total the field stands for: derived from the typed LEFT
     *  value in left-mode, else the typed score; null while it does not
     *  validate. Drives the Enter button, hint and field colour. */
    private fun typedTotal(): Int? {
        val n = typed.toIntOrNull() ?: return null
        // Outside left-mode, the typed number counts only when visitInput accepts it.
        return if (leftMode) leftEntryTotal(padRemaining, n, liveDoubleOut(),
            liveOutMode()) else (if (visitInput(typed) == VisitInput.OK) n else null)
    }

    /**
     * An empty field counts as valid so it is not painted red before anything is typed.
     */
    private fun typedOk(): Boolean = typed.isEmpty() || typedTotal() != null

    private fun fieldText(): String =
        if (leftMode) "LEFT ${typed.ifEmpty { "—" }}" else typed.ifEmpty { "—" }

    private fun fieldInk(): Int = if (leftMode) 0xFFFBBF24.toInt() else 0xFF00E68A.toInt()

    /** The live hint under the field: the rule error while it does not
     *  validate, else the remaining/outcome as you type. */
    private fun padHintText(): String {
        if (leftMode) {
            val n = typed.toIntOrNull() ?: return "Type what is left after the visit."
            leftEntryError(padRemaining, n, liveDoubleOut(), liveOutMode())?.let { return it }
            // The hint shows the derived score, e.g. remaining 301 and LEFT 241 reads "= 60 · …".
            val r = padRemaining - n
            return "= $r · " + visitOutcomeTextModes(r, padRemaining, liveOutMode(), padNotOpened())
        }
        val code = visitInput(typed)
        val n = typed.toIntOrNull()
        return when {
            // Only TOO_BIG and IMPOSSIBLE show rule text. Any other input with a number shows its
            // outcome.
            code == VisitInput.TOO_BIG || code == VisitInput.IMPOSSIBLE -> visitInputText(code)
            n != null -> visitOutcomeTextModes(n, padRemaining, liveOutMode(), padNotOpened())
            else -> ""
        }
    }

    /** The in-mode's not-opened note for the current side's leg. */
    private fun padNotOpened(): String? {
        val mode = liveInMode()
        val left = padRemaining
        val live = this.live
        // With no live match, side 0 is used.
        val leg = sideLegStart(live, if (live != null) sideOf(live) else 0)
        return notOpenedIn(mode, left, leg)
    }

    private fun styleEnter(e: TextView) {
        val total = typedTotal()
        e.text = if (busy) "…" else "Enter"
        // Enter is live only with a valid total, nothing in flight and no ask pending or open.
        if (!busy && total != null && askDarts.isEmpty() && !askOpened) {
            e.background = flat(dpf(ctx, 12), 0xFF00E68A.toInt(), 0xFF00E68A.toInt())
            e.setTextColor(0xFF141005.toInt())
            e.typeface = Fonts.strong
            // In left-mode the committed total replaces the typed value.
            e.setOnClickListener {
                // Left-mode is dropped and the field is set to the committed total before
                // submitting, so it no longer reads as a LEFT value.
                if (leftMode) { leftMode = false; typed = total.toString() }
                submitVisit(total, null)
            }
        } else {
            padEnterBg?.let { e.background = it }; padEnterFace?.let { e.typeface = it }
            e.setTextColor(0x52FFFFFF)
            e.setOnClickListener(null)
        }
    }

    /** Paint only the three live pieces. Returns false when the pad's Views
     *  are missing or detached, or while an ask is showing. */
    private fun paintTyped(): Boolean {
        val f = padField ?: return false; val h = padHint ?: return false; val e = padEnter ?: return false
        // False means the live pieces cannot be repainted in place right now.
        if (!f.isAttachedToWindow || askDarts.isNotEmpty() || askOpened) return false
        val ok = typedOk()
        f.text = fieldText()
        f.setTextColor(if (!ok) 0xFFF87171.toInt() else if (leftMode) 0xFFFBBF24.toInt() else 0xFFF2F5F9.toInt())
        f.background = flat(dpf(ctx, 12), T.alpha(fieldInk(), 0.07), if (ok) fieldInk() else 0xFFF87171.toInt(), dp(ctx, 1.5))
        h.text = padHintText().ifEmpty { " " } // height stays steady under the field
        h.setTextColor(if (ok) 0xFF8A94AD.toInt() else 0xFFF87171.toInt())
        styleEnter(e)
        return true
    }

    /** The per-dart scoring pad: three dart cells on top, then the modifier
     *  keys (SINGLE · DOUBLE · TREBLE), a 20 … 1 number grid, 25 · BULL ·
     *  MISS · ⌫, a Confirm-visit button, and, off tablet, Close. */
    private fun perDartPad(
        pad: LinearLayout, lay: ScoreboardLayout, side: Int,
        // When docked, the keys size from this key height.
        dockKeyPx: Int = 0,
    ) {
        // Docked keys are 78% of the dock key height, at least 40dp. Otherwise they are scale ×
        // 44dp, clamped to 40–72dp.
        val keyD = if (dockKeyPx > 0) (dockKeyPx * 0.78).toInt().coerceAtLeast(dp(ctx, 40)) else dpOf(lay.scale * 44.0).coerceIn(dp(ctx, 40), dp(ctx, 72))
        // Dart tally row: recorded darts, then staged darts, then empty
        // slots — always three cells, kept in pdCells.
        val row = ctx.hrow(0, dp(ctx, 8)); pdCells.clear(); pdModKeys.clear()
        val editing = pdEditSlot
        val ended = pdEnded(side)
        val rec = pdRecorded.size
        repeat(3) { i ->
            val real = i < rec
            // Staged darts are offset by the recorded count, so with 1 recorded dart cell 2 shows
            // pdDarts[1].
            val d = if (real) pdRecorded[i] else pdDarts.getOrNull(i - rec)
            // While a slot is being edited, only that staged slot is highlighted. Otherwise the
            // highlight goes to the first empty cell, e.g. 1 recorded and 1 staged lights cell 2.
            // With all three cells filled no index matches, so none is lit, and none is lit once
            // the visit has ended.
            val active = editing?.let { i - rec == it } ?: (i == rec + pdDarts.size && !ended)
            val lbl = when {
                // A dart with no label shows the same dash as an empty cell.
                d == null -> "—"; pdartLabel(d) != null -> pdartLabel(d)!!; else -> "—"
            }
            val cell = number(lbl, lay.throwScore * 0.8,
                // Staged darts take the bright ink and are tappable to edit;
                // recorded and empty cells stay muted.
                if (d == null || real) 0xFF8A94AD.toInt() else 0xFFF2F5F9.toInt())
            pdCells.add(cell)
            // The slot passed on is an index into pdDarts, not a cell index.
            if (d != null && !real) cell.apply { isClickable = true; setOnClickListener { pdPickSlot(i - rec) } }
            cell.gravity = Gravity.CENTER
            cell.background = flat(dpf(ctx, 12), if (active) T.alpha(0xFF00E68A.toInt(), 0.07) else 0x12FFFFFF,
                if (active) 0xFF00E68A.toInt() else 0, if (active) dp(ctx, 1.5) else 0)
            row.addView(cell, LinearLayout.LayoutParams(0, if (dockKeyPx > 0) keyD else dpOf(lay.scale * 46.0), 1f))
        }
        // Keys lock once the visit has ended, unless a slot is being edited.
        val ended2 = ended && editing == null
        val remaining = pdRemaining(side)
        val scored = pdDarts.sumOf { it.value }
        // An outcome of -1 reads as a bust and 0 always prompts a confirm. Any other outcome
        // prompts only once the visit has ended.
        val outcome = pdOutcome(pdDarts, remaining)
        val readout = text(when {
            pdDarts.isEmpty() -> " "
            outcome == -1 -> "Bust — the visit scores 0."
            outcome == 0 -> "Scored $scored · leaves ${remaining - scored}. Confirm the visit."
            else -> "Scored $scored · leaves ${remaining - scored}." + if (ended) " Confirm the visit." else ""
        }, 13.5, if (outcome == -1) 0xFFF87171.toInt() else 0xFF8A94AD.toInt(), 600)
        readout.gravity = Gravity.CENTER; readout.maxLines = 1; readout.setPadding(0, dp(ctx, 4), 0, 0)
        pad.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpOf(lay.scale * 8.0) })
        pad.addView(readout, LinearLayout.LayoutParams(-1, -2))
        // Modifier row. On tablets a tap repaints the keys in place
        // (paintPerDart); otherwise the screen redraws.
        val modRow = ctx.hrow(0, dp(ctx, 7))
        listOf(1 to "SINGLE", 2 to "DOUBLE", 3 to "TREBLE").forEach { (v, t) ->
            val active = pdMod == v
            val key = perDartPadKey(t, active = active, enabled = !ended2) {
                // A second tap on the active DOUBLE or TREBLE drops back to SINGLE, while SINGLE
                // stays SINGLE. On tablets the keys are repainted in place, and a false from
                // paintPerDart falls back to a full redraw.
                pdMod = if (pdMod == v && v != 1) 1 else v; if (!tablet || !paintPerDart()) redraw()
            }
            // The selected modifier takes the active face.
            pdModKeys.add(key as TextView)
            // At least two of the three keys are unselected, so every build refreshes this saved
            // face.
            if (pdMod != v) { pdKeyBg = key.background; pdKeyFace = key.typeface } // an unselected key's face
            modRow.addView(key, LinearLayout.LayoutParams(0, keyD, 1f))
        }
        pad.addView(modRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        // Number grid: 20 top-left down to 1.
        for (r in 0 until 4) {
            val gridRow = ctx.hrow(0, dp(ctx, 7))
            for (c in 0 until 5) {
                // Row 0, column 0 gives 20 and row 3, column 4 gives 1.
                val n = 20 - (r * 5 + c)
                gridRow.addView(perDartPadKey("$n", enabled = !ended2) { pdThrow(PDart(n, pdMod), side) },
                    LinearLayout.LayoutParams(0, keyD, 1f))
            }
            pad.addView(gridRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 7) })
        }
        val bottomRow = ctx.hrow(0, dp(ctx, 7))
        // 25 is always a single and BULL is always 25 with modifier 2, whatever modifier is
        // selected.
        bottomRow.addView(perDartPadKey("25", enabled = !ended2) { pdThrow(PDart(25, 1), side) }, LinearLayout.LayoutParams(0, keyD, 1f))
        bottomRow.addView(perDartPadKey("BULL", enabled = !ended2) { pdThrow(PDart(25, 2), side) }, LinearLayout.LayoutParams(0, keyD, 1f))
        bottomRow.addView(perDartPadKey("MISS", enabled = !ended2) { pdThrow(MISS_DART, side) }, LinearLayout.LayoutParams(0, keyD, 1f))
        // Undo follows the staged darts, not ended2, so it still works after the visit has ended.
        bottomRow.addView(perDartPadKey("⌫", enabled = pdDarts.isNotEmpty()) { pdUndo() }, LinearLayout.LayoutParams(0, keyD, 1f))
        pad.addView(bottomRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 7) })
        // Confirm needs no visit in flight, no per-dart confirm pending and an ended visit.
        val enabled = !busy && pdInFlight == 0 && ended
        // The button is built with an empty tap and wired below only when enabled.
        val confirm = uiSecondary(ctx, if (busy) "…" else "Confirm visit") {}
        confirm.minHeight = 0
        if (enabled) {
            confirm.background = flat(dpf(ctx, 12), 0xFF00E68A.toInt(), 0xFF00E68A.toInt())
            confirm.setTextColor(0xFF141005.toInt()); confirm.typeface = Fonts.strong
            confirm.setOnClickListener { pdConfirm(side) }
        } else {
            confirm.setTextColor(0x52FFFFFF)
            confirm.setOnClickListener(null)
        }
        // Docked, the confirm takes the key height; otherwise a scaled 38dp.
        pad.addView(confirm, LinearLayout.LayoutParams(-1, if (dockKeyPx > 0) keyD else dpOf(lay.scale * 38.0))
            .apply { topMargin = dp(ctx, 8) })
        // Only the phone pad has a Close button.
        if (!tablet) {
            val close = uiSecondary(ctx, if (busy) "…" else "Close") { closePad() }
            close.minHeight = 0
            pad.addView(close, LinearLayout.LayoutParams(-1, dpOf(lay.scale * 38.0))
                .apply { topMargin = dpOf(lay.scale * 10.0) })
        }
    }

    /** A perDartPad key — ONE factory so the faces cannot drift. Width and
     *  cell height are applied by the caller's layout params — only the face
     *  and the tap live here. */
    private fun perDartPadKey(
        label: String, active: Boolean = false, enabled: Boolean = true, onTap: () -> Unit,
    ): View {
        val key = uiSecondary(ctx, label) {}
        key.minHeight = 0; key.setPadding(0, 0, 0, 0); key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        if (active) {
            key.background = flat(dpf(ctx, 12), 0xFF00E68A.toInt(), 0xFF00E68A.toInt())
            key.setTextColor(0xFF141005.toInt()); key.typeface = Fonts.strong
        }
        // Busy disables every key whatever the caller passed. Disabled keys are dimmed to 0.4.
        if (enabled && !busy) key.setOnClickListener { onTap() } else { key.alpha = 0.4f; key.setOnClickListener(null) }
        return key
    }

    private fun bullStrip(m: JSONObject, p1: JSONObject?, p2: JSONObject?,
                          f1: WatchFace, f2: WatchFace): View {
        val strip = ctx.hrow(0, dp(ctx, 10)).apply { gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(ctx, 56.0) }
        strip.addView(ringFace(p1?.str("displayName") ?: "player", f1, 0xFF22D3EE.toInt(), 44.0))
        // A missing remainingP1 is passed as -1.
        strip.addView(bullStripWords(this, p1, m.optInt("remainingP1", -1), false), LinearLayout.LayoutParams(0, -2, 1f))
        val leg = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        leg.addView(label(ctx, "LEGS", 10.0f, 0xFF8EA0BF.toInt(), true).apply { letterSpacing = 0.14f })
        // Legs = match score.
        val score = SpannableStringBuilder()
        // Missing leg counts show as 0.
        bullStripPart(score, m.optInt("legsP1", 0).toString(), 0xFF22D3EE.toInt())
        bullStripPart(score, " — ", 0xFF8EA0BF.toInt())
        bullStripPart(score, m.optInt("legsP2", 0).toString(), 0xFFA9C4FF.toInt())
        leg.addView(number(ctx, "", 22.0f, 0xFFF2F5F9.toInt()).apply { text = score; setPadding(0, dp(ctx, 1), 0, 0) })
        // Optional leg caption under the score.
        bullLegText(bullLegNumber).takeIf { it.isNotEmpty() }?.let {
            leg.addView(label(ctx, it, 10.0f, 0xFF8EA0BF.toInt(), true).apply { letterSpacing = 0.12f })
        }
        strip.addView(leg, LinearLayout.LayoutParams(-2, -2))
        strip.addView(bullStripWords(this, p2, m.optInt("remainingP2", -1), true), LinearLayout.LayoutParams(0, -2, 1f))
        strip.addView(ringFace(p2?.str("displayName") ?: "player", f2, 0xFF6D8FF0.toInt(), 44.0))
        return strip
    }
}
