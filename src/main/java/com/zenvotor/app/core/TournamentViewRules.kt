package com.zenvotor.app.core

/** Shown when there are too few matches on either side for a comparison. */
const val TOUR_NOT_ENOUGH = "Not enough matches yet: a comparison needs 3 matches and 12 legs on each side."

/** Rows of the mine vs opponent comparison: stat key to label. */
val TOUR_COMPARE_ROWS: List<Pair<String, String>> = listOf(
    "average" to "3-dart average", "first9Average" to "First 9",
    "checkoutPct" to "Checkout %", "scoringAverage" to "Scoring average",
    "per100" to "100+ per leg", "per140" to "140+ per leg", "per180" to "180s per leg",
    "winRate" to "Win rate",
)

/** Rows of the opponent scouting list: stat key to label. */
val OPPONENT_ROWS: List<Pair<String, String>> = listOf(
    "average" to "3-dart average", "first9Average" to "First 9",
    "checkoutPct" to "Checkout %", "scoringAverage" to "Scoring average",
    "per100" to "100+ per leg", "per140" to "140+ per leg", "per180" to "180s per leg",
    "winRate" to "Win rate",
)

/**
 * Time windows for the scouting list, as stat-period key to label, in display order.
 */
val OPPONENT_PERIODS: List<Pair<String, String>> =
    listOf("all" to "All time", "last30d" to "Last 30 days", "month" to "This month", "last50" to "Last 50")

/** Display names of tournament stages; "R<n>" becomes "Last <n>", anything else is shown as is. */
fun stageName(label: String?): String = when (label) {
    "GROUP" -> "Group"
    "QF" -> "Quarter-final"
    "SF" -> "Semi-final"
    "3RD" -> "3rd place match"
    "F" -> "Final"
    // A missing stage label still gets a heading instead of an empty one.
    null -> "Matches"
    else -> if (Regex("^R(\\d+)$").matches(label)) "Last ${label.drop(1)}" else label
}

/**
 * Fixed English month names, indexed by monthValue - 1 (1–12 to 0–11), so the output does not
 * follow the device locale.
 */
private val MON = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
fun tourDate(ms: Long, zone: CoreZone): String {
    // The calendar day comes from the given zone, so one instant can show a different day in
    // another zone.
    val d = coreAt(ms, zone).toLocalDate()
    // The day has no leading zero and is followed by the short month and the year, all separated
    // by spaces.
    return "${d.dayOfMonth} ${MON[d.monthValue - 1]} ${d.year}"
}

fun tourHeadLine(where: String, stakes: String, atMs: Long?, zone: CoreZone): String {
    // Only the exact value "online" reads as Online; any other value, including other casing,
    // shows Offline.
    val w = if (where == "online") "Online" else "Offline"
    val st = advStakesName(stakes)
    // With no time, the date part and its separator are left out rather than left blank.
    return if (atMs == null) "$w · $st" else "$w · $st · ${tourDate(atMs, zone)}"
}

/** The place word, or "Participated" when there is no place above 0. */
fun tourPlaceLine(place: Int?): String = if (place != null && place > 0) titlePlaceWord(place) else "Participated"

/** The subline of the previous event: date and how far it went. */
fun tourPreviousSub(atMs: Long?, reached: String?, zone: CoreZone): String =
    listOfNotNull(atMs?.let { tourDate(it, zone) }, reached?.let { stageName(it) }).joinToString(" · ")

/**
 * The first argument is always shown first, with an en dash between the two counts.
 */
fun wl(won: Int, lost: Int): String = "$won – $lost"

/** "You 3 – 1 Nick": the head-to-head record with the opponent's first name, or "Them". */
fun h2hLine(youWon: Int, theyWon: Int, theirName: String): String {
    // Takes the first word of the trimmed name: "Nick Smith" gives "Nick". A blank name splits to
    // [""], which ifEmpty turns into "Them".
    val nick = theirName.trim().split(Regex("\\s+")).firstOrNull()?.ifEmpty { "Them" } ?: "Them"
    return "You ${wl(youWon, theyWon)} $nick"
}

/** The title shown for a refusal with a plan code. */
fun planLimitTitle(code: String?): String = when (code) {
    "plan_limit_events_month" -> "Event limit reached"
    "plan_limit_event_size" -> "Player limit reached"
    "plan_limit_admins" -> "Admin limit reached"
    "plan_limit_leagues" -> "League limit reached"
    "plan_limit_club_events_month" -> "Night limit reached"
    "plan_limit_brands" -> "Brand limit reached"
    else -> "Organizer package"
}

/** Whether a refusal code is a plan limit or a plan requirement. */
fun isPlanRefusal(code: String?): Boolean = code != null && (code.startsWith("plan_limit_") || code.startsWith("plan_required_"))

/** A package item: how much is used of its limit, and whether the limit is reached. */
private fun part(
    used: Int,
    limit: Int,
    one: String,
    many: String,
    tail: String,
): PlanPart = PlanPart("$used of $limit ${if (limit == 1) one else many}$tail", used >= limit)

/** Brand package usage; an item is shown only when it has a limit. */
fun brandPlanParts(
    eventsUsed: Int,
    eventsLimit: Int?,
    leaguesUsed: Int,
    leaguesLimit: Int?,
): List<PlanPart> = buildList {
    // Events come before leagues. An item with a null limit is omitted, not shown as unlimited.
    if (eventsLimit != null) add(part(eventsUsed, eventsLimit, "event", "events", " this month"))
    // The league item has no " this month" tail, unlike the event and night items.
    if (leaguesLimit != null) add(part(leaguesUsed, leaguesLimit, "league", "leagues", ""))
}

/** Club package usage; nothing when there is no monthly limit. */
fun clubPlanParts(
    nightsUsed: Int,
    nightsLimit: Int?,
): List<PlanPart> = if (nightsLimit == null) emptyList() else listOf(part(nightsUsed, nightsLimit, "night", "nights", " this month"))

/** The current package name. */
fun planName(
    premium: Boolean,
    organizer: Boolean,
): String = when {
    // Organizer is checked first, so holding both flags gives the combined name.
    organizer && premium -> "Premium · Organizer package"
    organizer -> "Organizer package"
    premium -> "Premium"
    else -> "Free"
}

val PLAN_FREE_ITEMS = listOf(
    "Statistics, records and match history",
    "Compare periods and custom periods",
    "Assistant for questions (20 a day)",
    "Play, join clubs, tournaments and leagues",
)
val PLAN_PREMIUM_ITEMS = listOf(
    "Advanced statistics: Tournament · League · Friendly",
    "Graphs and trends",
    "What changed?",
    "AI game analysis and opponent briefs",
)
val PLAN_ORGANIZER_ITEMS = listOf(
    "Unlimited events, leagues and club nights",
    "More than 16 players per event",
    "Seasons and multiple admins",
    "Club competitions and Friendlies",
    "Organizer badge on your brand and club",
)
