package com.zenvotor.app.core

/** Per-metric trend threshold. */
val STATS_TREND_THRESHOLD: Map<String, Double> = mapOf(
    "average" to 1.0, "first9Average" to 1.0, "scoringAverage" to 1.0,
    "checkoutPct" to 2.0, "winRate" to 2.0, "legWinRate" to 2.0,
    "per180" to 0.02, "per170" to 0.02, "per60" to 0.1, "per140" to 0.05, "per100" to 0.1,
    "bestLegDarts" to 1.0,
)

/** Period options. */
val STATS_PERIODS: List<Pair<String, String>> = listOf(
    "all" to "All time", "last30d" to "Last 30 days", "month" to "This month",
    "last50" to "Last 50 matches", "custom" to "Custom…",
)

/**
 * This array is indexed by monthValue − 1, so months 1..12 map to 0..11.
 */
private val MON = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

val STATS_RESULTS_ROWS: List<StatsRowSpec> = listOf(
    StatsRowSpec("matches", "Matches", false),
    StatsRowSpec("winRate", "Win rate", true),
    StatsRowSpec("legsWon", "Legs won", false),
)

val STATS_SCORING_ROWS: List<StatsRowSpec> = listOf(
    StatsRowSpec("scoringAverage", "Scoring average", true),
    StatsRowSpec("per100", "100+ per leg", true),
    StatsRowSpec("per140", "140+ per leg", true),
    StatsRowSpec("per180", "180s per leg", true),
)

/**
 * Any key starting with "per" gets two decimals, so per180 at 0.123 shows "0.12".
 */
fun statsDecimals(key: String): Int = if (key.startsWith("per")) 2 else 1

private fun fixed(v: Double, decimals: Int): String =
    coreFormat("%." + decimals + "f", v)

/** Value text for a metric: one decimal, or two for the per-leg rates; percentages
 *  get a trailing %; missing = em dash. */
fun statsValue(key: String, v: Double?): String {
    // NaN is treated as missing, the same as null.
    if (v == null || v.isNaN()) return "—"
    val s = fixed(v, statsDecimals(key))
    return when (key) {
        "checkoutPct", "winRate", "legWinRate" -> "$s%"
        else -> s
    }
}

/** Which way a change reads: better, worse or about the same. */
enum class TrendKind { BETTER, WORSE, SAME }

/** A delta cell: its direction and the text shown. */
data class TrendText(val kind: TrendKind, val text: String)

/**
 * Delta cell: null when comparison is off or the value is missing; same when below the per-metric
 * threshold or the server trend is neither better nor worse; else the directional ↑/↓ with the
 * better/worse meaning taken from the server trend.
 */
fun statsTrend(key: String, abs: Double?, serverTrend: String?, comparisonAvailable: Boolean): TrendText? {
    if (!comparisonAvailable || abs == null || abs.isNaN()) return null
    val decimals = statsDecimals(key)
    val mag = kotlin.math.abs(abs)
    // Keys without a threshold fall back to 0.0, so only a change that rounds to zero shows as
    // SAME.
    val threshold = STATS_TREND_THRESHOLD[key] ?: 0.0
    // Thresholds are compared against the rounded magnitude shown to the user, so a change that
    // rounds to zero reads as SAME. For example, per180 at 0.004 becomes 0.00 and shows "± 0.00".
    val shown = fixed(mag, decimals).toDouble()
    if (shown == 0.0 || shown < threshold || (serverTrend != "better" && serverTrend != "worse"))
        return TrendText(TrendKind.SAME, "± ${fixed(mag, decimals)}")
    // The arrow follows the sign of the change, while better or worse comes only from serverTrend.
    // A decrease can therefore be BETTER.
    val arrow = if (abs > 0) "↑ +" else "↓ −"
    return TrendText(if (serverTrend == "better") TrendKind.BETTER else TrendKind.WORSE,
        arrow + fixed(mag, decimals))
}

/** The compare header label for a period; null when there is no comparison. */
fun statsVsLabel(period: String, customDays: Int? = null): String? = when (period) {
    "last50" -> "vs previous 50 matches"
    "last30d" -> "vs previous 30 days"
    "month" -> "vs last month"
    "custom" -> if (customDays == null || customDays <= 0) null
    else (if (customDays == 1) "vs the day before" else "vs the $customDays days before")
    else -> null
}

