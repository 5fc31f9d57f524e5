package com.zenvotor.app.core

/** A latitude/longitude bounding box. */
data class MapBounds(val minLat: Double, val maxLat: Double, val minLng: Double, val maxLng: Double)
