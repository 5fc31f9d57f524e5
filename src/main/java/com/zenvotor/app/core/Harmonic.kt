package com.zenvotor.app.core

/** One harmonic of a radial profile: amplitude, phase in degrees, and the fraction of profile
 *  variance it explains. */
data class Harmonic(val amp: Double, val phaseDeg: Double, val fracVar: Double)
