/*
 * Supplies the choices and display text for setting up a practice session: match lengths, bot
 * levels, checkout starting scores and ladder difficulties. The label functions turn a chosen
 * level or leg count into screen text. Bot lookups fall back to a default entry, and leg counts
 * are clamped before they are formatted.
 */
package com.zenvotor.app.core

val PRACTICE_BEST_OF = listOf(1, 3, 5, 7, 9, 11)

val CHECKOUT_CHIPS = listOf(170, 100, 90, 80, 70, 60, 50, 40, 30, 20)

val BOT_LEVELS = listOf(
    BotLevel(1, "Beginner", "Learning the board. Averages about 45, finishes 1 in 5."),
    BotLevel(2, "Casual", "Pub darts. Averages about 52, finishes 1 in 4."),
    BotLevel(3, "Intermediate", "League regular. Averages about 63, finishes 3 in 10."),
    BotLevel(4, "Advanced", "Big scores, good on doubles. Averages about 78, finishes 2 in 5."),
    BotLevel(5, "Pro", "Steady scores, finishes well and puts pressure on doubles. Averages about 95."),
)

val LADDER_LEVELS: List<Pair<String, String>> = listOf(
    "easy" to "Easy", "medium" to "Medium", "hard" to "Hard",
)

val PRACTICE_LEGS_TO_WIN = (1..11).toList()

/**
 * Legs needed to win a best-of match, e.g. best of 5 gives (5 + 1) / 2 = 3; values below 1 count
 * as 1.
 */
fun bestOfToLegs(bestOf: Int): Int = (bestOf.coerceAtLeast(1) + 1) / 2

fun bestOfLabel(n: Int): String = if (n == 1) "1 leg" else "Best of $n"

/** The bot level with this number; unknown numbers fall back to the third entry. */
fun botLevel(level: Int): BotLevel = BOT_LEVELS.firstOrNull { it.level == level } ?: BOT_LEVELS[2]

/**
 * Unknown levels go through botLevel's fallback, so level 9 reads "Level 3 (Intermediate)".
 */
fun botLevelLine(level: Int): String {
    val pro = botLevel(level)
    return "Level ${pro.level} (${pro.name})"
}

fun botLevelTitle(level: Int): String {
    val pro = botLevel(level)
    return "Level ${pro.level} — ${pro.name}"
}

fun ladderDartsLine(): String = "9 · 6 · 3 darts for each number"

fun practiceStartLabel(mode: String): String = when (mode) {
    "checkout", "sprint" -> "Start practice"
    else -> "Start game"
}

fun practiceFormatLabel(raceTo: Boolean, legsToWin: Int): String {
    // Clamping to 1..21 makes 0 read as "1 leg" and 30 read as 21.
    val legs = legsToWin.coerceIn(1, 21)
    return when {
        legs == 1 -> "1 leg"
        raceTo -> "Race to $legs"
        else -> "Best of ${bestOfFor(legs)}"
    }
}

fun practiceFormatOptions(raceTo: Boolean): List<Pair<Int, String>> =
    PRACTICE_LEGS_TO_WIN.map { it to practiceFormatLabel(raceTo, it) }

/** The avatar shown on a scoring face: the given one if it is set, else my own
 *  avatar when the face is mine, else none. */
fun boardFaceAvatar(given: String?, isMe: Boolean, myAvatar: String?): String? {
    // A blank string counts as unset, so it falls through to my own avatar.
    if (!given.isNullOrBlank()) return given
    return if (isMe && !myAvatar.isNullOrBlank()) myAvatar else null
}
