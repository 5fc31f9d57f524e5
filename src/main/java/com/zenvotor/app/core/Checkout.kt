/*
 * Suggests a darts checkout route for a remaining score. checkoutSuggestion looks the score up in
 * a fixed table. checkoutWithin counts that route's throws, which are separated by " · ", and
 * keeps the route only if it fits the darts left. Otherwise it asks shortestFinish, which tries a
 * direct finisher first and then one set-up dart followed by a finisher. finisher is the shared
 * test for which single dart ends a leg.
 */
package com.zenvotor.app.core

/** Index = Rest (0..170); null = kein Finish. Tabelle = PDC. */
private val PDC_CHECKOUTS: Array<String?> = arrayOf(
    null, null,
    "D1", "1 · D1",
    "D2", "1 · D2",
    "D3", "3 · D2",
    "D4", "1 · D4",
    "D5", "3 · D4",
    "D6", "5 · D4",
    "D7", "7 · D4",
    "D8", "9 · D4",
    "D9", "3 · D8",
    "D10", "5 · D8",
    "D11", "7 · D8",
    "D12", "9 · D8",
    "D13", "11 · D8",
    "D14", "13 · D8",
    "D15", "15 · D8",
    "D16", "1 · D16",
    "D17", "3 · D16",
    "D18", "5 · D16",
    "D19", "7 · D16",
    "D20", "9 · D16",
    "10 · D16", "3 · D20",
    "4 · D20", "13 · D16",
    "6 · D20", "7 · D20",
    "16 · D16", "9 · D20",
    "Bull", "11 · D20",
    "20 · D16", "13 · D20",
    "14 · D20", "15 · D20",
    "16 · D20", "17 · D20",
    "18 · D20", "19 · D20",
    "20 · D20",
    "T15 · D8", "T10 · D16", "T13 · D12",
    "T16 · D8", "T19 · D4", "T10 · D18",
    "T17 · D8", "T20 · D4", "T19 · D6",
    "T20 · D5", "T13 · D16", "T16 · D12",
    "T19 · D8", "T14 · D16", "T17 · D12",
    "T20 · D8", "T19 · D10", "T18 · D12",
    "T13 · D20", "T20 · D10", "T19 · D12",
    "Bull · D16", "T17 · D16", "T20 · D12",
    "T15 · D20", "T18 · D16", "T17 · D18",
    "T20 · D14", "T19 · D16", "T20 · D15",
    "T17 · D20", "T20 · D16", "T19 · D18",
    "T18 · D20", "T19 · D19", "T20 · D18",
    "T19 · D20", "T20 · D19",
    "T19 · 10 · D16", "T20 · D20", "T20 · 9 · D16",
    "T16 · 14 · D20", "T19 · 6 · D20", "T16 · 16 · D20",
    "T20 · 13 · D16", "T20 · 6 · D20", "T19 · 10 · D20",
    "T20 · 16 · D16", "T20 · 17 · D16", "T20 · 10 · D20",
    "T19 · 14 · D20", "T20 · 20 · D16", "T19 · 16 · D20",
    "T20 · 14 · D20", "T20 · 15 · D20", "T20 · 16 · D20",
    "T20 · 17 · D20", "T20 · 18 · D20", "T19 · 12 · Bull",
    "T20 · 20 · D20", "T20 · T11 · D14", "T18 · 18 · Bull",
    "T19 · 16 · Bull", "T20 · 14 · Bull", "25 · T20 · D20",
    "T19 · 19 · Bull", "T20 · 17 · Bull", "18 · T20 · Bull",
    "T19 · T16 · D12", "T20 · 20 · Bull", "T20 · T13 · D16",
    "25 · T19 · Bull", "T20 · T19 · D8", "T20 · T14 · D16",
    "25 · T20 · Bull", "T20 · T20 · D8", "T20 · T19 · D10",
    "T20 · T18 · D12", "T19 · T14 · D20", "T20 · T20 · D10",
    "T20 · T19 · D12", "T20 · T14 · D20", "T20 · T17 · D16",
    "T20 · T20 · D12", "T20 · T15 · D20", "T20 · T18 · D16",
    "T20 · T17 · D18", "T20 · T20 · D14", "T20 · T19 · D16",
    "T20 · T18 · D18", "T20 · T17 · D20", "T20 · T20 · D16",
    "T20 · T19 · D18", "T20 · T18 · D20", "T20 · T19 · D19",
    "T20 · T20 · D18", "T20 · T19 · D20", "T20 · T20 · D19",
    null, "T20 · T20 · D20",
    "T20 · T17 · Bull", null, null,
    "T20 · T18 · Bull", null, null,
    "T20 · T19 · Bull", null, null,
    "T20 · T20 · Bull",
)

/**
 * Only a bull (50) or an even value from 2 to 40, read as a double, counts as finishing; for
 * example 32 gives "D16" and 33 gives null.
 */
private fun finisher(v: Int): String? = when {
    v == 50 -> "Bull"
    v in 2..40 && v % 2 == 0 -> "D${v / 2}"
    else -> null
}

/** Kürzester exakter Weg mit 1-2 Darts. */
private fun shortestFinish(remaining: Int, dartsLeft: Int): String? {
    finisher(remaining)?.let { return it }
    // With one dart left and no direct finisher, there is no route.
    if (dartsLeft < 2) return null
    // Trebles come first, then 25, then singles, so the first match uses the highest-scoring
    // set-up; remaining 100 with two darts hits T20 first, leaving 40, and returns "T20 · D20".
    val steps = buildList {
        for (s in 20 downTo 1) add(s * 3 to "T$s")
        add(25 to "25")
        for (s in 20 downTo 1) add(s to "$s")
    }
    for ((first, firstLabel) in steps) {
        finisher(remaining - first)?.let { return "$firstLabel · $it" }
    }
    // Only routes of one or two darts are searched, so a score needing three darts yields null
    // here.
    return null
}

/** PDC-Finish-Vorschlag für den Rest (2..170), sonst null. */
fun checkoutSuggestion(remaining: Int): String? {
    // This range check keeps the table index in bounds; null entries inside the table are passed
    // through unchanged.
    if (remaining < 2 || remaining > 170) return null
    return PDC_CHECKOUTS[remaining]
}

/**
 * Der PDC-Weg, wenn er in die verbleibenden Darts passt; sonst der
 * kürzeste exakte Weg in 1-2 Darts.
 */
fun checkoutWithin(remaining: Int, dartsLeft: Int): String? {
    if (dartsLeft <= 0) return null
    // If the table has no route, no fallback is tried, even with darts left.
    val pdc = checkoutSuggestion(remaining) ?: return null
    // A three-part route such as "T20 · 20 · D20" splits into 3 pieces, so it is kept only when at
    // least three darts remain.
    if (pdc.split(" · ").size <= dartsLeft) return pdc
    // The fallback can still return null when no two-dart finish exists.
    return shortestFinish(remaining, dartsLeft)
}
