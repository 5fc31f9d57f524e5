package com.zenvotor.app.core

/**
 * Per-country rollup for the world map: places, events and players in one country.
 */
data class MapCountry(
    val countryCode: String,
    val places: Int,
    val events: Int,
    val players: Int,
)
