package com.zenvotor.app.core

/** A stuck dart as drawn in a scene: where the tip sits and where the shaft sticks off to. */
internal class GDart(
    val tx: Double, val ty: Double, val dx: Double, val dy: Double,
    val lo: Boolean = false,
)
