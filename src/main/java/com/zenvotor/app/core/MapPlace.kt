package com.zenvotor.app.core

/** One place on the map. */
data class MapPlace(
    val key: String,
    val kind: String,
    val name: String,
    val address: String?,
    val city: String?,
    val countryCode: String?,
    val lat: Double?,
    val lng: Double?,
    val events: Int,
    val players: Int,
    val firstEventAt: String?,
    val lastEventAt: String?,
    val clubId: String?,
    val organizationId: String?,
    val href: String?,
)
