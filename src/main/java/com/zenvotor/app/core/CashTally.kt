package com.zenvotor.app.core

/** Итог по выручке. */
data class CashTally(
    val collectedMinor: Int,
    val paid: Int,
    val total: Int,
    val adults: Int,
    val juniors: Int,
)
