package com.zenvotor.app.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Handlers build their `data.body` as plain `Map<String, Any>` of Kotlin
 * primitives; the adapter needs a [JSONObject]. These converters bridge that
 * boundary in the app layer.
 */

/**
 * Convert a handler's body map to an org.json [JSONObject] for the adapter.
 * Nested maps/lists and scalars are mapped; null and unknown objects are
 * dropped/stringified defensively so a single odd field can't fail the render.
 */
fun jsonObjectOf(map: Map<String, Any?>): JSONObject {
    val obj = JSONObject()
    for ((k, v) in map) {
        // Null values omit the key entirely rather than writing JSONObject.NULL.
        val converted: Any? = jsonValueOf(v) ?: continue
        obj.put(k, converted)
    }
    return obj
}

/**
 * Floats go through the Double branch. Exact whole doubles under 1e15 become Long (3.0 → 3); 2.5
 * stays.
 */
private fun jsonValueOf(v: Any?): Any? = when (v) {
    null -> null
    is Map<*, *> -> {
        @Suppress("UNCHECKED_CAST")
        jsonObjectOf(v as Map<String, Any?>)
    }
    is List<*> -> {
        val arr = JSONArray()
        // Null items are dropped, so later indices shift down.
        for (item in v) jsonValueOf(item)?.let { arr.put(it) }
        arr
    }
    is Int, is Long, is Boolean, is String -> v
    is Double -> {
        // Render whole numbers without ".0" where exact (ranks, years) so the body
        // reads naturally; NaN and infinities are dropped like nulls; other doubles stay as they are.
        if (v.isNaN() || v.isInfinite()) null
        else if (v == kotlin.math.floor(v) && kotlin.math.abs(v) < 1e15) v.toLong() else v
    }
    is Float -> jsonValueOf(v.toDouble())
    else -> v.toString()
}
