package com.zenvotor.app.core

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * Advanced stats — всё, что не зависит от Android: что выбрать, какие подписи.
 */

const val ADV_MIN_MATCHES = 5

val ADV_STAKES: List<Pair<String, String>> = listOf(
    "all" to "All",
    "tournament" to "Tournament",
    "league" to "League",
    "friendly" to "Friendly",
)

val ADV_METRICS: List<Pair<String, String>> = listOf(
    "average" to "3-dart average",
    "checkoutPct" to "Checkout %",
    "per180" to "180s per leg",
    "per140" to "140+ per leg",
)

val ADV_STEPS: List<Pair<String, String>> = listOf(
    "week" to "Weeks",
    "month" to "Months",
    "matches10" to "Every 10 matches",
)

val ADV_COMPARE_ROWS: List<Pair<String, String>> = listOf(
    "average" to "3-dart average",
    "first9Average" to "First 9",
    "checkoutPct" to "Checkout %",
    "scoringAverage" to "Scoring average",
    "per100" to "100+ per leg",
    "per140" to "140+ per leg",
    "per180" to "180s per leg",
)

val ADV_COMPARE_PAIRS: List<Pair<String, String>> = listOf(
    "last30d" to "Last 30 days vs previous 30",
    "month" to "This month vs last month",
    "last50" to "Last 50 matches vs previous 50",
    "custom" to "Custom",
)

private val MON = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

private val MONTH = arrayOf(
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December",
)

val ADV_LINES: List<Pair<String, String>> = listOf(
    "one" to "One line",
    "split" to "By mode",
)

val ADV_QUICK_PERIODS: List<Pair<String, String>> = listOf(
    "all" to "All time",
    "last30d" to "Last 30 days",
    "month" to "This month",
    "last50" to "Last 50 matches",
)

fun advStakesName(key: String): String =
    ADV_STAKES.firstOrNull { it.first == key }?.second ?: key

fun advMetricName(key: String): String =
    ADV_METRICS.firstOrNull { it.first == key }?.second ?: key

fun advMetricPill(key: String): String = when (key) {
    "average" -> "3-dart avg"
    "checkoutPct" -> "Checkout %"
    "per180" -> "180s / leg"
    "per140" -> "140+ / leg"
    else -> advMetricName(key)
}

/**
 * Per-leg metrics are small fractions, so their minimum span is 0.1, while averages and
 * percentages use 20.
 */
fun advMinSpan(key: String): Double = if (key.startsWith("per")) 0.1 else 20.0

/**
 * "Красивые" деления шкалы с одинаковым шагом (1, 2, 2.5, 5 × 10ⁿ), не больше [maxTicks].
 */
fun advTicks(lo: Double, hi: Double, key: String, maxTicks: Int = 5): List<Double> {
    var a = min(lo, hi)
    var b = max(lo, hi)
    val minSpan = advMinSpan(key)
    // Too narrow a range would give tiny steps. It is widened around its midpoint to the metric's
    // minimum span. For example, an average of 50..52 becomes 41..61.
    if (b - a < minSpan) {
        val mid = (a + b) / 2
        a = mid - minSpan / 2
        b = mid + minSpan / 2
    }
    // When the widened range dips below zero but the data starts at or above zero, the range
    // shifts up and keeps its width. For example, per-leg values 0.02..0.04 widen to −0.02..0.08,
    // then become 0..0.1.
    if (a < 0 && lo >= 0) {
        b -= a
        a = 0.0
    }
    fun niceStep(raw: Double): Double {
        val magnitude = Math.pow(10.0, floor(log10(raw)))
        for (f in doubleArrayOf(1.0, 2.0, 2.5, 5.0, 10.0)) {
            val step = f * magnitude
            // The tolerance keeps a raw step that is already nice, such as 5.0000000001, from
            // jumping to the next factor.
            if (step >= raw - 1e-12) return step
        }
        return 10 * magnitude
    }
    // Rounds to 6 decimals so ticks like 0.30000000000000004 come out as 0.3.
    fun round6(v: Double) = jround(v * 1e6) / 1e6
    // With the default of 5 ticks, a range of 40..60 gives a raw step of 5, so the ticks are 40,
    // 45, 50, 55, 60.
    var step = niceStep((b - a) / (maxTicks - 1))
    while (true) {
        // The epsilons stop float noise from pushing an exact multiple of the step one step
        // outward.
        val start = floor(a / step + 1e-9) * step
        val last = ceil(b / step - 1e-9) * step
        val count = jround((last - start) / step).toInt() + 1
        if (count <= maxTicks) {
            return (0 until count).map { round6(start + it * step) }
        }
        // Scaling by 1.01 makes niceStep return the next larger nice step. For example, with
        // 41..61 and step 5 there are 6 ticks (40..65), so the step becomes 10, giving 40, 50, 60,
        // 70.
        step = niceStep(step * 1.01)
    }
}

