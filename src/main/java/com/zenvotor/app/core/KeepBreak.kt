/*
 * Immutable value holding two won/of count pairs, compared by value.
 */
package com.zenvotor.app.core

data class KeepBreak(val keepWon: Int, val keepOf: Int, val breakWon: Int, val breakOf: Int)
