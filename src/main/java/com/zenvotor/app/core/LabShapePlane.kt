/*
 * Pairs mask and sat LabGray planes with Double ox, oy and scale.
 */
package com.zenvotor.app.core

class LabShapePlane(
    val mask: LabGray,
    val sat: LabGray,
    val ox: Double,
    val oy: Double,
    val scale: Double,
)
