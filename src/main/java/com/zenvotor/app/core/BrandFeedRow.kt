package com.zenvotor.app.core

/** One row of the brand feed. */
data class BrandFeedRow(
    val id: String,
    val name: String,
    val status: String?,
    val startMs: Long?,
    val leagueId: String?,
    val leagueName: String?,
    val venueName: String? = null,
    val city: String? = null,
)
