package com.zenvotor.app.core

// Builds the trace payloads (template id, variant id, template data) that
// local stats are published as. Lists are capped, names clamped and display
// strings pre-formatted.

/** Maximum entries in a published list. */
const val SHARE_LIST_MAX = 5

const val TEMPLATE_BEST_LEG = "best-leg"
const val TEMPLATE_CAREER_KPI = "career-kpi-strip"
const val TEMPLATE_HIGHEST_FINISH = "highest-finish"
const val TEMPLATE_LEG_STATISTICS = "leg-statistics"
const val TEMPLATE_MATCH_RESULT = "match-result"
const val TEMPLATE_RECENT_FORM = "recent-form"
const val VARIANT_BEST_LEG = "best-leg-classic"
const val VARIANT_CAREER_KPI = "career-kpi-strip-classic"
const val VARIANT_HIGHEST_FINISH = "highest-finish-classic"
const val VARIANT_LEG_STATISTICS = "leg-statistics-classic"
const val VARIANT_MATCH_RESULT = "match-result-classic"
const val VARIANT_RECENT_FORM = "recent-form-classic"

private val MONTHS3 = listOf(
    "JAN", "FEB", "MAR", "APR", "MAY", "JUN",
    "JUL", "AUG", "SEP", "OCT", "NOV", "DEC",
)

// A finite value inside [lo, hi], else null.
private fun okNum(v: Double?, lo: Double, hi: Double): Double? =
    if (v == null || v.isNaN() || v.isInfinite() || v !in lo..hi) null else v

/** A template publish: which built-in template and variant, and the data it renders. */
data class TracePublish(val templateId: String, val variantId: String, val templateData: Map<String, Any?>)

// Round to 2dp (Math.rint, ties to even).
private fun r2(v: Double): Double = Math.rint(v * 100.0) / 100.0

// The shared name rule: trim, clamp to 64 chars; empty→null.
private fun name64(s: String?): String? =
    s?.trim()?.take(64)?.takeIf { it.isNotEmpty() }

/** "Set S · Leg L"; non-positive numbers show as 1. */
fun setLegLabel(set: Int, leg: Int): String =
    "Set ${if (set > 0) set else 1} · Leg ${if (leg > 0) leg else 1}"

/** Match result — legs won and lost with both averages (0..200, 2dp; an average out of range
 * is left out). Null when either leg count is unknown or no leg was played. */
fun matchResultPublish(legsWon: Int?, legsLost: Int?, myAvg: Double?, theirAvg: Double?): TracePublish? {
    if (legsWon == null || legsLost == null || legsWon < 0 || legsLost < 0) return null
    if (legsWon + legsLost == 0) return null
    val score = buildMap<String, Any?> {
        put("legsWon", legsWon)
        put("legsLost", legsLost)
        okNum(myAvg, 0.0, 200.0)?.let { put("averageWon", r2(it)) }
        okNum(theirAvg, 0.0, 200.0)?.let { put("averageLost", r2(it)) }
    }
    return TracePublish(TEMPLATE_MATCH_RESULT, VARIANT_MATCH_RESULT, mapOf("score" to score))
}

/** Best leg — the first 5 legs with a valid avg (0..200) and 9..999 darts;
 * setLabel is "Set S · Leg L". Null when nothing qualifies. */
fun bestLegPublish(legs: List<LegLine>, playerName: String?): TracePublish? {
    val maxLegDarts = 999   // highest accepted darts count
    // Invalid legs are dropped before the cap, so they take no slot. Input order is kept and
    // nothing is sorted.
    val rows = legs.mapNotNull { leg ->
        val avg = okNum(leg.avg, 0.0, 200.0) ?: return@mapNotNull null
        if (leg.darts !in 9..maxLegDarts) return@mapNotNull null
        mapOf("darts" to leg.darts, "avg" to r2(avg),
            "setLabel" to setLegLabel(leg.setNumber, leg.legNumber))
    }.take(SHARE_LIST_MAX)
    if (rows.isEmpty()) return null
    val data = buildMap<String, Any?> {
        put("legs", rows)
        // An empty name leaves the key out rather than storing null.
        name64(playerName)?.let { put("playerName", it) }
    }
    return TracePublish(TEMPLATE_BEST_LEG, VARIANT_BEST_LEG, data)
}

/** Highest finish — finishes 2..170 with their trimmed checkout string.
 * Null when nothing qualifies. */
fun highestFinishPublish(finishes: List<FinishLine>, playerName: String?): TracePublish? {
    val finishFloor = 2       // minimum real checkout value
    val finishCeil = 170      // highest possible checkout
    // Filtering comes before the cap, so out-of-range finishes take no slot.
    val rows = finishes
        .filter { it.finish in finishFloor..finishCeil }
        .map { mapOf<String, Any?>("finish" to it.finish, "checkout" to it.checkout.trim()) }
        .take(SHARE_LIST_MAX)
    if (rows.isEmpty()) return null
    val data = buildMap<String, Any?> {
        put("finishes", rows)
        name64(playerName)?.let { put("playerName", it) }
    }
    return TracePublish(TEMPLATE_HIGHEST_FINISH, VARIANT_HIGHEST_FINISH, data)
}

