/*
 * Describes one scripted frame, whose darts HNet reports as needles and which hRender draws.
 */
package com.zenvotor.app.core

class HSpec(val darts: List<HDart>, val wob: Double, val flying: DoubleArray?, val hand: Int)
