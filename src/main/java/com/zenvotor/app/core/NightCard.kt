package com.zenvotor.app.core

import kotlin.math.abs

/** Formats to one decimal place, rounding half to even. */
private fun ncOneDecimal(v: Double): String {
    // Rounds the magnitude and adds the sign after, so 2.25 gives rint(22.5) = 22, i.e. "2.2", and
    // -2.25 gives "-2.2".
    val d = Math.rint(abs(v) * 10.0) / 10.0
    val l = d.toLong()
    return "${if (v < 0.0) "-" else ""}$l.${Math.rint((d - l) * 10.0).toLong()}"
}

/** One-decimal average formatting; em-dash when null. */
fun nightCardAvg(v: Double?): String = if (v == null) "—" else ncOneDecimal(v)

/**
 * The delta vs your usual, or null when either side is missing.
 * Returns `(label, good)` where the label is "= usual", "▲ 1.9 vs usual" or "▼ 2.4 vs usual".
 */
fun nightCardDelta(average: Double?, usual: Double?): Pair<String, Boolean>? {
    if (average == null || usual == null) return null
    // Rounding the difference before the zero test makes a gap under 0.05, e.g. 0.04, read "=
    // usual" instead of "▲ 0.0 vs usual".
    val d = Math.rint((average - usual) * 10.0) / 10.0
    if (d == 0.0) return "= usual" to true
    val arrow = if (d > 0.0) "▲" else "▼"
    return "$arrow ${ncOneDecimal(abs(d))} vs usual" to (d > 0.0)
}

/**
 * The Card subline — `"2 of 16 · Event name"`, or just the name when there
 * is no placed rank.
 */
fun nightCardSubline(placeLabel: String?, placeOf: Int, eventName: String?): String {
    val name = eventName ?: "Event"
    return if (placeLabel != null) "$placeLabel of $placeOf · $name" else name
}

/**
 * The night facts beneath the average: best checkout (highlighted at 100+),
 * the 180 count and the best leg in darts. Missing values are left out.
 */
fun nightCardFacts(
    highestCheckout: Int?,
    count180: Int,
    bestLegDarts: Int?,
): List<Pair<String, Boolean>> {
    val out = ArrayList<Pair<String, Boolean>>()
    if (highestCheckout != null) out += "$highestCheckout checkout" to (highestCheckout >= 100)
    // A zero 180 count is left out rather than shown.
    if (count180 > 0) out += "180 ×$count180" to false
    // Best single leg, fewest darts.
    if (bestLegDarts != null) out += "best leg $bestLegDarts" to false
    return out
}

/**
 * The last-N shown on the Card (the most recent [max], keeping order).
 */
fun <M> nightCardShown(matches: List<M>, max: Int = 5): List<M> =
    if (matches.size > max) matches.subList(matches.size - max, matches.size) else matches

/**
 * Sparkline geometry. [averages] oldest→newest; returns the polyline points (x,y at one-dp,
 * y flipped so a higher average rises) + the usual-average y (null unless
 * [usual] is given). A 6px padding on each side so first/last points
 * don't sit on the plot's edge; the range is min/max across all averages INCLUDING
 * usual, widened to at least 6 around its middle.
 */
fun nightCardSpark(
    averages: List<Double?>,
    usual: Double?,
    w: Double,
    h: Double,
): Pair<List<Pair<Double, Double>>, Double?> {
    val avs = averages.filterNotNull()
    if (avs.isEmpty()) return emptyList<Pair<Double, Double>>() to null
    val all = if (usual != null) avs + usual else avs
    var lo = all.min()
    var hi = all.max()
    // Widening to a 6-point span also keeps hi - lo above zero, so a flat run of equal averages
    // cannot divide by zero in y().
    if (hi - lo < 6.0) { val mid = (hi + lo) / 2.0; lo = mid - 3.0; hi = mid + 3.0 }
    val pad = h * 0.14
    fun y(v: Double): Double {
        // Plot height is h minus 14% padding at top and bottom; lo maps to the bottom edge.
        val ny = h - pad - ((v - lo) / (hi - lo)) * (h - 2 * pad)
        return Math.rint(ny * 10.0) / 10.0
    }
    val pad6 = 6.0
    val step = if (avs.size > 1) (w - 2 * pad6) / (avs.size - 1) else 0.0
    val pts = avs.mapIndexed { i, av ->
        val x = if (avs.size > 1) Math.rint((i * step + pad6) * 10.0) / 10.0 else w / 2.0
        x to y(av)
    }
    return pts to usual?.let(::y)
}

/** "6 JUN" — date label from the ISO stamp. */
fun nightCardDate(iso: String): String {
    val months = listOf("JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC")
    val m = Regex("""^\d{4}-(\d{2})-(\d{2})""").find(iso) ?: return ""
    val mo = m.groupValues[1].toIntOrNull() ?: return ""
    // Parsing to Int drops the leading zero, so "06" shows as "6".
    val d = m.groupValues[2].toIntOrNull() ?: return ""
    val mon = months.getOrNull(mo - 1) ?: ""
    return "$d $mon"
}
