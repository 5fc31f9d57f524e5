package com.zenvotor.app.core

// Club fixtures and nights: which status counts as open, called off, active or history.

/** A fixture still to be played or being played: offered, scheduled, ready or live. */
fun clubFixtureOpen(status: String?): Boolean =
    status == "proposed" || status == "scheduled" || status == "ready" || status == "live"

/** A fixture that will not be played: declined, withdrawn or cancelled. */
fun clubFixtureCalledOff(status: String?): Boolean =
    status == "declined" || status == "withdrawn" || status == "cancelled"

/** The nights list a night belongs to: "history" once completed, "active" until then, null when cancelled. */
fun clubNightSlice(status: String?): String? = when (status) {
    "completed" -> "history"
    "cancelled", null -> null
    else -> "active"
}

/** "Round 3". */
fun clubFixtureRoundLabel(round: Int): String = "Round $round"

/** "4 – 2" once a result stands; "vs" before. */
fun clubFixtureScore(status: String?, homeGames: Int, awayGames: Int): String =
    if (status == "completed" || status == "forfeit" || status == "live") "$homeGames – $awayGames" else "vs"

/** "won", "lost" or "drew" for the viewer's club once the fixture is decided; null otherwise. */
fun clubFixtureOutcome(
    myClubId: String?,
    homeId: String?,
    awayId: String?,
    status: String?,
    winnerClubId: String?,
    isDraw: Boolean,
): String? {
    if (myClubId == null || (myClubId != homeId && myClubId != awayId)) return null
    if (status != "completed" && status != "forfeit") return null
    return when {
        isDraw -> "drew"
        winnerClubId == null -> null
        winnerClubId == myClubId -> "won"
        else -> "lost"
    }
}
