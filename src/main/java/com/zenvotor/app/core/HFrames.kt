package com.zenvotor.app.core

/** Frame source over the world: renders the next scripted spec on each grab, and stops when the
 *  script ends. */
class HFrames(private val wd: HWorld) : EyeFrames {
    override val lastHalvings = 0
    override val peekMs = 0L
    override val frameW = 720
    override val frameH = 1260
    override var noFrameWhy: String? = null
    override val grabBreak: String get() = ""

    override fun grab(): Boolean {
        // Stops one short of the script end, so the next index is always valid. The first grab
        // moves n from -1 to 0.
        if (wd.n + 1 >= wd.script.size) return false
        wd.n++; wd.t += 50   // one 50 ms step per frame
        hRender(wd.script[wd.n], wd.n, wd.px)
        return true
    }

    override fun argb(): IntArray = wd.px
    override fun letterbox(lb: Letterbox, pad: Int) = IntArray(lb.size * lb.size)
}
