package com.zenvotor.app.core

// The visit outbox's pure decisions: leg keys, backoff, verdicts, stale/absorbed checks,
// the optimistic board overlay and undo gating — no clocks, no I/O.

/// Entry status: the send is in flight.
const val OUTBOX_SENDING = "sending"

/// Entry status: waiting to be sent.
const val OUTBOX_QUEUED = "queued"

/// Entry status: confirmed by the server.
const val OUTBOX_CONFIRMED = "confirmed"

/// Shown when the score changed on another device.
const val OUTBOX_CHANGED_TEXT = "The score changed on another device. Check it and enter the visit again."

/// Shown when a correction is tried while visits are still being sent.
const val OUTBOX_EDIT_WAIT_TEXT = "Visits are still being sent — correct it in a moment."

/// Shown when Undo is tried while the last visit is still being saved.
const val OUTBOX_UNDO_WAIT_TEXT = "Saving the last visit — try Undo in a moment."

/// Shown while the leg-winning visit is being sent.
const val OUTBOX_WIN_WAIT_TEXT = "Sending the leg-winning visit — a moment."

/// How long an undo key stays locked after a tap.
const val UNDO_LOCK_MS = 3000L

/// Minimum gap between two undo taps.
const val UNDO_TAP_GAP_MS = 450L

/// Reconnect backoff steps in ms; see [outboxBackoffMs].
val OUTBOX_BACKOFF_STEPS_MS = listOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L)

/// Backoff for drainer attempt [attempt] (1-based): the step table, capped at the last
/// step, scaled by a jitter factor from [rnd] ∈ [0,1] (factor 0.5..1.0), floored at
/// 200 ms. A given [retryAfterMs] wins over the table, floored but without jitter.
fun outboxBackoffMs(attempt: Int, retryAfterMs: Long? = null, rnd: Double = 1.0): Long {
    // A negative retryAfterMs is ignored and the table is used instead, so a server hint of 0
    // still waits 200 ms.
    if (retryAfterMs != null && retryAfterMs >= 0L) return maxOf(200L, retryAfterMs)
    // Attempts of 0 or less count as attempt 1, and any attempt past 5 stays at 15 s. For example,
    // attempt 7 uses index 4.
    val base = OUTBOX_BACKOFF_STEPS_MS[(attempt.coerceAtLeast(1) - 1).coerceAtMost(OUTBOX_BACKOFF_STEPS_MS.size - 1)]
    // For example, attempt 3 with rnd 0.5 gives 4000 × 0.75 = 3000 ms.
    val factor = rnd.coerceIn(0.0, 1.0) * 0.5 + 0.5
    return maxOf(200L, Math.rint(base * factor).toLong())
}

// ===== Drainer verdict =====

/// Classify a completed response. [status] is the HTTP status (-1 = transport/timeout —
/// retry). [code] the error code string, [result] the ok result tag.
/// - CONFIRMED / CHECKOUT for 2xx (CHECKOUT when the server asks for checkout confirmation).
/// - RETRY for transport loss, 502..504, 429 and 409 idempotency_in_progress.
/// - RECONCILE for 409 scoring_state_changed.
/// - STOP for the other-board/bot-turn 409s, 401, 423, 403, 404 and match_not_in_progress.
/// - ROLLBACK for anything else.
fun outboxVerdict(status: Int, code: String?, result: String?): OutboxVerdict {
    // Success is checked first, so the error code is ignored on any 2xx.
    if (status in 200..299) {
        return if (result == "checkout_confirmation_required") OutboxVerdict.CHECKOUT
        else OutboxVerdict.CONFIRMED
    }
    // Status -1 means transport loss or a timeout.
    if (status == -1 || status in 502..504 || status == 429) return OutboxVerdict.RETRY
    if (status == 409 && code == "idempotency_in_progress") return OutboxVerdict.RETRY
    // This case must come after the idempotency check, because both are 409s told apart only by
    // code.
    if (status == 409 && code == "scoring_state_changed") return OutboxVerdict.RECONCILE
    if (status == 409 && (code == "bot_turn" || code == "bot_turn_in_progress" ||
                    code == "match_on_other_board" || code == "match_locked_by_another_user")
    ) return OutboxVerdict.STOP
    // Status checks run before the code check below, so match_not_in_progress on a 502 still
    // retries.
    if (status == 401 || status == 423 || status == 403 || status == 404) return OutboxVerdict.STOP
    // The match is no longer in progress: stop instead of rolling back the queued visits.
    if (code == "match_not_in_progress") return OutboxVerdict.STOP
    // Any other refusal: this visit and everything queued behind it roll back.
    return OutboxVerdict.ROLLBACK
}

// ===== Leg keys =====

