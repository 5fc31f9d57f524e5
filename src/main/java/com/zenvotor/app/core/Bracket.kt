package com.zenvotor.app.core

// Bracket layout math and card helpers, all pure.

// --- Placement -------------------------------------------------------------

/** Vertical step between cards in the first column. */
fun bracketPitch(): Double = bracketCardHeight() + 16.0

/** Per-column pitch: column c owns a slot 2^c × card pitch tall, its card
    centered in the slot. */
fun bracketPitchAt(column: Int): Double = bracketPitch() * (1 shl maxOf(0, column))

/**
 * Column 0 pitch is 98 (82 + 16), so centers sit at 49, 147, …; column 1 doubles the slot to 196,
 * putting its first center at 98, midway between its two feeders.
 */
fun bracketCenterY(column: Int, index: Int): Double =
    bracketPitchAt(column) * (index + 0.5)

/** Top y: positions come from the PLANNED card count; cards past it are
    stacked below the column's last planned slot. */
fun bracketCardTop(column: Int, index: Int, plannedCards: Int): Double {
    // The floor of 1 keeps p - 1 non-negative, so a column with no planned cards still anchors at
    // slot 0.
    val p = maxOf(1, plannedCards)
    return if (index < p) {
        // Stray example: column 0, 2 planned, index 3 gives 147 - 41 + 2 × 98 = 302.
        bracketCenterY(column, index) - bracketCardHeight() / 2
    } else {
        // Stray: stack below the column's last planned card.
        bracketCenterY(column, p - 1) - bracketCardHeight() / 2 +
            (index - p + 1) * bracketPitch()
    }
}

/** Board height: first-round pitch, floored by the lowest extra box. */
fun bracketBoardHeight(firstRoundCards: Int, extraTopsBottom: Double = 0.0): Double =
    maxOf(maxOf(1, firstRoundCards) * bracketPitch(), extraTopsBottom)

/**
 * Card height and bracketPitch move together: 82 here gives a pitch of 98.
 */
fun bracketCardHeight(): Double = 82.0

// --- Compact placement -----------------------------------------------------

/** Compact card height: two rows (taller for pairs) plus padding. */
fun bracketCompactCard(pairs: Boolean): Double = (if (pairs) 30.0 else 26.0) * 2 + 12.0 + 2.0

/**
 * Non-pairs card is 26 × 2 + 14 = 66, so the pitch is 78; a pairs card is 74, so the pitch is 86.
 */
fun bracketCompactPitch(pairs: Boolean): Double = bracketCompactCard(pairs) + 12.0

/** Compact center y, with [start] as the first column shown. */
fun bracketCompactCenterY(column: Int, start: Int, index: Int, pairs: Boolean): Double =
    (1 shl maxOf(0, column - start)) * bracketCompactPitch(pairs) * (index + 0.5)

/** Compact top y; cards past the planned count stack below the last slot. */
fun bracketCompactTop(column: Int, start: Int, index: Int, plannedCards: Int, pairs: Boolean): Double {
    // The same floor as bracketCardTop, keeping p - 1 valid when nothing is planned.
    val p = maxOf(1, plannedCards)
    val half = bracketCompactCard(pairs) / 2
    return if (index < p) {
        bracketCompactCenterY(column, start, index, pairs) - half
    } else {
        bracketCompactCenterY(column, start, p - 1, pairs) - half +
            (index - p + 1) * bracketCompactPitch(pairs)
    }
}

// --- Columns & tabs --------------------------------------------------------

/** Column width on phones (70% of the sheet); null on tablets. */
fun bracketColumnPhone(sheetDp: Double, tablet: Boolean): Double? =
    if (tablet) null else Math.rint(sheetDp * 0.7)

/** A single column fills the sheet; with more columns the gap and connector
    room are taken off. Never narrower than 200dp. */
fun bracketColumnWidth(sheetDp: Double, columns: Int): Double = if (columns <= 1) {
    maxOf(200.0, sheetDp)
} else {
    // The 32 matches the column gap in bracketStageX. A 360dp sheet gives 302, and a 240dp sheet
    // floors to 200.
    maxOf(200.0, sheetDp - 32.0 - 26.0)
}

/**
 * Example: column 2 at width 300 starts at 2 × 332 = 664.
 */
fun bracketStageX(column: Int, columnWidth: Double): Double =
    maxOf(0, column) * (columnWidth + 32.0)

fun bracketStageTab(column: Int, planned: Int): String {
    // With 3 planned rounds, columns 0, 1 and 2 read "1/4", "1/2" and "Final". Any column past the
    // last one also reads "Final".
    val k = maxOf(1, planned) - 1 - column
    return if (k <= 0) "Final" else "1/${1 shl k}"
}

/** First open stage; otherwise the first [undecided] one. Falls back to the
    last stage when neither has any. */
