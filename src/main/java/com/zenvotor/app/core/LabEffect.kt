/*
 * Defines a closed set of value holders, one subclass per kind of outcome, each carrying the
 * numbers and identifiers that describe it, most of them with a tsMs timestamp. Two subclasses
 * request tip inference and share the same eight inputs: NeedInference is identified by landingId
 * and PrefetchInference by pendingKey. No subclass has behaviour, so consumers branch on the
 * subtype and read its fields.
 */
package com.zenvotor.app.core

/**
 * Because the class is sealed, exhaustive when expressions over it need no else branch and stop
 * compiling until they handle any added subclass. Subclasses are plain classes, not data classes,
 * so equals compares identity and there is no copy or field-based toString.
 */
sealed class LabEffect {
    /**
     * frameRef is untyped, so the receiver must cast it to the frame type it expects. maskProvider
     * is a function value, so masks are built only when it is invoked, and again on each call.
     * prefetchedTips and beforeComposite default to null, so callers can omit them.
     */
    class NeedInference(
        val landingId: String,
        val frameRef: Any?,
        val tipAnchorNorm: DoubleArray,
        val chosenTsMs: Double?,
        val arrivalAxis: LabArrivalAxis?,
        val claimedTips: List<DoubleArray>,
        val maskProvider: (() -> LabMasks)?,
        val maskBgAgeMs: Double?,
        val beforeFrameTsMs: Double?,
        /** Tips already decoded for this landing, if any. */
        val prefetchedTips: List<LabTip>? = null,
        val beforeComposite: LabBeforeComposite? = null,
    ) : LabEffect()

    class PointerSuspicionLapsed(val tsMs: Double) : LabEffect()

    /**
     * Carries the same inputs as NeedInference, without prefetchedTips and beforeComposite, and is
     * identified by pendingKey instead of landingId.
     */
    class PrefetchInference(
        val pendingKey: String,
        val frameRef: Any?,
        val tipAnchorNorm: DoubleArray,
        val chosenTsMs: Double?,
        val arrivalAxis: LabArrivalAxis?,
        val claimedTips: List<DoubleArray>,
        val maskProvider: (() -> LabMasks)?,
        val maskBgAgeMs: Double?,
        val beforeFrameTsMs: Double?,
    ) : LabEffect()

    class HoldDeferred(val standing: Int, val tsMs: Double) : LabEffect()
    class PauseReleased(
        val heldMs: Double,
        val motion: Double,
        val stillCeiling: Double,
        val tsMs: Double,
    ) : LabEffect()
    class RecalibrationReady(val tsMs: Double, val sinceSuspectMs: Double) : LabEffect()
    class ShiftSuspected(
        val source: String,
        val areaPx: Double?,
        val majorPx: Double?,
        val tsMs: Double,
    ) : LabEffect()
    class ArrivalMissed(
        val reason: String,
        val sinceMs: Double,
        val missed: Int,
        val tsMs: Double,
    ) : LabEffect()
    /**
     * Only blocker may be null; every other diagnostic value must be supplied.
     */
    class ArrivalRefused(
        val blocker: String?,
        val waitMs: Double,
        val motion: Double,
        val stillCeiling: Double,
        val areaFrac: Double,
        val blobBreaks: Int,
        val stillBreaks: Int,
        val hasEmptyRef: Boolean,
        val boardReadiness: String,
        val tsMs: Double,
    ) : LabEffect()
    class EmptyRefUpdated(val site: String, val guardFrac: Double?, val tsMs: Double) : LabEffect()
    class BackgroundRelit(val areaFrac: Double, val residual: Double, val relit: Int, val tsMs: Double) : LabEffect()
    class BackgroundWrong(val areaFrac: Double, val sinceMs: Double, val converging: Boolean, val tsMs: Double) : LabEffect()
    class RetainFrame(val role: String, val tsMs: Double, val frameRef: Any?) : LabEffect()
    /**
     * standing is the only var in these classes, so any holder can change it after construction,
     * and every other holder of the same reference sees the new value.
     */
    class SlotGone(
        val slotIndex: Int,
        val kind: String,
        val goneFrac: Double?,
        var standing: Int,           // mutable
        val tsMs: Double,
    ) : LabEffect()
    class SlotRevived(
        val slotIndex: Int,
        val goneFrac: Double?,
        val tsMs: Double,
    ) : LabEffect()
    class BaseRepaired(val areaPx: Int, val tsMs: Double) : LabEffect()
    class CalibDrift(val mm: Double, val level: String, val response: Double, val sinceAnchorMs: Double, val tsMs: Double) : LabEffect()
    class CalibMaintenanceDue(val mm: Double, val tsMs: Double) : LabEffect()
    class CalibrationLost(val mm: Double, val tsMs: Double) : LabEffect()
    class VisitAdvanced(val complete: Boolean) : LabEffect()
    class Hint(val slotIndex: Int) : LabEffect()

    /**
     * Holds a scored throw as segment, multiplier and a board position in millimetres, plus the
     * source and key strings; the constructor applies no range checks to any of them.
     */
    class SubmitThrow(
        val slotIndex: Int,
        val segment: Int,
        val multiplier: Int,
        val boardMmX: Double,
        val boardMmY: Double,
        val source: String,
        val key: String,
    ) : LabEffect()

}
