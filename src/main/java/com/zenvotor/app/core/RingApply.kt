package com.zenvotor.app.core

/** A homography ready to apply, with the correction behind it and a reason. */
class RingApply(
    val h: DoubleArray,
    /** The correction applied to [h], or `null` when there is none. */
    val aff: AffineCorrection?,
    val why: String,
)
