/*
 * Reads the named lines of labPixelCases and checks the rounding line, the halo line and the
 * departure lines for seeds 41 to 46.
 */
package com.zenvotor.app.core

import org.junit.Assert.assertEquals
import org.junit.Test

class LabGateTest {
    private val cases = labPixelCases().toMap()

    @Test fun theLabRoundsHalvesUpAtTheBoundaryValues() {
        // 2.5, -2.5, 0.49999999999999994, -0.5, 1.5000000000000002
        assertEquals("3|-2|0|0|2", cases["round"])
        assertEquals("12|20|4", cases["halo"])
    }

    @Test fun aDartMissingFromTheCurrentFrameIsADepartureAndTheReverseIsNot() {
        for (seed in 41..46) {
            val f = cases["departure $seed"]!!.split("|")
            // Fields 0, 3 and 6 of each pipe-split line must read true, false, true.
            assertEquals("departure $seed", listOf("true", "false", "true"), listOf(f[0], f[3], f[6]))
        }
    }
}
