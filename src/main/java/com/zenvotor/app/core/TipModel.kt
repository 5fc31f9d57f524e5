package com.zenvotor.app.core

// ─── Modell-Manifest ─────────────────────────────────────────────────────────

data class TipModel(
    val version: String,
    val modelUrl: String,
    val sha256: String,
    val inputSize: Int,
    val confThresh: Float,
    val padValue: Int,
    val encoding: String,
)