/// The key of the leg being played, built from both sides' sets and legs:
/// "s1-0/l0-0". Visits recorded under one key belong together.
fun outboxLegKey(setsP1: Int, setsP2: Int, legsP1: Int, legsP2: Int): String =
    "s$setsP1-$setsP2/l$legsP1-$legsP2"

/// Parses a leg key into [setsP1, setsP2, legsP1, legsP2], or null if it doesn't match.
private fun redoCloserFitsParse(s: String): IntArray? {
    val m = Regex("^s(\\d+)-(\\d+)/l(\\d+)-(\\d+)\$").find(s) ?: return null
    return m.groupValues.drop(1).map { it.toInt() }.toIntArray()
}

/// True when [nowKey] is exactly one leg past [closedKey]: the next leg of the same set,
/// or the first leg of the next set.
fun redoCloserFits(closedKey: String, nowKey: String): Boolean {
    val c = redoCloserFitsParse(closedKey) ?: return false
    val n = redoCloserFitsParse(nowKey)?: return false
    // Only the sums of legs and sets are compared, so the side that won doesn't matter. For
    // example, "s0-0/l1-0" to "s0-0/l1-1" fits, and "s0-0/l2-1" to "s1-0/l0-0" fits.
    val progress = (n[2] + n[3]) - (c[2] + c[3])
    val setsProgress = (n[0] + n[1]) - (c[0] + c[1])
    return (setsProgress == 0 && progress == 1) || (setsProgress == 1 && (n[2] + n[3]) == 0)
}

// ===== Absorbed / stale entries =====

/// A confirmed entry the board has already moved past (the leg key changed, or the
/// closed count passed its position).
fun outboxAbsorbed(e: OutboxVisit, legKeyNow: String, closedNow: Int): Boolean =
    e.status == OUTBOX_CONFIRMED && (legKeyNow != e.legKey || closedNow > e.position)

/// An unconfirmed entry that was never attempted and that the board has already left.
fun outboxStale(e: OutboxVisit, legKeyNow: String, closedNow: Int): Boolean =
    e.status != OUTBOX_CONFIRMED && e.attempts == 0 &&
        (legKeyNow != e.legKey || closedNow > e.position)

// ===== HUD / toast strings =====

/// The no-network body sentence; when [unsent] > 0 it states how many visits are not sent yet.
fun noNetBodyText(unsent: Int): String =
    if (unsent > 0) "$unsent not sent yet — kept on this device until the connection is back"
    else "Visits are kept on this device and sent when the connection is back"

/// The count of visits not sent yet — "" when none.
fun outboxUnsentText(n: Int): String = when {
    n <= 0 -> ""
    n == 1 -> "1 visit not sent yet — keep playing"
    else -> "$n visits not sent yet — keep playing"
}

/// The short unsent count: "N not sent", or "" when none.
fun outboxUnsentShort(n: Int): String =
    if (n <= 0) "" else "$n not sent"

/// The rollback warning: the reason, plus how many later visits were removed with it.
fun outboxRollbackText(total: Int, reason: String, alsoDropped: Int): String {
    // Trailing periods are trimmed so the line ends with exactly one. For example, "Bad score."
    // gives "Visit 5 was not saved: Bad score."
    val core = "Visit $total was not saved: ${reason.trimEnd('.')}."
    if (alsoDropped <= 0) return core
    val tail = if (alsoDropped == 1) "visit was" else "visits were"
    return "$core $alsoDropped later $tail removed too — enter them again."
}

// ===== Checkout dart counts =====

/// The dart counts that can close [remaining] (the minimum up to 3), or empty when it
/// can't be checked out. [outMode], when given, is preferred over [doubleOut];
/// [notOpenedIn] is passed on to the minimum-darts check.
fun outboxCheckoutDarts(
    remaining: Int,
    doubleOut: Boolean = true,
    outMode: String? = null,
    notOpenedIn: String? = null,
): List<Int> {
    val m = x01MinCheckoutDarts(remaining, outMode ?: if (doubleOut) "double" else "single", notOpenedIn)
    // A minimum of 2 gives [2, 3]. A minimum above 3 also gives an empty list.
    return if (m != null) (m..3).toList() else emptyList()
}

// ===== Optimistic board overlay =====

