/*
 * Groups ranking rows for one period with a total count and an optional nextOffset.
 */
package com.zenvotor.app.core

data class ClubRankingPage(
    val period: String,
    val total: Int,
    val nextOffset: Int?,
    val items: List<ClubRankRow>,
)
