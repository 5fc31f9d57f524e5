/*
 * Builds the live group wallchart views and stores whether the grid layout was picked.
 * groupGridPicked reads the stored choice and rememberGroupGrid writes it; both drop any
 * exception. groupGridView places two panels side by side: a fixed-width name panel and a
 * horizontally scrolling matrix of match cells and totals. Both panels are built from the same
 * rows in the same order, with 28dp headers and 52dp rows, so each matrix row lines up with its
 * name row. The private helpers build the cell texts, bordered boxes, panel frames and the
 * two-line name test, and goldenLegNoticeView builds a separate framed notice card.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.core.GoldenLegNotice
import com.zenvotor.app.core.GridCell
import com.zenvotor.app.core.GroupGrid
import com.zenvotor.app.core.nameFitCandidates
import com.zenvotor.app.core.pairNamesOf
import java.util.Locale

/** Whether the group view is shown as the grid; false by default. */
private const val GROUP_VIEW_PREFS = "zenvotor.live.groupview"
/**
 * The choice is stored under this key in the GROUP_VIEW_PREFS file, and the reader and writer
 * below must use the same pair.
 */
private const val GROUP_VIEW_KEY = "grid"

/**
 * Returns the stored flag, or false when nothing is stored or reading the preferences throws.
 */
fun Context.groupGridPicked(): Boolean =
    try {
        getSharedPreferences(GROUP_VIEW_PREFS, Context.MODE_PRIVATE).getBoolean(GROUP_VIEW_KEY, false)
    } catch (e: Exception) {
        false
    }

