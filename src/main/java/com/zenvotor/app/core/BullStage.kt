package com.zenvotor.app.core

import kotlin.math.max
import kotlin.math.min

private val one: (Double?) -> String = { d -> if (d == null) "\u2014" else shieldNumber(d, 1) }
private val pct: (Double?) -> String = { d -> if (d == null) "\u2014" else "${Math.rint(d).toInt()}%" }
private val whole: (Double?) -> String = { d -> if (d == null) "\u2014" else Math.rint(d).toInt().toString() }
/**
 * Missing counts show as 0 rather than a dash.
 */
private val count: (Double?) -> String = { d -> Math.rint(d ?: 0.0).toInt().toString() }

/** "Group N" for group rows, a knockout round name for positive rounds, else null. */
public fun bullStageLabel(groupOrder: Int?, round: Int?, totalRounds: Int?): String? = when {
    groupOrder != null -> "Group $groupOrder"
    round != null && round > 0 -> bullStageRound(round, totalRounds)
    else -> null
}

public fun bullStageFormat(legsToWin: Int, setsToWin: Int): String? =
    raceLabel(legsToWin, setsToWin)

public fun bullStageHeader(eventName: String?, stage: String?, startingScore: Int, format: String?): List<String> =
    listOfNotNull(
        eventName?.trim()?.takeIf { it.isNotEmpty() },
        stage?.trim()?.takeIf { it.isNotEmpty() },
        if (startingScore > 0) "$startingScore" else null,
        format,
    )

/**
 * Round name counted back from the final. Falls back to "Round N" when `totalRounds`
 * is unknown or smaller than `round`.
 */
public fun bullStageRound(round: Int, totalRounds: Int?): String =
    when {
        totalRounds == null || totalRounds < round -> "Round $round"
        else -> when (totalRounds - round) {
            0 -> "Final"
            1 -> "Semi-final"
            2 -> "Quarter-final"
            3 -> "Last 16"
            4 -> "Last 32"
            5 -> "Last 64"
            6 -> "Last 128"
            else -> "Round $round"
        }
    }

/**
 * Number of rounds in the knockout bracket holding `matchId`, derived from the size of
 * its earliest delivered round; null for unknown matches and group-stage rows.
 */
public fun knockoutTotalRounds(rows: List<KoRow>, matchId: String, fallbackMaxPlayers: Int?): Int? {
    val clicked = rows.firstOrNull { it.id == matchId } ?: return null
    // League / group-stage entries (group rows) carry no real knockout bracket.
    if (clicked.round == null || clicked.groupId != null) return null
    // Only the clicked match's own knockout rows: same lucky-loser side and, when known, same stage.
    val knockoutRows = rows.filter { r ->
        val clickedStageOk = clicked.stageId == null || r.stageId == clicked.stageId
        r.round != null && r.groupId == null && r.luckyLoser == clicked.luckyLoser && clickedStageOk
    }
    if (knockoutRows.isEmpty()) return null
    // The filter kept only rows with a round, so the non-null assertion holds.
    val firstRound = knockoutRows.minOf { it.round!! }
    val firstSize = knockoutRows.count { it.round == firstRound }
    // A round 1 with a power-of-two match count fixes the bracket size; otherwise round up
    // from the larger of the opening field and the fallback player count.
    val bracketSize = if (firstRound == 1 && firstSize >= 2 && (firstSize - 1 and firstSize) == 0) {
        firstSize * 2
    } else {
        // For three opening matches and no fallback, nextPow2(6) gives an 8-player bracket.
        nextPow2(max(2, max(fallbackMaxPlayers ?: 2, firstSize * 2)))
    }
    var depth = 0
    // depth is the ceiling of log2(bracketSize): 16 gives 4, 12 gives 4. Starting past round 1
    // adds the earlier rounds back.
    while (1 shl depth < bracketSize) depth++
    return max(1, depth + (firstRound - 1))
}

