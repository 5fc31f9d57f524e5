package com.zenvotor.app.core

/** Fake dart net: detections scripted per call; records what it ran. */
internal class EyeFakeNet(
    override val manifest: Manifest,
    private val node: () -> EyeRaw?,
) : EyeNet {
    override val hasNodeModel = true
    override var lastRunError: String? = null
    override var lastRunFoundNothing = false
    override fun declaredTipInputSize(): Int? = null
    var tipRuns = 0
    override fun runTip(chw: FloatArray, size: Int): EyeRaw? {
        tipRuns++
        return null
    }

    override fun runNode(chw: FloatArray, size: Int): EyeRaw? {
        val r = node()
        // A null result sets both failure fields; a later non-null result leaves them as they
        // were.
        if (r == null) {
            lastRunError = "no detections"
            lastRunFoundNothing = true
        }
        return r
    }
}