/** Подпись деления: число знаков после запятой по шагу, у процентов — знак «%». */
fun advTickLabel(key: String, v: Double, step: Double): String {
    fun shape(d: Double): String {
        val decimals = when {
            // Thresholds sit just under 1 and 0.1 to absorb float error. A step of 5 gives 0
            // decimals, 2.5 gives 1, and 0.25 gives 2.
            step >= 0.999999999 && kotlin.math.abs(step - jround(step)) < 1e-9 -> 0
            step >= 0.099999999 -> {
                val tenths = step * 10
                if (kotlin.math.abs(tenths - jround(tenths)) < 1e-9) 1 else 2
            }
            else -> 2
        }
        val body = coreFormat("%.${decimals}f", d)
        return if (key == "checkoutPct" || key == "winRate") "$body%" else body
    }

    return shape(v)
}

/** Короткий ключ оси ("2026-07-14" / "2026-07") в читаемый вид. */
fun advAxisLabel(bucket: String, label: String, withYear: Boolean): String {
    return when (bucket) {
        "week" -> {
            val d = runCatching { CoreDate.parse(label) }.getOrNull() ?: return label
            "${d.dayOfMonth} ${MON[d.monthValue - 1]}"
        }

        "month" -> {
            val year = label.take(4).toIntOrNull() ?: return label
            val month = label.drop(5).take(2).toIntOrNull() ?: return label
            if (month !in 1..12) {
                label
            } else if (withYear || month == 1) {
                "${MON[month - 1]} $year"
            } else {
                MON[month - 1]
            }
        }

        else -> label
    }
}

/** Заголовок точки для панели ("29 Jun – 5 Jul" / "July 2026" / "Matches 10–19"). */
fun advPointTitle(bucket: String, label: String, fromMs: Long?, toMs: Long?, zone: CoreZone): String {
    return when (bucket) {
        "week" ->
            if (fromMs != null && toMs != null) statsDateRange(fromMs, toMs - 1, zone) else label
        "month" -> {
            val year = label.take(4).toIntOrNull()
            val month = label.drop(5).take(2).toIntOrNull()
            if (year == null || month == null || month !in 1..12) {
                label
            } else {
                "${MONTH[month - 1]} $year"
            }
        }
        else ->
            if (fromMs != null && toMs != null) statsDateRange(fromMs, toMs, zone) else "Matches $label"
    }
}

/** Короткое английское название месяца для момента времени. */
fun advAxisMonth(ms: Long, zone: CoreZone): String =
    MON[coreAt(ms, zone).monthValue - 1]

fun advMatchesLine(n: Int): String = if (n == 1) "1 match" else "$n matches"

/** Индексы точек для подписей по оси: все, если влезают, иначе равномерно `slots` штук. */
fun advAxisSlots(points: Int, slots: Int = 4): List<Int> {
    if (points <= 0) return emptyList()
    if (points <= slots) return (0 until points).toList()
    // Spreads the slots evenly with both ends included. For 10 points and 4 slots the indices are
    // 0, 3, 6, 9.
    val raw = (0 until slots).map { jround(it.toDouble() * (points - 1) / (slots - 1)).toInt() }
    return raw.distinct()
}

