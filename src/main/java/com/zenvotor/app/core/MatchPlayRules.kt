package com.zenvotor.app.core

// Small match rules the match screens call: abandoning, formats and board angles.

/** A practice hidden this long counts as abandoned. */
const val PRACTICE_ABANDON_MS = 30 * 60 * 1000L

/** Hidden since [hiddenAtMs] (null while shown): abandoned once that is [PRACTICE_ABANDON_MS] ago. */
fun practiceAbandoned(hiddenAtMs: Long?, nowMs: Long): Boolean =
    hiddenAtMs != null && nowMs - hiddenAtMs >= PRACTICE_ABANDON_MS

/** The format a match is played to; [setsToWin] 0 for legs only. */
fun resultFormatOf(legsToWin: Int, setsToWin: Int): ResultFormat =
    ResultFormat(legsToWin.coerceAtLeast(1), setsToWin.coerceAtLeast(0))

/** The fewest darts that check out [score]: double out unless [doubleOut] is false. */
fun minCheckoutDarts(score: Int, doubleOut: Boolean): Int? =
    x01MinCheckoutDarts(score, if (doubleOut) OUT_DOUBLE else OUT_SINGLE)

/** The canvas angle (degrees, 0 at three o'clock, clockwise) of the centre of [SECTORS] index [i]. */
fun boardSectorCentreCanvasDeg(i: Int): Float = -90f + 18f * i