fun bracketOpenStage(open: List<Boolean>, undecided: List<Boolean> = emptyList()): Int {
    var index = open.indexOfFirst { it }
    if (index < 0) index = undecided.indexOfFirst { it }
    // An empty open list gives 0.
    return if (index < 0) maxOf(0, open.size - 1) else index
}

/** Snapped stage for a scroll offset: nearest step, clamped, with the fling
    direction stepping to the next or previous stage. */
fun bracketSnapStage(scrollDp: Double, stepDp: Double, stages: Int, fling: Int = 0): Int {
    // This also keeps the division below from using a zero or negative step.
    if (stages <= 1 || stepDp <= 0) return 0
    val ratio = scrollDp / stepDp
    val pick = when {
        // The 0.001 absorbs float drift. A forward fling from 1.9995 counts as resting on step 2
        // and lands on 3, where floor alone would only reach 2.
        fling > 0 -> kotlin.math.floor(ratio + 0.001).toInt() + 1
        fling < 0 -> kotlin.math.ceil(ratio - 0.001).toInt() - 1
        else -> Math.rint(ratio).toInt()
    }
    return pick.coerceIn(0, stages - 1)
}

/** Number of playoff rounds: enough halvings to reach one match, but never
    fewer than the rounds already seen. */
fun plannedPlayoffRounds(firstRoundMatches: Int, seenRounds: Int): Int {
    // Example: 4 first-round matches gives 3 rounds and 5 gives 4, while 0 or 1 gives a single
    // round.
    var size = 1
    var rounds = 1
    while (size < maxOf(1, firstRoundMatches)) {
        size *= 2
        rounds++
    }
    return maxOf(rounds, maxOf(1, seenRounds))
}

/** Cards in a column: the first-round count halved once per column. */
fun bracketColumnCards(firstRoundMatches: Int, column: Int): Int {
    var cards = maxOf(0, firstRoundMatches)
    // Integer halving: 5 first-round cards become 2, 1 and then 0 across columns 1 to 3.
    repeat(maxOf(0, column)) { cards /= 2 }
    return cards
}

// --- Swipe ------------------------------------------------------------------

/** Horizontal stage swipe: a clear horizontal move changes stage, short or
    mostly vertical moves keep it. */
fun bracketSwipeStage(dx: Double, dy: Double, stage: Int, stages: Int): Int {
    // When |dx| equals |dy| the move counts as vertical.
    val ambiguous = Math.abs(dx) < 48 || Math.abs(dx) <= Math.abs(dy)
    if (ambiguous) return stage
    val delta = if (dx < 0) 1 else -1 // swipe left → the next section
    return (stage + delta).coerceIn(0, maxOf(0, stages - 1))
}

// --- Scores ------------------------------------------------------------------

fun bracketScoreText(pending: Boolean, legs: Int): String = if (pending) "–" else legs.toString()

/** Live leg count when known (non-negative), otherwise the saved one. */
fun bracketLegs(live: Int?, persisted: Int): Int = if (live != null && live >= 0) live else persisted

/** The card's top line: `(p1,p2)` — sets for set games, legs otherwise. */
fun bracketCardScore(s: BracketScoreSource): Pair<Int, Int> = if (bracketShowsSets(s)) {
    // This branch only runs when bracketShowsSets holds, so the live set counts here are both
    // non-negative.
    if (s.live) {
        s.liveSets1 to s.liveSets2
    } else {
        (s.sets1 ?: 0) to (s.sets2 ?: 0)
    }
} else {
    s.legs1 to s.legs2
}

/** Whether the card shows sets rather than legs. */
fun bracketShowsSets(s: BracketScoreSource): Boolean {
    if (s.setsToWin <= 0) return false
    return if (s.live) {
        // Live partial pairs route by legs.
        s.liveSets1 >= 0 && s.liveSets2 >= 0
    } else {
        val a = s.sets1 ?: return false
        val b = s.sets2 ?: return false
        if (a + b > 0) {
            true
        } else {
            // A closed match with 0 : 0 sets but played legs shows the legs.
            (s.status != "completed" && s.status != "forfeited") || (s.legs1 + s.legs2) <= 0
        }
    }
}

/** "In play" for a card: the snapshot status, or the match status when
 *  there is no snapshot. */
fun bracketLive(snapshotStatus: String?, matchStatus: String?): Boolean = if (snapshotStatus == null) {
    matchStatus == "in_progress"
} else {
    snapshotStatus == "in_progress"
}

// --- Cards & placeholders (pure) ----------------------------------------

/** Box style of one side: the winner wins, a live leader leads. */
fun bracketBoxState(winnerSide: Int, side: Int, live: Boolean, myLegs: Int, otherLegs: Int): BracketBox = when {
    // Checking the winner first means a decided card never shows LEAD. The losing side stays plain
    // even if it had led.
    winnerSide == side -> BracketBox.WIN
    winnerSide != 0 -> BracketBox.PLAIN
    live && myLegs > otherLegs -> BracketBox.LEAD
    else -> BracketBox.PLAIN
}

