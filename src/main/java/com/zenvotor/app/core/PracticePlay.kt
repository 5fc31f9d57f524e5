package com.zenvotor.app.core

/**
 * Targets 1..20 are board numbers; this step after 20 is the bull.
 */
const val ATC_BULL_STEP = 21

val MISS_DART = PDart(0, 0)

/** Checkout ladder numbers: 121..170 without the scores that have no three-dart finish. */
val LADDER_NUMBERS = (121..170).filter { it !in setOf(159, 162, 163, 165, 166, 168, 169) }

/** Ordered around the board, 20 at the top, clockwise (real dartboard layout). */
val BOARD_ORDER = listOf(20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5)

/**
 * Non-bull multipliers are clamped to 1..3 for the prefix, so 0 shows as S and 4 as T.
 */
fun pdartLabel(d: PDart): String = when {
    d.isMiss -> "MISS"
    // Only a double bull reads BULL; any other bull multiplier reads 25.
    d.segment == 25 -> if (d.multiplier == 2) "BULL" else "25"
    else -> "${listOf("", "S", "D", "T")[d.multiplier.coerceIn(1, 3)]}${d.segment}"
}

/**
 * An empty visit shows "…"; otherwise the labels are followed by the sum of the dart values.
 */
fun botVisitText(darts: List<PDart>): String =
    if (darts.isEmpty()) "…" else darts.joinToString("  ") { pdartLabel(it) } + "  ·  " + darts.sumOf { it.value }

fun keypadDart(number: Int, modifier: Int): PDart = PDart(number, modifier.coerceIn(1, 3))

/** Target label/hit/clear rules for Around the Clock. */
fun atcTargetLabel(target: Int): String = if (target >= ATC_BULL_STEP) "BULL" else target.toString()
/**
 * At the bull step, a single or double bull hits. Otherwise, any multiplier of the target number
 * hits.
 */
fun atcHits(target: Int, d: PDart): Boolean = if (target >= ATC_BULL_STEP)
    (d.segment == 25 && d.multiplier >= 1) else (!d.isMiss && d.segment == target)

/**
 * An unfinished game has cleared every target before the current one, e.g. target 5 gives 4. The
 * result is clamped to 0..21.
 */
fun atcCleared(target: Int, completed: Boolean): Int = if (!completed) (target - 1).coerceIn(0, ATC_BULL_STEP) else ATC_BULL_STEP

/**
 * Zero darts gives "—" instead of dividing by zero; 7 hits in 20 darts gives 35%.
 */
fun hitRate(hits: Int, darts: Int): String = if (darts <= 0) "—" else "${jround(hits * 100.0 / darts)}%"

/** Title line for an X01 game: opponent, start score and match length. */
fun x01PlayTitle(vsBot: Boolean, startScore: Int, legsToWin: Int): String =
    listOf(if (vsBot) "VS BOT" else "LOCAL PLAY", "$startScore", if (legsToWin <= 1) "1 LEG" else "FIRST TO $legsToWin").joinToString(" · ")

/** 1-based position of a number on the ladder; numbers not on it count as step 1. */
fun ladderStep(number: Int): Int = (LADDER_NUMBERS.indexOf(number)).coerceAtLeast(0) + 1

/** One keypad dart at a remaining score. */
fun checkoutStep(remaining: Int, d: PDart): Pair<CheckoutEvent, Int> {
    // A bust keeps the remaining score. Reaching 0 counts only on a double, and leaving 1 or going
    // below 0 busts.
    val after = remaining - d.value
    return when {
        after == 0 && d.isDouble -> CheckoutEvent.CLOSE to 0
        // Reaching 0 without a double also lands here, e.g. 40 left and a single 40 busts.
        after < 2  -> CheckoutEvent.BUST  to remaining
        else       -> CheckoutEvent.SCORE to after
    }
}

/** The dart that busts you at what's left, so the keypad can make that obvious. */
fun checkoutKeyBusts(remaining: Int, d: PDart): Boolean =
    checkoutStep(remaining, d).first == CheckoutEvent.BUST

/** The route token for a dart, as written in a suggested route; null for a miss. */
fun routeToken(d: PDart): String? = when {
    d.isMiss -> null
    d.segment == 25 -> if (d.multiplier == 2) "Bull" else "25"
    d.multiplier == 3 -> "T${d.segment}"
    d.multiplier == 2 -> "D${d.segment}"
    else -> "${d.segment}"
}

/**
 * A null route yields no chips. Tokens are uppercased, so "Bull" shows as BULL.
 */
fun routeChips(route: String?): List<String> = route?.split(" · ")?.map { it.uppercase() } ?: emptyList()

/** The whole visit as three cells: which darts followed the route and which were spent
 *  off it. Also where it went bust, and what remains after it. Unfilled slots are padded. */
fun checkoutVisitPreview(remaining: Int, typed: List<PDart>, slots: Int): CheckoutPreview {
    val cells = ArrayList<DartCell>()
    var rem = remaining
    var done = false
    var lastEv: CheckoutEvent? = null
    for (d in typed) {
        if (done || cells.size >= slots) break
        // This is recomputed per dart because both the remaining score and the darts left change.
        // With no route, only a closing dart counts as HIT.
        val want = checkoutWithin(rem, slots - cells.size)?.split(" · ")?.firstOrNull()
        val (ev, next) = checkoutStep(rem, d)
        lastEv = ev
        val onRoute = when {
            // BUST and CLOSE are checked before MISS so the outcome wins over the dart type.
            ev == CheckoutEvent.BUST -> DartCellState.BUST
            ev == CheckoutEvent.CLOSE -> DartCellState.HIT
            d.isMiss -> DartCellState.MISS
            want != null && want == routeToken(d) -> DartCellState.HIT
            else -> DartCellState.ENTERED
        }
        cells += DartCell(if (ev == CheckoutEvent.BUST) "BUST" else pdartLabel(d), onRoute)
        when (ev) {
            CheckoutEvent.BUST -> done = true
            CheckoutEvent.CLOSE -> { rem = 0; done = true }
            CheckoutEvent.SCORE -> rem = next
        }
        // A full visit ends even without a close or bust.
        if (cells.size >= slots) done = true
    }
    // Darts typed after the visit ended are ignored.
    return CheckoutPreview(padCells(cells, done), rem, done, lastEv)
}

