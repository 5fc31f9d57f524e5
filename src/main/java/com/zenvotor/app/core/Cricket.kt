package com.zenvotor.app.core

// ---------- Cricket — pure rules ----------
// Variants: standard, cut-throat, no-score, tactics, random, hidden, wild —
// see CricketRules and the variant helpers below.
const val CRICKET_MARKS_TO_CLOSE = 3

/** Grid rows — the classic mark-matrix order, BULL last. */
val CRICKET_ROWS = listOf(20, 19, 18, 17, 16, 15, 25)

/** Standard board keys — the same targets as the grid rows. */
val CRICKET_KEYS = CRICKET_ROWS

/** Variant ids offered for event play. */
val CRICKET_VARIANTS_EVENT =
    listOf("standard", "cut_throat", "no_score", "tactics", "random", "hidden", "wild")

/** Tactics' target set — every number 20 down to 10, then BULL. */
val CRICKET_TACTICS_TARGETS: List<Int> =
    (20 downTo 10).toList() + listOf(25)

/** Effective marks a dart lays on one cricket target. */
fun cricketDartMarksIn(d: PDart, targets: List<Int>): Int {
    if (d.isMiss || !targets.contains(d.segment)) return 0
    return if (d.segment == 25) {
        // The bull takes only single or double. A triple bull lays no marks, which matches
        // cricketKeyAllowed.
        if (d.multiplier in 1..2) d.multiplier else 0
    } else if (d.segment in 1..20) {
        d.multiplier.coerceIn(0, 3)
    } else 0
}

/** Marks a dart lays on a *standard* cricket target (15–20, BULL). */
fun cricketDartMarks(d: PDart): Int =
    if (d.isMiss) 0 else if (d.segment == 25)
        if (d.multiplier in 1..2) d.multiplier else 0
    else if (d.segment in 15..20) d.multiplier.coerceIn(0, 3) else 0

/** Camera normalization: any dart that can't mark one of [targets] becomes a miss. */
fun cricketCameraDart(d: PDart, targets: List<Int> = CRICKET_ROWS): PDart = when {
    d.isMiss -> MISS_DART
    d.segment !in targets -> MISS_DART
    // A triple bull becomes a miss, the same as an off-target dart.
    d.segment == 25 -> if (d.multiplier in 1..2) d else MISS_DART
    d.segment in 1..20 -> if (d.multiplier in 1..3) d else MISS_DART
    else -> MISS_DART
}

/**
 * Applies one dart under the set's [CricketRules]. Returns the new
 * `(thrower, opponent)` pair.
 *
 *  - standard — marks past close score points unless the opponent has closed.
 *  - cut-throat — excess marks add points *to the opponent*.
 *  - no-score — no points at all, ever; first to close every target wins.
 */
fun applyCricketDartSides(
    thrower: CricketSide,
    opponent: CricketSide,
    d: PDart,
    rules: CricketRules = CricketRules.STANDARD,
): Pair<CricketSide, CricketSide> {
    // Standard play keeps the fixed 15–20 and bull targets of cricketDartMarks, so
    // rules.legTargets is not consulted. The opponent comes back unchanged.
    if (rules.standard) return applyCricketDart(thrower, opponent, d) to opponent
    val marks = cricketDartMarksIn(d, rules.legTargets)
    if (marks == 0) return thrower to opponent
    val seg = d.segment
    val before = thrower.on(seg)
    val after = before + marks
    // Only the marks this dart carries past three count: before 2 plus a triple gives after 5, so
    // excess is 2 − 0 = 2. Before 4 plus a single gives 2 − 1 = 1.
    val excess = maxOf(0, after - CRICKET_MARKS_TO_CLOSE) -
        maxOf(0, before - CRICKET_MARKS_TO_CLOSE)
    // A row's mark count can go above three; only display goes through cricketGlyph.
    val newThrower = CricketSide(thrower.marks + (seg to after), thrower.points)
    // Under no-score the marks past three are still stored on the row, but they never turn into
    // points.
    if (excess <= 0 || rules.variant == "no_score")
        return newThrower to opponent
    val points = excess * seg
    if (rules.variant == "cut_throat")
        // Cut-throat leaves the thrower's points alone. The points land on the opponent, unless
        // the opponent has closed the segment.
        return newThrower to
            if (!opponent.closed(seg)) CricketSide(opponent.marks, opponent.points + points)
            else opponent
    if (opponent.closed(seg)) return newThrower to opponent
    // Overkill: points are capped so the lead never exceeds the limit.
    val capped = rules.overkill?.let {
        // The award stops where the lead would pass the limit, and never goes below zero. With
        // thrower 100, opponent 60 and a limit of 50, at most 10 points are added.
        minOf(points, maxOf(0, opponent.points + it.toInt() - thrower.points))
    } ?: points
    return CricketSide(newThrower.marks, thrower.points + capped) to opponent
}

