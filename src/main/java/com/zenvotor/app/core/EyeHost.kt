/*
 * Every platform call the eye loop makes goes through these methods, which lets a fake host stand
 * in with a counter clock and recorded events.
 */
package com.zenvotor.app.core

/**
 * Platform surface the eye loop needs: clocks, the event emit, liveness,
 * asset pixels, the diagnostics log and the fail context.
 */
interface EyeHost {
    fun nowMs(): Long

    fun nanoTime(): Long

    fun emit(e: EngineEvent)

    /** Whether generation [g] is still current. */
    fun alive(g: Int): Boolean

    fun assetPixels(name: String): IntArray?

    fun log(msg: String)

    /** Host/device context for the eye-fail breadcrumb. */
    fun failContext(): EyeFailContext
}
