package com.zenvotor.app.core

/**
 * Diagnostic detail returned alongside a verdict so callers can see why it was
 * reached. [blobs] is the compact blob list.
 */
class LabWitnessDetail(
    val shift: LabWitnessShift?, val shiftApplied: Boolean,
    val residualFrac: Double, val residualFracGlobal: Double,
    val blobs: List<LabWitnessBlob>,
    val disc: LabDisc,
)