/** Standard cricket: applies one dart to the thrower's side. */
fun applyCricketDart(
    thrower: CricketSide,
    opponent: CricketSide,
    d: PDart,
): CricketSide {
    val marks = cricketDartMarks(d)
    if (marks == 0) return thrower
    val seg = d.segment
    val before = thrower.on(seg)
    val after = before + marks
    val excess = maxOf(0, after - CRICKET_MARKS_TO_CLOSE) -
        maxOf(0, before - CRICKET_MARKS_TO_CLOSE)
    val points = if (excess > 0 && !opponent.closed(seg)) excess * seg else 0
    return CricketSide(thrower.marks + (seg to after), thrower.points + points)
}

/** A leg is won: leg targets closed and (variant-dependent) the points condition.
 *  Cut-throat: lowest score, so thrower ≤ opponent. No-score: no points condition.
 *  Otherwise: thrower ≥ opponent. */
fun cricketLegWon(thrower: CricketSide, opponent: CricketSide, rules: CricketRules): Boolean =
    rules.legTargets.all { thrower.closed(it) } && when (rules.variant) {
        "no_score" -> true
        "cut_throat" -> thrower.points <= opponent.points
        else -> thrower.points >= opponent.points
    }

/** Standard cricket: everything closed and at least the opponent's points. */
fun cricketLegWon(thrower: CricketSide, opponent: CricketSide): Boolean =
    thrower.allClosed && thrower.points >= opponent.points

/** Glyph count for a marks cell — 0/1/2/3, never beyond Close. */
fun cricketGlyph(marks: Int): Int = marks.coerceIn(0, 3)

/** Derived status of row [target]. Under no-score every row that isn't dead is OPEN. */
fun cricketRowState(target: Int, p1: CricketSide, p2: CricketSide, rules: CricketRules? = null): CricketRow = when {
    // This is checked before the no-score rule, so a row both players have closed shows DEAD in
    // every variant.
    p1.closed(target) && p2.closed(target) -> CricketRow.DEAD
    rules?.variant == "no_score" -> CricketRow.OPEN
    p1.closed(target) -> CricketRow.SCORING_P1
    p2.closed(target) -> CricketRow.SCORING_P2
    else -> CricketRow.OPEN
}

/** Short display label for a cricket target: the bull is "BULL", numbers as-is. */
fun cricketTargetLabel(target: Int): String = if (target == 25) "BULL" else target.toString()

/** Marks-per-round label: em-dash with no darts, else a two-decimal average. */
fun cricketMprLabel(marks: Int, darts: Int): String =
    if (darts <= 0) "—" else coreFormat("%.2f", cricketMpr(marks, darts))

// ---------- Replay + turn logic ----------

/**
 * Replays a leg's visits into both sides' standings under [rules], each dart going
 * through [applyCricketDartSides]. Visits by any other player are skipped.
 */
fun cricketReplay(
    leg: CricketLeg?,
    p1: String,
    p2: String,
    rules: CricketRules = CricketRules.STANDARD,
): Pair<CricketSide, CricketSide> {
    var a = CricketSide()
    var b = CricketSide()
    for (v in leg?.visits ?: emptyList()) for (d in v.darts) {
        when (v.playerId) {
            // The player who throws is always passed first, and the returned pair is mapped back
            // so a and b stay p1 and p2.
            p1 -> applyCricketDartSides(a, b, d, rules).let { a = it.first; b = it.second }
            // For p2 the arguments are swapped, and the result is unpacked in reverse.
            p2 -> applyCricketDartSides(b, a, d, rules).let { b = it.first; a = it.second }
            else -> {}
        }
    }
    return a to b
}

/**
 * The player who owes darts right now: the owner of an unfinished visit, else the
 * other player after the last visit, else the leg's starter (or [p1]).
 * Null unless the match and the leg are in progress.
 */
fun cricketThrower(
    matchInProgress: Boolean,
    leg: CricketLeg?,
    p1: String,
    p2: String,
): String? = when {
    !matchInProgress || leg == null || leg.status != "in_progress" -> null
    else -> leg.visits.lastOrNull { it.darts.size < 3 }?.playerId
        ?: run {
            val last = leg.visits.lastOrNull()
            when {
                last == null -> leg.startingPlayerId ?: p1
                last.playerId == p1 -> p2
                last.playerId == p2 -> p1
                else -> null
            }
        }
}

/**
 * Darts already in the open (under three darts) visit, only when that visit is
 * [thrower]'s; otherwise empty.
 */
fun cricketCommitted(leg: CricketLeg?, thrower: String?): List<PDart> {
    val last = leg?.visits?.lastOrNull { it.darts.size < 3 } ?: return emptyList()
    return if (thrower != null && last.playerId == thrower) last.darts else emptyList()
}

