package com.zenvotor.app.core

/**
 * Home-tab feed: live rows, upcoming rows split into this week and later,
 * past rows grouped under labels, and paused rows kept apart.
 */
data class BrandFeed(
    val live: List<BrandFeedRow>,
    val thisWeek: List<BrandFeedRow>,
    val later: List<BrandFeedRow>,
    /** Labelled groups of past rows. */
    val history: List<Pair<String, List<BrandFeedRow>>>,
    val paused: List<BrandFeedRow> = emptyList(),
) {
    val upcomingCount: Int get() = thisWeek.size + later.size
    /**
     * Counts rows across all groups; the labels themselves are not counted.
     */
    val historyCount: Int get() = history.sumOf { it.second.size }
}

const val BRAND_FEED_NO_LEAGUE = "none"
private const val BRAND_FEED_WEEK_MS = 604_800_000L

/**
 * A null or unrecognised status is treated as upcoming.
 */
fun brandEventPhase(status: String?): String = when (status) {
    "in_session" -> "live"
    "paused" -> "paused"
    "completed" -> "finished"
    "cancelled" -> "cancelled"
    else -> "upcoming"
}

/** Folds text for search matching. */
fun brandFeedFold(s: String): String = foldPlayerName(s)

fun brandFeedMatches(row: BrandFeedRow, query: String, leagueId: String?): Boolean {
    // The sentinel keeps only rows without a league; a null leagueId applies no league filter.
    if (leagueId == BRAND_FEED_NO_LEAGUE) {
        if (row.leagueId != null) return false
    } else if (leagueId != null && row.leagueId != leagueId) return false
    // Every folded token must appear somewhere in the joined fields, in any order; a blank query
    // matches every row.
    val tokens = brandFeedFold(query.trim()).split(Regex("\\s+"))
        .filter { it.isNotEmpty() }.toList()
    if (tokens.isEmpty()) return true
    val haystack = brandFeedFold(listOfNotNull(row.name, row.leagueName, row.venueName, row.city).joinToString(" "))
    return tokens.all { haystack.contains(it) }
}

fun brandFeedMonthLabel(ms: Long, zone: CoreZone): String {
    // Zero or negative is the fallback from doneAt for rows with no known time.
    if (ms <= 0) return "EARLIER"
    val d = coreAt(ms, zone)
    return "${MONTH_LONG[d.monthValue - 1].uppercase()} ${d.year}"
}

private fun doneAt(map: Map<String, Long>, row: BrandFeedRow): Long =
    map[row.id] ?: row.startMs ?: 0L

/** Group → filter search (venue/league/city too, folded) → sort. The completed
 *  section is ordered and grouped by [completedAt] ids→ms, falling back to the
 *  start time. */
fun buildBrandFeed(
    rows: List<BrandFeedRow>,
    query: String,
    leagueId: String?,
    nowMs: Long,
    zone: CoreZone,
    completedAt: Map<String, Long> = emptyMap(),
): BrandFeed {
    val live = ArrayList<BrandFeedRow>(); val paused = ArrayList<BrandFeedRow>()
    val upcoming = ArrayList<BrandFeedRow>(); val completed = ArrayList<BrandFeedRow>()
    for (row in rows) {
        if (!brandFeedMatches(row, query, leagueId)) continue
        // Rows left out by the query or league filter never reach any section.
        when (brandEventPhase(row.status)) {
            "live" -> live.add(row)
            "paused" -> paused.add(row)
            "upcoming" -> upcoming.add(row)
            "finished" -> completed.add(row)
            else -> {} // cancelled excluded
        }
    }
    val sortedUpcoming = upcoming.sortedBy { it.startMs ?: Long.MAX_VALUE }
    // Past-dated upcoming rows give a negative difference, so they also count as this week; rows
    // with no start time never do and fall to soon. Example: a start 6 days ahead is this week, 7
    // days is soon.
    val thisWeek = sortedUpcoming.filter { it.startMs != null && it.startMs - nowMs < BRAND_FEED_WEEK_MS }
    val soon = sortedUpcoming.filter { it !in thisWeek }
    val months = ArrayList<Pair<String, MutableList<BrandFeedRow>>>()
    // Newest first. Grouping only merges a row into the last bucket, so this sort is what keeps
    // each month label in one group. Rows with no time map to 0, sort last and land under
    // "EARLIER".
    for (row in completed.sortedByDescending { doneAt(completedAt, it) }) {
        val label = brandFeedMonthLabel(doneAt(completedAt, row), zone)
        val last = months.lastOrNull()
        if (last != null && last.first == label) last.second.add(row)
        else months.add(label to mutableListOf(row))
    }
    return BrandFeed(live, thisWeek, soon, months.map { it.first to it.second.toList() }, paused)
}

/** Distinct league chips, most events first; unassigned rows go to a trailing "Other" chip. */
fun brandFeedLeagueChips(rows: List<BrandFeedRow>): List<BrandFeedChip> {
    val map = LinkedHashMap<String, BrandFeedChip>()
    var other = 0
    for (row in rows) {
        if (brandEventPhase(row.status) == "cancelled") continue
        val lid = row.leagueId ?: run { other++; continue }
        // The chip name comes from the first row seen for that league.
        val cur = map[lid] ?: BrandFeedChip(lid, row.leagueName ?: "League", 0)
        map[lid] = cur.copy(count = cur.count + 1)
    }
    val sorted = map.values.sortedWith(compareByDescending<BrandFeedChip> { it.count }.thenBy { it.name }).toMutableList()
    // "Other" is added only next to at least one real league, so when every row is unassigned the
    // list is empty.
    if (other > 0 && sorted.isNotEmpty()) sorted.add(BrandFeedChip(BRAND_FEED_NO_LEAGUE, "Other", other))
    return sorted
}

