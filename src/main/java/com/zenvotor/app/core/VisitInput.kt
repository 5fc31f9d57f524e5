package com.zenvotor.app.core

// Checks and texts for a typed X01 visit and the visit rules the scorer's pad rests on.

/** Totals up to 180 that no three darts make. */
val IMPOSSIBLE_3_DART_TOTALS: Set<Int> = setOf(163, 166, 169, 172, 173, 175, 176, 178, 179)

/** The verdict on a typed visit total. */
enum class VisitInput { EMPTY, OK, TOO_BIG, IMPOSSIBLE }

fun visitInput(typed: String): VisitInput {
    val n = typed.toIntOrNull() ?: return VisitInput.EMPTY
    return when {
        n > 180 -> VisitInput.TOO_BIG
        n in IMPOSSIBLE_3_DART_TOTALS -> VisitInput.IMPOSSIBLE
        else -> VisitInput.OK
    }
}

fun visitInputText(v: VisitInput): String = when (v) {
    VisitInput.TOO_BIG -> "A visit scores at most 180"
    VisitInput.IMPOSSIBLE -> "Three darts can't score that"
    else -> ""
}

/** What a visit of [score] does from [remaining]: a bust, a checkout or what is left. */
fun visitOutcomeTextModes(score: Int, remaining: Int, outMode: String, notOpened: String? = null): String {
    if (notOpened != null) return if (score == 0) "not opened" else "${remaining - score} left · ${openedInQuestion(notOpened)}"
    val left = remaining - score
    return when {
        remainingBustsOut(outMode, left) -> "bust"
        left == 0 -> if (x01MinCheckoutDarts(score, outMode) == null) "bust" else "checkout"
        else -> "$left left"
    }
}

/** In left-mode the typed number is what stays: the visit is [remaining] less it, or null. */
fun leftEntryTotal(remaining: Int, left: Int, doubleOut: Boolean, outMode: String): Int? =
    if (leftEntryError(remaining, left, doubleOut, outMode) == null) remaining - left else null

fun leftEntryError(remaining: Int, left: Int, doubleOut: Boolean, outMode: String): String? {
    val score = remaining - left
    return when {
        left >= remaining -> "That is not below $remaining"
        score > 180 -> "A visit scores at most 180"
        score in IMPOSSIBLE_3_DART_TOTALS -> "Three darts can't score that"
        left == 1 && (doubleOut || outMode != OUT_SINGLE) -> "1 can't be left"
        else -> null
    }
}

/** The server asks how many darts the checkout took. */
fun needsCheckoutDart(result: String?): Boolean = result == "checkout_dart_required"

/** The remaining after a visit of [total] from [before]; a bust leaves it; null when unknown. */
fun predictedRemaining(total: Int, before: Int): Int? {
    if (before < 0 || total < 0 || total > 180) return null
    val after = before - total
    return if (after < 0 || after == 1) before else after
}

/** What the visit counts for: a bust counts 0. */
fun predictedVisitScore(total: Int, before: Int): Int =
    if (predictedRemaining(total, before) == before && total != 0) 0 else total

fun undoRefusalText(code: Int, reason: String?): String = when (code) {
    423 -> "The match is locked — undo is not possible now."
    401, 403 -> "You can't undo in this match."
    409 -> "Nothing to undo."
    -1 -> "No connection — try Undo again."
    else -> "Undo failed" + (reason?.let { ": $it" } ?: ".")
}

/** Undo shows for a scorer while someone throws, or once a non-event match is won. */
fun mayUndo(scorer: Boolean, someoneThrows: Boolean, won: Boolean, settled: Boolean): Boolean =
    scorer && !settled && (someoneThrows || won)

/** Entry-order visits that undo-and-replay may edit: the latest one of each side. */
fun editableVisits(sides: List<Int>): Set<Int> =
    sides.indices.groupBy { sides[it] }.values.map { it.last() }.toSet()

/** Editing visit [index]: how many visits to undo and the later scores to enter again. */
fun editPlan(scores: List<Int>, index: Int): EditPlan? {
    if (index !in scores.indices) return null
    return EditPlan(scores.size - index, scores.subList(index + 1, scores.size).toList())
}

/** The remaining at the start of visit [index], counted back from the board's remainings. */
fun editedVisitStart(sides: List<Int>, scores: List<Int>, index: Int, rem1: Int, rem2: Int): Int? {
    if (index !in sides.indices || index >= scores.size) return null
    val side = sides[index]
    var rem = if (side == 1) rem1 else rem2
    if (rem <= 0 && index != sides.lastIndex) return null
    for (i in index until sides.size) if (sides[i] == side) rem += scores[i]
    return rem
}

/** The remaining at the start of visit [index], counted on from the leg's [start]. */
fun visitStartInLeg(sides: List<Int>, scores: List<Int>, index: Int, start: Int): Int? {
    if (start <= 0 || index !in sides.indices) return null
    var rem = start
    for (i in 0 until index) if (sides[i] == sides[index]) rem -= scores.getOrElse(i) { 0 }
    return rem
}
