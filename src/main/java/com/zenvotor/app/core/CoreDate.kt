/*
 * Represents a calendar date as year, month and day fields, and does its arithmetic by converting
 * to an epoch-day count and back: plusDays and minusDays go through toEpochDay and ofEpochDay, and
 * ordering compares epoch days. The public constructor accepts any numbers, while of, parse and
 * withDayOfMonth reject a month outside 1..12 or a day past the month's length. parseOrNull wraps
 * parse and turns a malformed or invalid string into null.
 */
package com.zenvotor.app.core

/** Calendar date, a minimal subset of java.time.LocalDate. */
public class CoreDate(
    public val year: Int,
    /** 1..12 */
    public val month: Int,
    /** 1..31 */
    public val day: Int,
) : Comparable<CoreDate> {
    /** java.time ISO numbering: 1 = Monday .. 7 = Sunday. */
    public val dayOfWeek: Int get() = floorModL(toEpochDay() + 3, 7).toInt() + 1
    public val monthValue: Int get() = month
    public val dayOfMonth: Int get() = day

    public fun toEpochDay(): Long = daysFromCivil(year, month, day)

    /**
     * The result comes from ofEpochDay, so a negative n moves backward and month or year rollover
     * needs no special case.
     */
    public fun plusDays(n: Long): CoreDate = ofEpochDay(toEpochDay() + n)

    public fun minusDays(n: Long): CoreDate = ofEpochDay(toEpochDay() - n)

    public fun isAfter(o: CoreDate): Boolean = this > o

    public fun isBefore(o: CoreDate): Boolean = this < o

    public fun lengthOfMonth(): Int = daysInMonth(year, month)

    /**
     * Goes through of, so it throws IllegalArgumentException when d is past this month's length,
     * such as 31 in April.
     */
    public fun withDayOfMonth(d: Int): CoreDate = of(year, month, d)

    /** Local-midnight instant in [zone][com.zenvotor.app.core.CoreZone]. */
    public fun startOfDayMs(zone: CoreZone): Long = localToEpochMs(toEpochDay() * 86_400_000L, zone)

    /**
     * Orders by epoch day, which agrees with equals for dates built through of.
     */
    override fun compareTo(other: CoreDate): Int = toEpochDay().compareTo(other.toEpochDay())

    override fun equals(other: Any?): Boolean = other is CoreDate && other.year == year && other.month == month && other.day == day
    override fun hashCode(): Int = (year * 12 + month) * 31 + day
    /**
     * Years 0..9999 pad to four digits, so year 5, month 3, day 7 prints "0005-03-07"; other years
     * print unpadded.
     */
    override fun toString(): String =
        "${if (year in 0..9999) year.toString().padStart(4, '0') else year.toString()}-" +
            "${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"

    public companion object {
        public fun of(year: Int, month: Int, day: Int): CoreDate {
            require(month in 1..12 && day in 1..daysInMonth(year, month)) { "Invalid date $year-$month-$day" }
            return CoreDate(year, month, day)
        }

        public fun ofEpochDay(days: Long): CoreDate = civilFromDays(days)

        /** ISO yyyy-MM-dd; throws IllegalArgumentException on a bad string or an invalid date. */
        public fun parse(s: String): CoreDate {
            val m = ISO_DATE.matchEntire(s) ?: throw IllegalArgumentException("Bad date: $s")
            // A NumberFormatException from toInt is an IllegalArgumentException, so parseOrNull
            // also turns it into null.
            return of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
        }

        /**
         * A null string yields null without parsing.
         */
        public fun parseOrNull(s: String?): CoreDate? = s?.let {
            try {
                parse(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
