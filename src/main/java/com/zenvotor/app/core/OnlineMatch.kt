package com.zenvotor.app.core

/**
 * How long to wait before trying the camera subscription again.
 */
const val CAMERA_SUBSCRIBE_RETRY_MS = 4000L
/**
 * Keep in step with the 90_000L literal that onlineAfterHideHeartbeatDue compares against.
 */
const val ONLINE_AFTER_HIDE_HEARTBEAT_MS = 90000L
/**
 * Keep in step with the 6_000L literal that onlineNoteExpired compares against.
 */
const val ONLINE_NOTE_MIN_MS = 6000L

/** Whole seconds left on the prep countdown, rounded up; 0 when unset or already past. Pure. */
fun prepSecondsLeft(prepEndsAtMs: Long?, nowMs: Long): Int {
    if (prepEndsAtMs == null) return 0
    val left = prepEndsAtMs - nowMs
    if (left <= 0) return 0
    // Rounds up, so 1 ms left still shows 1 s. For example, 1001 ms gives 2 and 1000 ms gives 1.
    return ((left + 999) / 1000).toInt()
}

/** "Ready" checkmarks as (me, opponent), mapped from the raw sender/receiver flags depending on
 *  whether we are the match's sender. Pure. */
fun prepMarks(
    iAmSender: Boolean,
    senderContinued: Boolean,
    receiverContinued: Boolean,
): Pair<Boolean, Boolean> = if (iAmSender) senderContinued to receiverContinued
else receiverContinued to senderContinued

/** The match the app should open, or null: only a "match_started" status with a non-blank
 *  match id opens the game view. Pure. */
fun prepMatchToOpen(status: String?, matchId: String?): String? =
    if (status == "match_started" && !matchId.isNullOrBlank()) matchId else null

/** Countdown for the per-visit limit, in whole seconds rounded up. The server time is advanced by
 *  the local time elapsed since the response was received; null when there is no deadline. Pure. */
fun visitClockSecondsLeft(
    deadlineMs: Long?,
    serverTimeMs: Long,
    receivedAtLocalMs: Long,
    nowLocalMs: Long,
): Int? {
    if (deadlineMs == null) return null
    // Example: server time 10_000 received at local 500, now local 2_500, gives server now 12_000.
    val serverNow = serverTimeMs + (nowLocalMs - receivedAtLocalMs)
    val left = deadlineMs - serverNow
    if (left <= 0) return 0
    return ((left + 999) / 1000).toInt()
}

fun clockText(seconds: Int): String {
    // Negative input shows as 0:00. For example, 75 gives "1:15" and 5 gives "0:05".
    val s = if (seconds < 0) 0 else seconds
    val m = s / 60
    val r = s % 60
    return "$m:${r.toString().padStart(2, '0')}"
}

/** Break lifecycle from the presence markers: a started break with either player back is
 *  resuming, a started break is active, a pending request is requested. Pure. */
fun breakPhase(ready1: Boolean, ready2: Boolean, started: Boolean, back1: Boolean, back2: Boolean): BreakPhase =
    when {
        // Order matters: RESUMING and ACTIVE both need started, so the back flags are checked
        // first, and a started break outranks the ready flags.
        started && (back1 || back2) -> BreakPhase.RESUMING
        started -> BreakPhase.ACTIVE
        ready1 || ready2 -> BreakPhase.REQUESTED
        else -> BreakPhase.NONE
    }

