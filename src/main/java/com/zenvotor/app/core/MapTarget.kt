package com.zenvotor.app.core

/** A map target: its kind and id. */
data class MapTarget(val kind: String, val id: String)
