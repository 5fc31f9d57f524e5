/*
 * Holds the deep-analysis wording, answer options and two helpers: one builds a status line from
 * the on/off setting and check-in count, the other checks that a check-in has all required
 * answers.
 */
package com.zenvotor.app.core

/**
 * At this many check-ins, the status line stops calling the count too few.
 */
internal const val DEEP_MIN_SESSIONS = 28

internal val CHECKIN_SLEEP = listOf("Badly", "OK", "Well")

internal val CHECKIN_DRINKS = listOf("None", "1–2", "3+")

internal val CHECKIN_WARMUP = listOf("Yes", "No", "Skip")

internal const val DEEP_CONSENT_TITLE = "Turn on deep analysis?"

internal const val DEEP_CONSENT_BODY =
    "Once a day you note how you slept, your energy, whether you had a drink and whether you warmed up. The assistant puts it next to your matches. Only you and the assistant see it; it is not medical advice. Honestly: it needs weeks of check-ins — about 28 days in each condition — before it can say anything. Turning it off deletes every check-in."

/**
 * A disabled setting wins over any count; enabled with 1 gives "1 check-in · too few…", and
 * enabled with 28 gives the ready line.
 */
internal fun deepCheckInLine(enabled: Boolean, count: Int): String =
    when {
        !enabled -> "Sleep, energy, drinks and warm-up next to your matches. Off."
        count == 0 -> "No check-ins yet. It needs about 28 days in each condition."
        count < DEEP_MIN_SESSIONS ->
            "$count ${if (count == 1) "check-in" else "check-ins"} · too few to say anything yet (about 28 days per condition)."
        else -> "$count check-ins · the assistant can compare your days now."
    }

/**
 * Sleep must be 1–3, energy 1–5 and alcohol 0–2, and a null in any of them fails.
 */
internal fun checkInComplete(sleep: Int?, energy: Int?, alcohol: Int?): Boolean =
    (sleep == 1 || sleep == 2 || sleep == 3) &&
        (energy != null && energy in 1..5) &&
        (alcohol == 0 || alcohol == 1 || alcohol == 2)
