package com.zenvotor.app.core

import kotlin.math.floor

/**
 * The player's registered-event card. One pure source for the info blocks that
 * render this card.
 *
 * Parses the raw my-players response. Every builder takes the current time (epoch ms)
 * or a precomputed line; nothing here reads the wall clock, so everything is
 * unit-testable.
 */

private fun meObj(v: Any?): Map<*, *>? = v as? Map<*, *>

// Blank strings count as absent.
private fun meStr(v: Any?): String? = (v as? String)?.takeIf { !it.isBlank() }

// Only finite numbers pass.
private fun meNum(v: Any?): Double? =
    (v as? Number)?.toDouble()?.takeIf { !it.isInfinite() && !it.isNaN() }

// Rounds half up.
private fun meRound(x: Double): Int = floor(x + 0.5).toInt()

private fun meInt(v: Any?): Int = meNum(v)?.let { meRound(it) } ?: 0

private fun meIntOrNull(v: Any?): Int? = meNum(v)?.let { meRound(it) }

fun parseMyEventFocus(raw: Any?): MyEventFocus? {
    val o = meObj(raw) ?: return null
    val players = meObj(o["players"])
    val me = meObj(o["me"])
    val group = meObj(o["group"])
    val standing = meObj(o["standing"])
    val next = meObj(o["next"])
    val nowOnBoard = meObj(next?.get("nowOnBoard"))
    val live = meObj(next?.get("live"))
    val matchId = meStr(next?.get("matchId"))
    return MyEventFocus(
        meInt(players?.get("count")),
        meIntOrNull(players?.get("max")),
        (o["faces"] as? List<*>).orEmpty().mapNotNull { meStr(meObj(it)?.get("name")) },
        meStr(o["format"]),
        meStr(me?.get("status")) ?: "none",
        meIntOrNull(me?.get("waitlistPosition")),
        me?.get("paid") == true,
        meIntOrNull(me?.get("feeMinor")),
        meStr(group?.get("name")),
        // The group's board only counts when the group has a name.
        if (meStr(group?.get("name")) != null) meIntOrNull(group?.get("board")) else null,
        standing?.let {
            // Once standing is present, missing counts read 0; only the average can stay null.
            MyEventStanding(
                meInt(it["rank"]), meInt(it["of"]), meInt(it["played"]),
                meInt(it["wins"]), meInt(it["losses"]), meNum(it["average"]),
            )
        },
        if (next != null && matchId != null) {
            // A next block without a matchId is dropped whole, so phase and wait lines never see
            // it.
            MyEventNext(
                matchId,
                meStr(next["opponent"]),
                meStr(next["stage"]),
                meIntOrNull(next["board"]),
                meInt(next["ahead"]),
                meIntOrNull(next["etaMinutes"]),
                nowOnBoard?.let {
                    MyEventNowOnBoard(meStr(it["name1"]), meStr(it["name2"]), meInt(it["legs1"]), meInt(it["legs2"]))
                },
                live?.let {
                    MyEventLive(meInt(it["legsMe"]), meInt(it["legsOpp"]), meNum(it["leftMe"]), meNum(it["leftOpp"]))
                },
            )
        } else null,
        (o["path"] as? List<*>).orEmpty().mapNotNull { item ->
            val step = meObj(item)
            val label = step?.let { meStr(it["label"]) }
            // Path steps without a label are dropped; done is true only for a literal boolean
            // true.
            if (step != null && label != null) label to (step["done"] == true) else null
        },
        o["out"] == true,
    )
}

// Which phase the card is in.
fun myEventPhase(live: Boolean, registrationStatus: String?, startMs: Long?, focus: MyEventFocus?, nowMs: Long): MyEventPhase {
    val inEvent = live || registrationStatus == "participant"
    // Order matters: a live match beats a queued one, and a queued one beats being out. An out
    // player who still has a next match shows WAITING.
    if (inEvent && focus != null) {
        if (focus.next?.live != null) return MyEventPhase.ON_BOARD
        if (focus.next != null) return MyEventPhase.WAITING
        if (focus.out) return MyEventPhase.OUT
    }
    // In the event with no focus, or with focus that has neither a next match nor out set, still
    // reads as WAITING.
    if (inEvent) return MyEventPhase.WAITING
    // A start already past makes the difference negative, so it also counts as TODAY; this is
    // reached only when the player isn't in the event.
    if (startMs != null && (startMs - nowMs) < MY_EVENT_TODAY_MS) return MyEventPhase.TODAY
    return MyEventPhase.ANNOUNCED
}

