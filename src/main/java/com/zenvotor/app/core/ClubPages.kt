package com.zenvotor.app.core

/*
 * Club pages: the pure logic behind what the pages show.
 *
 * Field limits and their counter tones, date and duration wording, the slicing
 * of the nights list, the showcase pick, the chips and the round math.
 * Fields are counted in characters.
 */

/**
 * "North Harbour Darts" gives "NH", a single word "Eagles" gives "EA", and a blank name gives "?".
 */
fun clubInitials(name: String): String {
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val s = if (parts.size >= 2) parts[0][0].toString() + parts[1][0]
            else (parts.firstOrNull() ?: "?").take(2)
    return s.uppercase()
}

/** Club name limit. */
const val CLUB_NAME_MAX: Int = 60

/** About text of a club. */
const val CLUB_ABOUT_MAX: Int = 500

/** About text of a Cup. */
const val CLUB_CUP_ABOUT_MAX: Int = 1000

/** Cup name limit in the app. */
const val CLUB_CUP_NAME_MAX_APP: Int = 60

/** Format explanation shown for a Cup. */
const val CLUB_CUP_FORMAT_HINT: String =
    "Each game is 501, first to 2 legs. The club that wins more games wins the fixture; a draw is possible."

/** Counter tone at the name field: amber tells "almost full". */
fun clubNameTone(n: Int): ClubCounterTone =
    if (n >= CLUB_NAME_MAX - 18) ClubCounterTone.AMBER else ClubCounterTone.NORMAL

/** Letters shown in the logo slot: the initials of the name; "" reverts to the icon. */
fun clubPreviewInitials(name: String?): String {
    // Null and blank names both give "", which brings back the icon.
    if (!name.isNullOrBlank()) return clubInitials(name)
    return ""
}

/** Create button: a name, a country and a confirmed city are needed. */
fun clubCreateReady(name: String?, countryCode: String?, cityConfirmed: Boolean): Boolean =
    !name.isNullOrBlank() && !countryCode.isNullOrBlank() && cityConfirmed

/** Offers adding the typed city when it has at least 2 characters and matches no suggestion, ignoring case. */
fun clubCityOffersAdd(typed: String, suggestions: List<String>): Boolean {
    // Trimming comes first, so " a " counts as 1 character and offers nothing.
    val city = typed.trim()
    if (city.length < 2) return false
    // "paris" matches a suggested "Paris", so no add is offered.
    return suggestions.none { it.equals(city, ignoreCase = true) }
}

/** Title and body shown for an invite link that no longer works. */
fun clubLinkDeadTexts(state: String?): Pair<String, String> = when (state) {
    "expired" -> "This link has expired" to "Ask the club for a new one."
    "used_up" -> "This link has already been used" to "Ask the club for a new one."
    "revoked" -> "This link was turned off" to "Ask the club for a new one."
    else -> "This link doesn't work" to "Check the link or ask the club for a new one."
}

/** Whether a join refusal reason makes the page reload. */
fun clubJoinRefusalReloads(reason: String?): Boolean =
    reason != null && (reason.startsWith("invite_link_") || reason == "player_already_in_other_club")

/** Letter counter tone: RED above 1000, amber from 700, otherwise normal. */
fun clubLetterTone(n: Int): ClubCounterTone = when {
    // RED is tested first; in the reverse order the amber branch would also catch every count
    // above 1000, and RED would never show.
    n > 1000 -> ClubCounterTone.RED
    n >= 700 -> ClubCounterTone.AMBER
    else -> ClubCounterTone.NORMAL
}

/** Chip text and tone of a night's status; null for other statuses. */
fun clubNightChip(status: String?): Pair<String, ClubNightTone>? = when (status) {
    "in_session" -> "LIVE" to ClubNightTone.GREEN
    "accepting_entries" -> "ENTRIES OPEN" to ClubNightTone.ACCENT
    "paused" -> "ON PAUSE" to ClubNightTone.TEXT2
    "completed" -> "FINISHED" to ClubNightTone.TEXT2
    "cancelled" -> "CANCELLED" to ClubNightTone.TEXT3
    else -> null
}

