package com.zenvotor.app.core

/** The best confidence, a far candidate's confidence, and its distance in pixels. */
data class FarCandidate(val bestConf: Float, val farConf: Float, val farPx: Double)
