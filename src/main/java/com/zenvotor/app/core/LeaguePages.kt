package com.zenvotor.app.core

/**
 * Pure mapping + formatting for the league pages, kept out of the UI files so
 * it stays unit-testable.
 */

/** Status chip label and tone for a league event, or null when there is no status. */
fun leagueEventChip(status: String?, registrationStatus: String?): Pair<String, ChipTone>? = when {
    // First match wins, so event status outranks registration: a completed event with open
    // sign-ups shows FINAL.
    status == "paused" -> "ON PAUSE" to ChipTone.TEXT2
    status == "in_session" || status == "making_bracket" -> "● LIVE" to ChipTone.GREEN
    status == "completed" -> "FINAL" to ChipTone.TEXT2
    status == "cancelled" -> "CANCELLED" to ChipTone.TEXT3
    registrationStatus == "open" -> "SIGN-UPS OPEN" to ChipTone.ACCENT
    registrationStatus == "closed" -> "SIGN-UPS CLOSED" to ChipTone.TEXT2
    // accepting_entries reads as open only when no registration status is sent; an explicit one is
    // decided above.
    registrationStatus == null && status == "accepting_entries" -> "SIGN-UPS OPEN" to ChipTone.ACCENT
    // Any other known status falls back to SCHEDULED.
    status != null -> "SCHEDULED" to ChipTone.TEXT3
    else -> null
}

/** Row status line: on-pause and live lines with done-of-total progress;
 *  otherwise the caller-supplied [whenText]. */
fun eventRowStatus(
    status: String?,
    stage: String?,
    done: Int?,
    total: Int?,
    whenText: String?,
): String? {
    // Progress needs a positive total; a missing done count reads as 0, e.g. "0 of 8 played".
    val progress = if (total != null && total > 0) "${done ?: 0} of $total played" else null
    return when {
        status == "paused" -> listOfNotNull("On pause", progress).joinToString(" · ")
        leagueEventLive(status) -> when {
            progress == null -> "Live now"
            !stage.isNullOrBlank() -> "$stage · $progress"
            else -> progress
        }
        else -> whenText
    }
}

/** Either live stage counts as live. */
fun leagueEventLive(status: String?): Boolean =
    status == "in_session" || status == "making_bracket"

/** creator → "Creator", admin → "Admin", else null. */
fun brandRoleChip(myRole: String?): String? = when (myRole) {
    "creator" -> "Creator"
    "admin" -> "Admin"
    else -> null
}

/** Whether an event is announced on the hub: not a single event, public (or
 *  unset) visibility, registration not in draft, and not already started. */
fun hubAnnounced(
    type: String?,
    visibility: String?,
    registration: String?,
    startsAtMs: Long?,
    nowMs: Long,
): Boolean {
    if (type == "single") return false
    // Unset visibility counts as public.
    if (visibility != null && visibility != "public") return false
    if (registration == "draft") return false
    // An unknown start, or one at exactly now, still counts as announced.
    return startsAtMs == null || startsAtMs >= nowMs
}
