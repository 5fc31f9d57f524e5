/*
 * Defines the closed set of states the eyeballs can show; only calibrating, aiming and
 * not-recognised carry data, and the rest are singletons.
 */
package com.zenvotor.app.ui

/**
 * What the eyeballs are looking at right now.
 */
sealed class EyeState {
    object NoCamera : EyeState()
    object NoSignal : EyeState()
    object WaitingClear : EyeState()
    data class Calibrating(val frame: Int, val holdStill: Boolean) : EyeState()
    /**
     * Progress defaults to 0f when not given.
     */
    data class Aiming(val still: Boolean, val progress: Float = 0f) : EyeState()
    object Locked : EyeState()
    object Reading : EyeState()
    data class NotRecognised(val seconds: Int) : EyeState()
}
