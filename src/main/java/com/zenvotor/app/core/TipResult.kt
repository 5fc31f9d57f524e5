package com.zenvotor.app.core

/**
 * Diagnostic defaults are 0, so unrecorded reads like a genuine zero.
 */
data class TipResult(
    val tips: List<Tip>,
    val tensorMs: Long,
    val runMs: Long,
    val parseMs: Long,
    val droppedByNms: Int,
    /** Diagnosewerte für die Telemetrie; 0 wenn nicht erfasst. */
    val weak: Int = 0,
    val raw: Int = 0,
    val farConf: Float = 0f,
)
