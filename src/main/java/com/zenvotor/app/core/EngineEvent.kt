/*
 * Defines a closed set of events that an engine can report, so a `when` over EngineEvent can cover
 * every case without an else branch; cases with no data are singletons and the rest carry their
 * values.
 */
package com.zenvotor.app.core

sealed class EngineEvent {
    object Starting : EngineEvent()
    object FirstFrame : EngineEvent()
    data class Stage(val text: String): EngineEvent()
    data class Needle(val text: String): EngineEvent()
    /**
     * Because Failed is a data class, its equals and hashCode compare the shot array by reference,
     * not by its contents.
     */
    data class Failed(
        val stage: String,
        val reason: String,
        val detail: String? = null,
        val facts: String? = null,
        val shot: IntArray? = null,
        val shotSize: Int = 0,
    ): EngineEvent()
    data class CalibratingFrame(val frame: Int, val of: Int): EngineEvent()
    /**
     * ringsOk is nullable, so it has three states: true, false or null.
     */
    data class NotRecognised(val seconds: Int, val ringsOk: Boolean?): EngineEvent()
    data class Reading(val sinceMs: Long): EngineEvent()
    data class Sifted(val sift: Sift): EngineEvent()
    data class Aiming(val still: Boolean, val diff: Double, val hits: Int, val modelsReady: Boolean): EngineEvent()
    data class AimLost(val diff: Double): EngineEvent()
    data class Calibrated(val rmsPx: Double, val nodes: Int): EngineEvent()
    data class DartScored(val points: Int, val label: String, val mmX: Double, val mmY: Double): EngineEvent()
    object BoardClear: EngineEvent()
    data class RingFitted(val text: String, val affineApplied: Boolean): EngineEvent()
    /**
     * Only grabBreak and peekMs have defaults, so callers must supply every other timing.
     */
    data class Timing(
        val tensorMs: Long, val runMs: Long, val parseMs: Long, val gapMs: Long,
        val firstMs: Long, val fixtureMs: Long, val grabMs: Long, val idleTurns: Int,
        val grabBreak: String = "",
        val peekMs: Long = -1,
    ): EngineEvent()
}
