package com.zenvotor.app.core

/** A scored dart: its points and display label. */
data class Dart(val points: Int, val label: String)