/// Folds the outbox entries of the current [legKey] over the polled [visits], in
/// position order starting at the number of visits already on the board, as long as
/// positions follow each other and each entry belongs to the side to throw. Each applied
/// entry scores, busts or closes the leg locally; the returned state carries the new
/// list, remainings, thrower, the number of applied entries, their start position and
/// whether the leg closed.
fun outboxOverlay(
    visits: List<OverlayVisit>,
    remaining1: Int,
    remaining2: Int,
    thrower: Int,
    legKey: String,
    entries: List<OutboxVisit>,
    doubleOut: Boolean = true,
    outMode: String? = null,
    inMode: String = "straight",
    legStart: Int = -1,
    legStart2: Int = -1,
): OverlayState {
    val outRule = outMode ?: if (doubleOut) "double" else "single"
    // Pending (isCurrent) slots are not counted, so this is the board position the next entry must
    // match.
    val confirmedOnBoard = visits.count { !it.isCurrent }   // visits already on the board
    // Entries below that position are already on the board and are skipped.
    val eligible = entries.filter { it.legKey == legKey && it.position >= confirmedOnBoard }
        .sortedBy { it.position }
    // With thrower 0 nothing is folded, and the state comes back unchanged with no start position.
    if (eligible.isEmpty() || thrower == 0) {
        return OverlayState(visits, remaining1, remaining2, thrower, 0, null, false)
    }
    val out = visits.toMutableList()
    var r1 = remaining1
    var r2 = remaining2
    var thr = thrower
    var m = 0
    var nextPos = confirmedOnBoard
    var closed = false
    for (e in eligible) {
        if (e.position != nextPos || e.side != thr || closed) break   // gap / other seat / leg closed
        val oppRemaining = if (thr == 1) r1 else r2
        // Side 2 uses legStart2 only when it is given, and otherwise falls back to legStart.
        val oppStart = if (thr == 2 && legStart2 >= 0) legStart2 else legStart
        val closeOpp = notOpenedIn(inMode, oppRemaining, oppStart)
        val opportunity: Int
        val entryClosed: Boolean
        when {
            // A confirmed result from the server is used as is, without scoring it again locally.
            e.status == OUTBOX_CONFIRMED && e.resultRemaining != null -> {   // the server's result
                entryClosed = e.resultBust
                opportunity = if (entryClosed) oppRemaining else e.resultRemaining
            }
            // The remaining is left unchanged, and this counts as a scored visit, not a bust.
            closeOpp != null && (e.openedIn == false || e.total == 0) -> {   // not opened in: the score doesn't count
                entryClosed = false
                opportunity = oppRemaining
            }
            // For example, a remaining of 60 and a total of 20 leaves 40.
            e.total <= oppRemaining && !remainingBustsOut(outRule, oppRemaining - e.total) -> {
                entryClosed = false
                opportunity = oppRemaining - e.total
            }
            else -> {       // bust
                entryClosed = true
                opportunity = oppRemaining
            }
        }
        // The recorded score is the drop in remaining, and 0 on a bust.
        val visit = OverlayVisit(thr, if (entryClosed) 0 else oppRemaining - opportunity, false, true, entryClosed)
        // The last pending slot takes the visit if it is this thrower's and still empty;
        // any other pending slot stops the fold.
        val last = out.indexOfLast { it.isCurrent }
        if (last >= 0) {
            if (out[last].side != thr || out[last].score != 0) break
            out[last] = visit
        } else {
            out.add(visit)
        }
        // A bust keeps the remaining, but the turn still passes to the other side below.
        if (thr == 1) r1 = opportunity else r2 = opportunity
        m += 1
        nextPos += 1
        // Reaching 0 ends the leg: no thrower, and the next entry breaks the loop. Otherwise 3 -
        // thr swaps sides 1 and 2, and a new pending slot is added for that side.
        if (opportunity == 0) { thr = 0; closed = true
        } else { thr = 3 - thr; out.add(OverlayVisit(thr, 0, true)) }
    }
    // The start position is null when no entry was applied.
    return OverlayState(out, r1, r2, thr, m, if (m > 0) confirmedOnBoard else null, closed)
}

// ===== Undo =====

/// The tap gate: a tap within [UNDO_TAP_GAP_MS] of the lock is refused; after that a
/// different key goes through, while the same key stays locked until [UNDO_LOCK_MS].
fun undoTapAllowed(lockKey: String?, lockAt: Long, key: String, now: Long): Boolean {
    // With no lock held, every tap goes through.
    if (lockKey == null) return true
    val ms = now - lockAt
    if (ms < 0) return true      // clock went back: allow
    if (ms < UNDO_TAP_GAP_MS) return false
    // For example, with lockAt 1000, the same key at 2000 is refused, a different key at 1500 goes
    // through, and the same key at 4000 goes through.
    return lockKey != key || ms >= UNDO_LOCK_MS
}

/// The first word of [displayName], or "Player" when there is none.
fun undoFirstName(displayName: String?): String =
    displayName?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.ifEmpty { null } ?: "Player"

/// The local undo line for a visit that was not sent yet.
fun undoLocalText(name: String?, total: Int): String =
    "Removed: ${undoFirstName(name)}'s $total (not sent yet)."
