package com.zenvotor.app.core

/** Sort state — which column and whether descending. */
data class StatSort(val key: String, val desc: Boolean)
