package com.zenvotor.app.core

/** Affine ring correction and the fit metrics after applying it. */
data class RingAffine(
    /** rotation [deg] */
    val thetaRotDeg: Double,
    /** stretch factor */
    val e: Double,
    /** orientation of the stretch [deg] */
    val axisDeg: Double,
    val ex: Double,
    val ey: Double,
    val dblStdMmAfter: Double,
    val trebleStdMmAfter: Double,
    val angMeanDegAfter: Double,
    val radialK2AmpMmAfter: Double,
    val angK2AmpDegAfter: Double,
)
