package com.zenvotor.app.core

/**
 * Brand finance helpers — pure presentation math. Money is in integer minor units.
 */

/** Minor units to dotted `x.yz` (or `x` when there are no cents), without a currency. */
fun financeMoney(minor: Int?): String {
    if (minor == null) return "—"
    val a = if (minor < 0) -minor else minor
    val whole = a / 100
    val frac = a % 100
    val sign = if (minor < 0) "-" else ""
    if (frac == 0) return "$sign$whole"
    // The fraction is padded to two digits, so -1205 gives "-12.05" and 1250 gives "12.50".
    return sign + whole + "." + frac.toString().padStart(2, '0')
}

private fun day(y: Int, m: Int, d: Int) = coreFormat("%04d-%02d-%02d", y, m, d)

/**
 * `(from, until)` ISO calendar days for a period ending on the given day.
 * Both are null for ALL. SEASON opens 1 August.
 */
fun financePeriodRange(period: FinancePeriod, year: Int, month: Int, dayOfMonth: Int): Pair<String?, String?> {
    val until = day(year, month, dayOfMonth)
    return when (period) {
        FinancePeriod.ALL -> null to null
        FinancePeriod.MONTH -> day(year, month, 1) to until
        // Twelve months back to the same calendar day: 2025-03-15 gives 2024-03-15 to 2025-03-15.
        FinancePeriod.YEAR -> day(year - 1, month, if (month == 2 && dayOfMonth == 29) 28 else dayOfMonth) to until
        FinancePeriod.SEASON -> {
            // Before August the season began the previous year, so 2025-07-10 gives 2024-08-01.
            val startYear = if (month < 8) year - 1 else year
            "$startYear-08-01" to until
        }
    }
}

/** Season label for the picker — `2025/26` for any date 1 Aug–31 Jul. */
fun financeSeasonLabel(year: Int, month: Int): String {
    val y = if (month < 8) year - 1 else year
    // Only the last two digits of the next year are shown, zero-padded: 2008 gives "2008/09".
    return "$y/${((y + 1) % 100).toString().padStart(2, '0')}"
}

/** Period picker labels. */
fun financePeriodLabels(seasonLabel: String): List<String> =
    listOf("Month", "Season", "12 months", "All time")

/** Caption for a period — only SEASON has one. */
fun financePeriodCaption(period: FinancePeriod, seasonLabel: String): String? =
    if (period == FinancePeriod.SEASON) "Season $seasonLabel · from 1 August" else null

/** "1 night" / "12 nights". */
fun financeNights(n: Int): String = if (n == 1) "1 night" else "$n nights"

/** Collected-tile sub. */
fun financeCollectedSub(nights: Int, paidEntries: Int): String =
    "${financeNights(nights)} · $paidEntries paid"

/** Owed-tile sub. */
fun financeOwedSub(people: Int): String =
    if (people <= 0) "Nobody owes" else "$people people"

/** League sub — adds "avg 5.8 players" only when an average is known. */
fun financeLeagueSub(nights: Int, playersAvg: Double?): String {
    val base = financeNights(nights)
    return if (playersAvg != null) "$base · avg ${coreFormat("%.1f", playersAvg)} players" else base
}

/**
 * The last-night subtitle — `DD.MM · name`, joining only the parts that exist.
 */
fun financeLastNight(whenIso: String?, name: String?): String {
    // This assumes an ISO `yyyy-MM-dd` prefix: "2025-03-07T20:00" gives "07.03". Shorter strings
    // drop the date.
    val date = if (whenIso != null && whenIso.length >= 10)
        "${whenIso.substring(8, 10)}.${whenIso.substring(5, 7)}" else null
    val n = name?.trim().orEmpty()
    return listOfNotNull(date, if (n.isEmpty()) null else n).joinToString(" · ")
}

/** RFC-4180 minimal: quote + double inner quotes when the cell holds , " \r or \n. */
fun csvCell(v: String?): String {
    if (v == null) return ""
    return if (v.any { it == ',' || it == '"' || it == '\r' || it == '\n' })
        "\"" + v.replace("\"", "\"\"") + "\"" else v
}

/**
 * Assembles CSV text: a UTF-8 BOM up front and CRLF row endings.
 */
fun csvOf(rows: List<List<String?>>): String =
    "\uFEFF" + rows.joinToString("\r\n") { r -> r.joinToString(",") { csvCell(it) } } + "\r\n"

/**
 * "Kopiuj maile" payload: distinct (case-insensitive), order-kept, trimmed,
 * comma-joined; the first spelling of each address is kept.
 */
fun rosterEmailsLine(emails: List<String?>): String {
    val seen = HashSet<String>()
    val out = mutableListOf<String>()
    for (raw in emails) {
        val e = raw?.trim().orEmpty()
        if (e.isEmpty()) continue
        val lc = e.lowercase()
        // `add` returns false for an address already seen, so later case variants are dropped.
        if (seen.add(lc)) out.add(e)
    }
    return out.joinToString(", ")
}

/**
 * Filename slug `<slug>-<kind>.csv` — ł folds to l by hand, everything outside
 * [a-z0-9] → `-`, trimmed, capped at 60, fallback "brand".
 */
fun exportFileSlug(name: String, kind: String): String {
    val slug = name
        .lowercase()
        .replace("ł", "l").replace("Ł", "l")
        .map { if (it in 'a'..'z' || it in '0'..'9') it else '-' }
        .joinToString("").trim('-')
    // Collapse runs of dashes into a single dash.
    val collapsed = StringBuilder().also { sb ->
        for (ch in slug) {
            // This turns "a--&--b" into "a-b".
            if (ch != '-' || sb.lastOrNull() != '-') sb.append(ch)
        }
    }.toString()
    val core = collapsed.take(60).trimEnd('-').ifEmpty { "brand" }
    return "$core-$kind.csv"
}
