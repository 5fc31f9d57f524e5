package com.zenvotor.app.core

/**
 * Counts of what a sift dropped and what it kept, plus diagnostic extras.
 * The extras from [raw] on default to zero/false/blank.
 */
data class Sift(
    val seen: Int,
    val weak: Int,
    val offBoard: Int,
    val duplicate: Int,
    val failed: Int,
    val taken: Int,
    val raw: Int = 0,
    val blind: Boolean = false,
    val farConf: Float = 0f,
    val ghost: Int = 0,
    val stale: Int = 0,
    val evid: String = "",
)
