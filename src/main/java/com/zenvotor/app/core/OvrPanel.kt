/*
 * Groups an unlocked flag, a nullable ovr and leg counts with a float fraction.
 */
package com.zenvotor.app.core

data class OvrPanel(
    val unlocked: Boolean,
    val ovr: Int?,
    val legs: Int,
    val need: Int,
    val left: Int,
    val fraction: Float,
)
