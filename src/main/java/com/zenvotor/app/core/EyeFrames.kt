/*
 * Going by the fake implementation, argb holds frameW × frameH ARGB ints and letterbox returns
 * lb.size squared ints.
 */
package com.zenvotor.app.core

/**
 * Frame source for the eye loop: grabs frames, hands out their ARGB pixels
 * or a letterboxed square, and reports why a grab gave no frame.
 */
interface EyeFrames {
    val frameW: Int
    val frameH: Int
    fun grab(): Boolean
    fun argb(): IntArray
    val grabBreak: String
    var noFrameWhy: String?
    val lastHalvings: Int
    val peekMs: Long
    fun letterbox(lb: Letterbox, pad: Int): IntArray
}
