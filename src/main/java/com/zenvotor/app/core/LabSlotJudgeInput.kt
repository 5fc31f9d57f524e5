package com.zenvotor.app.core

/** Current, background and empty-board planes, with optional masks, for judging one slot. */
class LabSlotJudgeInput(
    val now: LabGray,
    val bg: LabGray,
    val empty: LabGray,
    val mask: LabGray?,
    val masks: LabSlotMasks?,
    val key: String,
    val anchorNorm: DoubleArray,
    /** Window radius in px. */
    val rPx: Double,
)
