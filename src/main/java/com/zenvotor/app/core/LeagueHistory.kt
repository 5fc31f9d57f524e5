package com.zenvotor.app.core

/** A past event belongs in the browsable history only once it is completed or cancelled. */
fun isLeagueHistoryStatus(status: String?): Boolean =
    status == "completed" || status == "cancelled"

/** Completion time wins; otherwise the scheduled start, then the creation time. */
fun leagueHistoryKey(
    completedAt: Long?,
    scheduledStartAt: Long?,
    createdAt: Long?,
): Long = completedAt ?: scheduledStartAt ?: createdAt ?: 0L

/**
 * Newest first; a row with no timestamps keys to 0 and sorts last.
 */
fun <T> leagueHistory(
    rows: List<T>,
    status: (T) -> String?,
    completedAt: (T) -> Long?,
    scheduledStartAt: (T) -> Long?,
    createdAt: (T) -> Long?,
): List<T> =
    rows
        .filter { isLeagueHistoryStatus(status(it)) }
        .sortedByDescending {
            leagueHistoryKey(completedAt(it), scheduledStartAt(it), createdAt(it))
        }

private val MONTHS = arrayOf(
    "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE",
    "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER",
)

fun leagueHistoryMonth(epochMs: Long, zone: CoreZone): String {
    // Key 0 is the no-timestamp fallback from leagueHistoryKey, so it is grouped under UNDATED.
    if (epochMs <= 0L) return "UNDATED"
    val time = coreAt(epochMs, zone)
    // monthValue runs 1..12, so subtracting one indexes MONTHS.
    return "${MONTHS[time.monthValue - 1]} ${time.year}"
}

/** Header order is E, M, W, L, LEGS, AVG. */
val STANDINGS_COLUMNS = listOf("E", "M", "W", "L", "LEGS", "AVG")

/**
 * M is wins plus losses, so 4 wins and 2 losses give "6"; a null average shows "—".
 */
fun standingsCells(
    events: Int,
    wins: Int,
    losses: Int,
    legsWon: Int,
    legsLost: Int,
    average: Double?,
): List<String> = listOf(
    events.toString(),
    (wins + losses).toString(),
    wins.toString(),
    losses.toString(),
    "$legsWon–$legsLost",
    average?.let { coreFormat("%.1f", it) } ?: "—",
)
