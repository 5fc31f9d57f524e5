package com.zenvotor.app.core

/** Ein detektierter Dartpfeil (nach NMS) inkl. Feature-Konfidenzen. */
data class Tip(
    val x: Double,
    val y: Double,
    val conf: Float,
    val kptConf: Float,
)