/** Recent form — avg at 2dp, winRate at 1dp; period is "Last N". */
fun recentFormPublish(points: List<FormPoint>, window: Int): TracePublish? {
    // The empty check also keeps the average from dividing by zero. The window only names the
    // period and does not limit the points.
    if (points.isEmpty() || window <= 0) return null
    val avg = points.sumOf { it.avg } / points.size
    val wins = points.count { it.won }
    // winRate is a percentage with one decimal: 2 wins in 3 gives 666.67, rounded to 667, then
    // 66.7.
    val data = mapOf<String, Any?>(
        "avg" to r2(avg),
        "wins" to wins,
        "winRate" to Math.rint(wins * 1000.0 / points.size) / 10.0,
        "finished" to points.size,
        "period" to "Last $window",
    )
    return TracePublish(TEMPLATE_RECENT_FORM, VARIANT_RECENT_FORM, data)
}

/** The KPI strip's date cell: "MMM DD, YYYY" (e.g. "JUL 08, 2026"); an
 * out-of-range month shows as "JAN". */
fun kpiDateLabel(year: Int, month1: Int, day: Int): String {
    // A month of 0 or 13 falls back to "JAN". The day is zero-padded but not range-checked, and
    // the year is printed as is.
    val m = MONTHS3.getOrElse(month1 - 1) { "JAN" }
    return "$m ${day.toString().padStart(2, '0')}, $year"
}

/** KPI strip — the player's career numbers, source-labeled; missing or
 * out-of-range values show as "—". Null when the subject or avg3d is missing. */
fun careerKpiPublish(
    subjectName: String?,
    source: String,                 // "online" | "offline" | anything else = all time
    avg3d: Double?,
    checkoutPct: Double?,
    first9: Double?,
    tons180: Int?,
    games: Int?,
    throws: Int?,
    dateLabel: String,
): TracePublish? {
    // The subject allows 120 characters, unlike the 64-character player names.
    val subject = subjectName?.trim()?.take(120)?.takeIf { it.isNotEmpty() } ?: return null
    val avg = okNum(avg3d, 0.0, 200.0) ?: return null   // a KPI strip with no AVG is no KPI strip
    val sourceLabel = when (source) {
        "online" -> "ONLINE"
        "offline" -> "OFFLINE"
        else -> "ALL TIME"
    }
    // A count of zero prints "0", and only a null or negative count prints "—". ppd is avg divided
    // by 3, so an avg of 60.0 gives 20.00.
    val data = mapOf<String, Any?>(
        "subjectName" to subject,
        "sourceLabel" to sourceLabel,
        "avg3d" to one(avg),
        "checkout" to (okNum(checkoutPct, 0.0, 100.0)
            ?.let { one(it) + "%" } ?: "—"),
        "first9" to (okNum(first9, 0.0, 200.0)?.let { one(it) } ?: "—"),
        "tons180" to (if (tons180 != null && tons180 >= 0) "$tons180" else "—"),
        "games" to (if (games != null && games >= 0) "$games" else "—"),
        "throws" to (if (throws != null && throws >= 0) "$throws" else "—"),
        "ppd" to coreFormat("%.2f", avg / 3.0),
        "dateLabel" to dateLabel,
    )
    return TracePublish(TEMPLATE_CAREER_KPI, VARIANT_CAREER_KPI, data)
}

/** Leg statistics — labeled rows with pre-formatted values, at most 32.
 * Null when the match id or a name is missing, or the first row has no value. */
fun legStatisticsPublish(
    matchId: String?,
    setNumber: Int,
    legNumber: Int,
    multiSet: Boolean,
    myName: String?,
    theirName: String?,
    rows: List<LegRow>,
): TracePublish? {
    val rowCap = 32           // maximum published rows
    val mid = matchId?.trim() ?: return null
    if (mid.isEmpty() || mid.length > 64) return null   // the server id cap
    val p1 = name64(myName) ?: return null
    val p2 = name64(theirName) ?: return null
    // Blank labels are dropped before the cap, so the first-row check below looks at the first
    // kept row. Values are capped at 48 characters but not trimmed.
    val legRows = rows.filter { it.label.isNotBlank() }
        .map {
            mapOf<String, Any?>("label" to it.label.trim().take(64),
                "p1Value" to it.mine.take(48), "p2Value" to it.theirs.take(48))
        }
        .take(rowCap)
    // A leg with no visible stat cells is NO leg statistics.
    if (legRows.isEmpty() || (legRows[0]["p1Value"] as String).isBlank()) return null
    // For example, set 2 leg 3 gives "S2 L3". Longer labels are cut at 8 characters.
    val legNo = (if (multiSet) "S$setNumber L$legNumber" else "$legNumber").take(8)
    val data = mapOf<String, Any?>(
        "matchId" to mid, "legNo" to legNo,
        "playerNames" to mapOf("p1" to p1, "p2" to p2),
        "rows" to legRows,
    )
    return TracePublish(TEMPLATE_LEG_STATISTICS, VARIANT_LEG_STATISTICS, data)
}
