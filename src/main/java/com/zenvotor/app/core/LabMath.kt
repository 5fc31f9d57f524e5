package com.zenvotor.app.core

import kotlin.math.floor

// Rounding and distance as the engine's reference numbers expect them: halves round up
// (towards +infinity), so -2.5 gives -2 and 2.5 gives 3.

/** [x] rounded to the nearest whole number, halves up. */
fun labRound(x: Double): Double = floor(x + 0.5)

/** [x] rounded to the nearest Int, halves up. */
fun labRoundI(x: Double): Int = floor(x + 0.5).toInt()

/** Length of the vector ([dx], [dy]). */
fun labHypot(dx: Double, dy: Double): Double = kotlin.math.hypot(dx, dy)
