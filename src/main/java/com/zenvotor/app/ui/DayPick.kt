/*
 * Holds an optional chosen day as an ISO date string, formats it for display and opens the
 * platform date dialog to change it. Picking a day stores the new string and then calls onChange.
 */
package com.zenvotor.app.ui

import android.app.DatePickerDialog
import android.content.Context
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Optional day picker over the native DatePickerDialog. */
internal class DayPick(private val ctx: Context, private val onChange: () -> Unit) {
    var iso: String? = null // YYYY-MM-DD, local
    var minToday = false

    /**
     * If the stored string cannot be parsed, the label shows it raw rather than failing. With no
     * date stored, it shows the placeholder.
     */
    fun label(): String =
        iso?.let { try { DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US).format(LocalDate.parse(it)) } catch (e: Throwable) { it } }
            ?: "Pick a date (optional)"

    fun open() {
        val cur = try { iso?.let { LocalDate.parse(it) } } catch (e: Throwable) { null } ?: LocalDate.now()
        // DatePickerDialog counts months from 0 while LocalDate counts from 1, hence m + 1 here
        // and monthValue - 1 below. For example, a pick of March arrives as m = 2 and is stored as
        // "-03-".
        val dlg = DatePickerDialog(ctx, { _, y, m, d -> iso = String.format(Locale.ROOT, "%04d-%02d-%02d", y, m + 1, d); onChange() },
            cur.year, cur.monthValue - 1, cur.dayOfMonth)
        if (minToday) dlg.datePicker.minDate = System.currentTimeMillis() - 1000 // earliest pickable day is today
        dlg.show()
    }
}
