package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.core.pairNamesOf

/** A pairing side's two names stacked as rows, each with a face when [faceDp] is positive;
 *  [end] aligns the rows to the trailing edge with the face after the name. */
internal fun Context.pairSideRows(
    a: String, b: String, faceDp: Int, textSp: Float,
    color: Int = 0xFFF2F5F9.toInt(), bold: Boolean = false, end: Boolean = false, gapDp: Int = 4,
): View {
    val column = LinearLayout(this)
    column.orientation = LinearLayout.VERTICAL
    listOf(a, b).forEachIndexed { i, player ->
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = (if (end) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
        // When faceDp ≤ 0 the row holds only the name. fl is still built but never added.
        val face = if (faceDp > 0) personFace(this, player, faceDp, null, player) else null
        val text = label(this, player, textSp, color, bold)
        // The minimum never exceeds textSp, so text smaller than NAME_MIN_SP is not enlarged. For
        // example, textSp = 9 keeps 9.
        uiFitOneLine(text, minOf(textSp, PODIUM.NAME_MIN_SP))
        text.gravity = if (end) Gravity.END else Gravity.START
        val fl = LinearLayout.LayoutParams(dp(this, faceDp), dp(this, faceDp))
        // Weight 1 with zero width gives the name whatever space is left, while the face keeps its
        // fixed square size.
        val tl = LinearLayout.LayoutParams(0, -2, 1f)
        // For end alignment the name comes first and the face trails with a left margin. Start
        // alignment mirrors this.
        if (end) {
            row.addView(text, tl)
            if (face != null) { fl.leftMargin = dp(this, 8); row.addView(face, fl) }
        } else {
            if (face != null) { fl.rightMargin = dp(this, 8); row.addView(face, fl) }
            row.addView(text, tl)
        }
        column.addView(row, LinearLayout.LayoutParams(-1, -2).apply {
            // The gap goes only between rows, never above the first.
            if (i > 0) topMargin = dp(this@pairSideRows, gapDp)
        })
    }
    return column
}

/** [pairSideRows] for a combined pair name, or null when [name] doesn't split into two names. */
internal fun Context.pairSideRowsOrNull(
    name: String, faceDp: Int, textSp: Float,
    color: Int = 0xFFF2F5F9.toInt(), bold: Boolean = false, end: Boolean = false,
): View? = pairNamesOf(name)?.let { (a, b) -> pairSideRows(a, b, faceDp, textSp, color, bold, end) }
