/*
 * Holds one labelled stat row with its left and right values.
 */
package com.zenvotor.app.core

data class StatRow(val label: String, val left: String, val right: String)