// Starts within 18 hours count as "today".
private const val MY_EVENT_TODAY_MS = 18L * 3_600_000

// When it's due.
fun myEventCountdown(startMs: Long?, nowMs: Long): String? {
    if (startMs == null) return null
    // Rounds half up, so 90 s left gives 2 min and anything under 30 s gives "now".
    val mins = meRound((startMs - nowMs) / 60_000.0)
    if (mins <= 0) return "now"
    if (mins < 60) return "$mins min"
    // For example, 125 min reads "2h 05m"; hours are integer division.
    if (mins < 18 * 60) return "${mins / 60}h ${(mins % 60).toString().padStart(2, '0')}m"
    // At 18 h or more days are rounded, so 1080 min gives 0.75, rounded to 1, which shows
    // "tomorrow", and 2160 min gives "in 2 days".
    val days = meRound(mins / 1440.0)
    return if (days <= 1) "tomorrow" else "in $days days"
}

// The wait, said one way everywhere so it can't contradict itself.
fun myEventWaitLine(n: MyEventNext): String = when {
    n.live != null -> "Now"
    n.ahead == 0 -> "You're next"
    else -> {
        // A zero or missing ETA is left out. Ahead 3 with ETA 12 reads "~12 min · 3 matches
        // ahead".
        val lead = n.etaMinutes?.takeIf { it > 0 }?.let { "~$it min · " } ?: ""
        "$lead${n.ahead} ${if (n.ahead == 1) "match" else "matches"} ahead"
    }
}

// Shared date line, with the seat state appended.
fun myEventWhen(live: Boolean, status: String?, registrationStatus: String?, startMs: Long?, nowMs: Long, zone: CoreZone): String {
    // While live, the seat suffix is never shown.
    if (live) return if (status == "making_bracket") "Starting now — the draw is being made" else "Live now"
    val seat = when (registrationStatus) {
        "waitlist" -> " · Waitlist"
        "pending" -> " · Awaiting approval"
        else -> ""
    }
    if (startMs == null) return "Registered$seat"
    val at = coreAt(startMs, zone)
    val today = coreDate(nowMs, zone)
    return when (at.date) {
        today -> "Today ${hhmm(at)}$seat"
        // Dates are compared as calendar days in the given zone, not 24 hour spans.
        today.plusDays(1) -> "Tomorrow ${hhmm(at)}$seat"
        else -> "${dowShort(at.dayOfWeek)} ${at.dayOfMonth} ${monthShort(at.monthValue)} · ${hhmm(at)}$seat"
    }
}

// Date tile parts for a known day: weekday, day of month, and the full date-time line.
fun myEventDateTile(startMs: Long, zone: CoreZone): Triple<String, String, String> {
    val at = coreAt(startMs, zone)
    return Triple(
        dowShort(at.dayOfWeek).uppercase(),
        at.dayOfMonth.toString(),
        "${at.dayOfMonth} ${MONTH_LONG[at.monthValue - 1]} · ${hhmm(at)}",
    )
}

// The chip text; WAITING stays a fixed "LIVE".
fun myEventPill(phase: MyEventPhase, whenLine: String): String = when (phase) {
    MyEventPhase.ON_BOARD -> "YOU'RE ON"
    MyEventPhase.WAITING -> "LIVE"
    // For example, "Today 19:30 · Waitlist" becomes "TODAY 19:30"; a blank first part falls back
    // to "TODAY".
    MyEventPhase.TODAY -> whenLine.split("·")[0].trim().uppercase().ifEmpty { "TODAY" }
    else -> "YOUR EVENT"
}

// On or waiting for a board the kicker names the event and its group.
fun myEventKicker(phase: MyEventPhase, name: String, groupName: String?, countdown: String?): String = when (phase) {
    // A null or blank group or name is dropped so no stray separator appears.
    MyEventPhase.ON_BOARD, MyEventPhase.WAITING -> listOfNotNull(name, groupName).filter { it.isNotBlank() }.joinToString(" · ")
    MyEventPhase.ANNOUNCED -> (countdown ?: "").uppercase()
    else -> "YOUR EVENT"
}

