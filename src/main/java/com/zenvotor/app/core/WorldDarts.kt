package com.zenvotor.app.core

import kotlin.math.abs

/** Polling cadence for the live-match screen. */
const val WD_LIVE_POLL_MS: Long = 10_000

/** Labels for the stats period picker; the index maps to [wdStatsPeriod]. */
val WD_STATS_PERIODS = listOf("All time", "This season", "Last 50 matches")

/**
 * ISO-2 -> flag emoji via the regional-indicator pair; England / Scotland / Wales -> their
 * tag-sequence flags, Northern Ireland -> the GB flag. Invalid or missing codes render "".
 */
fun wdFlagEmoji(code: String?): String {
    // Trimmed and lowercased, so " GB-ENG" still matches the subdivision codes.
    val c = code?.trim()?.lowercase() ?: return ""
    when (c) {
        "gb-eng" -> return tagFlag("gbeng")
        "gb-nir" -> return flagEmoji("GB")
        "gb-sct" -> return tagFlag("gbsct")
        "gb-wls" -> return tagFlag("gbwls")
    }
    if (c.length != 2) return ""
    val up = c.uppercase()
    return flagEmoji(up)
}

/** Black flag + tag characters for [letters] + cancel tag, built as UTF-16 surrogate pairs. */
private fun tagFlag(letters: String): String {
    val sb = StringBuilder()
    fun cp(codePoint: Int) {
        // Splits a supplementary code point into a UTF-16 surrogate pair: 0x1F3F4 - 0x10000 =
        // 0xF3F4, giving high 0xD800 + 0x3C = 0xD83C and low 0xDC00 + 0x3F4 = 0xDFF4.
        val v = codePoint - 0x10000
        sb.append(((v shr 10) + 0xD800).toChar()).append(((v and 0x3FF) + 0xDC00).toChar())
    }
    cp(0x1F3F4)
    // Tag characters are the ASCII code plus 0xE0000, so 'g' (0x67) becomes 0xE0067; the letters
    // must already be lowercase.
    for (ch in letters) cp(ch.code + 0xE0000)
    cp(0xE007F)
    return sb.toString()
}

/** True when the event is played in sets (best-of-sets > 0); else legs-only. */
fun wdIsSets(bestOfSets: Int?): Boolean = (bestOfSets ?: 0) > 0

/** Short format line describing the match length. */
fun wdFormatLine(bestOfSets: Int?, bestOfLegs: Int?): String? {
    val sets = bestOfSets ?: 0
    val legs = bestOfLegs ?: 0
    return when {
        sets > 0 -> "First to ${(sets + 1) / 2} sets (Best of $sets sets)"
        // An odd count has a winner by majority: 11 legs is first to 6. An even count can end
        // level, so it stays "Best of".
        legs > 0 && legs % 2 == 1 -> "First to ${(legs + 1) / 2} legs"
        legs > 0 -> "Best of $legs legs"
        else -> null
    }
}

/** The sets that actually carry a score, ordered by set number (both-null slots dropped). */
fun wdPlayedSets(sets: List<WdSetScore>): List<WdSetScore> =
    sets.filter { it.home != null || it.away != null }.sortedBy { it.set }

/**
 * Leg cells for the current-leg row: legs-only -> raw legs; sets -> the legs of the
 * CURRENT set only, not totals accumulated across all finished sets.
 */
fun wdLegCells(
    isSets: Boolean,
    scoreHome: Int?,
    scoreAway: Int?,
    sets: List<WdSetScore>,
): Pair<Int?, Int?> {
    if (!isSets) return scoreHome to scoreAway
    // No set carries a score yet: with no overall score either, the match has not started (null
    // cells); otherwise a set has begun with no legs won, so it shows 0–0.
    val cur = wdPlayedSets(sets).lastOrNull() ?: return if (scoreHome == null && scoreAway == null) null to null else 0 to 0
    return (cur.home ?: 0) to (cur.away ?: 0)
}

/**
 * Live kicker line: sets -> the sets tally, the current set and the leg within it;
 * legs-only -> "Leg N" from the legs played so far.
 */
fun wdLiveKicker(isSets: Boolean, scoreHome: Int?, scoreAway: Int?, sets: List<WdSetScore>): String {
    // Legs played plus one, so a 3–2 score is "Leg 6".
    if (!isSets) return "Leg ${(scoreHome ?: 0) + (scoreAway ?: 0) + 1}"
    val cur = wdPlayedSets(sets).lastOrNull()
    val setNo = cur?.set ?: 1
    val leg = (cur?.home ?: 0) + (cur?.away ?: 0) + 1
    return "Sets ${scoreHome ?: 0}–${scoreAway ?: 0} · Set $setNo · Leg $leg"
}

/** winner 1/2/3 -> Home/Away/Draw; any other value (incl. unknown) -> 0. */
fun wdWinnerSide(winnerCode: Int?): Int = if (winnerCode != null && winnerCode in 1..3) winnerCode else 0

