package com.zenvotor.app.core

// ---- Board pin sanity ------------------------------------------------------------------------

/** Maximum age of a stored device board that may still be suggested. */
const val DEVICE_BOARD_SUGGEST_MAX_AGE_MS = 12L * 60 * 60 * 1_000

/** Cooldown for the per-event state re-check ([boardStateCheckDue]). */
const val BOARD_STATE_CHECK_MS = 60_000L

/**
 * Should the caller re-fetch an event's state? Yes when it was never checked or the last check
 * is at least [BOARD_STATE_CHECK_MS] old.
 */
fun boardStateCheckDue(lastAtMs: Long?, nowMs: Long): Boolean =
    lastAtMs == null || nowMs - lastAtMs >= BOARD_STATE_CHECK_MS

/**
 * Drop a pinned board session when a successful (2xx) state fetch reports it as not live.
 */
fun boardSessionDropByState(httpCode: Int, live: Boolean?): Boolean =
    httpCode in 200..299 && live == false

/**
 * Lifecycle check: a cancelled event drops the pinned board session.
 */
fun boardSessionDropByStatus(status: String?): Boolean =
    status == "cancelled"

// ---- Calls idle throttling -------------------------------------------------------------------

/** Poll cadence while the board screen is open and a match is showing. */
const val BOARD_CALL_POLL_MS = 10_000L

/** Idle gap before the "let's play" prompt may open. */
const val BOARD_CALL_IDLE_MS = 20_000L

/**
 * Should the "let's play" prompt open? Only when not busy, a match is set, the user has been
 * idle for [BOARD_CALL_IDLE_MS], and the prompt was not dismissed recently without activity
 * since.
 */
fun letsPlayShouldOpen(
    nowMs: Long,
    lastActivityMs: Long,
    busy: Boolean,
    matchId: String?,
    dismissedAtMs: Long,
): Boolean {
    // A blank match id counts as no match.
    if (busy || matchId.isNullOrBlank()) return false
    // Idle means 20s without activity: last activity at 0 and now at 19_999 stays closed.
    if (nowMs - lastActivityMs < BOARD_CALL_IDLE_MS) return false
    // Zero means never dismissed. Otherwise it reopens after new activity or 20s: dismissed at
    // 100_000 with no activity since, it reopens at 120_000.
    return dismissedAtMs == 0L ||
        lastActivityMs > dismissedAtMs ||
        (nowMs - dismissedAtMs) >= BOARD_CALL_IDLE_MS
}

// ---- Board pick/claim error mapping ----------------------------------------------------------

/** User-facing message for a failed board pick. */
fun boardPickError(code: String?, count: Int?): String = when (code) {
    "board_out_of_range" ->
        if (count != null) "This event has boards 1\u2013$count." else "Enter a board from 1 to 99."
    "network_error" -> "No connection. Check the venue Wi-Fi and try again."
    else -> "Could not save the board. Try again."
}

/** A board phone's device session is disconnected (401). */
fun boardDeviceDisconnected(status: Int, code: String?): Boolean =
    status == 401 && code == "board_device_disconnected"

// ---- New-board suggestion --------------------------------------------------------------------

/**
 * Suggests the most recently used board number from another event at the same venue, if it is
 * recent enough, within the event's board count, and not already taken.
 */
fun deviceBoardSuggestion(
    entries: List<StoredDeviceBoard>,
    eventId: String,
    venueKey: String?,
    nowMs: Long,
    todayStartMs: Long,
    boardCount: Int?,
    taken: Set<Int>,
): Int? {
    // Without a venue key nothing is suggested.
    if (venueKey.isNullOrEmpty()) return null
    var best: StoredDeviceBoard? = null
    for (entry in entries) {
        // The event's own stored board is never suggested back to it.
        if (entry.eventId == eventId || entry.venueKey != venueKey) continue
        val age = nowMs - entry.at
        // Future-dated or past the 12h ceiling → never suggest a stale board.
        if (age < 0 || age > DEVICE_BOARD_SUGGEST_MAX_AGE_MS) continue
        // Same venue day, or within 6h.
        if (entry.at < todayStartMs && age > 6L * 60 * 60 * 1_000) continue
        if (boardCount != null && entry.boardNumber > boardCount) continue
        if (entry.boardNumber in taken) continue
        // This check applies even when boardCount is null, matching the 1 to 99 fallback message.
        if (entry.boardNumber !in 1..99) continue
        // Strict > keeps the first of equally recent entries.
        if (best == null || entry.at > best.at) best = entry
    }
    return best?.boardNumber
}
