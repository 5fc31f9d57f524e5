package com.zenvotor.app.core

/**
 * One connected blob from the witness tile diff, with its measurement fields
 * (area, axes, elongation, amplitude, centre and bounding box).
 */
class LabWitnessBlob(
    val area: Int, val major: Double, val minor: Double, val elong: Double,
    val amp: Double, val cx: Double, val cy: Double, val bbox: IntArray,
    val dartLike: Boolean,
)
