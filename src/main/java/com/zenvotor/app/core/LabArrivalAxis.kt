/*
 * Six read-only doubles in a plain class, so instances compare by identity.
 */
package com.zenvotor.app.core

class LabArrivalAxis(
    val cxNorm: Double,
    val cyNorm: Double,
    val angleDeg: Double,
    val majorPx: Double,
    val minorPx: Double,
    val areaPx: Double
)
