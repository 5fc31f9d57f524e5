package com.zenvotor.app.core

/** A landmark point with its detection confidence. */
data class Landmark(val x: Double, val y: Double, val conf: Float)
