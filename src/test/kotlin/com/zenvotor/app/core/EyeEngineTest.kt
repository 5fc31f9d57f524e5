/*
 * Runs the LabEye detection engine over a scripted world of rendered frames and checks that each
 * landed dart is scored as scoreTip scores its tip under the same calibration. The other tests
 * replay a reference visit log and run gate checks that fill a CheckReport, which must end with no
 * failures.
 */
package com.zenvotor.app.core

import org.junit.Assert.assertEquals
import org.junit.Test

class EyeEngineTest {
    private val canvas = doubleArrayOf(1.5, 0.0, 360.0, 0.0, -1.5, 630.0, 0.0, 0.0, 1.0)

    /** Empty board, two darts landing one after the other (approach, wobble, settle), then a still board. */
    private fun twoDarts(a: HDart, b: HDart): List<HSpec> {
        // The script holds 40 empty frames, then for each dart 3 approach frames, 5 wobble frames
        // (9, −9, 4.5, −4.5, 0) and 36 still ones, then 20 frames with both darts: 40 + 2 × 44 +
        // 20 = 148 frames.
        val s = ArrayList<HSpec>()
        repeat(40) { s.add(HSpec(emptyList(), 0.0, null, 0)) }
        for ((stuck, d) in listOf(emptyList<HDart>() to a, listOf(a) to b)) {
            // The approach point sits 135, 90 and 45 to the side of tx + dx and −180, −126 and −72
            // from ty + dy, closing in over the three frames.
            repeat(3) { i -> s.add(HSpec(stuck, 0.0, doubleArrayOf(d.tx + d.dx + (3 - i) * 45.0, d.ty + d.dy - 180 + i * 54.0), 0)) }
            for (w in listOf(9.0, -9.0, 4.5, -4.5, 0.0)) s.add(HSpec(stuck + d, w, null, 0))
            repeat(36) { s.add(HSpec(stuck + d, 0.0, null, 0)) }
        }
        repeat(20) { s.add(HSpec(listOf(a, b), 0.0, null, 0)) }
        return s
    }

    @Test fun theEyeScoresEachDartLandingOnRenderedFrames() {
        val a = HDart(300.0, 560.0, 36.0, 63.0)
        val b = HDart(445.0, 705.0, -40.0, 60.0)
        val world = HWorld(twoDarts(a, b))
        val host = HHost(world)
        val eye = LabEye(host, HFrames(world), LabTier(dualBranch = true))
        eye.infer = EyeInfer(HNet(world, 0.85f), { host.nanoTime() })
        eye.adoptCalibration(LabCalib(canvas, 0.0, 720.0, 1260.0))
        // readTurn is called until the world has stepped through the last scripted frame.
        while (world.n + 1 < world.script.size) eye.readTurn(0)
        val scored = world.events.filterIsInstance<EngineEvent.DartScored>().map { it.label }
        val want = listOf(a, b).map { scoreTip(it.tx, it.ty, canvas, 0.0, null, null).label }
        assertEquals(want, scored)
    }

    @Test fun theVisitMachineReplaysTheReferenceLog() {
        assertEquals(LabGateVisitExpect.lines, labVisitScene())
    }

    @Test fun theAccuracyTallyAndTheEmptyBoardWitnessCheckOut() {
        val r = CheckReport()
        autoscoreTallyGate(r)
        labBoardWitnessGate(r)
        // The rendered report is the assertion message, so a failure prints every check.
        assertEquals(r.render(), 0, r.failed)
    }

    @Test fun calibrationFailsWithItsReasonAndWhatTheModelSaw() {
        val r = CheckReport()
        eyeBrainGate(r)
        assertEquals(r.render(), 0, r.failed)
    }
}
