package com.zenvotor.app.core

// X01 start / checkout modes.
//
// IN and OUT are independent. The legacy `doubleIn` / `doubleOut` booleans are
// only used as fallbacks when no stored mode is present.

const val IN_STRAIGHT = "straight"
const val IN_DOUBLE = "double"
const val IN_MASTER = "master"
val X01_IN_MODES = listOf(IN_STRAIGHT, IN_DOUBLE, IN_MASTER)

const val OUT_DOUBLE = "double"
const val OUT_SINGLE = "single"
const val OUT_MASTER = "master"
val X01_OUT_MODES = listOf(OUT_DOUBLE, OUT_SINGLE, OUT_MASTER)

val X01_IN_LABEL: Map<String, String> =
    mapOf(IN_STRAIGHT to "Straight in", IN_DOUBLE to "Double in", IN_MASTER to "Master in")
val X01_OUT_LABEL: Map<String, String> =
    mapOf(OUT_DOUBLE to "Double out", OUT_SINGLE to "Single out", OUT_MASTER to "Master out")

val X01_IN_HINT: Map<String, String> = mapOf(
    IN_STRAIGHT to "Straight in — every dart counts from the first throw.",
    IN_DOUBLE to "Double in — the leg starts counting only after you hit a double.",
    IN_MASTER to "Master in — the leg starts counting after a double, treble or the bull.",
)
val X01_OUT_HINT: Map<String, String> = mapOf(
    OUT_DOUBLE to "Double out — finish on a double or the bull.",
    OUT_SINGLE to "Single out — finish on any segment.",
    OUT_MASTER to "Master out — finish on a double, treble or the bull.",
)

fun parseInMode(raw: String?): String? =
    if (raw != null && raw in X01_IN_MODES) raw else null

fun parseOutMode(raw: String?): String? =
    if (raw != null && raw in X01_OUT_MODES) raw else null

/** Resolve stored `in_mode` with `doubleIn` fallback. */
fun resolveInMode(inMode: String?, doubleIn: Boolean?): String =
    parseInMode(inMode) ?: if (doubleIn == true) IN_DOUBLE else IN_STRAIGHT

/** Resolve stored `out_mode` with `doubleOut` fallback (null/true → double). */
fun resolveOutMode(outMode: String?, doubleOut: Boolean?): String =
    parseOutMode(outMode) ?: if (doubleOut == false) OUT_SINGLE else OUT_DOUBLE

/** Maps an OUT mode back to the legacy `doubleOut` flag (true unless single). */
fun legacyDoubleOut(outMode: String): Boolean = outMode != OUT_SINGLE

/** A dart opens the leg if it fits the IN mode rule. */
fun dartOpensIn(inMode: String, segment: Int, multiplier: Int): Boolean {
    if (inMode == IN_STRAIGHT) return true
    // A zero segment or multiplier is a miss, and a miss never opens a double or master leg.
    if (segment == 0 || multiplier == 0) return false
    if (inMode == IN_DOUBLE) return isDoubleDart(segment, multiplier)
    // In master mode the bull (25, multiplier 2) opens the leg, but the outer 25 does not.
    return multiplier == 2 || multiplier == 3
}

/** A dart finishes the leg if it fits the OUT mode rule. */
fun dartFinishesOut(outMode: String, segment: Int, multiplier: Int): Boolean {
    // A miss never finishes, even in single out.
    if (segment == 0 || multiplier == 0) return false
    if (outMode == OUT_SINGLE) return true
    if (outMode == OUT_DOUBLE) return isDoubleDart(segment, multiplier)
    return multiplier == 2 || multiplier == 3
}

/** A tracked leg busts when it goes negative, or lands on 1 when the out mode is not single. */
fun remainingBustsOut(outMode: String, remainingAfter: Int): Boolean =
    remainingAfter < 0 || (outMode != OUT_SINGLE && remainingAfter == 1)

/** Highest checkout: 170 for double out, 180 for single/master. */
fun maxX01Checkout(outMode: String): Int = if (outMode == OUT_DOUBLE) 170 else 180

// ── Minimum checkout darts ──────────────────────────────────────────────────

