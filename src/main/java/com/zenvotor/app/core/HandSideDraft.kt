package com.zenvotor.app.core

/** Editable stats for one side, kept as the raw typed strings. */
class HandSideDraft(
    var average: String = "",
    var tons100: String = "",
    var tons140: String = "",
    var tons180: String = "",
    var highestCheckout: String = "",
    var bestLegDarts: String = "",
) {
    /**
     * Blank strings count as empty, so spaces alone do not make a side filled.
     */
    val isEmpty: Boolean
        get() = listOf(average, tons100, tons140, tons180, highestCheckout, bestLegDarts).all { it.isBlank() }

    /** True when the average parses to a positive number. */
    fun hasAverage(): Boolean = (average.toDoubleOrNull() ?: 0.0) > 0.0

    /**
     * Compares raw strings, so whitespace differences count here, unlike in isEmpty.
     */
    fun same(o: HandSideDraft): Boolean =
        average == o.average && tons100 == o.tons100 && tons140 == o.tons140 && tons180 == o.tons180 &&
            highestCheckout == o.highestCheckout && bestLegDarts == o.bestLegDarts
}
