/*
 * Holds a start summary's rows and its optional dart-limit warning.
 */
/*
 * Builds the pre-match format summary. startSummary copies the stage rows and appends the
 * who-starts and handicap rows. Outside cricket, and when the limit setting is known, it also adds
 * a dart-limit row. It attaches a warning when that limit is off.
 */
package com.zenvotor.app.core

class StartSummary(
    /** (label, value) rows of the start summary. */
    val rows: List<Pair<String, String>>,
    /** Non-null when the dart limit is off — shown as a warning. */
    val warning: String?,
)

/** The start summary's section title. */
const val START_SUMMARY_TITLE = "Formats"

/** The verbatim warning when the dart limit is off. */
const val START_SUMMARY_VISIT_LIMIT_OFF_WARNING = "Dart limit per leg is off — matches can run long."

/**
 * A positive setsToWin selects set play, e.g. (3, 2) gives "First to 2 sets · each set first to 3
 * legs".
 */
fun stageFormatText(legsToWin: Int, setsToWin: Int): String =
    if (setsToWin > 0) {
        "First to $setsToWin sets · each set first to $legsToWin legs"
    } else {
        "First to $legsToWin legs"
    }

/** Rows for the start summary: the stages, who starts, handicap and, outside cricket, the dart limit. */
fun startSummary(
    stages: List<Pair<String, String>>,
    startRules: MatchStartRules,
    usesSets: Boolean,
    handicapOn: Boolean,
    cricket: Boolean,
    visitLimitEnabled: Boolean?,
    visitLimitPerPlayer: Int?,
): StartSummary {
    val rows = ArrayList<Pair<String, String>>(stages)
    val chips = startRulesChips(startRules, usesSets)
    rows.add(
        "Who starts" to if (chips.isEmpty()) {
            "Bull-off for leg 1, then alternate"
        } else {
            "Bull-off for leg 1 · " + chips.joinToString(" · ")
        }
    )
    rows.add("Handicap" to if (handicapOn) "On" else "Off")
    // Cricket or an unknown limit setting returns without a dart-limit row or warning.
    if (cricket || visitLimitEnabled == null) return StartSummary(rows, null)
    // A disabled limit or a non-positive count counts as off; 5 shows "5 visits per player (15
    // darts)".
    val limit = visitLimitPerPlayer?.takeIf { visitLimitEnabled && it > 0 }
    rows.add(
        "Dart limit per leg" to if (limit != null) "$limit visits per player (${limit * 3} darts)" else "Off"
    )
    return StartSummary(rows, if (limit == null) START_SUMMARY_VISIT_LIMIT_OFF_WARNING else null)
}