/** What the break control shows for this phase, for the side I play (1=sender). Pure. */
fun breakView(
    phase: BreakPhase,
    mySide: Int,
    ready1: Boolean,
    ready2: Boolean,
    back1: Boolean,
    back2: Boolean,
): BreakView {
    // Any side other than 1, including 0, reads the player-2 flags.
    val iAsked = if (mySide == 1) ready1 else ready2
    val iBack = if (mySide == 1) back1 else back2
    return when (phase) {
        BreakPhase.NONE -> BreakView(BreakAction.REQUEST, "Break", null)
        BreakPhase.REQUESTED -> if (iAsked)
            BreakView(BreakAction.CANCEL, "Cancel break", "Waiting for your opponent to agree to a break.")
        else
            BreakView(BreakAction.REQUEST, "Agree to a break", "Your opponent asks for a break.")
        BreakPhase.ACTIVE -> BreakView(BreakAction.RESUME, "I'm back", "Break — the clock is stopped.")
        BreakPhase.RESUMING -> if (iBack)
            BreakView(BreakAction.NONE, "", "Waiting for your opponent to come back.")
        else
            BreakView(BreakAction.RESUME, "I'm back", "Your opponent is back.")
    }
}

/** The end message for a cancelled or forfeited match; null for any other status. Pure. */
fun onlineEndText(status: String?, iWon: Boolean?): String? = when (status) {
    "cancelled" -> "The match ended without a result. It does not count."
    "forfeited" -> when (iWon) {
        // With an unknown winner the message stays neutral.
        true -> "Your opponent left the match — you win."
        false -> "You left the match — it counts as a loss."
        null -> "The match ended by forfeit."
    }
    else -> null
}

/** What leaving the match should do next. A terminal match counts as done, a locked play
 *  leads to a self-forfeit, any other failure is refused. Pure. */
fun leaveNextStep(afterEmergencyCode: String?, ok: Boolean): LeaveStep = when {
    // A successful leave is done whatever code came with it.
    ok -> LeaveStep.DONE
    // A match that is already terminal has nothing left to leave.
    afterEmergencyCode == "TOS1_MATCH_TERMINAL" -> LeaveStep.DONE
    afterEmergencyCode == "TOS1_PLAY_LOCKED" -> LeaveStep.SELF_FORFEIT
    else -> LeaveStep.REFUSED
}

/** User-facing text for a camera failure by HTTP status; otherwise the server's message, or a
 *  generic text when it is blank. Pure. */
fun cameraFailureText(status: Int, cfStatus: Int?, message: String?): String = when (status) {
    404 -> "Camera publish session expired."
    // A missing upstream status is shown as 0.
    502 -> "Cloudflare upstream error (HTTP ${cfStatus ?: 0})."
    503 -> "Live view is not configured on this server."
    else -> message?.takeIf { it.isNotBlank() } ?: "The camera could not start."
}

/** Camera track name made unique by the given timestamp. */
fun cameraTrackName(nowMs: Long): String = "phone-camera-$nowMs"

/** The video panel's focus: my own board only while I am the one throwing; otherwise (or
 *  when my side is unknown) the opponent's. Pure. */
fun videoFocus(mySide: Int, throwingSide: Int): VideoFocus =
    if (mySide != 0 && throwingSide == mySide) VideoFocus.MINE else VideoFocus.OPPONENT

/** Overall screen phase. An ended status wins over everything, then a running bull-up, then the
 *  game once a snapshot is present. */
fun onlinePhase(status: String?, bullUpStatus: String?, snapshotPresent: Boolean): OnlinePhase = when {
    // Checked first, so an ended status overrides a bull-up still marked in_progress.
    status == "completed" || status == "cancelled" || status == "forfeited" -> OnlinePhase.ENDED
    bullUpStatus == "in_progress" -> OnlinePhase.BULL_UP
    snapshotPresent -> OnlinePhase.GAME
    else -> OnlinePhase.WAITING
}

/** Distance in mm from the board centre. Pure (numeric only). */
fun bullRadiusMm(mmX: Double, mmY: Double): Double = Math.sqrt(mmX * mmX + mmY * mmY)

/** Status line shown during the bull-up: who starts once decided, otherwise whose throw it is
 *  (with a tie note after the first round). */
