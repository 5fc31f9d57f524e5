/*
 * Orders match JSON objects by their completedAt time, newest first.
 */
package com.zenvotor.app.ui

import com.zenvotor.app.net.str
import org.json.JSONObject

class FinishedComparator : Comparator<JSONObject> {
    /**
     * b is compared with a to reverse the order. When str or parseIso yields null, the value
     * becomes Long.MIN_VALUE, so those objects sort last.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(parseIso(str(b, "completedAt")) ?: Long.MIN_VALUE, parseIso(str(a, "completedAt")) ?: Long.MIN_VALUE)
}
