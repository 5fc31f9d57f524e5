package com.zenvotor.app.core

// A dart as board segment and multiplier.
data class ServerDart(val segment: Int, val multiplier: Int)
