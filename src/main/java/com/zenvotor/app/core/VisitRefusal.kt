package com.zenvotor.app.core

/** The checkout-dart counts to offer: the server's valid ones (1..3) in order, or all three
 *  when it named none. */
fun allowedCheckoutDarts(offered: List<Int>): List<Int> =
    offered.filter { it in 1..3 }.distinct().sorted().ifEmpty { listOf(1, 2, 3) }

/** What a refused visit tells the player, by the refusal's [reason] and HTTP [code]. */
fun visitRefusalText(code: Int, reason: String?): String = when {
    reason == "scoring_state_changed" -> "The score changed on another device."
    reason == "bot_turn" || reason == "bot_turn_in_progress" -> "The bot is throwing."
    reason == "match_on_other_board" -> "The match moved to another board."
    reason == "match_locked_by_another_user" -> "Another device is scoring this match."
    reason == "match_not_in_progress" -> "The match is not in progress."
    code == 423 -> "The match is locked."
    code == 409 -> "The match changed meanwhile."
    code == 401 || code == 403 -> "You can't score this match."
    code == 404 -> "The match is gone."
    code < 0 -> "No connection."
    else -> "The visit was refused."
}
