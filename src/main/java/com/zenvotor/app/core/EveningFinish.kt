package com.zenvotor.app.core

/**
 * Evening-screen pure decisions: the finished gate, the default tab, and the
 * podium/result helpers — no Android dependencies.
 */

// ─────────────────────────────────────────────────────────────────────────────
// Tab ids.
// ─────────────────────────────────────────────────────────────────────────────

const val EV_LIVE = "live"
const val EV_STANDINGS = "standings"
const val EV_GROUPS = "groups"
const val EV_PLAYOFF = "playoff"
const val EV_RESULTS = "results"
const val EV_STATS = "stats"
const val EV_ABOUT = "about"

/** The evening counts as finished when the status is completed OR the playoff is finished. */
fun eveningFinished(status: String?, playoffFinished: Boolean): Boolean =
    status == "completed" || playoffFinished

/** Finished default tab set. */
fun finishedEveningTabs(hasBracket: Boolean = true, hasStandings: Boolean = false): List<String> {
    // Without a bracket only the playoff tab is dropped. Groups stays first unless standings is
    // prepended.
    val base = if (hasBracket)
        listOf(EV_GROUPS, EV_PLAYOFF, EV_RESULTS, EV_STATS, EV_ABOUT)
    else
        listOf(EV_GROUPS, EV_RESULTS, EV_STATS, EV_ABOUT)
    return if (hasStandings) listOf(EV_STANDINGS) + base else base
}

/**
 * Default tab for the current state: once the user picked a tab it is kept while it
 * is still available — including through the running→completed transition.
 */
fun eveningTabFor(
    current: String, picked: Boolean, finished: Boolean, available: List<String>,
    /** The group phase is still running and should be shown first. */
    groupsRunning: Boolean = false,
): String {
    // Priority is standings, then playoff, then groups. Groups is returned even when it is missing
    // from available.
    val firstActive = when {
        available.contains(EV_STANDINGS) -> EV_STANDINGS
        available.contains(EV_PLAYOFF) -> EV_PLAYOFF
        else -> EV_GROUPS
    }
    if (finished && !picked) return firstActive     // land on the result tab
    if (!finished && !picked) {
        // A running group phase beats the playoff only if the groups tab exists.
        if (groupsRunning && available.contains(EV_GROUPS)) return EV_GROUPS
        if (available.contains(EV_PLAYOFF)) return EV_PLAYOFF   // groups complete → the move is the bracket
        // Without a groups tab, take the first tab that isn't live, else the first one.
        if (!available.contains(EV_GROUPS)) {
            // The live tab is never chosen here while another tab exists.
            available.firstOrNull { it != EV_LIVE }?.let { return it }
            available.firstOrNull()?.let { return it }
        }
        return EV_GROUPS
    }
    if (current in available) return current                 // keep the user's pick
    // If the pick is gone, a finished evening goes to the result tab. Otherwise the first
    // available tab is used, or groups when the list is empty.
    return if (finished) firstActive else available.firstOrNull() ?: EV_GROUPS
}

/**
 * "Completed" label: time of day when completed today, else the date. Null when
 * the completion time is unknown.
 */
fun completedLabel(completedMs: Long?, nowMs: Long, zone: CoreZone = CoreZone.system()): String? {
    completedMs ?: return null
    val c = coreAt(completedMs, zone)
    val n = coreAt(nowMs, zone)
    // Both instants use the same zone. An evening completed before midnight shows the date once
    // the local day has changed.
    return if (c.toLocalDate() == n.toLocalDate())
        "Completed ${fmtDate(c, "HH:mm")}"
    else
        "Completed ${fmtDate(c, "d MMM")}"
}

/** One finisher on the podium: the place and the name shown. */
data class PodiumSeat(val place: Int, val name: String)

/** The seats by place. [columns] lays them out second, first, third, leaving out empty places. */
data class Podium(val first: List<PodiumSeat>, val second: List<PodiumSeat>, val third: List<PodiumSeat>) {
    val columns: List<Pair<Int, List<PodiumSeat>>>
        get() = listOf(2 to second, 1 to first, 3 to third).filter { it.second.isNotEmpty() }
}

/** Podium by place; null when there is no first place. */
fun podiumOf(seats: List<PodiumSeat>): Podium? {
    // Several seats may share a place. Second and third may be empty lists.
    val first = seats.filter { it.place == 1 }
    if (first.isEmpty()) return null
    return Podium(first, seats.filter { it.place == 2 }, seats.filter { it.place == 3 })
}

/** Column width weights for the podium (center widest, shared places wider), normalized to sum 1. */
fun podiumWeights(p: Podium): List<Float> {
    // Raw weights: shared first 1.12×1.55=1.736, single first 1.12, shared other 1.55, single
    // other 1. For [1.736, 1] the result is about [0.635, 0.365].
    val raw = p.columns.map { (place, ps) -> (if (place == 1) 1.12f else 1f) * (if (ps.size > 1) 1.55f else 1f) }
    val sum = raw.sum()
    return raw.map { it / sum }
}

/** Three-dart average rendered to one decimal; null when missing, NaN or not positive. */
fun podiumAverage(avg: Double?): String? =
    if (avg == null || avg.isNaN() || avg <= 0.0) null else coreFormat("%.1f", avg)

/**
 * Whether a finished evening has a bracket: shown or known knockout stage keeps it;
 * once stages were read nothing else does; before that, the format decides.
 */
fun finishedHasBracket(
    bracketShown: Boolean,
    knockoutStageKnown: Boolean,
    stagesRead: Boolean,
    format: String?,
): Boolean =
    bracketShown || knockoutStageKnown || (!stagesRead &&
        shapeForFormat(format).let { it == "groups_playoff" || it == "playoff_only" })