/**
 * The two zones of the nights list, as indices: the active nights (live first,
 * then the soonest start) and the completed ones (latest start first).
 */
fun clubNightsSplit(statuses: List<String>, starts: List<Long>): Pair<List<Int>, List<Int>> {
    // A night missing from starts sorts after every known start, because the fallback is
    // Long.MAX_VALUE.
    val live = statuses.indices
        .filter { clubNightSlice(statuses[it]) == "active" }
        .sortedWith(compareBy({ if (statuses[it] == "in_session") 0 else 1 }, { starts.getOrElse(it) { Long.MAX_VALUE } }))
    // Only "completed" nights land here; with the Long.MIN_VALUE fallback a missing start sorts
    // last in this descending order. A night that fits neither zone appears in neither list.
    val past = statuses.indices
        .filter { statuses[it] == "completed" }
        .sortedByDescending { starts.getOrElse(it) { Long.MIN_VALUE } }
    return live to past
}

/**
 * Indices of the nights on the showcase, at most [limit]: the active ones, live
 * first, then the soonest start. Without active nights it falls back to the most
 * recently completed ones.
 */
fun clubShowcaseNights(statuses: List<String>, starts: List<Long>, limit: Int = 3): List<Int> {
    val active = statuses.indices
        .filter { clubNightSlice(statuses[it]) == "active" }
        .sortedWith(compareBy({ if (statuses[it] == "in_session") 0 else 1 }, { starts.getOrElse(it) { Long.MAX_VALUE } }))
    // Completed nights are used only when no active night exists, so one active night with limit 3
    // gives one index, not a fill-up. A negative limit makes take throw IllegalArgumentException.
    if (active.isNotEmpty()) return active.take(limit)
    val finished = statuses.indices
        .filter { statuses[it] == "completed" }
        .sortedByDescending { starts.getOrElse(it) { Long.MIN_VALUE } }
    return finished.take(limit)
}

/** Member indices ordered by role: captain, then officers, then the rest. */
fun clubMemberOrder(roles: List<String?>): List<Int> =
    roles.indices.sortedBy {
        // sortedBy is stable, so members sharing a role keep their given order.
        when (roles[it]) {
            "captain" -> 0
            "officer" -> 1
            else -> 2
        }
    }

fun clubMembersCount(n: Int): String = if (n == 1) "1 Member" else "$n Members"

/**
 * The day divider of the chat: "Today", "Yesterday", "Tue 20 May";
 * an earlier year adds the year.
 */
fun clubChatDay(ms: Long, nowMs: Long, zone: CoreZone = CoreZone.system()): String {
    // Both instants are turned into dates in the same zone before comparing; minusDays handles
    // month and year boundaries.
    val d = coreAt(ms, zone).toLocalDate(); val d2 = coreAt(nowMs, zone).toLocalDate()
    return when {
        d == d2 -> "Today"
        d == d2.minusDays(1) -> "Yesterday"
        // This check comes after the Yesterday check, so 31 Dec seen on 1 Jan reads "Yesterday"
        // without a year.
        d.year != d2.year -> "${d.dayOfMonth} ${d.month.monthShort()} ${d.year}"
        else -> "${d.dayOfWeek.dowShort()} ${d.dayOfMonth} ${d.month.monthShort()}"
    }
}

/**
 * The stamp of a message: the clock for today, "Yesterday" for yesterday,
 * then "20 May", with the year for earlier years. Same day buckets as [clubChatDay].
 */
