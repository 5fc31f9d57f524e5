package com.zenvotor.app.core

// The deciding bull-off and the golden-leg bull order: fits and texts.

/** The duel graphic's height (dp) in [availableDp] of sheet; 0 hides it, and the sub-line needs room. */
fun bullFit(availableDp: Double): BullFit {
    // The strip, the two cards and the buttons take about 260 dp.
    val free = availableDp - 260.0
    val target = if (free < 80.0) 0.0 else free.coerceAtMost(220.0)
    return BullFit(target, availableDp >= 420.0)
}

fun bullLegText(legNumber: Int?): String = legNumber?.let { "BULL-OFF · LEG $it" } ?: "BULL-OFF"

fun bullRemainingText(remaining: Int): String = if (remaining < 0) "" else "$remaining left"

fun bullVisitsText(played: Int, limit: Int?): String =
    if (limit != null) "$played of $limit visits" else if (played == 1) "1 visit" else "$played visits"

/** The leg awaiting its bull-off: the last one whose status says so. */
fun awaitingLegId(ids: List<String>, statuses: List<String?>): String? =
    ids.indices.lastOrNull { statuses.getOrNull(it) == "awaiting_bull_off" && ids[it].isNotEmpty() }?.let { ids[it] }

/** The server already holds the bull-off's winner. */
fun bullOffAlreadyDecided(status: Int, code: String?): Boolean =
    status == 409 && (code == "bull_off_already_resolved" || code == "leg_not_awaiting_bull_off")

fun bullOffRefusalText(status: Int, code: String?): String = when {
    status == -1 -> "No connection — the bull-off was not saved."
    status == 401 || status == 403 -> "You can't decide this bull-off."
    code != null -> "The bull-off was not saved ($code)."
    else -> "The bull-off was not saved."
}

/** Tapping a player adds them to the bull order, or takes them and those after them out. */
fun bullOrderToggle(order: List<String>, id: String): List<String> {
    val at = order.indexOf(id)
    return if (at >= 0) order.subList(0, at).toList() else order + id
}

fun placeOrdinal(n: Int): String {
    val suffix = if (n % 100 in 11..13) "th" else when (n % 10) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }
    return "$n$suffix"
}

fun tieLegRefusalText(code: String?, message: String): String = when (code) {
    "tie_leg_not_your_turn" -> "It is not this player's turn."
    "tie_leg_bust" -> "That visit is a bust."
    "tie_leg_completed" -> "The golden leg is already decided."
    "tie_leg_order_incomplete" -> "Set the whole bull order first."
    else -> message
}
