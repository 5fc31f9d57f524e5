package com.zenvotor.app.core

// The printable band of the shield, in percent of its size.
data class ShieldBand(
    val topPct: Double,        // first printable row
    val bottomPct: Double,     // last printable row
    val sideInsetPct: Double,  // side inset across the band
    val mayEnterTaper: Boolean = false,  // whether printing may enter the tapered area
)
