/*
 * Holds an outcome string, an optional status, a ResultFormat, per-player leg and set counts, and
 * visit-limit details.
 */
package com.zenvotor.app.core

/**
 * Callers may leave out the visit-limit fields, which then default to "none" and null.
 */
data class FormatChangeOutcome(
    val outcome: String,
    val status: String?,
    val format: ResultFormat,
    val p1Legs: Int,
    val p2Legs: Int,
    val p1Sets: Int,
    val p2Sets: Int,
    val visitLimitEffect: String = "none",
    val visitLimitPerPlayer: Int? = null,
)