private fun bullRow(
    key: String,
    label: String,
    a: Double?,
    b: Double?,
    text: (Double?) -> String,
    lowerIsBetter: Boolean = false,
): BullStatRow {
    var better = 2
    var bBar = 0.0
    var aBar: Double
    // Both-zero pairs go to the else branch, so no division by zero happens here.
    if (a != null && b != null && (a > 0.0 || b > 0.0)) {
        if (lowerIsBetter) {
            val low = min(a, b)
            // The lower value gets a full bar: 12 against 15 darts gives bars 1.0 and 0.8. A zero
            // side gets no bar.
            aBar = if (a > 0.0) low / a else 0.0
            if (b > 0.0) bBar = low / b
            if (a == b) better = 0 else if (a < b) better = 1
        } else {
            val high = max(a, b)
            // Bars are relative to the higher value: 60 against 40 gives 1.0 and about 0.67.
            aBar = a / high
            bBar = b / high
            if (a == b) better = 0 else if (a > b) better = 1
        }
    } else {
        // Only one side has a positive value, or neither does. A lone positive value wins with the
        // full bar.
        aBar = 1.0
        if (a != null && a > 0.0 && (b == null || b == 0.0)) {
            better = 1
        } else if (b != null && b > 0.0 && (a == null || a == 0.0)) {
            better = 2
            aBar = 0.0
            bBar = 1.0
        } else {
            better = 0
            aBar = 0.0
            bBar = 0.0
        }
    }
    return BullStatRow(key, label, text(a), text(b), better, aBar, bBar)
}

public fun bullStatGroups(a: BullWindow?, b: BullWindow?): List<BullStatGroup> {
    // A missing window compares as all null and zero, so any positive value on the other side
    // wins.
    val empty = BullWindow(null, null, null, null, 0, 0, 0, null)
    val first = a ?: empty
    val second = b ?: empty
    return listOf(
        BullStatGroup(
            "SCORING",
            listOf(
                bullRow("avg", "Average", first.average, second.average, one),
                bullRow("first9", "First 9 average", first.first9, second.first9, one),
                bullRow("tons100", "100+ visits", first.tons100.toDouble(), second.tons100.toDouble(), count),
                bullRow("tons180", "180s", first.tons180.toDouble(), second.tons180.toDouble(), count),
            ),
        ),
        BullStatGroup(
            "FINISHING",
            listOf(
                bullRow("checkout", "Checkout %", first.checkout, second.checkout, pct),
                bullRow("legsWon", "Legs won", first.legsWon.toDouble(), second.legsWon.toDouble(), count),
                bullRow(
                    "highestCheckout", "Best finish",
                    first.bestFinish?.toDouble(), second.bestFinish?.toDouble(), whole,
                ),
                bullRow(
                    "bestLeg", "Best leg \u00b7 darts",
                    first.bestLeg?.toDouble(), second.bestLeg?.toDouble(), whole, lowerIsBetter = true,
                ),
            ),
        ),
    )
}

/** How many meeting rows fit below the header; three when the sizes are not yet known. */
public fun bullMeetingsThatFit(availablePx: Int, rowPx: Int, headPx: Int, total: Int): Int {
    if (total <= 0) return 0
    if (availablePx > 0 && rowPx > 0) {
        // At least one row is shown even when the header fills the available height.
        return max(1, min(total, (availablePx - headPx) / rowPx))
    }
    return min(total, 3)
}

public fun bullMeetingDate(iso: String?): String {
    // Only the first ten characters, the date part of an ISO timestamp, are parsed.
    val date = CoreDate.parseOrNull(iso?.take(10)) ?: return ""
    return "${date.day} ${monthShort(date.month)}"
}

/** First non-empty word of the name, else the name itself. */
public fun bullShortName(name: String): String =
    name.trim().split(' ', '\t').firstOrNull { it.isNotEmpty() } ?: name

private fun nextPow2(n: Int): Int {
    var p = 1
    while (p < n) p = p shl 1
    return p
}
