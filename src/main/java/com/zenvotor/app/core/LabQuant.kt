package com.zenvotor.app.core

// Serialisation helpers of the engine's self-checks: a short hash and the quantised number text.

/** FNV-1a по UTF-16 коду (0x811c9dc5, 0x01000193). */
fun labFnv(s: String): String {
    // The constant is above Int.MAX_VALUE, so toInt() keeps its 32-bit pattern as a negative Int.
    // The multiply below then wraps modulo 2^32, which is exactly 32-bit FNV-1a. Hashing s[i].code
    // means a character outside the BMP is hashed as two UTF-16 surrogates.
    var h = 0x811c9dc5.toInt()
    for (i in s.indices) {
        h = h xor s[i].code
        h = h * 0x01000193
    }
    return hex8(h)
}

internal fun hex8(h: Int): String {
    // Masking the sign-extended Long gives the unsigned view, so -1 prints as "ffffffff" rather
    // than with a minus sign.
    var s = java.lang.Long.toHexString(h.toLong() and 0xffffffffL)
    // Left-pads to exactly 8 hex digits, e.g. 0x1a becomes "0000001a".
    while (s.length < 8) s = "0$s"
    return s
}

/** q(): null -> "null", NaN -> "nan", ±Inf -> "inf"/"-inf", иначе
 *  labRound(v*1e6).toString(). */
fun labQ(x: Double?): String = when {
    x == null -> "null"
    x.isNaN() -> "nan"
    x.isInfinite() -> if (x > 0) "inf" else "-inf"
    else -> labRound(x * 1e6).toLong().toString()
}
