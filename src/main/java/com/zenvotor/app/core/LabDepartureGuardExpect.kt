/*
 * Keeps fixed expected figures for a departure check: integer sums with a margin, a sample board
 * array, and a table of named scenes. Each scene pairs a bounding box and vote count with a new
 * and an old departure verdict. Ref carries the same verdict fields plus frame names, and Chain
 * groups Refs with frame dimensions and string planes.
 */
package com.zenvotor.app.core

object LabDepartureGuardExpect {

    const val BOARD_SUM: Int = 14820270

    const val MARGIN: Int = 6

    const val SCENE_C_SUM: Int = 14821695

    const val SCENE_A_GAIN_SUM: Int = 16310833

    const val SCENE_AB_SUM: Int = 14835131

    /**
     * Ten values: those at even indexes climb from 0 to 181999, while those at odd indexes stay
     * between 52 and 105.
     */
    val boardSamples: IntArray = intArrayOf(0, 52, 12345, 59, 54321, 105, 100000, 92, 181999, 57)

    /**
     * Scenes come in pulled/arrived pairs that share a bbox, with oldDBg and oldDNow swapped
     * between the two rows. isDeparture is true exactly for the pulled rows. fracNowCloser matches
     * a count over votes: 161/162 gives 0.99382716 for 3:pulledB, 1/162 for 3:arrivedB, and 84/311
     * for 4:arrived:0.9:0.
     */
    val scenes: List<Scene> = listOf(
        Scene("1:pulledC", intArrayOf(181, 217, 21, 35), 193, true, 1.0, true, 126.59999999999997, 0.0),
        Scene("2:arrivedC", intArrayOf(181, 217, 21, 35), 193, false, 0.0, false, 0.0, 126.59999999999997),
        Scene("3:pulledB", intArrayOf(161, 265, 17, 17), 162, true, 0.9938271604938271, false, 211.0, 157.79999999999998),
        Scene("3:arrivedB", intArrayOf(161, 265, 17, 17), 162, false, 0.006172839506172839, false, 157.79999999999998, 211.0),
        Scene("4:pulled:1.1:0", intArrayOf(161, 265, 17, 17), 162, true, 0.9938271604938271, false, 208.0, 148.79999999999998),
        Scene("4:arrived:1.1:0", intArrayOf(161, 265, 17, 17), 162, false, 0.006172839506172839, false, 148.79999999999998, 208.0),
        Scene("4:pulled:0.9:0", intArrayOf(156, 265, 22, 38), 309, true, 1.0, false, 170.0, 168.79999999999998),
        Scene("4:arrived:0.9:0", intArrayOf(156, 265, 22, 38), 311, false, 0.27009646302250806, false, 168.79999999999998, 170.0),
        Scene("4:pulled:1:12", intArrayOf(161, 265, 17, 17), 166, true, 0.9939759036144579, false, 200.0, 146.79999999999998),
        Scene("4:arrived:1:12", intArrayOf(161, 265, 17, 17), 166, false, 0.030120481927710843, false, 146.79999999999998, 200.0),
        Scene("4:pulled:1:-12", intArrayOf(156, 265, 22, 38), 310, true, 0.9935483870967742, false, 173.0, 170.79999999999998),
        Scene("4:arrived:1:-12", intArrayOf(156, 265, 22, 38), 311, false, 0.27009646302250806, false, 170.79999999999998, 173.0),
    )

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
     * Unlike Scene, Ref names its bg and now frames and keeps nowCloser and bgCloser as two
     * separate integers instead of one fraction.
     */
    class Ref(
        val pair: String, val kind: String, val bg: String, val now: String,
        val bbox: IntArray, val votes: Int,
        val nowCloser: Int, val bgCloser: Int,
        val isDeparture: Boolean,
        val oldIsDeparture: Boolean, val oldDBg: Double, val oldDNow: Double
    )

    /**
     * w, h and y0 accompany the planes map, whose lists of strings are keyed by name.
     */
    class Chain(
        val name: String, val w: Int, val h: Int, val y0: Int,
        val planes: Map<String, List<String>>,
        val refs: List<Ref>
    )

    // ---------- 公开访问 ----------

    /**
     * The recorded frame chains (Base64 planes with their expected references) are not part of
     * this program, so the list is empty and the corpus checks report them missing.
     */
    val chains: List<Chain> = emptyList()
}
