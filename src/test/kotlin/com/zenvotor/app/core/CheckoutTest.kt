package com.zenvotor.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CheckoutTest {
    @Test fun suggestionsStayInsideTheFinishableRange() {
        assertEquals("T20 · T20 · Bull", checkoutSuggestion(170))
        assertNull(checkoutSuggestion(169))
        assertNull(checkoutSuggestion(1))
        assertNull(checkoutSuggestion(171))
    }

    @Test fun aRouteTooLongForTheDartsLeftFallsBackToTwoDarts() {
        assertEquals("D16", checkoutWithin(32, 1))
        assertEquals("T20 · D20", checkoutWithin(100, 2))
        assertNull(checkoutWithin(100, 0))
    }
}
