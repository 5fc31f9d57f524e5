package com.zenvotor.app.core

import kotlin.math.floor

// Rounding and distance as the engine's reference numbers expect them: halves round up
// (towards +infinity), so -2.5 gives -2 and 2.5 gives 3.

/** [x] rounded to the nearest whole number, halves up. The fraction is compared on its own, as
 *  x + 0.5 itself rounds: 0.49999999999999994 gives 0, not 1. */
fun labRound(x: Double): Double {
    val f = floor(x)
    return if (x - f >= 0.5) f + 1.0 else f
}

/** [x] rounded to the nearest Int, halves up. */
fun labRoundI(x: Double): Int = labRound(x).toInt()

/** Length of the vector ([dx], [dy]). */
fun labHypot(dx: Double, dy: Double): Double = kotlin.math.hypot(dx, dy)
