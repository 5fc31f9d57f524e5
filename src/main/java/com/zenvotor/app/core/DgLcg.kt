package com.zenvotor.app.core

/** Linear congruential generator with a 31-bit state; the step is computed in double precision. */
internal class DgLcg(var seed: Int) {
    fun next(): Double {
        // The state is kept to 31 bits. The top 23 bits are scaled into 0..1 inclusive.
        seed = ((seed * 1.103515245E9 + 12345.0).toLong() and 0xFFFFFFFFL).toInt() and 0x7FFFFFFF
        return (seed ushr 8) / 8388607.0
    }
}
