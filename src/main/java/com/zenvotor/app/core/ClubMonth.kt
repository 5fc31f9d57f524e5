/*
 * The month strip's counts; zero matches hides the whole strip.
 */
package com.zenvotor.app.core

data class ClubMonth(
    val matches: Int,
    val tons180: Int,
    val clubAverage: Double?,
    val checkouts100: Int,
)
