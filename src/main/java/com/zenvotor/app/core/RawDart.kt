package com.zenvotor.app.core

/** One raw dart: segment, multiplier, score and whether it checked out. */
data class RawDart(val segment: Int, val multiplier: Int, val score: Int, val isCheckout: Boolean)
