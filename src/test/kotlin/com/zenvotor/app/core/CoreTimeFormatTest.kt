/*
 * Checks ISO instant parsing to epoch milliseconds, calendar date arithmetic, and the
 * fixed-decimal and rounding helpers at their edge values.
 */
package com.zenvotor.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CoreTimeFormatTest {
    @Test fun isoInstantsHonourTheirOffsetAndTruncateTheFraction() {
        // 00:00:01.250 on 2 January at +01:00 is 86,400 + 1 − 3,600 = 82,801 s after the epoch,
        // plus 250 ms, giving 82,801,250.
        assertEquals(82_801_250L, parseIsoInstantMs("1970-01-02T00:00:01.250+01:00"))
        assertEquals(parseIsoInstantMs("2026-03-01T05:30:00Z"), parseIsoInstantMs("2026-03-01T00:00:00-05:30"))
        // The fraction .9999 is truncated to 999 ms rather than rounded up to a whole second.
        assertEquals(999L, parseIsoInstantMs("1970-01-01T00:00:00.9999Z"))
        assertNull(parseIsoInstantMsOrNull("2026-13-01T00:00:00Z"))
        assertNull(parseIsoInstantMsOrNull(" "))
    }

    @Test fun datesRollOverMonthAndLeapYearEnds() {
        val d = CoreDate.of(2024, 2, 28)
        assertEquals(CoreDate.of(2024, 2, 29), d.plusDays(1))
        assertEquals(CoreDate.of(2024, 3, 1), d.plusDays(2))
        assertEquals(29, d.lengthOfMonth())
        // 2100 is a century year not divisible by 400, so its February has 28 days.
        assertEquals(28, CoreDate.of(2100, 2, 1).lengthOfMonth())
        assertEquals(3, CoreDate.of(2024, 2, 28).dayOfWeek)
        assertEquals("Wed", dowShort(d.dayOfWeek))
        assertEquals("Feb", d.month.monthShort())
    }

    @Test fun fixedFormattingRoundsHalfUpOnTheShortestDecimal() {
        // fmtFixed rounds the shortest decimal text "1.005" half up to 1.01, while exactHalfUp
        // rounds the binary value that lies just below 1.005 and gets 1.00; fmtFixed keeps the
        // sign of −0.0, exactHalfUp drops it.
        assertEquals("1.01", fmtFixed(1.005, 2))
        assertEquals("1.00", exactHalfUp(1.005, 2))
        assertEquals("-0.00", fmtFixed(-0.0, 2))
        assertEquals("0.00", exactHalfUp(-0.001, 2))
        assertEquals("12.5%", coreFormat("%.1f%%", 12.45))
        // Halves go toward positive infinity: −2.5 becomes −2 and 2.5f becomes 3.
        assertEquals(-2L, jround(-2.5))
        assertEquals(3, 2.5f.jround())
    }
}
