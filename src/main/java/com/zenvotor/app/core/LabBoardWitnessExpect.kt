package com.zenvotor.app.core

object LabBoardWitnessExpect {

    /** All chains defined in the witness. */
    fun getChains(): List<Chain> = chains

    /**
     * The recorded frame chains (encoded planes with their expected cases) are not part of this
     * program, so the list is empty and the parity checks over them report nothing to compare.
     */
    @JvmField
    val chains: List<Chain> = emptyList()

    /**
     * Every field is a constructor val without defaults, so each expected value must be given
     * explicitly.
     */
    class Case(
        val plane: String,
        val truth: String,
        val c0Resid: Double,
        val pcDx: Double, val pcDy: Double,
        val aqResid: Double,
        val aqArea: Int, val aqMajor: Double,
        val aqElong: Double, val aqAmp: Double,
    )

    /**
     * A chain groups its size, disc geometry, named plane lists and the cases that belong to it.
     */
    class Chain(
        val name: String,
        val w: Int, val h: Int,
        val discCx: Double, val discCy: Double,
        val discR: Double,
        val planes: Map<String, List<String>>,
        val cases: List<Case>,
    )
}
