package com.zenvotor.app.core

/** Step budget for the back-to-back spreading search. */
const val SPREAD_STEP_LIMIT = 20000

private val NAME_ORDER = Comparator<String> { a, b -> CorePlatform.api.collate(a, b) }

/** Collapses runs of whitespace and trims; null when nothing is left. */
private fun nonempty(s: String?): String? {
    val v = s?.replace(Regex("\\s+"), " ")?.trim()
    return if (v.isNullOrEmpty()) null else v
}

/** Stable key for an unordered name pair, so A-vs-B is the same game either way round. */
private fun pairKey(a: String, b: String): String =
    if (a < b) "$a\u0000$b" else "$b\u0000$a"

/**
 * Longest run of back-to-back games for a player in a schedule.
 */
fun maxPlayerStreak(matches: List<RoundRobinMatch>, playerName: String): Int {
    val name = playerName.trim()
    if (name.isEmpty() || matches.isEmpty()) return 0
    var best = 0
    var streak = 0
    matches.forEach { m ->
        val inGame = nonempty(m.player1) == name || nonempty(m.player2) == name
        streak = if (inGame) streak + 1 else 0
        if (streak > best) best = streak
    }
    return best
}

/**
 * The names of the seats that aren't withdrawn, in seat order, each name once. A seat prefers
 * the name printed on its matches over its own display name.
 *
 * [ids] maps a match id to its two participant ids.
 */
fun groupRosterNames(
    matches: List<RoundRobinMatch>,
    ids: Map<String, Pair<String?, String?>>,
    seats: List<RosterSeat>,
): List<String> {
    val displayByPid = HashMap<String, String>()
    matches.forEach { m ->
        val pids = ids[m.id] ?: return@forEach
        val (p1, p2) = pids
        // A participant named on several matches keeps the name from the last of them.
        nonempty(m.player1)?.let { if (p1 != null) displayByPid[p1] = it }
        nonempty(m.player2)?.let { if (p2 != null) displayByPid[p2] = it }
    }

    val names = mutableListOf<String>()
    seats
        .filter { !it.withdrawn }
        // A seat with no position sorts last, and the display name is the tie-break.
        .sortedWith(
            compareBy<RosterSeat> { it.position ?: Int.MAX_VALUE }
                .thenComparator { a, b -> CorePlatform.api.collate(a.displayName ?: "", b.displayName ?: "") },
        )
        .forEach { seat ->
            val pid = seat.participantId
            val display = pid?.let { displayByPid[it] } ?: nonempty(seat.displayName) ?: return@forEach
            // The same display name from two seats is listed only once, at the earlier seat.
            if (display !in names) names.add(display)
        }
    return names
}

/**
 * Spread so no one plays twice in a row where possible: a depth-first search with a step
 * budget that keeps the first game first, and a greedy pass when the search finds nothing.
 */
private fun spreadBackToBack(ordered: List<RoundRobinMatch>): List<RoundRobinMatch> {
    // With two games or fewer the first stays first and at most one order remains, so there is
    // nothing to spread.
    if (ordered.size <= 2) return ordered
    val n = ordered.size

    fun names(m: RoundRobinMatch): List<String> = listOfNotNull(nonempty(m.player1), nonempty(m.player2))

    fun clash(a: RoundRobinMatch, b: RoundRobinMatch): Boolean {
        val aNames = names(a).toSet()
        return names(b).any { it in aNames }
    }

    val out = ArrayList<RoundRobinMatch>(n)
    out.add(ordered[0])
    val used = BooleanArray(n)
    used[0] = true
    var steps = 0

    // Only games that don't clash with the last placed one are tried.
    fun dfs(): Boolean {
        if (out.size == n) return true
        val last = out[out.size - 1]
        for (i in 1 until n) {
            if (used[i] || clash(last, ordered[i])) continue
            steps++
            if (steps > SPREAD_STEP_LIMIT) return false
            used[i] = true
            out.add(ordered[i])
            if (dfs()) return true
            // Undo the placement so later candidates see the same state.
            out.removeAt(out.size - 1)
            used[i] = false
            if (steps > SPREAD_STEP_LIMIT) return false
        }
        return false
    }

    if (dfs()) return out

    // Greedy fallback: take the first remaining game that doesn't clash with the last one,
    // or simply the next one when all of them clash.
    val left = ordered.toMutableList()
    val fallback = ArrayList<RoundRobinMatch>(n)
    fallback.add(left.removeAt(0))
    while (left.isNotEmpty()) {
        val last = fallback[fallback.size - 1]
        // When every remaining game clashes, index -1 becomes 0 and the original order is kept.
        val pick = left.indexOfFirst { !clash(last, it) }.let { if (it < 0) 0 else it }
        fallback.add(left.removeAt(pick))
    }
    return fallback
}

