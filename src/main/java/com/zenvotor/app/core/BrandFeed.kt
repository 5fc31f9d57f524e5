package com.zenvotor.app.core

/**
 * Home-tab feed: live rows, upcoming rows split into this week and later,
 * past rows grouped under labels, and paused rows kept apart.
 */
data class BrandFeed(
    val live: List<BrandFeedRow>,
    val thisWeek: List<BrandFeedRow>,
    val later: List<BrandFeedRow>,
    /** Labelled groups of past rows. */
    val history: List<Pair<String, List<BrandFeedRow>>>,
    val paused: List<BrandFeedRow> = emptyList(),
) {
    val upcomingCount: Int get() = thisWeek.size + later.size
    /**
     * Counts rows across all groups; the labels themselves are not counted.
     */
    val historyCount: Int get() = history.sumOf { it.second.size }
}
