/*
 * Maps longitude and latitude to drawing coordinates, with x measured from minLng and shrunk by
 * cosMid.
 */
package com.zenvotor.app.core

/**
 * Equirectangular projection with a cos(mid-latitude) X scale.
 */
class MapProjection(
    val width: Double,
    val height: Double,
    val scale: Double,
    val cosMid: Double,
    val offsetX: Double,
    val offsetY: Double,
    val bounds: MapBounds,
) {
    fun x(lng: Double): Double =
        offsetX + (lng - bounds.minLng) * cosMid * scale
    /**
     * Measured down from maxLat, so higher latitudes get smaller y.
     */
    fun y(lat: Double): Double =
        offsetY + (bounds.maxLat - lat) * scale
}
