/*
 * Checks the cricket rules: which darts lay marks, how marks past three score while the opponent
 * is still open, cut-throat and overkill scoring, when a leg is won under each variant, and how
 * the rules object coerces variant and overkill.
 */
package com.zenvotor.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CricketTest {
    /**
     * side builds a CricketSide from target-to-marks pairs plus a points total.
     */
    private fun side(vararg marks: Pair<Int, Int>, points: Int = 0) = CricketSide(mapOf(*marks), points)

    @Test fun marksCountOnlyOnTheTargetsAndATripleBullLaysNone() {
        // A treble 20 lays three marks; 14 isn't a cricket target; a double bull lays two; a
        // treble bull doesn't exist, so it lays none and the camera maps it to MISS_DART.
        assertEquals(3, cricketDartMarks(PDart(20, 3)))
        assertEquals(0, cricketDartMarks(PDart(14, 3)))
        assertEquals(2, cricketDartMarks(PDart(25, 2)))
        assertEquals(0, cricketDartMarks(PDart(25, 3)))
        assertEquals(MISS_DART, cricketCameraDart(PDart(25, 3)))
    }

    @Test fun marksPastCloseScoreUntilTheOpponentCloses() {
        // Two marks plus a treble make five on 20: three close it and the two extra score 2 × 20 =
        // 40. When the opponent has closed 20 too, the extra marks score nothing.
        val a = applyCricketDart(side(20 to 2), side(), PDart(20, 3))
        assertEquals(5, a.on(20))
        assertEquals(40, a.points)
        val closedOut = applyCricketDart(side(20 to 2), side(20 to 3), PDart(20, 3))
        assertEquals(0, closedOut.points)
    }

    @Test fun cutThroatHandsTheExcessToTheOpponent() {
        // Under cut throat, a double 19 on a closed 19 gives 2 × 19 = 38 to the opponent and none
        // to the thrower; an opponent who has also closed 19 receives nothing.
        val (t, o) = applyCricketDartSides(side(19 to 3), side(), PDart(19, 2), CricketRules.of("cut_throat", null))
        assertEquals(0, t.points)
        assertEquals(38, o.points)
        val (_, shut) = applyCricketDartSides(side(19 to 3), side(19 to 3), PDart(19, 2), CricketRules.of("cut_throat", null))
        assertEquals(0, shut.points)
    }

    @Test fun overkillCapsTheLead() {
        val rules = CricketRules.of("standard", 50)
        // A treble 20 on a closed 20 would raise 100 to 160, but with overkill 50 the lead over 60
        // is capped, so the total stops at 110.
        val (t, _) = applyCricketDartSides(side(20 to 3, points = 100), side(points = 60), PDart(20, 3), rules)
        assertEquals(110, t.points)
    }

    @Test fun theLegIsWonWhenEverythingIsClosedAndTheScoreHolds() {
        val all = CRICKET_ROWS.map { it to 3 }.toTypedArray()
        // Standard needs every row closed with a score at least level (10 against 10 wins, 5
        // against 10 doesn't); cut throat wants the lower score; no_score ignores points.
        assertTrue(cricketLegWon(side(*all, points = 10), side(points = 10)))
        assertFalse(cricketLegWon(side(*all, points = 5), side(points = 10)))
        assertTrue(cricketLegWon(side(*all, points = 5), side(points = 10), CricketRules.of("cut_throat", null)))
        assertTrue(cricketLegWon(side(*all, points = 0), side(points = 90), CricketRules.of("no_score", null)))
    }

    @Test fun rulesAreCoercedToKnownVariantsAndOverkillRange() {
        // An unknown variant falls back to standard, and both overkill values, 40 here and 100
        // under tactics, come back null.
        assertEquals(CricketRules("standard", null), CricketRules.of("bogus", 40))
        assertEquals(CricketRules("tactics", null), CricketRules.of("tactics", 100))
        assertEquals(CRICKET_TACTICS_TARGETS, CricketRules.of("tactics", null).legTargets)
    }
}
