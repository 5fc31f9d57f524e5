package com.zenvotor.app.core

/** The places document with its country, month and total summaries. */
data class MapPlacesDoc(
    val generatedAt: String?,
    val places: List<MapPlace>,
    val countries: List<MapCountry>,
    val months: List<MapMonth>,
    val totals: MapTotals,
)
