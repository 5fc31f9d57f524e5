/*
 * Holds the shared script state: HFrames steps n and t, HHost stores events, and cur() reads frame
 * 0 before the first grab.
 */
package com.zenvotor.app.core

import kotlin.math.max

class HWorld(val script: List<HSpec>) {
    var t = 1000.0
    var n = -1
    val px = IntArray(720 * 1260)
    val events = ArrayList<EngineEvent>()
    fun cur(): HSpec = script[max(0, n)]
}
