package com.zenvotor.app.core

/**
 * Capture-tier settings: the optional dual-read branch (null when unset), the
 * dual capture's longest run in milliseconds, and whether the shape channel is on.
 */
data class LabTier(
    val dualBranch: Boolean? = null,
    val dualMaxRunMs: Long = 300L,
    val shapeChannel: Boolean = true,
)
