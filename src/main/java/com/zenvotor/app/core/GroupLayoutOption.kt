/*
 * One candidate group layout: group count, sizes, playoff byes and a readable label.
 */
package com.zenvotor.app.core

data class GroupLayoutOption(val groupCount: Int, val sizes: List<Int>, val byes: Int) {
    /**
     * Recomputed on each read; sizes [4, 4, 5] give "2 groups of 4 + 1 of 5".
     */
    val label: String get() = describeGroupSizes(sizes)
}
