package com.zenvotor.app.core

/**
 * Valore di un dart: [segment], [multiplier] e posizione [boardMmX]/[boardMmY]
 * in mm board.
 */
class LabDartValue(
    val segment: Int, val multiplier: Int, val boardMmX: Double, val boardMmY: Double,
)
