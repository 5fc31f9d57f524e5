package com.zenvotor.app.core

/**
 * One tournament's night-card data.
 *
 * [placeLabel]/[placeOf] is the player's rank, or null when they have no placed
 * rank (the subline then shows just the event name). Use the top-level
 * [nightCardAvg]/[nightCardDelta]/[nightCardSubline]/[nightCardFacts] to format.
 */
data class NightCardData(
    val tournamentId: String,
    val eventName: String?,
    val atIso: String,
    val hostName: String?,
    val playerName: String,
    val ready: Boolean,
    val placeLabel: String?,
    val placeOf: Int,
    val average: Double?,
    val usualAverage: Double?,
    val count180: Int,
    val highestCheckout: Int?,
    val bestLegDarts: Int?,
    val matchesWon: Int,
    val matchesLost: Int,
    val legsWon: Int,
    val legsLost: Int,
    val matches: List<NightCardMatch>,
)