private fun anyDartValues(): List<Int> = buildList {
    // The sorted set drops duplicate values, for example 6 from 6, D3 and T2.
    for (n in 1..20) { add(n); add(n * 2); add(n * 3) }
    add(25); add(50)
}.toSortedSet().toList()

private val ANY_VALUES = anyDartValues()
private val ANY_SET = ANY_VALUES.toSet()
/**
 * The doubles are 2..40 plus 50, so the bull counts as a double.
 */
private val DOUBLE_SET = (1..20).map { it * 2 }.toSet() + 50
private val DT_SET = DOUBLE_SET + (1..20).map { it * 3 }.toSet()

private fun openerSet(inMode: String): Set<Int> = when (inMode) {
    IN_DOUBLE -> DOUBLE_SET
    IN_MASTER -> DT_SET
    else -> ANY_SET
}

private fun finisherSet(outMode: String): Set<Int> = when (outMode) {
    OUT_SINGLE -> ANY_SET
    OUT_MASTER -> DT_SET
    else -> DOUBLE_SET
}

private val minCache = HashMap<String, Int?>()

/**
 * Minimum darts (1..3) to finish [remaining], or null. Results are cached.
 * [notOpenedIn] is the IN mode still to be opened; its opener set constrains the first dart.
 */
fun x01MinCheckoutDarts(remaining: Int, outMode: String, notOpenedIn: String? = null): Int? {
    val inMode = notOpenedIn ?: IN_STRAIGHT
    // A null notOpenedIn becomes straight first, so the key has one form for a leg that is already
    // open.
    val key = "$remaining:$outMode:$inMode"
    // A cached null is returned too, since the check is on the key and not on the value. The lock
    // is released while computing, so two threads may compute the same key; both then store the
    // same result.
    synchronized(minCache) { if (key in minCache) return minCache[key] }
    val result = computeMin(remaining, outMode, inMode)
    synchronized(minCache) { minCache[key] = result }
    return result
}

private fun computeMin(remaining: Int, outMode: String, inMode: String): Int? {
    val minRem = if (outMode == OUT_SINGLE) 1 else 2
    // Single out can finish on 1, while other modes need at least 2. The ceiling of 180 is three
    // treble 20s.
    if (remaining < minRem || remaining > 180) return null
    val opener = openerSet(inMode)
    val finish = finisherSet(outMode)
    // The checks run from one dart to three, so the first hit is the minimum. For example, 100
    // with double out gives 2 (T20 then D20).
    if (remaining in opener && remaining in finish) return 1
    for (a in opener) if ((remaining - a) in finish) return 2
    // The first dart has to score, but that never raises the minimum, because a miss only wastes a
    // dart.
    for (a in opener) for (b in ANY_VALUES) if ((remaining - a - b) in finish) return 3
    return null
}

/**
 * Whether [total] can be scored in one opening visit: an opener dart followed by
 * further darts (including misses), [countedDarts] darts in all.
 */
fun isOpeningVisitTotalPossible(total: Int, inMode: String, countedDarts: Int = 3): Boolean {
    if (total < 0) return false
    if (inMode == IN_STRAIGHT) return true
    // A 0 lets the darts after the opener miss. The opener itself always scores.
    val dartValues = listOf(0) + ANY_VALUES
    for (opener in openerSet(inMode)) {
        if (opener == total) return true
        if (countedDarts >= 2) {
            for (a in dartValues) {
                val afterTwo = opener + a
                if (afterTwo == total) return true
                if (countedDarts >= 3) {
                    for (b in dartValues) if (afterTwo + b == total) return true
                }
            }
        }
    }
    return false
}

// ── IN-mode opener tracking (segment-agnostic) ──────────────────────────────

/**
 * Returns [inMode] while the leg has not been opened (remaining still equals
 * [legStart] and the mode is not straight in), else null.
 */
fun notOpenedIn(inMode: String, remaining: Int, legStart: Int): String? {
    if (inMode == IN_STRAIGHT) return null
    // The leg counts as opened as soon as remaining moves off legStart, whatever segment was hit.
    if (remaining == legStart) return inMode
    return null
}

