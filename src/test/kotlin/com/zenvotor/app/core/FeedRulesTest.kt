/*
 * Checks the feed rules as plain functions: which menu actions a trace offers to the viewer, which
 * trace a repost targets, which rows count as coming from a blocked author, the retry back-off,
 * and how a profile's matches are grouped.
 */
package com.zenvotor.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedRulesTest {
    @Test fun theMenuOffersTheAuthorItsOwnActionsAndOthersReportAndBlock() {
        // The author of the trace may edit its caption and delete it but not report it, and gets
        // no block target; another player's trace can be reported, not deleted, and names that
        // player to block.
        val own = traceMenuFor("me", "me", "player", null, false, true, null, null)
        assertTrue(own.editCaption && own.delete && !own.report)
        assertNull(own.blockUserId)
        val other = traceMenuFor("me", "bob", "player", null, false, true, null, null)
        assertTrue(other.report && !other.delete)
        assertEquals("bob", other.blockUserId)
        // A brand's publication is the brand admin's own only while acting for that brand.
        assertTrue(traceMenuFor("me", "me", "organization", "org1", false, false, "organization", "org1").delete)
        // A publication by an organization never offers a user to block.
        assertNull(traceMenuFor("me", "x", "organization", "org1", false, false, null, null).blockUserId)
    }

    @Test fun aRepostPointsAtTheOriginalAndNeverAtTheViewersOwn() {
        // A plain trace by someone else is its own target, the viewer's own trace has none, a
        // hydrated repost points at its original t0, and a tombstone has none.
        assertEquals("t1", repostTarget("t1", "bob", "player", null, null, null, null, "me", null, null, null, null))
        assertNull(repostTarget("t1", "me", "player", null, null, null, null, "me", null, null, null, null))
        assertEquals("t0", repostTarget("r1", "bob", "player", "hydrated", "t0", "ann", "player", "me", null, null, null, null))
        assertNull(repostTarget("r1", "bob", "player", "tombstone", null, null, null, "me", null, null, null, null))
    }

    @Test fun blockedAuthorsAndRetryWaitsFollowTheRules() {
        assertTrue(traceRowFromBlocked("bob", "player", null, null, setOf("bob")))
        // A repost counts as blocked when the original's author is blocked, and a club with the
        // same id as a blocked player doesn't count.
        assertTrue(traceRowFromBlocked("ann", "player", "bob", "player", setOf("bob")))
        assertFalse(traceRowFromBlocked("bob", "club", null, null, setOf("bob")))
        // The wait doubles from 5 s and is capped at 60 s, so the fifth retry waits 60 s instead
        // of 80.
        assertEquals(listOf(5_000L, 10_000L, 20_000L, 40_000L, 60_000L), (1..5).map { feedRetryDelayMs(it) })
    }

    @Test fun profileMatchesGroupByTournamentWithFriendliesTogether() {
        // Matches of tournament t1 stay together in input order, and friendlies with no tournament
        // form one group with a null id; groups follow the order in which they first appear.
        val groups = groupProfileMatches(listOf(
            ProfileMatchRef("m1", "t1", false), ProfileMatchRef("m2", null, true),
            ProfileMatchRef("m3", "t1", false), ProfileMatchRef("m4", null, true)))
        assertEquals(listOf(listOf("m1", "m3"), listOf("m2", "m4")), groups.map { it.matchIds })
        assertEquals(listOf("t1", null), groups.map { it.tournamentId })
    }
}
