package com.zenvotor.app.core

// ── Portrait pick (pure) ─────────────────────────────────────────

/**
 * FNV-1a 32-bit hash, returned as an unsigned value in a Long. Pure, no randomness.
 * Each step XORs in the next char and multiplies by the FNV prime, masking to 32 bits.
 */
fun fnv1a32(input: String): Long {
    val len = input.length
    var h: Long = 0x811C9DC5
    var i = 0
    while (i < len) {
        // Hashes UTF-16 code units, not UTF-8 bytes, so non-ASCII seeds hash differently from
        // byte-based FNV-1a.
        h = (h xor input[i].code.toLong()) and 0xFFFFFFFFL
        // h is below 2^32 and the prime below 2^25, so the product fits in a Long before masking.
        h = (h * 0x01000193).and(0xFFFFFFFFL)
        i++
    }
    return h and 0xFFFFFFFFL
}

/** A stable index into a list of [count] portraits for [seed], or null for no seed or no portraits. */
fun portraitIndex(seed: String?, count: Int): Int? {
    if (seed == null || seed.isEmpty() || count <= 0) return null
    // The hash is never negative, so the index always falls in 0 until count.
    return (fnv1a32(seed) % count).toInt()
}

// ── OVR upgrade panel (pure model) ───────────────────────────────

fun ovrPanel(ovr: Int?, legs: Int, need: Int, unlocked: Boolean): OvrPanel {
    val ovrNeed = if (need > 0) need else 0
    val ovrLegs = if (legs > 0) legs else 0
    val toCard = legsToCard(ovrLegs, ovrNeed)
    // With nothing required the bar shows full; 3 legs of 10 needed fills 0.3.
    val fill = if (ovrNeed != 0) (ovrLegs.toFloat() / ovrNeed).coerceIn(0f, 1f) else 1f
    return OvrPanel(
        unlocked && ovr != null,
        if (unlocked) ovr else null,
        ovrLegs,
        ovrNeed,
        toCard,
        fill,
    )
}

// ── Form trend windowing (pure) ──────────────────────────────────

/**
 * Chart window: the last [n] points of the series, or the whole series when
 * [n] <= 0 or the series is not longer than [n].
 */
fun formWindow(series: List<FormPoint>, n: Int): List<FormPoint> {
    return if (n > 0 && series.size > n) series.subList(series.size - n, series.size) else series
}

/** True when there is no previous value or [cur] is not below it. */
fun formUp(prev: Double?, cur: Double): Boolean = prev == null || cur >= prev

/**
 * Scale top: starts at 90 and grows in steps of 30 until it reaches the largest avg
 * of the points.
 */
fun formScaleTop(points: List<FormPoint>): Int {
    val maxAvg = points.maxOfOrNull { it.avg } ?: 0.0
    var need = 90
    // Largest avg 95 gives 120, exactly 90 stays 90, and no points gives 90.
    while (need < maxAvg) need += 30
    return need
}

// ── Checkout dart-count label (pure formatter) ───────────────────

/**
 * "checkout · 1st dart" (2nd, 3rd) when [minDarts] is below 3 and [darts] is 1 to 3;
 * otherwise plain "checkout".
 */
fun checkoutDartLabel(darts: Int, minDarts: Int?): String {
    if (minDarts == null || minDarts >= 3) return "checkout"
    val ord = when (darts) {
        1 -> "1st"; 2 -> "2nd"; 3 -> "3rd"; else -> return "checkout"
    }
    return "checkout · $ord dart"
}

// ── Leg-detail breakdown — this-leg-only math (pure) ─────────────

fun legCell(v: RawVisit): LegCell {
    val s = v.darts.sumOf { it.score }
    val start = v.startValue
    val end = v.endValue
    val score = when {
        v.bust -> 0
        // Start minus end is preferred over summing darts when both values are recorded.
        start != null && end != null -> start - end
        else -> s
    }
    val checkout = !v.bust && (end == 0 || v.darts.any { it.isCheckout })
    // A bust leaves the score where the visit started.
    val remaining = if (v.bust) start else end
    return LegCell(
        if (score < 0) 0 else score,
        remaining,
        v.bust,
        checkout,
        if (v.dartsThrown > 0) v.dartsThrown else v.darts.size,
        v.darts.map { it.segment to it.multiplier },
    )
}

/** The leg's turns, chronological, one row per turn index of either side. */
fun legRounds(visits: List<RawVisit>, p1: String?, p2: String?): List<LegTurnRow> {
    // Rows pair turns by sorted position, not by turnIndex value; visits of any other player are
    // dropped.
    val h = visits.filter { it.playerId == p1 }.sortedBy { it.turnIndex }.map { legCell(it) }
    val a = visits.filter { it.playerId == p2 }.sortedBy { it.turnIndex }.map { legCell(it) }
    val n = maxOf(h.size, a.size)
    return (0 until n).map { i -> LegTurnRow(i + 1, h.getOrNull(i), a.getOrNull(i)) }
}

/** Per-player summary strip — darts, points, 3-dart avg, high, checkout (this leg). */
fun legSide(visits: List<RawVisit>, player: String?): LegSide {
    val c = visits.filter { it.playerId == player }.map { legCell(it) }
    val darts = c.sumOf { it.darts }
    val score = c.sumOf { it.score }
    // 301 points over 18 darts gives 5016.67 before jround, then divided by 100 for the 3-dart
    // average.
    val avg = if (darts > 0) jround(score * 300.0 / darts) / 100.0 else null
    return LegSide(
        darts,
        score,
        avg,
        c.maxOfOrNull { it.score }?.takeIf { it > 0 },
        c.firstOrNull { it.checkout }?.score,
    )
}
