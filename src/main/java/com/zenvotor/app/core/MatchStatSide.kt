/*
 * Holds one side's match totals: legs won, averages, checkout figures and ton counts.
 */
package com.zenvotor.app.core

data class MatchStatSide(
    val legsWon: Int,
    val average: Double?,
    val scoring: Double?,
    val checkoutPercent: Double?,
    val bestCheckout: Int?,
    val tons100: Int,
    val tons140: Int,
    val tons180: Int,
)
