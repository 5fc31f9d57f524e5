package com.zenvotor.app.core

/** A stat table column — its stat key, header label, format, and whether its order is inverted. */
data class StatColumn(
    val key: String,
    val label: String,
    val format: StatFormat,
    val invert: Boolean = false,
)
