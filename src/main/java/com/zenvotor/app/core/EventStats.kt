/*
 * EVENT_STAT_COLUMNS gives each column its values key, label and format. nextStatSort advances a
 * header's sort state, sortStatRows orders rows by it, and formatStat renders each cell.
 * statTableHeight and statScrollRange size the scrolling table, and isMyStatRow marks the viewer's
 * row.
 */
package com.zenvotor.app.core

/**
 * The event stat table: its 19 columns, the one-column sort rule, the cell
 * formatter (em dash for absent), and the fixed-height scrolling table's
 * height + scroll-range math.
 */

/**
 * The 19 stat columns in display order. KEYS are the keys of
 * [EventStatRow.values]. Rate columns — MW%, LW%, CO% — are 0–1 fractions
 * the formatter shows as a percentage. L+/- renders as a signed integer.
 */
val EVENT_STAT_COLUMNS: List<StatColumn> = listOf(
    StatColumn("matchesPlayed", "MP", StatFormat.INT),
    StatColumn("matchesWon", "MW", StatFormat.INT),
    StatColumn("matchesWinRate", "MW%", StatFormat.PERCENT),
    StatColumn("legsPlayed", "LP", StatFormat.INT),
    StatColumn("legsWon", "LW", StatFormat.INT),
    StatColumn("legsDiff", "L+/-", StatFormat.SIGNED),
    StatColumn("legsWinRate", "LW%", StatFormat.PERCENT),
    StatColumn("threeDartAverage", "AVG", StatFormat.FLOAT2),
    StatColumn("firstNineAverage", "F9", StatFormat.FLOAT2),
    StatColumn("mpr", "MPR", StatFormat.FLOAT2),
    StatColumn("checkoutRate", "CO%", StatFormat.PERCENT),
    StatColumn("tons100", "100+", StatFormat.INT),
    StatColumn("tons140", "140+", StatFormat.INT),
    StatColumn("visitsGe170", "170+", StatFormat.INT),
    StatColumn("tons180", "180s", StatFormat.INT),
    StatColumn("highestCheckout", "High CO", StatFormat.INT),
    StatColumn("finishesGe100", "100+ CO", StatFormat.INT),
    // Best-leg darts is a minimum, so a LOWER number is better; invert=true
    // makes the fewest darts sort best.
    StatColumn("bestLegDartsWon", "Best", StatFormat.INT, invert = true),
    StatColumn("totalDarts", "TD", StatFormat.INT),
)

/**
 * One click on a sortable header: descending, then ascending, then no sort —
 * a third click on the active column clears (returns null). A click on a
 * different column starts it descending.
 */
fun nextStatSort(prev: StatSort?, key: String): StatSort? = when {
    // Example: clicks on "mpr" from no sort go desc, then asc, then null, then desc again.
    // Switching to another key always restarts at descending, whatever the old direction was.
    prev == null || prev.key != key -> StatSort(key, desc = true)
    prev.desc -> StatSort(key, desc = false)
    else -> null
}

/**
 * Order stat rows by [sort] over [columns] ([EVENT_STAT_COLUMNS] by default).
 * A null sort, or a sort key not present in [columns], is a no-op. Direction
 * follows the column's [StatColumn.invert]: an inverted column flips the
 * requested direction. Rows without a value always go last.
 */
fun sortStatRows(rows: List<EventStatRow>, sort: StatSort?, columns: List<StatColumn> = EVENT_STAT_COLUMNS): List<EventStatRow> {
    val s = sort ?: return rows
    // An unknown key returns the very list passed in, not a sorted copy.
    val col = columns.firstOrNull { it.key == s.key } ?: return rows
    // Ascending when the requested direction and the column's flip agree.
    val ascBestFirst = s.desc == col.invert
    // Example: MW% requested desc with invert false gives factor -1, so 0.8 comes before 0.5. Best
    // requested desc with invert true gives factor 1, so 12 darts comes before 15.
    val dirFactor = if (ascBestFirst) 1 else -1
    // Ties keep the input order via the original index.
    val idx = rows.indices.toList()
    return idx
        .sortedWith { a, b ->
            val av = rows[a].values[col.key]
            val bv = rows[b].values[col.key]
            when {
                // Missing values drop to the BOTTOM, ignoring the direction.
                av == null && bv == null -> a - b
                // These branches sit outside the dirFactor multiply, so a missing value loses to
                // any present one in either direction.
                av == null -> 1
                bv == null -> -1
                else -> {
                    val cmp = (av.compareTo(bv)) * dirFactor
                    // Example: two rows both on 60.00 AVG keep their input order.
                    if (cmp != 0) cmp else a - b
                }
            }
        }
        .map { rows[it] }
}

/**
 * Cell text for a stat: [StatFormat.INT] → the rounded whole count;
 * [StatFormat.FLOAT2] → 2dp; [StatFormat.PERCENT] → × 100 at 1dp + %;
 * [StatFormat.SIGNED] → rounded with a "+" on positives. An absent (null)
 * or NaN value → em dash.
 */
fun formatStat(v: Double?, f: StatFormat): String {
    // NaN is screened here along with null, so no format branch below ever receives it.
    if (v == null || v.isNaN()) return "—"
    return when (f) {
        StatFormat.INT -> jround(v).toString()
        StatFormat.FLOAT2 -> coreFormat("%.2f", v)
        // Example: 0.456 becomes 45.6 before formatting with one decimal and a literal percent
        // sign.
        StatFormat.PERCENT -> coreFormat("%.1f%%", v * 100)
        // Only results above zero gain a plus: 3 prints +3, zero prints bare and negatives keep
        // their own minus.
        StatFormat.SIGNED -> jround(v).let { if (it > 0) "+$it" else "$it" }
    }
}

/**
 * The fixed-height scrolling stat table's height: a 40 header row plus 44
 * per body row, counting at least one and at most eight rows.
 */
fun statTableHeight(rows: Int): Double {
    // Example: 0 rows counts as 1, giving 84; 3 rows give 172; 20 rows cap at 8, giving 392.
    val displayedRows = rows.coerceIn(1, 8)
    val rowH = 44.0
    val headerH = 40.0
    return headerH + displayedRows * rowH
}

/**
 * The scroll range of a fixed-height scrolling stat table: content −
 * viewport, floored at zero.
 */
fun statScrollRange(content: Double, viewport: Double): Double = (content - viewport).coerceAtLeast(0.0)

/**
 * True when a standings row IS the viewer — its userId equals the viewer's
 * userId. A null or blank row userId is never the viewer.
 */
fun isMyStatRow(rowUserId: String?, myUserId: String?): Boolean = !rowUserId.isNullOrBlank() && rowUserId == myUserId
