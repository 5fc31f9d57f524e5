package com.zenvotor.app.core

/** Host over the world clock: gates pass, every event lands in memory. */
class HHost(private val wd: HWorld) : EyeHost {
    override fun nowMs() = wd.t.toLong()
    /**
     * The same world clock in nanoseconds: t of 1050 ms gives 1,050,000,000.
     */
    override fun nanoTime() = (wd.t * 1_000_000).toLong()
    override fun emit(e: EngineEvent) { wd.events.add(e) }
    override fun log(msg: String) {}
    override fun alive(g: Int) = true
    override fun assetPixels(name: String): IntArray? = null
    override fun failContext() = EyeFailContext("gate", 0, "", "", 0, 0, "")
}