/** A side waits when its slot is pending or it has no name yet. */
fun bracketSideWaiting(slotPending: Boolean, name: String?): Boolean = slotPending || name.isNullOrEmpty()

/**
 * Player display for a card slot: the name when there is one, otherwise the
 * readable placeholder from [bracketPlaceholderDisplay], otherwise "waiting"
 * for pending slots and a dash for the rest.
 */
fun bracketSlotName(name: String?, pending: Boolean, pendingLabel: String? = null): String {
    // An empty name counts as missing, the same as null.
    if ((name?.length ?: 0) > 0) return name.orEmpty()
    if (!pendingLabel.isNullOrBlank()) return bracketPlaceholderDisplay(pendingLabel)
    return if (pending) "waiting" else "—"
}

/**
 * Turns raw placeholder codes ("Group A, 1st place", "1st place (TBD)") into
 * plain words. Unknown strings pass through.
 */
fun bracketPlaceholderDisplay(raw: String?): String {
    val s = raw.orEmpty().trim()
    // Golden-leg note: "<desc> · golden leg", with the description rephrased.
    val legMark = Regex("^(.*) · golden leg$", RegexOption.IGNORE_CASE).find(s)
    // The recursion rephrases the inner text, e.g. "Group A, 1st place · golden leg" becomes
    // "Winner of Group A · golden leg".
    if (legMark != null) return bracketPlaceholderDisplay(legMark.groupValues[1]) + " · golden leg"
    // Finished groups: "Group B, 2nd place" → "Runner-up of Group B".
    val group = Regex("^Group (\\S+), (\\d+)(st|nd|rd|th) place$", RegexOption.IGNORE_CASE).find(s)
    if (group != null) {
        val (letter, n, suffix) = group.destructured
        return when (n) {
            "1" -> "Winner of Group $letter"
            "2" -> "Runner-up of Group $letter"
            else -> "$n$suffix in Group $letter"
        }
    }
    // Scheduled but not yet decided.
    if (s.matches(Regex("^Group winner \\(TBD\\)$", RegexOption.IGNORE_CASE))) return "Group winner"
    val place = Regex("^(\\d+)(st|nd|rd|th) place \\(TBD\\)$", RegexOption.IGNORE_CASE).find(s)
    if (place != null) {
        val (n, suffix) = place.destructured
        // The suffix is kept as typed, e.g. "3rd-placed player".
        return when (n) { "1" -> "Group winner"; "2" -> "Group runner-up"; else -> "$n$suffix-placed player" }
    }
    if (s.equals("TBD", ignoreCase = true)) return "Waits for the groups"
    return s
}

/** The decide-byes row while there is nothing to decide: the server's reason in words. */
fun decideByesIdleText(reason: String): String = when (reason) {
    "not_applicable" -> "Nothing to decide now"
    else -> reason.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** Round names joined as a ladder, e.g. "… → Final". */
fun playoffLadderLine(planned: Int): String = playoffLadderNames(planned).joinToString(" → ")

fun playoffLadderNames(planned: Int): List<String> =
    (1..maxOf(1, planned)).map { bullStageRound(it, maxOf(1, planned)) }

// --- Match rows --------------------------------------------------------------

/** Winner side from the winner id: 1 or 2, 0 when unknown. */
fun bracketWinnerSide(winnerId: String?, player1Id: String?, player2Id: String?): Int = when {
    // Without this check, an empty or null winner id would match a slot whose id is equally empty
    // or null.
    winnerId.isNullOrEmpty() -> 0
    winnerId == player1Id -> 1
    winnerId == player2Id -> 2
    else -> 0
}

/**
 * A decided match without legs reads "W"/"L"; otherwise the leg count.
 * [side] is the row the label is for (1/2), [winner] the winner side
 * (0 = open).
 */
fun matchRowLegText(legs: Int, side: Int, winner: Int, legs1: Int, legs2: Int): String = when {
    winner == 0 -> legs.toString()
    // A decided match with 0 : 0 legs shows W and L instead of two zeros.
    legs1 == 0 && legs2 == 0 -> if (side == winner) "W" else "L"
    else -> legs.toString()
}

/**
 * Winner side for a match row: [bracketWinnerSide], falling back to the leg
 * counts for a finished match without a winner id. 0 = open.
 */
fun matchRowWinner(
    done: Boolean,
    winnerId: String?,
    id1: String?,
    id2: String?,
    legs1: Int,
    legs2: Int,
): Int {
    if (!done) return 0
    val structural = bracketWinnerSide(winnerId, id1, id2)
    // The winner id takes priority over the leg counts. Equal legs leave the row open.
    if (structural != 0) return structural
    return when {
        legs1 > legs2 -> 1
        legs2 > legs1 -> 2
        else -> 0
    }
}

/** The playoff tab shows when there are bracket matches or a repair is offered. */
fun showsPlayoffTab(bracketMatches: Int, offersRepair: Boolean): Boolean =
    bracketMatches > 0 || offersRepair
