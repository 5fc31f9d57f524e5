/*
 * Parses a raw board-PIN map into an EventBoardPin, decides whether the notice shows and in which
 * face, and builds its display strings. Parsing comes first: the resulting noticeUntil instant
 * controls both eventPinNoticeState's cut-off and the time in the foot. pinNoticeHiddenAdd keeps a
 * bounded list of tournament ids, with the most recent last.
 */
package com.zenvotor.app.core

/**
 * App-wide "Board PIN" notice for board events: it stays until the carried
 * `noticeUntil` has passed (the "Hides by itself at hhmm" foot derives from
 * the same instant). Dismissing collapses it to the slim line; the STARTED
 * line reads "STARTED · hhmm".
 */

/** Parse a board PIN notice map (`pin`, `noticeUntil`, optional `since`).
 *  Null when the shape is off: the pin must be 4–6 digits and `noticeUntil`
 *  a parseable instant; a missing `since` falls back to `noticeUntil`. */
fun parseEventBoardPin(raw: Any?): EventBoardPin? {
    // Anything that is not a map, including null, gives no notice.
    val o = raw as? Map<*, *> ?: return null
    // The pin is trimmed before the checks, so " 123456 " passes while "12a4" or a 7-digit pin
    // fails; only ASCII digits count.
    val pin = (o["pin"] as? String)?.trim()
        ?.takeIf { it.length in 4..6 && it.all { c -> c in '0'..'9' } } ?: return null
    // A missing, non-string or unparseable noticeUntil rejects the whole map.
    val until = parseIsoInstantMsOrNull(o["noticeUntil"] as? String) ?: return null
    // A bad since string is treated like a missing one, so since then equals until.
    val since = parseIsoInstantMsOrNull(o["since"] as? String) ?: until
    // The arguments are positional in the order pin, since, until.
    return EventBoardPin(pin, since, until)
}

/**
 * The visible-notice predicate. Absent pin or lapsed window → null (no card).
 * Otherwise FULL by default; `hidden` yields [EventPinNoticeState.SLIM], and
 * `expanded` brings FULL back.
 */
fun eventPinNoticeState(
    bp: EventBoardPin?,
    nowMs: Long,
    hidden: Boolean,
    expanded: Boolean = false,
): EventPinNoticeState? = when {
    // The end is exclusive: with noticeUntilMs 1000, the notice shows at now 999 and is gone at
    // 1000, whatever hidden or expanded say.
    bp == null || nowMs >= bp.noticeUntilMs -> null
    else -> if (hidden && !expanded) EventPinNoticeState.SLIM else EventPinNoticeState.FULL
}

/** One-line text form of the board PIN. */
fun eventPinLine(pin: String): String = "Board PIN $pin · zenvotor.com → Board PIN"

/** The "Hides by itself at hhmm" foot, timed from the carried `noticeUntil`. */
fun eventPinNoticeFoot(bp: EventBoardPin, zone: CoreZone): String =
    "Hides by itself at ${hhmm(coreAt(bp.noticeUntilMs, zone))} — the PIN stays in 🔔"

/** The STARTED kick: "STARTED · hhmm", or just "STARTED" without a start time. */
fun eventPinNoticeKick(startedMs: Long?, zone: CoreZone): String =
    if (startedMs == null) "STARTED" else "STARTED · ${hhmm(coreAt(startedMs, zone))}"

/** The notice's "how to enter it" rows as (prefix, middle, suffix). */
fun eventPinNoticeSteps(pin: String): List<Triple<String, String, String>> = listOf(
    Triple("Open ", "zenvotor.com", " on the tablet at your board"),
    Triple("Tap Board PIN, type ", pin, ""),
    Triple("Pick your board number — your match appears by itself", "", ""),
)

/** Remember a hidden notice: drop any earlier entry for the id, append it,
 *  and keep only the last 30 so the set stays bounded. */
fun pinNoticeHiddenAdd(list: List<String>, tournamentId: String): List<String> =
    (list.filterNot { it == tournamentId } + tournamentId).takeLast(30)

/** Site and path the tablet kiosk is reached at. */
const val BOARD_PIN_SITE = "zenvotor.com"
const val BOARD_PIN_PATH = "/kiosk"

/** App-bar / chip tap target + notice title. */
const val BOARD_PIN_TAP = "Board PIN"

/** Setup line telling where to enter the PIN on the tablet. */
const val BOARD_PIN_TABLET_LINE = "On the tablet: zenvotor.com → Board PIN"
