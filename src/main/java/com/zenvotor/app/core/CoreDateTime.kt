/*
 * Pairs a CoreDate with an unchecked hour, minute and second, reading year, month, day and weekday
 * from the date.
 */
package com.zenvotor.app.core

/** Local date-time (date + wall-clock), without offset or zone. */
public class CoreDateTime(
    public val date: CoreDate,
    public val hour: Int,
    public val minute: Int,
    public val second: Int,
) {
    public val year: Int get() = date.year
    public val monthValue: Int get() = date.month
    public val dayOfMonth: Int get() = date.day
    public val dayOfWeek: Int get() = date.dayOfWeek

    public fun toLocalDate(): CoreDate = date

    /**
     * Seconds are dropped, so 09:07:30 on 2024-03-05 prints "2024-03-05 09:07".
     */
    override fun toString(): String =
        "$date ${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
}
