/*
 * Pairs a dart's outcome with the remaining value and whether the visit closed.
 */
package com.zenvotor.app.core

data class DartResult(val outcome: DartOutcome, val remaining: Int, val visitClosed: Boolean)
