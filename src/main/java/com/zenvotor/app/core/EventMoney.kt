package com.zenvotor.app.core

/** What one entry owes: the junior fee for a junior when one is set, else the regular fee. */
fun entryAmountMinor(isJunior: Boolean, feeMinor: Int?, juniorFeeMinor: Int?): Int? =
    if (isJunior && juniorFeeMinor != null) juniorFeeMinor else feeMinor

/** An amount in minor units as the fee lines show it: 1050 gives "10.50", 1000 gives "10". */
fun moneyMinor(minor: Int): String = brandFeedEntryFee(minor.toLong()) ?: "0"

/** The cash of an evening from its entries, each (paid, junior): what was collected and who paid. */
fun cashTally(entries: List<Pair<Boolean, Boolean>>, feeMinor: Int?, juniorFeeMinor: Int?): CashTally =
    CashTally(
        collectedMinor = entries.filter { it.first }.sumOf { entryAmountMinor(it.second, feeMinor, juniorFeeMinor) ?: 0 },
        paid = entries.count { it.first },
        total = entries.size,
        adults = entries.count { !it.second },
        juniors = entries.count { it.second },
    )

/** The cash line and its note, e.g. "45 collected · 3 of 5 paid" and "4 × 15 · 1 junior × 10". */
fun cashLines(t: CashTally, feeMinor: Int?, juniorFeeMinor: Int?): Pair<String, String?> {
    val head = "${moneyMinor(t.collectedMinor)} collected · ${t.paid} of ${t.total} paid"
    val note = listOfNotNull(
        feeMinor?.let { "${t.adults} × ${moneyMinor(it)}" }?.takeIf { t.adults > 0 },
        juniorFeeMinor?.let { "${t.juniors} junior${if (t.juniors == 1) "" else "s"} × ${moneyMinor(it)}" }?.takeIf { t.juniors > 0 },
    ).joinToString(" · ").ifEmpty { null }
    return head to note
}

/** A guest plays without an account: the server's flag when it sent one, else no user, no bot and no pair side. */
fun isGuestParticipant(isGuest: Boolean?, userId: String?, botId: String?, pairSide: Boolean): Boolean =
    isGuest ?: (userId == null && botId == null && !pairSide)

/** The sentence for a group-move refusal the guard gave; null for a reason it doesn't know. */
fun guardRefusalText(reason: String?): String? = when (reason) {
    "late_group_entry_disabled" -> "Late entries into groups are off for this event."
    "matches_in_progress" -> "A match of this player is on a board — let it finish first."
    "bracket_exists" -> "The bracket is made, so the groups are fixed."
    "tournament_finished" -> "The event is over."
    else -> null
}

/** The sentence for a refused junior toggle; unknown codes give [fallback]. */
fun juniorRefusalText(code: String?, fallback: String): String = when (code) {
    "junior_fee_not_set" -> "Set a junior fee first."
    "already_paid" -> "They've paid already — mark them unpaid first."
    "tournament_finished" -> "The event is over."
    else -> fallback
}
