package com.zenvotor.app.core

import java.util.Locale

/**
 * Exact decimal digits of a non-negative finite Double (subnormals too):
 * v == digits * 10^-scale.
 */
private fun exactDigits(v: Double): Pair<String, Int> {
    val bits = v.toRawBits()
    val ebits = ((bits ushr 52) and 0x7FF).toInt()
    var mant = bits and 0xFFFFFFFFFFFFFL
    val e10: Int
    if (ebits == 0) {
        // Exponent bits 0 mean subnormal: value = mant * 2^-1074 with no implicit bit.
        e10 = -1074
    } else {
        mant = mant or (1L shl 52)
        // Adds the implicit leading bit; 1075 is the bias 1023 plus 52 fraction bits. For 1.0:
        // ebits 1023, mant 2^52, e = -52.
        e10 = ebits - 1075
    }
    if (mant == 0L) return "0" to 0
    // strip trailing binary zeros so bigint ops stay minimal
    var m = mant
    var e = e10
    // Halving m while raising e keeps m * 2^e unchanged.
    while (e < 0 && m and 1L == 0L) {
        m = m ushr 1
        e++
    }
    var scale = 0
    var bn: BigNat
    if (e >= 0) {
        bn = BigNat.of(m)
        bn.shl(e)
    } else {
        // m * 2^-k equals m * 5^k / 10^k, so the digits are m * 5^k with scale k. For 0.5: m 1, e
        // -1, giving "5" with scale 1.
        scale = -e
        bn = BigNat.of(m)
        bn.pow5(-e)
    }
    return bn.toDecimal() to scale
}

/** Increment a decimal digit string by 1. */
private fun incDigits(s: String): String {
    val a = s.toCharArray()
    for (i in a.indices.reversed()) {
        if (a[i] == '9') {
            a[i] = '0'
        } else {
            a[i]++
            return String(a)
        }
    }
    // All nines carry into a new digit: "99" gives "100".
    return "1" + String(a)
}

/**
 * Round digits*10^-scale to `d` fraction digits, half-up.
 * Returns plain fixed decimal (no exponent, no leading zeros in the integer part).
 */
private fun roundDigits(
    digitsIn: String,
    scale: Int,
    d: Int,
): String {
    var digits = digitsIn
    // make digits*10^-scale have exactly d fraction digits: multiply by 10^(d-scale) conceptually
    val s: String
    if (scale <= d) {
        s = digits + "0".repeat(d - scale)
    } else {
        val cut = scale - d
        // Left-pads so at least one digit stays before the cut.
        if (digits.length <= cut) digits = "0".repeat(cut - digits.length + 1) + digits
        var r = digits.substring(0, digits.length - cut)
        val first = digits[digits.length - cut]
        // Half-up on the first dropped digit: "125", scale 2, d 1 gives "13", then "1.3".
        if (first >= '5') r = incDigits(r)

        s = r
    }
    // s = integer.fraction with d fraction digits
    val whole = s.length - d
    val ip: String = if (whole <= 0) "0" else {
        val q = s.substring(0, whole)
        q.trimStart('0').ifEmpty { "0" }
    }
    if (d == 0) return ip
    // Fewer digits than d need leading zeros: "5", scale 3, d 3 gives "0.005".
    val fp: String = if (whole < 0) {
        "0".repeat(-whole) + s
    } else {
        s.substring(whole)
    }
    return "$ip.$fp"
}

/**
 * Shortest prefix (up to 17 digits) of v's exact decimal digits, rounded half-even,
 * that parses back to exactly v; falls back to the exact digits.
 */
private fun shortestDigits(v: Double): Pair<String, Int> { // digits, scale
    val (digits, scale) = exactDigits(v)
    if (digits == "0") return "0" to 0
    val n = digits.length
    for (k in 1..17) {
        if (k >= n) return digits to scale
        var round = digits.substring(0, k)
        val rest = digits.substring(k)
        val up = when {
            rest[0] > '5' -> true
            rest[0] < '5' -> false
            rest.drop(1).any { it != '0' } -> true
            else -> (round.last() - '0') % 2 == 1 // tie: round-half-even
        }
        if (up) round = incDigits(round)
        // value = round * 10^(n - k - scale)
        val eExp = n - k - scale + (round.length - k)
        if (round.length > k) round = round.substring(0, k)
        val candidate = "${round}E$eExp".toDouble()
        if (candidate == v) {
            val tr = round.trimEnd('0').ifEmpty { "0" }
            val eFinal = eExp + (round.length - tr.length)
            val fscale = -eFinal
            // A negative scale becomes trailing zeros, so the scale is never below 0.
            return if (fscale >= 0) tr to fscale else (tr + "0".repeat(-fscale)) to 0
        }
    }
    return digits to scale
}

