/*
 * Checks the cards that trace recipes turn into: a best-leg publish, a match result, and a pinned
 * trace read from a JSON view, along with the inputs that yield no card.
 */
package com.zenvotor.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TraceCardTest {
    @Test fun aPublishedBestLegPreviewsAsTheCardTheFeedShows() {
        // The card shows the second leg line: 12 as the hero, its 125.25 average as "125.2", and
        // Set 2 · Leg 3 as the subject.
        val publish = bestLegPublish(listOf(LegLine(5, 90.0, 1, 1), LegLine(12, 125.25, 2, 3)), "Ann")!!
        val card = cardForRecipe(publish)
        assertEquals("best leg", card.kicker)
        assertEquals("12", card.hero)
        assertEquals("darts", card.heroLabel)
        assertEquals(listOf(TraceFact("125.2", "3-dart avg")), card.facts)
        assertEquals("Set 2 · Leg 3", card.subject)
    }

    @Test fun aMatchResultCardReadsWinOrLossFromTheLegs() {
        // Legs 6 to 4 read as a win, the 100.24 average shows as "100.2", and a null leg count
        // gives no publish.
        val card = cardForRecipe(matchResultPublish(6, 4, 100.24, null)!!)
        assertEquals("6 — 4", card.hero)
        assertEquals("win", card.heroLabel)
        assertEquals(listOf(TraceFact("100.2", "your avg")), card.facts)
        assertEquals(true, card.twoSided)
        assertNull(matchResultPublish(null, 4, 100.0, 90.0))
    }

    @Test fun pinnedTracesLeadWithTheFirstNonBlankPin() {
        // The blank first pin is skipped, so "180" leads, the next three pins become facts and the
        // sixth is dropped; version 3 gives no card.
        val card = traceCardFrom(MapJsonView(mapOf("v" to 1, "pins" to listOf(" ", "180", "T20", "D16", "Bull", "x"))))!!
        assertEquals("180", card.hero)
        assertEquals(listOf("T20", "D16", "Bull"), card.facts.map { it.value })
        assertNull(traceCardFrom(MapJsonView(mapOf("v" to 3))))
    }
}