fun clubChatStamp(ms: Long, nowMs: Long, zone: CoreZone = CoreZone.system()): String {
    val d = coreAt(ms, zone).toLocalDate(); val d2 = coreAt(nowMs, zone).toLocalDate()
    return when {
        d == d2 -> clubClock(ms, zone)
        d == d2.minusDays(1) -> "Yesterday"
        d.year != d2.year -> "${d.dayOfMonth} ${d.month.monthShort()} ${d.year}"
        else -> "${d.dayOfMonth} ${d.month.monthShort()}"
    }
}

/** Messages of the same user within five minutes form one series. */
fun clubChatSameSeries(
    prevUser: String?,
    prevMs: Long?,
    user: String?,
    ms: Long?,
): Boolean {
    // Two null users never form a series.
    if (prevUser == null || prevUser != user) return false
    if (prevMs == null || ms == null) return false
    // The gap must be 0 to 300,000 ms, inclusive, so exactly five minutes still joins; a message
    // older than the previous one breaks the series.
    return ms - prevMs in 0..300_000L
}

/** "Joined <month> <year>"; null without a join time. */
fun clubJoinedLabel(ms: Long?, zone: CoreZone = CoreZone.system()): String? {
    if (ms == null) return null
    val d = coreAt(ms, zone).toLocalDate()
    return "Joined ${d.month.monthShort()} ${d.year}"
}

/** The NEW badge of the room chip; null without unread messages. */
fun clubRoomBadge(n: Int): String? = if (n > 0) "$n NEW" else null

/** The room row subtitle with the member count. */
fun clubRoomSubtitle(members: Int): String =
    if (members == 1) "Room · 1 member" else "Room · $members members"

/** The ranking sentence: player count and ranked night count. */
fun clubRankingLine(players: Int, rankedNights: Int): String {
    val p = if (players == 1) "1 player" else "$players players"
    val n = if (rankedNights == 1) "1 ranked night" else "$rankedNights ranked nights"
    return "$p · from $n"
}

/**
 * Challenge legs and start score from the settings: legs 1..3, start 170, 301
 * or 501; anything else falls back to 2 legs and 501.
 */
fun clubChallengeLegs(fromSettings: Int?): Int = fromSettings?.takeIf { it in 1..3 } ?: 2

/**
 * Only these three exact values are kept; 170 must match exactly, not fall in a range.
 */
fun clubChallengeStart(fromSettings: Int?): Int = fromSettings?.takeIf { it == 170 || it == 301 || it == 501 } ?: 501

/** The word of the status chip of an invite link. */
fun clubLinkChip(state: String?): String = when (state) {
    "ok" -> "ACTIVE"
    "used_up" -> "USED"
    "expired" -> "EXPIRED"
    else -> "OFF" // revoked, unknown
}

/** Meta line of an invite link, dates in [zone]. */
fun clubLinkMeta(
    state: String?,
    usedBy: String?,
    usesCount: Int,
    expiresAtMs: Long?,
    nowMs: Long,
    zone: CoreZone = CoreZone.system(),
): String = when (state) {
    "revoked" -> if (usesCount > 0 && usedBy != null) "Used by $usedBy, then turned off" else "Turned off"
    "used_up" -> if (usedBy != null) "Used by $usedBy" else "Used"
    "expired" -> {
        val d = expiresAtMs?.let { coreAt(it, zone).toLocalDate() }
        if (d == null) "Expired, nobody used it"
        else "Expired ${d.dayOfMonth} ${d.month.monthShort()}, nobody used it"
    }
    else -> {
        // The else branch covers "ok" and every unknown or null state.
        if (expiresAtMs == null) "Not used yet · no limit"
        else {
            // floorDiv rounds down, so 36 hours left reads "1 day left"; only under a full day
            // does the text switch to hours.
            val daysLeft = (expiresAtMs - nowMs).floorDiv(86_400_000L)
            // daysLeft is a Long, so the singular check compares with 1L.
            if (daysLeft >= 1) "Not used yet · $daysLeft day${if (daysLeft == 1L) "" else "s"} left"
            else "Not used yet · ${maxOf(1L, (expiresAtMs - nowMs + 3_599_999L).floorDiv(3_600_000L))} h left"
        }
    }
}

