package com.zenvotor.app.core

// ═════════════════════════════════════════════════════════════════════════════
//  SYNC PROTOCOL — pure & testable.
// ═════════════════════════════════════════════════════════════════════════════

/** Feld-Label (MISS | BULL | DBULL | S/D/T1..20) → ServerDart; null ⇒ ungültiges Label. */
fun serverDartFor(label: String): ServerDart? {
    if (label == "MISS") return ServerDart(0, 0)
    if (label == "BULL") return ServerDart(25, 1)
    if (label == "DBULL") return ServerDart(25, 2)
    // After the three fixed labels, a ring letter plus number is needed, e.g. "T20" gives
    // ServerDart(20, 3).
    if (label.length < 2) return null
    val mult = when (label[0]) {
        'S' -> 1; 'D' -> 2; 'T' -> 3
        else -> return null
    }
    val n = label.substring(1).toIntOrNull() ?: return null
    // Numbers outside 1..20, such as "S25", are rejected; bull exists only as BULL/DBULL.
    if (n < 1 || n > 20) return null
    return ServerDart(n, mult)
}

/**
 * Eine Op erneut senden (true) oder verwerfen (false)?
 * Transient (httpCode < 0 oder ≥ 500), 423 oder Sperre durch einen anderen Nutzer
 * → erneut senden; eine terminale ThrowAt-Op ohne key wird bei transientem
 * Fehler verworfen.
 */
fun mayRetry(op: SyncOp, httpCode: Int, reason: String?): Boolean {
    val transient = httpCode < 0 || httpCode >= 500
    if (op is SyncOp.ThrowAt) {
        // Only a keyless terminal throw is dropped on transient errors; 423 or a foreign lock
        // still retries it.
        if (op.terminal && transient && op.key == null) return false
    }
    return transient || httpCode == 423 || reason == "match_locked_by_another_user"
}
