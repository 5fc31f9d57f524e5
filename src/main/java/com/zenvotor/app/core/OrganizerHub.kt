package com.zenvotor.app.core

// Defensive field readers for loosely-typed map payloads. A malformed field never crashes a
// parse — it degrades to null / 0 / an omitted row.
private fun ohObj(v: Any?): Map<*, *>? = v as? Map<*, *>
/**
 * Blank strings count as absent, so the caller's default label applies instead of an empty one.
 */
private fun ohStr(v: Any?): String? = (v as? String)?.takeIf { it.isNotBlank() }
/**
 * Non-finite numbers read as absent, and finite ones truncate toward zero: 3.9 gives 3, -2.5 gives
 * -2. Kotlin's Double.toInt clamps values beyond the Int range to Int.MIN_VALUE or Int.MAX_VALUE.
 */
private fun ohInt(v: Any?): Int? = (v as? Number)?.let {
    val d = it.toDouble()
    if (d.isFinite()) d.toInt() else null
}
private fun ohList(v: Any?): List<Map<*, *>> =
    (v as? List<*>)?.mapNotNull { it as? Map<*, *> } ?: emptyList()

/** Parses an organizer hub payload. Null only if the payload isn't a map. */
fun parseOrganizerHub(raw: Any?): OrgHub? {
    val m = ohObj(raw) ?: return null
    // Rows without an id are skipped. Brands come before clubs, and any brand role other than
    // "creator" becomes "admin".
    val hosts = ohList(m["brands"]).mapNotNull { b ->
        val id = ohStr(b["id"]) ?: return@mapNotNull null
        OrgHost("brand", id, ohStr(b["name"]) ?: "Brand", ohStr(b["logoUrl"]),
            if (b["role"] == "creator") "creator" else "admin")
    } + ohList(m["clubs"]).mapNotNull { c ->
        val id = ohStr(c["id"]) ?: return@mapNotNull null
        OrgHost("club", id, ohStr(c["name"]) ?: "Club", ohStr(c["logoUrl"]), "club")
    }
    val events = ohList(m["events"]).mapNotNull { e ->
        val id = ohStr(e["id"]) ?: return@mapNotNull null
        // Any unknown or missing phase is treated as upcoming, which also picks the "OPEN" default
        // chip.
        val phase = when (e["phase"]) { "live" -> "live"; "past" -> "past"; else -> "upcoming" }
        OrgEvent(
            id = id,
            name = ohStr(e["name"]) ?: "Event",
            status = ohStr(e["status"]) ?: "preparing",
            phase = phase,
            chip = ohStr(e["chip"]) ?: when (phase) { "live" -> "LIVE"; "past" -> "DONE"; else -> "OPEN" },
            nextStep = ohStr(e["nextStep"]),
            scheduledStartAt = ohStr(e["scheduledStartAt"]),
            completedAt = ohStr(e["completedAt"]),
            kind = when (e["kind"]) { "club" -> "club"; "own" -> "own"; else -> "brand" },
            hostId = ohStr(e["hostId"]),
            hostName = ohStr(e["hostName"]),
            city = ohStr(e["city"]),
            venueName = ohStr(e["venueName"]),
            entryCapacity = ohInt(e["entryCapacity"]),
            confirmedCount = ohInt(e["confirmedCount"]) ?: 0,
            waitlistCount = ohInt(e["waitlistCount"]) ?: 0,
        )
    }
    val verificationsPending = ohInt(m["verificationsPending"]) ?: 0
    // The user can organize when flagged so, or when any host or event is present.
    val canOrganize = m["canOrganize"] == true || hosts.isNotEmpty() || events.isNotEmpty()
    return OrgHub(canOrganize, hosts, verificationsPending, events)
}

/** Parses an organizer attention payload (summary counts + attention items). Null when the
 *  payload isn't a map. */