/** The line a COLLAPSED tile shows beneath its name.
 *  "Board 3 · Now" when waiting, else the whenLine. */
fun myEventCollapsedLine(phase: MyEventPhase, next: MyEventNext?, whenLine: String): String {
    if (phase == MyEventPhase.WAITING || phase == MyEventPhase.ON_BOARD) {
        if (next != null) {
            // A null board is left out, leaving just the wait line.
            return listOfNotNull(next.board?.let { "Board $it" }, myEventWaitLine(next)).joinToString(" · ")
        }
    }
    return whenLine
}

/** id:phase, so a collapsed tile opens again when its phase changes. */
fun myEventCollapseKey(id: String, phase: MyEventPhase): String = "$id:${phase.key}"

/** Collapsed-set transition: drop the event's entry every time, re-add it when
 *  collapsing. Keeps the last 30 keys. */
fun myEventCollapsedSet(keys: List<String>, key: String, collapsed: Boolean): List<String> {
    val out = keys.filter { it != key }.toMutableList()
    if (collapsed) out.add(key)
    // Re-adding puts the key last, so the 30 kept are the most recent. Earlier copies of the key
    // are always removed first, so it is never listed twice.
    return if (out.size > 30) out.subList(out.size - 30, out.size) else out
}

// Label + the places-left chip, already worded.
fun myEventPlayersLine(count: Int, maxPlayers: Int?): Pair<String, String?> =
    if (maxPlayers != null && maxPlayers > 0) "Players $count / $maxPlayers" to "${(maxPlayers - count).coerceAtLeast(0)} places left"
    else "Players $count" to null

// null = show no bar at all.
fun myEventFill(count: Int, maxPlayers: Int?): Double? =
    if (maxPlayers != null && maxPlayers > 0) minOf(1.0, count.toDouble() / maxPlayers) else null

// First names of the first two faces, plus how many more.
fun myEventFacesLine(faces: List<String>, count: Int): String? {
    if (faces.isEmpty()) return null
    val named = faces.take(2).joinToString(", ") { it.split(" ")[0] }
    // count is the player count, not faces.size. With two faces and count 5 this reads "Ann, Bo
    // and 3 more", where each name is cut to its first word. With count 2 or less only the names
    // show.
    return if (count > 2) "$named and ${count - faces.take(2).size} more" else named
}

// The bool = "resolved/confirmed" colour.
fun myEventSeatChip(registrationStatus: String?, waitlistPosition: Int?): Pair<String, Boolean> = when (registrationStatus) {
    "waitlist" -> "Waitlist" + (if (waitlistPosition != null && waitlistPosition > 0) " #$waitlistPosition" else "") to false
    "pending" -> "Awaiting approval" to false
    else -> "✓ Confirmed" to true
}

// Minor units -> "10" / "10.50". null = free or absent.
// Integer math only — no float rounding drift.
fun myEventFee(feeMinor: Int?): String? {
    if (feeMinor == null || feeMinor <= 0) return null
    // For example, 1050 gives "10.50", 1005 gives "10.05" and 1000 gives "10".
    val whole = feeMinor / 100; val pence = feeMinor % 100
    return if (pence == 0) "$whole" else "$whole.${pence.toString().padStart(2, '0')}"
}

// The wait mini-grid: main figure + upper-case label.
fun myEventWaitBox(n: MyEventNext): Pair<String, String> {
    val eta = n.etaMinutes
    val main = if (n.ahead == 0) "You're next"
               else eta?.takeIf { it > 0 }?.let { "~$it min" } ?: "${n.ahead} ahead"
    val sub = if (n.ahead == 0) "ON THIS BOARD"
              else "${n.ahead} ${if (n.ahead == 1) "MATCH" else "MATCHES"} AHEAD"
    return main to sub
}

// A whole, non-negative fee in minor units, else null.
private fun meFee(v: Any?): Int? = meNum(v)?.takeIf { it >= 0.0 && it == floor(it) }?.toInt()

fun parseMyLuckyLoserAdvance(raw: Any?): MyLuckyLoserAdvance? {
    val o = meObj(raw) ?: return null
    val tid = meStr(o["tournamentId"]) ?: return null
    // A missing number or one below 1 becomes 1, which also picks the unnumbered default name.
    val no = meIntOrNull(o["no"])?.takeIf { it >= 1 } ?: 1
    return MyLuckyLoserAdvance(
        tid, no,
        // Default label when the row carries no name.
        meStr(o["name"]) ?: if (no > 1) "Lucky loser $no" else "Lucky loser",
        maxOf(0, meInt(o["inCount"])), meFee(o["feeMinor"]),
    )
}

