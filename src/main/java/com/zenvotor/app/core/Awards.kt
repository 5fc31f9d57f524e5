package com.zenvotor.app.core

import kotlin.math.abs

// ─── Filter & tiers ─────────────────────────────────────────────────────────────────────────────

/** The filter values as wire strings. */
const val AWARD_ALL = "all"
const val AWARD_UNLOCKED = "unlocked"
const val AWARD_LOCKED = "locked"

/** Whether an award with this many unlocked tiers passes the Unlocked/Locked filter. */
fun awardPasses(filter: String, unlockedTiers: Int): Boolean = when (filter) {
    // A negative tier count is treated as locked.
    AWARD_UNLOCKED -> unlockedTiers > 0
    AWARD_LOCKED -> unlockedTiers <= 0
    else -> true // "all" and any unknown wire value fall through to no filtering
}

/** What the strip under the thumbnail reads. */
fun tierLabel(unlockedTiers: Int, totalTiers: Int): String {
    if (totalTiers <= 0) return ""
    // Zero or negative unlocked counts still read as Tier 1, and counts past the total clamp, so
    // (0, 3) and (5, 3) read "Tier 1 of 3" and "Tier 3 of 3".
    val shown = if (unlockedTiers > 0) unlockedTiers else 1 // never below Tier 1
    return "Tier ${shown.coerceAtMost(totalTiers)} of $totalTiers"
}

/** Which tier the thumbnail shows (0-based), or -1 when there are no tiers. */
fun shownTierIndex(unlockedTiers: Int, totalTiers: Int): Int {
    if (totalTiers <= 0) return -1
    // The result stays within 0..totalTiers-1, so (0, 3) gives 0 and (5, 3) gives 2.
    return (if (unlockedTiers > 0) unlockedTiers - 1 else 0).coerceIn(0, totalTiers - 1)
}

// ─── Progress ───────────────────────────────────────────────────────────────────────────────────

/** Progress toward the next unlock — already-full and above-target clamp to the bar's range. */
fun awardProgress(value: Double, nextThreshold: Double?): Double {
    // No next threshold means every tier is earned, so the bar shows full.
    if (nextThreshold == null) return 1.0
    // A zero or negative threshold returns full rather than dividing by it.
    if (nextThreshold <= 0.0) return 1.0
    return (value / nextThreshold).coerceIn(0.0, 1.0)
}

/** "x / y" for the progress row; the end-of-line text when nothing is left to earn. */
fun awardProgressLine(value: Double, nextThreshold: Double?): String {
    if (nextThreshold == null) return "All tiers earned"
    return "${fmtWhole(value)} / ${fmtWhole(nextThreshold)}"
}

/** Whole-looking numbers print bare, others with one decimal. */
fun fmtWhole(v: Double): String {
    val r = jround(v)
    // A value within 0.001 of its rounded form prints bare, so 12.0004 prints "12".
    return if (abs(v - r) < 0.001) r.toString() else coreFormat("%.1f", v)
}

// ─── Collection ─────────────────────────────────────────────────────────────────────────────────

/** Whether a value is in the collected key set. */
fun collectionHas(collectedKeys: Set<String>, value: Int): Boolean = value.toString() in collectedKeys

/** How many of the items are collected. */
fun collectionCount(collectedKeys: Set<String>, items: List<Int>): Int =
    items.count { collectionHas(collectedKeys, it) }
