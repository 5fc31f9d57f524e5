package com.zenvotor.app.core

/** Registration of the current frame onto the empty reference: offset in pixels and peak response. */
class LabWitnessShift(val dx: Double, val dy: Double, val response: Double)
