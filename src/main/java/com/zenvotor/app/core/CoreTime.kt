/*
 * Converts between epoch milliseconds, civil dates and local wall-clock times. It also parses
 * offset-qualified ISO-8601 instants and formats dates from repeated pattern letters. Day
 * arithmetic runs through daysFromCivil and civilFromDays. coreAt adds a zone's offset and splits
 * the result into a civil date and a second of the day, and localToEpochMs reverses that by
 * probing the zone's offsets. Every zone offset comes from CoreZone.offsetMs, so results depend on
 * the CorePlatform implementation that is installed.
 */
package com.zenvotor.app.core

/**
 * Pure proleptic Gregorian / epoch-day arithmetic, UTC-anchored.
 */
const val DAY_MS = 86_400_000L

/** Floor division and modulo (Kotlin '/' truncates toward 0). */
fun floorDivL(a: Long, b: Long): Long {
    // Example: a=-7, b=2 gives q=-3 and a nonzero remainder with differing signs, so the result is
    // -4.
    val q = a / b
    return if (a % b != 0L && ((a < 0L) != (b < 0L))) q - 1L else q
}
/**
 * The result takes the sign of b, so floorModL(-7, 2) = -7 - (-4 * 2) = 1.
 */
fun floorModL(a: Long, b: Long): Long = a - floorDivL(a, b) * b

fun isLeapYear(y: Int): Boolean =
    (y % 4 == 0 && y % 100 != 0) || y % 400 == 0

fun daysInMonth(y: Int, m: Int): Int = when (m) {
    4, 6, 9, 11 -> 30
    2 -> if (isLeapYear(y)) 29 else 28
    else -> 31
}

/**
 * Shifts January and February into the previous year so years start in March and the leap day
 * falls last, then counts 400-year eras of 146097 days; subtracting 719468 puts 1970-01-01 at day
 * 0.
 */
internal fun daysFromCivil(y0: Int, m: Int, d: Int): Long {
    val y = (if (m <= 2) y0 - 1 else y0).toLong()
    val era = floorDivL(y, 400L)
    val yoe = y - era * 400 // 0..399
    // Maps March to 0 and February to 11; for example, January gives (153*10+2)/5 = 306.
    val doy = (153 * ((m + 9) % 12) + 2) / 5 + d - 1 // 0..365
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy // 0..146096
    return era * 146097 + doe - 719468
}

internal fun civilFromDays(z0: Long): CoreDate {
    val z = z0 + 719468
    val era = floorDivL(z, 146097L)
    val doe = z - era * 146097 // 0..146096
    // Removes the leap days counted so far, so dividing by 365 yields the year within the era.
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365 // 0..399
    val y = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100) // 0..365
    val mp = (5 * doy + 2) / 153 // 0..11
    val d = (doy - (153 * mp + 2) / 5 + 1).toInt() // 1..31
    val m = (if (mp < 10) mp + 3 else mp - 9).toInt() // 1..12
    // Values of mp 10 and 11 are January and February, which belong to the following calendar
    // year.
    return CoreDate((y + if (m <= 2) 1 else 0).toInt(), m, d)
}

// ISO 8601 dates and instants:
// date THH:MM:SS[.fraction] (Z | ±HH[[:]MM])
internal val ISO_DATE = Regex("""(\d{4})-(\d{2})-(\d{2})""")
/**
 * Groups 1-3 hold the date, 4-6 the time, 7 the optional fraction and 8 the zone designator.
 */
private val ISO_INSTANT = Regex(
    """(\d{4})-(\d{2})-(\d{2})""" +
    """T(\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,9}))?""" +
    """(Z|z|[+-]\d{2}(?::?\d{2})?)""",
)

val MONTH_SHORT = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
val MONTH_LONG = listOf(
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December",
)
val DOW_SHORT = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

fun coreAt(epochMs: Long, zone: CoreZone): CoreDateTime {
    val local = epochMs + zone.offsetMs(epochMs)
    // Floor division keeps instants before 1970 on the previous day: with UTC, epochMs=-1 gives
    // d=-1 and sod=86399, which is 23:59:59.
    val d = floorDivL(local, DAY_MS)
    val sod = ((local - d * DAY_MS) / 1000).toInt()
    return CoreDateTime(civilFromDays(d), sod / 3600, (sod / 60) % 60, sod % 60)
}

fun coreDate(epochMs: Long, zone: CoreZone): CoreDate = coreAt(epochMs, zone).date

/** Local wall-clock ms in [zone] → epoch ms, probing the zone's offsets 14 hours
 *  on either side. Inside a gap it falls back to the earlier offset. */
fun localToEpochMs(localMs: Long, zone: CoreZone): Long {
    val o1 = zone.offsetMs(localMs - 14 * 3_600_000L) // offset 14 h before
    val o2 = zone.offsetMs(localMs + 14 * 3_600_000L) // offset 14 h after
    val cand = localMs - o1
    if (o1 == o2) return cand // no discontinuity nearby
    // Keeps cand when the offset it actually gets is o1; otherwise the later offset o2 is tried.
    if (zone.offsetMs(cand) == o1) return cand // cand lies on o1's side
    val cand2 = localMs - o2 // else cand is in (or past) a spring-forward gap
    if (zone.offsetMs(cand2) == o2) return cand2
    return cand // spring gap: best effort
}

