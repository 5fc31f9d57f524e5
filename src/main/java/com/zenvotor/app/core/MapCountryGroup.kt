package com.zenvotor.app.core

/** The places within one country. */
data class MapCountryGroup(val countryCode: String?, val places: List<MapPlace>) {
    /**
     * Recomputed on every read; zero when places is empty.
     */
    val events: Int get() = places.sumOf { it.events }
}
