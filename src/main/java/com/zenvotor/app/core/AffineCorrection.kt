package com.zenvotor.app.core

/** A rotation in degrees plus an x/y correction. */
data class AffineCorrection(
    val thetaRotDeg: Double,
    val ex: Double,
    val ey: Double
)
