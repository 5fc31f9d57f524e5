package com.zenvotor.app.core

/** Deterministic fake host: monotonic clocks, recording emit, stop control. */
internal class EyeFakeHost(var live: Boolean = true) : EyeHost {
    val events = ArrayList<EngineEvent>()
    private var t = 1_000_000L
    /**
     * Each clock read advances t by one, so successive nowMs and nanoTime calls always increase.
     */
    override fun nowMs() = t++
    override fun nanoTime() = (t++) * 1_000_000L
    override fun emit(e: EngineEvent) {
        events.add(e)
    }

    /**
     * g is ignored, so every generation is live or dead together.
     */
    override fun alive(g: Int) = live
    override fun failContext() =
        EyeFailContext("fake device", 90, "range", "", 1080, 1920, "chip")

    override fun assetPixels(name: String): IntArray? = null
    override fun log(msg: String) {}
}
