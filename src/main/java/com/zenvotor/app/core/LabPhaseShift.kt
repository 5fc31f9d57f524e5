/*
 * Holds a dx, dy shift with a response value and count n.
 */
package com.zenvotor.app.core

class LabPhaseShift(val dx: Double, val dy: Double, val response: Double, val n: Int)
