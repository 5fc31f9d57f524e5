package com.zenvotor.app.core

/**
 * Whether this start assigns a board automatically: an offline event match
 * in a group stage that is neither opened on a board nor has a board yet.
 */
fun shouldAssignBoard(m: MatchStartMeta): Boolean {
    // An event match is required; null and empty ids both count as absent.
    if (m.tournamentId.isNullOrEmpty()) return false
    if (m.tournamentMode != "offline") return false
    // Unlike opening on a board, assignment needs a group as well as a stage.
    if (m.matchStageId.isNullOrEmpty() || m.groupId.isNullOrEmpty()) return false
    // A match already opened or already holding a board is never reassigned.
    if (!m.openedOnBoardAt.isNullOrEmpty() || !m.boardId.isNullOrEmpty()) return false
    return true
}

/**
 * Whether a start must first open the match on its board: an offline event
 * match in a stage that has a board but was not opened on it yet.
 */
fun shouldOpenOnBoard(m: MatchStartMeta): Boolean {
    if (m.tournamentId.isNullOrEmpty()) return false
    if (m.tournamentMode != "offline") return false
    if (m.matchStageId.isNullOrEmpty()) return false
    // Once opened, the match is not opened again.
    if (m.boardId.isNullOrEmpty() || !m.openedOnBoardAt.isNullOrEmpty()) return false
    return true
}

/**
 * Resolves the board for a match from the group's board number: of all
 * boards carrying that number, the one with the smallest id.
 */
fun pickBoardId(boards: List<BoardRow>, groupId: String?, groupBoardNumber: Int?): String? {
    if (groupId.isNullOrEmpty() || groupBoardNumber == null) return null
    // Ids compare as strings, so "b10" sorts before "b9". An empty list, or no board with that
    // number, gives null.
    val oldest = boards.filter { it.boardNumber == groupBoardNumber }.minByOrNull { it.id }
    return oldest?.id
}

/**
 * Maps the status and error code of a start response to something the UI
 * can show.
 */
fun startOutcome(status: Int, code: String?): StartOutcome = when {
    // Auth and lookup failures take precedence over any error code.
    status == 401 || status == 403 -> StartOutcome.UNAUTHORIZED
    status == 404 -> StartOutcome.MATCH_NOT_FOUND
    status == 423 -> StartOutcome.LOCKED_BY_OTHER
    // Text matches ignore case; any other 400 falls through to ERROR.
    status == 400 && code != null &&
        (code.contains("not in scheduled status", true) ||
            code.contains("only be set before match start", true)) -> StartOutcome.ALREADY_STARTED
    // An unknown 409 code is read as an already started match.
    status == 409 -> when (code) {
        "match_locked_by_another_user",
        "osg_starter_must_acquire_first" -> StartOutcome.LOCKED_BY_OTHER
        "match_not_opened_on_board" -> StartOutcome.NOT_OPENED_ON_BOARD
        "bracket_slot_pending" -> StartOutcome.BRACKET_SLOT_PENDING
        "invalid_match_board_transition" -> StartOutcome.BOARD_TRANSITION_INVALID
        else -> StartOutcome.ALREADY_STARTED
    }
    else -> StartOutcome.ERROR
}

/**
 * The user-facing line for a [StartOutcome].
 *
 * [who] is the player named as starting the leg; [boardNumber] is the
 * board that was looked for, if any.
 */
fun startOutcomeText(
    outcome: StartOutcome,
    who: String,
    boardNumber: Int?,
): String = when (outcome) {
    StartOutcome.OK -> ""
    StartOutcome.UNAUTHORIZED -> "Only the board holding this match can start it."
    StartOutcome.MATCH_NOT_FOUND -> "This match is gone from the event."
    StartOutcome.LOCKED_BY_OTHER -> "The board is holding this match — start it from the tablet."
    StartOutcome.ALREADY_STARTED -> "$who starts the leg. The match is already running."
    StartOutcome.NOT_OPENED_ON_BOARD -> "$who starts the leg. The board was not opened — try once more."
    StartOutcome.BRACKET_SLOT_PENDING -> "The opponent is not decided yet."
    StartOutcome.BOARD_TRANSITION_INVALID -> "This match is on another board already."
    // A null number means no specific board was looked for.
    StartOutcome.NO_BOARD -> if (boardNumber == null) "This event has no boards to play on."
    else "There is no board $boardNumber in this event."
    StartOutcome.ERROR -> "Could not start the match."
}

/**
 * A Quick Evening is a private offline single match. An explicit [isQuick]
 * flag wins over the derived answer.
 */
fun isQuickEvening(mode: String?, type: String?, visibility: String?, isQuick: Boolean? = null): Boolean =
    isQuick ?: (mode == "offline" && type == "single" && visibility == "private")

/**
 * May this signed-in user open the board door?
 *
 * Decided from identity only: admin, organizer, or the active participant
 * of a Quick Evening get a yes; a match of an organization has to be asked
 * of the server.
 */
fun boardRight(a: BoardAuthority): BoardRight {
    // Trimmed, so a blank id counts as signed out; the trimmed id is compared with organizerId.
    val uid = a.myUserId?.trim()
    if (uid.isNullOrEmpty()) return BoardRight.NO // nicht eingeloggt
    if (a.iAmAdmin) return BoardRight.YES
    if (uid == a.organizerId) return BoardRight.YES
    // The active participant of a Quick Evening.
    if (a.iAmActiveParticipant && isQuickEvening(a.mode, a.offlineTournamentType, a.visibility, a.isQuick)) {
        return BoardRight.YES
    }
    // The match belongs to an organization: the server decides the role.
    val orgId = a.organizationId
    // An empty organization id counts as none.
    if (!orgId.isNullOrEmpty()) return BoardRight.ASK_SERVER
    return BoardRight.NO
}

/** Whether the board door is offered at all. */
fun offersBoardDoor(a: BoardAuthority): Boolean = boardRight(a) != BoardRight.NO
