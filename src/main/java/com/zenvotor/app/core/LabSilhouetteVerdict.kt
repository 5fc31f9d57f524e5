package com.zenvotor.app.core

/**
 * Silhouette verdict + diagnostic fields. Extends [LabGoneVerdict] so it stays
 * assignable where a gone verdict is expected.
 */
class LabSilhouetteVerdict(
    verdict: LabSlotVerdict,
    goneFrac: Double?,
    n: Int,
    val g: Double,
    val foreignBand: Double,
    val foreignRing: Double,
    val dx: Int,
    val dy: Int,
    val fallback: Boolean,
    val a: Double,
    val b: Double,
    val reason: String,
) : LabGoneVerdict(verdict, goneFrac, n)