/** java.util.Formatter("%.{d}f", HALF_UP). */
fun fmtFixed(
    v: Double,
    d: Int,
): String {
    if (v.isNaN()) return "NaN"
    if (v.isInfinite()) return if (v > 0) "Infinity" else "-Infinity"
    // 1.0 / -0.0 is -Infinity, so negative zero keeps its sign: "-0.00".
    val neg = v < 0 || (v == 0.0 && 1.0 / v < 0)
    val av = if (neg) -v else v
    // Rounds the shortest decimal that reads back as v, not the exact binary value: 1.005 at d=2
    // gives "1.01", while exactHalfUp gives "1.00".
    val (digits, scale) = shortestDigits(av)
    val out = roundDigits(digits, scale, d)
    return if (neg) "-$out" else out
}

/**
 * Half-up rounding of the exact binary value of v to `d` fraction digits;
 * a result that rounds to zero carries no sign.
 */
fun exactHalfUp(
    v: Double,
    d: Int,
): String {
    if (v.isNaN()) return "NaN"
    if (v.isInfinite()) return if (v > 0) "Infinity" else "-Infinity"
    val av = if (v < 0) -v else v
    val (digits, scale) = exactDigits(av)
    val out = roundDigits(digits, scale, d)
    val neg = v < 0
    // The sign is dropped when every digit is zero: -0.001 at d=2 gives "0.00".
    return if (neg && out.any { it != '0' && it != '.' }) "-$out" else out
}

/** Format with Locale.ROOT, supporting a subset of java.util.Formatter conversions (d f e E s S x X % n). */
fun coreFormat(
    pattern: String,
    vararg args: Any?,
): String {
    val sb = StringBuilder()
    var ai = 0
    var i = 0
    while (i < pattern.length) {
        val c = pattern[i]
        if (c != '%') {
            sb.append(c)
            i++
            continue
        }
        // parse spec: %[<flags><width>][.<prec>]<conv>
        var j = i + 1
        var grouping = false
        var plus = false
        var zeroFlag = false
        var leftFlag = false
        while (j < pattern.length && pattern[j] in "0,-+") {
            when (pattern[j]) {
                ',' -> { grouping = true; }
                '+' -> { plus = true; }
                '0' -> { zeroFlag = true; }
                '-' -> { leftFlag = true; }
            }
            j++
        }
        var width = 0
        while (j < pattern.length && pattern[j].isDigit()) {
            width = width * 10 + (pattern[j] - '0')
            j++
        }
        var prec = -1
        if (j < pattern.length && pattern[j] == '.') {
            j++
            prec = 0
            while (j < pattern.length && pattern[j].isDigit()) {
                prec = prec * 10 + (pattern[j] - '0')
                j++
            }
        }
        // A spec cut off by the end of the pattern is copied verbatim.
        if (j >= pattern.length) {
            sb.append(pattern.substring(i))
            break
        }
        val conv = pattern[j]
        // '%' and 'n' take no argument and no padding
        if (conv == '%' || conv == 'n') {
            sb.append(if (conv == '%') '%' else '\n')
            i = j + 1
            continue
        }
        // A missing argument becomes null: 's' prints "null" and the numeric conversions throw.
        val argv = if (ai < args.size) args[ai++] else null
        val out: String = when (conv) {
            'd' -> {
                val bi = (argv as Number).toLong()
                val neg = bi < 0
                // Negating Long.MIN_VALUE overflows, hence the literal magnitude.
                val abs = if (neg) if (bi == Long.MIN_VALUE) "9223372036854775808" else (-bi).toString() else bi.toString()
                val body = if (grouping) groupThousands(abs) else abs
                (if (neg) "-" else if (plus) "+" else "") + body
            }
            'f' -> {
                val dbl = (argv as Number).toDouble()
                val p = if (prec >= 0) prec else 6
                var s = fmtFixed(dbl, p)
                if (grouping && !dbl.isInfinite()) {
                    val neg = s.startsWith("-")
                    val body = s.removePrefix("-")
                    val dot = body.indexOf('.')
                    val intPart = if (dot < 0) body else body.substring(0, dot)
                    val frac = if (dot < 0) "" else body.substring(dot)
                    s = (if (neg) "-" else "") + groupThousands(intPart) + frac
                }
                if (plus && !s.startsWith("-") && !dbl.isNaN()) s = "+$s"
                s
            }
            's', 'S' -> {
                val raw = argv.toString()
                val c2 = if (prec >= 0 && raw.length > prec) raw.substring(0, prec) else raw
                if (conv == 'S') c2.uppercase(Locale.ROOT) else c2
            }
            'e', 'E' -> {
                val dbl = (argv as Number).toDouble()
                val p = if (prec >= 0) prec else 6
                val s0 = fmtSci(dbl, p)
                if (conv == 'E') s0.uppercase(Locale.ROOT) else s0
            }
            'x', 'X' -> {
                // Negative values print as two's complement at their own width: -1 as Int gives
                // "ffffffff", as Byte "ff".
                val s0 = when (argv) {
                    is Int -> argv.toUInt().toString(16)
                    is Long -> argv.toULong().toString(16)
                    is Short -> argv.toUShort().toString(16)
                    is Byte -> argv.toUByte().toString(16)
                    else -> (argv as Number).toLong().toULong().toString(16)
                }
                if (conv == 'X') s0.uppercase(Locale.ROOT) else s0
            }
            else -> pattern.substring(i, j + 1) // unknown -> verbatim
        }
        var res = out
        if (res.length < width) {
            // The zero flag pads after the sign, and only for numeric conversions: "-42" at width
            // 5 gives "-0042".
            res = if (leftFlag) res.padEnd(width) else if (zeroFlag && conv in "dxXfeE") {
                // zero-pad after sign
                val sign = if (res.startsWith("-") || res.startsWith("+")) res.substring(0, 1) else ""
                val body = res.substring(sign.length)
                sign + body.padStart(width - sign.length, '0')
            } else {
                res.padStart(width)
            }
        }
        sb.append(res)
        i = j + 1
    }
    return sb.toString()
}

