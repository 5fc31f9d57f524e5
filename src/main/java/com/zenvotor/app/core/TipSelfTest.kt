package com.zenvotor.app.core

// ─── Self-Test-Ergebnis ──────────────────────────────────────────────────────

data class TipSelfTest(
    val x: Double?,
    val y: Double?,
    val conf: Double?,
    val count: Int,
    val error: String?,
)
