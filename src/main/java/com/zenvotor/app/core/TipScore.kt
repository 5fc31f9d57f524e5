package com.zenvotor.app.core

/** Wert einer detektierten Spitze: Punktzahl + Feld-Label + Board-mm. */
data class TipScore(
    val points: Int,
    val label: String,
    val boardMmX: Double,
    val boardMmY: Double,
)