/** Мета строки в таблице: число матчей или "Not enough matches yet". */
fun advStakeSampleLine(matches: Int, enough: Boolean): String =
    if (!enough) "Not enough matches yet" else advMatchesLine(matches)

/** Главный вывод под таблицей режимов - самый большой разрыв по 3-dart average. */
fun advBiggestGap(stakes: List<AdvStake>): String? {
    val ready = stakes.filter { it.enough && it.average != null }
    if (ready.size < 2) return null
    val low = ready.minBy { it.average!! }
    val high = ready.maxBy { it.average!! }
    // low is the smallest average, so gap is never positive. With 52.1 and 55.5 the line ends
    // "−3.4". Gaps under 0.05 are dropped because they would show as 0.0.
    val gap = low.average!! - high.average!!
    if (kotlin.math.abs(gap) < 0.05) return null
    val signed = coreFormat("%.1f", -gap)
    return "Biggest gap: 3-dart average, ${advStakesName(low.key)} vs ${advStakesName(high.key)} −$signed"
}

/**
 * Верх шкалы столбиков: последнее деление от 0 до максимума; без данных — 100.
 */
fun advBarsTop(values: List<Double?>, key: String = "average"): Double {
    val peak = values.filterNotNull().maxOrNull() ?: return 100.0
    // A non-positive peak falls back to the metric's minimum span so the bars still have a scale.
    if (peak <= 0) return if (key.startsWith("per")) 0.1 else 100.0
    // The top is the last tick from zero. For a peak of 57.3 the ticks are 0, 20, 40, 60, so the
    // top is 60.
    return advTicks(0.0, peak, key).last()
}

/** A profile row's date: "22 Jul" this year, "22 Jul 2025" before; null without a time. */
fun profileDate(atMs: Long?, nowMs: Long, zone: CoreZone = CoreZone.system()): String? {
    atMs ?: return null
    val d = coreAt(atMs, zone)
    val day = "${d.dayOfMonth} ${monthShort(d.monthValue)}"
    return if (d.year == coreAt(nowMs, zone).year) day else "$day ${d.year}"
}

/** The word for a finishing place: Winner, Runner-up, then "3rd place" and on. */
fun titlePlaceWord(place: Int): String = when (place) {
    1 -> "Winner"
    2 -> "Runner-up"
    else -> "${advOrdinal(place)} place"
}

/** Дата, вид турнира и место одной строкой ("22 Jul · Tournament · Winner"). */
fun advTournamentSub(atMs: Long?, place: Int?, stakes: String, nowMs: Long, zone: CoreZone): String {
    val date = profileDate(atMs, nowMs, zone)
    val placeLabel = when (place) {
        1 -> "Winner"
        null -> null
        else -> if (place > 0) titlePlaceWord(place) else null
    }
    return listOfNotNull(date, advStakesName(stakes), placeLabel).joinToString(" \u00b7 ")
}

/** Подпись базы сравнения; источник карточки пишется, только если он не совпадает с экраном. */
fun whatChangedBasisFor(recent: Int, baseline: Int, cardWhere: String?, screenWhere: String): String {
    val base = "last ${advMatchesLine(recent)} vs the $baseline before"
    return when {
        // The source is named only when it differs from the screen's own filter.
        cardWhere == "online" && screenWhere != "online" -> "Online · $base"
        cardWhere == "offline" && screenWhere != "offline" -> "Offline · $base"
        else -> base.replaceFirstChar { it.uppercase() }
    }
}

/** Было и стало одной строкой под заголовком изменения. */
fun whatChangedNowVsBefore(key: String, current: Double?, previous: Double?): String {
    if (current == null || previous == null) return ""
    return "${statsValue(key, current)} vs ${statsValue(key, previous)}"
}

