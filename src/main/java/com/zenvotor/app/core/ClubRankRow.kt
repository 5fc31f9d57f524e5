/*
 * Immutable value describing one ranked member; userId, username, average and trend may be null.
 */
package com.zenvotor.app.core

data class ClubRankRow(
    val rank: Int,
    val userId: String?,
    val username: String?,
    val displayName: String,
    val avatarUrl: String?,
    val countryCode: String?,
    val role: String,
    val average: Double?,
    val matches: Int,
    val events: Int,
    val trend: Double?,
)