/** Sprint keeps the same 3-cell shape as X01 and Checkout; the visit is done once
 *  every slot has a dart. */
fun sprintVisitPreview(typed: List<PDart>, slots: Int): Pair<List<DartCell>, Boolean> {
    val cells = typed.take(slots).map {
        DartCell(pdartLabel(it), if (it.isMiss) DartCellState.MISS else DartCellState.ENTERED)
    }
    val done = cells.size >= slots
    return padCells(cells, done) to done
}

/** Pads to three cells. Until the visit has ended, the next free slot is CURRENT;
 *  the rest are EMPTY. */
fun padCells(cells: List<DartCell>, ended: Boolean): List<DartCell> {
    // Input is capped at three cells. CURRENT goes only on the first empty slot, e.g. one dart,
    // not ended: dart, CURRENT, EMPTY.
    val padded = ArrayList(cells.take(3))
    while (padded.size < 3) {
        padded.add(DartCell("—", if (!ended && padded.size == cells.size) DartCellState.CURRENT else DartCellState.EMPTY))
    }
    return padded
}

/** The darts to commit: unless the visit has ended, untyped slots are filled with misses. */
fun confirmPlan(typed: List<PDart>, slots: Int, ended: Boolean): List<PDart> {
    val darts = typed.take(slots)
    // With 3 slots, one typed dart and an open visit, this commits the dart plus two misses. An
    // ended visit commits only what was typed.
    return if (ended || darts.size >= slots) darts else darts + List(slots - darts.size) { MISS_DART }
}

/** The confirm line spells out the misses when the visit is short, so folding an empty third
 *  dart into it is never a surprise. */
fun confirmVisitLabel(base: String, typed: Int, slots: Int, ended: Boolean): String {
    // The count matches the misses confirmPlan adds, e.g. 1 of 3 typed gives "base · 2 misses".
    val miss = if (ended) 0 else (slots - typed).coerceAtLeast(0)
    return if (miss == 0) base else "$base · $miss ${if (miss == 1) "miss" else "misses"}"
}

/** Darts left in the current visit, capped by what remains of the darts allowed per checkout. */
fun ladderSlots(dartsUsed: Int, dartsPerCheckout: Int): Int =
    minOf(3 - (dartsUsed % 3), (dartsPerCheckout - dartsUsed).coerceAtLeast(0)).coerceAtLeast(0)

/** Average darts spent per number that was closed. */
fun dartsPerClose(closes: List<Int>): String =
    if (closes.isEmpty()) "—" else fmtFixed(closes.sum().toDouble() / closes.size, 1)

/** Cells for one Around-the-Clock visit, from the target it opened on. */
fun atcVisitCells(startTarget: Int, darts: List<PDart>, ended: Boolean): Pair<List<DartCell>, Int> {
    var t = startTarget
    val cells = darts.take(3).map { d ->
        val hit = t <= ATC_BULL_STEP && atcHits(t, d)
        // Each hit advances the target, so one visit can clear several numbers. Once the bull is
        // hit, the target passes 21 and nothing more hits.
        if (hit) t++
        DartCell(if (d.isMiss) "MISS" else pdartLabel(d), if (hit) DartCellState.HIT else DartCellState.MISS)
    }
    // The second value is the target the next visit opens on.
    return padCells(cells, ended) to t
}

/** Parses a camera detection label: "MISS", "BULL", "DBULL", or S/D/T followed by
 *  a number from 1 to 20. Returns null for anything else. */
fun cameraPDart(label: String): PDart? {
    // Case and surrounding spaces are ignored, so " t20 " parses.
    val s = label.trim().uppercase()
    return when {
        s == "MISS" -> MISS_DART
        s == "BULL" -> PDart(25, 1)
        s == "DBULL" -> PDart(25, 2)
        s.length < 2 -> null
        s[0] !in "SDT" -> null
        else -> {
            val mult = when (s[0]) { 'D' -> 2; 'S' -> 1; else -> 3 }
            val n = s.substring(1)
            // The digit check rejects signs; the range check rejects S25, so bulls come only from
            // BULL or DBULL.
            if (!n.all { it.isDigit() }) null
            else n.toIntOrNull()?.takeIf { it in 1..20 }?.let { PDart(it, mult) }
        }
    }
}

/** The 1-based slot of the dart that closes the remaining score on a double, or null
 *  if the darts bust first or never close it. */
fun cameraClosingDart(remaining: Int, darts: List<PDart>): Int? {
    var left = remaining
    for ((i, d) in darts.withIndex()) {
        left -= d.value
        if (left == 0 && d.isDouble) return i + 1
        // Leaving 1 or less without closing is a bust, the same rule as checkoutStep.
        if (left <= 1) return null
    }
    return null
}

/** Whether clearing the board confirms the visit: only with darts typed and nothing pending. */
fun cameraConfirmsOnClear(typed: Int, busy: Boolean): Boolean = typed > 0 && !busy

/** Whether the camera holds the board: the visit has ended or every slot is filled. */
fun cameraHoldsBoard(typed: Int, slots: Int, ended: Boolean): Boolean = ended || typed >= slots