/** Ячейка числа матчей режима: «—» без данных, «n / min», пока матчей мало. */
fun advStakeMatchesCell(matches: Int?, enough: Boolean, minMatches: Int = ADV_MIN_MATCHES): String =
    when {
        matches == null -> "\u2014"
        // A count only shows "n / min" while it is below the minimum. A count that is not enough
        // but at or above the minimum shows plain.
        !enough && matches < minMatches -> "$matches / $minMatches"
        else -> matches.toString()
    }

/** Подпись hero-карточки под 3-dart: с чем сравниваем или почему сравнивать не с чем. */
fun advHeroCompareLine(period: String, available: Boolean, customDays: Int? = null): String {
    if (period == "all") return "All time: nothing to compare with"
    if (!available) return "Not enough data to compare"
    return statsVsLabel(period, customDays) ?: ""
}

/**
 * Порядковый ключ подписи по оси X: ведущее число диапазона («10–19» → 10) или числа целиком,
 * иначе первые 8 цифр подписи.
 */
fun advXOrder(label: String): Long {
    val prefix = label.takeWhile { it.isDigit() }
    // Only a leading number that makes up the whole label or is followed by an en dash counts as a
    // range start. "10–19" gives 10. "2026-07-14" falls through to its digits, 20260714, and
    // "2026-07" gives 202607.
    if (prefix.isNotEmpty() && (label.length == prefix.length || label[prefix.length] == '–')) {
        return prefix.toLong()
    }
    return label.filter { it.isDigit() }.take(8).toLongOrNull() ?: 0L
}

/** Подпись базы сравнения с источником матчей (online / offline), если он задан. */
fun whatChangedBasis(recent: Int, baseline: Int, where: String? = null): String {
    val base = "last ${advMatchesLine(recent)} vs the $baseline before"
    return when (where) {
        "online" -> "Online · your $base"
        "offline" -> "Offline · your $base"
        else -> "Your $base"
    }
}

/**
 * Сдвиг со стрелкой и знаком; вид (лучше / хуже / без изменений) берётся из trend.
 */
fun whatChangedDelta(key: String, abs: Double, trend: String?): TrendText {
    val number = coreFormat("%.${statsDecimals(key)}f", kotlin.math.abs(abs))
    // The arrow follows the sign of the change, and the colour comes from trend. The two can
    // disagree for metrics where lower is better.
    val sign = if (abs > 0) "\u2191 +" else "\u2193 \u2212"
    val kind = when (trend) {
        "better" -> TrendKind.BETTER
        "worse" -> TrendKind.WORSE
        else -> TrendKind.SAME
    }
    return TrendText(kind, "$sign$number")
}

/** Подпись дельты с явным знаком: «+1.2», «−1.2», «± 0.0», «—» если пары нет. */
fun advSigned(key: String, abs: Double?): String {
    val v = abs ?: return "\u2014"
    if (v.isNaN()) return "\u2014"
    val body = coreFormat("%.${statsDecimals(key)}f", kotlin.math.abs(v))
    // Checks the formatted text, so -0.004 at 2 decimals shows "± 0.00" instead of a signed zero.
    if (body.toDouble() == 0.0) return "± $body"
    return if (v > 0) "+$body" else "−$body"
}

/** Название быстрого периода; всё остальное — свой диапазон. */
fun advPeriodName(period: String): String =
    ADV_QUICK_PERIODS.firstOrNull { it.first == period }?.second ?: "Custom range"

/** Сетка месяца из 42 ячеек; дни не этого месяца — `null`, ячейка пустая. */
fun calendarCells(year: Int, month: Int): List<CoreDate?> {
    val first = CoreDate.of(year, month, 1)
    // A dayOfWeek of 1 lands in the first column. 42 cells (6 rows of 7) fit any month with any
    // offset.
    val offset = first.dayOfWeek - 1
    val days = first.lengthOfMonth()
    return (0 until 42).map { cell ->
        val day = cell - offset + 1
        if (day in 1..days) first.withDayOfMonth(day) else null
    }
}

