package com.zenvotor.app.core

/** Minimal typed read access over a decoded JSON object, keeping the decode logic free of any
 *  JSON library. */
interface JsonView {
    /**
     * Each getter is keyed by name and returns null when the key holds no value of its type.
     */
    fun obj(key: String): JsonView?
    fun arr(key: String): List<JsonView>?
    fun str(key: String): String?
    fun num(key: String): Double?
    fun strArr(key: String): List<String>?
}
