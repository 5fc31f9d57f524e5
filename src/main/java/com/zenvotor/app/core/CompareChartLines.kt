package com.zenvotor.app.core

/**
 * Two chart polylines in screen space that share one value range, so the two
 * series are directly comparable.
 */
data class CompareChartLines(
    val a: List<ComparePoint>,
    val b: List<ComparePoint>,
)

/** One chart point in screen space. */
data class ComparePoint(val x: Double, val y: Double)
