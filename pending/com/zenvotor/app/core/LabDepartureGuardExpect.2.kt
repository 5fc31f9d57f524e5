package com.zenvotor.app.core

object LabDepartureGuardExpect {

    // ---------- 数据模型 ----------

    class Scene(
        val name: String,
        val bbox: IntArray,
        val votes: Int,
        val isDeparture: Boolean,     // 新判据结论
        val fracNowCloser: Double,
        val oldIsDeparture: Boolean,  // 旧判据
        val oldDBg: Double,
        val oldDNow: Double
    )

    /**
     * Each reference keeps the new departure verdict beside the old one and its two distances, so
     * both criteria can be compared on one pair.
     */
    class Ref(
        val pair: String, val kind: String, val bg: String, val now: String,
        val bbox: IntArray, val votes: Int,
        val nowCloser: Int, val bgCloser: Int,
        val isDeparture: Boolean,
        val oldIsDeparture: Boolean, val oldDBg: Double, val oldDNow: Double
    )

    /**
     * A chain bundles its named plane lists with the references expected for them.
     */
    class Chain(
        val name: String, val w: Int, val h: Int, val y0: Int,
        val planes: Map<String, List<String>>,
        val refs: List<Ref>
    )

    // ---------- 公开访问 ----------

    val boardSamples: IntArray = intArrayOf(0, 52, 12345, 59, 54321, 105, 100000, 92, 181999, 57)
    val scenes: List<Scene>
    val chains: List<Chain>
}