/** Seat-fill label, fraction and state. */
fun brandFeedSeats(confirmed: Int, cap: Int): BrandFeedSeats {
    // A cap of zero or less means no limit: fraction 0 and always "open".
    if (cap <= 0) return BrandFeedSeats("$confirmed signed up", 0.0, "open")
    // Capped at 1.0, so overbooking does not overflow the bar. Example: 9 of 10 gives 0.9, which
    // is "almost".
    val fill = minOf(1.0, confirmed.toDouble() / cap.toDouble())
    val state = when {
        confirmed >= cap -> "full"
        fill >= 0.9 -> "almost"
        else -> "open"
    }
    return BrandFeedSeats("$confirmed / $cap", fill, state)
}

/** Entry fee minor units → "10" / "10.50"; null when no per-seat price.
 *  A negative value is shown as its magnitude. */
fun brandFeedEntryFee(minor: Long?): String? {
    if (minor == null) return null
    // Example: 1050 gives "10.50", 1005 gives "10.05", 1000 gives "10".
    val p = if (minor < 0) -minor else minor
    val whole = p / 100
    val rem = p % 100
    return if (rem == 0L) "$whole" else "$whole.${rem.toString().padStart(2, '0')}"
}

/** Date block: day-of-week, day-of-month (no zero-pad), "19:00". */
fun brandFeedDateBlock(ms: Long, zone: CoreZone): Triple<String, String, String> {
    val d = coreAt(ms, zone)
    return Triple(dowShort(d.dayOfWeek).uppercase(), d.dayOfMonth.toString(), hhmm(d))
}

/** Short date such as "Sat 7". */
fun brandFeedShortDate(ms: Long, zone: CoreZone): String {
    val d = coreAt(ms, zone)
    return "${dowShort(d.dayOfWeek)} ${d.dayOfMonth}"
}

/** Default/persisted hub tab. Paused before leagues; stale value falls back. */
fun brandHubTab(
    picked: String?,
    live: Int,
    upcoming: Int,
    loading: Boolean,
    paused: Int = 0,
): String {
    val defaultTab = if (live > 0) "live"
        else if (upcoming > 0 || loading) "upcoming"
        else if (paused > 0) "paused"
        else "leagues"
    // Only "live" and "paused" fall back when empty; any other picked value is returned as is.
    if (picked == "live" && live == 0) return defaultTab
    if (picked == "paused" && paused == 0) return defaultTab
    return picked ?: defaultTab
}

/** Which sub-tab a league detail opens. */
fun leagueDefaultTab(live: Int, announced: Int): String =
    if (live <= 0 && announced <= 0) "history" else "events"

fun brandRankingSub(matches: Int, events: Int): String =
    "$matches ${if (matches == 1) "match" else "matches"} · $events ${if (events == 1) "event" else "events"}"

fun brandRankingSubtitle(brand: String?, total: Int?, minMatches: Int): String =
    listOf(
        brand?.takeIf { it.isNotBlank() },
        total?.let { "$it ${if (it == 1) "player" else "players"}" },
        "$minMatches+ matches",
    ).filterNotNull().joinToString(" · ")

/** Leagues-tab status line. Live > next event > last event. */
fun brandStatusLine(
    liveName: String?, nextName: String?, nextStartMs: Long?, nextConfirmed: Int, nextSeats: Int?,
    lastName: String?, lastAtMs: Long?, zone: CoreZone,
): BrandStatusLine {
    if (liveName != null) return BrandStatusLine("● Live now · $liveName", "live")
    if (nextName != null) {
        // Without a start time the event name takes the place of the date.
        val whenTxt = nextStartMs?.let { "${brandFeedShortDate(it, zone)} · ${hhmm(coreAt(it, zone))}" } ?: nextName
        val line = "Next: $whenTxt" + (if (nextSeats != null && nextSeats > 0) " · $nextConfirmed / $nextSeats" else "")
        return BrandStatusLine(line, "next")
    }
    if (lastName != null) {
        val whenTxt = lastAtMs?.let { "${brandFeedShortDate(it, zone)} · " } ?: ""
        return BrandStatusLine("Last: $whenTxt$lastName", "last")
    }
    return BrandStatusLine("No events yet", "none")
}

/** Order directory rows by [rank]; rank-1 rows sort by [nextMs] earliest-first (unknown
 *  last), and ties keep their original order. */
fun <T> brandDirectoryOrder(rows: List<T>, rank: (T) -> Int, nextMs: (T) -> Long?): List<T> =
    rows.withIndex().sortedWith(
        compareBy<IndexedValue<T>> { rank(it.value) }
            .thenBy { if (rank(it.value) == 1) (nextMs(it.value) ?: Long.MAX_VALUE) else 0L }
            .thenBy { it.index },
    ).map { it.value }

/** Membership-aware seat label for the user's event rows. Confirmed, pending and
 *  waitlist get a label; every other status gets none. */
fun myEventSeatLabel(status: String?, waitlistPosition: Int?): String? = when (status) {
    "confirmed", "pending" -> "✓ You're in"
    "waitlist" -> if (waitlistPosition != null && waitlistPosition > 0) "Waitlist #$waitlistPosition" else "On waitlist"
    else -> null
}
