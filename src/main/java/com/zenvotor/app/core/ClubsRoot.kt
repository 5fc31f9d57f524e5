package com.zenvotor.app.core

// Club screen rules: labels, dates and picks for the club views.

const val CLUB_DIRECTORY_PRELOAD = 5
const val CLUB_INVITES_FIRST = 2

/**
 * Order must match dayOfWeek - 1: index 0 is read for dayOfWeek 1, index 6 for dayOfWeek 7.
 */
private val WEEKDAYS = arrayOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN")
private val MONTHS = arrayOf(
    "JAN", "FEB", "MAR", "APR", "MAY", "JUN",
    "JUL", "AUG", "SEP", "OCT", "NOV", "DEC",
)

// Capitalises an upper-case token: "WED" -> "Wed".
private fun cap(s: String): String =
    s.lowercase().replaceFirstChar { it.uppercase() }

// coreAt does the zoned conversion.
private fun zoned(ms: Long, zone: CoreZone): CoreDateTime = coreAt(ms, zone)

/** Weekday ("WED"), day of month ("7") and month ("JUL") for a club meta line. */
fun clubCalendarParts(ms: Long, zone: CoreZone = CoreZone.system()): Triple<String, String, String> {
    // dayOfWeek and monthValue are read as 1-based, so each is shifted by one to index the arrays.
    val d = zoned(ms, zone)
    return Triple(WEEKDAYS[d.dayOfWeek - 1], d.dayOfMonth.toString(), MONTHS[d.monthValue - 1])
}

/** "20:00" zero-padded 24-hour. */
fun clubClock(ms: Long, zone: CoreZone = CoreZone.system()): String =
    zoned(ms, zone).let { coreFormat("%02d:%02d", it.hour, it.minute) }

/** "Wed 15 Jul · 20:00". */
fun clubFixtureWhen(ms: Long?, zone: CoreZone = CoreZone.system()): String {
    // A fixture without a start time still gets a readable line instead of a date.
    if (ms == null) return "Date to be set"
    val (day, n, month) = clubCalendarParts(ms, zone)
    return "${cap(day)} $n ${cap(month)} · ${clubClock(ms, zone)}"
}

/** "15 Jul" */
fun clubShortDate(ms: Long, zone: CoreZone = CoreZone.system()): String {
    val (_, n, month) = clubCalendarParts(ms, zone)
    return "$n ${cap(month)}"
}

/** "20:00 · Board Arena" — a single line under a session name; null when nothing to show. */
fun clubNightMeta(ms: Long?, venue: String?, zone: CoreZone = CoreZone.system()): String? {
    // A venue that is blank after trimming counts as absent, so no dangling " · " appears.
    val v = venue?.trim()?.takeIf { it.isNotEmpty() }
    val parts = listOfNotNull(ms?.let { clubClock(it, zone) }, v)
    // With neither a time nor a venue the joined text is empty, and that becomes null.
    return parts.joinToString(" · ").takeIf { it.isNotEmpty() }
}

/** "2 NEW" — only when something is new. */
fun clubNewBadge(n: Int): String? = if (n > 0) "$n NEW" else null

/** "1 APPLICATION" / "2 APPLICATIONS" — only when there are pending applications. */
fun clubApplicationsBadge(n: Int): String? = when {
    n <= 0 -> null
    n == 1 -> "1 APPLICATION"
    else -> "$n APPLICATIONS"
}

/** "1 competition invites your club" */
fun clubInvitationsLine(n: Int): String =
    if (n == 1) "1 competition invites your club" else "$n competitions invite your club"

/** "Club invitations (2)" */
fun clubInvitationsTitle(n: Int): String = "Club invitations ($n)"

/**
 * Index of the next upcoming fixture: a live one always wins; otherwise the open
 * fixture with the earliest start (undated fixtures sort after dated ones). Null
 * when there are no open fixtures.
 */
fun clubNextFixtureIndex(statuses: List<String>, starts: List<Long?>): Int? {
    // indexOf picks the first live fixture when several are live.
    val live = statuses.indexOf("live")
    if (live >= 0) return live
    var best: Int? = null
    var bestStart = Long.MAX_VALUE
    statuses.forEachIndexed { i, s ->
        if (s == "proposed" || !clubFixtureOpen(s)) return@forEachIndexed
        // A null start, or a starts list shorter than statuses, sorts as Long.MAX_VALUE, after
        // every dated fixture.
        val t = starts.getOrNull(i) ?: Long.MAX_VALUE
        // The null check lets an undated fixture win when no dated one exists. Strict < keeps the
        // lower index on equal starts, e.g. starts [900, 900] picks index 0.
        if (best == null || t < bestStart) {
            best = i
            bestStart = t
        }
    }
    return best
}

/**
 * Index of the next club night to feature: an in-session night always wins,
 * otherwise the soonest night that is not history. Null when there are none.
 */
fun clubNextNightIndex(statuses: List<String>, starts: List<Long?>): Int? {
    val live = statuses.indexOf("in_session")
    if (live >= 0) return live
    var best: Int? = null
    var bestStart = Long.MAX_VALUE
    statuses.forEachIndexed { i, s ->
        if (clubNightSlice(s) == "history") return@forEachIndexed
        val t = starts.getOrNull(i) ?: Long.MAX_VALUE
        if (best == null || t < bestStart) {
            best = i
            bestStart = t
        }
    }
    return best
}

/** A declined join request shows only while inside its reapply cooldown window and not dismissed. */
fun clubDeclinedVisible(status: String?, retryAtMs: Long?, nowMs: Long, dismissed: Boolean): Boolean =
    status == "rejected" && !dismissed && retryAtMs != null && retryAtMs > nowMs

// ---- Club finder: labels and decisions. ----

/** Result-pane title: "Results for “x” in City" / "Clubs in City · 12". */
fun clubDirectoryTitle(query: String, city: String?, country: String?, count: Int?): String {
    // City wins over country when both are set.
    val place = city ?: country
    // A search title never shows the count.
    if (query.isNotEmpty()) return "Results for “$query”" + (if (place != null) " in $place" else "")
    return (if (place != null) "Clubs in $place" else "All clubs") + (if (count != null) " · ${clubCount(count)}" else "")
}

/** Row meta line: place · "Closed club" / "1 player" / "12 players". */
fun clubDirectoryLine(place: String?, closed: Boolean, members: Int?): String =
    listOfNotNull(
        place,
        if (closed) "Closed club" else if (members == 1) "1 player" else "${members ?: 0} players",
    ).joinToString(" · ")

/** No-city note ("2 clubs haven't set a city — they're in All cities."). */
fun clubNoCityNote(n: Int): String? = when {
    n <= 0 -> null
    n == 1 -> "1 club hasn't set a city — it's in All cities."
    else -> "$n clubs haven't set a city — they're in All cities."
}

/** A query is ready when it is empty or at least 2 characters long. */
fun clubSearchReady(q: String): Boolean = q.isEmpty() || q.length >= 2

/** Row chip from the caller's relation to the club. */
fun clubRelationChip(relation: String?): String? = when (relation) {
    "member" -> "YOUR CLUB"
    "applied" -> "WAITING"
    else -> null
}

/** Find is the primary button while there is nothing to answer (no invite, no
 *  pending request, not in a reapply cooldown). */
fun clubFindIsPrimary(invites: Int, waiting: Boolean, declined: Boolean): Boolean =
    invites == 0 && !waiting && !declined

/** Count grouped by thousands: "1,234". */
fun clubCount(n: Int): String = coreFormat("%,d", n)
