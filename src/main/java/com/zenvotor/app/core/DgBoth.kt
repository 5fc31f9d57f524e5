package com.zenvotor.app.core

/** A detection with its departure mask, the older departure and a bounding box. */
internal class DgBoth(
    val det: LabDetect,
    val mask: LabDepartureMask,
    val old: LabDeparture,
    val bbox: IntArray,
)
