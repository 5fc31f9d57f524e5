package com.zenvotor.app.core

/**
 * Round pairing and display helpers for the watch leg screen. Pure and
 * Android-free.
 */

/** Groups the leg's visits into numbered rounds. A round is closed once
 *  both players have a score in it, or when a visit arrives for a slot
 *  that is already filled. Empty visits are skipped. Each round keeps the
 *  settled-visit index of each side's score (-1 when absent or still
 *  current). If any visit is current, the last round is marked current. */
internal fun pairVisitsIntoRounds(visits: List<LegVisit>): List<LegRound> {
    val rounds = ArrayList<LegRound>()
    var p1: Int? = null
    var p2: Int? = null
    var open = false
    var p1Index = -1
    var p2Index = -1

    fun emit() {
        if (!open) return
        if (p1 != null || p2 != null) {
            // Round numbers run from 1 without gaps, since rounds with no score are never added.
            rounds.add(LegRound(rounds.size + 1, p1, p2, false, p1Index, p2Index))
        }
        open = false
        p1 = null
        p2 = null
        p1Index = -1
        p2Index = -1
    }

    // Index among settled (non-current) visits.
    var settled = 0
    for (v in visits) {
        val has1 = v.p1 != null
        val has2 = v.p2 != null
        if (!has1 && !has2) continue
        if (!open) {
            open = true
            p1 = v.p1
            p2 = v.p2
            // A current visit opens the round but takes no settled index, so the settled counter
            // is not advanced for it.
            if (v.isCurrent) continue
            if (has1) p1Index = settled else p2Index = settled
        } else {
            // Every score this visit carries must land in an empty slot; any clash starts a new
            // round instead.
            if ((!has1 || p1 == null) && (!has2 || p2 == null)) {
                // Fills a free slot of the open round.
                if (has1) p1 = v.p1
                if (has2) p2 = v.p2
                if (!v.isCurrent) {
                    if (has1) p1Index = settled else p2Index = settled
                    // Counted here because the continue below skips the shared increment at the
                    // end of the loop.
                    settled++
                }
                if (p1 != null && p2 != null) emit()
                continue
            }
            // Slot already taken: close the open round and start a new one.
            emit()
            open = true
            p1 = v.p1
            p2 = v.p2
            if (v.isCurrent) continue
            if (has1) p1Index = settled else p2Index = settled
        }
        settled++
    }
    emit()
    // Only the last round is flagged, wherever in the list the current visit sits.
    if (rounds.isNotEmpty() && visits.any { it.isCurrent }) {
        val last = rounds[rounds.size - 1]
        rounds[rounds.size - 1] = LegRound(last.number, last.p1, last.p2, true, last.order1, last.order2)
    }
    return rounds
}

/** 1 = p1 threw, 2 = p2, 0 = unknown. The participant id is matched
 *  first, then the user id. */
internal fun throwingSide(
    throwerUserId: String?,
    throwerParticipantId: String?,
    p1UserId: String?,
    p1ParticipantId: String?,
    p2UserId: String?,
    p2ParticipantId: String?,
): Int {
    // Only the thrower ids are trimmed; the seat ids are compared exactly as given.
    val participant = throwerParticipantId?.trim()
    if (!participant.isNullOrEmpty()) {
        if (participant == p1ParticipantId) return 1
        if (participant == p2ParticipantId) return 2
    }
    val user = throwerUserId?.trim()
    if (!user.isNullOrEmpty()) {
        if (user == p1UserId) return 1
        if (user == p2UserId) return 2
    }
    return 0
}

internal fun liveAverageText(avg: Double?): String {
    if (avg == null) return "—"
    // Negative averages are clamped to zero, then rounded to one decimal.
    val a = jround(maxOf(0.0, avg) * 10.0)
    return "${a / 10}.${a % 10}"
}

/** 1 = p1 won, 2 = p2, 0 = unknown. An explicit winner id that matches
 *  a seat answers first; otherwise sets decide when known, else legs. */
