package com.zenvotor.app.core

/**
 * Exposes a JVM `Map` through [JsonView]. Nested objects must be maps and
 * arrays of objects must hold only maps.
 */
@Suppress("UNCHECKED_CAST")
internal class MapJson(private val m: Map<String, Any>) : JsonView {
    override fun str(key: String): String? = m[key] as? String
    override fun num(key: String): Double? = (m[key] as? Number)?.toDouble()
    override fun obj(key: String): JsonView? = (m[key] as? Map<String, Any>)?.let(::MapJson)

    /**
     * A non-map entry throws ClassCastException here rather than being skipped.
     */
    override fun arr(key: String): List<JsonView>? =
        (m[key] as? List<*>)?.map { MapJson(it as Map<String, Any>) }

    /**
     * Unchecked cast: non-string entries pass through and fail only when an element is read.
     */
    override fun strArr(key: String): List<String>? =
        m[key] as? List<String>
}
