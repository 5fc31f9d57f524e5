package com.zenvotor.app.core

/** The UI word for a signup state. "confirmed" reads "signed up", not an admin "confirmed". */
fun rosterStateLabel(state: String?): String? = when (state) {
    "confirmed" -> "signed up"
    "pending" -> "waiting for your call"
    "rejected" -> "turned down earlier"
    "at_board" -> "at the board"
    "waitlist" -> "on the waiting list"
    "cancelled" -> "cancelled earlier"
    else -> null
}

/** A roster state that lifts a block on adding again. A dead entry can be re-added. */
fun canAddAgain(state: String?): Boolean = state == null || state == "cancelled" || state == "rejected"

/** Whether a roster row counts as in the event. "pending" is not in yet. */
fun rosterStateIsIn(state: String?): Boolean = state == "at_board" || state == "confirmed"
/**
 * Only "pending" needs a call. Such a row is neither in the event (rosterStateIsIn is false) nor
 * open to adding again (canAddAgain is false), so it stays stuck until the organizer decides. Null
 * and unknown states return false. The label for this state reads "waiting for your call".
 */
fun rosterStateNeedsCall(state: String?): Boolean = state == "pending"

/** Maps an error code to a short human line for the bypass dialog. */
fun bypassReason(code: String?): String? = when (code) {
    "capacity_full" -> "No seats left"
    "registration_closed" -> "Sign-ups are closed"
    else -> null
}

/** The inline error under the add form. Plain and human, never a raw status code. */
fun humanAddFailure(code: String?, who: String, statusCode: Int): String = when (code) {
    "registration_closed" -> "Sign-ups are closed for this event."
    "tournament_started" -> "The event has started — the roster is fixed."
    "duplicate_registration" -> "$who is already in this event."
    "capacity_full" -> "No seats left, and this event has no waiting list."
    else -> if (statusCode == 403 || statusCode == 404) "You cannot add people to this event."
        else "Could not add $who."
}

/**
 * Whether a promoted seat still waits for the player's accept: status "confirmed" with a
 * deadline in the future and no confirmation yet.
 */
fun promotionAwaitsConfirm(
    status: String?,
    deadlineMs: Long?,
    confirmedMs: Long?,
    nowMs: Long
): Boolean =
    status == "confirmed" &&
        deadlineMs != null &&
        confirmedMs == null &&
        deadlineMs > nowMs

/**
 * One-line status strip at the top of My entry. Any other state reads as in, with the
 * state text as the detail.
 */
fun myEntryStrip(already: String, waitlistPosition: Int?): EntryStrip = when (already) {
    "on the waiting list" -> EntryStrip(
        "On the waiting list",
        EntryTone.WAITING,
        (waitlistPosition?.let { "#$it in line · " } ?: "") + "you move up when a seat frees"
    )
    "waiting for the organizer" -> EntryStrip(
        "Request sent",
        EntryTone.WAITING,
        "waiting for the organizer"
    )
    else -> EntryStrip("You are in", EntryTone.IN, already)
}
