package com.zenvotor.app.core

/**
 * Calibrazione board: omografia [h], rotazione [phi], dimensioni del frame di
 * calibrazione [whW]×[whH] e correzioni opzionali [k2] e [aff] (null = assenti).
 */
class LabCalib(
    val h: DoubleArray,
    val phi: Double,
    val whW: Double,
    val whH: Double,
    val k2: K2Correction? = null,
    val aff: AffineCorrection? = null,
)
