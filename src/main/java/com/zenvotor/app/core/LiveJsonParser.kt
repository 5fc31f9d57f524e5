/*
 * A small recursive-descent JSON reader. value() skips whitespace and picks a reader by the next
 * character; obj() and arr() call value() again for each member, so nesting is handled by
 * recursion. All readers share the cursor i and leave it just past what they consumed. A caller
 * makes one parser per text and calls value() once.
 */
package com.zenvotor.app.core

/**
 * Small JSON reader for live-socket text. Objects become maps (key order kept), arrays lists,
 * whole numbers Long and other numbers Double. Bad input throws IllegalArgumentException, or
 * IndexOutOfBoundsException when the text ends early. [i] is the read position.
 */
class LiveJsonParser(private val s: String) {
    /**
     * After value() returns, i points just past that value; nothing here checks whether text
     * follows it.
     */
    var i = 0

    fun ws() {
        // Skips only space, tab, newline and carriage return, and stops at the end of the text
        // instead of throwing.
        while (i < s.length && (s[i] == ' ' || s[i] == '\t' || s[i] == '\n' || s[i] == '\r')) i++
    }

    fun value(): Any? {
        ws()
        // Reading s[i] at the end of the text throws IndexOutOfBoundsException, for example for
        // empty or all-blank input.
        return when (val c = s[i]) {
            '{' -> obj()
            '[' -> arr()
            '"' -> str()
            't' -> word("true", true)
            'f' -> word("false", false)
            'n' -> word("null", null)
            else -> if (c == '-' || c in '0'..'9') num() else throw IllegalArgumentException("unexpected '$c' at $i")
        }
    }

    private fun word(w: String, v: Any?): Any? {
        // Only the literal's own letters are checked, so "nul" throws, but "nullx" returns null
        // and leaves i at 'x'.
        require(s.startsWith(w, i)) { "bad literal at $i" }
        i += w.length
        return v
    }

    private fun obj(): Map<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        i++ // {
        ws()
        // An empty object closes at once, before any key is required.
        if (s[i] == '}') { i++; return m }
        while (true) {
            ws()
            // Keys must be strings, so a trailing comma such as {"a":1,} fails here. A repeated
            // key overwrites the value but keeps its first position in the map.
            require(s[i] == '"') { "key expected at $i" }
            val k = str()
            ws()
            require(s[i] == ':') { "':' expected at $i" }
            i++
            m[k] = value()
            ws()
            // The separator is consumed before it is checked, which is why the message reports i -
            // 1.
            when (s[i++]) {
                ',' -> continue
                '}' -> return m
                else -> throw IllegalArgumentException("',' or '}' expected at ${i - 1}")
            }
        }
    }

    private fun arr(): List<Any?> {
        val l = ArrayList<Any?>()
        i++ // [
        ws()
        // A trailing comma such as [1,] fails inside value(), which has no case for ']'.
        if (s[i] == ']') { i++; return l }
        while (true) {
            l.add(value())
            ws()
            when (s[i++]) {
                ',' -> continue
                ']' -> return l
                else -> throw IllegalArgumentException("',' or ']' expected at ${i - 1}")
            }
        }
    }

    private fun str(): String {
        val b = StringBuilder()
        i++ // opening quote
        while (true) {
            val c = s[i++]
            when {
                c == '"' -> return b.toString()
                c == '\\' -> when (val e = s[i++]) {
                    '"', '\\', '/' -> b.append(e)
                    'b' -> b.append('\b')
                    'f' -> b.append('\u000C')
                    'n' -> b.append('\n')
                    'r' -> b.append('\r')
                    't' -> b.append('\t')
                    'u' -> {
                        // Exactly four characters are read as one UTF-16 unit, so a surrogate pair
                        // written as two escapes gives both halves. Fewer than four characters
                        // left throws StringIndexOutOfBoundsException.
                        val hex = s.substring(i, i + 4)
                        b.append(hex.toIntOrNull(16)?.toChar() ?: throw IllegalArgumentException("bad \\u at $i"))
                        i += 4
                    }
                    else -> throw IllegalArgumentException("bad escape at ${i - 1}")
                }
                // Raw characters below space must arrive escaped.
                c < ' ' -> throw IllegalArgumentException("control character in string at ${i - 1}")
                else -> b.append(c)
            }
        }
    }

    private fun num(): Number {
        val start = i
        if (s[i] == '-') i++
        while (i < s.length && s[i] in '0'..'9') i++
        var whole = true
        // A fraction or an exponent makes the number non-whole, so it is read as a Double.
        if (i < s.length && s[i] == '.') { whole = false; i++; while (i < s.length && s[i] in '0'..'9') i++ }
        if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
            whole = false
            i++
            if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
            while (i < s.length && s[i] in '0'..'9') i++
        }
        val t = s.substring(start, i)
        // For example, "42" gives 42L and "1.5e2" gives 150.0. "99999999999999999999" does not fit
        // a Long and falls back to the Double 1.0E20. A lone "-" fails both parses and throws.
        if (whole) t.toLongOrNull()?.let { return it }
        return t.toDoubleOrNull() ?: throw IllegalArgumentException("bad number '$t' at $start")
    }
}
