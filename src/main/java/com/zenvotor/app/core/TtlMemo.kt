package com.zenvotor.app.core

/** Values kept for [ttlMs] after they were put; a stale value reads as absent. Not thread-safe. */
class TtlMemo<V>(private val ttlMs: Long = ME_MEMO_TTL_MS) {
    private val entries = HashMap<String, Pair<V, Long>>()

    fun put(key: String, value: V, nowMs: Long) {
        entries[key] = value to nowMs
    }

    fun get(key: String, nowMs: Long): V? {
        val (value, at) = entries[key] ?: return null
        if (nowMs - at < ttlMs) return value
        entries.remove(key)
        return null
    }

    fun clear() = entries.clear()
}
