package com.zenvotor.app.core

/** Thresholds and feature flags for the lab visit harness; a null flag is left unset. */
data class LabVisitConfig(
    val maxThrows: Int = 3,
    val stabilityMs: Double = 150.0,
    val minAreaFrac: Double = 0.0001,
    val maxAreaFrac: Double = 0.06,
    val diffThresh: Int? = null,
    val assoc: Boolean? = null,
    val assocRadiusPx720: Double? = null,
    val scaleClaimRadius: Boolean? = null,
    val healFrozen: Boolean? = null,
    val ownershipVeto: Boolean? = null,
    val assocConfGuard: Boolean? = true,
    val prefetchInfer: Boolean? = true,
    val freshMaskChannel: Boolean? = true,
    val neighborRadiusNorm: Double = 0.06,
    val neighborFloorFrac: Double = 0.00005,
    val regionMoveNorm: Double = 0.03,
    val cropConfirmRadiusPx540: Double = 28.0,
    val clearFrames: Int = 2,
    val emptyMatchFrac: Double = 0.0006,
    val waitHintMs: Double = 20000.0,
    val recal: Boolean? = null,
    val temporalFabric: Boolean = false,
    val motionStill: Double = 2.0,
    val handMotion: Double = 8.0,
    val handAreaFrac: Double = 0.15,
    val stabilityRadiusNorm: Double = 0.0094,
    val stillMs: Double = 500.0,
    val blobStableMs: Double = 500.0,
    val handClearMs: Double = 500.0,
    val bgSettleMs: Double = 3000.0,
    val clearMs: Double = 400.0,
    val holdVisitCloseUntilClear: Boolean = false,
    val visitCloseEscapeMs: Double = 20000.0,
    val retainFrames: Boolean? = null,
    val dupEntry: Boolean? = null,
    val onboardMax: Boolean? = null,
    val lightMatch: Boolean? = null,
    val independentArrival: Boolean? = null,
    val departureGuard: Boolean? = null,
    val lightStep: Boolean? = null,
    val layeredBg: Boolean? = null,
    val twoPhase: Boolean? = null,
    val assocBeforeReserve: Boolean? = null,
    val dupFreshRescue: Boolean? = null,
    val offFieldMiss: Boolean? = null,
    val removalRevertGate: Boolean? = null,
    val shapeChannel: Boolean? = null,
    val dirPrior: Boolean? = null,
    val calibDrift: Boolean? = null,
    val silhouetteGone: Boolean? = null,
    /** Name of the slot judge in use, or null when none is set. */
    val slotJudgeKind: String? = null,
    val slotJudge: ((LabSlotJudgeInput) -> LabGoneVerdict)? = null,
    /** Name of the board witness in use, or null when none is set. */
    val boardWitnessKind: String? = null,
    val boardWitness: ((LabBoardWitnessInput) -> LabWitnessAnswer)? = null,
    val witnessCeilFrac: Double = 0.004,
    val visitCloseHardEscapeMs: Double = 60_000.0,
    /** Per-visit tuning overrides; null keeps the defaults. */
    val tuning: LabVisitTuning? = null,
) {
    // Calling production() with no arguments gives diffThresh 12, assocRadiusPx720 220.0, and
    // retainFrames true.
    companion object {
        /** Production setup: [retainFrames] is on only with [diff1]; the other overrides are fixed. */
        fun production(diff1: Boolean = true, holdVisitCloseUntilClear: Boolean = false): LabVisitConfig {
            // With diff1 false, retainFrames becomes null rather than false, so the flag is left
            // unset instead of switched off.
            val rv: Boolean? = if (diff1) true else null
            // Only the named fields are overridden; everything else keeps its constructor default,
            // so assocConfGuard, prefetchInfer and freshMaskChannel stay true and the remaining
            // nullable flags stay null. holdVisitCloseUntilClear is the one override taken from
            // the caller, and it defaults to false as in the constructor.
            return LabVisitConfig(
                diffThresh = 12,
                assoc = true, assocRadiusPx720 = 220.0, scaleClaimRadius = true,
                temporalFabric = true,
                retainFrames = rv, dupEntry = true, onboardMax = true, holdVisitCloseUntilClear = holdVisitCloseUntilClear,
            )
        }
    }
}

/** Tuning overrides of a visit: [areaPxAuto] derives the area basis from the frames seen. */
data class LabVisitTuning(val areaPxAuto: Boolean = true)
