package com.zenvotor.app.core

/**
 * Seeded, reproducible PRNG (mulberry32-style): the same seed always produces the
 * same float stream.
 *
 * Uses wrapping 32-bit Int multiplies. Not cryptographic; statistically fine for
 * synthetic noise.
 */
class LabRng(seed: Int) {
    private var state: Int = seed

    /** Uniform draw in `[0, 1)`. */
    fun next(): Double {
        var t = (state + 0x6D2B79F5).also { state = it }
        t = (t xor (t ushr 15)) * (t or 1)
        t = t xor (t + (t xor (t ushr 7)) * (t or 61))
        // Masking to 32 unsigned bits maps negative Ints into 0..2^32−1, so dividing by 2^32 stays
        // below 1.
        val u = (t xor (t ushr 14)).toLong() and 0xFFFFFFFFL
        return u.toDouble() / 4294967296.0
    }
}