fun calendarTitle(year: Int, month: Int): String = "${MONTH[month - 1]} $year"

/** Нажатие на день: второй день закрывает диапазон (в верном порядке), иначе начинается новый. */
fun calendarTap(from: CoreDate?, to: CoreDate?, day: CoreDate): Pair<CoreDate, CoreDate?> =
    if (from != null && to == null) {
        // The second tap closes the range with the earlier day first. Any other state starts a new
        // range at the tapped day.
        if (day.isBefore(from)) day to from else from to day
    } else {
        day to null
    }

/** Строка под календарём: выбранный диапазон и число дней или подсказка, что выбрать дальше. */
fun calendarRangeLine(from: CoreDate?, to: CoreDate?, zone: CoreZone): String {
    if (from == null) return "Pick the first day"
    // Before the last day is picked, the range shows the first day alone.
    val end = to ?: from
    val startMs = from.startOfDayMs(zone)
    val endMs = end.startOfDayMs(zone)
    // The day count is inclusive, so the same start and end day gives "1 day".
    val days = (end.toEpochDay() - from.toEpochDay() + 1L).toInt()
    val range = statsDateRange(startMs, endMs, zone)
    return if (to == null) {
        "$range \u00b7 pick the last day"
    } else {
        val daysLabel = if (days == 1) "1 day" else "$days days"
        "$range \u00b7 $daysLabel"
    }
}

/** Окно в мс: от начала первого дня до начала дня после последнего. */
fun calendarWindow(from: CoreDate, to: CoreDate, zone: CoreZone): Pair<Long, Long> =
    from.startOfDayMs(zone) to to.plusDays(1L).startOfDayMs(zone)

fun msToDate(ms: Long, zone: CoreZone): CoreDate =
    coreAt(ms, zone).toLocalDate()

/** Шаг графика по умолчанию для периода; свой диапазон длиннее 92 дней — по месяцам. */
fun advAutoStep(period: String, customDays: Int? = null): String = when (period) {
    "all" -> "month"
    "last50" -> "matches10"
    "custom" -> if (customDays != null && customDays > 92) "month" else "week"
    else -> "week"
}

/** Названия текущего и прошлого окна для периода; `null`, если пары нет. */
fun advWindowNames(period: String): Pair<String, String>? = when (period) {
    "month" -> "This month" to "Last month"
    "last30d" -> "Last 30 days" to "Previous 30 days"
    "last50" -> "Last 50 matches" to "Previous 50 matches"
    else -> null
}

/** «1 tournament» / «N tournaments». */
fun advTournamentsLine(n: Int): String =
    if (n == 1) "1 tournament" else "$n tournaments"

/**
 * Заголовок изменения для ленты «What changed»: по направлению сдвига или по trend.
 */
fun whatChangedHeadline(key: String, abs: Double, trend: String?): String {
    val up = abs > 0
    val better = trend == "better"
    return when (key) {
        "average" -> if (up) "Your average went up" else "Your average went down"
        "checkoutPct" -> if (better) "Checkout is better" else "Checkout is worse"
        "per180" -> if (up) "More 180s" else "Fewer 180s"
        "per140" -> if (up) "More 140+" else "Fewer 140+"
        "per100" -> if (up) "More 100+" else "Fewer 100+"
        "first9Average" -> if (up) "Your first 9 went up" else "Your first 9 went down"
        "legWinRate" -> if (up) "You win more legs" else "You win fewer legs"
        "bestLegDarts" -> if (better) "Faster best leg" else "Slower best leg"
        "scoringAverage" -> if (up) "Scoring average went up" else "Scoring average went down"
        "winRate" -> if (up) "You win more often" else "You win less often"
        else -> if (better) "Better" else "Worse"
    }
}