fun parseOrganizerAttention(raw: Any?): OrgAttention? {
    val m = ohObj(raw) ?: return null
    // A missing or non-map summary yields all-zero counts rather than a null result.
    val s = ohObj(m["summary"]) ?: emptyMap<Any, Any?>()
    val summary = OrgAttentionSummary(
        played = ohInt(s["played"]) ?: 0,
        total = ohInt(s["total"]) ?: 0,
        live = ohInt(s["live"]) ?: 0,
        boardsFree = ohInt(s["boardsFree"]) ?: 0,
        boardsTotal = ohInt(s["boardsTotal"]) ?: 0,
    )
    val items = ohList(m["items"]).mapNotNull { it ->
        val title = ohStr(it["title"]) ?: return@mapNotNull null
        // A missing kind becomes "", which matches none of the shortened labels in
        // orgAttentionShortLine.
        OrgAttentionItem(ohStr(it["kind"]) ?: "", title)
    }
    return OrgAttention(summary, items)
}

/** Drops a remembered host selection that's no longer in the hub so the hub never loads a
 *  dangling filter. Null host == All. */
fun orgHostOrAll(hub: OrgHub?, remembered: String?): String? {
    if (hub == null || remembered == null) return null
    // A hub is required to validate against, so a null hub also resets to All.
    return if (hub.hosts.any { it.id == remembered }) remembered else null
}

/** Events filtered by the selected host (null = All hosts). */
fun orgEventsOf(hub: OrgHub?, hostId: String?): List<OrgEvent> =
    hub?.events.orEmpty().filter { hostId == null || it.hostId == hostId }

/** A live event whose chip is ON PAUSE is a distinct "paused" bucket; everything else reads its
 *  phase. */
fun orgEventBucket(e: OrgEvent): String =
    if (e.phase == "live" && e.chip == "ON PAUSE") "paused" else e.phase

/** The first live event, else the first upcoming one, else the first paused live one; null when
 *  there is none. */
fun orgTonight(events: List<OrgEvent>): OrgEvent? =
    events.firstOrNull { orgEventBucket(it) == "live" }
        ?: events.firstOrNull { it.phase == "upcoming" }
        ?: events.firstOrNull { it.phase == "live" }

/**
 * The seats line on the host home rows:
 * "N signed up" / "N / cap signed up", plus "M waiting" when present.
 */
fun orgSeatsLine(e: OrgEvent): String {
    // A capacity of zero or below is shown as if there were no cap. Example: 12 confirmed, cap 16,
    // 3 waiting gives "12 / 16 signed up · 3 waiting".
    val head = if (e.entryCapacity != null && e.entryCapacity > 0)
        "${e.confirmedCount} / ${e.entryCapacity}" else "${e.confirmedCount}"
    val first = "$head signed up"
    val wait = if (e.waitlistCount > 0) "${e.waitlistCount} waiting" else null
    return listOfNotNull(first, wait).joinToString(" · ")
}

/**
 * A one-glance line for the hub event list — the phase-correct fact for the row. Past rows read
 * Finished/Cancelled · when; live rows lead with the host and venue (or city), else "Live now";
 * other rows read when · seats. [whenText] is the formatted time for the row, if any.
 */
fun orgEventLine(e: OrgEvent, whenText: String?): String = when (e.phase) {
    "past" -> listOfNotNull(if (e.status == "cancelled") "Cancelled" else "Finished", whenText).joinToString(" · ")
    "live" -> listOfNotNull(e.hostName, e.venueName ?: e.city).joinToString(" · ").ifEmpty { "Live now" }
    else -> listOfNotNull(whenText, orgSeatsLine(e)).joinToString(" · ")
}

/**
 * The Tonight card's glanceable sub-line. Live events lead with "X of Y played · N live", plus the
 * boards line when boards are set. Every other event keeps [orgEventLine]. A null [summary] falls
 * back to the event line as well.
 */
