package com.zenvotor.app.core

/** One dart: tip (tx, ty), offset (dx, dy) and flight radius. */
internal class DgDart(
    val tx: Double,
    val ty: Double,
    val dx: Double,
    val dy: Double,
    val flightR: Double,
)