fun bullUpLine(decided: Boolean, round: Int, activeIsMe: Boolean?, starterIsMe: Boolean?, opponent: String): String = when {
    // If decided but starterIsMe is null, this falls through to the throw lines. A round above 1
    // means the previous round tied.
    decided && starterIsMe == true -> "BULL-UP · you start"
    decided && starterIsMe == false -> "BULL-UP · $opponent starts"
    activeIsMe == true -> if (round > 1) "BULL-UP · tie — throw again at the bull" else "BULL-UP · your throw — one dart at the bull"
    activeIsMe == false -> if (round > 1) "BULL-UP · tie — $opponent throws again" else "BULL-UP · $opponent throws at the bull"
    else -> "BULL-UP"
}

/** How the visit stands after the darts thrown so far:
 *  OPEN — keep throwing (also when no dart is thrown yet); FULL — three darts, hand over;
 *  BUST — below 0, 1 left under double-out, or 0 reached without a double under double-out;
 *  CHECKOUT — 0 reached validly. */
fun onlineVisitEnd(startRemaining: Int, darts: List<Dart>, doubleOut: Boolean = true): VisitEnd {
    // Example: 40 with D20 is CHECKOUT, and 40 with S20, S20 is BUST under double-out.
    val rest = startRemaining - darts.sumOf { it.points }
    // With no darts the visit is OPEN, whatever startRemaining is.
    val last = darts.lastOrNull() ?: return VisitEnd.OPEN
    return when {
        // Busts and a checkout are checked before FULL, so they win on the third dart.
        rest < 0 -> VisitEnd.BUST
        doubleOut && rest == 1 -> VisitEnd.BUST
        rest == 0 && (!doubleOut || isDoubleLabel(last.label)) -> VisitEnd.CHECKOUT
        rest == 0 -> VisitEnd.BUST // double-out: finishing on a non-double busts
        darts.size >= 3 -> VisitEnd.FULL
        else -> VisitEnd.OPEN
    }
}

/** Whether the leg is played double-out: the snapshot's out mode when known, else the snapshot's
 *  double-out flag, then the invite's, then double-out by default. */
fun onlineDoubleOut(snapshotOutMode: String?, snapshotDoubleOut: Boolean?, inviteDoubleOut: Boolean?): Boolean =
    when (snapshotOutMode) {
        "single" -> false
        "double", "master" -> true
        else -> snapshotDoubleOut ?: inviteDoubleOut ?: true
    }

/** Checkout hint within the darts left in the visit, or null when nothing is left.
 *  Single-out: a one-dart finish (S1–S20, 25, Bull, D or T) first, then the regular table. */
fun onlineCheckoutHint(remaining: Int, dartsLeft: Int, doubleOut: Boolean): String? {
    // Returns no hint once the visit has no darts left or the score is already at or below zero.
    if (dartsLeft <= 0 || remaining <= 0) return null
    if (!doubleOut) {
        when {
            // Order sets the hint. For example, 16 gives "S16" rather than "D8", 21 gives "T7", 40
            // gives "D20" and 60 gives "T20". Any other value falls through to the table.
            remaining in 1..20 -> return "S$remaining"
            remaining == 25 -> return "25"
            remaining == 50 -> return "Bull"
            remaining <= 40 && remaining % 2 == 0 -> return "D${remaining / 2}"
            remaining <= 60 && remaining % 3 == 0 -> return "T${remaining / 3}"
        }
    }
    // Double-out always uses the table. Single-out reaches it only without a one-dart finish.
    return checkoutWithin(remaining, dartsLeft)
}

/** Dart from the server's raw (segment, multiplier) pair; a zero-point miss when the pair is not
 *  a valid dart. Pure. */
fun dartFromServer(segment: Int, multiplier: Int): Dart =
    manualDart(multiplier, segment) ?: Dart(0, "MISS")

/** Visit state after a dart saved by the server: bust, finished leg, third dart (slot 2) or
 *  still open. Pure. */
