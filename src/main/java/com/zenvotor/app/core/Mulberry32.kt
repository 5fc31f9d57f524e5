package com.zenvotor.app.core

/** A tiny deterministic PRNG — mulberry32: same seed → same sequence. */
internal class Mulberry32(seed: Int) {
    private var state = seed
    fun next(): Double {
        state += 0x6D2B79F5
        var t = (state xor (state ushr 15)) * (state or 1)
        t = (t + (t xor (t ushr 7)) * (t or 61)) xor t
        // Read as unsigned 32 bits, then divided by 2^32, giving a value in [0, 1).
        return ((t xor (t ushr 14)).toLong() and 0xFFFFFFFFL) / 4294967296.0
    }
}
