/*
 * Immutable value holding a hit count, a still flag and the last difference, compared by value.
 */
package com.zenvotor.app.core

data class Steady(val hits: Int, val still: Boolean, val lastDiff: Double)
