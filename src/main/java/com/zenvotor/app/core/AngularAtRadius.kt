package com.zenvotor.app.core

/**
 * Wire angle fit at one radius: mean angle, per-wire residuals and two harmonic terms.
 * Distances in mm, angles in degrees.
 */
class AngularAtRadius(
    val radiusMm: Double,
    val nCleanWires: Int,
    val meanDeg: Double,
    val residualsDeg: DoubleArray,
    val k1: Harmonic,
    val k2: Harmonic
)