/** Absolute epoch ms for an offset-qualified ISO-8601 instant.
 *  A leap second 60 clamps to 59; malformed input throws IllegalArgumentException. */
fun parseIsoInstantMs(s: String): Long {
    val m = ISO_INSTANT.matchEntire(s.trim()) ?: throw IllegalArgumentException("Bad instant: $s")
    val date = CoreDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
    val hh = m.groupValues[4].toInt(); val mi = m.groupValues[5].toInt(); var se = m.groupValues[6].toInt()
    if (hh !in 0..23 || mi !in 0..59 || se !in 0..60) throw IllegalArgumentException("Bad instant: $s")
    if (se == 60) se = 59 // leap second clamps to :59
    val fracDigits = m.groupValues[7]
    val milli = if (fracDigits.isEmpty()) 0 else {
        // "5" pads to "500000000" and gives 500 ms; digits past the third are truncated, not
        // rounded.
        fracDigits.padEnd(9, '0').substring(0, 3).toInt() // first three fraction digits as millis
    }
    val zone = m.groupValues[8]
    val offSec = if (zone == "Z" || zone == "z") 0 else {
        val sign = if (zone[0] == '-') -1 else 1
        val body = zone.substring(1).replace(":", "")
        // For "+05:30", body is "0530", giving 5*3600 + 30*60 = 19800 seconds.
        val oh = body.substring(0, 2).toInt()
        val om = if (body.length >= 4) body.substring(2, 4).toInt() else 0
        // Offsets beyond 18 hours or 59 minutes are rejected.
        if (oh > 18 || om > 59) throw IllegalArgumentException("Bad offset: $s")
        sign * (oh * 3600 + om * 60)
    }
    val dayDelta = date.toEpochDay()
    val sod = hh * 3600L + mi * 60L + se
    // For 1970-01-01T01:00:00+01:00 this is 3600000, and subtracting the offset gives 0.
    val utcMs = dayDelta * DAY_MS + sod * 1000L + milli
    // Subtract the offset to get UTC.
    return utcMs - offSec * 1000L
}

/**
 * Only IllegalArgumentException is turned into null; null and blank input also give null.
 */
fun parseIsoInstantMsOrNull(s: String?): Long? =
    if (s.isNullOrBlank()) null else try { parseIsoInstantMs(s) } catch (_: IllegalArgumentException) { null }

/**
 * Months run 1..12 and weekdays 1..7 with 1 as Monday; other values make the list lookup throw.
 */
fun monthShort(month: Int) = MONTH_SHORT[month - 1]
fun dowShort(dayOfWeek: Int) = DOW_SHORT[dayOfWeek - 1]
@JvmName("monthShortOf") fun Int.monthShort() = monthShort(this)
@JvmName("dowShortOf") fun Int.dowShort() = dowShort(this)
/**
 * Pads to at least two digits without truncating: 5 gives "05" and 123 stays "123".
 */
fun two(n: Int) = n.toString().padStart(2, '0')
fun hhmm(t: CoreDateTime) = "${two(t.hour)}:${two(t.minute)}"

fun fmtDate(t: CoreDateTime, pattern: String): String {
    val out = StringBuilder()
    var i = 0
    while (i < pattern.length) {
        val c = pattern[i]
        var j = i
        // Measures the run of identical characters so the run length n selects the field width.
        while (j < pattern.length && pattern[j] == c) j++
        val n = j - i
        // Non-letters are copied verbatim; there is no quoting, so any letter meant as literal
        // text throws below.
        if (!c.isLetter()) { out.append(pattern, i, j); i = j; continue }
        when (c) {
            'y' -> out.append(if (n == 2) two(t.year % 100) else t.year.toString())
            'M' -> out.append(
                when {
                    n == 1 -> t.monthValue.toString()
                    n == 2 -> two(t.monthValue)
                    // "MMM" gives the short month name; four or more Ms give the full name.
                    n == 3 -> monthShort(t.monthValue)
                    else -> MONTH_LONG[t.monthValue - 1]
                },
            )
            'd' -> out.append(if (n >= 2) two(t.dayOfMonth) else t.dayOfMonth.toString())
            'E' -> out.append(dowShort(t.dayOfWeek))
            'H' -> out.append(if (n >= 2) two(t.hour) else t.hour.toString())
            'm' -> out.append(if (n >= 2) two(t.minute) else t.minute.toString())
            's' -> out.append(if (n >= 2) two(t.second) else t.second.toString())
            else -> throw IllegalArgumentException("Pattern letter $c")
        }
        i = j
    }
    return out.toString()
}

/**
 * Formats the date at midnight, so H, m and s print zeros.
 */
fun fmtDate(d: CoreDate, pattern: String) =
    fmtDate(CoreDateTime(d, 0, 0, 0), pattern)