/** Darts of the last visit by [playerId] in [leg] that carries any darts. */
fun cricketLastVisit(leg: CricketLeg?, playerId: String): List<PDart> =
    leg?.visits
        ?.lastOrNull { it.playerId == playerId && it.darts.isNotEmpty() }
        ?.darts ?: emptyList()

/** The player who owes an undo: the actor of the newest visit carrying darts. */
fun cricketUndoOwner(leg: CricketLeg?): String? =
    leg?.visits?.lastOrNull { it.darts.isNotEmpty() }?.playerId

/** Match marks/dart tallies for [playerId] across [legs], counted against each
 *  leg's own targets (or the variant's default targets). */
fun cricketMatchMarks(
    legs: List<CricketLeg>,
    playerId: String,
    rules: CricketRules = CricketRules.STANDARD,
): Pair<Int, Int> {
    val defaultTargets = CricketRules(rules.variant).legTargets
    var marks = 0
    var darts = 0
    for (leg in legs) {
        // When a leg has its own targets, they take precedence over the variant's defaults.
        val targets = leg.targets ?: defaultTargets
        for (v in leg.visits) if (v.playerId == playerId) {
            darts += v.darts.size
            marks += v.darts.sumOf { cricketDartMarksIn(it, targets) }
        }
    }
    return marks to darts
}

/**
 * The darts a cricket Confirm submits: the top (≤ 3 − [committed]) buffered
 * darts, then miss-padded to fill the remaining slots.
 * A leg-winning confirm skips the padding.
 */
fun cricketConfirmPlan(committed: Int, buffered: List<PDart>, legWon: Boolean): List<PDart> {
    // The clamp keeps slots from going negative if more than three darts are already committed.
    val slots = (3 - committed).coerceAtLeast(0)
    val real = buffered.take(slots)
    // A dart that wins the leg ends the visit, so no misses are padded on.
    if (legWon) return real
    // With 1 committed and 1 buffered there are 2 slots, so one miss is added as padding.
    return real + List(slots - real.size) { MISS_DART }
}

/** Confirm label for a buffer of [buffered] darts onto a [committed]-dart visit,
 *  naming padded misses so submission counts are never silent. */
fun cricketConfirmLabel(committed: Int, buffered: Int, legWon: Boolean): String {
    // With 0 committed and 1 buffered, 2 misses would be padded, so the label reads "Confirm · 2
    // misses".
    val padded = (3 - committed - buffered).coerceAtLeast(0)
    if (legWon || padded == 0) return "Confirm score"
    return if (padded == 1) "Confirm · 1 miss" else "Confirm · $padded misses"
}

/** Sums one side (1 or 2) across [legs]. Null when there are no legs; mpr null until a dart is thrown. */
fun cricketSideTotals(legs: List<CricketLegNumbers>, side: Int): CricketSideTotals? {
    if (legs.isEmpty()) return null
    var darts = 0; var mprTimes = 0.0; var sumPts = 0; var legsWon = 0
    for (l in legs) {
        val s = if (side == 1) l.p1 else l.p2
        darts += s.darts
        // This turns each leg's MPR back into marks, so 2.5 over 12 darts gives 10 marks. It works
        // only as well as the stored MPR's rounding allows.
        mprTimes += (s.mpr ?: 0.0) * s.darts / 3  // reconstruct marks, weighted by darts
        sumPts += s.points
        if (l.winnerSide == side) legsWon++
    }
    // The result is rounded to two decimals with Math.rint, which rounds halves to even. Ten marks
    // over 12 darts gives 2.50.
    val mpr = if (darts > 0) Math.rint(mprTimes * 3 / darts * 100) / 100.0 else null
    return CricketSideTotals(mpr, sumPts, darts, legsWon)
}

/** Format line: "1 leg", or "First to N legs". */
fun cricketFormatLine(legsToWin: Int): String =
    if (legsToWin <= 1) "1 leg" else "First to $legsToWin legs"

/** Chip text for a ruleset: the variant name for non-standard variants, else the
 *  overkill limit if one is set. */
fun cricketRuleTag(rules: CricketRules?): String? = when (rules?.variant) {
    "cut_throat" -> "Cut throat · lowest wins"
    "no_score" -> "No score · close all"
    "tactics" -> "Tactics"
    "random" -> "Random"
    "hidden" -> "Hidden"
    "wild" -> "Wild"
    else -> rules?.overkill?.let { "Overkill ${it.toInt()}" }
}

/** A pad key is allowed unless it is a triple bull. */
fun cricketKeyAllowed(target: Int, modifier: Int): Boolean = target != 25 || modifier != 3

/** Marks per round (each round = three darts); 0 with no darts. */
fun cricketMpr(marks: Int, darts: Int): Double =
    if (darts <= 0) 0.0 else marks.toDouble() * 3 / darts
