package com.zenvotor.app.core

/**
 * Matches grouped for a profile: one group per tournament, in the order each tournament first
 * appears, and one group for all friendlies; a match with neither stands in a group of its own.
 */
fun groupProfileMatches(refs: List<ProfileMatchRef>): List<ProfileMatchGroup> {
    val order = LinkedHashMap<String, MutableList<String>>()
    val kinds = HashMap<String, Pair<String?, Boolean>>()
    for (r in refs) {
        val key = when {
            r.friendly -> "friendly"
            r.tournamentId != null -> "t:" + r.tournamentId
            else -> "m:" + r.matchId
        }
        order.getOrPut(key) { mutableListOf() } += r.matchId
        kinds.getOrPut(key) { (if (r.friendly) null else r.tournamentId) to r.friendly }
    }
    return order.map { (key, ids) -> kinds.getValue(key).let { (tid, fr) -> ProfileMatchGroup(tid, fr, ids) } }
}

/** The mark of a result: "W" for a win, "L" for a loss, none when it is not known. */
fun resultMark(won: Boolean?): String? = when (won) { true -> "W"; false -> "L"; null -> null }

/** A profile's tabs, key to label: offline and online matches when the viewer may see them, none for a private profile. */
fun profileTabs(canSee: Boolean): List<Pair<String, String>> =
    if (canSee) listOf("offline" to "Offline", "online" to "Online") else emptyList()

/** The web link of a player's profile on [siteBase]. */
fun profileShareUrl(siteBase: String, userId: String): String = siteBase.trimEnd('/') + "/players/" + userId

/** The titles row shows once the player holds at least one title. */
fun titlesRowShown(counts: TitleCounts?): Boolean = counts != null && counts.total > 0

/** The kicker over a live match: "EVENT · BOARD 3", either part left out when unknown. */
fun playingNowKicker(tournamentName: String?, boardNumber: Int?): String =
    listOfNotNull(tournamentName?.takeIf { it.isNotBlank() }, boardNumber?.takeIf { it > 0 }?.let { "Board $it" })
        .joinToString(" · ").uppercase()
