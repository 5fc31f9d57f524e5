/*
 * Adapts an org.json object to JsonView, returning null or empty results instead of throwing when
 * a key is absent, null or mistyped; nested objects are wrapped in new views on each call.
 */
package com.zenvotor.app.net

import com.zenvotor.app.core.JsonView
import org.json.JSONObject

/** org.json.JSONObject adapted to the core's JSON-agnostic [JsonView]. */
class JsonObjView(private val o: JSONObject) : JsonView {
    override fun str(key: String): String? = o.str(key)
    override fun num(key: String): Double? {
        val raw = o.opt(key)
        if (raw == null || raw == JSONObject.NULL) return null
        // Numeric strings are accepted after trimming, so " 7.5 " yields 7.5; NaN and infinities
        // become null.
        val d = when (raw) {
            is Number -> raw.toDouble()
            is String -> raw.trim().toDoubleOrNull()
            else -> null
        } ?: return null
        return if (d.isNaN() || d.isInfinite()) null else d
    }
    override fun obj(key: String): JsonView? = o.optJSONObject(key)?.let { JsonObjView(it) }
    override fun arr(key: String): List<JsonView> {
        val a = o.optJSONArray(key) ?: return emptyList()
        // Non-object elements are skipped, so [{...}, 3] yields one view.
        return List(a.length()) { i -> a.optJSONObject(i)?.let { JsonObjView(it) } }.filterNotNull()
    }
    override fun strArr(key: String): List<String>? {
        // Unlike arr, an absent key gives null; non-string items are stringified, so 3 becomes
        // "3".
        val a = o.optJSONArray(key) ?: return null
        val out = ArrayList<String>(a.length())
        for (i in 0 until a.length()) {
            val v = a.opt(i)
            if (v != null && v != JSONObject.NULL) {
                val s = v.toString()
                if (s.isNotBlank() && s != "null") out.add(s)
            }
        }
        return out
    }
}
