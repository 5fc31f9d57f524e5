/*
 * Defines a closed set of inputs: frames, inference and prefetch results, player corrections, slot
 * rollbacks and argument-free signals. Signals with no data are singleton objects, which can be
 * matched by identity, while the rest are plain classes carrying their values.
 */
package com.zenvotor.app.core

sealed class LabEvent {
    class Frame(val smallGray: LabGray, val fullFrameProvider: Any?, val tMs: Double) : LabEvent()
    /**
     * freshMaskDistPx and shape default to null; freshMaskDistPx can be missing as a whole or hold
     * null in individual entries.
     */
    class InferenceResult(
        val landingId: String,
        val tips: List<LabTip>,
        val frameW: Double,
        val frameH: Double,
        val freshMaskDistPx: List<Double?>? = null,
        val shape: LabShapePlane? = null,
    ) : LabEvent()
    /**
     * Identified by pendingKey like PrefetchInference, and has none of InferenceResult's optional
     * fields.
     */
    class PrefetchResult(
        val pendingKey: String,
        val tips: List<LabTip>,
        val frameW: Double,
        val frameH: Double,
    ) : LabEvent()
    /** A player correction on a scored camera dart. */
    class PlayerCorrection(val slotIndex: Int, val value: LabDartValue) : LabEvent()
    class RollbackSlot(val slotIndex: Int, val key: String? = null) : LabEvent()
    object VisitBusted : LabEvent()
    object CameraLost : LabEvent()
    object CameraResumed : LabEvent()
    object ResetVisit : LabEvent()
    object RecalSuspect : LabEvent()
    /** Forces a fresh empty-board reference reseed. */
    object ForceEmptyRefReseed : LabEvent()
    /**
     * calib may be null, and reseed is false when omitted.
     */
    class CalibrationChanged(val calib: LabCalib?, val reseed: Boolean = false) : LabEvent()
    object CalibrationEmptyRef : LabEvent()
    object Tick : LabEvent()
}
