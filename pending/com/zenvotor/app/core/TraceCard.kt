package com.zenvotor.app.core

/**
 * One card of The Trace: the data the view draws. Pure data, no UI types.
 */
data class TraceCard(
    // Small label above the hero value.
    val kicker: String,
    // The value the card stands on.
    val hero: String,
    // What the hero value means.
    val heroLabel: String,
    val facts: List<TraceFact>,
    // Line introducing the card's subject, e.g. the opponent's name.
    val subject: String?,
    // Both parties stand on the card; false for a solo read.
    val twoSided: Boolean = false,
)
