/*
 * Formats the pairing screen's text and answers pairing questions: who sits out, which way an
 * invite is pending, and which pair holds a user. pairName joins names as "A / B" and pairNamesOf
 * splits that exact form back, which pairStacked relies on. An origin of "players" marks a
 * self-made pair; any other value counts as organizer-made.
 */
package com.zenvotor.app.core

/** Help lines explaining how pairing works. */
val PAIRS_HELP = listOf(
    "Players can pair up themselves by inviting each other. You can pair anyone yourself — tap a player without a partner.",
    "A lock means the pair stays: the players made it, or you did by hand.",
    "Pair the rest pairs everyone still without a partner — by level (strongest with weakest, so pairs come out even) or at random. Reshuffle deals those pairs again; locked pairs stay.",
    "With an odd number of players one sits out — the latest to sign up, unless you pick someone.",
    "When the event starts, each player is told their partner.",
)

/**
 * Only the pair count picks the singular; the unpaired count is shown as is, so (1, 3) gives "1
 * pair · 3 without a partner".
 */
fun pairsCountLine(pairs: Int, unpaired: Int) =
    "$pairs ${if (pairs == 1) "pair" else "pairs"} · $unpaired without a partner"

/**
 * NaN is treated like a missing level, so both show "avg —"; other values are shown with one
 * decimal through coreFormat.
 */
fun pairLevel(level: Double?) =
    if (level == null || level.isNaN()) "avg —" else "avg ${coreFormat("%.1f", level)}"

fun pairName(a: String, b: String) = "$a / $b"

/** Origin caption: "players" → «by players»; anything else → no caption. */
fun pairOriginCaption(origin: String): String? =
    if (origin == "players") "by players" else null

/** Partner caption: none for pairs the players made themselves. */
fun partnerCaption(origin: String): String? =
    if (origin == "players") null else "Paired by the organizer"

/**
 * Who sits out. [unpairedInOrder] is in signup order.
 * A [chosen] player wins if still unpaired; otherwise: odd → the latest signup
 * (last), even → nobody.
 */
fun sitOutOf(unpairedInOrder: List<String>, chosen: String?): String? =
    if (chosen in unpairedInOrder) chosen
    else if (unpairedInOrder.size % 2 == 1) unpairedInOrder.last() else null

fun startSheetTitle(n: Int) =
    if (n == 1) "1 player has no partner" else "$n players have no partner"

fun pairedLine(players: Int) =
   if (players == 1) "Paired 1 player" else "Paired $players players"

fun fillModeLabel(mode: String) =
    if (mode == "random") "At random" else "By level"

/** Whether an invite between [me] and [other] is pending, and in which direction. */
fun inviteState(pending: List<PendingInvite>, me: String, other: String): InviteState =
    when {
        // Sent is checked first, so when invites exist in both directions the result is SENT.
        pending.any { it.fromUserId == me && it.toUserId == other } -> InviteState.SENT
        pending.any { it.fromUserId == other && it.toUserId == me } -> InviteState.RECEIVED
        else -> InviteState.NONE
    }

/**
 * Returns the first matching pair, so a user who appears in several rows only gets the earliest
 * one.
 */
fun myPair(pairs: List<PairRow>, me: String): PairRow? =
    pairs.firstOrNull { it.a.userId == me || it.b.userId == me }

fun pairNamesOf(name: String?): Pair<String, String>? {
    // The split needs the spaces around the slash, so "A/B" yields one part and returns null.
    val parts = name?.split(" / ") ?: return null
    if (parts.size != 2) return null
    val a = parts[0].trim(); val b = parts[1].trim()
    // A side that is blank after trimming, as in " / Bob", also gives null.
    return if (a.isEmpty() || b.isEmpty()) null else a to b
}

/** Both partners, one per line; a name that isn't an "A / B" pair passes through. */
fun pairStacked(name: String): String {
    val (a, b) = pairNamesOf(name) ?: return name
    return "$a\n$b"
}
