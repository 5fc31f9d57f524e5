package com.zenvotor.app.core

/**
 * A single row in a stats list: a key, a label, and whether the value is trended.
 */
data class StatsRowSpec(val key: String, val label: String, val trended: Boolean)