/**
 * Lays players out for the circle method: an odd list is padded with a null bye seat, then the
 * even indices come first, followed by the odd indices reversed.
 */
fun <T> circleSeats(roster: List<T>): List<T?> {
    val padded = ArrayList<T?>(roster)
    if (padded.size % 2 == 1) padded.add(null) // one null slot = the BYE seat
    val lane1 = ArrayList<T?>()
    val lane2 = ArrayList<T?>()
    padded.forEachIndexed { i, s -> if (i % 2 == 0) lane1.add(s) else lane2.add(s) }
    // Example: [A, B, C] pads to [A, B, C, null], giving lanes [A, C] and [B, null], so seats are
    // [A, C, null, B].
    return lane1 + lane2.reversed()
}

/**
 * Orders fixtures by the circle (Berger) method over the players, seated in [roster] order.
 * Fixtures no round reaches go on the end.
 */
private fun circleOrder(
    matches: List<RoundRobinMatch>,
    roster: List<String> = emptyList(),
): List<RoundRobinMatch> {
    if (matches.size <= 1) return matches.toList()
    // Every distinct player named in the fixtures, in order of first appearance.
    val playing = LinkedHashSet<String>().apply {
        matches.forEach { m ->
            nonempty(m.player1)?.let(::add)
            nonempty(m.player2)?.let(::add)
        }
    }
    val byPosition = Comparator<RoundRobinMatch> { a, b ->
        a.position.compareTo(b.position).let { if (it == 0) a.id.compareTo(b.id) else it }
    }
    if (playing.size < 2) {
        return matches.sortedWith(byPosition)
    }
    // A player's seat is their first index in the roster; players off the roster sort last.
    val seatOf = HashMap<String, Int>()
    // putIfAbsent keeps a name's first roster index when it is listed more than once.
    roster.forEachIndexed { i, name -> seatOf.putIfAbsent(name, i) }
    // Roster seat first, then the name.
    val teams = playing.sortedWith(
        compareBy<String> { seatOf[it] ?: Int.MAX_VALUE }.thenComparator { a, b -> NAME_ORDER.compare(a, b) },
    )
    val seats = circleSeats(teams)
    val total = seats.size

    val byKey = HashMap<String, RoundRobinMatch>()
    matches.forEach { m ->
        val a = nonempty(m.player1) ?: return@forEach
        val b = nonempty(m.player2) ?: return@forEach
        // A repeated pairing keeps its first fixture; the others are never seated and end up in
        // the leftovers.
        byKey.putIfAbsent(pairKey(a, b), m)
    }

    val ordered = ArrayList<RoundRobinMatch>(matches.size)
    val used = HashSet<String>()
    var seating = (0 until total).toMutableList()
    // An even circle of total seats needs total - 1 rounds for everyone to meet once; 4 seats give
    // 3 rounds of 2 games.
    val rounds = total - 1
    repeat(rounds) {
        for (i in 0 until total / 2) {
            val a = seats[seating[i]] ?: continue
            // Seat i faces the seat mirrored across the circle; a null bye seat means no game for
            // that pair.
            val b = seats[seating[total - 1 - i]] ?: continue
            val m = byKey[pairKey(a, b)] ?: continue
            // A fixture already placed in an earlier round is not added twice.
            if (used.add(m.id)) ordered.add(m)
        }
        // Rotate every seat but the first one place round the circle.
        val last = seating.removeAt(seating.size - 1)
        // Example: seating [0, 1, 2, 3] becomes [0, 3, 1, 2]; seat 0 never moves.
        seating.add(1, last)
    }
    val leftovers = matches.filter { it.id !in used }
    if (leftovers.isEmpty()) return ordered
    // The rest go on the end in position order. When some fixtures were seated, the rest are
    // circled again; the remainder is always smaller, so the recursion terminates.
    val tail = leftovers.sortedWith(byPosition)
    // When no fixture was seated, circling the same list again would never finish, so it is
    // appended as it stands.
    if (tail.size > 1 && tail.size < matches.size) return ordered + circleOrder(tail, roster)
    return ordered + tail
}

/**
 * Display order for round robin fixtures: live games in circle order with back-to-back games
 * spread apart, cancelled games last.
 */
fun orderRoundRobin(
    matches: List<RoundRobinMatch>,
    roster: List<String> = emptyList(),
): List<RoundRobinMatch> {
    val live = matches.filter { !it.cancelled }
    val done = matches.filter { it.cancelled }
    // Cancelled games keep their input order.
    return spreadBackToBack(circleOrder(live, roster)) + done
}
