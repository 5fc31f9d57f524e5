package com.zenvotor.app.core

/** Start time label for a clash, or "" when the time can't be parsed. */
fun sameTimeStartLabel(iso: String, zone: CoreZone): String {
    // An unparseable time gives "", and the warning then leaves out the " at" part.
    val at = parseIsoInstantMsOrNull(iso) ?: return ""
    return fmtDate(coreAt(at, zone), "EEE d MMM, HH:mm")
}

/**
 * Confirm-page warning text, or null when there's nothing to show.
 * The FIRST clash names the wording; extra clashes are counted, not listed.
 */
fun sameTimeWarningText(clashes: List<SameTimeClash>, zone: CoreZone, join: Boolean = false): String? {
    // No clashes means no warning.
    val first = clashes.firstOrNull() ?: return null
    val when_ = sameTimeStartLabel(first.scheduledStartAt, zone)
    val line = when (first.status) {
        "waitlist" -> "You're on the waiting list for ${first.name}"
        "participant" -> "You're already playing in ${first.name}"
        else -> "You're already registered for ${first.name}"
    }
    // Example: three clashes give " (and 2 more)".
    val more = if (clashes.size > 1) " (and ${clashes.size - 1} more)" else ""
    val then = if (join) "Join this one too?" else "Register for this one too?"
    return "$line${if (when_.isNotEmpty()) " at $when_" else ""}$more. $then"
}

const val SAME_TIME_WARNING_TITLE = "Another event at the same time"
const val SAME_TIME_CONFIRM_LABEL = "Register too"
const val SAME_TIME_CANCEL_LABEL = "Cancel"
