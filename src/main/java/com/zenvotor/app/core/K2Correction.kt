package com.zenvotor.app.core

/** Coefficients [a2] and [b2] of a second-order radial correction. */
data class K2Correction(val a2: Double, val b2: Double)
