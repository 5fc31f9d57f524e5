package com.zenvotor.app.core

/** Grid geometry: the latitude and longitude lines. */
data class MapGrid(val lats: List<Double>, val lngs: List<Double>)