fun serverVisitEnd(result: String?, legFinished: Boolean, slot: Int): VisitEnd = when {
    // Bust is checked before legFinished, then the slot.
    result == "bust" -> VisitEnd.BUST
    legFinished -> VisitEnd.CHECKOUT
    // Slots are 0-based, so slot 2 is the third dart.
    slot >= 2 -> VisitEnd.FULL
    else -> VisitEnd.OPEN
}

/** Whether a rejected dart write means the local state is stale and must be pulled again. Pure. */
fun throwAtNeedsResync(reason: String?): Boolean =
    reason == "scoring_state_changed" || reason == "not_your_turn" || reason == "dart_write_conflict"

/** The remaining 0-based slots of the visit to fill with misses after dartCount darts.
 *  Returns [] outside 1..2. Pure. */
fun missSlotsToClose(dartCount: Int): List<Int> =
    if (dartCount !in 1..2) emptyList() else (dartCount until 3).toList()

/** The preparation chips — score / distance / out-mode, omitting a value that is unset
 *  (non-positive numbers, or no out-mode) instead of rendering "0" / "FIRST TO 0". Pure. */
fun prepFormatChips(startingScore: Int, legsToWin: Int, doubleOut: Boolean?): List<String> =
    listOfNotNull(
        startingScore.takeIf { it > 0 }?.toString(),
        legsToWin.takeIf { it > 0 }?.let { "FIRST TO $it" },
        when (doubleOut) {
            true -> "D-OUT"
            false -> "S-OUT"
            null -> null
        },
    )

/** My wins vs theirs as two flex weights so the bar splits proportionally — each side clamped to
 *  at least 4% (and at most 96%) so neither disappears. Pure. */
fun prepWinsSplit(my: Int, their: Int): Pair<Float, Float> {
    // Negative counts are treated as 0.
    val a = my.coerceAtLeast(0)
    val b = their.coerceAtLeast(0)
    val total = a + b
    // With 0–0 the bar splits evenly.
    if (total == 0) return 0.5f to 0.5f
    // Example: 3 vs 1 gives 0.75/0.25, and 1 vs 99 clamps 0.01 up to 0.04/0.96.
    val share = (a.toFloat() / total).coerceIn(0.04f, 0.96f)
    return share to (1f - share)
}

/** The match view's right-hand info: starting score and target when set, plus the current leg
 *  while the match runs. Pure. */
fun onlineInfoRight(
    startingScore: Int,
    legsToWin: Int,
    legsP1: Int,
    legsP2: Int,
    over: Boolean,
): String {
    // The leg number is legs won plus 1, so a 2–1 score shows "LEG 4". It is dropped once the
    // match is over.
    val parts = listOfNotNull(
        startingScore.takeIf { it > 0 }?.toString(),
        legsToWin.takeIf { it > 0 }?.let { "FT$it" },
        if (over) null else "LEG ${legsP1.coerceAtLeast(0) + legsP2.coerceAtLeast(0) + 1}",
    )
    return parts.joinToString(" \u00b7 ")
}

/** PiP camera mode: BIG while it is the opponent's throw, SMALL otherwise; NONE when disabled,
 *  the opponent's feed is not live, or the match ended. Pure. */
fun pipMode(theirThrow: Boolean, opponentLive: Boolean, enabled: Boolean, ended: Boolean): PipMode =
    when {
        // Checked first, so no PiP ever shows after the end or without a live feed, whatever the
        // throw.
        ended || !opponentLive || !enabled -> PipMode.NONE
        theirThrow -> PipMode.BIG
        else -> PipMode.SMALL
    }

/** Returning from background: a heartbeat is due only if the app was hidden for less than
 *  90 s. Pure. */
fun onlineAfterHideHeartbeatDue(hiddenAtMs: Long, nowMs: Long): Boolean =
    nowMs - hiddenAtMs < 90_000L

/** The outcome note is shown for at least 6 s before it expires. Pure. */
fun onlineNoteExpired(noteAtMs: Long, nowMs: Long): Boolean =
    nowMs - noteAtMs >= 6_000L
