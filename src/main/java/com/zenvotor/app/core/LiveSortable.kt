package com.zenvotor.app.core

/**
 * The raw fields the event directory sorts/filters on, independent of any UI model.
 */
data class LiveSortable(
    val name: String?,
    val startMs: Long?,
    val eventAverage: Double?,
    val playerCount: Int?,
    val countryName: String?,
    val brand: String?,
    val club: String?,
    val city: String?,
)
