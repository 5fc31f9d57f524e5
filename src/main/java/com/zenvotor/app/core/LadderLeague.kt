package com.zenvotor.app.core

import org.json.JSONObject

/**
 * Pure helpers for the ladder-league UI; these only drive control enabling.
 */

/**
 * Players sorted by ladder position ascending (1 = ladder top = best).
 * Re-sorted defensively so position 1 is always index 0. The position is the
 * only rank — there is no points table.
 */
fun ladderPlayers(ladder: JSONObject?): List<LadderPlayerRow> {
    val players = ladder?.optJSONArray("players") ?: return emptyList()
    val parsed = mutableListOf<LadderPlayerRow>()
    for (i in 0 until players.length()) {
        val p = players.optJSONObject(i) ?: continue
        val id = p.optString("id").takeIf { it.isNotEmpty() } ?: continue
        parsed += LadderPlayerRow(
            id = id,
            name = p.optString("displayName").ifEmpty { "Player" },
            position = p.optInt("position", 0),
        )
    }
    // A missing position reads as 0 and sorts ahead of position 1; equal positions keep their
    // input order.
    return parsed.sortedBy { it.position }
}

/** All challenges (every status), as raw objects. */
fun ladderChallenges(ladder: JSONObject?): List<JSONObject> {
    val arr = ladder?.optJSONArray("challenges") ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(it) }
    }
}

/**
 * Open-challenge target filter (above within range, not already in an open
 * challenge, no own open challenge). Returns the ids the caller may challenge;
 * empty for spectators / closed season.
 */
fun ladderChallengeTargets(ladder: JSONObject?, me: String?): Set<String> {
    if (ladder == null || me == null || ladder.optBoolean("closed", false)) return emptySet()
    val players = ladderPlayers(ladder)
    // A viewer not on the ladder gets no targets.
    val self = players.find { it.id == me } ?: return emptySet()
    val openChallenges = ladderChallenges(ladder).filter { it.optString("status") == "open" }
    val hasOwnOpen = openChallenges.any {
        it.optString("challengerId") == self.id || it.optString("defenderId") == self.id
    }
    // Anyone already in an open challenge, on either side, may challenge nobody.
    if (hasOwnOpen) return emptySet()
    val range = ladder.optInt("challengeRange", 3)
    // Blank ids from missing fields match no player, because ladderPlayers drops empty ids.
    val playedIds = openChallenges.flatMap {
        listOf(it.optString("challengerId"), it.optString("defenderId"))
    }.toHashSet()
    // Only strictly higher rows within range qualify: at position 5 with range 3, positions 2, 3
    // and 4.
    return players
        .filter { it.position < self.position && (self.position - it.position) <= range }
        .filter { it.id !in playedIds }
        .map { it.id }
        .toSet()
}

/** "Alice 3–1 Bob" for a decided challenge; handles walkover and vs fallback. */
fun ladderResultLine(c: JSONObject): String {
    val challenger = c.optString("challenger").ifEmpty { "Player" }
    val defender = c.optString("defender").ifEmpty { "Player" }
    if (c.optString("status") == "walkover") return "$challenger W/O $defender"
    // optInt would turn a JSON null into 0, so the null check keeps "not reported" apart from a
    // real 0 legs.
    val cl = if (c.isNull("challengerLegs")) null else c.optInt("challengerLegs")
    val dl = if (c.isNull("defenderLegs")) null else c.optInt("defenderLegs")
    return if (cl != null && dl != null) "$challenger $cl–$dl $defender" else "$challenger vs $defender"
}

/**
 * Client-side score-validity check, for enabling Submit only. Valid iff each is
 * 0..N and exactly one side hit N (no draws/overshoots).
 */
fun ladderScoreValid(challengerLegs: Int?, defenderLegs: Int?, legsToWin: Int): Boolean {
    if (challengerLegs == null || defenderLegs == null) return false
    if (challengerLegs !in 0..legsToWin || defenderLegs !in 0..legsToWin) return false
    // With legsToWin 3, 3–1 passes, while 3–3 (draw) and 2–1 (nobody at 3) fail; 4–1 already
    // failed the range check.
    val chat = challengerLegs == legsToWin
    val defat = defenderLegs == legsToWin
    return chat != defat // exactly one side at exactly N
}

/**
 * One-line rules helper for the challenge-a-player sheet, built from this
 * league's settings: challenge range, play-by window and leg target. Falls back
 * to the defaults when the ladder summary hasn't loaded.
 */
fun ladderRulesLine(ladder: JSONObject?): String {
    // A missing ladder gets the same defaults as missing keys, 3 places, 7 days and 3 legs.
    val range = ladder?.optInt("challengeRange", 3) ?: 3
    val days = ladder?.optInt("challengeDays", 7) ?: 7
    val legs = ladder?.optInt("legsToWin", 3) ?: 3
    // Singular only at exactly 1: "1 place", "2 places".
    val rangeText = "$range ${if (range == 1) "place" else "places"}"
    val daysText = "$days ${if (days == 1) "day" else "days"}"
    return "Challenge up to $rangeText above \u00b7 $daysText to play \u00b7 first to $legs"
}
