package com.zenvotor.app.core

/** A finished (completed or forfeited) match opens on Stats, any other on Details. */
fun mcFirstTab(status: String?): String =
    if (status == "completed" || status == "forfeited") "stats" else "details"

/** Only online and offline matches get the page. */
fun mcHasPage(gameMode: String?): Boolean =
    gameMode == "online_match" || gameMode == "offline_match"

/**
 * Winner flag: 1 = p1's cell is the better one, 2 = p2's, 0 = none.
 * Null operands never win; equal values win for nobody. With
 * [noBetter] set nobody wins.
 */
fun mcBetter(a: Double?, b: Double?, lowerIsBetter: Boolean = false, noBetter: Boolean = false): Int {
    if (noBetter) return 0
    if (a == null || b == null) return 0
    // Ties are caught before the comparison so they give 0 rather than falling through to side 2.
    if (a == b) return 0
    val p1Wins = if (lowerIsBetter) a < b else a > b
    return if (p1Wins) 1 else 2
}

/**
 * A bar's width share of its pair, 0..1; a null value gets no bar.
 * By default the value over the larger of the pair; for
 * lower-is-better the smaller of the pair over the value, a full
 * bar when the other is null or the value is not positive.
 */
fun mcBarShare(value: Double?, other: Double?, lowerIsBetter: Boolean = false): Float {
    if (value == null) return 0f
    if (lowerIsBetter) {
        if (other == null || value <= 0.0) return 1f
        // E.g. value 20 against 15 gives 0.75; the smaller value always gets a full bar.
        return (minOf(value, other) / value).toFloat().coerceIn(0f, 1f)
    }
    // A null other counts as 0, so any positive value gets a full bar.
    val mx = maxOf(value, other ?: 0.0)
    if (mx <= 0.0) return 0f
    return (value / mx).toFloat().coerceIn(0f, 1f)
}

/**
 * Pairs the recorded legs by position and, while the match is in
 * progress, marks the open leg's row for the side to throw (adding
 * the row when it is not there yet). The side with fewer legs gets
 * it; on equal counts p1, unless [startingSide] is 2.
 */
fun mcLegRows(
    p1: List<McVisit>,
    p2: List<McVisit>,
    startingSide: Int?,
    inProgress: Boolean,
): List<McLegRow> {
    val rows = (0 until maxOf(p1.size, p2.size)).map { i ->
        McLegRow(i + 1, p1.getOrNull(i), p2.getOrNull(i), throwing = 0)
    }
    if (!inProgress) return rows
    // && binds tighter than ||, so p1 throws when it has fewer legs, or on equal counts unless
    // startingSide is 2; e.g. 3 vs 3 with startingSide 2 gives side 2.
    val side = if (p1.size < p2.size || p2.size >= p1.size && startingSide != 2) 1 else 2
    val openIdx = if (side == 1) p1.size else p2.size
    // The open leg's index is the throwing side's leg count; its row exists only when the other
    // side already recorded that leg.
    return if (openIdx < rows.size) {
        rows.toMutableList().apply { set(openIdx, get(openIdx).copy(throwing = side)) }
    } else {
        rows + McLegRow(openIdx + 1, null, null, side)
    }
}

/** Six-digit pins render as `123 456`. */
fun groupedPin(pin: String): String =
    if (pin.length == 6) "${pin.substring(0, 3)} ${pin.substring(3)}" else pin

/** Rounds to two decimals. */
private fun round2(v: Double): Double = jround(v * 100.0) / 100.0

/**
 * Line for one leg's visits: three-dart average over all visits
 * (busts = 0; null when no darts), first-nine average over the
 * first up-to-9 darts, checkout tries = visits started on a score
 * in 2..170, whether any visit was a checkout, and the best
 * non-bust visit. [startScore] defaults to 501.
 */
fun mcLegLine(visits: List<McLegVisit>, startScore: Int = 501): McLegLine {
    var darts = 0
    var scored = 0
    var bestVisit: Int? = null
    var firstNineDarts = 0
    var firstNineScored = 0.0
    var score = startScore
    var tries = 0
    for (v in visits) {
        val add = if (v.bust) 0 else v.scored
        darts += v.darts
        scored += add
        if (firstNineDarts < 9 && v.darts > 0) {
            val take = minOf(9 - firstNineDarts, v.darts)
            // A visit that crosses the ninth dart counts pro rata: after 8 darts, a 3-dart visit
            // of 60 adds 1 dart and 20 points.
            firstNineScored += add.toDouble() * take / v.darts
            firstNineDarts += take
        }
        // This is tested before score is updated, so it checks the score this visit started on.
        if (score in 2..170) tries++
        if (!v.bust) bestVisit = maxOf(bestVisit ?: 0, v.scored)
        // A reported left wins; otherwise a bust keeps the score and any other visit subtracts
        // what it scored.
        score = v.left ?: if (v.bust) score else score - v.scored
    }
    return McLegLine(
        darts = darts,
        average = if (darts > 0) round2(scored * 3.0 / darts) else null,
        first9 = if (firstNineDarts > 0) round2(firstNineScored * 3.0 / firstNineDarts) else null,
        attempts = tries,
        hit = visits.any { it.checkout },
        best = bestVisit,
    )
}