/**
 * W/D/L for a tracked player from the match's winner, matched by player ID.
 * Null for an unfinished match, a player on neither side, or an unknown winner code
 * (an unknown code must never silently count as a loss).
 */
fun wdResultFor(playerId: Long, homeId: Long?, awayId: Long?, winnerCode: Int?, finished: Boolean): String? {
    if (!finished) return null
    val side = when {
        homeId != null && playerId == homeId -> 1
        awayId != null && playerId == awayId -> 2
        else -> return null
    }
    val win = wdWinnerSide(winnerCode)
    // Draw is checked before the side match, and 0 before the else branch, so an unknown winner
    // yields null and never "L".
    return when (win) { 3 -> "D"; side -> "W"; 0 -> null; else -> "L" }
}

/** Age in whole years from birthdate seconds; null outside 0..120. */
fun wdAge(birthSec: Long?, nowMs: Long): Int? {
    birthSec ?: return null
    val b = coreDate(birthSec * 1000, CoreZone.UTC)
    val n = coreDate(nowMs, CoreZone.UTC)
    var age = n.year - b.year
    // Subtracts one when this year's birthday is still ahead, for example a birth month and day of
    // 6/15 against a current 6/14.
    if (n.month < b.month || (n.month == b.month && n.day < b.day)) age--
    return age.takeIf { it in 0..120 }
}

/** Readable names for the known stat keys; unknown keys pass through. */
fun wdStatLabel(key: String): String = when (key) {
    "Average3Darts" -> "3-dart average"
    "HighestCheckout" -> "Highest checkout"
    "Thrown180" -> "180s"
    "CheckoutsOver100" -> "Checkout 100+"
    "ThrownOver100" -> "100+"
    "ThrownOver140" -> "140+"
    "CheckoutsAccuracy" -> "Checkout %"
    else -> key
}

/**
 * Stat value -> display string:
 * - Average3Darts -> 2dp ("3.07").
 * - CheckoutsAccuracy is a count pair (value = hits, total = opportunities) ->
 *   "52% (31/60)"; "—" without a positive total.
 * - every other key -> the whole count.
 */
fun wdStatValue(key: String, value: Double?, total: Double?): String {
    value ?: return "—"
    return when (key) {
        "Average3Darts" -> wdFmt2(value)
        "CheckoutsAccuracy" -> {
            val t = total
            if (t == null || t <= 0) "—"
            else "${kotlin.math.round(value / t * 100).toLong()}% (${value.toLong()}/${t.toLong()})"
        }
        else -> value.toLong().toString()
    }
}

/** Standing position ordinal; 11th/12th/13th are the exceptions to the last-digit rule. */
fun wdPlace(position: Int): String {
    val suffix = when {
        // Tested before the last digit, so 111 becomes "111th", not "111st".
        position % 100 in 11..13 -> "th"
        position % 10 == 1 -> "st"
        position % 10 == 2 -> "nd"
        position % 10 == 3 -> "rd"
        else -> "th"
    }
    return "$position$suffix"
}

/** The columns a standing row has data for — no draw columns when no draws occur. */
fun wdTableColumns(hasDraws: Boolean): List<String> =
    if (hasDraws) listOf("P", "W", "D", "L", "PTS") else listOf("P", "W", "PTS")

/**
 * The one-line round label for a match row: the given round name when not blank,
 * else "Round n" for a positive number, else "".
 */
fun wdRoundName(name: String?, number: Int?): String =
    name?.takeIf { it.isNotBlank() }
        ?: number?.takeIf { it > 0 }?.let { "Round $it" }
        ?: ""

/** Stats period value for the picker index (index into [WD_STATS_PERIODS]). */
fun wdStatsPeriod(index: Int): String =
    when (index) { 1 -> "season"; 2 -> "last50"; else -> "all" }

/** Win-rate token: "53.3%"; "—" when there are no matches. */
fun wdWinRate(wins: Int, matches: Int): String =
    if (matches <= 0) "—" else "${wdFmt1(wins * 100.0 / matches)}%"

fun wdFmt1(v: Double): String {
    // Rounds to whole tenths before splitting, with ties going to the even neighbour (0.25 gives
    // "0.2"). The sign is kept apart because -0.46 gives t = -5, where a / 10 alone would print
    // "0.5".
    val t = kotlin.math.round(v * 10).toLong()
    val sign = if (t < 0) "-" else ""
    val a = abs(t)
    return "$sign${a / 10}.${a % 10}"
}

/** The unweighted mean of the values, nulls excluded; null when none are known. */
fun wdMeanOf(values: List<Double?>): Double? {
    val known = values.filterNotNull()
    return if (known.isEmpty()) null else known.sum() / known.size
}

fun wdFmt2(v: Double): String {
    val t = kotlin.math.round(v * 100).toLong()
    val sign = if (t < 0) "-" else ""
    val a = abs(t)
    // Pads the hundredths, so 3.07 gives 307 and prints "3.07", not "3.7".
    return "$sign${a / 100}.${(a % 100).toString().padStart(2, '0')}"
}
