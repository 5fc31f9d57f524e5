package com.zenvotor.app.ui

import com.zenvotor.app.net.str
import org.json.JSONObject

// Builds the plain-text protocol of an event for sharing: header, operations summary,
// standings and matches, each section only when present.
fun protocolShareText(d: JSONObject): String = buildString {
    val h = d.optJSONObject("header")
    appendLine(h?.let { str(it, "name") } ?: "Event")
    // Each header line is dropped when its value is null, so absent fields leave no blank lines.
    listOfNotNull(
        h?.let { str(it, "brandName") },
        h?.let { str(it, "venueLine") },
        h?.let { str(it, "formatLine") },
        h?.let { str(it, "entryFeeLabel")?.let { f -> "Entry $f" } },
    ).forEach { appendLine(it) }
    d.optJSONObject("operations")?.let { op ->
        append("\nRegistered ${op.optInt("registered")} · played ${op.optInt("played")} · no-shows ${op.optInt("noShow")}")
        append("\nMatches ${op.optInt("matchesPlayed")} · walkovers ${op.optInt("matchesForfeited")} · legs ${op.optInt("legsPlayed")}")
        // durationMinutes is checked with isNull because optInt would print a missing duration as
        // "Duration 0 min".
        val tail = listOfNotNull(
            if (op.isNull("durationMinutes")) null else "Duration ${op.optInt("durationMinutes")} min",
            "Boards used ${op.optInt("boardsUsed")}",
            op.optJSONObject("fees")?.let { f -> "Fees paid ${f.optInt("paidCount")}/${f.optInt("expected")}" },
        ).joinToString(" · ")
        if (tail.isNotEmpty()) append('\n').append(tail)
        append('\n')
    }
    d.optJSONArray("standings")?.let { arr ->
        if (arr.length() > 0) append("\nSTANDINGS\n")
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            // A shared place prints with "=", e.g. "3=. Name".
            val share = if (r.optBoolean("placeShared")) "=" else ""
            appendLine("${r.optInt("place")}$share. ${str(r, "displayName") ?: "player"}  " +
                "${r.optInt("won")}–${r.optInt("lost")} · legs ${r.optInt("legsFor")}:${r.optInt("legsAgainst")}")
        }
    }
    d.optJSONArray("matches")?.let { arr ->
        if (arr.length() > 0) append("\nMATCHES\n")
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            // The score is shown only when both sides are non-null, e.g. "A 3–1 B"; otherwise the
            // line reads "A v B".
            val placed = (!m.isNull("score1") && !m.isNull("score2"))
            val ctx = listOfNotNull(
                str(m, "stageName"),
                str(m, "roundLabel"),
                if (m.isNull("boardNumber")) null else "board ${m.optInt("boardNumber")}",
            ).joinToString(" · ")
            val score = if (placed) " ${m.optInt("score1")}–${m.optInt("score2")} " else " v "
            val pre = if (ctx.isEmpty()) "" else "$ctx: "
            // A missing player name prints as a dash so the line keeps its shape.
            append(pre).append(str(m, "player1") ?: "—").append(score)
                .append(str(m, "player2") ?: "—")
            if (m.optBoolean("forfeited")) append(" (walkover)")
            append('\n')
        }
    }
}
