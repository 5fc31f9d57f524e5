package com.zenvotor.app.core

/** Map totals: places, countries, events and players. */
data class MapTotals(val places: Int, val countries: Int, val events: Int, val players: Int)