/** Prompt text for the visit UI when IN mode is not satisfied. */
fun openedInQuestion(inMode: String): String = when (inMode) {
    // Straight in falls to the else branch.
    IN_DOUBLE -> "Did you hit a double?"
    IN_MASTER -> "Did you hit a double or treble?"
    else -> "Did you hit a double?"
}

// ── Mode chips ──────────────────────────────────────────────────────────────

/**
 * Match-header chips for the selected IN/OUT modes (order: IN, then OUT).
 * When [notOpened], the IN chip says that the leg is not opened yet.
 */
fun x01ModeChips(inMode: String, outMode: String, notOpened: Boolean = false): List<String> {
    val chips = mutableListOf<String>()
    // Straight in and double out get no chip.
    when (inMode) {
        IN_DOUBLE -> chips.add(if (notOpened) "Double in — not opened" else "DOUBLE IN")
        IN_MASTER -> chips.add(if (notOpened) "Master in — not opened" else "MASTER IN")
    }
    when (outMode) {
        OUT_SINGLE -> chips.add("SINGLE OUT")
        OUT_MASTER -> chips.add("MASTER OUT")
    }
    return chips
}

// ── Master-out route suggestion ─────────────────────────────────────────────

private val SETUP = buildList {
    // Setup darts are tried trebles first, from high to low, so a route prefers big setup scores.
    for (n in 20 downTo 1) add(RouteDart(n, 3))
    add(RouteDart(25, 2))
    add(RouteDart(25, 1))
    for (n in 20 downTo 1) add(RouteDart(n, 1))
    for (n in 20 downTo 1) add(RouteDart(n, 2))
}
/**
 * Doubles are tried before the bull and the trebles, so an even finish uses a double.
 */
private val MASTER_FIN = buildList {
    for (n in 20 downTo 1) add(RouteDart(n, 2))
    add(RouteDart(25, 2))
    for (n in 20 downTo 1) add(RouteDart(n, 3))
}

private fun dartScore(d: RouteDart): Int =
    if (d.segment == 25) (if (d.multiplier == 2) 50 else 25) else d.segment * d.multiplier

private fun dartLabel(d: RouteDart): String = when {
    d.segment == 25 -> if (d.multiplier == 2) "Bull" else "25"
    d.multiplier == 3 -> "T${d.segment}"
    d.multiplier == 2 -> "D${d.segment}"
    else -> "${d.segment}"
}

/**
 * Route to [remaining] in master-out: one, two, or three darts, last landing on a
 * double / treble / bull. Returns null if not checkout-able inside [dartsLeft] darts.
 */
fun masterOutRoute(remaining: Int, dartsLeft: Int = 3): String? {
    if (remaining < 2 || remaining > 180) return null
    // A one-dart finish is preferred, but only when at least one dart is left.
    MASTER_FIN.firstOrNull { dartScore(it) == remaining }?.let {
        return if (dartsLeft >= 1) dartLabel(it) else null
    }
    if (dartsLeft < 2) return null
    for (s1 in SETUP) for (f in MASTER_FIN) {
        if (dartScore(s1) + dartScore(f) == remaining) return "${dartLabel(s1)} · ${dartLabel(f)}"
    }
    if (dartsLeft < 3) return null
    for (s1 in SETUP) for (s2 in SETUP) for (f in MASTER_FIN) {
        if (dartScore(s1) + dartScore(s2) + dartScore(f) == remaining)
            return "${dartLabel(s1)} · ${dartLabel(s2)} · ${dartLabel(f)}"
    }
    return null
}

/**
 * Coaching hint for the current remaining, by finish mode (null when not applicable,
 * e.g. single out or not yet opened). Master out falls back to [masterOutRoute]
 * when there is no standard checkout suggestion.
 */
fun x01CheckoutHint(remaining: Int, outMode: String, notOpened: Boolean): String? =
    when {
        notOpened -> null
        outMode == OUT_SINGLE -> null
        outMode == OUT_MASTER -> checkoutSuggestion(remaining) ?: masterOutRoute(remaining)
        else -> checkoutSuggestion(remaining)
    }

private fun isDoubleDart(segment: Int, multiplier: Int): Boolean =
    segment != 0 && multiplier == 2
