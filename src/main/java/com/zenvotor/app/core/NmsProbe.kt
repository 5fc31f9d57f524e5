package com.zenvotor.app.core

/**
 * Dev probe readout: raw and dropped counts, the farthest dropped distance in px
 * (null when nothing dropped) and the radius in px.
 */
data class NmsProbe(
    val raw: Int,
    val dropped: Int,
    val farthestDroppedPx: Double?,
    val radiusPx: Double,
)
