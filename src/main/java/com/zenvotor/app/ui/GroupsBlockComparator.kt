/*
 * Orders indexes into a JSON array of groups so that the group whose id equals mineId comes first.
 */
package com.zenvotor.app.ui

import com.zenvotor.app.net.str
import org.json.JSONArray

class GroupsBlockComparator(
    private val arr: JSONArray,
    private val mineId: String?
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val ga = arr.optJSONObject(a)
        // Rank 0 means a match and 1 means any other group. A missing object counts as having a
        // null id.
        val ia = if ((if (ga != null) str(ga, "id") else null) != mineId) 1 else 0
        val gb = arr.optJSONObject(b)
        val ib = if ((if (gb != null) str(gb, "id") else null) != mineId) 1 else 0
        return compareValues(ia, ib)
    }
}
