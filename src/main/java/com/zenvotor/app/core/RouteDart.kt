package com.zenvotor.app.core

// A board segment and its multiplier.
internal data class RouteDart(val segment: Int, val multiplier: Int)
