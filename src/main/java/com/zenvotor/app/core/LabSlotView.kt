package com.zenvotor.app.core

/** Per-slot engine view. */
class LabSlotView(
    val index: Int,
    val status: LabSlotStatus,
    val value: LabDartValue?,
    val source: String?,
    val reason: String?,
    val humanLocked: Boolean,
    val geometryOnly: Boolean?,
    val dupNearMm: Double?,
    val gone: Boolean = false,
)
