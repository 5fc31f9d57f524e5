package com.zenvotor.app.core

/**
 * Reference answers of the pixel gate (labPixelsGate): the TypeScript lab's case name and its
 * serialised result, in the order of labPixelCases(). The lab's recorded answers are not part of
 * this program, so the list is empty and the gate reports the case count as not matching.
 */
object LabGateExpect {
    val pixels: List<Pair<String, String>> = emptyList()
}
