package com.zenvotor.app.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Long literal above Int.MAX_VALUE; toInt keeps the ARGB bits, giving a negative Int.
 */
const val STAT_LEFT = 0xFF4F9CFF.toInt() // #4F9CFF
const val STAT_RIGHT = 0xFFFFC04A.toInt() // #FFC04A

/** Labels where a LOWER value is better — everything else treats higher as better. */
val LOWER_IS_BETTER = setOf("Throws")

/** One decimal, or "—" when the value is missing or not positive. */
private fun fmtAvg(v: Double?): String = if (v == null || v <= 0) "—" else "${jround(v * 10) / 10}.${jround(v * 10) % 10}"
/**
 * Unlike fmtAvg, zero still prints, so a 0% checkout rate shows a number.
 */
private fun fmtPct(v: Double?): String =
    if (v == null) "—" else "${jround(v * 10) / 10}.${jround(v * 10) % 10}%"
/**
 * Zero shows "—" too, which statAdvantage reads as 0 here.
 */
private fun fmtInt(v: Int?): String = if (v == null || v <= 0) "—" else "$v"

/** The stat rows for two sides, in display order, with their formatted values. Pure. */
fun matchStatRows(a: MatchStatSide, b: MatchStatSide): List<StatRow> = listOf(
    StatRow("Legs won", "${a.legsWon}", "${b.legsWon}"),
    StatRow("Average", fmtAvg(a.average), fmtAvg(b.average)),
    StatRow("Scoring", fmtAvg(a.scoring), fmtAvg(b.scoring)),
    StatRow("Checkout rate", fmtPct(a.checkoutPercent), fmtPct(b.checkoutPercent)),
    StatRow("Highest finish", fmtInt(a.bestCheckout), fmtInt(b.bestCheckout)),
    StatRow("100+", "${a.tons100}", "${b.tons100}"),
    StatRow("140+", "${a.tons140}", "${b.tons140}"),
    StatRow("180", "${a.tons180}", "${b.tons180}"),
)

/** Pull a number out of the row's formatted strings ('92.4' / '63%' / '—' → null). Pure. */
fun parseStatValue(raw: String): Double? {
    // Drops a trailing "%" and spaces, so "63%" parses as 63.0; "—" yields null.
    val s = raw.trim().removeSuffix("%").replace(" ", "")
    if (s.isEmpty()) return null
    return s.toDoubleOrNull()
}

/**
 * Split a row into 0-100 bar shares and pick the better side (0 = none, 1 = left, 2 = right). A
 * missing value counts as 0 unless lower is better; with no data on either side it falls back to an
 * even 50/50.
 */
fun statAdvantage(row: StatRow): StatAdvantage {
    val lower = row.label in LOWER_IS_BETTER
    val l0 = parseStatValue(row.left)
    val r0 = parseStatValue(row.right)
    // Missing counts as 0 only for higher-is-better rows; lower-is-better ones stay null.
    val l = l0 ?: if (lower) null else 0.0
    val r = r0 ?: if (lower) null else 0.0
    // Treated as no data: an even split with no winner.
    if (l == null || r == null || (l0 == null && r0 == null)) {
        return StatAdvantage(50.0, 50.0, 0, false)
    }
    val sum = l + r
    // Example: left 3, right 1 gives a left share of 75.
    val leftPct = if (sum == 0.0) 50.0 else (max(0.0, min(100.0, (l / sum) * 100)))
    // A tie still counts as data but names no winner.
    if (l == r) return StatAdvantage(50.0, 50.0, 0, true)
    // Lower-is-better rows flip the comparison.
    val leftWins = if (lower) l < r else l > r
    return StatAdvantage(leftPct, 100.0 - leftPct, if (leftWins) 1 else 2, true)
}

/**
 * Hold + break tallies from the per-leg records for one side: a leg is a hold when that side started
 * it (starterId = side) and won it (winnerId = side); a break when the opponent started it and the
 * side won it. Byes + legs with no starter/winner are skipped. Pure.
 */
fun keepBreakOf(
    legs: List<Triple<Int?, Int?, Boolean>>, // Triple(starterId, winnerId, hadBye) per leg
    side: Int,
): KeepBreak {
    var holds = 0; var total = 0; var breaks = 0; var breakChances = 0
    for ((starterId, winnerId, hadBye) in legs) {
        // A winnerId of 0 counts as no winner.
        if (starterId == null || winnerId == null || winnerId == 0 || hadBye) continue
        // Example: 13 legs started and 9 won gives "69% (9 / 13)".
        if (starterId == side) { total++; if (winnerId == side) holds++ }
        else { breakChances++; if (winnerId == side) breaks++ }
    }
    return KeepBreak(holds, total, breaks, breakChances)
}

/** "69% (9 / 13)", or "—" when there is nothing to count. Pure formatter. */
fun keepBreakLabel(won: Int, of: Int): String =
    if (of <= 0) "—" else "${(won * 100.0 / of).roundToInt()}% ($won / $of)"
