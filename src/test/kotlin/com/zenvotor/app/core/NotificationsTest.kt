/*
 * Checks the title and subtitle that notificationLabel builds for board calls and turn calls,
 * reading the payload through a lookup function in UTC.
 */
package com.zenvotor.app.core

import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationsTest {
    /**
     * The lookup returns null for any key not given, the same as a payload without that field.
     */
    private fun label(type: String, vararg kv: Pair<String, Any?>) = notificationLabel(type, CoreZone.UTC) { mapOf(*kv)[it] }

    @Test fun aBoardCallNamesTheBoardAndTheOpponent() {
        // The board number and opponent join as "Board 3 · Ann"; without them, the tournament name
        // is the subtitle.
        assertEquals(NotificationLabel("Your board is ready", "Board 3 · Ann"), label("match_ready_on_board", "boardNumber" to 3, "opponentName" to "Ann"))
        assertEquals(NotificationLabel("Your board is ready", "Winter Open"), label("match_ready_on_board", "tournamentName" to "Winter Open"))
    }

    @Test fun aGoldenLegCallKeepsItsOwnShapeWhateverElseThePayloadHolds() {
        // A golden_leg_call ignores the opponent name in its payload; a board_call keeps it.
        assertEquals(NotificationLabel("Golden leg", "Tournament"), label("your_turn_soon", "kind" to "golden_leg_call", "opponentName" to "Ann"))
        assertEquals(NotificationLabel("Let's play", "Board 2 · vs Ann"), label("your_turn_soon", "kind" to "board_call", "boardNumber" to 2, "opponentName" to "Ann"))
    }
}
