package com.zenvotor.app.core

/**
 * Asse del corpo della freccia: esito [ok] (con [reason] se fallito), estremi
 * [flightPt]/[needlePt] e quantità diagnostiche.
 */
class LabBodyAxis(
    val ok: Boolean,
    val reason: String? = null,
    val flightPt: DoubleArray? = null,
    val needlePt: DoubleArray? = null,
    val elong: Double? = null,
    val flightFrac: Double? = null,
    val frLo: Double? = null,
    val frHi: Double? = null,
)