/**
 * Validity picker label: null is "No limit", otherwise the day count.
 */
fun clubLinkDurationLabel(days: Int?): String = when {
    days == null -> "No limit"
    days == 1 -> "1 day"
    else -> "$days days"
}

/**
 * Summary of the collapsed invites section: active links plus pending
 * invitations; with neither it gives a neutral prompt.
 */
fun clubInviteSummary(activeLinks: Int, invitesPending: Int): String {
    // Links come before invitations: (2, 1) gives "2 active links · 1 invitation waiting".
    val parts = buildList {
        if (activeLinks > 0) add(if (activeLinks == 1) "1 active link" else "$activeLinks active links")
        if (invitesPending > 0) add(if (invitesPending == 1) "1 invitation waiting" else "$invitesPending invitations waiting")
    }
    return if (parts.isEmpty()) "Invite by name or link" else parts.joinToString(" · ")
}

/**
 * Search row status chip of the invite wizard: MEMBER / INVITED / IN A CLUB
 * (already a member of another club). Other values give no chip.
 */
fun clubInviteRelationChip(relation: String?): String? = when (relation) {
    "member" -> "MEMBER"
    "invited" -> "INVITED"
    "other_club" -> "IN A CLUB"
    else -> null
}

/** Close sheet body: names how many waiting applications will be declined. */
fun clubCloseBody(waiting: Int): String = "Only members will see inside." + when {
    // A negative count reads like zero: no sentence is added.
    waiting <= 0 -> ""
    waiting == 1 -> " 1 waiting application will be declined."
    else -> " $waiting waiting applications will be declined."
}

/** Save button of the profile sheet: name required, name or about changed after trimming; about may become empty. */
fun clubProfileSavable(name: String, about: String, origName: String, origAbout: String): Boolean =
    name.isNotBlank() && (name.trim() != origName.trim() || about.trim() != origAbout.trim())

/** Chip of a competition card: live fixtures make it LIVE. */
fun clubCompetitionChip(status: String?, liveFixtures: Int): Pair<String, ChipTone>? = when {
    // Live fixtures win over any status, so a competition marked "open" or "completed" still shows
    // LIVE while a fixture is live.
    liveFixtures > 0 || status == "live" -> "LIVE" to ChipTone.GREEN
    status == "open" -> "GATHERING CLUBS" to ChipTone.AMBER
    status == "scheduled" -> "SCHEDULED" to ChipTone.TEXT2
    status == "completed" -> "FINISHED" to ChipTone.TEXT2
    status == "cancelled" -> "CANCELLED" to ChipTone.TEXT3
    else -> null
}

/** Fixture chip: the outcome wins over the status; an offered Friendly is only "offered". */
fun clubFixtureChip(status: String?, outcome: String?): Pair<String, ChipTone>? = when {
    // The outcome is checked before the status, so a "forfeit" fixture with outcome "won" shows
    // WON, not TECHNICAL RESULT.
    outcome == "won" -> "WON" to ChipTone.GREEN
    outcome == "lost" -> "LOST" to ChipTone.TEXT2
    outcome == "drew" -> "DREW" to ChipTone.TEXT2
    status == "live" -> "LIVE" to ChipTone.GREEN
    status == "scheduled" || status == "ready" -> "SCHEDULED" to ChipTone.TEXT2
    status == "forfeit" -> "TECHNICAL RESULT" to ChipTone.AMBER
    status == "completed" -> "FINAL" to ChipTone.TEXT2
    status == "proposed" -> "FRIENDLY OFFERED" to ChipTone.AMBER
    status == "declined" -> "DECLINED" to ChipTone.TEXT3
    status == "withdrawn" -> "WITHDRAWN" to ChipTone.TEXT3
    status == "cancelled" -> "CANCELLED" to ChipTone.TEXT3
    else -> null
}

