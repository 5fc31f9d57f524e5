/*
 * Sorts match objects by rank, lowest first.
 */
package com.zenvotor.app.ui

import org.json.JSONObject

class LiveOrderedComparator : Comparator<JSONObject> {
    override fun compare(x: JSONObject, y: JSONObject): Int {
        // Uses live.rank, then the top-level rank, then 0. For example, {rank:3, live:{rank:1}}
        // gives 1 and {rank:3} gives 3.
        val rx = x.optJSONObject("live")?.optInt("rank", x.optInt("rank", 0)) ?: x.optInt("rank", 0)
        val ry = y.optJSONObject("live")?.optInt("rank", y.optInt("rank", 0)) ?: y.optInt("rank", 0)
        return compareValues(rx, ry)
    }
}
