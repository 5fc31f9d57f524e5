/*
 * Checks organizer input rules: board lists that are too large, a fee that is too large, and the
 * twelve-month finance period ending on a leap day.
 */
package com.zenvotor.app.core

import org.junit.Assert.assertEquals
import org.junit.Test

class OrganizerRulesTest {
    @Test fun oversizedBoardNumbersGetTheErrorText() {
        // Eleven-digit numbers, alone or as a range end, get the 1-to-999 error rather than a
        // list; "1-4" expands to four boards.
        assertEquals(null to "A board number is 1 to 999.", parseGroupBoards("12345678901"))
        assertEquals(null to "A board number is 1 to 999.", parseGroupBoards("2-12345678901"))
        assertEquals(listOf(1, 2, 3, 4) to null, parseGroupBoards("1-4"))
    }

    @Test fun anOversizedFeeIsRefused() {
        assertEquals("Up to 100000.", feeIssue("99999999999999999", false))
    }

    @Test fun twelveMonthsFromALeapDayStartOnTheLastDayOfFebruary() {
        // Counting back twelve months from 29 February 2024 lands on 28 February 2023, since 2023
        // has no 29th.
        assertEquals("2023-02-28" to "2024-02-29", financePeriodRange(FinancePeriod.YEAR, 2024, 2, 29))
    }
}
