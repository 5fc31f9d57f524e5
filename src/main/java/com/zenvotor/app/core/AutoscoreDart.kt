package com.zenvotor.app.core

/** How one dart of a finished visit was scored: kept as the camera read it,
 *  corrected, removed — or added by hand where the camera read nothing. */
class AutoscoreDart(
    val kind: AutoscoreKind,
    /** What the camera saw at the slot — null for an added dart. */
    val cameraSegment: Int?,
    val cameraMultiplier: Int?,
    /** What the player kept — null for a removed dart. */
    val segment: Int?,
    val multiplier: Int?,
)
