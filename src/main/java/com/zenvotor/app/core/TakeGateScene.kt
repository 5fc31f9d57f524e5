package com.zenvotor.app.core

// ═════════════════════════════════════════════════════════════════════════════
//  TAKE-GATE-SZENE — reine Daten-Palette der Szene.
// ═════════════════════════════════════════════════════════════════════════════

/** Eine Takegate-Szene: Farben in LabGray plus Spitzen als IntArrays. */
internal class TakeGateScene(
    val e: LabGray,
    val a: List<LabGray>,
    val cores: List<LabGray>,
    val halos: List<LabGray>,
    val tips: List<IntArray>,
)
