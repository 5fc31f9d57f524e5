package com.zenvotor.app.core

import org.json.JSONObject

/**
 * The create-event wizard: steps and labels, field parsing, review lines and commit mapping.
 * No Android types.
 */

const val FEE_MAX_MINOR = 10_000_000
const val FIRST_TO_MAX = 11
const val FIRST_TO_MIN = 1

const val WIZ_ENTRY = "entry"
const val WIZ_FORMAT = "format"
const val WIZ_HOST = "host"
const val WIZ_LEAGUE = "league"
const val WIZ_POINTS = "points"
const val WIZ_REVIEW = "review"
const val WIZ_WHEN = "when"

/** Display label of each wizard step. */
val WIZARD_STEP_LABEL: Map<String, String> = mapOf(
    WIZ_HOST to "Host",
    WIZ_LEAGUE to "League",
    WIZ_WHEN to "When & where",
    WIZ_FORMAT to "Play",
    WIZ_ENTRY to "Entry",
    WIZ_POINTS to "Points",
    WIZ_REVIEW to "Review",
)

/** The form steps in order, used for the "Next" button label. */
val WIZARD_FORM_STEPS: List<String> = listOf(WIZ_WHEN, WIZ_FORMAT, WIZ_ENTRY, WIZ_POINTS, WIZ_REVIEW)

/** All steps of the wizard; a club event skips the league step. */
fun wizardSteps(club: Boolean): List<String> =
    if (club) listOf(WIZ_HOST, WIZ_WHEN, WIZ_FORMAT, WIZ_ENTRY, WIZ_POINTS, WIZ_REVIEW)
    else listOf(WIZ_HOST, WIZ_LEAGUE, WIZ_WHEN, WIZ_FORMAT, WIZ_ENTRY, WIZ_POINTS, WIZ_REVIEW)

/** "Next · <label>" for the step after [step]; falls back to the review step. */
fun wizardNextLabel(step: String): String {
    // Steps missing from the form list (host, league) give index -1, so the next step is "when";
    // the last step finds nothing and falls back to review.
    val next = WIZARD_FORM_STEPS.getOrNull(WIZARD_FORM_STEPS.indexOf(step) + 1) ?: WIZ_REVIEW
    return "Next \u00b7 " + (WIZARD_STEP_LABEL[next] ?: next)
}

fun clampFirstTo(n: Int): Int = n.coerceIn(FIRST_TO_MIN, FIRST_TO_MAX)

/** Leg-format helper copy, so the Play summary can explain a shortened match. */
fun firstToSub(legs: Int): String {
    val n = clampFirstTo(legs)
    // First to n is best of 2n - 1, e.g. first to 3 is best of 5.
    return if (n == 1) "one leg decides" else "best of " + (n * 2 - 1) + " legs"
}

/** Parses a money draft to integer minor units (55.90 -> 5590) without float rounding. */
fun feeMinorOf(raw: String): Int? {
    val s = raw.trim().replace(',', '.')
    if (s.isEmpty() || !Regex("^\\d+(\\.\\d{1,2})?$").matches(s)) return null
    val parts = s.split('.')
    // The regex has already passed, so null here only means too many digits for a Long.
    val w = parts[0].toLongOrNull() ?: return null
    // A one-digit fraction is padded, so "12.5" gives 50 and 1250 in total, not 1205.
    val f = (parts.getOrNull(1)?.padEnd(2, '0')?.toLongOrNull()) ?: 0L
    val minor = if (w > Int.MAX_VALUE) Long.MAX_VALUE else w * 100 + f
    // Saturates instead of wrapping, so an oversized value still reaches the range check in
    // feeIssue.
    return if (minor > Int.MAX_VALUE) Int.MAX_VALUE else minor.toInt()
}

/** Live fee-field hint, or null when the current value is acceptable. */
fun feeIssue(raw: String, junior: Boolean): String? {
    // An empty field is valid and means no fee is set.
    if (raw.trim().isEmpty()) return null
    val m = feeMinorOf(raw)
    if (m == null) {
        return if (junior) {
            "Junior fee: digits with at most two decimals, e.g. 0 or 20. Leave empty if not set."
        } else {
            "Entry fee: digits with at most two decimals, e.g. 40 or 12.50. Leave empty if free."
        }
    }
    // 10,000,000 minor units is 100000.00, the figure in the message.
    if (m > FEE_MAX_MINOR) return "Up to 100000."
    return null
}

/** Lean decimal string for a money review label (5590 -> "55.90", 4000 -> "40"). */
fun feeMoney(minor: Int): String {
    val whole = minor / 100
    val frac = minor % 100
    // Pads a single-digit fraction: 505 -> "5.05".
    return if (frac == 0) "$whole" else "$whole.${"$frac".padStart(2, '0')}"
}

/** Entry-fee review line. */
fun entryFeeReviewLine(fee: String, junior: String): String {
    val entry = feeMinorOf(fee)?.let { feeMoney(it) }
    val junior2 = feeMinorOf(junior)?.let { feeMoney(it) }
    // A zero junior fee is shown as "free" rather than "0".
    val juniorStr = junior2?.let { " \u00b7 juniors " + if (it == "0") "free" else it } ?: ""
    return when {
        entry != null -> entry + juniorStr
        junior2 != null -> "Free" + juniorStr
        else -> "Free"
    }
}

