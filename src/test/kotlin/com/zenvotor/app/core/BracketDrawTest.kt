/*
 * Checks the bracket and group-draw helpers against small literal inputs: playoff round counts and
 * their names, snake drafting and balanced splits, swiss round-one pairing, the playoff shape, and
 * the group grid read from each row player's side.
 */
package com.zenvotor.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BracketDrawTest {
    @Test fun bracketRoundsAndTheirNamesCountBackFromTheFinal() {
        assertEquals(3, plannedPlayoffRounds(4, 0))
        assertEquals(4, plannedPlayoffRounds(5, 0))
        // Names count back from the final, so three rounds read quarter-final, semi-final, final.
        assertEquals(listOf("Quarter-final", "Semi-final", "Final"), playoffLadderNames(3))
        assertEquals("1/4", bracketStageTab(0, 3))
        assertEquals("Final", bracketStageTab(5, 3))
        assertEquals(listOf(5, 2, 1, 0), (0..3).map { bracketColumnCards(5, it) })
    }

    @Test fun theSnakeDraftEvensOutTheSeeds() {
        // Seven seeds into three groups snake: 0, 1 and 2 go forward, 3, 4 and 5 come back (3 to
        // group 2, 5 to group 0), then 6 goes forward again to group 0.
        assertEquals(listOf(listOf(0, 5, 6), listOf(1, 4), listOf(2, 3)), snakeDraftIntoGroups((0..6).toList(), 3))
        // A split that can't be even keeps input order and gives the extra member to the first
        // group.
        assertEquals(listOf(listOf("a", "b"), listOf("c")), splitIntoBalancedGroups(listOf("a", "b", "c"), 2))
    }

    @Test fun swissRoundOnePairsTopHalfWithBottomHalfAndByesTheLastSeed() {
        val (pairs, bye) = swissRoundOnePairs(listOf(1, 2, 3, 4, 5))
        // Five seeds pair the top half 1, 2 with the bottom half 3, 4, and the odd last seed 5
        // gets the bye; an even list has none.
        assertEquals(listOf(1 to 3, 2 to 4), pairs)
        assertEquals(5, bye)
        assertNull(swissRoundOnePairs(listOf(1, 2)).second)
    }

    @Test fun playoffShapeFillsTheBracketWithByes() {
        val shape = computePlayoffShape(3, 2)
        // In the expected shape, 6 = 3 × 2, 8 is the next power of two at or above 6, and 2 = 8 −
        // 6.
        assertEquals(PlayoffShape(6, 8, 2), shape)
    }

    @Test fun theGroupGridShowsEachPairingFromTheRowPlayersSide() {
        val grid = GroupGrid(
            listOf("a", "b", "c"),
            listOf(
                GridMatch("m1", "completed", "a", "b", 3, 1, 60.0, 0.0, winnerId = "a"),
                GridMatch("m2", "in_progress", "c", "a", 1, 2, null, null),
                GridMatch("m3", "cancelled", "b", "c", 0, 0, null, null),
            ),
        )
        // The a–b match scored 3–1 for a: a's row reads 3, won and average 60, while b's row reads
        // 1 and a null average although b's average was given as 0.0.
        val ab = grid.cell(0, 1) as GridCell.Done
        assertEquals(3, ab.mine); assertTrue(ab.won); assertEquals(60.0, ab.average!!, 0.0)
        val ba = grid.cell(1, 0) as GridCell.Done
        assertEquals(1, ba.mine); assertEquals(null, ba.average)
        // m2 is still running, so the a–c cell is Live even though c is listed first; the
        // cancelled b–c match leaves no cell, and neither does the diagonal.
        assertTrue(grid.cell(0, 2) is GridCell.Live)
        assertNull(grid.cell(1, 2))
        assertNull(grid.cell(0, 0))
    }
}
