package com.zenvotor.app.core

// Pure sorting and search helpers for live event lists.

/** Sort options: key to display label. */
val LIVE_SORTS: List<Pair<String, String>> = listOf(
    "newest" to "Newest",
    "avg" to "Average",
    "players" to "Players",
    "country" to "Country",
)

/** Null aggregates sort last in descending order. */
private fun sortNum(v: Double?): Double = v ?: Double.NEGATIVE_INFINITY

/** Folds the name (see [foldPlayerName]) and trims it. */
private fun norm(s: String): String =
    foldPlayerName(s).trim()

/** 'newest' (start desc), 'avg' (eventAverage desc),
 *  'players' (playerCount desc), 'country' (country asc, then avg desc).
 *  Stable: ties keep input order. `of` projects each row to its sort fields. */
fun <T> sortLiveEvents(
    rows: List<T>,
    sort: String,
    of: (T) -> LiveSortable,
): List<T> {
    // Pairing each row with its input index makes equal rows keep their input order.
    return rows.mapIndexed { i, row -> i to row }
        .sortedWith { a, b ->
            val (ia, ra) = a
            val (ib, rb) = b
            // Projection runs on every comparison, so it should stay cheap.
            val sa = of(ra)
            val sb = of(rb)
            // Any unrecognised key falls through to 'newest'; a missing startMs sorts last.
            val cmp = when (sort) {
                "country" -> {
                    val c = (sa.countryName ?: "\uFFFF")
                        .compareTo(sb.countryName ?: "\uFFFF")
                    if (c != 0) {
                        c
                    } else {
                        -sortNum(sa.eventAverage).compareTo(sortNum(sb.eventAverage))
                    }
                }
                "avg" -> -sortNum(sa.eventAverage).compareTo(sortNum(sb.eventAverage))
                "players" -> -sortNum(sa.playerCount?.toDouble())
                    .compareTo(sortNum(sb.playerCount?.toDouble()))
                else -> -((sa.startMs ?: Long.MIN_VALUE).toDouble().compareTo((sb.startMs ?: Long.MIN_VALUE).toDouble()))
            }
            if (cmp != 0) cmp else ia.compareTo(ib) // stable tie-break
        }
        .map { it.second }
}

/** Local folded substring filter over name/brand/club/city. */
fun <T> searchLiveEvents(rows: List<T>, q: String, of: (T) -> LiveSortable): List<T> {
    val needle = norm(q)
    // A blank or whitespace-only query returns the input list unchanged.
    if (needle.isEmpty()) return rows
    return rows.filter { row ->
        val s = of(row)
        // Null fields never match; fields and query are folded and trimmed the same way.
        listOf(s.name, s.brand, s.club, s.city)
            .any { it?.let { v -> norm(v).contains(needle) } ?: false }
    }
}
