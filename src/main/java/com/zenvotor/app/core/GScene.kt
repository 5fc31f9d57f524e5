package com.zenvotor.app.core

/** One scripted moment: first frame to last, plus how to play it through the detector. */
internal class GScene(
    val name: String,
    val frames: List<FrameSpec>,
    val before: ((Int) -> LabEvent?)? = null,
    val mode: ((Int) -> String)? = null,
    val hold: Boolean = false,
    val shape: Boolean = false,
)