fun Context.rememberGroupGrid(grid: Boolean) {
    // apply() saves in the background, and any exception here is dropped, so a failed save only
    // means the older value is read next time.
    try {
        getSharedPreferences(GROUP_VIEW_PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(GROUP_VIEW_KEY, grid).apply()
    } catch (e: Exception) {
    }
}

/** The group wallchart: a pinned name panel beside a horizontally
 *  scrolling matrix of match cells plus W-L / LEGS / PTS columns, rows
 *  in [rows] order. */
fun Context.groupGridView(
    rows: List<GroupGridRow>,
    grid: GroupGrid,
    availDp: Double,
    onName: ((String) -> Unit)? = null,
    onOpen: (String) -> Unit,
): View {
    // Widths in dp of each round column and of the W-L, LEGS and PTS columns, in that order.
    val cell = 42
    val xw = 46
    val lw = 52
    val pw = 40
    val srcLine = T.alpha(-0x1, 0.16)
    // Line thickness passed to every grid drawable: dpf(1) divided by 1.5 but never below 1f, e.g.
    // 3f gives 2f and 0.9f gives 1f.
    val gridLine = kotlin.math.max(1f, dpf(1) / 1.5f)
    // The matrix is square: row i, column k holds the cell for row i against row k, so there is
    // one round column per row.
    val nRounds = rows.size
    // For example, 5 rows give 42*5 + 46 + 52 + 40 = 348dp.
    val matrixDp = cell * nRounds + xw + lw + pw
    // The matrix has a fixed width; the name panel takes what is left,
    // but never less than 136dp.
    val pinDp = 12 + 14 + 6
    // With a 348dp matrix, availDp 500 gives 152dp, while availDp 400 hits the 136dp floor and the
    // matrix then has to scroll.
    val nameDp = kotlin.math.max(136.0, availDp - matrixDp)

    val name = LinearLayout(this)
    name.orientation = LinearLayout.VERTICAL
    name.background = groupGridFrame(srcLine, gridLine, left = true)
    // The header is 28dp tall, the same as the matrix header row, so the rows below line up across
    // the two panels.
    run {
        val hdr = FrameLayout(this)
        hdr.background = GridLines(srcLine, gridLine)
        hdr.setPadding(dp(6), 0, 0, 0)
        val t = groupGridText("NAME", 11f, -7695187, false)
        t.typeface = Fonts.strong
        t.letterSpacing = 0.06f
        hdr.addView(t, FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.CENTER_VERTICAL))
        name.addView(hdr, LinearLayout.LayoutParams(dp(nameDp), dp(28)))
    }
    for (r in rows) {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.background = GridLines(srcLine, gridLine)
        row.setPadding(dp(6), 0, dp(6), 0)
        // Rows whose goes flag is set show the rank in the highlight colour and in bold.
        val rk = groupGridText(r.rank.toString(), 12f, if (r.goes) -14494738 else -7695187, false)
        if (r.goes) rk.typeface = Fonts.strong
        val rkLp = LinearLayout.LayoutParams(dp(14), -2)
        rkLp.rightMargin = dp(6)
        row.addView(rk, rkLp)
        val info = LinearLayout(this)
        info.orientation = LinearLayout.VERTICAL
        // The name takes the first candidate that wraps into at most two
        // lines within the panel, else the last candidate.
        val nm = label(r.name, 12f, if (r.isMe) -14494738 else -854535, true)
        nm.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiCappedSp(12f))
        nm.maxLines = 2
        nm.ellipsize = TextUtils.TruncateAt.END
        nm.setLineSpacing(0f, 0.95f)
        // For example, nameDp 136 leaves a wrap width of 104dp for the name.
        val wrapPx = dp(nameDp - pinDp).toFloat()
        // Candidates are tried in order, and if none fits, the last is used as is; maxLines 2 with
        // an end ellipsis then clips it.
        nm.text = nameFitCandidates(r.name).firstOrNull {
            fitsTwoLines(nm, wrapPx, it)
        } ?: nameFitCandidates(r.name).last()
        // Two-person names get one line per name.
        val pair = pairNamesOf(r.name)
        // When pairNamesOf returns a pair, the fitted view nm is never added, and each half gets
        // its own single-line, ellipsized label instead.
        if (pair == null) {
            info.addView(nm, LinearLayout.LayoutParams(-1, -2))
        } else {
            for (nameLine in listOf(pair.first, pair.second)) {
                val v = label(
                    nameLine,
                    12f,
                    if (r.isMe) -14494738 else -854535,
                    true,
                )
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiCappedSp(12f))
                v.maxLines = 1
                v.ellipsize = TextUtils.TruncateAt.END
                info.addView(v, LinearLayout.LayoutParams(-1, -2))
            }
        }
        val sub = r.average
        if (sub != null) {
            // Locale.US keeps a dot as the decimal mark on any device locale, e.g. 45.678 shows as
            // "45.68".
            val caption = String.format(Locale.US, "%.2f", sub)
            val tv = number(caption, 10.5f, if (r.averageLive) -107427 else -1711276033)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiCappedSp(10.5f))
            tv.typeface = Fonts.digits(0)
            val tvLp = LinearLayout.LayoutParams(-2, -2)
            tvLp.topMargin = dp(2)
            info.addView(tv, tvLp)
        }
        row.addView(info, LinearLayout.LayoutParams(0, -2, 1f))
        // A row is tappable only when there is a handler and a non-empty participantId, and the
        // listener reports the id captured for that row.
        if (onName != null && r.participantId.isNotEmpty()) {
            row.isClickable = true
            row.foreground = rectRipple(0f, null)
            row.contentDescription = r.name
            val id = r.participantId
            row.setOnClickListener { onName(id) }
        }
        // Each name row is 52dp tall, the same height as a matrix row.
        name.addView(row, LinearLayout.LayoutParams(dp(nameDp), dp(52)))
    }

    val numbers = LinearLayout(this)
    numbers.orientation = LinearLayout.VERTICAL
    numbers.background = groupGridFrame(srcLine, gridLine, left = false)
    val numbersRow = LinearLayout(this)
    numbersRow.orientation = LinearLayout.HORIZONTAL
    // Round headers are numbered from 1 to nRounds, above the matching cell columns.
    for (k in 0 until nRounds) {
        val c = groupGridText((k + 1).toString(), 11f, -7695187, false)
        c.typeface = Fonts.strong
        numbersRow.addView(gridBox(srcLine, gridLine, c, cell, 28))
    }
    val xh = groupGridText("W-L", 11f, -7695187, false)
    xh.typeface = Fonts.strong
    xh.letterSpacing = 0.06f
    numbersRow.addView(gridBox(srcLine, gridLine, xh, xw, 28))
    val lh = groupGridText("LEGS", 11f, -7695187, false)
    lh.typeface = Fonts.strong
    lh.letterSpacing = 0.06f
    numbersRow.addView(gridBox(srcLine, gridLine, lh, lw, 28))
    val ph = groupGridText("PTS", 11f, -7695187, false)
    ph.typeface = Fonts.strong
    ph.letterSpacing = 0.06f
    numbersRow.addView(gridBox(srcLine, gridLine, ph, pw, 28))
    // matrixDp equals the sum of the box widths in this row, so the header spans the whole matrix
    // exactly.
    numbers.addView(numbersRow, LinearLayout.LayoutParams(dp(matrixDp), dp(28)))

    // Match averages show one decimal, e.g. 12.34 gives "12.3".
    fun oneDecimal(v: Double) = String.format(Locale.US, "%.1f", v)
    for ((i, r) in rows.withIndex()) {
        val marks = LinearLayout(this)
        marks.orientation = LinearLayout.HORIZONTAL

        // A waiting match shows only its ordinal, on a small card.
        fun waitCell(w: GridCell.Wait): View {
            val ord = groupGridText(w.ordinal.toString(), 10.5f, -1711276033, false)
            ord.typeface = Fonts.strong
            ord.minWidth = dp(22)
            ord.height = dp(18)
            ord.setPadding(dp(4), 0, dp(4), 0)
            ord.background = flat(dpf(5), GL.CARD2, 0)
            return ord
        }

        // A score line over the match average (or a blank line).
        fun scoreStack(score: String, color: Int, average: Double?): View {
            val stack = LinearLayout(this)
            stack.orientation = LinearLayout.VERTICAL
            stack.gravity = Gravity.CENTER_HORIZONTAL
            stack.addView(groupGridText(score, 12f, color, true), LinearLayout.LayoutParams(-2, -2))
            // When the average is null, the second line holds a single space, so the stack still
            // has two lines.
            val avg = groupGridText(average?.let { oneDecimal(it) } ?: " ", 10.5f, -1711276033, false)
            val avgLp = LinearLayout.LayoutParams(-2, -2)
            avgLp.topMargin = dp(2)
            stack.addView(avg, avgLp)
            return stack
        }

        for (k in 0 until nRounds) {
            // Row i against itself never has a match, so the diagonal gets a filled, non-clickable
            // box.
            if (i == k) {
                // A player never meets themself: the diagonal is a filled blank.
                marks.addView(gridBox(srcLine, gridLine, View(this), cell, 52, GL.CARD2))
                continue
            }
            val c = grid.cell(i, k)
            // A pair with no cell gets an empty bordered box with no click handling.
            if (c == null) {
                marks.addView(gridBox(srcLine, gridLine, View(this), cell, 52))
                continue
            }
            val content = when (c) {
                is GridCell.Wait -> waitCell(c)
                is GridCell.Live -> scoreStack("${c.mine}-${c.theirs}", -854535, c.average)
                is GridCell.Done -> scoreStack(
                    "${c.mine}-${c.theirs}",
                    if (c.won) -14498466 else -854535,
                    c.average,
                )
            }
            // Only live cells get a tinted fill; a bg of 0 means no fill.
            val box = gridBox(
                srcLine, gridLine,
                content,
                cell,
                52,
                if (c is GridCell.Live) T.alpha(-495247, 0.16) else 0,
            )
            box.isClickable = true
            box.foreground = rectRipple(0f, null)
            box.contentDescription = when (c) {
                is GridCell.Wait -> "Match ${c.ordinal}"
                is GridCell.Live -> "Live ${c.mine}-${c.theirs}"
                is GridCell.Done -> "${c.mine}-${c.theirs}"
            }
            // Every cell kind opens its own match through onOpen with the matchId captured for
            // that cell.
            val id = c.matchId
            box.setOnClickListener { onOpen(id) }
            marks.addView(box)
        }

        // The W-L and PTS totals are highlighted when shifted is set, and LEGS is highlighted when
        // legsShifted is set.
        marks.addView(gridBox(
            srcLine, gridLine,
            groupGridText(r.wl, 12f, if (r.shifted) -107427 else -854535, true),
            xw,
            52,
        ))
        marks.addView(gridBox(
            srcLine, gridLine,
            groupGridText(r.legs, 12f, if (r.legsShifted) -107427 else -1711276033, true),
            lw,
            52,
        ))
        marks.addView(gridBox(
            srcLine, gridLine,
            groupGridText(r.points.toString(), 12f, if (r.shifted) -107427 else -854535, true),
            pw,
            52,
        ))
        // Row height uses lw, whose value of 52 matches the 52dp name rows, so the two panels stay
        // aligned.
        numbers.addView(marks, LinearLayout.LayoutParams(dp(matrixDp), dp(lw)))
    }
    // Only the matrix scrolls, while the name panel stays fixed. With fill-viewport off and a
    // wrap-content width, numbers keeps its matrixDp width, and any extra room is left empty.
    val scroll = HorizontalScrollView(this)
    scroll.isHorizontalScrollBarEnabled = false
    scroll.overScrollMode = View.OVER_SCROLL_NEVER
    scroll.isFillViewport = false
    scroll.addView(numbers, FrameLayout.LayoutParams(-2, -2))

    val block = LinearLayout(this)
    block.orientation = LinearLayout.HORIZONTAL
    // The name panel takes nameDp, the divider takes a thin strip, and the scroll view's weight of
    // 1 takes all remaining width.
    block.addView(name, LinearLayout.LayoutParams(dp(nameDp), -2))
    // A vertical line separates the pinned name panel from the matrix.
    val divider = View(this)
    divider.setBackgroundColor(T.alpha(-0x1, 0.12))
    // The divider width is gridLine cut to a whole number but at least 1, e.g. 1.9f gives 1.
    block.addView(divider, LinearLayout.LayoutParams(kotlin.math.max(1, gridLine.toInt()), -1))
    block.addView(scroll, LinearLayout.LayoutParams(0, -2, 1f))
    return block
}

