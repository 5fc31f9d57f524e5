package com.zenvotor.app.core

/** Status + metrics of one ring fit. */
class RingFitResult(
    val ok: Boolean,
    /** The corrected H; may be `null`. */
    val h: DoubleArray?,
    val dblStdMm: Double,
    val nCleanAz: Int,
    val nCleanTrebleAz: Int,
    val trebleStdMm: Double,
    val reprojPx: Double,
    /** fit residuals [mm] */
    val residualsMm: DoubleArray,
    val angular: List<AngularAtRadius>?,
    val affine: RingAffine?,
    val reason: String,
)