fun orgHeroLine(e: OrgEvent, summary: OrgAttentionSummary?, whenText: String?): String {
    // Example: played 4, total 10, live 2, boards 1 free of 3 gives "4 of 10 played · 2 live · 1
    // of 3 boards free". With boardsTotal 0 the boards part is omitted.
    if (e.phase == "live" && summary != null) {
        return listOfNotNull(
            "${summary.played} of ${summary.total} played",
            "${summary.live} live",
            summary.boardsTotal.takeIf { it > 0 }?.let { "${summary.boardsFree} of ${summary.boardsTotal} boards free" },
        ).joinToString(" · ")
    }
    return orgEventLine(e, whenText)
}

/** Chip tone: GREEN for open, AMBER for full, TEXT3 for cancelled/done, TEXT2 for the rest. */
fun orgChipTone(chip: String): ChipTone = when (chip) {
    "OPEN" -> ChipTone.GREEN
    "FULL" -> ChipTone.AMBER
    "CANCELLED", "DONE" -> ChipTone.TEXT3
    else -> ChipTone.TEXT2
}

/**
 * The Tonight card's single glanceable attention line: the top [max] items joined inline in their
 * given order, with shortened labels for unpaid and idle-board items, or "Nothing waits for you"
 * when there are no items or [a] is null.
 */
fun orgAttentionShortLine(a: OrgAttention?, max: Int = 3): String =
    if (a == null || a.items.isEmpty()) "Nothing waits for you"
    else a.items.take(max).joinToString(" · ") { item ->
        when (item.kind) {
            "unpaid" -> item.title.replace(Regex(" players? not paid$"), " unpaid")
            "board_idle" -> item.title.replace(" is idle", " idle")
            else -> item.title
        }
    }

/**
 * The Events screen's starting phase. A remembered pick sticks except "paused" when nothing is
 * paused. Otherwise falls back to Live when something is live, else Upcoming.
 */
fun orgEventsPhase(picked: String?, liveCount: Int, pausedCount: Int = 0): String {
    // pausedCount defaults to 0, so a remembered "paused" pick is dropped unless the caller passes
    // a positive count.
    val keep = if (picked == "paused" && pausedCount <= 0) null else picked
    return keep ?: (if (liveCount > 0) "live" else "upcoming")
}

/**
 * Cached Organize visibility for [token]. A cached TRUE persists; a cached FALSE expires after
 * [ORGANIZER_NO_TTL_MS]. Null when there is no usable cache entry for the token.
 */
fun orgMenuCached(cachedToken: String?, cachedOn: Boolean?, cachedAtMs: Long, token: String?, nowMs: Long): Boolean? {
    // A null token never hits the cache, and an entry cached for another token is ignored.
    if (token == null || cachedToken != token || cachedOn == null) return null
    // A FALSE entry is dropped only when strictly older than the TTL, so an entry exactly 60000 ms
    // old is still used. A TRUE entry never expires here.
    if (!cachedOn && nowMs - cachedAtMs > ORGANIZER_NO_TTL_MS) return null
    return cachedOn
}

/** 60s — how long a cached negative Organize visibility stays valid. */
const val ORGANIZER_NO_TTL_MS = 60_000L

/**
 * Does the announcer show for this event? It's hidden once the event is in session, making its
 * bracket, completed or cancelled, for online events, and for quick sessions.
 */
fun organizerAnnounceShown(status: String?, mode: String?, isQuick: Boolean): Boolean {
    // A null status is not in the set, so it does not hide the announcer.
    if (status in setOf("in_session", "making_bracket", "completed", "cancelled")) return false
    if (mode == "online") return false
    if (isQuick) return false
    return true
}

/**
 * The venue boards line: the board count and the Board 1–N range devices pick from, or a notice
 * that boards are not set and devices pick a board by group number.
 */
fun venueBoardsLine(count: Int?): String =
    if (count != null && count > 0) "$count ${if (count == 1) "board" else "boards"} · devices pick Board 1–$count"
    else "Not set · devices pick a board by group number"