/** Section of a fixture: live, upcoming or played; null when it was called off. */
fun clubFixtureSection(status: String?): String? = when {
    // Live is tested before the called-off and open checks; anything that is none of the three
    // counts as "played".
    status == "live" -> "live"
    clubFixtureCalledOff(status) -> null
    clubFixtureOpen(status) -> "upcoming"
    else -> "played"
}

/**
 * Season line of a competition: "6 clubs · Round 2 of 9"; open entry and terminal
 * states take over the round fact.
 */
fun clubCompetitionLine(
    clubs: Int,
    status: String?,
    current: Int?,
    total: Int,
): String {
    val parts = listOfNotNull(
        if (clubs == 1) "1 club" else "$clubs clubs",
        when {
        status == "open" -> "gathering clubs"
        // A current round past the total also means done, e.g. current 10 of total 9 gives "all
        // rounds played".
        status == "completed" || (total > 0 && current != null && current > total) -> "all rounds played"
        // total 0 never shows a round fact, even when current is set.
        current != null && total > 0 -> "Round $current of $total"
        // Cancelled shows only when no round fact applies, so a cancelled competition with a valid
        // round shows "Round x of y".
        status == "cancelled" -> "cancelled"
        else -> null
        },
    )
    return parts.joinToString(" · ")
}

/** Place pill: near a city, in a country or anywhere. */
fun clubPlacePill(place: String, city: String?, countryName: String?): String = when {
    // A blank city falls back to the generic wording, as a blank country name does below.
    place == "near" && !city.isNullOrBlank() -> "Near $city"
    place == "near" -> "Near your club"
    place == "country" && !countryName.isNullOrBlank() -> "In $countryName"
    place == "country" -> "In your country"
    else -> "Anywhere"
}

/** Chat line of the club talks: text messages get the author prefix, other kinds show the preview alone. */
fun clubTalksLine(
    mine: Boolean,
    clubName: String?,
    kind: String?,
    text: String?,
): String {
    val preview = clubTalksPreview(kind, text)
    // A null kind counts as text and gets the author prefix.
    if (kind != null && kind != "text") return preview
    return if (mine) "You: $preview" else "${clubName ?: "Club"}: $preview"
}

/** Counter tone of the Cup name field: amber when almost full. */
fun clubCupNameTone(n: Int): ClubCounterTone =
    if (n >= CLUB_CUP_NAME_MAX_APP - 18) ClubCounterTone.AMBER else ClubCounterTone.NORMAL

/** Counter tone of the Cup about field: amber from 700 characters. */
fun clubCupAboutTone(n: Int): ClubCounterTone =
    if (n >= 700) ClubCounterTone.AMBER else ClubCounterTone.NORMAL

/** How often every club meets every other club. */
fun clubCupPlaysHint(twice: Boolean): String = if (twice) {
    "Every club plays every other club twice: at home and away."
} else {
    "Every club plays every other club once."
}

/** Title of who manages a Cup. */
fun clubCupModeTitle(mode: String?): String = when (mode) {
    "coorganizers" -> "Organiser and co-organisers"
    "shared" -> "Every club"
    else -> "Organiser only"
}

/** "Tue 20 May 2026" from an ISO date; null when missing or unparsable. */
fun clubCupDateLabel(iso: String?): String? {
    if (iso == null) return null
    return try {
        val d = CoreDate.parse(iso)
        "${d.dayOfWeek.dowShort()} ${d.dayOfMonth} ${d.month.monthShort()} ${d.year}"
    } catch (e: Throwable) {
        // Any failure while parsing gives null, not only a format error.
        null
    }
}

/** Whether the Cup form holds anything worth keeping. */
fun clubCupFormDirty(name: String, about: String, preset: Int, twice: Boolean, startsOn: String?, mode: Int): Boolean =
    name.isNotBlank() || about.isNotBlank() || preset != 0 || twice || startsOn != null || mode != 0