/**
 * "hits/attempts (pct%)", or "—" with no attempts.
 */
fun mcLegCheckout(hit: Boolean, attempts: Int): String =
    if (attempts <= 0) "—" else "${if (hit) 1 else 0}/$attempts (${jround((if (hit) 1 else 0) * 100.0 / attempts)}%)"

/**
 * Stats hide only while the match is in progress; returns true = hide.
 */
fun mcLiveStatsHidden(status: String?): Boolean = status == "in_progress"

/**
 * Column header label: with a seat [me], "You" for that side and
 * "Opponent" for the other; otherwise [name].
 */
fun mcLegend(side: Int, me: Int, name: String): String =
    if (me != 0) (if (side == me) "You" else "Opponent") else name

/**
 * The first-to-N legs line; a single leg reads singular.
 * Non-positive legs-to-win gives null.
 */
fun mcFirstTo(legsToWin: Int): String? = when {
    legsToWin <= 0 -> null
    legsToWin == 1 -> "First to 1 leg"
    else -> "First to $legsToWin legs"
}

/**
 * "First to 2 sets · 3 legs a set" for set matches, else
 * "First to N leg(s)", or the bare number without [legsWord].
 */
fun raceLabel(legsToWin: Int, setsToWin: Int = 0, legsWord: Boolean = false): String? {
    fun plural(n: Int, word: String) = "$n $word${if (n == 1) "" else "s"}"
    if (setsToWin > 0) {
        return "First to ${plural(setsToWin, "set")}" +
            if (legsToWin > 0) " · ${plural(legsToWin, "leg")} a set" else ""
    }
    // Without legsWord only the number follows, e.g. "First to 3".
    if (legsToWin > 0) return "First to " + if (legsWord) plural(legsToWin, "leg") else "$legsToWin"
    return null
}

/**
 * Leg labels from (set, leg) pairs. Sets are shown when
 * [setsToWin] > 0 or any leg lies past the first set; then legs
 * are numbered within their set, "Set 1 · Leg 1".
 */
fun setLegLabels(legs: List<Pair<Int, Int>>, setsToWin: Int): List<String> {
    val hasSets = setsToWin > 0 || legs.any { it.first > 1 }
    val perSet = HashMap<Int, Int>()
    return legs.mapIndexed { i, (lSet, lLeg) ->
        if (!hasSets) {
            "Leg ${if (lLeg > 0) lLeg else i + 1}"
        } else {
            val set = if (lSet > 0) lSet else 1
            // Legs are numbered by their order within each set, ignoring lLeg; a set of 0 or below
            // counts as set 1.
            val n = (perSet[set] ?: 0) + 1
            perSet[set] = n
            "Set $set · Leg $n"
        }
    }
}

// ===== Visit limit =====================================================

/**
 * Visits left before the per-player limit runs out, or null when the
 * cue should stay hidden: only with a positive limit and only for the
 * last three (1..3).
 */
fun visitLimitVisitsLeft(enabled: Boolean, perPlayer: Int, thrown: Int): Int? {
    if (!enabled || perPlayer < 1) return null
    // A negative thrown counts as 0, so left never exceeds perPlayer.
    val left = perPlayer - maxOf(0, thrown)
    return if (left in 1..3) left else null
}

/** "Last visit" for the final visit, "N visits left" before it. */
fun visitLimitHintText(left: Int): String =
    if (left == 1) "Last visit" else "$left visits left"

/**
 * Whether [visitNo] falls in the last three visits up to the
 * limit [perPlayer]; never without a positive limit.
 */
fun visitLimitZoneRow(perPlayer: Int?, visitNo: Int): Boolean {
    val l = perPlayer ?: return false
    if (l < 1) return false
    // E.g. a limit of 10 marks visits 8, 9 and 10.
    return visitNo >= l - 2 && visitNo <= l
}
