/*
 * Immutable row pairing a score with the remainder after it, flagging the current row.
 */
package com.zenvotor.app.core

data class LegHistoryRow(val score: Int, val remainingAfter: Int, val isCurrent: Boolean)
