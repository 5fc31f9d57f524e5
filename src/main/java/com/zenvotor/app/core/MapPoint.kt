package com.zenvotor.app.core

/** One coordinate-resolved place, ready to draw. */
data class MapPoint(val place: MapPlace, val lat: Double, val lng: Double)