/** Group digits with ',' from the right (Locale.ROOT groups by 3). */
private fun groupThousands(digits: String): String {
    if (digits.length <= 3) return digits
    val sb = StringBuilder()
    // The first group takes the leftover length: "1234567" gives "1,234,567".
    var n = digits.length % 3
    if (n > 0) sb.append(digits, 0, n)
    while (n < digits.length) {
        if (sb.isNotEmpty()) sb.append(',')
        sb.append(digits, n, n + 3)
        n += 3
    }
    return sb.toString()
}

/** %.{d}e → "0.000e+00" style (half-up on the mantissa). */
private fun fmtSci(
    v: Double,
    d: Int,
): String {
    if (v.isNaN()) return "NaN"
    if (v.isInfinite()) return if (v > 0) "Infinity" else "-Infinity"
    // Zero skips log10, which would give -Infinity; -0.0 keeps its sign.
    if (v == 0.0) return fmtFixed(v, d) + "e+00"
    val av = if (v < 0) -v else v
    val (sd, ss) = shortestDigits(av)
    var exp = sd.length - 1 - ss
    var mant = roundDigits(sd, sd.length - 1, d)
    // For example 9.9996 at d=3 gives "10.000", so the exponent goes up and the mantissa is redone
    // as "1.000".
    if (mant.startsWith("10")) { // rounding carried into 10 => renormalize
        exp += 1
        mant = roundDigits(sd, sd.length, d)
    }
    val es = (if (exp < 0) "-" else "+") + kotlin.math.abs(exp).toString().padStart(2, '0')
    return (if (v < 0) "-" else "") + mant + "e" + es
}

/** Java `Math.round` for a double: NaN→0, otherwise half-up, saturating at the Long range. */
fun jround(x: Double): Long {
    if (x.isNaN()) return 0L
    val f = kotlin.math.floor(x)
    // Half-up toward positive infinity: -2.5 floors to -3, the fraction is 0.5, so the result is
    // -2. toLong saturates at the Long range.
    return if (x - f >= 0.5) (f.toLong() + 1L) else f.toLong()
}

/** Java `Math.round` for a float, returning `Int` like the JVM `Math.round(Float): Int`. */
fun jround(x: Float): Int {
    if (x.isNaN()) return 0
    val f = kotlin.math.floor(x.toDouble()).toFloat()
    // The fraction is compared in Float, as for the Float overload of Math.round.
    return if (x - f >= 0.5f) (f.toInt() + 1) else f.toInt()
}
@JvmName("jroundOf") fun Float.jround(): Int = jround(this)

/**
 * Registration average cell: an offline event with a finite offline average shows it
 * (1 dp); otherwise a finite declared average (2 dp); otherwise a dash.
 */
fun registrationAverageCell(
    offlineEvent: Boolean,
    offlineAverage: Double?,
    declaredAverage: Double?,
): String = when {
    // A non-finite offline average on an offline event falls through to the declared average.
    offlineEvent && offlineAverage != null && !offlineAverage.isNaN() && !offlineAverage.isInfinite() ->
        fmtFixed(offlineAverage, 1)
    declaredAverage != null && !declaredAverage.isNaN() && !declaredAverage.isInfinite() ->
        fmtFixed(declaredAverage, 2)
    else -> "—"
}
