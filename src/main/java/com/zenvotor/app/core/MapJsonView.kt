package com.zenvotor.app.core

/** A JVM JSON object tree exposed through [JsonView]; array entries of the wrong type are skipped. */
@Suppress("UNCHECKED_CAST")
class MapJsonView(private val m: Map<String, Any?>) : JsonView {
    override fun str(key: String) = m[key] as? String
    override fun num(key: String) = (m[key] as? Number)?.toDouble()
    override fun obj(key: String) = (m[key] as? Map<String, Any?>)?.let(::MapJsonView)
    /**
     * Non-map entries are dropped, so indices may not match the source array.
     */
    override fun arr(key: String) = (m[key] as? List<*>)?.filterIsInstance<Map<String, Any?>>()?.map(::MapJsonView)
    /**
     * Non-string entries, nulls included, are dropped.
     */
    override fun strArr(key: String) = (m[key] as? List<*>)?.filterIsInstance<String>()
}
