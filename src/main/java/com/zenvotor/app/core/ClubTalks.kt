package com.zenvotor.app.core

// Club chat and club talks (captains and officers of two clubs): texts, lines and labels.

/** A chat message as sent: trimmed; null when nothing is left to send. */
fun clubMessageText(raw: String?): String? = raw?.trim()?.takeIf { it.isNotEmpty() }

/** A talks message as sent: trimmed. */
fun clubTalksText(raw: String?): String = raw?.trim() ?: ""

/** The length counter of the talks composer shows from 350 of its 500 characters. */
fun clubTalksCounterVisible(n: Int): Boolean = n >= 350

/** The line in place of the composer when the viewer may not write. */
fun clubTalksComposerLine(canWrite: Boolean): String =
    if (canWrite) "" else "Only captains and officers write here."

/**
 * Day separators of a message list: the day label where it changes from the message
 * before, null elsewhere and for messages without a time.
 */
fun clubTalksDayBreaks(stamps: List<Long?>, nowMs: Long, zone: CoreZone = CoreZone.system()): List<String?> {
    var prev: String? = null
    return stamps.map { ms ->
        val day = ms?.let { clubChatDay(it, nowMs, zone) } ?: return@map null
        if (day == prev) null else day.also { prev = it }
    }
}

/** What a message shows in a list: its text, or what the card offers. */
fun clubTalksPreview(kind: String?, text: String?): String = when (kind) {
    "friendly" -> "Friendly offered"
    "invitation" -> if (text.isNullOrBlank()) "Competition invitation" else "Invitation: $text"
    else -> text ?: ""
}

/** The last-message line of a talk in the list. */
fun clubTalksLastLine(mine: Boolean, kind: String?, text: String?, friendlyStatus: String?, friendlyDay: String?): String {
    val line = if (kind == "friendly") {
        val what = when (friendlyStatus) {
            "scheduled", "ready", "live", "completed" -> "Friendly agreed"
            "declined" -> "Friendly declined"
            "withdrawn" -> "Friendly withdrawn"
            else -> "Friendly offered"
        }
        listOfNotNull(what, friendlyDay).joinToString(" · ")
    } else clubTalksPreview(kind, text)
    return if (mine) "You: $line" else line
}

/** "Berlin · 14 players": the other club's sub-line; null with neither part. */
fun clubTalksClubSub(city: String?, players: Int?): String? =
    listOfNotNull(
        city?.trim()?.takeIf { it.isNotEmpty() },
        players?.takeIf { it > 0 }?.let { if (it == 1) "1 player" else "$it players" },
    ).joinToString(" · ").ifEmpty { null }

/** The club search query: trimmed, null under two characters (the list shows then). */
fun clubTalksQuery(raw: String?): String? = raw?.trim()?.takeIf { it.length >= 2 }

/** A club found in the search can be written to unless it is the viewer's own. */
fun clubTalksPickable(id: String?, myClubId: String?, relation: String?): Boolean =
    id != null && id != myClubId && relation != "member"

/** The unread count as a badge; null when nothing is unread. */
fun clubTalksUnreadBadge(n: Int): String? = when {
    n <= 0 -> null
    n > 99 -> "99+"
    else -> n.toString()
}

/** The kicker of a Friendly card. */
fun clubTalksFriendlyKicker(status: String?): String = when (status) {
    "proposed" -> "FRIENDLY OFFERED"
    "scheduled", "ready", "live" -> "FRIENDLY AGREED"
    "completed" -> "FRIENDLY PLAYED"
    "declined" -> "FRIENDLY DECLINED"
    "withdrawn" -> "FRIENDLY WITHDRAWN"
    else -> "FRIENDLY"
}

/** A Friendly still waits for the other club's answer. */
fun clubFriendlyWaiting(status: String?): Boolean = status == "proposed"

/** "Tue 20 May, 19:30 at Bulls Bar": when and where, each only when known. */
fun clubTalksFriendlyTitle(whenText: String?, where: String?): String = when {
    whenText != null && where != null -> "$whenText at $where"
    whenText != null -> whenText
    where != null -> "At $where"
    else -> "Date to agree"
}

/** "Bulls Bar, Berlin": venue and city, each only when given; null with neither. */
fun clubFriendlyPlace(venue: String?, city: String?): String? =
    listOfNotNull(venue?.trim()?.takeIf { it.isNotEmpty() }, city?.trim()?.takeIf { it.isNotEmpty() })
        .joinToString(", ").ifEmpty { null }

fun clubFriendlyFormatLine(games: Int): String = "$games singles · 501 · first to 2 legs"

/** "Offered by Anna · Bulls · 19:30". */
fun clubFriendlyOfferedBy(author: String?, clubName: String?, clock: String?): String =
    "Offered by " + listOfNotNull(author ?: "a captain", clubName, clock).joinToString(" · ")

/** The invitation text: ours to them, or theirs to us. */
fun clubTalksInviteBody(mine: Boolean, hostName: String?, otherName: String): String =
    if (mine) "You invited $otherName to play in this competition."
    else "${hostName ?: "A club"} invites your club to play in this competition."

/** What became of an invitation already answered; null while open. */
fun clubTalksInviteAnswer(joinStatus: String?): String? = when (joinStatus) {
    "accepted" -> "Your club joined."
    "declined" -> "Your club declined."
    "withdrawn" -> "The invitation was withdrawn."
    else -> null
}
