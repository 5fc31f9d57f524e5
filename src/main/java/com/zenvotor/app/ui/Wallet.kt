package com.zenvotor.app.ui

/**
 * The RUD balance, shared across screens, with listeners notified on every change.
 */
object Wallet {
    /** The balance in RUD, or null while unknown. Read-only outside this object. */
    var rud: Int? = null
        private set

    private val listeners = LinkedHashSet<(Int?) -> Unit>()

    /** Subscribe; called immediately with the current value and again on every change. */
    fun listen(l: (Int?) -> Unit) {
        listeners.add(l)
        l(rud)
    }

    fun unlisten(l: (Int?) -> Unit) {
        listeners.remove(l)
    }

    fun set(v: Int?) {
        // An unchanged value returns early, so listeners hear each distinct value once.
        if (v == rud) return
        rud = v
        // Notify over a copy so a listener may call listen or unlisten while being notified
        // without breaking the loop.
        for (l in listeners.toList()) l(v)
    }

    fun clear() = set(null)

    /** Asks for the balance again; while RUD is off the answer is an error and the balance stays as it is. */
    fun refresh(ctx: android.content.Context) {
        com.zenvotor.app.net.Api.pointsBalance(ctx) { r -> ((r as? com.zenvotor.app.net.Api.Res.Ok)?.json?.opt("balance") as? Number)?.let { set(it.toInt()) } }
    }
}

/**
 * Format an RUD value for display: a thin space (U+2009) between digit
 * triples, then the RUD suffix, with a minus sign (U+2212) for negative values.
 */
fun rudText(v: Int): String {
    val neg = v < 0
    val digits = kotlin.math.abs(v).toString()
        .reversed().chunked(3).joinToString("\u2009").reversed()
    return (if (neg) "\u2212" else "") + digits + " RUD"
}
