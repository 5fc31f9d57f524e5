package com.zenvotor.app.core

/**
 * Tunables for the lab witness gate: [tilePx] is the tile edge in px,
 * [diffThresh] the change threshold, and [footprint3] / [residualFracGlobal]
 * optional overrides.
 */
class LabWitnessOptions(
    val tilePx: Int = 32,
    val diffThresh: Int = 12,
    val footprint3: Double? = null,
    val residualFracGlobal: Double? = null,
)
