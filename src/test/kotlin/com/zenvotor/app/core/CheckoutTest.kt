/*
 * Checks the checkout and finishing rules of x01 scoring: route suggestions inside the finishable
 * range, routes capped by the darts left, how an online visit ends, which dart finishes or opens
 * under each in and out mode, how stored modes fall back to legacy flags, and when a leg is the
 * deciding one.
 */
package com.zenvotor.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CheckoutTest {
    @Test fun suggestionsStayInsideTheFinishableRange() {
        // 170 is the highest finish, reached by two treble 20s and the bull; 169 has no three-dart
        // route, 1 can't end on a double, and 171 lies above the range.
        assertEquals("T20 · T20 · Bull", checkoutSuggestion(170))
        assertNull(checkoutSuggestion(169))
        assertNull(checkoutSuggestion(1))
        assertNull(checkoutSuggestion(171))
    }

    @Test fun aRouteTooLongForTheDartsLeftFallsBackToTwoDarts() {
        // With one dart, 32 needs D16; 100 in two darts goes T20 then D20; zero darts leave no
        // route.
        assertEquals("D16", checkoutWithin(32, 1))
        assertEquals("T20 · D20", checkoutWithin(100, 2))
        assertNull(checkoutWithin(100, 0))
    }

    @Test fun aVisitBustsBelowZeroOnOneOrOnANonDoubleFinish() {
        assertEquals(VisitEnd.CHECKOUT, onlineVisitEnd(40, listOf(Dart(40, "D20"))))
        // Under the default double out, two single 20s that reach zero from 40 bust; leaving 1 (21
        // − 20) busts, and so does going below zero (10 − 20). The same two singles check out once
        // doubleOut is false.
        assertEquals(VisitEnd.BUST, onlineVisitEnd(40, listOf(Dart(20, "S20"), Dart(20, "S20"))))
        assertEquals(VisitEnd.BUST, onlineVisitEnd(21, listOf(Dart(20, "S20"))))
        assertEquals(VisitEnd.BUST, onlineVisitEnd(10, listOf(Dart(20, "S20"))))
        assertEquals(VisitEnd.CHECKOUT, onlineVisitEnd(40, listOf(Dart(20, "S20"), Dart(20, "S20")), doubleOut = false))
        // Three treble 20s from 501 leave 321, a complete visit that doesn't finish, so it ends
        // FULL; no darts leave it OPEN.
        assertEquals(VisitEnd.FULL, onlineVisitEnd(501, listOf(Dart(60, "T20"), Dart(60, "T20"), Dart(60, "T20"))))
        assertEquals(VisitEnd.OPEN, onlineVisitEnd(501, emptyList()))
    }

    @Test fun finishingModesDecideWhichDartEndsAndWhichRestBusts() {
        // Under double out, the double bull (25, multiplier 2) finishes and a treble 20 doesn't;
        // master out accepts the treble; single out accepts any scoring dart, but never a miss (0,
        // 0).
        assertTrue(dartFinishesOut(OUT_DOUBLE, 25, 2))
        assertFalse(dartFinishesOut(OUT_DOUBLE, 20, 3))
        assertTrue(dartFinishesOut(OUT_MASTER, 20, 3))
        assertTrue(dartFinishesOut(OUT_SINGLE, 5, 1))
        assertFalse(dartFinishesOut(OUT_SINGLE, 0, 0))
        // Leaving 1 busts only under double out; going below zero busts under single out too.
        assertTrue(remainingBustsOut(OUT_DOUBLE, 1))
        assertFalse(remainingBustsOut(OUT_SINGLE, 1))
        assertTrue(remainingBustsOut(OUT_SINGLE, -2))
        assertEquals(170, maxX01Checkout(OUT_DOUBLE))
        assertEquals(180, maxX01Checkout(OUT_MASTER))
    }

    @Test fun openingModesAndStoredModesFallBackToTheLegacyFlags() {
        // Under master in, the double bull opens and the single bull doesn't; under double in, a
        // treble 20 doesn't open.
        assertTrue(dartOpensIn(IN_MASTER, 25, 2))
        assertFalse(dartOpensIn(IN_MASTER, 25, 1))
        assertFalse(dartOpensIn(IN_DOUBLE, 20, 3))
        // A null mode with a false legacy flag gives single out, an unknown stored mode gives
        // double out, and a true legacy in-flag gives double in.
        assertEquals(OUT_SINGLE, resolveOutMode(null, false))
        assertEquals(OUT_DOUBLE, resolveOutMode("bogus", null))
        assertEquals(IN_DOUBLE, resolveInMode(null, true))
    }

    @Test fun theDecidingLegNeedsBothSidesOneShort() {
        // With the first flag false, legs at 2–2 make the deciding leg and 2–1 doesn't; with it
        // true, legs at 2–2 decide only when the sets are also 1–1, not 0–1.
        assertTrue(isDecidingLeg(false, 3, 0, 2, 2))
        assertFalse(isDecidingLeg(false, 3, 0, 2, 1))
        assertFalse(isDecidingLeg(true, 3, 2, 2, 2, sets1 = 0, sets2 = 1))
        assertTrue(isDecidingLeg(true, 3, 2, 2, 2, sets1 = 1, sets2 = 1))
    }
}
