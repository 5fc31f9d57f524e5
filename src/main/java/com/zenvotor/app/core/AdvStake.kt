package com.zenvotor.app.core

/** A stat's average and whether there is enough sample behind it. */
data class AdvStake(val key: String, val average: Double?, val enough: Boolean)