private fun wd(d: CoreDate): String = d.dayOfWeek.dowShort()

private fun mo(d: CoreDate): String = d.month.monthShort()

fun clubCupPlaysFact(twice: Boolean): String =
    if (twice) "Each club plays twice: at home and away" else "Each club plays once"

/** "Starts ..." for a start after [today], otherwise "Started ..."; an unparsable date counts as none. */
fun clubCupStartFact(startsOn: String?, today: CoreDate): String {
    val d = startsOn?.let {
        try {
            CoreDate.parse(it)
        } catch (e: Throwable) {
            null
        }
    } ?: return "No start date yet"
    val date = "${wd(d)} ${d.dayOfMonth} ${mo(d)} ${d.year}"
    // isAfter is strict, so a start on today reads "Started".
    return (if (d.isAfter(today)) "Starts " else "Started ") + date
}

fun clubCupManagedFact(mode: String?): String = when (mode) {
    "coorganizers" -> "Managed by the organiser and co-organisers"
    "shared" -> "Managed by every club"
    else -> "Managed by the organiser"
}

/** Club heading of the competition page: invited clubs are counted only before the schedule. */
fun clubCupClubsHead(accepted: Int, invited: Int, beforeSchedule: Boolean): String =
    if (beforeSchedule && invited > 0) "Clubs ($accepted in · $invited invited)" else "Clubs ($accepted)"

/** Clubs with fewer players than [games], as (name, roster size); null when none. */
fun clubCupShortRosters(clubs: List<Pair<String, Int>>, games: Int): String? {
    // Strict less-than: a roster equal to [games] is not short. ("Ace", 3) with games 4 gives
    // "Short rosters: Ace (3 of 4)."
    val short = clubs.filter { it.second < games }
    if (short.isEmpty()) return null
    return "Short rosters: " + short.joinToString(", ") { "${it.first} (${it.second} of $games)" } + "."
}

/** What keeps the schedule from being made: too few clubs, or the given reason. */
fun clubCupScheduleBlock(accepted: Int, blocker: String?): Pair<String, ChipTone>? = when {
    // The club count is checked first, so with fewer than 2 clubs the given blocker is never
    // shown.
    accepted < 2 -> "At least 2 clubs are needed." to ChipTone.TEXT3
    blocker != null -> blocker to ChipTone.AMBER
    else -> null
}

fun clubRosterLink(main: Int, subs: Int, games: Int): String {
    // Below the target, subs are not mentioned at all.
    if (main < games) return "Roster $main of $games"
    val subsPart = if (subs > 0) " · $subs sub${if (subs == 1) "" else "s"}" else ""
    return "Roster $main of $games main$subsPart"
}

/** Date span of a round's fixtures; null without fixtures. */
fun clubRoundDates(ms: List<Long>, zone: CoreZone = CoreZone.system()): String? {
    // min() and max() throw on an empty list, so this early return is required.
    if (ms.isEmpty()) return null
    val days = ms.map { coreAt(it, zone).toLocalDate() }
    val first = days.min()
    val last = days.max()
    return when {
        first == last -> "${wd(first)} ${first.dayOfMonth} ${mo(first)}"
        // Within one month the month is written once, at the end, e.g. "… 20 – … 22 May".
        first.month == last.month ->
            "${wd(first)} ${first.dayOfMonth} – ${wd(last)} ${last.dayOfMonth} ${mo(last)}"
        else -> "${wd(first)} ${first.dayOfMonth} ${mo(first)} – ${wd(last)} ${last.dayOfMonth} ${mo(last)}"
    }
}

