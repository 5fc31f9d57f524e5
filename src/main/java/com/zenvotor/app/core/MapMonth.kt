package com.zenvotor.app.core

/** Monthly counts of new places, events and players. */
data class MapMonth(val month: String, val newPlaces: Int, val events: Int, val players: Int)