/** A single-line, centred cell text; [bold] uses the number style. */
private fun Context.groupGridText(s: String, sp: Float, c: Int, bold: Boolean): TextView {
    // Bold text uses the number style and plain text the label style; both get the capped sp size,
    // one line and centring.
    val t = if (bold) number(s, sp, c) else label(s, sp, c)
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiCappedSp(sp))
    t.maxLines = 1
    t.gravity = Gravity.CENTER
    return t
}

/** A matrix cell: centred content over the grid lines, optionally on a
 *  [bg] fill. */
private fun Context.gridBox(
    srcLine: Int,
    gridLine: Float,
    child: View,
    wDp: Number,
    hDp: Int,
    bg: Int = 0,
): View {
    // The box sets its own layout params, so callers can call addView(box) without passing any;
    // the child stays centred at its wrapped size.
    val box = FrameLayout(this)
    box.background = GridLines(srcLine, gridLine, bg)
    box.addView(child, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
    box.layoutParams = LinearLayout.LayoutParams(dp(wDp), dp(hDp))
    return box
}

/** A panel's backdrop: a top gridline, plus a left one when [left] is set
 *  (the name panel); the matrix passes false. */
private fun groupGridFrame(srcLine: Int, gridLine: Float, left: Boolean): Drawable =
    object : Drawable() {
        private val p = Paint().apply { color = srcLine }
        override fun draw(c: Canvas) {
            val b = bounds
            // The top line runs the full width and is gridLine thick; the left line runs the full
            // height and is drawn only for the name panel.
            c.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.top + gridLine, p)
            if (left) {
                c.drawRect(b.left.toFloat(), b.top.toFloat(), b.left + gridLine, b.bottom.toFloat(), p)
            }
        }

        // Alpha and colour filters are ignored, and the opacity is translucent because only thin
        // lines are painted.
        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(cf: ColorFilter?) {}

        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

/** Would [s] fit on at most two greedily wrapped lines of [budget] px,
 *  with no single word wider than a line? */
private fun fitsTwoLines(nm: TextView, budget: Float, s: String): Boolean {
    val space = nm.paint.measureText(" ")
    var lines = 1
    var cur = 0f
    // Splitting on single spaces turns double spaces into empty words of width 0; text with no
    // spaces at all counts as one line.
    for (word in s.split(" ")) {
        val w = nm.paint.measureText(word)
        if (w > budget) return false
        if (cur == 0f) {
            cur = w
        } else if (cur + space + w <= budget) {
            cur += space + w
        } else {
            lines++
            cur = w
        }
    }
    return lines <= 2
}

/** A framed notice: an uppercase head, the names joined by dots and a hint;
 *  tappable when [onTap] is given. */
fun Context.goldenLegNoticeView(n: GoldenLegNotice, onTap: (() -> Unit)?): View {
    // The card is padded and framed, and it gets a ripple and click listener only when onTap is
    // non-null.
    val box = LinearLayout(this)
    box.orientation = LinearLayout.VERTICAL
    box.setPadding(dp(12), dp(10), dp(12), dp(10))
    box.background = flat(dpf(10), T.alpha(-210097, 0.12), T.alpha(-210097, 0.55))
    if (onTap != null) {
        box.isClickable = true
        box.foreground = rectRipple(dpf(10), null)
        box.setOnClickListener { onTap() }
    }
    // Locale.ROOT keeps the uppercase form the same on every device locale.
    val head = label(n.head.uppercase(Locale.ROOT), 10.5f, -210097, true)
    head.letterSpacing = 0.14f
    box.addView(head)
    // Names are joined with a spaced middle dot, e.g. "A · B".
    val names = label(n.names.joinToString(" \u00b7 "), 14f, -854535, true)
    val namesLp = LinearLayout.LayoutParams(-1, -2)
    namesLp.topMargin = dp(3)
    box.addView(names, namesLp)
    val hint = label(n.hint, 12f, -1711276033)
    hint.setLineSpacing(0f, 1.2f)
    val hintLp = LinearLayout.LayoutParams(-1, -2)
    hintLp.topMargin = dp(3)
    box.addView(hint, hintLp)
    return box
}
