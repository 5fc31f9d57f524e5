package com.zenvotor.app.core

/**
 * Pairing index over a group's matches, ignoring cancelled and golden ones.
 */
class GroupGrid(private val members: List<String>, matches: List<GridMatch>) {
    /**
     * Cancelled and golden matches never get a cell and take no ordinal number.
     */
    private val real = matches.filter { it.status != "cancelled" && !it.golden }
    // 1-based position of each kept match
    private val ordinal = real.withIndex().associate { (i, m) -> m.id to (i + 1) }

    /**
     * First match between a and b in either seat order; a later duplicate pairing is never shown.
     */
    private fun find(a: String, b: String): GridMatch? = real.firstOrNull {
        (it.player1Id == a && it.player2Id == b) || (it.player1Id == b && it.player2Id == a)
    }

    fun cell(row: Int, col: Int): GridCell? {
        val a = members.getOrNull(row) ?: return null
        val b = members.getOrNull(col) ?: return null
        // Empty ids and the diagonal, a player against themselves, yield no cell.
        if (a.isEmpty() || b.isEmpty() || a == b) return null
        val m = find(a, b) ?: return null
        val iP1 = m.player1Id == a
        val mine = if (iP1) m.legs1 else m.legs2
        val theirs = if (iP1) m.legs2 else m.legs1
        val rawAvg = if (iP1) m.avg1 else m.avg2
        // A zero or negative average counts as absent.
        val avg = rawAvg?.takeIf { it > 0 }
        // A recorded winner decides; without one, a leg tie such as 3–3 counts as not won.
        val won = m.winnerId?.let { it == a } ?: (mine > theirs)
        val ord = ordinal[m.id] ?: 0
        return when (m.status) {
            in GRID_DONE -> GridCell.Done(mine, theirs, won, avg, m.id)
            "in_progress" -> GridCell.Live(mine, theirs, avg, ord, m.id)
            else -> GridCell.Wait(ord, m.id)
        }
    }
}

/** Group leg statuses that count as played. */
internal val GRID_DONE = setOf("completed", "forfeited")

/** Name particles that stay with the surname in club-style initials. */
private val GRID_PARTICLES = setOf(
    "de", "van", "der", "den", "von", "da", "di", "du", "del", "della", "dos", "das",
    "le", "la", "ten", "ter", "op", "zu"
)

/**
 * The golden-leg notice for a tied group table, or null when the leg is not golden.
 * Without tied names the two leg players are listed, "TBD" standing in for a missing one.
 */
fun goldenLegNotice(
    golden: Boolean, status: String?,
    player1: String?, player2: String?,
    board: Int?,
    tieNames: List<String>?,
): GoldenLegNotice? {
    if (!golden) return null
    // Given tie names are used as they stand; more than two switches to the everyone-throws note.
    val players = tieNames ?: listOf(
        player1?.trim()?.takeIf { it.isNotEmpty() } ?: "TBD",
        player2?.trim()?.takeIf { it.isNotEmpty() } ?: "TBD"
    )
    // Cancelled counts as done here, unlike GRID_DONE.
    val phase = when (status) {
        "in_progress" -> "live"
        "completed", "cancelled", "forfeited" -> "done"
        else -> "wait"
    }
    // Without a board this reads just "Golden leg", else "Golden leg · Board 3".
    val state = listOfNotNull("Golden leg", board?.let { "Board $it" }).joinToString(" · ")
    val note = when (phase) {
        "done" -> "Played — the places are in the table."
        "live" -> "Playing now — tap to watch the scoreboard."
        else -> if (players.size > 2)
            "${players.size} players tied on points and legs: one leg, everyone throws in turn — the finishing order decides their places."
        else "Tied on points and legs: one leg decides who is placed higher."
    }
    return GoldenLegNotice(players, state, note, phase)
}

/** Has this golden leg not been played yet? */
fun goldenLegPending(golden: Boolean, status: String?): Boolean =
    golden && status != "completed" && status != "cancelled" && status != "forfeited"

/**
 * Name labels tried in order for a timetable cell: the full name, then the
 * initials of all first names plus the surname, then the first initial plus
 * the surname. Particles in front of the surname stay with it.
 */
fun nameFitCandidates(name: String): List<String> {
    val trimmed = name.trim().replace(Regex("\\s+"), " ")
    val parts = trimmed.split(" ")
    if (trimmed.isEmpty() || parts.size < 2 || trimmed.lowercase() == "private player") return listOf(trimmed)
    // A trailing number stays with the word before it.
    var startIdx = parts.size - 1
    // A trailing number joins the surname ("Jan Smit 2" gives "Smit 2"), so a two-word name ending
    // in a number has no first name left to shorten.
    if (parts[startIdx].all { it.isDigit() }) {
        if (parts.size < 3) return listOf(trimmed)
        startIdx--
    }
    // Particles before the surname belong to it, but never the first word.
    while (startIdx > 1 && parts[startIdx - 1].lowercase() in GRID_PARTICLES) startIdx--
    val surname = parts.subList(startIdx, parts.size).joinToString(" ")
    val lead = parts.subList(0, startIdx)
    // A one-letter surname leaves too little to go by, so only the full name is offered.
    if (lead.isEmpty() || surname.length <= 1) return listOf(trimmed)
    // The linked set keeps the try order and drops a variant equal to an earlier one.
    val variants = linkedSetOf(trimmed)
    if (lead.size > 1) variants.add(lead.joinToString(" ") { it.nameInitial() } + " " + surname)
    variants.add(lead.first().nameInitial() + " " + surname)
    return variants.toList()
}

/** The upper-case initial of a first name, with a dot. */
private fun String.nameInitial(): String =
    split("-")  // compound first names get one dot per part: "M.-L."
        .filter { it.isNotEmpty() }
        .joinToString("-") { part -> (part.firstOrNull { it.isLetterOrDigit() } ?: part.first()).uppercaseChar().toString() + "." }

/** Whether the group timetable grid is shown. */
fun groupGridShows(grid: Boolean, scheduleOpen: Boolean, swiss: Boolean, players: Int): Boolean =
    grid && !scheduleOpen && !swiss && players > 1

/** Whether the grid toggle is shown. */
fun groupGridToggleShows(scheduleOpen: Boolean, swiss: Boolean, players: Int): Boolean =
    !scheduleOpen && !swiss && players > 1