/** "2 of 3 played": called-off fixtures count in neither number. */
fun clubRoundPlayed(statuses: List<String>): String {
    // Called-off fixtures leave both numbers, and a forfeit counts as played: [completed, forfeit,
    // live] gives "2 of 3 played".
    val counted = statuses.filterNot { clubFixtureCalledOff(it) }
    val played = counted.count { it == "completed" || it == "forfeit" }
    return "$played of ${counted.size} played"
}

/** The lowest round that still has an open fixture; null when none. */
fun clubCurrentRound(rounds: List<Pair<Int, List<String>>>): Int? =
    rounds.sortedBy { it.first }
        .firstOrNull { round -> round.second.any { clubFixtureOpen(it) } }
        ?.first

fun clubFixtureWhenLine(ms: Long?, venue: String?, zone: CoreZone = CoreZone.system()): String {
    if (ms == null) return "Date to be announced"
    val time = coreAt(ms, zone)
    val d = time.toLocalDate()
    val line = "${wd(d)} ${d.dayOfMonth} ${mo(d)}, ${hhmm(time)}"
    // A blank venue is left out along with its separator.
    return if (!venue.isNullOrBlank()) "$line · $venue" else line
}

/** Chip of a club in a Cup: join status first, then its role, then a pending co-organiser offer. */
fun clubCupClubChip(joinStatus: String?, effectiveRole: String?, coorganizerStatus: String?): Pair<String, ChipTone>? = when {
    // Join status wins, so an invited club never shows its role or a rights offer.
    joinStatus == "invited" -> "INVITED" to ChipTone.AMBER
    joinStatus == "withdrawn" -> "WITHDRAWN" to ChipTone.TEXT3
    joinStatus == "declined" -> "DECLINED" to ChipTone.TEXT3
    joinStatus == "removed" -> "LEFT" to ChipTone.TEXT3
    effectiveRole == "organizer" -> "ORGANISER" to ChipTone.ACCENT
    effectiveRole == "coorganizer" -> "CO-ORGANISER" to ChipTone.ACCENT
    coorganizerStatus == "pending" -> "RIGHTS OFFERED" to ChipTone.AMBER
    else -> null
}

fun clubCupMyChip(joinStatus: String?, role: String?): ClubCupMyChip? = when {
    joinStatus == "invited" -> ClubCupMyChip.INVITED
    // Any status other than "invited" or "accepted", null included, gives no chip; the role counts
    // only once accepted.
    joinStatus != "accepted" -> null
    role == "organizer" -> ClubCupMyChip.ORGANISER
    role == "coorganizer" -> ClubCupMyChip.COORGANISER
    else -> ClubCupMyChip.PLAYS
}

fun clubRosterHeadline(main: Int, subs: Int, games: Int): String {
    val subsPart = if (subs > 0) " · $subs sub${if (subs == 1) "" else "s"}" else ""
    return "$main of $games main$subsPart"
}

/**
 * Main above games still reads READY; main 3 of 5 gives "2 MORE NEEDED".
 */
fun clubRosterNeedChip(main: Int, games: Int): Pair<String, ChipTone> =
    if (main >= games) "READY" to ChipTone.ACCENT
    else "${games - main} MORE NEEDED" to ChipTone.AMBER

/** Roster limits as a sentence; null without limits. */
fun clubRosterLimits(mainMax: Int?, subsMax: Int?): String? {
    val parts = listOfNotNull(
        mainMax?.let { "up to $it main" },
        subsMax?.let { "up to $it substitutes" },
    )
    if (parts.isEmpty()) return null
    // Only the first letter is capitalised: "Up to 4 main · up to 2 substitutes."
    return parts.joinToString(" · ").replaceFirstChar { it.uppercase() } + "."
}

/** Roster additions line; the flag marks the closed state. */
fun clubRosterAdditionsLine(open: Boolean, closeAtRound: Int?): Pair<String, Boolean>? = when {
    // Closed wins over a known closing round.
    !open -> "Roster additions are closed." to true
    closeAtRound != null -> "Additions close when round $closeAtRound starts." to false
    else -> null
}

