package com.zenvotor.app.core

/** The user's position inside their group. */
data class MyEventStanding(
    val rank: Int,
    val of: Int,
    val played: Int,
    val wins: Int,
    val losses: Int,
    /** Average as delivered. */
    val average: Double?,
)
