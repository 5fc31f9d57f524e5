package com.zenvotor.app.core

/** Tips to show together with the NMS probe result. */
data class Suppression(
    val tips: List<Tip>,
    val probe: NmsProbe,
    /** Optional far candidate; null when there is none. */
    val far: FarCandidate? = null
)