// The running lucky loser's stage goes on the kicker; anything else stays null.
fun myEventLuckyLoserKicker(ll: MyLuckyLoser?, nextStage: String?): String? =
    nextStage?.takeIf { ll?.phase == "running" && it.startsWith("Lucky loser") }

/** Which lucky-loser card to show: the signup card first; during an open signup
 *  that isn't declined, none; otherwise "advance" when an advance row exists. */
fun myEventLuckyLoserCard(ll: MyLuckyLoser?, advance: MyLuckyLoserAdvance?): String? =
    myLuckyLoserCard(ll)
        ?: if (ll != null && ll.phase == "signup" && ll.status != "declined") null
           else advance?.let { "advance" }

/** Raw my-players `luckyLoser` -> this, or null when the row is missing or its
 *  status or phase is unknown. */
fun parseMyLuckyLoser(raw: Any?): MyLuckyLoser? {
    val o = meObj(raw) ?: return null
    val tid = meStr(o["tournamentId"]) ?: return null
    // An unknown status or phase drops the whole row, not just the field.
    val status = (o["status"] as? String)?.takeIf { it == "invited" || it == "joined" || it == "declined" } ?: return null
    val phase = (o["phase"] as? String)?.takeIf { it == "signup" || it == "running" } ?: return null
    val no = meIntOrNull(o["no"])?.takeIf { it >= 1 } ?: 1
    return MyLuckyLoser(
        tid, no, meStr(o["name"]) ?: if (no > 1) "Lucky loser $no" else "Lucky loser",
        status, phase, maxOf(0, meInt(o["inCount"])),
        (o["faces"] as? List<*>).orEmpty().mapNotNull { meStr(it) }.take(4),
        meStr(o["format"]), o["stillPlaying"] == true, meFee(o["feeMinor"]),
    )
}

/** The faces line: once joined you're one of inCount, so the strip counts the
 *  OTHER players. null when nobody else is in yet. */
fun myLuckyLoserFacesLine(ll: MyLuckyLoser): String? {
    // For example, inCount 5 and joined gives 4 others; with 3 faces shown the line ends " +1".
    // The count floors at 0.
    val others = maxOf(0, ll.inCount - if (ll.status == "joined") 1 else 0)
    if (others == 0 || ll.faces.isEmpty()) return null
    val head = ll.faces.take(3).joinToString(", ")
    val more = others - ll.faces.take(3).size
    return head + (if (more > 0) " +$more" else "")
}

/** The signup joined-line: player count and the wait for the start. */
fun myLuckyLoserJoinedLine(ll: MyLuckyLoser): String =
    "${ll.inCount} ${if (ll.inCount == 1) "player" else "players"} · waiting for the start"

/** Format box: "… every round" splits off "EVERY ROUND"; otherwise the part after
 *  " · " is the upper-case label, or "FORMAT" when there is none. */
fun myLuckyLoserFormatBox(line: String): Pair<String, String> {
    val at = line.indexOf(" every round")
    // A match at index 0 isn't treated as the " every round" form; it falls through to the split.
    return if (at > 0) line.substring(0, at) to "EVERY ROUND"
    else line.split(" · ").let { it[0] to (it.getOrNull(1)?.uppercase() ?: "FORMAT") }
}

/** Signup banners only: "invite" / "joined". */
fun myLuckyLoserCard(ll: MyLuckyLoser?): String? =
    if (ll == null || ll.phase != "signup") null else when (ll.status) {
        "invited" -> "invite"
        "joined" -> "joined"
        else -> null
    }

/** Plain-language join failures. */
fun myLuckyLoserError(code: String?): String = when (code) {
    "not_eligible" -> "You can join once you're out of the main event."
    "lucky_loser_advance_not_in_event" -> "Only players of this event can sign up in advance."
    "lucky_loser_pairs_only" -> "This lucky loser is for pairs — your pair joins together."
    "lucky_loser_bracket_generated" -> "Sign-up has closed — the bracket has started."
    else -> "Couldn't save that — try again."
}
