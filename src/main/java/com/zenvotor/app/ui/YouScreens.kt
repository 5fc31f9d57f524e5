/*
 * Builds match-history cards from match JSON, and can also grey out a card's publish control.
 * historyMatchRow reads the opponent, score and outcome from one match object. It adds a fact chip
 * only for each optional field that is present. It wires a tap handler only when the match has a
 * non-blank id. markPublished acts on any view tree that has a descendant tagged "row-publish".
 */
package com.zenvotor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.R
import com.zenvotor.app.core.resultMark
import com.zenvotor.app.net.str
import org.json.JSONObject

private const val STATS_GOLD = 0xFFFBBF24.toInt() // #FBBF24

/**
 * Returns null for JSON null, for NaN or infinite numbers, and for strings that don't parse after
 * trimming. For example, " 3.5 " gives 3.5 and "abc" gives null.
 */
internal fun num(v: Any?): Double? = when (v) {
    null, JSONObject.NULL -> null
    is Number -> v.toDouble().takeIf { !it.isNaN() && !it.isInfinite() }
    is String -> v.trim().toDoubleOrNull()
    else -> null
}

/**
 * History card: [opponent] | vs <n> / fact chips (when/mode/average/board) | score, result badge | ›.
 * Tapping a card with a match id opens the match page.
 */
fun historyMatchRow(ctx: Context, nav: Nav?, m: JSONObject): View {
    val opp = m.optJSONObject("opponent")
    val oname = nameOf(opp)
    val score = m.optJSONObject("score")
    // A missing score object or missing leg fields default to 0, so the card then shows "0–0".
    val mine = score?.optInt("selfLegsWon", 0) ?: 0
    val theirs = score?.optInt("opponentLegsWon", 0) ?: 0
    // Any outcome other than "won" or "lost", including a missing one, leaves result null. The
    // badge below is added only when resultMark returns a non-null mark.
    val result = m.str("outcome")?.let { o ->
        when (o) { "won" -> true; "lost" -> false; else -> null }
    }
    val facts = ArrayList<View>()
    m.str("completedAt")?.let { facts.add(dsMeta(ctx, R.drawable.ic_calendar, fmtWhen(it))) }
    m.str("gameMode")?.takeIf { it.isNotBlank() }?.let {
        facts.add(dsMeta(ctx, R.drawable.ic_target, humanEnum(it)))
    }
    // A JSON null average is filtered out, so no "Avg" chip appears for it.
    m.optJSONObject("stats")?.opt("average3D")?.takeIf { it != JSONObject.NULL }?.let {
        facts.add(dsMeta(ctx, R.drawable.ic_bars, "Avg ${fmtNum(it)}"))
    }
    m.optJSONObject("board")?.str("label")?.let { facts.add(dsMeta(ctx, R.drawable.ic_board, it)) }
    val row = row(ctx, 0, dp(ctx, 12)).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(ctx, 72)
        setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
    }
    row.addView(faceWithFlag(ctx, oname, 44, null, badge = null), LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)))
    val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    col.addView(label(ctx, "vs $oname", 15f, 0xFFF2F5F9.toInt(), true).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    })
    // The flow row and its 6dp top margin are added only when at least one chip exists.
    if (facts.isNotEmpty()) {
        col.addView(UiFlowRow(ctx, dp(ctx, 12), dp(ctx, 4)).apply { facts.forEach { addView(it) } },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
    }
    row.addView(col, LinearLayout.LayoutParams(0, -2, 1f))

    row.addView(number(ctx, "$mine–$theirs", 16f, 0xFFF2F5F9.toInt()).apply { maxLines = 1 })
    resultMark(result)?.let { mark ->
            row.addView(TextView(ctx).apply {
                text = mark
                gravity = Gravity.CENTER
                // A win gets dark text on green. Any other result, including null, gets faint text
                // on a translucent white circle.
                setTextColor(if (result == true) 0xFF05070B.toInt() else 0x52FFFFFF)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
                typeface = Fonts.strong
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (result == true) 0xFF22C55E.toInt() else T.alpha(0xFFFFFFFF.toInt(), 0.08))
                }
            }, LinearLayout.LayoutParams(dp(ctx, 22), dp(ctx, 22)))
        }
    // The isNull check keeps a JSON null id from being read as text. A blank id gets no chevron,
    // ripple or click handler.
    val id = if (m.isNull("matchId")) "" else m.optString("matchId")
    if (id.isNotBlank()) {
        row.addView(chevronCircle(ctx))
        row.background = rectRipple(ctx, 0f, null)
        row.isClickable = true
        row.setOnClickListener {
            // With a null nav the tap does nothing.
            nav?.run {
                val tid = m.optJSONObject("tournament")?.str("id")
                // The lambda pushes a MatchStatsScreen with this nav as receiver. quick is true
                // only when tournament.isQuick is exactly true.
                openMatchPage(ctx, this, id, tid, backTo = "history") {
                    push(MatchStatsScreen(ctx, this, id, oname,
                        selfParticipantId = m.optJSONObject("self")?.str("participantId"),
                        quick = m.optJSONObject("tournament")?.optBoolean("isQuick", false) == true))
                }
            }
        }
    }
    return row
}

/** Disable a history card's publish control. */
fun markPublished(row: View) {
    // Does nothing if no descendant carries the tag. Otherwise it disables that view and dims it
    // to 35% opacity.
    row.findViewWithTag<View>("row-publish")?.let {
        it.isEnabled = false; it.isClickable = false; it.alpha = 0.35f
    }
}
