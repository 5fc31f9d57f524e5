package com.zenvotor.app.core

/**
 * Evening result decisions and wording.
 *
 * - [shouldOfferFinalize] — finalize is offered only when the playoff is finished
 *   and the event is still open.
 * - [humanFinalizeFailure] / [humanRecapFailure] — the `code`-keyed wording.
 * - [placementBandName] / [placeLabel] / [metricName] / [metricValueLabel] — the
 *   result board labels.
 */

/**
 * Finalize is offered only to users who can run the tournament, once the playoff is
 * finished AND the event is neither completed nor cancelled.
 */
fun shouldOfferFinalize(
    canRunTournamentOps: Boolean,
    playoffFinished: Boolean,
    tournamentStatus: String?,
): Boolean {
    if (!canRunTournamentOps) return false
    if (!playoffFinished) return false
    // A null or any other status, such as "running", counts as still open.
    return tournamentStatus !in listOf("completed", "cancelled")
}

/** Finalize failure wording from the server `code`, else from the HTTP status. */
fun humanFinalizeFailure(code: String?, statusCode: Int): String = when (code) {
    "playoff_not_generated" -> "There is no bracket to close."
    "playoff_not_finished" -> "Some bracket matches are still open — finish them first."
    "final_match_not_identifiable" -> "The bracket has no single final — the server cannot close it."
    "stage_already_finalized" -> "The event is already closed."
    else -> when (statusCode) {
        // Without a known code, 403 and 404 both read as lacking permission.
        403, 404 -> "You cannot run this tournament."
        else -> "Could not close the event."
    }
}

/** Recap read failure wording. */
fun humanRecapFailure(code: String?, statusCode: Int): String = when (code) {
    "tournament_not_completed" -> "The event is not closed yet — the result appears once it is."
    else -> when (statusCode) {
        404 -> "No result for this event."
        else -> "Could not read the result."
    }
}

// ─────────────── Result board ───────────────

/** Placement badge per band key; unknown keys are humanized. */
fun placementBandName(band: String?): String = when (band) {
    "champion" -> "Champion"
    "runner_up" -> "Runner-up"
    "semifinal" -> "Semifinalist"
    "quarterfinal" -> "Quarterfinalist"
    "group_eliminated" -> "Group stage"
    "round_1" -> "Round 1"
    // Null and empty band read the same.
    null, "" -> "—"
    else -> band.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** Place with English ordinals — 1→1st, 2→2nd, 3→3rd, 11..13→…th.
 *  Shared places lead with "joint". */
fun placeLabel(place: Int, shared: Boolean): String {
    // Zero or negative places show a dash, even when shared.
    if (place <= 0) return "—"
    val suffix = when {
        // The teens check must come before the last-digit checks: 11 gives 11th, 112 gives 112th,
        // 121 gives 121st.
        place % 100 in 11..13 -> "th"
        place % 10 == 1 -> "st"
        place % 10 == 2 -> "nd"
        place % 10 == 3 -> "rd"
        else -> "th"
    }
    // Example: place 2 shared gives "joint 2nd".
    return "${if (shared) "joint " else ""}$place$suffix"
}

/** Humanized label for a board metric key; unknown camelCase keys are split into words. */
fun metricName(metric: String?): String = when (metric) {
    "tons180" -> "Most 180s"
    "tons140" -> "Most 140+"
    "tons100" -> "Most 100+"
    "threeDartAverage" -> "Best average"
    "bestCheckout" -> "Highest finish"
    "checkoutPercentage" -> "Best checkout"
    "matchesWon" -> "Most matches won"
    "legsWon" -> "Most legs won"
    "winRate" -> "Best win rate"
    "legDifference" -> "Best leg difference"
    // The regex splits only lower-to-upper boundaries: "legsLost" becomes "Legs Lost", while
    // "tons60" stays "Tons60".
    null, "" -> "—"
    else -> metric.replace(Regex("([a-z])([A-Z])"), "$1 $2")
        .replaceFirstChar { it.uppercase() }
}

/** Value string per metric kind: average 2dp, win rate as % (server 0..1), leg
 *  difference signed, other counts integral. */
fun metricValueLabel(metric: String?, value: Double): String = when (metric) {
    "threeDartAverage" -> coreFormat("%.2f", value)
    "winRate" -> coreFormat("%.0f%%", value * 100)
    "legDifference" -> "${if (value > 0) "+" else ""}${coreFormat("%.0f", value)}"
    "checkoutPercentage" -> coreFormat("%.0f%%", value)
    else -> coreFormat("%.0f", value)
}
