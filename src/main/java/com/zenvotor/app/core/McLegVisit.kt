/*
 * Same fields as McVisit plus darts; only left is nullable.
 */
package com.zenvotor.app.core

data class McLegVisit(
    val scored: Int,
    val left: Int?,
    val bust: Boolean,
    val darts: Int,
    val checkout: Boolean,
)
