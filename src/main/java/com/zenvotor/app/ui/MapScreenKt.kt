package com.zenvotor.app.ui

/** Whether the map screen draws its map canvas block. */
internal const val MAP_CANVAS_SHOWN: Boolean = false
