/*
 * Lists the possible results of trying to start a match.
 */
package com.zenvotor.app.core

enum class StartOutcome {
    OK,
    UNAUTHORIZED,
    MATCH_NOT_FOUND,
    LOCKED_BY_OTHER,
    ALREADY_STARTED,
    NOT_OPENED_ON_BOARD,
    BRACKET_SLOT_PENDING,
    BOARD_TRANSITION_INVALID,
    NO_BOARD,
    ERROR,
}
