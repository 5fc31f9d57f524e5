package com.zenvotor.app.core

/** One labelled comparison row across the two players. */
public data class BullStatRow(
    val key: String,
    val label: String,
    val a: String,
    val b: String,
    /** `0` tie · `1` the first player · `2` the second. */
    val better: Int,
    /** Each side's bar fraction for the dual-track bar. */
    val aBar: Double,
    val bBar: Double,
)
