package com.zenvotor.app.core

/** One moment of the board: what's stuck, what's wobbling, and any in-flight dart. */
internal class FrameSpec(
    val darts: List<GDart>,
    val wob: List<Double>,
    val flying: DoubleArray?,
    val hand: Int,
    val light: Int,
)
