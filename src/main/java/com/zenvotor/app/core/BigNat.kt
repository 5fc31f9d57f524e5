package com.zenvotor.app.core

/**
 * A minimal arbitrary-precision natural number — base-10^9 little-endian limbs, with in-place
 * ×2^bits and ×5^k.
 */
internal class BigNat private constructor(private var limbs: IntArray, private var size: Int) {

    /** Multiply in place by a non-negative [k]; each limb × [k] plus carry must fit a long. */
    private fun mul(k: Long) {
        var carry = 0L
        for (i in 0 until size) {
            // Each limb is below 10^9 and k is at most 2^30 or 5^13, so the product stays near
            // 1.2e18, under Long's 9.2e18.
            val cur = limbs[i] * k + carry
            limbs[i] = (cur % BASE).toInt()
            carry = cur / BASE
        }
        while (carry > 0) {
            // Capacity doubles only when a carry needs a limb past the end.
            if (size == limbs.size) limbs = limbs.copyOf(size * 2)
            limbs[size++] = (carry % BASE).toInt()
            carry /= BASE
        }
    }

    /** ×2^bits, in steps of 2^30 so each mul stays within a long. */
    fun shl(bits: Int) {
        var b = bits
        while (b >= 30) { mul(1L shl 30); b -= 30 }
        if (b > 0) mul(1L shl b)
    }

    /** ×5^k. */
    fun pow5(k: Int) {
        var e = k
        // 5^13 = 1,220,703,125, which is just above 2^30, so each step keeps the same Long bound
        // as shl.
        while (e >= 13) { mul(1_220_703_125L); e -= 13 }   // 5^13 fits a long
        var m = 1L
        repeat(e) { m *= 5 }
        if (m > 1) mul(m)
    }

    fun toDecimal(): String {
        // Zero is stored with no limbs.
        if (size == 0) return "0"
        val sb = StringBuilder(limbs[size - 1].toString())
        // Lower limbs pad to nine digits and the top limb does not, so limbs [5, 1] print
        // "1000000005".
        for (i in size - 2 downTo 0) sb.append(limbs[i].toString().padStart(9, '0'))
        return sb.toString()
    }

    companion object {
        private const val BASE = 1_000_000_000L

        /** Build from a non-negative Long. */
        fun of(v: Long): BigNat {
            // Four limbs hold 36 digits, more than any Long needs, and a zero or negative v leaves
            // size 0, which prints "0".
            val l = IntArray(4)
            var i = 0
            var x = v
            while (x > 0) { l[i++] = (x % BASE).toInt(); x /= BASE }
            return BigNat(l, i)
        }
    }
}