fun clubDayTime(ms: Long, zone: CoreZone = CoreZone.system()): String {
    val time = coreAt(ms, zone)
    val d = time.toLocalDate()
    return "${d.dayOfWeek.dowShort()} ${d.dayOfMonth} ${d.month.monthShort()}, ${hhmm(time)}"
}

/** Roster entry line; the flag marks a player who can't play yet. */
fun clubRosterEntryLine(
    active: Boolean,
    eligibleNow: Boolean,
    eligibleFromMs: Long?,
    endReason: String?,
    zone: CoreZone = CoreZone.system(),
): Pair<String, Boolean> = when {
    // Any end reason other than "removed_by_club", null included, reads as "Left the club".
    !active -> (if (endReason == "removed_by_club") "Removed by the club" else "Left the club") to false
    // A player not eligible yet but with no date falls through to "Can play".
    !eligibleNow && eligibleFromMs != null -> "Plays from ${clubDayTime(eligibleFromMs, zone)}" to true
    else -> "Can play" to false
}

fun clubRosterRemoveBody(name: String, beforeSchedule: Boolean): String =
    if (beforeSchedule) "You can add $name back before the schedule is made."
    else "$name can't play in this competition again. Played games stay."

fun clubGameChip(status: String?): Pair<String, ChipTone> = when (status) {
    "live" -> "LIVE" to ChipTone.GREEN
    "completed" -> "FINAL" to ChipTone.TEXT2
    else -> "TO PLAY" to ChipTone.TEXT2
}

/** Lineup line; the flag marks a lineup that is not locked yet. */
fun clubLineupLine(mine: Boolean, clubName: String, locked: Boolean): Pair<String, Boolean> {
    val who = if (mine) "Your lineup" else "$clubName lineup"
    return when {
        // Locked wins; an unlocked lineup is flagged whether it is ours or the other club's.
        locked -> "$who — locked" to false
        mine -> "$who — not locked yet" to true
        else -> "$who — waiting" to true
    }
}

/**
 * "away" is the viewer as the invited club, "home" as the sender; any other side reads as an
 * onlooker.
 */
fun clubFriendlyOfferTitle(viewerSide: String?, home: String, away: String): String = when (viewerSide) {
    "away" -> "$home offers a Friendly"
    "home" -> "Your Friendly offer is waiting"
    else -> "$home offered $away a Friendly"
}

fun clubFriendlyCalledOff(status: String?, home: String, away: String): String? = when (status) {
    "withdrawn" -> "$home withdrew this Friendly."
    "declined" -> "$away declined this Friendly."
    "cancelled" -> "This Friendly was cancelled."
    else -> null
}

/** Stats line of a game; zero checkout and best leg are left out, null when nothing is known. */
fun clubGameStatsLine(average: Double?, checkout: Int?, bestLegDarts: Int?): String? {
    // The average is kept even at 0.0; only checkout and best leg drop a zero.
    val parts = listOfNotNull(
        average?.let { "avg ${coreFormat("%.1f", it)}" },
        checkout?.takeIf { it > 0 }?.let { "checkout $it" },
        bestLegDarts?.takeIf { it > 0 }?.let { "best leg $it darts" },
    )
    return if (parts.isNotEmpty()) parts.joinToString(" · ") else null
}

/** The lowest game number that is pending and can start, from (number, status, can start). */
fun clubNextGameToStart(games: List<Triple<Int, String?, Boolean>>): Int? =
    games.sortedBy { it.first }
        .firstOrNull { it.second == "pending" && it.third }
        ?.first

/**
 * 4 games give "loses 4–0".
 */
fun clubForfeitBody(club: String, games: Int): String =
    "$club loses $games–0. Players' stats don't change."

/** The chat composer shows its counter from 105 characters. */
fun clubChatCounterVisible(n: Int): Boolean = n >= 105
