/*
 * Immutable visit record with a nullable left; data class equality compares all four fields.
 */
package com.zenvotor.app.core

data class McVisit(
    val scored: Int,
    val left: Int?,
    val bust: Boolean,
    val checkout: Boolean,
)
