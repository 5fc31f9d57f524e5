/*
 * Checks the stats helpers: win rate, dart labels, per-side leg figures from raw visits, trend
 * texts, tournament result lines, and chart axis ticks and labels.
 */
package com.zenvotor.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StatsTest {
    @Test fun winRateCountsOnlyFinishedMatches() {
        // 3 wins and 1 loss give 75%; a negative win count gives 0; no finished matches give null.
        assertEquals(75.0, winRatePct(3, 1)!!, 1e-9)
        assertEquals(0.0, winRatePct(-2, 4)!!, 1e-9)
        assertNull(winRatePct(0, 0))
    }

    @Test fun dartLabelsNameTheBullAndTheMiss() {
        assertEquals("T20", dartLabel(20, 3))
        // A double 25 is labelled BULL, a single 25 just "25", and a zero "MISS".
        assertEquals("BULL", dartLabel(25, 2))
        assertEquals("25", dartLabel(25, 1))
        assertEquals("MISS", dartLabel(0, 1))
    }

    @Test fun aLegSideAveragesPointsOverDartsAndKeepsTheCheckout() {
        // Player p1's visits go 101 → 41, 41 → 41 and 41 → 0 over 3 + 3 + 2 = 8 darts, scoring
        // 101; p2 has only one visit.
        val visits = listOf(
            RawVisit("p1", 0, 101, 41, false, 3, listOf(RawDart(20, 3, 60, false))),
            RawVisit("p1", 1, 41, 41, true, 3, emptyList()),
            RawVisit("p1", 2, 41, 0, false, 2, listOf(RawDart(1, 1, 1, false), RawDart(20, 2, 40, true))),
            RawVisit("p2", 0, 101, 1, false, 3, emptyList()),
        )
        val s = legSide(visits, "p1")
        assertEquals(8, s.darts)
        assertEquals(101, s.points)
        // 101 points over 8 darts is 37.875 per three darts, expected as 37.88; the best visit is
        // 60, and the finish is the 41 taken out.
        assertEquals(37.88, s.avg!!, 1e-9)
        assertEquals(60, s.best)
        assertEquals(41, s.finish)
        // There are three rounds because p1 has three visits, although p2 has one.
        assertEquals(listOf(1, 2, 3), legRounds(visits, "p1", "p2").map { it.number })
    }

    @Test fun trendsReadBetterOrWorseFromTheServerAndSameUnderTheThreshold() {
        // +2.5 rated better gets an up arrow; −0.4 is under the threshold and reads SAME with ±; a
        // false last argument gives no trend; per-leg deltas keep two decimals with a Unicode
        // minus.
        assertEquals(TrendText(TrendKind.BETTER, "↑ +2.5"), statsTrend("average", 2.5, "better", true))
        assertEquals(TrendText(TrendKind.SAME, "± 0.4"), statsTrend("average", -0.4, "worse", true))
        assertNull(statsTrend("average", 2.5, "better", false))
        assertEquals(TrendText(TrendKind.WORSE, "\u2193 \u22120.05"), whatChangedDelta("per180", -0.05, "worse"))
    }

    @Test fun aTournamentLineJoinsDateKindAndPlace() {
        val at = parseIsoInstantMs("2026-07-22T18:00:00Z")
        val now = parseIsoInstantMs("2026-12-01T00:00:00Z")
        // In the same year the date omits the year, and a year later it includes it; place 1 reads
        // Winner and place 3 reads 3rd place.
        assertEquals("22 Jul · ${advStakesName("tournament")} · Winner", advTournamentSub(at, 1, "tournament", now, CoreZone.UTC))
        assertEquals("22 Jul 2026 · ${advStakesName("league")} · 3rd place",
            advTournamentSub(at, 3, "league", parseIsoInstantMs("2027-01-05T00:00:00Z"), CoreZone.UTC))
    }

    @Test fun chartTicksWidenANarrowRangeKeepPerLegValuesAboveZeroAndStayWithinTheCap() {
        // 50..52 widens to 41..61; a step of 5 would need six ticks, so it grows to 10.
        assertEquals(listOf(40.0, 50.0, 60.0, 70.0), advTicks(50.0, 52.0, "average"))
        // Per-leg values widen to -0.02..0.08 and shift up to 0..0.1.
        assertEquals(listOf(0.0, 0.025, 0.05, 0.075, 0.1), advTicks(0.04, 0.02, "per180"))
        // Percent metrics get a % sign, a step of 2.5 shows one decimal, and a step of 0.025 on a
        // per-leg metric shows two.
        assertEquals("40%", advTickLabel("checkoutPct", 40.0, 10.0))
        assertEquals("2.5", advTickLabel("average", 2.5, 2.5))
        assertEquals("0.05", advTickLabel("per180", 0.05, 0.025))
        // Ten points give axis slots every third index: 0, 3, 6, 9.
        assertEquals(listOf(0, 3, 6, 9), advAxisSlots(10))
    }
}
