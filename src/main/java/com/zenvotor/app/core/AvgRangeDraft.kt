package com.zenvotor.app.core

/** A min/max average range and the error message for it, if any. */
data class AvgRangeDraft(
    val min: Double?,
    val max: Double?,
    val error: String?
)