internal fun winnerSide(
    winnerUserId: String?,
    p1UserId: String?,
    p2UserId: String?,
    legsP1: Int,
    legsP2: Int,
    legsToWin: Int,
    setsToWin: Int,
    setsP1: Int = -1,
    setsP2: Int = -1,
): Int {
    val w = winnerUserId?.trim().orEmpty()
    if (w.isNotEmpty()) {
        if (w == p1UserId) return 1
        if (w == p2UserId) return 2
    }
    // Sets decide when the match has sets and both counts are known,
    // otherwise finished legs are counted.
    if (setsToWin > 0 && setsP1 >= 0 && setsP2 >= 0) {
        if (setsP1 >= setsToWin && setsP1 > setsP2) return 1
        if (setsP2 >= setsToWin && setsP2 > setsP1) return 2
        // Known set counts with no winner yet give 0, and legs are not consulted.
        return 0
    }
    // The -1 defaults for sets send matches without set counts down this path.
    if (legsToWin <= 0) return 0
    // A tie, even at or above legsToWin, gives 0.
    if (legsP1 >= legsToWin && legsP1 > legsP2) return 1
    if (legsP2 >= legsToWin && legsP2 > legsP1) return 2
    return 0
}

/** Label of the back chip: the tournament name when one is given,
 *  the generic word otherwise. */
internal fun backToTournamentTitle(name: String?): String {
    val t = name?.trim().orEmpty()
    return t.ifEmpty { "tournament" }
}

/** A positive live average wins; otherwise a positive persisted average
 *  is used. `null` means there is no average to show. */
internal fun rowAverage(live: Double?, persisted: Double?): Double? = when {
    live != null && live > 0.0 -> live
    persisted != null && persisted > 0.0 -> persisted
    else -> null
}

/** The chosen average as text, or "" when there is none. */
internal fun rowAverageText(live: Double?, persisted: Double?): String =
    rowAverage(live, persisted)?.let(::liveAverageText) ?: ""

/** Order-independent key of a set of ids: non-blank, distinct, sorted. */
internal fun liveSetKey(ids: List<String>): String =
    ids.filter { it.isNotBlank() }.distinct().sorted().joinToString(",")

/** Polling delay: base on a fast success; on a failure or a slow reply
 *  the larger of base and the previous delay is doubled, capped at [maxMs]. */
internal fun pulseBackoffMs(
    baseMs: Long,
    prevMs: Long,
    failed: Boolean,
    tookMs: Long,
    slowMs: Long = 3_000L,
    maxMs: Long = 30_000L,
): Long = if (failed || tookMs > slowMs) minOf(maxMs, maxOf(baseMs, prevMs) * 2) else baseMs

/** True when the two id lists differ as sets. */
internal fun liveSetDrifted(fromSnapshot: List<String>, fromList: List<String>): Boolean =
    liveSetKey(fromSnapshot) != liveSetKey(fromList)

/** True when some completed id of the snapshot is missing from the
 *  list's finished ids. */
internal fun liveResultUnseen(
    completedInSnapshot: List<String>,
    finishedInList: List<String>,
): Boolean {
    // With nothing completed, nothing can be unseen.
    if (completedInSnapshot.isEmpty()) return false
    val finished = finishedInList.filter { it.isNotBlank() }.toHashSet()
    // Blank completed ids never count as unseen.
    return completedInSnapshot.any { it.isNotBlank() && it !in finished }
}

/** The visits of [side], oldest first, each paired with the remaining
 *  score worked out backwards from [remainingNow]. */
internal fun playerLegHistory(
    visits: List<LegVisit>,
    side: Int,
    remainingNow: Int,
): List<LegHistoryRow> {
    // Any side other than 2 reads the p1 score.
    val entries = visits
        .mapNotNull { v -> (if (side == 2) v.p2 else v.p1)?.let { it to v.isCurrent } }
    val rows = ArrayList<LegHistoryRow>(entries.size)
    var remaining = remainingNow
    // Walks newest first. Each row holds the score left after that visit, and adding its score
    // gives the score before it. With remainingNow 101 and visits of 60 then 40, the rows are (60,
    // 141) and (40, 101).
    for (i in entries.size - 1 downTo 0) {
        val (score, current) = entries[i]
        rows.add(LegHistoryRow(score, remaining, current))
        remaining += score
    }
    rows.reverse()
    return rows
}

/** How many of [rows] do not fit when [visibleRows] can be shown. */
internal fun legHistoryHidden(rows: Int, visibleRows: Int): Int =
    maxOf(0, rows - maxOf(0, visibleRows))

/** Gold treatment is shown once a winner is known. */
internal fun postMatchGold(winner: Int): Boolean = winner != 0
