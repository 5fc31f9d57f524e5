package com.zenvotor.app.core

/**
 * Only records is always present; every other section may be null, and both lists may be empty.
 */
data class ClubInsights(
    val sinceMs: Long?,
    val facts: ClubFacts?,
    val month: ClubMonth?,
    val records: ClubRecords,
    val live: List<ClubLiveRow>,
    val next: ClubNextUp?,
    val recent: List<ClubRecentRow>,
    val vsClubs: ClubVsClubs?,
)