/** Format patch; swissRounds/groupPointsWin are only emitted when meaningful. */
fun wizardFormatPatch(
    shape: String,
    swissRounds: Int?,
    groupPointsWin: Int?,
    doubleElim: Boolean,
    grandFinalReset: Boolean,
): JSONObject = JSONObject().apply {
    if (shape == "round_robin" && swissRounds != null) put("swissRounds", swissRounds)
    // A win worth 2 points is left out of the patch.
    if (shape != "playoff_only" && groupPointsWin != null && groupPointsWin != 2) put("groupPointsWin", groupPointsWin)
    // Round robin never carries a double-elimination block.
    if (shape != "round_robin" && doubleElim) {
        put("doubleElim", JSONObject().put("grandFinalReset", grandFinalReset))
    }
}

/** Labels of the non-default leg rule settings, for the Play summary and review chips. */
fun rulesDiffs(
    cricket: Boolean,
    inMode: String,
    outMode: String,
    rules: MatchStartRules,
    handicap: Boolean,
): List<String> = buildList {
    if (!cricket && inMode != "straight") add(X01_IN_LABEL[inMode] ?: inMode)
    if (!cricket && outMode != "double") add(X01_OUT_LABEL[outMode] ?: outMode)
    if (rules.throwOrder != "alternate") add(THROW_ORDER_LABEL[rules.throwOrder] ?: rules.throwOrder)
    if (rules.decidingLegBull) add("Deciding leg bull-off")
    if (rules.bullOffChoice) add("Bull-off winner chooses")
    if (rules.setThrowOrder != "alternate") add("Set loser starts")
    if (handicap) add("Handicap")
}

/** Play step summary line, e.g. "First to 3 · master out · Handicap". */
fun firstToLine(
    legs: Int,
    inMode: String,
    outMode: String,
    rules: MatchStartRules,
    handicap: Boolean,
): String = listOf(
    "First to " + clampFirstTo(legs),
    if (inMode != "straight") "$inMode in" else null,
    if (outMode != "double") "$outMode out" else null,
    startRulesChips(rules, false).takeIf { it.isNotEmpty() }?.joinToString(" · "),
    if (handicap) "Handicap" else null,
).filterNotNull().joinToString(" · ")

/** The `game_config` keys mirroring the match-level start rules. */
fun startRulesGameConfig(r: MatchStartRules, into: JSONObject): JSONObject = into.apply {
    put("throw_order", r.throwOrder)
    put("set_throw_order", r.setThrowOrder)
    put("deciding_leg_bull", r.decidingLegBull)
    put("bull_off_choice", r.bullOffChoice)
}

/** Darts thrown in [visits] full visits of three. */
fun visitsToDarts(visits: Int): Int = visits * 3

/** Visit-limit row sub-line. */
fun visitLimitRowSub(enabled: Boolean, visits: Int): String =
    if (!enabled) "no limit — the leg is played out"
    else "$visits visits · ${visitsToDarts(visits)} darts"

/** Parses an avg-range draft pair into a range; err carries the error copy. */
fun averageRangeOf(minRaw: String, maxRaw: String): AvgRangeDraft {
    var err = false
    fun n(raw: String): Double? {
        val s = raw.trim().replace(',', '.')
        if (s.isEmpty()) return null
        val v = s.toDoubleOrNull()
        if (v == null || v.isNaN() || v < 0 || v > 180) {
            err = true
            return null
        }
        // Rounds to two decimals: 45.678 -> 45.68.
        return kotlin.math.round(v * 100) / 100.0
    }
    // Both fields are parsed before err is checked, so an error in either one is caught.
    val lo = n(minRaw)
    val hi = n(maxRaw)
    // Out-of-range input discards both values. An inverted range below keeps them for the caller.
    if (err) return AvgRangeDraft(null, null, "Average limits must be between 0 and 180.")
    if (lo != null && hi != null && lo > hi) {
        return AvgRangeDraft(lo, hi, "Minimum average cannot be higher than the maximum.")
    }
    return AvgRangeDraft(lo, hi, null)
}

/** Review label for an avg-range draft pair, e.g. "35 – 60", "35+", "up to 60", "Anyone". */
fun averageReviewLine(minRaw: String, maxRaw: String): String {
    // Uses the trimmed draft text, not the rounded values from averageRangeOf.
    val lo = minRaw.trim()
    val hi = maxRaw.trim()
    return when {
        lo.isNotEmpty() && hi.isNotEmpty() -> "$lo – $hi"
        lo.isNotEmpty() -> "$lo+"
        hi.isNotEmpty() -> "up to $hi"
        else -> "Anyone"
    }
}

/**
 * The "Out in the <mode>" summary cell shows the mode alone. "group" becomes "Out in groups",
 * "last N" becomes "Last N", and any other mode gets its first letter capitalized. Text that
 * does not match passes through untouched.
 */
internal fun pointsCellLabel(text: String): String {
    val m = Regex("^Out in the (.+)$").find(text.trim()) ?: return text
    val mode = m.groupValues[1]
    if (mode == "group") return "Out in groups"
    // "last 3" -> "Last 3".
    if (Regex("^last \\d+$").matches(mode)) return "L" + mode.substring(1)
    return mode.replaceFirstChar { it.uppercaseChar() }
}

/** Maps a review-field key to the step that owns it. */
fun wizardStepOfKey(key: String): String = when (key) {
    "name", "city", "start" -> "when"
    "seats", "junior", "fee" -> "entry"
    "shape", "groupSize", "advance" -> "format"
    "avg" -> "entry"
    else -> "review"
}