/** The fixed-duration look-back for custom: the same length right before the range. */
fun statsCustomPrevious(fromMs: Long, toMs: Long): Pair<Long, Long> {
    // The previous window has the same length and ends where the current one starts. For example,
    // 1000–1600 gives 400–1000.
    val len = toMs - fromMs
    return fromMs - len to fromMs
}

fun statsSampleLine(matches: Int, legs: Int): String {
    fun plural(n: Int, one: String, many: String) =
        if (n == 1) "1 $one" else "$n $many"
    return "${plural(matches, "match", "matches")} · ${plural(legs, "leg", "legs")}"
}

/** Display label for the current streak. */
fun streakCurrentLine(kind: String, length: Int): String =
    if (length <= 1) (if (kind == "win") "1 win" else "1 loss")
    else (if (kind == "win") "$length wins in a row" else "$length losses in a row")

/**
 * Zero gives "0 wins".
 */
fun streakLongestLine(length: Int): String =
    "${if (length == 1) "1 win" else "$length wins"}"

/** Date range for the custom-period trigger: "11 – 17 Apr 2026" / "29 Dec 2025 – 4 Jan 2026". */
fun statsDateRange(fromMs: Long, toMs: Long, zone: CoreZone): String {
    val a = coreAt(fromMs, zone).toLocalDate()
    val b = coreAt(toMs, zone).toLocalDate()
    fun fmt(d: CoreDate) =
        "${d.dayOfMonth} ${MON[d.monthValue - 1]} ${d.year}"
    // A range that starts and ends on the same local day shows one date.
    if (a == b) return fmt(b)
    return when {
        a.year != b.year -> "${a.dayOfMonth} ${MON[a.monthValue - 1]} ${a.year} – ${fmt(b)}"
        a.monthValue != b.monthValue -> "${a.dayOfMonth} ${MON[a.monthValue - 1]} – ${fmt(b)}"
        else -> "${a.dayOfMonth} – ${fmt(b)}"
    }
}

/** Record-holder line: "Riverside Open · 12 Apr" or just "12 Apr"; the year is added when it
 *  differs from the current one. */
fun statsRecordSub(tournamentName: String?, atMs: Long, nowMs: Long, zone: CoreZone): String {
    val d = coreAt(atMs, zone).toLocalDate()
    val now = coreAt(nowMs, zone).toLocalDate()
    val date = "${d.dayOfMonth} ${MON[d.monthValue - 1]}" + if (d.year != now.year) " ${d.year}" else ""
    // A blank or whitespace-only name counts as no name and leaves only the date.
    val name = tournamentName?.trim()?.ifEmpty { null } ?: return date
    return "$name · $date"
}

/**
 * Which StatsBoard body to render. Order matters: failure and not-loaded win; then EMPTY when there
 * are no matches at all; then THIN when the sample isn't enough; else FULL.
 */
fun statsBody(loaded: Boolean, failed: Boolean, allTimeMatches: Int, sampleEnough: Boolean): StatsBody = when {
    // A failure wins even if loaded is still false.
    failed -> StatsBody.ERROR
    !loaded -> StatsBody.LOADING
    allTimeMatches == 0 -> StatsBody.EMPTY
    !sampleEnough -> StatsBody.THIN
    else -> StatsBody.FULL
}

/**
 * The Overview delta pill: show nothing for no change, else a directional ↑/↓.
 */
fun ovrTrend(delta: Int?): TrendText? {
    val d = delta ?: return null
    // A zero delta hides the pill entirely, unlike statsTrend, which shows "±".
    if (d == 0) return null
    // Negative deltas are negated and use a minus sign (−), so -3 shows "↓ −3".
    return if (d > 0) TrendText(TrendKind.BETTER, "↑ +$d")
    else TrendText(TrendKind.WORSE, "↓ −${-d}")
}

/**
 * The preset a Change-since view should use: only last50 / last30d / month carry over;
 * anything else (custom/all) gives null.
 */
fun ovrChangePreset(period: String): String? = when (period) {
    "last50", "last30d", "month" -> period
    else -> null
}
