package com.zenvotor.app.core

/**
 * Reference corpus of the gone-judge gate: recorded frame chains (Base64 planes, RLE cores and
 * tip pixels), the expected verdict rows ("chain|mode|…|verdict|g|…|dx|dy|fallback") and the
 * tone curves the rows name. The recordings are not part of this program, so every list is
 * empty and the gate's real-pixel checks report that no row was compared.
 */
object LabGoneJudgeExpect {
    class Chain(
        val name: String,
        val w: Int, val h: Int,
        val planes: Map<String, List<String>>,
        val cores: List<String>,
        val tips: IntArray,
    )

    val chains: List<Chain> = emptyList()
    val rows: List<String> = emptyList()
    val luts: Map<String, IntArray> = emptyMap()
}
