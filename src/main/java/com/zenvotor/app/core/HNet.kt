package com.zenvotor.app.core

/** Raw-head net over the world: each scripted dart comes back as a needle at its letterbox
 *  position, with a flight patch right after the last one. A pass with low needle confidence
 *  makes the next call on the same frame a forced pass over the board band, whose needles come
 *  back at 0.8.
 *  @param flightConf confidence reported for the flight patch past the last dart. */
class HNet(private val wd: HWorld, private val needleConf: Float, private val flightConf: Float = 0.32f) : EyeNet {
    override val hasNodeModel = false
    override val manifest = Manifest(TipModel("gate", "", "", 960, 0.25f, 114, "diff1"), null)
    override var lastRunError: String? = null
    override fun runNode(chw: FloatArray, size: Int): EyeRaw? = null
    override var lastRunFoundNothing = false
    var calls = 0
    private var lastUnsureAt = -1
    override fun runTip(chw: FloatArray, size: Int): EyeRaw {
        calls++
        // An unsure pass on this frame forces this call onto the board band.
        val force = lastUnsureAt == wd.n
        // Cleared on every call, so a forced pass never arms another one and a stale arm from an
        // earlier frame is dropped.
        lastUnsureAt = -1
        // A forced pass letterboxes only the band's height and shifts y by the band top, so
        // positions land in band coordinates.
        val band = if (force) LabHostPx.boardBand(1260) else null
        val lb = if (band != null) letterboxParams(720, band[1], size)
                 else letterboxParams(720, 1260, size)
        val y0 = band?.get(0) ?: 0
        // The 8 × 12 output is field-major. Fields 4 to 7 (offsets 48, 60, 72, 84) hold
        // confidence, x, y and a fixed value.
        val out = FloatArray(96)
        var row = 0
        // A forced pass reports its needles confidently.
        val conf = if (force) 0.8f else needleConf
        val here = wd.cur()
        for ((i, d) in here.darts.withIndex()) {
            // A dart may take two rows (needle plus flight), so stop once two no longer fit in 12.
            if (row + 2 > 12) break
            out[48 + row] = conf
            out[60 + row] = (lb.padx + d.tx * lb.scale).toFloat()
            out[72 + row] = (lb.pady + (d.ty - y0) * lb.scale).toFloat()
            out[84 + row] = 0.9f
            row++
            if (i == here.darts.size - 1) {
                out[48 + row] = flightConf
                // The flight point lies 1.25 direction steps past the tip. For example, tip x 100
                // with dx 8 gives 110 before scaling.
                out[60 + row] = (lb.padx + (d.tx + d.dx * 1.25) * lb.scale).toFloat()
                out[72 + row] = (lb.pady + (d.ty + d.dy * 1.25 - y0) * lb.scale).toFloat()
                out[84 + row] = 0.5f
                row++     // the flight takes the row right after its dart
            }
        }
        // A normal pass with low needle confidence arms a forced pass for the same frame.
        if (!force && needleConf < 0.5f) lastUnsureAt = wd.n
        return EyeRaw(out, intArrayOf(1, 8, 12))
    }
    override fun declaredTipInputSize(): Int? = 960
}
