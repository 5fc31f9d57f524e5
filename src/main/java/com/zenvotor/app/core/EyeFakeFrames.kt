/*
 * A scripted frame source: each grab is counted and succeeds or fails according to give, and every
 * pixel is opaque mid-grey.
 */
package com.zenvotor.app.core

/** Fake frames: a flat grey ARGB frame, or no frame at all when [give] is false. */
internal class EyeFakeFrames(private val give: Boolean) : EyeFrames {
    override val frameW = 360
    override val frameH = 640
    override val grabBreak = "wait 0 conv 0 copy 0"
    override var noFrameWhy: String? = null
    override val lastHalvings = 0
    override val peekMs = 0L
    private val px = IntArray(frameW * frameH) { 0xFF808080.toInt() }
    var grabs = 0
    override fun grab(): Boolean {
        // grabs lets a caller check how many frames the loop asked for.
        grabs++
        if (!give) noFrameWhy = "no frame in 4000 ms (waited 4000)"
        // noFrameWhy is only ever set, never cleared.
        return give
    }

    override fun argb() = px
    override fun letterbox(lb: Letterbox, pad: Int) = IntArray(lb.size * lb.size) { 0xFF808080.toInt() }
}
