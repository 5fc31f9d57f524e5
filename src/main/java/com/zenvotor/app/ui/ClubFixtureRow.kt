/*
 * Builds one fixture row: the two club marks on the left and, in the middle, the title, a subline
 * and an optional status chip. nextLineShell puts both parts together and attaches onTap. Scores,
 * winner and draw are read from the nested "result" when it is present, and otherwise from the
 * fixture itself.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zenvotor.app.core.clubFixtureChip
import com.zenvotor.app.core.clubFixtureOutcome
import com.zenvotor.app.core.clubFixtureRoundLabel
import com.zenvotor.app.core.clubFixtureScore
import com.zenvotor.app.core.clubFixtureWhen
import com.zenvotor.app.net.str
import org.json.JSONObject

/**
 * One fixture between two clubs: both marks, "Home vs Away", the score or the start, and the
 * status chip seen from [myClubId]'s side. Inside a round ([inRound]) the round is not repeated.
 */
fun clubFixtureRow(ctx: Context, f: JSONObject, myClubId: String?, inRound: Boolean = false, onTap: () -> Unit): View {
    val status = f.str("status")
    val home = f.optJSONObject("home")
    val away = f.optJSONObject("away")
    val h = home?.str("name") ?: "Home"
    val a = away?.str("name") ?: "Away"
    val res = f.optJSONObject("result")
    // Each figure is taken from "result", then from the fixture, then 0. For example, a result
    // without "homeGamesWon" on a fixture holding 3 gives 3.
    val homeWon = res?.optInt("homeGamesWon", f.optInt("homeGamesWon", 0)) ?: f.optInt("homeGamesWon", 0)
    val awayWon = res?.optInt("awayGamesWon", f.optInt("awayGamesWon", 0)) ?: f.optInt("awayGamesWon", 0)
    val score = clubFixtureScore(status, homeWon, awayWon)
    // The outcome is judged by comparing myClubId with the home and away ids; the winner and draw
    // flags use the same result-then-fixture fallback.
    val outcome = clubFixtureOutcome(myClubId, home?.str("id"), away?.str("id"), status,
        res?.str("winnerClubId") ?: f.str("winnerClubId"), res?.optBoolean("isDraw", false) ?: f.optBoolean("isDraw", false))
    val faces = ctx.row(0, ctx.dp(4)).apply {
        gravity = Gravity.CENTER
        addView(ctx.clubMark(h, home?.str("colorPrimary"), home?.str("colorSecondary"), home?.str("logoUrl"), 30, 8))
        addView(ctx.clubMark(a, away?.str("colorPrimary"), away?.str("colorSecondary"), away?.str("logoUrl"), 30, 8))
    }
    val middle = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        addView(ctx.label("$h vs $a", 15f, 0xFFF2F5F9.toInt(), bold = true).apply { maxLines = 1 })
        // The subline is the round label (left out inside a round or when there is no
        // "roundNumber") followed by the score. When the score is only "vs", the start time is
        // shown instead of the score.
        val sub = listOfNotNull(
            if (!inRound && f.has("roundNumber")) clubFixtureRoundLabel(f.optInt("roundNumber")) else null,
            if (score != "vs") score else clubFixtureWhen(parseIso(f.str("scheduledStartAt"))),
        ).joinToString(" · ")
        addView(ctx.label(sub, 12f, 0x99FFFFFF.toInt()).apply { maxLines = 1; setPadding(0, ctx.dp(2), 0, 0) })
        // The chip is shown only when clubFixtureChip returns one for this status and outcome.
        clubFixtureChip(status, outcome)?.let { (text, tone) ->
            addView(ctx.uiStatusChip(text, tone), LinearLayout.LayoutParams(-2, -2).apply { topMargin = ctx.dp(6) })
        }
    }
    return ctx.nextLineShell(faces, middle, onTap)
}
